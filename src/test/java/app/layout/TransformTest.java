/*
 * Checks Transform in its scale, mirror, relative-scale and translate modes, and the stage Graph2
 * with setLimitToSelection on. The assertions pin where node centres move, how port offsets follow
 * mirroring and scaling, and that a group is refitted around its children with insets after a
 * transform. They also check that Graph2 hides groups from the layouter it wraps, then refits them
 * and clears the port offset at the group's end of an edge.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeSpacing;
import app.graph2.Point;

import org.junit.jupiter.api.Test;

class TransformTest {

  @Test
  void scalingMovesTheCentersAwayFromTheMiddleOfTheGraph() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 10, 10);
    g.setSize(b, 10, 10);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 100, 50);
    Transform transform = new Transform();
    transform.setMode(TransformKind.SCALE);
    transform.setScaleX(2);
    transform.setScaleY(2);
    // Scaling by 2 works about the graph's middle, (50, 25): a at (0, 0) goes to 50 + 2 * (0 - 50)
    // = -50 and 25 + 2 * (0 - 25) = -25; b at x 100 goes to 50 + 2 * 50 = 150.
    transform.layout(g);
    assertEquals(-50, g.getCenterX(a), 1e-9);
    assertEquals(-25, g.getCenterY(a), 1e-9);
    assertEquals(150, g.getCenterX(b), 1e-9);
    // Node sizes stay at 10; only the centres move.
    assertEquals(10, g.getWidth(b), 1e-9);
  }

  @Test
  void mirroringAndRelativeScalingKeepEachPortOffsetAtItsOwnEnd() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 10, 10);
    g.setSize(b, 10, 10);
    g.setCenter(b, 100, 50);
    Edge e = g.createEdge(a, b);
    g.setSourceOffset(e, new Point(5, 3));
    g.setTargetOffset(e, new Point(-2, 4));
    Transform mirror = new Transform();
    mirror.setMode(TransformKind.MIRROR_X_AXIS);
    // Mirroring on the x axis negates the y of each offset: 3 becomes -3 and 4 becomes -4.
    mirror.layout(g);
    assertEquals(new Point(5, -3), g.getSourceOffset(e));
    assertEquals(new Point(-2, -4), g.getTargetOffset(e));
    Transform scale = new Transform();
    scale.setScaleRelative(true);
    scale.setScaleX(2);
    scale.layout(g);
    // Relative scaling by 2 in x doubles each offset's x, 5 to 10 and -2 to -4, and leaves y
    // unchanged.
    assertEquals(new Point(10, -3), g.getSourceOffset(e));
    assertEquals(new Point(-4, -4), g.getTargetOffset(e));
  }

  @Test
  void aGroupNodeIsFittedAroundItsChildrenAfterTheTransform() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 child = g.createNode();
    Node2 other = g.createNode();
    g.setLocation(group, 500, 500);
    g.setSize(group, 1, 1);
    g.setLocation(child, 100, 100);
    g.setSize(child, 20, 10);
    g.setLocation(other, 0, 0);
    g.setSize(other, 10, 10);
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // Ids are the string n followed by the node index; the child's parent id n0 names the
        // group, the first node created.
        return "n" + ((Node2) node).getIndex();
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == child ? "n0" : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == group;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // Every node reports insets of 5 on each side; the group's fitting uses them.
        return NodeSpacing.create(5, 5, 5, 5);
      }
    });
    Transform transform = new Transform();
    transform.setMode(TransformKind.TRANSLATE);
    transform.setTranslateX(10);
    transform.layout(g);
    // Translating by 10 moves the child from x 110 to 110... worked: child goes from x 100 to 110,
    // and the group wraps it with insets 5: x 110 - 5 = 105, y 100 - 5 = 95, width 20 + 10 = 30,
    // height 10 + 10 = 20; its old bounds at (500, 500) play no part.
    assertEquals(105, g.getNodeBounds(group).getX(), 1e-9);
    assertEquals(95, g.getNodeBounds(group).getY(), 1e-9);
    assertEquals(30, g.getNodeBounds(group).getWidth(), 1e-9);
    assertEquals(20, g.getNodeBounds(group).getHeight(), 1e-9);
  }

  @Test
  void theSelectedSubgraphStageHidesSelectedGroupsFromTheNextLayouterAndFitsThemAfterwards() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 child = g.createNode();
    g.setLocation(group, 0, 0);
    g.setSize(group, 5, 5);
    g.setLocation(child, 0, 0);
    g.setSize(child, 10, 10);
    Node2 other = g.createNode();
    Edge e = g.createEdge(group, other);
    g.setSourceOffset(e, new Point(2, 2));
    g.setTargetOffset(e, new Point(0, 5));
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == child ? group : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == group;
      }
    });
    int[] seen = new int[2];
    // The wrapped layouter records the node count and whether a GROUP_KEY reader exists, then
    // moves the child to (200, 100).
    Graph2 stage = new Graph2(graph -> {
      seen[0] = graph.nodeCount();
      seen[1] = graph.getReader(GroupingDataKeys.GROUP_KEY) == null ? 0 : 1;
      graph.setLocation(child, 200, 100);
    });
    stage.setLimitToSelection(true);
    stage.layout(g);
    // the edge at the refitted group loses its port there, not at its other end
    assertEquals(Point.ORIGIN, g.getSourceOffset(e));
    assertEquals(new Point(0, 5), g.getTargetOffset(e));
    // It saw two of the three nodes and no group reader while it ran.
    assertEquals(2, seen[0]);
    assertEquals(0, seen[1]);
    // Afterwards the group is fitted to the moved child, at x 200 and 10 wide with no insets
    // provider, and all three nodes are back.
    assertEquals(200, g.getNodeBounds(group).getX(), 1e-9);
    assertEquals(10, g.getNodeBounds(group).getWidth(), 1e-9);
    assertEquals(3, g.nodeCount());
  }
}
