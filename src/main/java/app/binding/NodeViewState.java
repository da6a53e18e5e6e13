package app.binding;

import app.geometry.PointView;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeView;
import app.util.Errors;
import app.util.ListEnumerable;

import java.util.LinkedHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state of a master group node while views show it collapsed: the style, layout and tag the
 * collapsed node is shown with, its labels (the bindings of this stack) and a state for each of
 * its ports. The manager ({@link FoldingManager#getViewState(Node2)}) keeps one per master node; label
 * changes are routed to it by index and master node.
 */
public final class NodeViewState extends UndoStack {
  private final FoldingManager context;
  private final Node2 sourceNode;
  private NodeStyle style;
  private PointView layout;
  private Object tag;
  private final LinkedHashMap<Endpoint2, MasterBoundState> portStates = new LinkedHashMap<>();

  NodeViewState(@Nonnull FoldingManager context, @Nonnull Node2 sourceNode) {
    this.context = context;
    this.sourceNode = sourceNode;
    // Takes the style, layout and tag from the master node.
    reset();
  }

  /**
   * Takes the master node's current style, layout and tag again and drops the labels and port
   * states, so the state holds only what is set afterwards.
   */
  public final void reset() {
    this.style = sourceNode.getNodeStyle();
    this.layout = sourceNode.getPointView();
    this.tag = sourceNode.getValue();
    // Removes from the end, so the remaining indexes stay valid while the list shrinks.
    while (actions().size() > 0) {
      removeAt(actions().size() - 1);
    }
    // Port states are made again on request by getStyleFor.
    portStates.clear();
  }

  /**
   * The master node this state belongs to.
   */
  @Nonnull
  public final Node2 getSourceNode() {
    return sourceNode;
  }

  @Nonnull
  public final FoldingManager getContext() {
    return context;
  }

  @Nonnull
  public final NodeStyle getStyle() {
    return style;
  }

  public final void setStyle(@Nonnull NodeStyle value) {
    if (value == null) throw Errors.nullNamed("value");
    this.style = value;
  }

  @Nonnull
  public final PointView getLayout() {
    return layout;
  }

  public final void setLayout(@Nonnull PointView value) {
    if (value == null) throw Errors.nullNamed("value");
    this.layout = value;
  }

  @Nullable
  public final Object getValue() {
    return tag;
  }

  public final void setValue(@Nullable Object value) {
    // Null is allowed: unlike style and layout, the tag is optional.
    this.tag = value;
  }

  /**
   * The state of the port, created on first request and then kept.
   */
  @Nonnull
  public final AbstractOwnedStyle getStyleFor(@Nonnull Endpoint2 port) {
    if (port == null) throw Errors.nullNamed("port");
    // One state per port: later calls with the same port return the same state object.
    return portStates.computeIfAbsent(port, p -> new MasterBoundState(p, context));
  }

  /**
   * The states of the master node's ports, in the order of the ports (a view that follows them).
   */
  @Nonnull
  public final ListEnumerable<AbstractOwnedStyle> getPorts() {
    // Asks getStyleFor for each port, so reading this list also creates missing port states.
    return new MappedList<>(sourceNode.getBindings(), this::getStyleFor);
  }

  /** The node that shows this state, made on first request: its ports and labels follow this state. */
  private Path shownNode;

  /**
   * A node that shows this state: its layout, style, tag, ports and labels.
   */
  @Nonnull
  public final Node2 getNode() {
    // Built once and reused, so every caller gets the same node.
    if (shownNode == null) {
      shownNode = new Path();
      // Ports and labels are mapped views of this state rather than copies, so they are set only
      // once.
      shownNode.setBindings(new MappedList<>(getPorts(), new MappedList.Mapper<AbstractOwnedStyle, Endpoint2>() {
        @Override
        public Endpoint2 map(AbstractOwnedStyle value) {
          return value.getPort();
        }
      }));
      shownNode.setActions(new MappedList<>(actions(), new MappedList.Mapper<PropertyBinding, Binding>() {
        @Override
        public Binding map(PropertyBinding value) {
          return value.getView();
        }
      }));
    }
    // Layout, style and tag are plain values that setters replace, so they are pushed again on
    // every call.
    shownNode.setGraphModel(layout);
    shownNode.setViewModel(style);
    shownNode.setValue(tag);
    return shownNode;
  }

  /**
   * The owner new ports of the collapsed node are created at.
   */
  @Nonnull
  public final Endpoint getPortOwner() {
    // The same node that getNode returns, so new ports belong to the node that shows this state.
    return getNode();
  }

  /**
   * The owner the labels of this state report.
   */
  @Nonnull
  final ItemCollectionProvider getItemProvider() {
    // The same node that getNode returns, so the labels report the node that shows this state.
    return getNode();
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
    removeAction(modifier, "node state");
  }
}
