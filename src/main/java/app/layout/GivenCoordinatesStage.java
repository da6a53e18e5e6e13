package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Reader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Assigns given node locations, node sizes and edge paths.
 */
public class GivenCoordinatesStage extends ChainLink {
  /**
   *  {@link Key Attribute key} for the location of a node as a {@link Point}.
   */
  @Nonnull
  public static final Key<Point> nodeLocationDpKey = new Key<Point>(Point.class,
      GivenCoordinatesStage.class, "GivenCoordinatesStage", "NodeLocationDpKey");
 
  /**
   *  {@link Key Attribute key} for the size of a node as a {@link NodeSize}.
   */
  @Nonnull
  public static final Key<NodeSize> nodeSizeDpKey = new Key<NodeSize>(NodeSize.class,
      GivenCoordinatesStage.class, "GivenCoordinatesStage", "NodeSizeDpKey");
 
  /**
   *  {@link Key} for the path of an edge as a {@link PointPath}.
   */
  @Nonnull
  public static final Key<PointPath> edgePathDpKey = new Key<PointPath>(PointPath.class,
      GivenCoordinatesStage.class, "GivenCoordinatesStage", "EdgePathDpKey");
  
  /**
   * Creates a new stage.
   */
  public GivenCoordinatesStage() {
    this(null);
  }
  
  /**
   * Creates a new stage.
   * @param layouter the parent or {@code null}
   */
  public GivenCoordinatesStage(@Nullable Layouter layouter) {
    super(layouter);
  }
  
  /**
   * Copies the given node sizes, node locations and edge paths into the graph
   * and then passes the graph on.
   * @param inGraph the graph.
   */
  @Override
  public void layout(@Nonnull Graph inGraph) {
    {
      final Reader pointMapper = inGraph.getReader(nodeLocationDpKey);
      final Reader nodeSizeMapper = inGraph.getReader(nodeSizeDpKey);
      // The node pass is skipped entirely when neither key has a mapper.
      if (pointMapper != null || nodeSizeMapper != null) {
        for (NodeIterator nc = inGraph.nodeIterator(); nc.hasMore(); nc.advance()) {
          Node2 node = nc.current2();
          // Size and location apply independently. A null value leaves that property of the node
          // unchanged.
          NodeSize nodeSize = nodeSizeMapper == null ? null : (NodeSize) nodeSizeMapper.read(node);
          if (nodeSize != null) {
            inGraph.setSize(node, nodeSize);
          }
          Point loc = pointMapper == null ? null : (Point) pointMapper.read(node);
          if (loc != null) {
            inGraph.setLocation(node, loc);
          }
        }
      }
      final Reader pathValueMapper = inGraph.getReader(edgePathDpKey);
      if (pathValueMapper != null) {     
        for (EdgeIterator ec = inGraph.edgeIterator(); ec.hasMore(); ec.advance()) {
          Edge edge = ec.currentEdge();
          PointPath p = (PointPath) pathValueMapper.read(edge);
          // A null path leaves the edge as it is.
          if (p != null) {
            // An empty path removes the edge's bends and keeps its end points.
            if (p.size() == 0) {
              GraphUtils.resetPath(inGraph, edge, false);
            } else {
              inGraph.setBendPoints(edge, p);
            }
          }
        }
      }
    }
    // The graph is always passed on, even when none of the keys is registered.
    propagate(inGraph);
  }
}
