package layout.routing;

import app.graph2.DefaultReader;
import app.graph2.EdgeIterator;
import app.graph2.GraphSnapshot;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.NodeGroup;
import app.graph2.NodeMap;
import app.graph2.NodeSet;
import app.graph2.Bounds;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.GroupingDataKeys;
import app.layout.Layouter;
import app.layout.NodeBounds;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Layout stage that places the root group nodes, i.e. group nodes whose parent id is not the id of any node
 * of the graph, beside the core graph that is laid out by the next layouter in the chain.
 * All placed nodes are separated by a gap specified by {@link #setSpacing(double)}.
 */
public class SpacedTreeLayout extends ChainLink {

    private boolean compact;
    private double spacing;


    public SpacedTreeLayout() {
        super((Layouter) null);
    }

    /**
     * Returns the spacing for the layout.
     */
    public double getSpacing() {
        return spacing;
    }

    /**
     * Sets the spacing for the layout.
     * @param spacing the spacing
     */
    public void setSpacing(double spacing) {
        if (spacing < 0) {
            throw new IllegalArgumentException("The spacing should be non-negative: " + spacing);
        }
        this.spacing = spacing;
    }

    /**
     * Returns a flag indicating whether the layout should be compacted.
     */
    public boolean isCompact() {
        return compact;
    }
    
    /**
     * Specifies whether the layout should be compacted.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    
    /**
     * Applies the layout algorithm to the given graph.
     * The root group nodes are hidden and the remaining graph is laid out by the next layouter. Afterwards the
     * root group nodes are sized to span the height of the resulting core graph and placed side by side.
     * If no other nodes remain, the root group nodes are placed in a row with equal heights.
     * All nodes are separated by a gap specified by {@link #setSpacing(double)}.
     * @param graph the input graph
     */
    @Override
    public void layout( @Nonnull Graph graph ) {
      // not much to do here
      if (graph.isEmpty()) {
        return;
      }
  
      final Reader isGroupKey = graph.getReader(GroupingDataKeys.GROUP_KEY);
      final Reader nodeIdKey = graph.getReader(GroupingDataKeys.NODE_ID_KEY);
      final Reader parentIdKey = graph.getReader(GroupingDataKeys.PARENT_NODE_ID_KEY);
      // check required keys
      if (isGroupKey != null && nodeIdKey != null && parentIdKey != null) {
        // collect the ids of all nodes
        final HashSet<Object> groupNodeIds = new HashSet<Object>();
        // Ids of all nodes, not only groups. A parent id missing from this set marks a top-level
        // node.
        for (NodeIterator allGroupNodes = graph.nodes(); allGroupNodes.isValid(); allGroupNodes.next()) {
          groupNodeIds.add(nodeIdKey.read(allGroupNodes.node()));
        }
  
        final NodeList2 treeRoots = new NodeList2();
        final GraphSnapshot treeOrder = new GraphSnapshot();
        final Map<Object, Object> nodeMap = new HashMap<Object, Object>();
        int insertionOrder = 0;
  
        // group nodes whose parent id belongs to no node of the graph become tree roots
        final Reader nodeGroupInsets = graph.getReader(GroupingDataKeys.GROUP_NODE_INSETS_KEY);
        final Reader nodeMinSize = graph.getReader(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY);
        for (NodeIterator nodeIterator = graph.nodes(); nodeIterator.isValid(); nodeIterator.next()) {
          final Node2 node = nodeIterator.node();
          nodeMap.put(nodeIdKey.read(node), node);
          if (isGroupKey.readBoolean(node)) {
            final Object parentNodeId = parentIdKey.read(node);
            if (!groupNodeIds.contains(parentNodeId)) {
              // Guards against adding the same node twice.
              if (!treeRoots.contains(node)) {
                // register node as root node
                treeRoots.add(node);
                final NodeOrder order = new NodeOrder(graph, node, insertionOrder++);
                final OffsetNode arrangeNode = new OffsetNode(order);
                arrangeNode.setRightInset(0);
                arrangeNode.setLeftInset(0);
                // derive node insets with respect to key
                if (nodeGroupInsets != null) {
                  final NodeSpacing spacing = (NodeSpacing) nodeGroupInsets.read(node);
                  if (spacing != null) {
                    arrangeNode.setLeftInset(spacing.left);
                    arrangeNode.setRightInset(spacing.right);
                  }
                }
                if (nodeMinSize != null) {
                  final Object size = nodeMinSize.read(node);
                  if (size instanceof NodeSize) {
                    arrangeNode.setMinimumWidth(((NodeSize)size).getWidth());
                  }
                }
                // remember the original insets
                arrangeNode.originX = arrangeNode.getLeftInset();
                arrangeNode.originY = arrangeNode.getRightInset();
                // add spacing to the right inset
                arrangeNode.setRightInset(arrangeNode.getRightInset() + spacing);
                arrangeNode.setCompact(compact);
                
                treeOrder.put(node, arrangeNode);
              }
            }
          }
        }
        final NodeGroup groupHelper = new NodeGroup(graph);
        final Comparator<Object> snapshotComparator = new SnapshotComparator(treeOrder);
  
        groupHelper.hide(treeRoots);
        for (EdgeIterator edgeIterator = groupHelper.hiddenEdges(); edgeIterator.isValid(); edgeIterator.next()) {
          GraphUtils.resetPath(graph, edgeIterator.edge(), true);
        }
        // Nodes remaining after the roots are hidden form the core graph.
        if (!graph.isEmpty()) {
          final LayoutNode groupRoot = new LayoutNode(new NodeOrder(graph, null, ++insertionOrder));
          groupRoot.setCompact(false);
          groupRoot.setLeftInset(0);
          groupRoot.setRightInset(spacing);
          // temporary parent mapping - nodes whose parent is a tree root report the parent id of that root
          final Reader parentEncoder = new RepresentativeMapper(parentIdKey, nodeMap, treeRoots);
          graph.removeReader(GroupingDataKeys.PARENT_NODE_ID_KEY);
          graph.addReader(GroupingDataKeys.PARENT_NODE_ID_KEY, parentEncoder);
          // store temporary layout nodes in node map to fit with framework interface
          final NodeMap layoutData = graph.createNodeMap();
          final Reader originalLayoutKey;
          final NodeSet reachedNodes = new NodeSet();
          // assign each node the layout node of the first tree root among its ancestors,
          // or the group root if there is none
          for (NodeIterator nodeIterator = graph.nodes(); nodeIterator.isValid(); nodeIterator.next()) {
            final Node2 node = nodeIterator.node();
            Object parentId = parentIdKey.read(node);
            // Walks up the parent chain until it reaches a tree root or an id that belongs to no
            // node. The walk ends because a root is itself a group whose parent id is outside
            // groupNodeIds.
            while (true) {
              if (!groupNodeIds.contains(parentId)) {
                layoutData.set(node, groupRoot);
                break;
              }
              final Node2 parentNode = (Node2) nodeMap.get(parentId);
              if (treeRoots.contains(parentNode)) {
                layoutData.set(node, (LayoutNode) treeOrder.get(parentNode));
                reachedNodes.add(parentNode);
                break;
              }
              // check the parent of the parent
              parentId = parentIdKey.read(parentNode);
            }
          }
          // When compacting, roots that no core node reaches get no share of the core layout, so
          // their width plus spacing is added as extra inset. A root with no reached root before
          // it adds its width to the left inset of the next reached root; any other unreached root
          // widens the right inset of the reached root before it. Example: unreached widths 30 and
          // 20 with spacing 5, then a reached root, give that root 55 more left inset.
          if (reachedNodes.size() != treeRoots.size() && compact) {
            treeRoots.sort(snapshotComparator);
            // reserve room for the roots that are not reached next to the reached ones
            double pendingWidth = 0.0;
            LayoutNode previous = null;
            for (NodeIterator nodeIterator = treeRoots.nodes(); nodeIterator.isValid(); nodeIterator.next()) {
              final Node2 node = nodeIterator.node();
              final LayoutNode current = (LayoutNode) treeOrder.get(node);
              if (!reachedNodes.contains(node)) {
                final double nodeWidth = graph.getNodeBounds(node).getWidth();
                if (previous == null) {
                  pendingWidth += nodeWidth + spacing;
                } else {
                  previous.setRightInset(previous.getRightInset() + nodeWidth + spacing);
                }
              } else {
                current.setLeftInset(current.getLeftInset() + pendingWidth);
                pendingWidth = 0.0;
                previous = current;
              }
            }
          }
          originalLayoutKey = graph.getReader(LayoutConstants.portAssignmentKey);
          if (originalLayoutKey != null) {
            graph.removeReader(LayoutConstants.portAssignmentKey);
          }
          // apply the layout engine
          graph.addReader(LayoutConstants.portAssignmentKey, layoutData);
          // The next layouter sees the root groups hidden, a parent key that maps children of a
          // root to that root's own parent id, and LAYOUT_NODE_KEY pointing at per-node layout
          // nodes; all three are restored right after this call.
          getNext().layout(graph);
          
          // restore the original parent mapping and layout data
          graph.removeReader(GroupingDataKeys.PARENT_NODE_ID_KEY);
          graph.addReader(GroupingDataKeys.PARENT_NODE_ID_KEY, parentIdKey);
          graph.removeReader(LayoutConstants.portAssignmentKey);
          if (originalLayoutKey != null) {
            graph.addReader(LayoutConstants.portAssignmentKey, originalLayoutKey);
          }
          
          graph.disposeNodeMap(layoutData);
          // The bounding box is read while the roots are still hidden, so it covers only the core
          // graph.
          final Bounds coreGraph = graph.getBoundingBox();
          groupHelper.unhideAll();

          double treeOffset = coreGraph.getY();
          double maxFlow = coreGraph.getY() + coreGraph.height;
          // consider node insets
          if (nodeGroupInsets != null) {
            for (NodeIterator nodeIterator = treeRoots.nodes(); nodeIterator.isValid(); nodeIterator.next()) {
              final NodeSpacing insets = (NodeSpacing) nodeGroupInsets.read(nodeIterator.node());
              if (insets != null) {
                treeOffset = Math.min(coreGraph.getY() - insets.top, treeOffset);
                maxFlow = Math.max(coreGraph.getY() + coreGraph.height + insets.bottom, maxFlow);
              }
            }
          } else {
            // ensure core node are not touched
            treeOffset -= 10;
            maxFlow += 10;
          }
          // Every root gets this same height, which is raised to at least the largest minimum
          // height of any root.
          double requiredNodeExtent = maxFlow - treeOffset;
          // handle minimum node sizes
          if (nodeMinSize != null) {
            for (NodeIterator nodeIterator = treeRoots.nodes(); nodeIterator.isValid(); nodeIterator.next()) {
              final Object size = nodeMinSize.read(nodeIterator.node());
              if (size instanceof NodeSize) {
                final double minHeight = ((NodeSize)size).getHeight();
                if (requiredNodeExtent < minHeight) {
                  requiredNodeExtent = minHeight;
                }
              }
            }
          }
          boolean restrictWidth = false;
  
          double maxPos = - Double.MAX_VALUE;
          double suggestedPos = Double.NaN;
          // If no root contains core nodes, all roots are placed in a row starting at the right
          // edge of the group root.
          if (reachedNodes.size() == 0) {
            // no tree is connected to the core graph, so place the trees behind the group root
            restrictWidth = true;
            suggestedPos = maxPos = groupRoot.getX() + groupRoot.getWidth();
          }
          
          for (NodeIterator nodeIterator = treeRoots.nodes(); nodeIterator.isValid(); nodeIterator.next()) {
            final Node2 node = nodeIterator.node();
            final LayoutNode arrangeNode = (LayoutNode) treeOrder.get(node);
            final NodeBounds nodeBounds = graph.getNodeBounds(node);
            // A non-negative index is taken to mean the next layouter placed this layout node;
            // negative indices are handled in the branches below.
            if (arrangeNode.getIndex() >= 0) {
              double xOffset = 0.0;
              double yOffset = 0.0;
              // calculate offset from original insets
              if (arrangeNode instanceof OffsetNode) {
                final OffsetNode offsetNode = (OffsetNode) arrangeNode;
                // The difference between the current insets and the insets saved before layout is
                // the room reserved for unreached roots and spacing. It is cut from the width and,
                // on the left, moved into the x position, so the node spans only its own area.
                xOffset = arrangeNode.getLeftInset() - offsetNode.originX;
                yOffset = arrangeNode.getRightInset() - offsetNode.originY;
              }
              nodeBounds.setSize(arrangeNode.getWidth() - (xOffset + yOffset), requiredNodeExtent);
              // place node with respect to offset - if any
              nodeBounds.setLocation(arrangeNode.getX() + xOffset, treeOffset);
              suggestedPos = nodeBounds.getX() + nodeBounds.getWidth();
              maxPos = Math.max(suggestedPos, maxPos);
              if (!restrictWidth && compact) {
                // stack the preceding roots to the left of this node
                final NodeIterator leftCurr = treeRoots.nodes();
                while (leftCurr.isValid() && leftCurr.current() != node) {
                  leftCurr.next();
                }
                leftCurr.prev();
                double stackPos = nodeBounds.getX();
                for (; leftCurr.isValid(); leftCurr.prev()) {
                  final NodeBounds previousBounds = graph.getNodeBounds(leftCurr.node());
                  previousBounds.setSize(previousBounds.getWidth(), requiredNodeExtent);
                  previousBounds.setLocation(stackPos - previousBounds.getWidth() - spacing, treeOffset);
                  stackPos -= previousBounds.getWidth() + spacing;
                }
              }
              restrictWidth = true;
            } else if (restrictWidth && compact) {
              // place the node behind the previously placed one
              nodeBounds.setSize(nodeBounds.getWidth(), requiredNodeExtent);
              nodeBounds.setLocation(suggestedPos + spacing, treeOffset);
              suggestedPos = nodeBounds.getX() + nodeBounds.getWidth();
            }
          }
          // In compact mode the unplaced roots were already placed in the loop above.
          if (compact) {
            return;
          }
          // place the remaining nodes behind the rightmost placed node
          for (NodeIterator nodeIterator = treeRoots.nodes(); nodeIterator.isValid(); nodeIterator.next()) {
            final Node2 node = nodeIterator.node();
            final LayoutNode restriction = (LayoutNode) treeOrder.get(node);
            if (restriction.getIndex() < 0) {
              final NodeBounds nodeBounds = graph.getNodeBounds(node);
              nodeBounds.setSize(nodeBounds.getWidth(), requiredNodeExtent);
              nodeBounds.setLocation(maxPos + spacing, treeOffset);
              maxPos = nodeBounds.getX() + nodeBounds.getWidth();
            }
          }
          return;
        }
        // Only the root groups exist. They are shown again and placed left to right from x 0, all
        // with the height of the tallest one.
        groupHelper.unhideAll();
        if (compact) {
          // restore order
          treeRoots.sort(snapshotComparator);
        }
        // use the largest node height for all nodes
        double maxHeight = 0.0;
        for (NodeIterator nodeIterator = treeRoots.nodes(); nodeIterator.isValid(); nodeIterator.next()) {
          maxHeight = Math.max(maxHeight, graph.getNodeBounds(nodeIterator.node()).getHeight());
        }
        double nodeOffset = 0;
        // set positions and heights
        for (NodeIterator nodeIterator = treeRoots.nodes(); nodeIterator.isValid(); nodeIterator.next()) {
          final NodeBounds nodeBounds = graph.getNodeBounds(nodeIterator.node());
          nodeBounds.setSize(nodeBounds.getWidth(), maxHeight);
          nodeBounds.setLocation(nodeOffset, 0);
          nodeOffset += nodeBounds.getWidth() + spacing;
        }
        return;
      }
      getNext().layout(graph);
    }

    /**
     * Orders roots by the horizontal center of their current bounds, breaking ties by insertion
     * order. The order with no node, used for the group root, sorts before all others.
     */
    private static class NodeOrder implements Comparable {

        private final Graph graph;
        private final Node2 node;
        private int index;

        public NodeOrder(Graph graph, Node2 node, int index) {
            this.graph = graph;
            this.node = node;
            this.index = index;
        }

        @Override
        public int compareTo(Object o) {
            final NodeOrder order = (NodeOrder)o;
            // an order without a node comes first
            if (node == null) {
                if (o == this || order.node == null) {
                    return 0;
                }
                return -1;
            }
            if (order.node == null) {
                return +1;
            }
            // compare the horizontal centers, then the insertion order
            NodeBounds bounds1 = graph.getNodeBounds(node);
            NodeBounds bounds2 = graph.getNodeBounds(order.node);
            int result = Sorting.compareDoubles(bounds1.getX() + bounds1.getWidth() * 0.5, bounds2.getX() + bounds2.getWidth() * 0.5);
            if (result == 0) {
                return Sorting.compareInts(index, order.index);
            }
            return result;
        }
    }

    /**
     * Sorts nodes using the NodeOrder stored for each node in the snapshot. Every node compared
     * must have an entry, or the cast fails.
     */
    private static final class SnapshotComparator implements Comparator<Object> {

        private final GraphSnapshot snapshot;

        public SnapshotComparator(GraphSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public final int compare(Object n1, Object n2) {
            return ((Comparable) snapshot.get(n1)).compareTo(snapshot.get(n2));
        }

    }

    /**
     * Parent reader that replaces a parent id belonging to a tree root with that root's own parent
     * id and returns every other id unchanged.
     */
    private static final class RepresentativeMapper extends DefaultReader {

        private final Reader delegate;
        private final Map<Object,Object> representatives;
        private final NodeList2 nodes;

        public RepresentativeMapper(Reader delegate, Map<Object,Object> representatives, NodeList2 nodes) {
            this.delegate = delegate;
            this.representatives = representatives;
            this.nodes = nodes;
        }

        @Override
        public Object read(Object dataHolder) {
            final Object parentNodeId = delegate.read(dataHolder);
            final Object candidate = representatives.get(parentNodeId);
            return nodes.contains(candidate) ? delegate.read(candidate) : parentNodeId;
        }
    }

    /**
     * Layout node that also keeps the insets it had before spacing and reserved widths were added.
     */
    private static class OffsetNode extends LayoutNode {

        double originX, originY;

        public OffsetNode(Comparable order) {
            super(order);
        }
    }
    
}
