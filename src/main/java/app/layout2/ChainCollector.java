/*
 * Finds closed chains of nodes that can be laid out as one unit and returns one ChildLayouter per
 * chain. Group nodes are hidden first and restored at the end. The edges are then split into
 * blocks by Connectivity.splitBlocks, and each block is tested with per-node counts of its
 * outgoing and incoming edges inside the block. Nodes of an accepted chain are marked so that no
 * later block can reuse them.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.layout.CollisionIndex;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.List;

class ChainCollector extends LayoutStage {
  private static final int MIN_CHAIN_LENGTH  = 2;

  ChainCollector(Attribute c, NodeMap ng) {
    super(c, ng);
    // Blocks with fewer edges than this value are skipped.
    stageIndex = c.getMinSize();
  }

  @Override
  List<Object> collectRows(Graph g) {
    CollisionIndex gid = new CollisionIndex(g);
    int[] scratch = Guard.getGuard();
    NodeGroup removed = new NodeGroup(g);
    if (CollisionIndex.isGrouped(g)) {
      NodeIterator iter = g.nodeIterator();
      while (iter.hasMore()) {
        Node2 v = iter.current2();
        if (gid.isGroupNode(v))
          removed.removeNodeAndEdges(v);
        iter.advance();
        if (scratch == null)
          break;
      }
    }
    List<Object> results = new ArrayList<>();
    ElementSet[] blocks = Connectivity.splitBlocks(g);
    // Outgoing (cnts1) and incoming (cnts2) edge counts within the current block. Only nodes added
    // to nodes ever become non-zero, so the reset after each block returns every count to zero for
    // the next block.
    NodeMap cnts1 = Factory.nodeInts(new int[g.nodeCount()]);
    NodeMap cnts2 = Factory.nodeInts(new int[g.nodeCount()]);
    NodeMap mask = Factory.nodeBooleans(new boolean[g.nodeCount()]);
    Reader weights = g.getDataProvider(Attribute.WEIGHT);
    for (int i = 0; i < blocks.length; i++) {
      ElementSet bl = blocks[i];
      if (scratch == null)
        return results;
      if (bl.size() < stageIndex)
        continue;
      NodeList2 nodes = new NodeList2();
      int wsum = 0, degsum = 0;
      Node2 start = gid.getParent(bl.firstEdge().source());
      boolean valid = true;
      EdgeIterator iter = bl.edges();
      while (iter.hasMore()) {
        Edge e = iter.currentEdge();
        if (scratch == null)
          break;
        // Counts edges with a non-zero weight; the block passes later only if none or all of its
        // edges have one.
        if (weights != null && weights.readDouble(e) != 0.0)
          wsum += 1;
        Node2 a = e.source();
        // Zero in both counts means the node is met for the first time in this block. It must
        // share the parent of the first edge's source, be placeable and not belong to an earlier
        // chain.
        if (cnts1.readInt(a) + cnts2.readInt(a) == 0) {
          nodes.add(a);
          degsum += a.degree();
          if (gid.getParent(a) != start || !shouldPlace(a) || mask.readBoolean(a)) {
            valid = false;
            if (scratch != null)
              break;
          }
        }
        cnts1.set(a, cnts1.readInt(a) + 1);
        Node2 b = e.target();
        if (!sameConnector(a, b)) {
          valid = false;
          if (scratch != null)
            break;
        }
        if (cnts1.readInt(b) + cnts2.readInt(b) == 0) {
          nodes.add(b);
          degsum += b.degree();
          if (gid.getParent(b) != start || !shouldPlace(b) || mask.readBoolean(b)) {
            valid = false;
            if (scratch != null)
              break;
          }
        }
        cnts2.set(b, cnts2.readInt(b) + 1);
        iter.advance();
        if (scratch != null)
          continue;
        break;
      }
      // A block is rejected unless its node count equals its edge count, as in a cycle, and its
      // nodes have at most two edge ends beyond two per node. For the three-edge cycle a→b→c→a
      // with node degrees 2, 2 and 3, degsum is 7, and 7 − 6 = 1 passes.
      if (!valid || nodes.size() != bl.size() || degsum - 2 * nodes.size() > MIN_CHAIN_LENGTH
          || (wsum != 0 && wsum != bl.size()))
        ;
      else {
        boolean found = true;
        // Every node must give the same value as the first node.
        Object lab = valueOrSentinel(nodes.first());
        NodeIterator miter = nodes.iterator4();
        while (miter.hasMore()) {
          Node2 c = miter.current2();
          found = lab.equals(valueOrSentinel(c));
          if (scratch == null)
            break;
          if (!found) {
            found = false;
            if (scratch != null)
              break;
          }
          {
            // Without weighted edges, a node needs two edges in the block in any direction. With
            // them, it needs exactly one outgoing and one incoming edge, so the cycle runs one
            // way.
            if (wsum == 0) {
              {
                if (cnts1.readInt(c) + cnts2.readInt(c) == 2)
                  ;
                else {
                  found = false;
                  if (scratch != null)
                    break;
                }
              }
            } else if (cnts1.readInt(c) != 1 || cnts2.readInt(c) != 1) {
              found = false;
              if (scratch != null)
                break;
            }
          }
          miter.advance();
          if (scratch != null)
            continue;
          break;
        }
        if (found) {
          results.add(new ChildLayouter(nodes, g, config));
          miter = nodes.iterator4();
          while (miter.hasMore()) {
            mask.set(miter.current2(), true);
            miter.advance();
            if (scratch == null)
              break;
            if (scratch != null)
              continue;
            break;
          }
        }
      }
      NodeIterator iter2 = nodes.iterator4();
      while (iter2.hasMore()) {
        cnts1.set(iter2.current2(), 0);
        cnts2.set(iter2.current2(), 0);
        iter2.advance();
        if (scratch == null)
          break;
        if (scratch != null)
          continue;
        break;
      }
    }
    // Restores the group nodes hidden at the start before the index is released.
    removed.removeAll();
    gid.dispose();
    return results;
  }

}
