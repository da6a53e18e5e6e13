/*
 * Tests the column and row constraint graphs that DistanceMatrix builds from a LayoutContext, in
 * forward mode for columns and reverse mode for rows. Most tests call build(), which fills the
 * shared fields with three nodes: b east of a and c north of it. compactAndCheck instead builds
 * and orthogonalizes a whole graph. Each test then runs a relaxer, a flow or overlap step, a
 * segment builder or a compactor on the matrices. It reads node positions back as cluster weights
 * through vertexOf.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class DistanceMatrixTest {

  /**
   * Shared by build() and the tests; compactAndCheck replaces g and ctx with a graph and context
   * of its own.
   */
  private Graph g;
  private Node2 a;
  private Node2 b;
  private Node2 c;
  private Edge east;
  private LayoutContext ctx;

  /** a has b to its east and c to its north. */
  private void build() {
    g = new Graph();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    east = g.createEdge(a, b);
    Edge north = g.createEdge(a, c);
    Diagram d = new Diagram(g);
    d.createReverseEdges();
    ctx = new LayoutContext(d);
    ctx.setAngle(east, 1);
    // The angle set on east and the EAST orientation applied from it leave a's other edge pointing
    // NORTH, which the next line checks before any test relies on it.
    ctx.applyOrientation(null, east, NodeOrientation.EAST);
    assertSame(NodeOrientation.NORTH, ctx.orientationOf(north));
  }

  @Test
  void compactionPlacesTheColumnsAtTheirLeastDistances() {
    build();
    // The provider answers both read and readInt with 5 for east and nothing for other edges, so
    // either accessor sees the same least distance.
    g.addDataProvider(LayoutContext.MIN_DISTANCE_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return edge == east ? 5 : null;
      }

      @Override
      public int readInt(Object edge) {
        return edge == east ? 5 : 0;
      }
    });
    DistanceMatrix columns = new DistanceMatrix(DistanceMatrix.MODE_FORWARD, ctx);

    // Relaxing the column edges is what turns the least distances into the cluster weights read
    // below.
    new Relaxer().relaxEdges(columns);

    // a and c share a column (joined north-south); b lies 5 to the east
    assertEquals(2, columns.getVertexCount());
    assertSame(columns.vertexOf(a), columns.vertexOf(c));
    assertEquals(0, columns.vertexOf(a).getWeight());
    assertEquals(5, columns.vertexOf(b).getWeight());
  }

  @Test
  void theFlowAndTheRankingStepsKeepTheLeastDistancesInBothDirections() {
    // build() runs inside the loop, so each step starts from a new graph, context and pair of
    // matrices rather than from the previous step's results.
    for (LayoutStep step : new LayoutStep[] {new FlowBalancer(), new OverlapRemover()}) {
      build();
      g.addDataProvider(LayoutContext.MIN_DISTANCE_KEY, new DefaultReader() {
        @Override
        public Object read(Object edge) {
          return edge == east ? 5 : null;
        }

        @Override
        public int readInt(Object edge) {
          return edge == east ? 5 : 0;
        }
      });
      DistanceMatrix columns = new DistanceMatrix(DistanceMatrix.MODE_FORWARD, ctx);
      DistanceMatrix rows = new DistanceMatrix(DistanceMatrix.MODE_REVERSE, ctx);

      step.apply(ctx, columns, rows);

      // Only differences are compared, so the check holds wherever a step puts its origin.
      assertEquals(5, columns.vertexOf(b).getWeight() - columns.vertexOf(a).getWeight());
      // c lies north of a at the least distance of an edge without data, 1
      assertEquals(1, rows.vertexOf(c).getWeight() - rows.vertexOf(a).getWeight());
    }
  }

  @Test
  void aStoredLeastDistanceOnlyGrows() {
    build();
    DistanceMatrix rows = new DistanceMatrix(DistanceMatrix.MODE_REVERSE, ctx);
    Cluster lower = rows.vertexOf(a);
    Cluster upper = rows.vertexOf(c);

    // setMinDistance returns the edge that holds the distance; calling it again for the same pair
    // with the smaller 3 is expected to leave 7 in place.
    Edge e = rows.setMinDistance(lower, upper, 7);
    rows.setMinDistance(lower, upper, 3);

    assertEquals(7, rows.distanceOf(e), 0);
  }

  @Test
  void aRunOfTwoConvexCornersAndAReflexOneMergesAndSeparatesItsEnds() {
    build();
    DistanceMatrix columns = new DistanceMatrix(DistanceMatrix.MODE_FORWARD, ctx);
    DistanceMatrix rows = new DistanceMatrix(DistanceMatrix.MODE_REVERSE, ctx);
    SegmentBuilder builder = new SegmentBuilder();
    // The builder gets the context and both matrices before simplifySegments, which writes a
    // separation into columns.
    builder.initialize(ctx, columns, rows);
    Port west = new Port(columns.vertexOf(a));
    Port east = new Port(columns.vertexOf(b));
    Guard steps = new Guard();
    // Four steps are queued in order, and only this first one is expected to survive unchanged;
    // the other three should collapse into one.
    ImageState kept = new ImageState(west, east, 1, NodeOrientation.NORTH, 2);
    steps.add(kept);
    steps.add(new ImageState(east, west, 0, NodeOrientation.EAST, 2));
    steps.add(new ImageState(west, west, 0, NodeOrientation.SOUTH, 2));
    steps.add(new ImageState(west, east, 1, NodeOrientation.EAST, 2));

    // The call is expected to report true, and the list shrinks from four steps to two.
    assertTrue(builder.simplifySegments(steps));

    assertEquals(2, steps.size());
    assertSame(kept, steps.valueAt(0));
    // the merged step runs on from the kept one's end to the reflex step's end
    ImageState merged = (ImageState) steps.valueAt(1);
    assertSame(east, merged.from());
    assertSame(east, merged.to());
    // an east reflex step puts its start at least 1 past the kept step's end
    assertEquals(1, columns.distanceBetween(columns.vertexOf(b).getStart(), columns.vertexOf(a).getStart()), 0);
  }

  @Test
  void theRectangulatedCompactionOfAnOrthogonalizedGraphPlacesEachEdgeAlongItsOrientation() {
    // a graph with a reflex corner to the north or south, and a tree (full turns at its leaves)
    compactAndCheck(new SegmentBuilder(), 5, new int[][] {{0, 1}, {0, 2}, {2, 3}, {2, 4}, {1, 3}, {4, 1}});
    compactAndCheck(new SegmentBuilder(), 5, new int[][] {{0, 1}, {0, 2}, {0, 3}, {2, 4}});
  }

  @Test
  void theRuleCompactionOfAnOrthogonalizedGraphPlacesEachEdgeAlongItsOrientation() {
    // Nodes 0 to 8 form a three-by-three grid: the paths 0-1-2, 3-4-5 and 6-7-8 joined by 0-3-6,
    // 1-4-7 and 2-5-8.
    compactAndCheck(new RuleCompactor(), 9, new int[][] {{0, 1}, {1, 2}, {3, 4}, {4, 5}, {6, 7}, {7, 8}, {0, 3}, {3, 6}, {1, 4}, {4, 7}, {2, 5}, {5, 8}});
    compactAndCheck(new RuleCompactor(), 5, new int[][] {{0, 1}, {0, 2}, {2, 3}, {2, 4}, {1, 3}, {4, 1}});
    compactAndCheck(new RuleCompactor(), 5, new int[][] {{0, 1}, {0, 2}, {0, 3}, {2, 4}});
  }

  /**
   * Builds the graph and runs the diagram through Core.containsPath, label assignment, orientation
   * from the first edge, bend normalization and finish. It then compacts with the given compactor
   * and the flow step. It asserts that no two nodes share a grid point and that each edge's
   * coordinate changes have the signs of its orientation.
   */
  private void compactAndCheck(Compactor compactor, int nodes, int[][] edges) {
    g = new Graph();
    Node2[] v = new Node2[nodes];
    for (int i = 0; i < nodes; i++) {
      v[i] = g.createNode();
    }
    for (int[] e : edges) {
      g.createEdge(v[e[0]], v[e[1]]);
    }
    Diagram d = new Diagram(g);
    new Core().containsPath(d);
    // An empty reader is registered under MARKED_FACES, so every read for that key falls back to
    // DefaultReader's defaults.
    g.addDataProvider(LayoutKeys.MARKED_FACES, new DefaultReader() {
    });
    ctx = new LayoutContext(d);
    LabelAssigner assigner = new LabelAssigner();
    assigner.setContext(ctx);
    assigner.assignLabels();
    // Orientation is seeded by pointing the graph's first edge north; the context derives the
    // other edges' orientations from it.
    ctx.applyOrientation(null, g.firstEdge(), NodeOrientation.NORTH);
    EdgeMap shapes = g.createEdgeMap();
    for (Edge e : g.getEdgeArray()) {
      // An edge whose label is null gets the empty string as its shape, so shapes never holds
      // null.
      shapes.set(e, ctx.labelOf(e) == null ? "" : ctx.labelOf(e));
    }
    // This reader answers true for every edge it is asked about.
    BendNormalizer.normalize(g, ctx, new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return true;
      }
    }, shapes);
    ctx.finish();
    DistanceMatrix columns = new DistanceMatrix(DistanceMatrix.MODE_FORWARD, ctx);
    DistanceMatrix rows = new DistanceMatrix(DistanceMatrix.MODE_REVERSE, ctx);

    compactor.initialize(ctx, columns, rows);
    new FlowBalancer().apply(ctx, columns, rows);

    Set<String> points = new HashSet<>();
    for (Node2 n : g.getNodeArray()) {
      // Set.add returns false on a repeated "x,y" string, so this catches two nodes placed at the
      // same point.
      assertTrue(points.add(columns.vertexOf(n).getWeight() + "," + rows.vertexOf(n).getWeight()));
    }
    for (Edge e : g.getEdgeArray()) {
      int dx = columns.vertexOf(e.target()).getWeight() - columns.vertexOf(e.source()).getWeight();
      int dy = rows.vertexOf(e.target()).getWeight() - rows.vertexOf(e.source()).getWeight();
      NodeOrientation o = ctx.orientationOf(e);
      // Worked example: an EAST edge needs dx > 0 and dy == 0; a NORTH edge needs dx == 0 and dy >
      // 0.
      assertEquals(o == NodeOrientation.EAST ? 1 : o == NodeOrientation.WEST ? -1 : 0, Integer.signum(dx));
      assertEquals(o == NodeOrientation.NORTH ? 1 : o == NodeOrientation.SOUTH ? -1 : 0, Integer.signum(dy));
    }
  }
}
