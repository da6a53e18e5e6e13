package layout.routing;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Sorting;
import app.graph2.TreeWalker;
import java.util.Comparator;

public class BarycenterOrdering implements Router {

  private Comparator<Object> nodeComparator;
  private long maximalDuration = Long.MAX_VALUE;
  private byte mode = (byte) OrderingStrategy.BARYCENTER.getCode();
  private float[] positions;
  private Node2[] nodes;
  private int[] ranks;
  private Guard currentLayer;
  private byte[] bendDirs;
  private byte[] bendDirsAlt;
  private int[] bendPenalties;
  private int[] bendPenaltiesAlt;
  private Guard[] layers;
  private int[] branchCounts;
  private int[] depths;
  private Layering layering;
  private static final int DEFAULT_SWEEPS = 1;
  private static final int DEFAULT_ROUNDS = 1;
  private static final byte DEFAULT_MODE = 3;

  private static final class FloatWeightComparator implements Comparator<Object>
  {
    final float[] positions;

    FloatWeightComparator(float[] positions) {
      this.positions = positions;
    }

    @Override
    public final int compare(Object first, Object second)
    {
      return Sorting.compareDoubles(
              positions[((Node2)first).getIndex()],
              positions[((Node2)second).getIndex()]);
    }
  }

  /**
   * Averages the scaled positions of the neighbours reached over the first or the second edge list
   * of the node, adjusted by the bend directions and penalties.
   */
  private float barycenterCost(Node2 node, int fromWidth, boolean useFirst, int toWidth, int[] order)
  {
    boolean flag = LayoutFlags.firstFlag();
    float sum = 0.0F;
    int count = useFirst ? node.getSize() : node.getSecondSize();
    if (count == 0)
    {
      // With no neighbours the node keeps its own slot, rescaled from a layer of fromWidth slots
      // to one of toWidth. For example, fromWidth 5, toWidth 9 and slot 2 give 8*2/4 = 4.
      sum = (float) ((toWidth - 1) * order[node.getIndex()]) / (fromWidth - 1);
      if (!flag) {
        return sum;
      }
    }
    if (useFirst)
    {
      Edge edge = node.getHead();
      while (edge != null)
      {
        int index = edge.sourceNode().getIndex();
        if (flag) {
          return sum / count;
        }
        // A negative branch count on the neighbour means its own slot is not used. Instead the
        // cost takes the far end of the adjacent edge in the other list and rescales that slot
        // like an empty node.
        if (branchCounts[index] < 0)
        {
          Edge other = edge.getNextSecond() != null ? edge.getNextSecond() : edge.getPrevFirst();
          sum += (float) ((toWidth - 1) * order[other.targetNode().getIndex()]) / (fromWidth - 1);
          if (bendDirs != null) {
            int side = other.getSide();
            // A bend direction of -1 or 1 pulls the cost 0.3 left or right. Each penalty point
            // then moves it by a further 0.01.
            switch (bendDirs[side])
            {
            case -1: 
              sum -= 0.3F;
              break;
            case 1: 
              sum += 0.3F;
              if (flag) {
                sum -= 0.3F;
              }
              break;
            default:
              break;
            }
            // On this bridged path penalties lower the cost. On the direct path below they raise
            // it.
            sum -= 0.01F * bendPenalties[side];
          }
        }
        else
        {
          // A direct neighbour contributes its slot unscaled.
          sum += (float) order[index];
          if (bendDirsAlt != null) {
            int side = edge.getSide();
            switch (bendDirsAlt[side])
            {
            case -1: 
              sum -= 0.3F;
              break;
            case 1: 
              sum += 0.3F;
              if (flag) {
                sum -= 0.3F;
              }
              break;
            default:
              break;
            }
            sum += 0.01F * bendPenaltiesAlt[side];
          }
        }
        edge = edge.getNextFirst();
        if (flag) {
          break;
        }
      }
      if (!flag) {
        return sum / count;
      }
    }
    // This mirrors the loop over the first list, using targets, getNextSecond, and
    // bendDirs/bendDirsAlt swapped.
    Edge edge = node.getSecondHead();
    while (edge != null)
    {
      int index = edge.targetNode().getIndex();
      if (flag) {
        return sum;
      }
      if (branchCounts[index] < 0)
      {
        Edge other = edge.getNextFirst() != null ? edge.getNextFirst() : edge.getPrevSecond();
        sum += (float) ((toWidth - 1) * order[other.sourceNode().getIndex()]) / (fromWidth - 1);
        if (bendDirsAlt != null) {
          int side = other.getSide();
          switch (bendDirsAlt[side])
          {
          case -1: 
            sum -= 0.3F;
            break;
          case 1: 
            sum += 0.3F;
            if (flag) {
              sum -= 0.3F;
            }
            break;
          default:
            break;
          }
          sum -= 0.01F * bendPenaltiesAlt[side];
        }
      }
      else
      {
        sum += (float) order[index];
        if (bendDirs != null) {
          int side = edge.getSide();
          switch (bendDirs[side])
          {
          case -1: 
            sum -= 0.3F;
            break;
          case 1: 
            sum += 0.3F;
            if (flag) {
              sum -= 0.3F;
            }
            break;
          default:
            break;
          }
          sum += 0.01F * bendPenalties[side];
        }
      }
      edge = edge.getNextSecond();
      if (flag) {
        break;
      }
    }
    // The result is the mean over all edges of the chosen list, so each edge counts once even when
    // it was bridged.
    return sum / count;
  }

  private void updateNodePositions()
  {
    boolean flag = LayoutFlags.firstFlag();
    int i = 0;
    int k;
    while (i < layers.length)
    {
      k = 0;
      for (Object entry = layers[i].head(); entry != null; entry = ((ListNode)entry).getPrev())
      {
        // Records each node's 0-based slot within its layer, counting from head along getPrev.
        depths[((Node2)((ListNode)entry).getValue()).getIndex()] = (k++);
        if (flag) {
          break;
        }
      }
      i++;
      try
      {
        if (flag) {
          break;
        }
      }
      catch (IllegalArgumentException e)
      {
        throw rethrow(e);
      }
    }
  }

  private void copyInto(int[] source, int[] target)
  {
    // Only source.length entries are copied, so target must be at least that long or arraycopy
    // throws.
    System.arraycopy(source, 0, target, 0, source.length);
  }

  private void applyOrder(int[] order)
  {
    // depths becomes the new order, so later steps see the slots being applied.
    copyInto(order, depths);
    boolean flag = LayoutFlags.secondFlag();
    int i = 0;
    do
    {
      if (i >= layers.length) {
        break;
      }
      assignLayerOrder(layers[i], depths);
      i++;
    } while (flag);
  }

  private void assignLayerOrder(Guard layer, int[] order)
  {
    boolean flag = LayoutFlags.firstFlag();
    Object entry = layer.head();
    while (entry != null)
    {
      Node2 node = (Node2)((ListNode)entry).getValue();
      // The order values of one layer must cover 0..size-1 exactly. A gap would write back a stale
      // node left in the scratch array by an earlier layer.
      nodes[order[node.getIndex()]] = node;
      entry = ((ListNode)entry).getPrev();
      if (flag) {
        break;
      }
    }
    int i = 0;
    for (entry = layer.head(); entry != null; entry = ((ListNode)entry).getPrev())
    {
      ((ListNode)entry).setValue(nodes[(i++)]);
      if (flag) {
        break;
      }
    }
  }

  private void sortLayers(Comparator<Object> comparator)
  {
    boolean flag = LayoutFlags.secondFlag();
    int i = 0;
    do
    {
      if (i >= layers.length) {
        break;
      }
      sortLayer(layers[i], depths, comparator);
      i++;
    } while (flag);
  }

  private void sortLayer(Guard layer, int[] order, Comparator<Object> comparator)
  {
    int i = 0;
    boolean flag = LayoutFlags.secondFlag();
    Object entry = layer.head();
    collect:
    {
      while (entry != null)
      {
        nodes[(i++)] = ((Node2)((ListNode)entry).getValue());
        entry = ((ListNode)entry).getPrev();
        if (!flag) {
          break collect;
        }
      }
      // Only the first layer.size() scratch slots belong to this layer. Any later ones are left
      // from earlier layers.
      Sorting.sortArrayRange(nodes, 0, layer.size(), comparator);
      i = 0;
    }
    for (entry = layer.head(); entry != null; entry = ((ListNode)entry).getPrev())
    {
      Node2 node = nodes[i];
      ((ListNode)entry).setValue(node);
      // Writes each node's new slot back so that order matches the sorted list.
      order[node.getIndex()] = (i++);
      if (!flag) {
        break;
      }
    }
  }

  private static IllegalArgumentException rethrow(IllegalArgumentException e)
  {
    // Returns its argument unchanged, so callers can write throw rethrow(e).
    return e;
  }

  private static final class PrimaryWeightComparator
          implements Comparator<Object>
  {
    private final BarycenterOrdering owner;

    public PrimaryWeightComparator(BarycenterOrdering owner)
    {
      this.owner = owner;
    }

    @Override
    public final int compare(Object first, Object second)
    {
      // Positions are truncated before comparing, so 2.3 and 2.9 tie.
      int i = (int)owner.positions[((Edge)first).sourceNode().getIndex()];
      int j = (int)owner.positions[((Edge)second).sourceNode().getIndex()];
      return Sorting.compareInts(i, j);
    }
  }

  private static final class HeadPositionComparator
          implements Comparator<Object>
  {
    private final BarycenterOrdering owner;

    public HeadPositionComparator(BarycenterOrdering owner)
    {
      this.owner = owner;
    }

    @Override
    public final int compare(Object first, Object second)
    {
      // Like the source comparator, this compares truncated target positions.
      int i = (int)owner.positions[((Edge)first).targetNode().getIndex()];
      int j = (int)owner.positions[((Edge)second).targetNode().getIndex()];
      return Sorting.compareInts(i, j);
    }
  }

  private static final class IndexComparator
          implements Comparator<Object>
  {
    private final int[] keys;

    public IndexComparator(int[] keys)
    {
      this.keys = keys;
    }

    @Override
    public final int compare(Object first, Object second)
    {
      Node2 left = (Node2)first;
      Node2 right = (Node2)second;
      // Operands are swapped, so nodes with larger keys sort first.
      int i = keys[right.getIndex()];
      int j = keys[left.getIndex()];
      return Sorting.compareInts(i, j);
    }
  }

  private static final class EdgeLinker
          extends TreeWalker
  {
    private final ListNode[] nodeArray;
    private final int[] layerIndex;
    private final BarycenterOrdering owner;

    public EdgeLinker(BarycenterOrdering owner, ListNode[] nodeArray, int[] layerIndex)
    {
      this.owner = owner;
      this.nodeArray = nodeArray;
      this.layerIndex = layerIndex;
    }

    @Override
    protected void onEnter(Node2 node, int depth)
    {
      ListNode listNode = nodeArray[node.getIndex()];
      // A node in layer index 0 is not moved. Others move to the end of the layer one below their
      // recorded index, so that layer ends up in walk order.
      int i = layerIndex[node.getIndex()] - 1;
      if (i >= 0)
      {
        Guard layer = owner.layers[i];
        layer.unlink(listNode);
        layer.linkLast(listNode);
      }
    }
  }
}
