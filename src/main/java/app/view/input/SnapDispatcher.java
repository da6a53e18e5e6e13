/*
 * Input mode that keeps a list of snap candidates and a set of display and editing options, and
 * reports snapping progress to two listener chains. Changed listeners get a SelectionState: the
 * default state on initialize, uninitialize, finishing snap results and forced finishSnapping, and
 * a filled state from each computeSnapResult. Selection listeners get an AnnotationLayer over the
 * candidates on activate. wrapContext hands out a ContextWrapper that returns this dispatcher for
 * SnapDispatcher lookups and hides six other lookup types.
 */
package app.view.input;

import app.properties.DefaultValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.QueryIterable;
import app.view.Canvas;

public class SnapDispatcher extends AbstractInputMode2 {
  static final int MAX_ITEMS = 100;
  /**
   * Candidates added through addItem; they are emptied on initialize and reset, and passed to the
   * AnnotationLayer built in activate.
   */
  private final Collection<Candidate> items3 = new ArrayList<Candidate>();

  private boolean enabled3;
  private boolean snapping;
  private boolean gridVisible;
  private boolean rulersVisible;
  private boolean shadows;
  private boolean locked;
  private boolean smoothing;
  private boolean antialiasing;
  private boolean grouped;
  private boolean rotatable;
  private boolean editable;
  private boolean selectable;
  private boolean dirty;

  private double size;

  /**
   * Null until the first listener is added; each fire method checks for null before notifying.
   */
  private ListenerChain<SelectionState> changedListeners;
  private ListenerChain<AnnotationLayer> selectionListeners;

  /**
   * Each setter call here sets the value its DefaultValue annotation declares, so change both
   * together when changing a default; the mode also starts paused.
   */
  public SnapDispatcher() {
    this.setPaused(true);
    this.setSize(40);
    this.setEditable(true);
    this.setRotatable(true);
    this.setSelectable(true);
    this.setEnabled3(true);
    this.setSmoothing(true);
    this.setAntialiasing(true);
    this.setShadows(true);
    this.setGrouped(false);
    this.setSnapping(true);
    this.setGridVisible(true);
    this.setRulersVisible(true);
    this.setLocked(false);
    this.setDirty(true);
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isEnabled3() {
    return this.enabled3;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setEnabled3(boolean flag) {
    this.enabled3 = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isSnapping() {
    return this.snapping;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setSnapping(boolean flag) {
    this.snapping = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isGridVisible() {
    return this.gridVisible;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setGridVisible(boolean flag) {
    this.gridVisible = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isRulersVisible() {
    return this.rulersVisible;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setRulersVisible(boolean flag) {
    this.rulersVisible = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
  public final boolean isLocked() {
    return this.locked;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
  public final void setLocked(boolean flag) {
    this.locked = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isSmoothing() {
    return this.smoothing;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setSmoothing(boolean flag) {
    this.smoothing = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isAntialiasing() {
    return this.antialiasing;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setAntialiasing(boolean flag) {
    this.antialiasing = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isShadows() {
    return this.shadows;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setShadows(boolean flag) {
    this.shadows = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
  public final boolean isGrouped() {
    return this.grouped;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
  public final void setGrouped(boolean flag) {
    this.grouped = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isRotatable() {
    return this.rotatable;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setRotatable(boolean flag) {
    this.rotatable = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isEditable() {
    return this.editable;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setEditable(boolean flag) {
    this.editable = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isSelectable() {
    return this.selectable;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setSelectable(boolean flag) {
    this.selectable = flag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 40)
  public final double getSize() {
    return this.size;
  }

  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 40)
  public final void setSize(double size) {
    this.size = size;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isDirty() {
    return this.dirty;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  /**
   * Package-private; notifies every changed listener with this dispatcher as the source, and does
   * nothing when none are registered.
   */
  void fireChanged(@Nonnull SelectionState newState) {
    if (this.changedListeners != null) {
      this.changedListeners.onChanged(this, newState);
    }
  }

  /**
   * Listeners are chained through ArrayUtil.add over ListenerChain wrappers, and removal builds a
   * wrapper for the same listener through ListenerChain.of.
   */
  final void addChangedListener(@Nonnull ChangeListener<SelectionState> listener) {
    changedListeners = ArrayUtil.add(changedListeners, ListenerChain.of(listener));
  }

  final void removeChangedListener(@Nonnull ChangeListener<SelectionState> listener) {
    changedListeners = ArrayUtil.remove(changedListeners, ListenerChain.of(listener));
  }

  /**
   * Wraps the candidate collection with QueryIterable.from.
   */
  @Nonnull
  public final QueryIterable<Candidate> getSnapLines() {
    return QueryIterable.from(this.items3);
  }

  public final void addItem(@Nonnull Candidate item) {
    this.items3.add(item);
  }

  public final void addSelectionListener(@Nonnull ChangeListener<AnnotationLayer> listener) {
    this.selectionListeners = ArrayUtil.add(this.selectionListeners, ListenerChain.of(listener));
  }

  public final void removeSelectionListener(@Nonnull ChangeListener<AnnotationLayer> listener) {
    this.selectionListeners = ArrayUtil.remove(this.selectionListeners, ListenerChain.of(listener));
  }

  protected void fireSelection(@Nonnull AnnotationLayer layer) {
    if (this.selectionListeners != null) {
      this.selectionListeners.onChanged(this, layer);
    }
  }

  /**
   * Announces the candidate layer before the base activation, and only when a context is set.
   */
  @Override
  public void activate() {
    if (this.getContext() != null) {
      this.fireSelection(new AnnotationLayer(this.getContext(), this.items3));
    }
    super.activate();
  }

  @Override
  public void initialize(ToolContext context, Point anchorLocation) {
    // Candidates are cleared before the base initialization, and listeners get the default state
    // only after it completes.
    this.items3.clear();
    super.initialize(context, anchorLocation);
    this.fireChanged(SelectionState.DEFAULT);
  }

  /**
   * Listeners hear the default state only on the finishing call; intermediate results send nothing
   * from here.
   */
  @Override
  public SnapLocation getSnapResult(Point anchorLocation, boolean finishing) {
    SnapLocation direction = super.getSnapResult(anchorLocation, finishing);
    if (finishing) {
      this.fireChanged(SelectionState.DEFAULT);
    }
    return direction;
  }

  @Override
  public SnapLocation finishSnapping(Point anchorLocation, boolean forceClear) {
    SnapLocation direction = super.finishSnapping(anchorLocation, forceClear);
    // The default state is sent only when a forced clear was requested.
    if (forceClear) {
      this.fireChanged(SelectionState.DEFAULT);
    }
    return direction;
  }

  @Override
  void uninitialize() {
    super.uninitialize();
    this.fireChanged(SelectionState.DEFAULT);
  }

  /**
   * Clears the candidates before the base reset; unlike initialize, it sends no state to
   * listeners.
   */
  @Override
  protected void reset() {
    this.items3.clear();
    super.reset();
  }

  /**
   * Publishes the snap outcome before returning it. The selected items are the current items
   * filtered against the location and result, the highlighted items are all current items, and the
   * focused item is the result. Example: with three current items of which filterItems keeps one,
   * listeners see one selected and three highlighted.
   */
  @Override
  SnapLocation computeSnapResult(Point previousLocation, Point currentLocation) {
    SnapLocation recordChunk = super.computeSnapResult(previousLocation, currentLocation);
    List<PrioritizedOperation> items = this.getCurrentItems();
    SelectionState newState = new SelectionState();
    newState.setSelectedItems(filterItems(currentLocation, recordChunk, items));
    newState.setHighlightedItems(items);
    newState.setFocusedItem(recordChunk);
    this.fireChanged(newState);
    return recordChunk;
  }

  /**
   * Wraps the context produced by the base class, so lookups made through it reach this
   * dispatcher.
   */
  @Override
  public ToolContext wrapContext(ToolContext context) {
    return new ContextWrapper(this, super.wrapContext(context));
  }

  /**
   * Uses editor when one is given, and otherwise looks up a SnapDispatcher in context. It returns
   * null when neither yields a mode or the mode found is disabled.
   */
  @Nonnull
  static final AbstractInputMode2 findEditor(@Nullable AbstractInputMode2 editor, @Nullable ToolContext context) {
    AbstractInputMode2 editor2 = editor != null
      ? editor
      : context != null ? context.lookup(SnapDispatcher.class) : null;
    return editor2 != null && editor2.isEnabled() ? editor2 : null;
  }

  /**
   * Passes canvas, state, zoom and scale through unchanged; only lookup behaves differently.
   */
  private static final class ContextWrapper implements ToolContext {
    private final SnapDispatcher dispatcher;
    private final ToolContext delegate;

    public ContextWrapper(SnapDispatcher dispatcher, ToolContext context) {
      this.dispatcher = dispatcher;
      this.delegate = context;
    }

    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> type) {
      // Types are compared by identity, so a request for a subclass of SnapDispatcher or of a
      // hidden type does not match and falls through to the delegate.
      if (type == SnapDispatcher.class) {
        return (TLookup) dispatcher;
      }
      // These six types answer null instead of the delegate's value, so code using this context
      // cannot reach them.
      if (type == ShapeCallback.class) {
        return null;
      }
      if (type == ModeEventListener.class) {
        return null;
      }
      if (type == EdgeListener.class) {
        return null;
      }
      if (type == ItemListener.class) {
        return null;
      }
      if (type == MoveConstraint.class) {
        return null;
      }
      if (type == ToolCategoryListener.class) {
        return null;
      }
      return this.delegate.lookup(type);
    }

    @Override
    public final Canvas getCanvas() {
      return this.delegate.getCanvas();
    }

    @Override
    public final InputMode getState() {
      return this.delegate.getState();
    }

    @Override
    public final double getZoom() {
      return this.delegate.getZoom();
    }

    @Override
    public final double getScale() {
      return this.delegate.getScale();
    }
  }
}
