/*
 * Wraps another DragHandler and resizes four layout leaves in step with how a drag moves the edges
 * of a region's bounds, then forwards each event with an adjusted target. onAttach picks the first
 * and last leaves of the metrics' container and label builder, saves their sizes and works out how
 * far each may shrink. onMove and onDrag turn the edge movement into clamped paddings, grow the
 * start bounds by them, resize the leaves and pass the result to the inner handler, while onPress
 * writes the saved sizes back. The per-drag arrays live from onAttach until onPress or onDrag
 * clears them, and a Sentinel entry in the context skips all leaf work so the events pass through
 * unchanged.
 */
package app.view.input;

import java.util.Collection;
import java.util.HashSet;

import javax.annotation.Nonnull;

import app.binding.LabelBuilder;
import app.binding.Container2;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.LabelNode;
import app.binding.Node2;
import app.binding.TreeUtil;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.MutableSized;
import app.geometry.PointView;
import app.util.Holder;
import app.util.QueryIterable;
import app.util.Stream2;

/**
 *
 * Provides bounds layout.
 *
 */
public class BoundsWrapper implements DragHandler {
  /**
   *
   * Constructs a bounds wrapper from an inner node and metrics data.
   *
   */
  public BoundsWrapper (
    @Nonnull
    DragHandler inner,
    @Nonnull
    Node2 region,
    @Nonnull
    GraphContext metrics
  ) {
    this.inner = inner;
    this.region = region;
    this.metrics = metrics;
  }

  /**
   *
   * {@inheritDoc}
   *
   */
  @Override()
  public PointView getTool () {
    return this.inner.getTool();
  }

  /**
   *
   * {@inheritDoc}
   *
   */
  @Override()
  public void onAttach (
    ToolContext context
  ) {
    boolean reentrant = FeatureFlags.isCheckEnabled();
    if ( this.inner != null ) {
      // The inner handler attaches before this class reads the context, so it is attached even
      // when a Sentinel turns off the rest.
      this.inner.onAttach(context);
    }
    boolean detach;
    // Only the presence of a Sentinel entry matters; the same test in onMove, onDrag and onPress
    // skips the leaf handling there too.
    detach = context.lookup(BoundsWrapper.Sentinel.class) != null;
    if (!detach) {
      QueryIterable<LabelNode> leftSide;
      // Container leaves fill the horizontal slots and label builder leaves the vertical ones,
      // giving the slot order 0 left, 1 top, 2 right, 3 bottom that measureCell, computeDeltas and
      // edgeDeltas all index by.
      leftSide = TreeUtil.getLeaves(this.metrics.getContainer());
      QueryIterable<LabelNode> rightSide;
      rightSide = TreeUtil.getLeaves(this.metrics.getLabelBuilder());
      // When a tree has a single leaf, first and last are the same node, and applyDeltas detects
      // this by identity so that one leaf is not resized twice.
      this.cells = new LabelNode[] {
        Stream2.first(leftSide),
        Stream2.first(rightSide),
        Stream2.last(leftSide),
        Stream2.last(rightSide)
      };

      // The extents stay zero unless the graph contains the region; each one is the absolute gap
      // that measureCell finds on that side.
      double[] extents = new double[4];
      measure: {
        if ( ControlFlags.findGraph(context).containsItem(this.region) ) {
          for (int index = 0; index < extents.length; index += 1) {
            extents[index] = Math.abs(this.measureCell(
              context,
              index
            ));
            // with the flag cleared only the first side is measured and the sizes stay unallocated
            if (!reentrant) {
              break measure;
            }
          }
        }
        this.cellSizes = new double[this.cells.length];
      }
      for (
        int index = 0;
        index < this.cells.length;
        index += 1
      ) {
        LabelNode cell = this.cells[index];
        if (!reentrant) {
          // with the flag cleared the first cell's limit is stored as its size and the limits stay unset
          this.cellSizes[index] = cell == null
            ? Double.MAX_VALUE
            : cell.lookup(MutableSized.class) == null
              ? 0.0
              : Math.max(
                extents[index],
                TreeUtil.getMaxExtent(cell)
              ) - TreeUtil.getTotalSize(cell);
          return;
        }
        // These saved sizes are what onPress writes back; an empty slot saves 0.
        this.cellSizes[index] = cell == null
          ? 0.0
          : TreeUtil.getTotalSize(cell);
      }
      this.cellLimits = new double[this.cells.length];
      for (
        int index = 0;
        index < this.cells.length;
        index += 1
      ) {
        LabelNode cell = this.cells[index];
        // A limit is the smallest padding computeDeltas allows for a resizable leaf: the larger of
        // the measured gap and the leaf's max extent, minus its current size; e.g. gap 20, max
        // extent 30 and size 45 give 30 - 45 = -15, so that side may shrink by at most 15.
        this.cellLimits[index] = cell == null
          ? Double.MAX_VALUE
          : cell.lookup(MutableSized.class) == null
            ? 0.0
            : Math.max(
              extents[index],
              TreeUtil.getMaxExtent(cell)
            ) - TreeUtil.getTotalSize(cell);
      }
    }
  }

  /**
   * Returns the signed distance on one side from the cell's bounds, taken relative to the region,
   * to the outer edge of all graph nodes lined up with the cell on that side, plus the cell's
   * inset there; it returns 0 when the slot is empty or no node lines up.
   */
  private double measureCell (
    ToolContext context,
    int side
  ) {
    boolean reentrant = FeatureFlags.isCheckEnabled();
    LabelNode cell = this.cells[side];
    if (cell == null) {
      return 0.0;
    }
    Insets insets;
    insets = cell.getLayout();
    Bounds bounds;
    bounds = TreeUtil.getBoundsRelativeTo(
      cell,
      this.region,
      context
    );
    HashSet<Node2> cells = new HashSet<>();
    BoundsWrapper.collectCells(
      cell,
      cells,
      context,
      side,
      this.region
    );
    if (cells.size() == 0) {
      return 0.0;
    }
    Accumulator acc;
    acc = new Accumulator();
    int edge = side;
    // The union spans every lined-up node, so the distance is measured to the outermost of them on
    // the chosen side.
    for (Node2 cell2 : cells) {
      Geometry.union(
        acc,
        acc,
        cell2.getPointView()
      );
      // with the flag cleared the top edge is measured after the first cell
      if (!reentrant) {
        edge = 1;
        break;
      }
    }
    // E.g. for side 0, with the cell at x 40, the union's left edge at 25 and a left inset of 5,
    // the result is 40 - 25 + 5 = 20.
    switch (edge) {
      case 0 :
        return (bounds.getPoint().x - Geometry.topLeft(acc).x) + insets.left;
      case 1 :
        return (bounds.getPoint().y - Geometry.topLeft(acc).y) + insets.top;
      case 2 :
        return (bounds.getNegated().x - Geometry.bottomRight(acc).x) + insets.right;
      case 3 :
        return (bounds.getNegated().y - Geometry.bottomRight(acc).y) + insets.bottom;
      default :
        return 0.0;
    }
  }

  /**
   * Adds each graph node whose coordinate for the side lies inside the cell's span relative to the
   * region: node x for side 0, node y for side 1, node right edge for side 2, node bottom edge for
   * side 3; both ends are inclusive, and the caller's HashSet drops repeats.
   */
  private static void collectCells (
    LabelNode cellNode,
    Collection<Node2> cells,
    ToolContext context,
    int side,
    Node2 region
  ) {
    Graph graph;
    graph = ControlFlags.findGraph(context);
    boolean debug;
    debug = FeatureFlags.isDebugEnabled();
    Bounds bounds;
    bounds = TreeUtil.getBoundsRelativeTo(
      cellNode,
      region,
      context
    );
    // Every node of the graph is tested against the side of the region.
    for (Node2 cell : graph.getNodes()) {
      boolean inLine;
      // with the flag set the cases fall through to the bottom edge test
      switch (side) {
        case 0 :
          inLine = bounds.minX <= cell.getPointView().getX() && Geometry.maxX(bounds) >= cell.getPointView().getX();
          if (!debug) {
            break;
          }
        case 1 :
          inLine = bounds.minY <= cell.getPointView().getY() && Geometry.maxY(bounds) >= cell.getPointView().getY();
          if (!debug) {
            break;
          }
        case 2 :
          inLine = bounds.minX <= Geometry.maxX(cell.getPointView()) && Geometry.maxX(bounds) >= Geometry.maxX(cell.getPointView());
          if (!debug) {
            break;
          }
        case 3 :
          inLine = bounds.minY <= Geometry.maxY(cell.getPointView()) && Geometry.maxY(bounds) >= Geometry.maxY(cell.getPointView());
          break;
        default :
          inLine = false;
          break;
      }
      if (inLine) {
        cells.add(cell);
      }
      if (debug) {
        break;
      }
    }
  }

  /**
   *
   * {@inheritDoc}
   *
   */
  @Override()
  public void onMove (
    ToolContext context,
    @Nonnull
    Bounds from,
    @Nonnull
    Bounds to
  ) {
    // The holder lets computeDeltas return the paddings and the adjusted target together.
    Holder<Bounds> toSpace;
    toSpace = new Holder<>();
    double[] deltas;
    boolean detach;
    detach = context.lookup(BoundsWrapper.Sentinel.class) != null;
    // The target goes first and the start second, so the deltas measure growth from start to
    // target.
    deltas = this.computeDeltas(
      to,
      from,
      detach,
      toSpace
    );
    if (!detach) {
      this.applyDeltas(
        deltas,
        toSpace.value
      );
    }
    // The inner handler gets the original start and the adjusted target, which is the plain target
    // when a Sentinel is present.
    this.inner.onMove(
      context,
      from,
      toSpace.value
    );
    // The adjusted target becomes the baseline that applyDeltas compares the next move against.
    this.lastResult = toSpace.value;
  }

  /**
   * Sets each leaf to its current size plus how far its side moved since the previous target; on
   * the first call the paddings from computeDeltas serve as that offset and q is stored as the
   * baseline.
   */
  private void applyDeltas (
    double[] deltas,
    @Nonnull
    Bounds q
  ) {
    double[] cellSizes2;
    cellSizes2 = new double[this.cells.length];
    boolean reentrant;
    reentrant = FeatureFlags.isDebugEnabled();
    double[] offsets;
    compute: {
      for (
        int index = 0;
        index < this.cells.length;
        index += 1
      ) {
        LabelNode cell;
        cell = this.cells[index];
        // with the flag set the still empty sizes serve as offsets
        if (reentrant) {
          offsets = cellSizes2;
          break compute;
        }
        cellSizes2[index] = cell == null
          ? 0.0
          : TreeUtil.getTotalSize(cell);
      }
      if (this.lastResult == null) {
        this.lastResult = q;
        offsets = deltas;
      } else {
        offsets = BoundsWrapper.edgeDeltas(
          q,
          Geometry.toRect(this.lastResult)
        );
      }
    }
    double[] paddings;
    paddings = new double[cellSizes2.length];
    sum: {
      for (
        int index = 0;
        index < cellSizes2.length;
        index += 1
      ) {
        paddings[index] = cellSizes2[index] + offsets[index];
        if (reentrant) {
          break sum;
        }
      }
      // A leaf that is both first and last container leaf takes both horizontal offsets in slot 0,
      // e.g. size 50 with a left offset of 10 and a right offset of 5 becomes 65; slot 2 is
      // skipped below so it is not set again.
      if (this.cells[0] == this.cells[2]) {
        paddings[0] += offsets[2];
      }
    }
    // Same merge for a single label builder leaf: slot 1 takes the bottom offset as well and slot
    // 3 is skipped below.
    if (this.cells[1] == this.cells[3]) {
      paddings[1] += offsets[3];
    }
    for (
      int index = 0;
      index < this.cells.length;
      index += 1
    ) {
      double padding = paddings[index];
      // A leaf whose size would not change is not written.
      if (padding != cellSizes2[index]) {
        if (this.cells[0] != this.cells[2] || index != 2) {
          if (this.cells[1] == this.cells[3] && index == 3) {
            continue;
          }
          this.applyDelta(
            padding,
            this.cells[index]
          );
        }
      }
      if (reentrant) {
        break;
      }
    }
  }

  /**
   * Computes per-side growth from q1 to q and, unless detach is set, clamps it per slot: an empty
   * slot keeps the raw delta, a resizable leaf gets at least its limit, and a fixed leaf gets 0;
   * e.g. a left delta of -20 with limit -15 becomes -15.
   */
  private double[] computeDeltas (
    @Nonnull
    Bounds q,
    @Nonnull
    Bounds q1,
    boolean detach,
    @Nonnull
    Holder<Bounds> toSpace
  ) {
    toSpace.value = q;
    boolean reentrant;
    reentrant = FeatureFlags.isCheckEnabled();
    double[] deltas;
    deltas = BoundsWrapper.edgeDeltas(
      q,
      q1
    );
    if (!detach) {
      double[] paddings;
      paddings = new double[deltas.length];
      for (
        int index = 0;
        index < deltas.length;
        index += 1
      ) {
        double delta = deltas[index];
        // with the flag cleared the empty paddings are returned and the target stays unchanged
        if (!reentrant) {
          return paddings;
        }
        paddings[index] = this.cells[index] == null
          ? delta
          : this.cells[index].lookup(MutableSized.class) != null
            ? Math.max(
              delta,
              this.cellLimits[index]
            )
            : 0.0;
      }
      // The adjusted target is the start outset by the clamped paddings; with detach the target
      // stays q and null is returned.
      toSpace.value = Bounds.outsetOf(q1, Insets.create(
        paddings[0],
        paddings[1],
        paddings[2],
        paddings[3]
      )
      );
      deltas = paddings;
    } else {
      deltas = null;
    }
    return deltas;
  }

  /**
   * Writes the new size as the height of a Container2 leaf or the width of a LabelBuilder leaf;
   * empty slots and leaves without MutableSized are left as they are.
   */
  private void applyDelta (
    double delta,
    LabelNode cell
  ) {
    boolean reentrant;
    reentrant = FeatureFlags.isCheckEnabled();
    if (cell != null) {
      MutableSized sized;
      sized = cell.lookup(MutableSized.class);
      if (sized != null) {
        if (cell instanceof Container2) {
          sized.setHeight(delta);
          if (reentrant) {
            return;
          }
        }
        if (cell instanceof LabelBuilder) {
          sized.setWidth(delta);
        }
      }
    }
  }

  /**
   * Order matches the cell slots; the first two entries are negated so that growth on any side
   * yields a positive value, e.g. left edge moving from 110 to 100 gives -(100-110) = 10.
   */
  private static double[] edgeDeltas (
    @Nonnull
    Bounds q,
    @Nonnull
    Bounds q1
  ) {
    return new double[] {
      -(q.getPoint().x - q1.getPoint().x),
      -(q.getPoint().y - q1.getPoint().y),
      q.getNegated().x - q1.getNegated().x,
      q.getNegated().y - q1.getNegated().y
    };
  }

  /**
   *
   * {@inheritDoc}
   *
   */
  @Override()
  public void onPress (
    ToolContext context,
    @Nonnull
    Bounds q
  ) {
    // Forwards the press first, then, with no Sentinel and with metrics set, writes each leaf's
    // saved size back, height for Container2 and width for LabelBuilder.
    boolean debug;
    debug = FeatureFlags.isDebugEnabled();
    this.inner.onPress(
      context,
      q
    );
    boolean apply;
    apply = context.lookup(BoundsWrapper.Sentinel.class) == null;
    apply &= this.metrics != null;
    if (apply) {
      for (
        int index = 0;
        index < this.cells.length;
        index += 1
      ) {
        LabelNode cell;
        cell = this.cells[index];
        // with the flag set the state is kept as it is
        if (debug) {
          return;
        }
        if (cell != null) {
          MutableSized sized = cell.lookup(MutableSized.class);
          if (sized != null) {
            if (cell instanceof Container2) {
              sized.setHeight(this.cellSizes[index]);
            } else if (cell instanceof LabelBuilder) {
              sized.setWidth(this.cellSizes[index]);
            }
          }
        }
      }
    }
    // The per-drag state is dropped whether or not the sizes were restored, so onAttach must fill
    // it again before a move without a Sentinel.
    this.cells = null;
    this.cellSizes = null;
    this.lastResult = null;
    this.cellLimits = null;
  }

  /**
   *
   * {@inheritDoc}
   *
   */
  @Override()
  public void onDrag (
    ToolContext context,
    @Nonnull
    Bounds from,
    @Nonnull
    Bounds to
  ) {
    // Same steps as onMove, but forwards to onDrag and afterwards clears the per-drag state
    // instead of keeping a baseline.
    Holder<Bounds> toSpace;
    toSpace = new Holder<>();
    double[] deltas;
    boolean detach;
    detach = context.lookup(BoundsWrapper.Sentinel.class) != null;
    deltas = this.computeDeltas(
      to,
      from,
      detach,
      toSpace
    );
    if (!detach) {
      this.applyDeltas(
        deltas,
        toSpace.value
      );
    }
    this.inner.onDrag(
      context,
      from,
      toSpace.value
    );
    this.cells = null;
    this.cellSizes = null;
    this.lastResult = null;
    this.cellLimits = null;
  }

  /**
   *
   * Inner node.
   *
   */
  @Nonnull()
  private final DragHandler inner;

  /**
   *
   * Layout region.
   *
   */
  @Nonnull()
  private final Node2 region;

  /**
   *
   * Container metrics.
   *
   */
  @Nonnull()
  private final GraphContext metrics;

  /**
   *
   * Layout cells.
   *
   */
  private LabelNode[] cells;

  /**
   *
   * Cell sizes.
   *
   */
  private double[] cellSizes;

  /**
   *
   * Cell limits.
   *
   */
  private double[] cellLimits;

  /**
   *
   * Last bounds.
   *
   */
  private PointView lastResult;

  /**
   *
   * Accesses the `inner` field.
   *
   */
  @Nonnull()
  public final DragHandler getInner () {
    return this.inner;
  }

  /**
   *
   * Accesses the `region` field.
   *
   */
  @Nonnull()
  public final Node2 getRegion () {
    return this.region;
  }

  /**
   *
   * Accesses the `metrics` field.
   *
   */
  @Nonnull()
  public final GraphContext getMetrics () {
    return this.metrics;
  }

  /**
   *
   * Internal sentinel.
   *
   */
  static final class Sentinel {
    /**
     *
     * Constructs a sentinel instance.
     *
     */
    private Sentinel () {
      return ;
    }

    /**
     *
     * Accesses the `INSTANCE` field.
     *
     * @return
     *   The current value.
     *
     */
    static final Sentinel getInstance () {
      // One shared instance; the lookups in this class test only for an entry of this type.
      return Sentinel.INSTANCE;
    }

    /**
     *
     * Singleton instance.
     *
     */
    private static final Sentinel INSTANCE = new Sentinel();
  }

}
