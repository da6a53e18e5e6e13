/*
 * Runs ConstraintSolver.apply on a graph with one group node whose content is given by three
 * readers. The id reader maps each node to itself, the parent reader maps every other node to the
 * group, and the group flag is true only for the group. apply writes layer hints into the map it
 * receives and registers two readers on the graph: layer constraints under Keys.NOOP_LISTENER and
 * a sequence graph under EmptyHolder.EMPTY_LIST. dispose removes both readers. The second test
 * gets a sequence graph before two runs and checks what that graph holds after the second one.
 */
package layout.routing;

import app.graph2.AttributeMap;
import app.graph2.DefaultReader;
import app.graph2.Factory;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The content of a group node in an incremental layout keeps its drawing: nodes whose heights
 * overlap share a layer and keep their x order, a node below them goes to a later layer.
 */
class GroupConstraintTest {

    @Test
    void theContentOfAGroupKeepsItsLayersAndOrder() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 group = graph.createNode();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        Node2 c = graph.createNode();
        for (Node2 n : new Node2[] {a, b, c}) {
            graph.setSize(n, 30, 30);
        }
        // a spans y 0 to 30 and b spans y 5 to 35, so their heights overlap. c, at y 100, lies
        // below both.
        graph.setLocation(a, 0, 0);
        graph.setLocation(b, 50, 5);
        graph.setLocation(c, 20, 100);
        graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
            @Override
            public Object read(Object node) {
                return node;
            }
        });
        graph.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
            @Override
            public Object read(Object node) {
                return node == group ? null : group;
            }
        });
        graph.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
            @Override
            public boolean readBoolean(Object node) {
                return node == group;
            }
        });
        AttributeMap hints = Factory.createHashMapWritable();

        // The null argument is passed through as it stands.
        ConstraintSolver solver = new ConstraintSolver(null);
        solver.apply(graph, hints);

        // a, the first node of the shared row, gets the UNASSIGNED layer hint.
        assertSame(LayoutConstants.LayerInfo.UNASSIGNED, hints.read(a));
        AttributeMap layerConstraints = (AttributeMap) graph.getReader(Keys.NOOP_LISTENER).read(graph);
        // The layer constraints map each node to a Guard. b's first constraint has kind 0 and
        // points to a, matching b sharing a's layer.
        EdgeAnnotation sameLayer = (EdgeAnnotation) ((Guard) layerConstraints.get(b)).head().getValue();
        assertEquals(0, sameLayer.getKind());
        assertSame(a, sameLayer.getAttachedObject());
        // c's first constraint has kind 1 and points to b, not a, matching c lying below the row.
        EdgeAnnotation below = (EdgeAnnotation) ((Guard) layerConstraints.get(c)).head().getValue();
        assertEquals(1, below.getKind());
        assertSame(b, below.getAttachedObject());
        Graph sequence = (Graph) graph.getReader(EmptyHolder.EMPTY_LIST).read(graph);
        // The sequence graph has its own nodes. The HashMap under ID2NODE_DP_KEY maps each
        // original node to its counterpart.
        HashMap ids = (HashMap) sequence.getReader(SequenceConstraintKeys.ID2NODE_DP_KEY).read(sequence);
        assertEquals(1, sequence.edgeCount());
        // The single edge runs from a's counterpart to b's, which keeps the x order: a at 0, then
        // b at 50.
        assertSame(ids.get(a), sequence.firstEdge().getSource());
        assertSame(ids.get(b), sequence.firstEdge().getTarget());

        // After dispose, both readers that apply registered read as absent.
        solver.dispose();
        assertNull(graph.getReader(Keys.NOOP_LISTENER));
        assertNull(graph.getReader(EmptyHolder.EMPTY_LIST));
    }

    @Test
    void aSharedSequenceGraphGetsItsOrderingOnItsOwnNodesInTheNextRun() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 group = graph.createNode();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        // a keeps its default location and b sits at (50, 5). With a height of 30 each, their y
        // ranges overlap.
        graph.setSize(a, 30, 30);
        graph.setSize(b, 30, 30);
        graph.setLocation(b, 50, 5);
        graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
            @Override
            public Object read(Object node) {
                return node;
            }
        });
        graph.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
            @Override
            public Object read(Object node) {
                return node == group ? null : group;
            }
        });
        graph.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
            @Override
            public boolean readBoolean(Object node) {
                return node == group;
            }
        });
        // The sequence graph is fetched from a fresh LayoutConstants before any solver runs.
        Graph sequence = (Graph) new LayoutConstants().getNodeLayout(graph).read();
        ConstraintSolver first = new ConstraintSolver(null);
        first.apply(graph, Factory.createHashMapWritable());
        // The first run is disposed before the second starts, so the second run registers its data
        // again.
        first.dispose();

        new ConstraintSolver(null).apply(graph, Factory.createHashMapWritable());

        // After the second run, the graph fetched earlier holds exactly one edge, and both of its
        // ends are nodes of that same graph.
        assertEquals(1, sequence.edgeCount());
        assertTrue(sequence.contains(sequence.firstEdge().getSource()));
        assertTrue(sequence.contains(sequence.firstEdge().getTarget()));
    }
}
