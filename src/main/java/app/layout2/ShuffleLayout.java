/*
 * Removes overlaps between node boxes after an optional parent layouter has run, moving movable
 * nodes and leaving nodes flagged through fixedNodeKey at their original place. layoutNodes copies
 * node bounds into integer rectangles, enlarged by half the minimum distance on each side, and
 * hands them to resolveOverlaps. That sweep pushes each node, in comparator order, below a skyline
 * of the nodes already placed. Mirroring, transposing, reversing and averaging the rectangles let
 * the same downward sweep also produce upward and horizontal moves. Unless only overlap prevention
 * is on, RectSeparator first shrinks horizontally overlapping pairs, and their saved widths are
 * put back later. The rectangles, node order and saved widths are fields shared by the helpers
 * during one layoutNodes call, and at the end rectangle centres and original sizes are written
 * back to the graph.
 */
package app.layout2;

import app.graph2.TypeKey;
import app.graph2.Bounds;
import app.graph2.Boundable;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Sorter;
import app.graph2.Sorting;
import app.layout.Graph;
import app.layout.LayoutAlgorithm;
import app.layout.Layouter;
import app.layout.NodeBounds;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * Acts as a LayoutAlgorithm that can wrap another Layouter through setParent; its settings are
 * plain fields that layoutNodes reads once at the start of each run.
 */
public class ShuffleLayout implements LayoutAlgorithm {

  /**
   * Key of an optional per-node Double provider; a positive value replaces minNodeDistance for
   * that node, and zero or a negative value falls back to it.
   */
  @Nonnull
  public static final TypeKey<Double> minimumDistanceKey;
  /**
   * Key of an optional per-node Boolean provider; nodes that read true keep their original
   * location and only serve as obstacles for the sweep.
   */
  @Nonnull
  public static final TypeKey<Boolean> fixedNodeKey;

  private Layouter delegate;
  private double minNodeDistance;
  private boolean preventOverlap;
  /**
   * Holds RepulsionMode.getValue() narrowed to a byte; RectSeparator compares against it to choose
   * the split direction of a pair.
   */
  private byte overlapCriterion;
  /**
   * Working rectangles indexed by node index; every pass moves and resizes them in place, and only
   * their centres reach the graph.
   */
  private Bounds[] rects;
  /**
   * Width and x of each rectangle as they were before RectSeparator changed them; filled by
   * separateNodes and cleared by restoreRects.
   */
  private int[] savedWidths;
  private int[] savedXs;
  /**
   * Sorted and reversed by the passes, while rects keeps its index order, so lookups always go
   * through getIndex().
   */
  private Node2[] nodes;
  private Comparator<Object> comparator;
  private boolean enforceOrder;
  private Reader fixedNodes;
  /**
   * Set to true by the constructor; together with a fixed-node provider it adds mirrored passes
   * after the default separation.
   */
  private boolean repeatPass;

  /**
   * Defaults: a 5-unit minimum distance, horizontal separation enabled (preventOverlap false), and
   * LESS_MOVEMENT as the pair criterion.
   */
  public ShuffleLayout() {
    this.repeatPass = true;
    this.minNodeDistance = 5.0;
    this.preventOverlap = false;
    this.overlapCriterion = (byte)RepulsionMode.LESS_MOVEMENT.getValue();
  }

  /**
   * Runs the parent layouter first, so overlap removal works on its result. An empty graph skips
   * layoutNodes, whose helpers, such as reverse, touch element 0.
   */
  @Override
  public void layout(@Nonnull Graph graph) {
    {
      try {
        if (this.delegate != null) {
          this.delegate.layout(graph);
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }

    {
      try {
        if (graph.getNodeCount() > 0) {
          this.layoutNodes(graph);
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }
  }

  @Override
  public Layouter getParent() {
    return this.delegate;
  }

  @Override
  public void setParent(Layouter delegate) {
    this.delegate = delegate;
  }

  /**
   * Converts the stored byte back to the enum through RepulsionMode.fromValue.
   */
  @Nonnull
  public RepulsionMode getOverlapCriterion() {
    return RepulsionMode.fromValue(this.overlapCriterion);
  }

  public void setOverlapCriterion(@Nonnull RepulsionMode overlapCriterion) {
    // Only the three listed modes are stored; any other constant reaches the throw below, which
    // reports its numeric value.
    int[] ints1 = Guard.getGuard();

    try {
      switch (overlapCriterion) {
        case LESS_MOVEMENT:
        case INTERSECTION_BOX:
        case NODE_CENTER:
          this.overlapCriterion = (byte)overlapCriterion.getValue();
          if (ints1 == null) {
            break;
          }
          return;
        default:
          break;
      }
    } catch (IllegalArgumentException ex) {
      throw rethrow(ex);
    }

    try {
      throw new IllegalArgumentException(
              "Unknown overlap criterion: "
                      + (byte)overlapCriterion.getValue());
    } catch (IllegalArgumentException ex) {
      throw rethrow(ex);
    }
  }

  public double getMinNodeDistance() {
    return this.minNodeDistance;
  }

  public void setMinNodeDistance(double minNodeDistance) {
    {
      try {
        // Zero is accepted and, without a per-node provider, disables enlargement of the
        // rectangles altogether.
        if (minNodeDistance < 0.0) {
          throw new IllegalArgumentException(
                  "Minimum node distance must be non-negative"
          );
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }

    this.minNodeDistance = minNodeDistance;
  }

  public boolean getPreventOverlap() {
    return this.preventOverlap;
  }

  public void setPreventOverlap(boolean preventOverlap) {
    this.preventOverlap = preventOverlap;
  }

  private void layoutNodes(Graph graph) {
    // Entries of rects, dims and locs are stored here by array position and read back later
    // through getIndex(), so this initial array is taken in index order.
    this.nodes = graph.getNodeArray();
    this.rects = new Bounds[graph.getNodeCount()];
    double[] dims = new double[graph.getNodeCount() * 2];
    int[] ints1 = Guard.getGuard();
    double[] locs = new double[graph.getNodeCount() * 2];
    int[] ints2 = ints1;
    this.fixedNodes = graph.getDataProvider(fixedNodeKey);
    Reader mdReader = graph.getDataProvider(minimumDistanceKey);
    double minNodeDistance = this.getMinNodeDistance();

    passesDone:
    {
      boolean repeat;
      repeatDecided:
      {
        noRepeat:
        {
          Reader reader;
          checkRepeat:
          {
            prepared:
            {
              rectsBuilt:
              {
                noDistance:
                {
                  // With no global distance and no per-node provider, the rectangles are just the
                  // rounded node bounds built further down.
                  if (minNodeDistance == 0.0 && mdReader == null) {
                    break noDistance;
                  }

                  // rectangles are enlarged by half the minimum distance on every side
                  double nodeDistFactor = minNodeDistance * 0.5;
                  // Each rectangle gets half the distance on both sides, so two rectangles that
                  // just touch leave the full distance between their nodes: with 10, each node
                  // keeps 5 on each side.
                  int ix = this.nodes.length - 1;

                  while (ix >= 0) {
                    readDistance:
                    {
                      reader = mdReader;
                      if (ints2 == null) {
                        break checkRepeat;
                      }
                      if (reader == null) {
                        break readDistance;
                      }

                      // The factor is reset for every node, so an override from one node never
                      // carries over to the next.
                      double nodeDist = mdReader.readDouble(this.nodes[ix]);
                      if (nodeDist > 0.0) {
                        nodeDistFactor = nodeDist * 0.5;
                        if (ints2 == null) {
                          nodeDistFactor = minNodeDistance * 0.5;
                        }
                      } else {
                        nodeDistFactor = minNodeDistance * 0.5;
                      }
                    }

                    NodeBounds nb = graph.getNodeBounds(this.nodes[ix]);
                    dims[ix << 1] = nb.getWidth();
                    dims[(ix << 1) + 1] = nb.getHeight();
                    locs[ix << 1] = nb.getX();
                    locs[(ix << 1) + 1] = nb.getY();
                    // Rounding outward keeps the node inside its integer box. For example, x=10.3,
                    // width 20 and a factor of 2.5 give x0=floor(7.8)=7 and x1=ceil(32.8)=33, a
                    // width of 26.
                    int x0 = (int)Math.floor(nb.getX() - nodeDistFactor);
                    int y0 = (int)Math.floor(nb.getY() - nodeDistFactor);
                    int x1 = (int)Math.ceil(nb.getX() + nb.getWidth() + nodeDistFactor);
                    int y1 = (int)Math.ceil(nb.getY() + nb.getHeight() + nodeDistFactor);
                    this.rects[ix] = new Bounds(x0, y0, x1 - x0, y1 - y0);
                    --ix;
                    if (ints2 == null) {
                      break;
                    }
                  }

                  if (ints2 != null) {
                    break rectsBuilt;
                  }
                }

                // Without any distance, the box is the node bounds rounded outward: the left and
                // top are floored, the right and bottom ceiled.
                int ix = this.nodes.length - 1;

                while (ix >= 0) {
                  NodeBounds nodeBounds = graph.getNodeBounds(this.nodes[ix]);
                  dims[ix << 1] = nodeBounds.getWidth();
                  dims[(ix << 1) + 1] = nodeBounds.getHeight();
                  locs[ix << 1] = nodeBounds.getX();
                  locs[(ix << 1) + 1] = nodeBounds.getY();
                  int rx = (int)Math.floor(nodeBounds.getX());
                  int ry = (int)Math.floor(nodeBounds.getY());
                  int x0 = (int)Math.ceil(nodeBounds.getX() + nodeBounds.getWidth());
                  int y0 = (int)Math.ceil(nodeBounds.getY() + nodeBounds.getHeight());

                  try {
                    this.rects[ix] = new Bounds(rx, ry, x0 - rx, y0 - ry);
                    --ix;
                    if (ints2 == null) {
                      break prepared;
                    }
                    if (ints2 == null) {
                      break;
                    }
                  } catch (IllegalArgumentException ex) {
                    throw rethrow(ex);
                  }
                }
              }

              // A new comparator is built per run; it reads rects and fixedNodes through this
              // instance, so it has to be used while those fields are set.
              this.comparator = new NodeComparator(this);
            }

            try {
              // With preventOverlap only vertical sweeps run, and no horizontal shrinking by
              // RectSeparator takes place.
              if (this.getPreventOverlap()) {
                if (this.enforceOrder) {
                  // The positions before the sweep are saved in rectX and rectY, and those after
                  // it in newRectX and newRectY, so a second sweep can start again from the
                  // original state.
                  int[] rectX = new int[this.rects.length];
                  int[] rectY = new int[this.rects.length];
                  int[] newRectX = new int[this.rects.length];
                  int[] newRectY = new int[this.rects.length];
                  this.copyPositions(this.rects, rectX, rectY);
                  Sorting.sortArrayWith(this.nodes, this.comparator);
                  this.resolveOverlaps();
                  this.copyPositions(this.rects, newRectX, newRectY);
                  this.restorePositions(rectX, rectY, this.rects);
                  // Mirroring y and reversing the sorted order turns the same downward sweep into
                  // an upward one that starts from the opposite end.
                  this.mirrorY();
                  this.reverse(this.nodes);
                  this.resolveOverlaps();
                  this.mirrorY();
                  // Each rectangle ends at the floored midpoint of the downward and upward
                  // results.
                  this.offsetRects(newRectX, newRectY, this.rects);
                  if (ints2 != null) {
                    break passesDone;
                  }
                }

                // Without enforceOrder, a single downward sweep in comparator order decides the
                // final y positions.
                Sorting.sortArrayWith(this.nodes, this.comparator);
                this.resolveOverlaps();
                if (ints2 != null) {
                  break passesDone;
                }
              }
            } catch (IllegalArgumentException ex) {
              throw rethrow(ex);
            }

            try {
              if (this.enforceOrder) {
                int[] rectX = new int[this.rects.length];
                int[] rectY = new int[this.rects.length];
                int[] newRectX = new int[this.rects.length];
                int[] newRectY = new int[this.rects.length];
                // Doubling makes (a+b)>>1 in offsetRects exact. It is done twice in this branch,
                // and the two halveRects calls at the end undo both doublings.
                this.doubleRects(this.rects);
                this.separateNodes();
                this.copyPositions(this.rects, rectX, rectY);
                Sorting.sortArrayWith(this.nodes, this.comparator);
                this.resolveOverlaps();
                this.copyPositions(this.rects, newRectX, newRectY);
                this.restorePositions(rectX, rectY, this.rects);
                this.mirrorY();
                this.reverse(this.nodes);
                this.resolveOverlaps();
                this.mirrorY();
                this.offsetRects(newRectX, newRectY, this.rects);
                // Undoes RectSeparator's changes to width and x before the horizontal pass. The
                // vertical pass only changed y, and averaging equal x values leaves x as it was.
                this.restoreRects();
                this.doubleRects(this.rects);
                // Swapping the axes makes the vertical sweep resolve overlaps along x; the second
                // flipRects call restores the orientation.
                this.flipRects();
                this.copyPositions(this.rects, rectX, rectY);
                Sorting.sortArrayWith(this.nodes, this.comparator);
                this.resolveOverlaps();
                this.copyPositions(this.rects, newRectX, newRectY);
                this.restorePositions(rectX, rectY, this.rects);
                this.mirrorY();
                this.reverse(this.nodes);
                this.resolveOverlaps();
                this.mirrorY();
                this.offsetRects(newRectX, newRectY, this.rects);
                this.flipRects();
                this.halveRects(this.rects);
                this.halveRects(this.rects);
                if (ints2 != null) {
                  break passesDone;
                }
              }

              // Default path: shrink horizontally overlapping pairs, then sweep once downward.
              this.separateNodes();
              Sorting.sortArrayWith(this.nodes, this.comparator);
              this.resolveOverlaps();
              if (!this.repeatPass) {
                break noRepeat;
              }
            } catch (IllegalArgumentException ex) {
              throw rethrow(ex);
            }

            // Extra mirrored passes run only when repeatPass is set and a fixed-node provider
            // exists.
            reader = this.fixedNodes;
          }

          if (reader != null) {
            repeat = true;
            break repeatDecided;
          }
        }

        repeat = false;
      }

      {
        try {
          // Mirroring before and after the sweep moves nodes upward instead, so overlaps with
          // fixed nodes can also be resolved towards the top.
          if (repeat) {
            this.mirrorY();
            Sorting.sortArrayWith(this.nodes, this.comparator);
            this.resolveOverlaps();
            this.mirrorY();
          }
        } catch (IllegalArgumentException ex) {
          throw rethrow(ex);
        }
      }

      {
        try {
          // The saved widths come back before the axes are swapped, so the horizontal pass works
          // with full-size rectangles.
          this.restoreRects();
          this.flipRects();
          Sorting.sortArrayWith(this.nodes, this.comparator);
          this.resolveOverlaps();
          if (repeat) {
            this.mirrorY();
            Sorting.sortArrayWith(this.nodes, this.comparator);
            this.resolveOverlaps();
            this.mirrorY();
          }
        } catch (IllegalArgumentException ex) {
          throw rethrow(ex);
        }
      }

      {
        try {
          // Restores the orientation; with repeat, one more downward and upward vertical pair
          // settles what the horizontal pass changed.
          this.flipRects();
          if (repeat) {
            Sorting.sortArrayWith(this.nodes, this.comparator);
            this.resolveOverlaps();
            this.mirrorY();
            Sorting.sortArrayWith(this.nodes, this.comparator);
            this.resolveOverlaps();
            this.mirrorY();
          }
        } catch (IllegalArgumentException ex) {
          throw rethrow(ex);
        }
      }
    }

    // Walks the nodes in their final sorted order, but takes every value through getIndex(), so
    // the order has no effect on the result.
    int ix = this.nodes.length - 1;

    while (true) {
      if (ix >= 0) {
        Node2 node = this.nodes[ix];
        int idx = node.getIndex();

        placed:
        {
          centered:
          {
            try {
              // Writes back the original size, because the rectangles were enlarged by the
              // distance and possibly narrowed by RectSeparator.
              graph.setSize(node, dims[idx << 1], dims[(idx << 1) + 1]);
              if (ints2 == null) {
                break;
              }
              // Fixed nodes get their saved location; only movable ones are centred on their
              // rectangle.
              if (!this.isFixed(node)) {
                break centered;
              }
              graph.setLocation(
                      node,
                      locs[idx << 1],
                      locs[(idx << 1) + 1]
              );
              if (ints2 == null) {
                break centered;
              }
              break placed;
            } catch (IllegalArgumentException ex) {
              throw rethrow(ex);
            }
          }

          try {
            // The centre of the enlarged box stays within half a unit of the node centre. In the
            // 10.3/20 example, the box 7..33 has centre 20 for a node centred at 20.3.
            graph.setCenter(
                    node,
                    this.rects[idx].xPos + this.rects[idx].width * 0.5,
                    this.rects[idx].yPos + this.rects[idx].height * 0.5
            );
          } catch (IllegalArgumentException ex) {
            throw rethrow(ex);
          }
        }

        --ix;
        if (ints2 != null) {
          continue;
        }
      }

      // Drops the per-run arrays once every node has been written back.
      this.nodes = null;
      this.rects = null;
      break;
    }

    this.fixedNodes = null;
  }

  private void reverse(Object[] array) {
    int[] ints1 = Guard.getGuard();
    // Swaps i with its mirror index from the middle outward. For 5 elements m is 2, so the pairs
    // are 2/2, 1/3 and 0/4. It needs at least one element, since m is 0 for an empty array as
    // well.
    int m = (array.length - 1) / 2;

    for (int i = m; i >= 0; --i) {
      Object temp = array[i];
      array[i] = array[array.length - 1 - i];
      array[array.length - 1 - i] = temp;
      if (ints1 == null) {
        break;
      }
    }
  }

  private void restoreRects() {
    int[] ints1 = Guard.getGuard();
    // Needs the arrays filled by separateNodes. Because they are cleared afterwards, each
    // restoreRects call must follow its own separateNodes.
    int ix = this.nodes.length - 1;

    while (ix >= 0) {
      try {
        this.rects[ix].width = this.savedWidths[ix];
        this.rects[ix].xPos = this.savedXs[ix];
        --ix;
        if (ints1 == null) {
          return;
        }
        if (ints1 != null) {
          continue;
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
      break;
    }

    this.savedWidths = null;
    this.savedXs = null;
  }

  private void doubleRects(Bounds[] aRect) {
    int[] ints1 = Guard.getGuard();

    for (int ix = aRect.length - 1; ix >= 0; --ix) {
      // A left shift by one doubles each field, for example 7 becomes 14.
      aRect[ix].xPos <<= 1;
      aRect[ix].yPos <<= 1;
      aRect[ix].width <<= 1;
      aRect[ix].height <<= 1;
      if (ints1 == null) {
        break;
      }
    }
  }

  private void halveRects(Bounds[] aRect) {
    int[] ints1 = Guard.getGuard();

    for (int ix = aRect.length - 1; ix >= 0; --ix) {
      // An arithmetic shift floors, so 7 becomes 3 and -3 becomes -2, not -1.
      aRect[ix].xPos >>= 1;
      aRect[ix].yPos >>= 1;
      aRect[ix].width >>= 1;
      aRect[ix].height >>= 1;
      if (ints1 == null) {
        break;
      }
    }
  }

  private void separateNodes() {
    // Saves width and x per rectangle index before RectSeparator changes them, and wraps each
    // rectangle in a BoxAdapter.
    this.savedWidths = new int[this.rects.length];
    int[] ints1 = Guard.getGuard();
    this.savedXs = new int[this.rects.length];
    int[] ints2 = ints1;
    Sorting.sortArrayWith(this.nodes, this.comparator);
    Guard l = new Guard();
    int ix = this.nodes.length - 1;

    while (ix >= 0) {
      try {
        this.savedWidths[ix] = this.rects[ix].width;
        this.savedXs[ix] = this.rects[ix].xPos;
        // The adapter keeps a copy of the box taken now, so the geometry passed to the pair search
        // does not follow later changes made by the callback.
        l.add(new BoxAdapter(this.rects[ix]));
        --ix;
        if (ints2 == null) {
          return;
        }
        if (ints2 != null) {
          continue;
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
      break;
    }

    // Sorter.findIntersections calls RectSeparator.accept with pairs of adapters, and each call
    // may narrow and shift the two underlying rectangles.
    Sorter.findIntersections(l, new RectSeparator(this));
  }

  private void flipRects() {
    int[] ints1 = Guard.getGuard();

    // Transposes each rectangle across the diagonal; applying it twice gives back the original
    // values.
    for (int ix = this.rects.length - 1; ix >= 0; --ix) {
      Bounds rect = this.rects[ix];
      int x = rect.xPos;
      int y = rect.yPos;
      int w = rect.width;
      int h = rect.height;
      rect.xPos = y;
      rect.yPos = x;
      rect.width = h;
      rect.height = w;
      if (ints1 == null) {
        break;
      }
    }
  }

  // averages the current positions with the given ones
  private void offsetRects(int[] aX, int[] aY, Bounds[] aRect) {
    // The sum is formed before the shift, so for example 5 and 8 give 13>>1=6, the floored
    // midpoint.
    int[] ints1 = Guard.getGuard();

    for (int ix = aRect.length - 1; ix >= 0; --ix) {
      aRect[ix].xPos = aRect[ix].xPos + aX[ix] >> 1;
      aRect[ix].yPos = aRect[ix].yPos + aY[ix] >> 1;
      if (ints1 == null) {
        break;
      }
    }
  }

  private void copyPositions(Bounds[] aRect, int[] aX, int[] aY) {
    int[] ints1 = Guard.getGuard();

    for (int ix = aRect.length - 1; ix >= 0; --ix) {
      // Copies only the positions; width and height are not part of the snapshot.
      aX[ix] = aRect[ix].xPos;
      aY[ix] = aRect[ix].yPos;
      if (ints1 == null) {
        break;
      }
    }
  }

  private void restorePositions(int[] aX, int[] aY, Bounds[] aRect) {
    int[] ints1 = Guard.getGuard();

    for (int ix = aRect.length - 1; ix >= 0; --ix) {
      // Moves each rectangle back to the positions stored by copyPositions, leaving its size as it
      // is.
      aRect[ix].xPos = aX[ix];
      aRect[ix].yPos = aY[ix];
      if (ints1 == null) {
        break;
      }
    }
  }

  private void mirrorY() {
    int[] ints1 = Guard.getGuard();

    for (int ix = this.rects.length - 1; ix >= 0; --ix) {
      Bounds rect = this.rects[ix];
      // Reflects the span [y, y+h] to [-(y+h), -y]. For example, y=3 with h=4 becomes -7, and a
      // second call gives 3 again.
      rect.yPos = -(rect.yPos + rect.height);
      if (ints1 == null) {
        break;
      }
    }
  }

  // Sweeps the nodes in comparator order against a skyline of intervals and
  // moves each movable node below the skyline part it spans.
  private void resolveOverlaps() {
    // First the bounding box of all rectangles is found; its top gives the start height of the
    // skyline.
    int minY = Integer.MAX_VALUE;
    int minX = Integer.MAX_VALUE;
    int[] ints1 = Guard.getGuard();
    int maxY = Integer.MIN_VALUE;
    int maxX = Integer.MIN_VALUE;
    int[] ints2 = ints1;
    int i = this.rects.length - 1;
    Bounds box;

    while (true) {
      if (i >= 0) {
        Bounds rect = this.rects[i];
        try {
          box = rect;
          if (ints2 == null) {
            break;
          }
          if (box.xPos < minX) {
            minX = rect.xPos;
          }
        } catch (IllegalArgumentException ex) {
          throw rethrow(ex);
        }

        if (rect.yPos < minY) {
          minY = rect.yPos;
        }

        if (rect.xPos + rect.width > maxX) {
          maxX = rect.xPos + rect.width;
        }

        if (rect.yPos + rect.height > maxY) {
          maxY = rect.yPos + rect.height;
        }

        --i;
        if (ints2 != null) {
          continue;
        }
      }

      box = new Bounds(minX, minY, maxX - minX, maxY - minY);
      break;
    }

    Bounds newBounds = box;
    Guard yIntervals = new Guard();
    // The single starting interval reaches 10 units past both sides, so the span of every
    // rectangle falls inside the skyline.
    yIntervals.add(
            new Interval(
                    newBounds.yPos, newBounds.xPos - 10, newBounds.xPos + newBounds.width + 10
            )
    );
    int nodeIndex = 0;

    nextNode:
    while (true) {
      // position and limit serve both as the loop test nodeIndex < nodes.length and as scratch
      // values further down; each node restarts the loop through continue nextNode, which resets
      // them.
      int position = nodeIndex;
      int limit = this.nodes.length;

      scan:
      while (position < limit) {
        // Nodes are visited in the current sorted order, and each one reads its rectangle by
        // index.
        Bounds rect = this.rects[this.nodes[nodeIndex].getIndex()];
        int y1 = rect.yPos;
        int x1 = rect.xPos;
        int x2 = rect.xPos + rect.width;
        ListNode first = null;
        ListNode last = null;
        int top = newBounds.yPos;
        // The walk from head() along getPrev() treats the intervals as ordered left to right. The
        // first interval whose end lies past x1 starts the span, so one ending exactly at x1 is
        // skipped.
        ListNode cursor = yIntervals.head();

        while (true) {
          if (cursor != null) {
            Interval interval = (Interval) cursor.getValue();
            position = x1;
            limit = interval.xEnd;
            if (ints2 == null) {
              break;
            }
            if (position >= limit) {
              cursor = cursor.getPrev();
              continue;
            }
            first = cursor;
            top = Math.max(top, interval.yPos);
          }

          // Keeps raising top over the covered intervals until one ends at or after x2, so top is
          // the deepest skyline height under [x1, x2].
          for (; cursor != null; cursor = cursor.getPrev()) {
            Interval interval = (Interval) cursor.getValue();
            top = Math.max(top, interval.yPos);
            position = x2;
            limit = interval.xEnd;
            if (ints2 == null) {
              continue scan;
            }
            if (position <= limit) {
              last = cursor;
              break;
            }
          }

          placed:
          {
            pushDown:
            {
              try {
                // A fixed node that the skyline already reaches keeps its y. Only the skyline
                // under it is lowered to its bottom where it is still higher.
                if (!this.isFixed(this.nodes[nodeIndex]) || top <= y1) {
                  break pushDown;
                }
              } catch (IllegalArgumentException ex) {
                throw rethrow(ex);
              }

              // a fixed node stays where it is; only the skyline is raised below it
              int bottom = y1 + rect.height;
              Interval newInterval = new Interval(bottom, x1, x2);
              Interval firstInterval = (Interval) first.getValue();
              Interval lastInterval = (Interval) last.getValue();

              spanning:
              {
                // Single interval case: if that interval already lies at or below the node's
                // bottom, nothing changes.
                if (first != last) {
                  break spanning;
                }
                if (firstInterval.yPos >= newInterval.yPos) {
                  break placed;
                }

                split:
                {
                  // An interval spanning exactly [x1, x2] is simply replaced.
                  if (firstInterval.xStart != x1) {
                    break split;
                  }
                  if (firstInterval.xEnd != x2) {
                    break split;
                  }
                  first.setValue(newInterval);
                  if (ints2 != null) {
                    break placed;
                  }
                }

                // Otherwise the interval is split into a left part, the new part and a right part;
                // a part with zero width is dropped again.
                lastInterval = new Interval(firstInterval.yPos, x2, firstInterval.xEnd);
                firstInterval.xEnd = x1;
                last = yIntervals.insertAfter(lastInterval, first);
                yIntervals.insertAfter(newInterval, first);
                if (firstInterval.xEnd == firstInterval.xStart) {
                  yIntervals.unlink(first);
                }

                if (lastInterval.xEnd == lastInterval.xStart) {
                  yIntervals.unlink(last);
                  if (ints2 == null) {
                    break spanning;
                  }
                }
                break placed;
              }

              // Several intervals: the first and last ones are split only if they lie above the
              // bottom, and each inner one is either left deeper or raised to the bottom and
              // merged with an equal neighbour.
              Interval merged = firstInterval;
              ListNode next = first.getPrev();
              if (firstInterval.yPos < newInterval.yPos) {
                merged = new Interval(bottom, x1, firstInterval.xEnd);
                yIntervals.insertAfter(merged, first);
                firstInterval.xEnd = x1;
              }

              if (lastInterval.yPos < newInterval.yPos) {
                yIntervals.insertBefore(
                        new Interval(bottom, lastInterval.xStart, x2), last
                );
                lastInterval.xStart = x2;
              }

              ListNode current = next;

              while (true) {
                int left;
                int right;

                compare:
                {
                  if (current != last) {
                    Interval currentInterval = (Interval) current.getValue();

                    advance:
                    {
                      lower:
                      {
                        left = currentInterval.yPos;
                        right = bottom;
                        if (ints2 == null) {
                          break compare;
                        }
                        if (left <= right) {
                          break lower;
                        }
                        merged = currentInterval;
                        if (ints2 != null) {
                          break advance;
                        }
                      }

                      join:
                      {
                        currentInterval.yPos = bottom;
                        if (merged.yPos != bottom) {
                          break join;
                        }
                        // neighbours at the same height are merged
                        yIntervals.unlink(current);
                        merged.xEnd = currentInterval.xEnd;
                        if (ints2 != null) {
                          break advance;
                        }
                      }

                      merged = currentInterval;
                    }

                    current = current.getPrev();
                    if (ints2 != null) {
                      continue;
                    }
                  }

                  left = firstInterval.xEnd;
                  right = firstInterval.xStart;
                }

                if (left == right) {
                  yIntervals.unlink(first);
                }

                if (lastInterval.xEnd == lastInterval.xStart) {
                  yIntervals.unlink(last);
                }

                if (ints2 == null) {
                  break;
                }
                break placed;
              }
            }

            // A movable node is pushed down to the skyline. For example, with [0,30] at height 10,
            // a node spanning x 20..50 at y=5 with height 10 moves to y=10, and [20,50] becomes an
            // interval at 20.
            int newY = Math.max(y1, top);
            int bottom = newY + rect.height;
            rect.yPos = newY;
            Interval newInterval = new Interval(bottom, x1, x2);
            Interval firstInterval = (Interval) first.getValue();
            Interval lastInterval = (Interval) last.getValue();

            covering:
            {
              splitCovered:
              {
                // If a single interval covers the node, it is replaced or split in three, as in
                // the fixed-node case.
                if (first != last) {
                  break covering;
                }
                if (firstInterval.xStart != x1) {
                  break splitCovered;
                }
                if (firstInterval.xEnd != x2) {
                  break splitCovered;
                }
                first.setValue(newInterval);
                if (ints2 == null) {
                  break splitCovered;
                }
                break placed;
              }

              lastInterval = new Interval(firstInterval.yPos, x2, firstInterval.xEnd);
              firstInterval.xEnd = x1;
              last = yIntervals.insertAfter(lastInterval, first);
              yIntervals.insertAfter(newInterval, first);
              if (firstInterval.xEnd == firstInterval.xStart) {
                yIntervals.unlink(first);
              }

              if (lastInterval.xEnd != lastInterval.xStart) {
                break placed;
              }
              yIntervals.unlink(last);
              if (ints2 != null) {
                break placed;
              }
            }

            // Over several intervals, the first is cut at x1, the last starts at x2, and every
            // interval between them is removed before one interval at the node's bottom is
            // inserted.
            firstInterval.xEnd = x1;
            lastInterval.xStart = x2;
            ListNode next = first.getPrev();

            while (true) {
              removed:
              {
                if (next != last) {
                  yIntervals.unlink(next);
                  next = next.getPrev();
                  if (ints2 == null) {
                    break removed;
                  }
                  if (ints2 != null) {
                    continue;
                  }
                }

                yIntervals.insertAfter(newInterval, first);
              }

              if (firstInterval.xEnd == firstInterval.xStart) {
                yIntervals.unlink(first);
              }

              if (lastInterval.xEnd == lastInterval.xStart) {
                yIntervals.unlink(last);
              }
              break;
            }
          }

          ++nodeIndex;
          if (ints2 == null) {
            return;
          }
          continue nextNode;
        }
      }

      return;
    }
  }

  final boolean isFixed(Node2 node2) {
    {
      try {
        // Without a fixed-node provider every node counts as movable.
        return this.fixedNodes != null ? this.fixedNodes.readBoolean(node2) : false;
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }
  }

  public boolean getEnforceOrder() {
    return this.enforceOrder;
  }

  public void setEnforceOrder(boolean enforceOrder) {
    this.enforceOrder = enforceOrder;
  }

  // true if both rectangles are non-empty and b lies completely inside a
  final static boolean contains(Bounds a, Bounds b) {
    {
      // The edges are inclusive, so b may share a's borders and still count as inside.
      try {
        if (a.width <= 0) {
          return false;
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }

    {
      try {
        if (a.height <= 0) {
          return false;
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }

    {
      try {
        if (b.width <= 0) {
          return false;
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }

    {
      try {
        if (b.height <= 0) {
          return false;
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }

    {
      try {
        if (b.xPos < a.xPos) {
          return false;
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }

    {
      try {
        if (b.xPos + b.width > a.xPos + a.width) {
          return false;
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }

    {
      try {
        if (b.yPos < a.yPos) {
          return false;
        }
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }

    {
      try {
        return b.yPos + b.height <= a.yPos + a.height;
      } catch (IllegalArgumentException ex) {
        throw rethrow(ex);
      }
    }
  }

  /**
   * Returns the exception unchanged, so each catch block rethrows the same
   * IllegalArgumentException through a throw expression.
   */
  private static IllegalArgumentException rethrow(IllegalArgumentException ex) {
    return ex;
  }

  static {
    {
      // The keys carry the value types Double and Boolean that layoutNodes reads through
      // graph.getDataProvider.
      minimumDistanceKey = new TypeKey<>(
              Double.class,
              ShuffleLayout.class,
              "ShuffleLayout",
              "MinimumDistanceDpKey"
      );
      fixedNodeKey = new TypeKey<>(
              Boolean.class,
              ShuffleLayout.class,
              "ShuffleLayout",
              "FixedNodeDpKey"
      );
    }
  }

  /**
   * Links the rectangle that RectSeparator changes to the fixed copy of it that the pair search
   * reads through getBox().
   */
  static class BoxAdapter implements Boundable {
    public Bounds rect;
    private Rect box;

    BoxAdapter(Bounds rect) {
      this.rect = rect;
      this.box = new Rect(rect.xPos, rect.yPos, rect.width, rect.height);
    }

    @Override
    public Rect getBox() {
      return this.box;
    }
  }

  // a horizontal segment of the skyline
  static class Interval {
    /**
     * yPos is the skyline height over [xStart, xEnd]; the next node spanning this range is placed
     * at or below it.
     */
    int yPos;
    int xStart;
    int xEnd;

    Interval(int yPos, int xStart, int xEnd) {
      this.yPos = yPos;
      this.xStart = xStart;
      this.xEnd = xEnd;
    }

    @Override
    public String toString() {
      return "y=" + this.yPos + " x1=" + this.xStart + " x2=" + this.xEnd;
    }
  }

  /**
   * Pair callback that narrows and shifts two overlapping rectangles along x; it changes only
   * width and x, the two values separateNodes saves.
   */
  private final static class RectSeparator implements Sorter.PairCallback {

    private final ShuffleLayout owner;

    public RectSeparator(ShuffleLayout owner) {
      this.owner = owner;
    }

    @Override
    public final void accept(Object first, Object second) {
      Bounds rectA = ((BoxAdapter) first).rect;
      int[] ints1 = Guard.getGuard();
      Bounds rectB = ((BoxAdapter) second).rect;
      int[] ints2 = ints1;
      // Pairs whose intersection has zero width or height are left alone.
      Bounds intersection = rectA.intersection(rectB);
      if (intersection.width != 0 && intersection.height != 0) {
        boolean vertical;

        decided:
        {
          // INTERSECTION_BOX splits along x when the overlap is narrower than it is tall.
          if (owner.overlapCriterion == (byte) RepulsionMode.INTERSECTION_BOX.getValue()) {
            vertical = intersection.width < intersection.height;
            if (ints2 != null) {
              break decided;
            }
          }

          // NODE_CENTER splits along x when the horizontal distance between the centres exceeds
          // the vertical one.
          if (owner.overlapCriterion == (byte) RepulsionMode.NODE_CENTER.getValue()) {
            vertical = Math.abs(
                    rectA.xPos - rectB.xPos
                            + (rectA.width - rectB.width) / 2
            )
                    > Math.abs(
                    rectA.yPos - rectB.yPos
                            + (rectA.height - rectB.height) / 2
            );
            if (ints2 != null) {
              break decided;
            }
          }

          // LESS_MOVEMENT: when one box contains the other, the split goes along x if the smallest
          // horizontal move is less than the smallest vertical move. Otherwise the shape of the
          // intersection decides.
          if (contains(rectA, rectB)) {
            int minY = Math.min(
                    rectB.yPos + rectB.height - rectA.yPos,
                    rectA.yPos + rectA.height - rectB.yPos
            );
            vertical =
                    Math.min(
                            rectB.xPos + rectB.width - rectA.xPos,
                            rectA.xPos + rectA.width - rectB.xPos
                    ) < minY;
            if (ints2 != null) {
              break decided;
            }
          }

          if (contains(rectB, rectA)) {
            int minY = Math.min(
                    rectA.yPos + rectA.height - rectB.yPos,
                    rectB.yPos + rectB.height - rectA.yPos
            );
            vertical =
                    Math.min(
                            rectA.xPos + rectA.width - rectB.xPos,
                            rectB.xPos + rectB.width - rectA.xPos
                    ) < minY;
            if (ints2 == null) {
              vertical = intersection.width < intersection.height;
            }
          } else {
            vertical = intersection.width < intersection.height;
          }
        }

        // The shift is the overlap halved and rounded up. For example, A at x=0 with width 10 and
        // B at x=6 with width 10 give (1+10-6)/2=2, so A ends at 8 and B starts at 8 with width 8.
        // No change is made if either box would lose its whole width.
        if (vertical) {
          if (rectB.xPos >= rectA.xPos && rectB.xPos < rectA.xPos + rectA.width) {
            int shift = (1 + rectA.xPos + rectA.width - rectB.xPos) / 2;
            if (shift < rectA.width && shift < rectB.width) {
              rectA.width -= shift;
              rectB.xPos += shift;
              rectB.width -= shift;
            }

            if (ints2 != null) {
              return;
            }
          }

          if (rectA.xPos >= rectB.xPos && rectA.xPos < rectB.xPos + rectB.width) {
            int shift = (1 + rectB.xPos + rectB.width - rectA.xPos) / 2;
            if (shift < rectA.width && shift < rectB.width) {
              rectB.width -= shift;
              rectA.xPos += shift;
              rectA.width -= shift;
            }
          }
        }
      }
    }
  }

  /**
   * Sort order for the sweeps, read from the current rectangles, so sorting again after mirroring
   * or flipping gives a new order.
   */
  static final class NodeComparator implements Comparator<Object>, Sorting.NaturalMarker {

    private final ShuffleLayout layout;

    @Override
    public final int compare(Object first, Object second) {
      Node2 nodeA = (Node2) first;
      Bounds rectA = this.layout.rects[nodeA.getIndex()];
      Node2 nodeB = (Node2) second;
      Bounds rectB = this.layout.rects[nodeB.getIndex()];
      boolean fixedA = layout.isFixed(nodeA);
      // When exactly one of the two nodes is fixed and their x ranges overlap, the fixed one comes
      // first, unless the movable one lies entirely above it. The sweep then pushes the movable
      // node below the fixed obstacle.
      if (fixedA != layout.isFixed(nodeB)
              && rectA.xPos <= rectB.xPos + rectB.width
              && rectA.xPos + rectA.width >= rectB.xPos) {
        return fixedA
                ? (rectB.yPos + rectB.height < rectA.yPos ? 1 : -1)
                : (rectA.yPos + rectA.height < rectB.yPos ? -1 : 1);
      } else {
        // Otherwise nodes are ordered by vertical centre through Sorting.compareDoubles; on a tie,
        // the indices are compared with the operands swapped.
        int v = Sorting.compareDoubles(
                rectA.yPos + rectA.height * 0.5,
                rectB.yPos + rectB.height * 0.5
        );
        return v != 0 ? v : Sorting.compareInts(((Node2) second).getIndex(), ((Node2) first).getIndex());
      }
    }

    NodeComparator(ShuffleLayout layout) {
      this.layout = layout;
    }

  }
}
