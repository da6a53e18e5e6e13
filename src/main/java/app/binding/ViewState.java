package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.FillStyle;
import app.graph.style.node.NodeView;
import app.util.Errors;
import app.util.ListEnumerable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state of a master edge while a view shows it between collapsed nodes: the style, tag, bends
 * and labels (the bindings of this stack) the edge is shown with, and a state for each of its two
 * ends. An end bound to a master port reads and writes that port ({@link PortType#MASTER_PORT});
 * otherwise it is a port of its own ({@link PortType#DUMMY_EDGE_PORT}). The manager keeps one per
 * master edge and connection ({@link FoldingManager#createEdgeState}).
 */
public final class ViewState extends UndoStack {
  private final FoldingManager host;
  private final ConnectionPair key;
  private final ItemRef segment;
  private final PortHandle start;
  private final PortHandle end;
  private final PortType startKind;
  private final PortType endKind;
  private FillStyle style;
  private Object tag;
  private final List<BendState> bends = new ArrayList<>();

  ViewState(@Nonnull FoldingManager host, @Nonnull ConnectionPair key, @Nullable Endpoint2 sourcePort,
      @Nullable Endpoint2 targetPort) {
    this.host = host;
    this.key = key;
    // Built once; computeSegment returns this same object for the life of the state.
    this.segment = new ItemRef(key, key.getEdge());
    Component2 edge = key.getEdge();
    // The end kinds are fixed here by whether a master port was given; reset never changes them.
    this.startKind = sourcePort != null ? PortType.MASTER_PORT : PortType.DUMMY_EDGE_PORT;
    this.endKind = targetPort != null ? PortType.MASTER_PORT : PortType.DUMMY_EDGE_PORT;
    // Without a master port, the source end uses the edge's head port and the target end its tail
    // port.
    this.start = new PortHandle(sourcePort != null ? sourcePort : edge.getHead(), key.getSource());
    this.end = new PortHandle(targetPort != null ? targetPort : edge.getTail(), key.getTarget());
    this.start.setState(this);
    this.end.setState(this);
    // Called last, after key and the end handles are set, because reset reads the key.
    reset();
  }

  /**
   * Takes the master edge's style, tag and bends again and drops the labels.
   */
  public final void reset() {
    Component2 edge = key.getEdge();
    this.style = edge.getSettings();
    this.tag = edge.getValue();
    // Removes from the last label so the indexes of the remaining ones stay valid.
    while (actions().size() > 0) {
      removeAt(actions().size() - 1);
    }
    clearBends();
    for (GraphNode bend : edge.getChildren()) {
      // Appends in the master edge's bend order. addBendAt copies the coordinates, so later moves
      // of a master bend don't move this state's bend.
      addBendAt(bend.getLocation(), bends.size());
    }
  }

  /**
   * The manager that holds this state.
   */
  @Nonnull
  public final FoldingManager getHost() {
    return host;
  }

  /**
   * The master edge and the master nodes it runs between.
   */
  @Nonnull
  public final ConnectionPair getKey() {
    return key;
  }

  @Nonnull
  public final Component2 getSourceEdge() {
    return key.getEdge();
  }

  /**
   * The edge this state shows.
   */
  @Nonnull
  public final Component2 getView() {
    return key.getEdge();
  }

  /**
   * The reference the manager finds this state by.
   */
  @Nonnull
  final ItemRef computeSegment() {
    return segment;
  }

  @Nonnull
  public final PortHandle getStart() {
    return start;
  }

  @Nonnull
  public final PortHandle getEnd() {
    return end;
  }

  @Nonnull
  public final PortType getStartKind() {
    return startKind;
  }

  @Nonnull
  public final PortType getEndKind() {
    return endKind;
  }

  @Nonnull
  public final FillStyle getStyle() {
    return style;
  }

  public final void setStyle(@Nonnull FillStyle value) {
    // The annotation is not enforced at run time, so null is rejected explicitly.
    if (value == null) throw Errors.nullNamed("value");
    this.style = value;
  }

  @Nullable
  public final Object getValue() {
    return tag;
  }

  public final void setValue(@Nullable Object value) {
    this.tag = value;
  }

  @Nonnull
  public final ListEnumerable<RenderState> getBends() {
    // A snapshot: later additions don't show in a list already returned, but the BendState objects
    // themselves are shared.
    return ListEnumerable.from(new ArrayList<RenderState>(bends));
  }

  /**
   * Adds a bend at the index (0 is next to the source end) and returns its state.
   */
  @Nonnull
  public final BendState addBendAt(@Nonnull AnchorLocation location, int index) {
    // index may equal the bend count, which appends. With 2 bends, 0 to 2 are valid.
    if (index < 0 || index > bends.size())
      throw Errors.invalidArgument("The index is out of range.", "index");
    BendState bend = new BendState(this, new Point(location.getX(), location.getY()));
    bends.add(index, bend);
    return bend;
  }

  /**
   * Moves the bend at the index; an index past the last bend is ignored.
   */
  final void setBendLocation(int index, @Nonnull Point location) {
    // Unlike addBendAt, an out-of-range index is ignored rather than rejected.
    if (index >= 0 && index < bends.size()) bends.get(index).setLocation(location);
  }

  public final void clearBends() {
    // Bend objects already handed out by getBend stay as they are.
    bends.clear();
  }

  /**
   * The owner the labels of this state report.
   */
  @Nonnull
  final ItemCollectionProvider getItemProvider() {
    return key.getEdge();
  }

  @Nonnull
  @Override
  public PropertyBinding createAction(@Nonnull String key, @Nonnull Appearance stripe, @Nonnull NodeView layout,
      @Nonnull SizeD offset, @Nullable Object modifier) {
    return addAndGet(key, stripe, layout, offset, modifier);
  }

  /**
   * Removes the label from this state.
   */
  @Override
  public void apply(@Nonnull PropertyBinding modifier) {
    removeAction(modifier, "edge state");
  }

  /**
   * A bend of an edge state: where it stands and its tag.
   */
  public static final class BendState implements RenderState {
    private final ViewState owner;
    private Point location;
    private Object value;
    private GraphNode bend;

    BendState(ViewState owner, Point location) {
      this.owner = owner;
      this.location = location;
    }

    @Override
    public final AnchorLocation getLocation() {
      return location;
    }

    @Override
    public final Object getValue() {
      return value;
    }

    public final void setValue(Object value) {
      this.value = value;
      // Keeps a bend already handed out in step with this state.
      if (bend != null) bend.setValue(value);
    }

    /** Moves the bend; the bend object handed out follows. */
    public final void setLocation(@Nonnull Point location) {
      this.location = location;
      // getBend only ever creates a Link, so this cast holds.
      if (bend != null) ((Link) bend).setLocation(location);
    }

    /**
     * The bend as a bend of the state's edge.
     */
    @Nonnull
    public final GraphNode getBend() {
      // Created on first call and then reused, so setValue and setLocation keep updating the same
      // object.
      if (bend == null) {
        bend = new Link(owner.getSourceEdge(), location);
        bend.setValue(value);
      }
      return bend;
    }
  }
}
