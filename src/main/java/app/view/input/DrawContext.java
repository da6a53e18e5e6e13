package app.view.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphNode;
import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.Point;
import app.util.ListEnumerable;
import app.util.QueryIterable;

/**
 * The snapping context of a graph: while it initializes, the handles of the dragged items tell it
 * which items move ({@link #addCollectable}, {@link #attach}); when it is activated it collects
 * the snap lines of the items that stay where they are through their {@link MarqueePainter}s. The
 * node, segment, port and additional lines are kept apart; the snap result providers of the moved
 * items find the lines near them ({@link #findItems}, {@link #findOtherItems}) while they add their
 * results to the moved listeners' {@link SnapHost}.
 */
public class DrawContext extends AbstractInputMode2 {
  /** Lines are kept this long before the next session starts. */
  private final List<BaseItem> nodeLines = new ArrayList<>();
  private final List<BaseItem> segmentLines = new ArrayList<>();
  private final List<BaseItem> portLines = new ArrayList<>();
  private final List<BaseItem> additionalLines = new ArrayList<>();

  /**
   * Filled in activate from the nodes that stay; queryX and queryY search only these.
   */
  private final List<Bounds> fixedNodeBounds = new ArrayList<>();

  /**
   * Keyed by what ChainNode.getLayout returns. isMoved and getChainNodes look items up directly,
   * so they find an info only when getLayout returns the item itself.
   */
  private final Map<EditableItem, ChainNode> movedItems = new HashMap<>();
  private final Set<Node2> reshapedNodes = new HashSet<>();

  private MoveConstraint constraint;
  private Mode mode = Mode.NONE;
  private boolean snapEnabled = true;
  private int flags;
  private double capSize = 10;
  private double whiskerSize = 10;
  private double barExtent = 40;

  /** Registers an item that moves with the gesture, with the way it moves. */
  public final void addCollectable(@Nonnull ChainNode info) {
    // A second info for the same item replaces the first.
    movedItems.put(info.getLayout(), info);
  }

  /** Registers a node whose bounds the gesture changes. */
  public final void attach(@Nonnull Node2 node) {
    reshapedNodes.add(node);
  }

  @Override
  protected void reset() {
    // Registrations are cleared too, so addCollectable and attach must be called again for each
    // session.
    nodeLines.clear();
    segmentLines.clear();
    portLines.clear();
    additionalLines.clear();
    fixedNodeBounds.clear();
    movedItems.clear();
    reshapedNodes.clear();
    super.reset();
  }

  /**
   * Collects the snap lines of the items that neither move nor change their bounds before the
   * session is marked initialized.
   */
  @Override
  public void activate() {
    final ToolContext context = getContext();
    final Graph graph = context != null ? ControlFlags.findGraph(context) : null;
    if (graph != null) {
      final Layer layer = new Layer(context, nodeLines, segmentLines, portLines, additionalLines);
      for (Node2 node : graph.getNodes()) {
        // Ports are visited only under nodes that stay; a port of a moved node counts as moved
        // anyway.
        if (!isMoved(node)) {
          fixedNodeBounds.add(new Bounds(node.getPointView()));
          collect(layer, node);
          for (Endpoint2 port : node.getBindings()) {
            // A port can be registered as moved on its own while its node stays.
            if (!isMoved(port)) {
              collect(layer, port);
            }
          }
        }
      }
      for (Component2 edge : graph.getEdges()) {
        if (!isMoved(edge)) {
          collect(layer, edge);
        }
      }
    }
    // Lines are collected before super.activate, so they exist once the session counts as
    // initialized.
    super.activate();
  }

  private void collect(Layer layer, EditableItem item) {
    // Items without a MarqueePainter contribute no lines.
    final MarqueePainter painter = item.lookup(MarqueePainter.class);
    if (painter != null) {
      painter.apply(this, layer, item);
    }
  }

  private boolean isMoved(EditableItem item) {
    if (movedItems.containsKey(item) || reshapedNodes.contains(item)) {
      return true;
    }
    if (item instanceof Endpoint2) {
      // A port counts as moved when its owner does; an owner that is not an EditableItem leaves
      // the port fixed.
      return ((Endpoint2) item).getOwner() instanceof EditableItem && isMoved((EditableItem) ((Endpoint2) item).getOwner());
    }
    if (item instanceof Component2) {
      final Component2 edge = (Component2) item;
      // An edge counts as moved when either end's port or any bend moves.
      if (isMoved(edge.getHead()) || isMoved(edge.getTail())) {
        return true;
      }
      for (GraphNode bend : edge.getChildren()) {
        // Bends count only when registered with addCollectable; reshapedNodes is not consulted for
        // them.
        if (movedItems.containsKey(bend)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The points of an edge from its source end over its bends to its target end, each with the
   * way it moves: as registered for it, or fixed.
   */
  @Nonnull
  public final ListEnumerable<ChainNode> getChainNodes(@Nonnull Component2 edge) {
    // The list always has two more entries than the edge has bends: source, the bends in order,
    // then target. For example, 2 bends give 4 entries.
    final List<ChainNode> result = new ArrayList<>();
    final ChainNode source = movedItems.get(edge.getHead());
    result.add(source != null ? source
        : new BoundsHandler(edge, true, MoveConstraint2.FIXED, ControlFlags.getPortAnchorPath(edge.getHead())));
    for (GraphNode bend : edge.getChildren()) {
      final ChainNode info = movedItems.get(bend);
      result.add(infoOrFixed(info, bend));
    }
    final ChainNode target = movedItems.get(edge.getTail());
    result.add(target != null ? target
        : new BoundsHandler(edge, false, MoveConstraint2.FIXED, ControlFlags.getPortAnchorPath(edge.getTail())));
    return ListEnumerable.from(result);
  }

  /** The movement info given, or a fixed one for the bend or port when there is none. */
  @Nonnull
  static ChainNode infoOrFixed(@Nullable ChainNode info, @Nonnull EditableItem owner) {
    if (info != null) {
      return info;
    }
    if (owner instanceof GraphNode) {
      return new SegmentEdge((GraphNode) owner, MoveConstraint2.FIXED);
    }
    if (owner instanceof Endpoint2) {
      return new ModelItemAdapter((Endpoint2) owner, MoveConstraint2.FIXED);
    }
    // Only bends (GraphNode) and ports (Endpoint2) are handled; any other owner without an info is
    // rejected.
    throw new IllegalArgumentException("Only bends and ports have movement infos.");
  }

  /** Whether the segment between the points has a length, so that it can give snap lines. */
  public final boolean isValidPair(@Nonnull Point start, @Nonnull Point end) {
    // Exact comparison: only identical points give no segment.
    return start.x != end.x || start.y != end.y;
  }

  /** The node snap lines of the orientation whose sides meet the style and that cross the area. */
  @Nonnull
  public final QueryIterable<BaseItem> findItems(@Nonnull Orientation orientation, @Nonnull GuideStyle style, @Nonnull Bounds area) {
    return QueryIterable.from(filter(nodeLines, orientation, style, area));
  }

  /** The segment, port and additional snap lines of the orientation and style that cross the area. */
  @Nonnull
  public final QueryIterable<BaseItem> findOtherItems(@Nonnull Orientation orientation, @Nonnull GuideStyle style, @Nonnull Bounds area) {
    // Result order: segment lines, then port lines, then additional lines.
    final List<BaseItem> result = filter(segmentLines, orientation, style, area);
    result.addAll(filter(portLines, orientation, style, area));
    result.addAll(filter(additionalLines, orientation, style, area));
    return QueryIterable.from(result);
  }

  private static List<BaseItem> filter(List<BaseItem> lines, Orientation orientation, GuideStyle style, Bounds area) {
    final List<BaseItem> result = new ArrayList<>();
    for (BaseItem line : lines) {
      // A line matches when its orientation is equal, its style shares at least one bit with the
      // given style, and its span crosses the area.
      if (line.getOrientation() == orientation && line.getView().and(style).getValue() != 0
          && area.intersectsSegment(line.getLines(), line.getExtraLines())) {
        result.add(line);
      }
    }
    return result;
  }

  /**
   * The bounds of the nodes that stay whose width lies between the lower and the upper limit, the
   * width closest to the given size first (the candidates of snapping a width to the same width).
   */
  @Nonnull
  public final List<Bounds> queryX(double size, double upper, double lower) {
    // upper comes before lower in the arguments. Swapped limits give an empty result unless they
    // are equal.
    return sameSize(size, upper, lower, true);
  }

  /** As {@link #queryX}, for the heights. */
  @Nonnull
  public final List<Bounds> queryY(double size, double upper, double lower) {
    return sameSize(size, upper, lower, false);
  }

  private List<Bounds> sameSize(final double size, double upper, double lower, final boolean width) {
    final List<Bounds> result = new ArrayList<>();
    for (Bounds bounds : fixedNodeBounds) {
      final double extent = width ? bounds.width : bounds.height;
      // Both limits are inclusive.
      if (extent >= lower && extent <= upper) {
        result.add(bounds);
      }
    }
    // Closest extent first: for size 50, widths 48, 55 and 50 order as 50, 48, 55. List.sort is
    // stable, so ties keep their order from fixedNodeBounds.
    result.sort((a, b) -> Double.compare(Math.abs((width ? a.width : a.height) - size),
        Math.abs((width ? b.width : b.height) - size)));
    return result;
  }

  /** Which points of reshaped nodes snap to the grid. */
  @Nonnull
  public final Mode getMode() {
    return mode;
  }

  public final void setMode(@Nonnull Mode mode) {
    this.mode = mode;
  }

  /** The constraint that snaps moved items to the grid; null to use the one of the context. */
  @Nullable
  public final MoveConstraint getConstraint() {
    return constraint;
  }

  public final void setConstraint(@Nullable MoveConstraint constraint) {
    this.constraint = constraint;
  }

  /** Whether moved nodes snap to the snap lines of the others. */
  public final boolean isSnapEnabled() {
    return snapEnabled;
  }

  public final void setSnapEnabled(boolean snapEnabled) {
    this.snapEnabled = snapEnabled;
  }

  /** Set bits keep moved ports from snapping to the grid. */
  public final int getFlags() {
    return flags;
  }

  public final void setFlags(int flags) {
    this.flags = flags;
  }

  /** The distance that edges keep from parallel segments of other edges. */
  public final double getCapSize() {
    return capSize;
  }

  public final void setCapSize(double capSize) {
    this.capSize = capSize;
  }

  /** The distance that nodes keep from the segments of edges. */
  public final double getWhiskerSize() {
    return whiskerSize;
  }

  public final void setWhiskerSize(double whiskerSize) {
    this.whiskerSize = whiskerSize;
  }

  /** How far snap lines reach beyond the items that they come from. */
  public final double getBarExtent() {
    return barExtent;
  }

  public final void setBarExtent(double barExtent) {
    this.barExtent = barExtent;
  }
}
