/*
 * Runs a TreeLayouter on nodes temporarily enlarged to squares, so the tree is spaced by a node's
 * diagonal rather than its width or height. DiagonalLayoutPass.prepare marks the partner node
 * resolved by the layouter through a BUS_PROPERTY provider and saves node sizes in a NodeMap while
 * enlarging them. It then lays the tree out with children ordered by edge index. Finally it
 * restores the saved sizes around the new centers and releases the map and the provider.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Sorting;
import app.layout.Graph;
import app.graph.layout.options.TreeLayouter;

import java.util.Comparator;

class DiagonalLayouter extends BaseForce
{
  private static final double SQRT_2;

  DiagonalLayouter(NodeList2 nodeList, Graph partner, double minimumLayerDistance, double minimumNodeDistance, boolean layoutSelectedOnly)
  {
    super(nodeList, partner, minimumLayerDistance, minimumNodeDistance, layoutSelectedOnly);
  }

  @Override
  AbstractGraphCopier createStep()
  {
    return new DiagonalLayoutPass(this);
  }

  static class DiagonalLayoutPass extends AbstractGraphCopier
  {
    private final DiagonalLayouter layouter;

    DiagonalLayoutPass(DiagonalLayouter layouter)
    {
      this.layouter = layouter;
    }

    @Override
    protected void prepare(Graph layoutGraph)
    {
      Node2 root = layouter.resolvePartner(layoutGraph, this);
      layoutGraph.addDataProvider(TreeLayouter.BUS_PROPERTY, new NodeEqualsPredicate(root));
      NodeMap nodeSizes = layoutGraph.newNodeMap();
      // Sizes are recorded before resizing so restoreNodes can put them back; the map has to stay
      // alive until restoreNodes has run, which is why it is disposed last.
      resizeNodes(layoutGraph, nodeSizes);
      TreeLayouter treeLayouter = new TreeLayouter();
      treeLayouter.setMinimumNodeDistance(layouter.restLength);
      treeLayouter.setMinimumLayerDistance(layouter.stiffness);
      treeLayouter.setComparator(new NodeOrderComparator());
      treeLayouter.layout(layoutGraph);
      restoreNodes(layoutGraph, nodeSizes);
      layoutGraph.disposeNodeMap(nodeSizes);
      layoutGraph.removeDataProvider(TreeLayouter.BUS_PROPERTY);
    }

    private void resizeNodes(Graph layoutGraph, NodeMap nodeSizes)
    {
      int[] guard = Guard.getGuard();

      for(NodeIterator nodeIt = layoutGraph.nodeIterator(); nodeIt.hasNext(); nodeIt.next()) 
      {
        Node2 node = nodeIt.current2();
        nodeSizes.set(node, layoutGraph.getSize(node));
        Point loc = layoutGraph.getCenter(node);
        // Example: a 30 by 40 node gets side 40 × √2 ≈ 56.57, which is at least its 50-unit
        // diagonal, so the square contains the node at any rotation about its center.
        double sideLength = Math.max(layoutGraph.getWidth(node), layoutGraph.getHeight(node)) * DiagonalLayouter.SQRT_2;
        layoutGraph.setSize(node, sideLength, sideLength);
        // The center is read before setSize and written back after it, so the node keeps its
        // center whatever setSize does to its position.
        layoutGraph.setCenter(node, loc);
        if(guard == null)
          break;
      }
    }

    private void restoreNodes(Graph layoutGraph, NodeMap nodeSizes)
    {
      int[] guard = Guard.getGuard();
      NodeIterator nodeIt = layoutGraph.nodeIterator();

      for(; nodeIt.hasNext(); nodeIt.next())
      {
        Node2 node = nodeIt.current2();

        // Nodes without a saved size are left as the layout made them.
        if(nodeSizes.read(node) != null)
        {
          Point loc = layoutGraph.getCenter(node);
          layoutGraph.setSize(node, (NodeSize) nodeSizes.read(node));
          layoutGraph.setCenter(node, loc);
        }

        if(guard == null)
          break;
      }
    }

    private static final class NodeEqualsPredicate extends DefaultReader
    {
      private final Node2 node;

      /**
       * Creates a new instance of NodeEqualsPredicate
       */
      public NodeEqualsPredicate(Node2 node)
      {
        super();
        this.node = node;
      }

      @Override
      public boolean readBoolean(Object object)
      {
        return (object.equals(node));
      }
    }

    private static final class NodeOrderComparator implements Comparator<Object>
    {
      public NodeOrderComparator()
      {
      }

      @Override
      public final int compare(Object o1, Object o2)
      {
        // Despite the Comparator<Object> signature, both arguments must be Edge instances or the
        // cast throws ClassCastException; an edge with index 3 sorts before one with index 7.
        int index = ((Edge) o1).getIndex();
        int index2 = ((Edge) o2).getIndex();
        return Sorting.compareInts(index, index2);
      }
    }
  }

  static
  {
    SQRT_2 = Math.sqrt(2.0D);
  }
}
