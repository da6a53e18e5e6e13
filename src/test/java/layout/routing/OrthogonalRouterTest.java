/*
 * A fixture places a top node at its default location with edges to a left node at (-100, 150) and
 * a right node at (100, 150), all 40 by 30, in two layers built by hand, and gives the router a
 * counting routing context, obstacles, margins and a bend store. The first test routes and checks
 * the prepare/finish balance, four-point right-angled routes and horizontal segments at least the
 * minimum distance apart. The second turns on bend support and checks that the shared settings
 * come back unchanged after restoreBends.
 */
package layout.routing;

import app.graph2.Accessors;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Graph;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The orthogonal router of the layered layout: right-angled routes between the layers, the
 * horizontal segments of one node's edges apart by their spacing.
 */
class OrthogonalRouterTest {

    private final LayeredGraphImpl graph = new LayeredGraphImpl();
    private final Node2 top = graph.createNode();
    private final Node2 left = graph.createNode();
    private final Node2 right = graph.createNode();
    private final Edge toLeft = graph.createEdge(top, left);
    private final Edge toRight = graph.createEdge(top, right);
    private final RouterSettings settings = new RouterSettings();
    /**
     * Raised by prepare and lowered by finish, so 0 after routing means every prepare was matched
     * by a finish.
     */
    private final int[] brackets = new int[1];
    private final LayeringRunner.Resolver lookup = new LayeringRunner.Resolver(graph.createNodeMap(), graph.createEdgeMap());
    private final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter(graph, lookup);

    /**
     * JUnit builds a fresh instance for each test, so each test starts from this same setup.
     */
    OrthogonalRouterTest() {
        for (Node2 n : new Node2[] {top, left, right}) {
            graph.setSize(n, 40, 30);
            lookup.store.set(n, new LayeringRunner.LeafNode(new NodeParent(), null, null));
        }
        // Top keeps its default location; the first test expects its bottom at y 30, one height of
        // 30 below it.
        graph.setLocation(left, -100, 150);
        graph.setLocation(right, 100, 150);
        final EdgeSection layers = new LayeringRunner.NodeList(lookup);
        layers.addNode(LayoutKey.NORMAL, 0).addNode(top);
        final Branch below = layers.addNode(LayoutKey.NORMAL, 1);
        below.addNode(left);
        below.addNode(right);
        final LayoutConstants.ItemFactory factory = new LayoutConstants.ItemFactory(graph, lookup);
        settings.getRoutingStyle().setEdgeStyle(EdgeStyle.ORTHOGONAL);
        // This minimum distance of 10 is the gap the first test demands between the two horizontal
        // segments.
        settings.setMinDistance(10);
        // Both edges share one settings object, which the second test checks is left as it was.
        factory.setEdgeData(toLeft, settings);
        factory.setEdgeData(toRight, settings);
        router.setRoutingContext(new RoutingContext() {
            @Override
            public void prepare(Graph g) {
                brackets[0]++;
            }

            @Override
            public void finish(Graph g, boolean aborted) {
                brackets[0]--;
            }
        });
        router.setObstacles(LayoutOptions2.of(graph));
        router.setMargins(new EdgeList());
        router.setBendStore(new ValueScheduler());
    }

    @Test
    void edgesLeaveDownwardAndTurnAtLevelsApart() {
        router.routeEdges();
        router.finishRouting();

        assertEquals(0, brackets[0]);
        double[] levels = new double[2];
        int i = 0;
        for (Edge e : new Edge[] {toLeft, toRight}) {
            final Point[] route = graph.getRoute(e).toArray();
            // Four points: the source end, two bends around the horizontal segment, and the target
            // end.
            assertEquals(4, route.length);
            assertEquals(30, route[0].getY(), 1e-9, "leaves the bottom of its source");
            assertEquals(150, route[3].getY(), 1e-9, "enters the top of its target");
            // Each pair of neighbouring points shares x or y, so every segment is horizontal or
            // vertical.
            for (int k = 1; k < route.length; k++) {
                assertTrue(route[k - 1].getX() == route[k].getX() || route[k - 1].getY() == route[k].getY());
            }
            // The y of the first bend is the level of the edge's horizontal segment.
            levels[i++] = route[1].getY();
        }
        assertTrue(Math.abs(levels[0] - levels[1]) >= 10, "the horizontal segments lie apart");
    }

    @Test
    void routingWithRoomForBendsGivesTheDescriptorsBackAsTheyWere() {
        final RoutingStyle style = settings.getRoutingStyle();
        // Bend support gets a constant routing state through the graph's reader under this key.
        graph.setReader(LayoutConstants.ROUTING_STATE_KEY, Accessors.constant(new RoutingState(lookup)));
        router.setBendSupport(true);

        router.routeEdges();
        router.finishRouting();
        // restoreBends runs after finishRouting; afterwards the minimum distance must still be 10
        // and the style the same instance.
        router.restoreBends();

        assertEquals(10, settings.getMinDistance(), 1e-9);
        assertSame(style, settings.getRoutingStyle());
    }
}
