package app.binding;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.diagram.ports.location.Overlay;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.FillStyle;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;
import app.util.ListEnumerable;

/**
 * <p>This class provides a base implementation for styling
 * elements in a graph. It holds optional shapes, paints,
 * gradients, shadows and a border, each with a flag that tells
 * whether the instance is cloned on use. When enabled and a single
 * item is given, the settings of the item's first label are passed
 * on to the target.</p>
 *
 */
public abstract class StyleBase
  implements EdgeRouter {
  /* True to clone the border on use */
  private boolean visible;

  /* A custom background shape or null */
  private ShapeHolder background;
  /* True to clone the background shape on use */
  private boolean backgroundShared;
  /* A custom foreground shape or null */
  private ShapeHolder foreground;
  /* True to clone the foreground shape on use */
  private boolean foregroundShared;
  /* The paint for the background or null */
  private Overlay backgroundPaint;
  /* True to clone the background paint on use */
  private boolean backgroundPaintShared;
  /* The paint for the foreground or null */
  private Overlay foregroundPaint;
  /* True to clone the foreground paint on use */
  private boolean foregroundPaintShared;
  /* The gradient for labels whose element is a component */
  private NodeView backgroundGradient;
  /* The gradient for other labels */
  private NodeView foregroundGradient;
  /* True to clone the gradients on use */
  private boolean gradientShared;
  /* The shadow for labels whose element is a component */
  private Appearance backgroundShadow;
  /* The shadow for other labels */
  private Appearance foregroundShadow;
  /* True to clone the shadows on use */
  private boolean shadowShared;
  /* The border, or null to ignore it */
  private FillStyle border;
  /* True to reset the target when applying */
  private boolean borderShared;
  /* Flag that is true if this style is enabled, false otherwise */
  private boolean enabled;

  /**
   * Return true if the border is cloned on use.
   * @return the flag
   */
  public final boolean isVisible() {
    return visible;
  }

  /**
   * Change the border clone flag.
   * @param value the new flag
   */
  public final void setVisible(boolean value) {
    visible = value;
  }

  /**
   * Get the background shape or null.
   * @return either the background shape or null.
   */
  @Nullable
  public final ShapeHolder getBackground() {
    return background;
  }

  /**
   * Change the background shape.
   * @param value the new shape to use
   */
  public final void setBackground(@Nullable ShapeHolder value) {
    background = value;
  }

  /**
   * Return true if the instance is cloned on use.
   * @return true to clone, false to share the instance
   */
  public final boolean isBackgroundShared() {
    return backgroundShared;
  }

  /**
   * Change the clone flag.
   * @param value the new flag
   */
  public final void setBackgroundShared(boolean value) {
    backgroundShared = value;
  }

  /**
   * Get the foreground shape or null.
   * @return either the foreground shape or null.
   */
  @Nullable
  public final ShapeHolder getForeground() {
    return foreground;
  }

  /**
   * Change the foreground shape.
   * @param value the new shape to use
   */
  public final void setForeground(@Nullable ShapeHolder value) {
    foreground = value;
  }

  /**
   * Return true if the instance is cloned on use.
   * @return true to clone, false to share the instance
   */
  public final boolean isForegroundShared() {
    return foregroundShared;
  }

  /**
   * Change the clone flag.
   * @param value the new flag
   */
  public final void setForegroundShared(boolean value) {
    foregroundShared = value;
  }

  /**
   * Get the paint for the background.
   * @return the paint or null
   */
  @Nullable
  public final Overlay getBackgroundPaint() {
    return backgroundPaint;
  }

  /**
   * Change the paint for the background.
   * @param value the new paint
   */
  public final void setBackgroundPaint(@Nullable Overlay value) {
    backgroundPaint = value;
  }

  /**
   * Return true if the instance is cloned on use.
   * @return true to clone, false to share the instance
   */
  public final boolean isBackgroundPaintShared() {
    return backgroundPaintShared;
  }

  /**
   * Change the clone flag.
   * @param value the new flag
   */
  public final void setBackgroundPaintShared(boolean value) {
    backgroundPaintShared = value;
  }

  /**
   * Get the paint for the foreground.
   * @return the paint or null
   */
  @Nullable
  public final Overlay getForegroundPaint() {
    return foregroundPaint;
  }

  /**
   * Change the paint for the foreground.
   * @param value the new paint
   */
  public final void setForegroundPaint(@Nullable Overlay value) {
    foregroundPaint = value;
  }

  /**
   * Return true if the instance is cloned on use.
   * @return true to clone, false to share the instance
   */
  public final boolean isForegroundPaintShared() {
    return foregroundPaintShared;
  }

  /**
   * Change the clone flag.
   * @param value the new flag
   */
  public final void setForegroundPaintShared(boolean value) {
    foregroundPaintShared = value;
  }

  /**
   * Get the gradient for labels whose element is a component.
   * @return the gradient or null
   */
  @Nullable
  public final NodeView getBackgroundGradient() {
    return backgroundGradient;
  }

  /**
   * Change the gradient for labels whose element is a component.
   * @param value the new gradient instance
   */
  public final void setBackgroundGradient(@Nullable NodeView value) {
    backgroundGradient = value;
  }

  /**
   * Get the gradient for other labels.
   * @return the gradient or null
   */
  @Nullable
  public final NodeView getForegroundGradient() {
    return foregroundGradient;
  }

  /**
   * Change the gradient for other labels.
   * @param value the new gradient
   */
  public final void setForegroundGradient(@Nullable NodeView value) {
    foregroundGradient = value;
  }

  /**
   * Return true if the instances are cloned on use.
   * @return true to clone, false to share the instances
   */
  public final boolean isGradientShared() {
    return gradientShared;
  }

  /**
   * Change the clone flag.
   * @param value the new flag
   */
  public final void setGradientShared(boolean value) {
    gradientShared = value;
  }

  /**
   * Get the shadow for labels whose element is a component.
   * @return the shadow to use
   */
  @Nullable
  public final Appearance getBackgroundShadow() {
    return backgroundShadow;
  }

  /**
   * Change the shadow for labels whose element is a component.
   * @param value the new background shadow value
   */
  public final void setBackgroundShadow(@Nullable Appearance value) {
    backgroundShadow = value;
  }

  /**
   * Get the shadow for other labels.
   * @return the shadow to use
   */
  @Nullable
  public final Appearance getForegroundShadow() {
    return foregroundShadow;
  }

  /**
   * Change the shadow for other labels.
   * @param value the new shadow value
   */
  public final void setForegroundShadow(@Nullable Appearance value) {
    foregroundShadow = value;
  }

  /**
   * Return true if the instances are cloned on use.
   * @return true to clone, false to share the instances
   */
  public final boolean isShadowShared() {
    return shadowShared;
  }

  /**
   * Change whether to clone the shadow instances.
   * @param value the new flag
   */
  public final void setShadowShared(boolean value) {
    shadowShared = value;
  }

  /**
   * Get the custom border or null to ignore it.
   * @return the border or null
   */
  @Nullable
  public final FillStyle getBorder() {
    return border;
  }

  /**
   * Change the border.
   * @param value the new border
   */
  public final void setBorder(@Nullable FillStyle value) {
    border = value;
  }

  /**
   * Return true if the target is reset when applying.
   * @return the flag
   */
  public final boolean isBorderShared() {
    return borderShared;
  }

  /**
   * Change whether to reset the target when applying.
   * @param value the new flag
   */
  public final void setBorderShared(boolean value) {
    borderShared = value;
  }

  /**
   * Return true if this style is enabled.
   * @return the flag
   */
  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * Change this style to enabled style or disabled style.
   * @param value the new flag value
   */
  public final void setEnabled(boolean value) {
    enabled = value;
  }

  /**
   * Look up the component for the given arguments.
   * @param locator the locator
   * @param context the context of the editor
   * @param graph the graph element
   * @param component the component
   * @param headSelected the first flag
   * @param endpoint the endpoint
   * @param graphSelected the second flag
   * @return the component found
   */
  @Override
  public abstract Component2 computeRoute(
    ElementConnector locator, GraphEditorContext context,
    Component2 graph, Node2 component,
    boolean headSelected, Node2 endpoint,
    boolean graphSelected);

  /**
   * Apply a style to a given graph component.
   * @param target the style interface to edit
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the visible items in the graph
   */
  @Override
  public void arrangeEdges(
    ViewState target,
    GraphEditorContext context,
    Component2 graph,
    List<Component2> items) {
    applyStyle(target, context, graph, items);
  }

  /**
   * Override this method to change how the style is applied.
   * @param target the interface to edit the style
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the items to update
   */
  protected void applyStyle(
    @Nonnull ViewState target,
    @Nonnull GraphEditorContext context,
    @Nonnull Component2 graph,
    @Nonnull List<Component2> items) {
    // An enabled style passes one item's first labels on; otherwise the target is only committed
    if (isEnabled() && items.size() == 1) {
      applyBackgroundPaint(target, items.get(0));
      if (target.getStartKind() != PortType.MASTER_PORT)
        applyBackgroundPaint(target.getStart(), items.get(0).getHead());
      if (target.getEndKind() != PortType.MASTER_PORT)
        applyBackgroundPaint(target.getEnd(), items.get(0).getTail());
      // Returning here skips the commit below, so a single item never commits the whole target.
      return;
    }
    target.applyAll();
  }

  /**
   * Copy the first label's settings to the first item of the container,
   * or commit the container if either is empty.
   * @param container the container to modify
   * @param items the items
   */
  private void applyBackgroundPaint(
      UndoStack container,
      ItemCollectionProvider items) {
    ListEnumerable<Binding> provider =
        items.getItems();
    // Both sides need at least one entry; if either is empty the container is committed instead of
    // copied.
    if (provider.size() > 0 && container.actions().size() > 0) {
      Binding header = provider.getAt(0);
      // The first container item must be a PropertyBinding, otherwise the cast fails.
      PropertyBinding label = container.actions().getAt(0);
      label.setValue(header.getValue());
      // The size goes through the overridable computePaintAttribute, so subclasses can change it.
      label.setHandle(computePaintAttribute(header));
      label.setLabel(header.getName());
    } else
      container.applyAll();
  }

  /**
   * Apply the style attributes to a given target.
   * @param target the style interface to edit
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the items that are visible
   * @throws CloneNotSupportedException if cloning fails
   */
  @Override
  public void arrangeEdgesCloned(
      ViewState target,
      GraphEditorContext context,
      Component2 graph,
      List<Component2> items)
      throws CloneNotSupportedException {
    // The border is set first and the gradient step commits last, so the commit sees all earlier
    // settings.
    applyBorder(target, context, graph, items);
    applyBackgroundAndForeground(target, context, graph, items);
    // Despite its name this step only resets the target when the border-shared flag is set.
    applyShadow(target, context, graph, items);
    applyGradient(target, context, graph, items);
  }

  /**
   * Apply the border attribute to a given target.
   * @param target the style interface to edit
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the items that are visible
   * @throws CloneNotSupportedException if cloning fails
   */
  protected void applyBorder(
      @Nonnull ViewState target,
      @Nonnull GraphEditorContext context,
      @Nonnull Component2 graph,
      @Nonnull List<Component2> items)
      throws CloneNotSupportedException {
    FillStyle b = computeBorder(context, graph, items);
    if (b != null) target.setStyle(b);
  }

  /**
   * Compute the border for the components.
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the items that are visible
   * @return the border, or null to ignore it
   * @throws CloneNotSupportedException if cloning fails
   */
  @Nullable
  protected FillStyle computeBorder(
      @Nonnull GraphEditorContext context,
      @Nonnull Component2 graph,
      @Nonnull List<Component2> items)
      throws CloneNotSupportedException {
    FillStyle b = getBorder();
    // The visible flag decides cloning here, so a shared border instance is handed out only when
    // it is false.
    return (b != null ? (isVisible() ? (FillStyle) b.clone() : b) : null);
  }

  /**
   * Apply the background and foreground attributes to a given target.
   * @param target the target to fill
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the items that are visible
   * @throws CloneNotSupportedException if cloning fails
   */
  protected void applyBackgroundAndForeground(
      @Nonnull ViewState target,
      @Nonnull GraphEditorContext context,
      @Nonnull Component2 graph,
      @Nonnull List<Component2> items)
      throws CloneNotSupportedException {
    // Head labels get the background paint and shape, and are committed even when neither is set.
    if (target.getStartKind() != PortType.MASTER_PORT) {
      Overlay p = computeBackgroundPaint(context, graph, items);
      if (p != null) target.getStart().setOwnerStyle(p);
      ShapeHolder c = computeBackground(context, graph, items);
      if (c != null) target.getStart().setOwner(c);
      target.getStart().applyAll();
      // Shadow and gradient for the head are added only when enabled and exactly one item is
      // visible.
      if (isEnabled()) {
        if (items.size() == 1)
          applyShadowAndGradient(target.getStart(), context,
              items.get(0).getHead());
      }
    }
    // Tail labels get the foreground paint and shape in the same way.
    if (target.getEndKind() != PortType.MASTER_PORT) {
      Overlay p = computeForegroundPaint(context, graph, items);
      if (p != null) target.getEnd().setOwnerStyle(p);
      ShapeHolder c = computeForeground(context, graph, items);
      if (c != null) target.getEnd().setOwner(c);
      target.getEnd().applyAll();
      if (isEnabled()) {
        if (items.size() == 1)
          applyShadowAndGradient(target.getEnd(), context,
              items.get(0).getTail());
      }
    }
  }

  /**
   * Reset the target if the reset flag is set.
   * @param target the target to fill
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the items that are visible
   */
  protected void applyShadow(
      @Nonnull ViewState target,
      @Nonnull GraphEditorContext context,
      @Nonnull Component2 graph,
      @Nonnull List<Component2> items) {
    if (isBorderShared()) target.reset();
  }

  /**
   * Commit the target and apply the first label's settings of a single item.
   * @param target the target to modify
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the items that are visible
   * @throws CloneNotSupportedException if cloning fails
   */
  protected void applyGradient(
      @Nonnull ViewState target,
      @Nonnull GraphEditorContext context,
      @Nonnull Component2 graph,
      @Nonnull List<Component2> items)
      throws CloneNotSupportedException {
    // The commit happens before the label is added, and runs even when the style is disabled.
    target.applyAll();
    if (isEnabled()) {
      if (items.size() == 1)
        applyShadowAndGradient(target, context, items.get(0));
    }
  }

  /**
   * Apply a shadow and gradient to the given labels.
   *
   * @param labels  the target labels
   * @param context the context of the editor
   * @param items   the item provider
   * @throws CloneNotSupportedException if an error occurs
   */
  private void applyShadowAndGradient(
      UndoStack labels,
      GraphEditorContext context,
      ItemCollectionProvider items)
      throws CloneNotSupportedException {
    ListEnumerable<Binding> c = items.getItems();
    // An item with no labels adds nothing.
    if (c.size() > 0) {
      final Binding lab = c.getAt(0);
      // The item argument is passed as null; the compute methods here choose only by the label's
      // element.
      NodeView gradient = computeGradient(context, null, lab);
      Appearance shadow = computeShadow(context, null, lab);
      // When no custom shadow or gradient is set, the label's own defaults are used.
      labels.createAction(lab.getName(),
          shadow != null ? shadow : lab.getLayoutParameter(),
          gradient != null ? gradient : lab.getStyle(),
          computePaintAttribute(lab), lab.getValue()
      );
    }
  }

  /**
   * Compute the size of a label.
   * @param label the label to query
   * @return the size of the label
   */
  @Nonnull
  protected SizeD computePaintAttribute(
      @Nonnull Binding label) {
    return label.getPreferredSize();
  }

  /**
   * Compute the gradient to apply for the given label.
   * @param context the context of the editor
   * @param item the item, unused here
   * @param label the label to fill
   * @return the gradient to apply
   * @throws CloneNotSupportedException if cloning fails
   */
  @Nullable
  protected NodeView computeGradient(
      @Nonnull GraphEditorContext context,
      @Nullable Binding item,
      @Nonnull Binding label)
      throws CloneNotSupportedException {
    // Labels of a Component2 take the background gradient, all others the foreground one.
    NodeView g = label.getOwner() instanceof Component2 ?
        getBackgroundGradient() : getForegroundGradient();
    // When the shared flag is true a clone is returned, so edits to it do not reach the stored
    // instance.
    return (g != null ? (isGradientShared() ? (NodeView) g.clone() : g) : null);
  }

  /**
   * Compute the shadow to apply for the given label.
   * @param context the context of the editor
   * @param item the item, unused here
   * @param label the label to fill
   * @return the shadow to apply
   * @throws CloneNotSupportedException if cloning fails
   */
  @Nullable
  protected Appearance computeShadow(
      @Nonnull GraphEditorContext context,
      @Nullable Binding item,
      @Nonnull Binding label)
      throws CloneNotSupportedException {
    // The shadow is chosen by the same element test as the gradient.
    Appearance s = label.getOwner() instanceof Component2 ?
        getBackgroundShadow() : getForegroundShadow();
    return (s != null ? (isShadowShared() ? (Appearance) s.clone() : s) : null);
  }

  /**
   * Compute the background shape.
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the items that are visible
   * @return the shape instance or null
   * @throws CloneNotSupportedException if cloning fails
   */
  @Nullable
  protected ShapeHolder computeBackground(
      @Nonnull GraphEditorContext context,
      @Nonnull Component2 graph,
      @Nonnull List<Component2> items) throws CloneNotSupportedException {
    ShapeHolder defaultClip = getBackground();
    // A null shape stays null, so the caller leaves the target's shape unchanged.
    return (defaultClip != null
        ? (isBackgroundShared() ? (ShapeHolder) defaultClip.clone() : defaultClip)
        : null);
  }

  /**
   * Compute the foreground shape.
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the items that are visible
   * @return the shape instance or null
   * @throws CloneNotSupportedException if cloning fails
   */
  @Nullable
  protected ShapeHolder computeForeground(
      @Nonnull GraphEditorContext context,
      @Nonnull Component2 graph,
      @Nonnull List<Component2> items) throws CloneNotSupportedException {
    ShapeHolder defaultClip = getForeground();
    return (defaultClip != null
        ? (isForegroundShared() ? (ShapeHolder) defaultClip.clone() : defaultClip)
        : null);
  }

  /**
   * Compute the background paint.
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the items that are visible
   * @return a paint definition or null
   * @throws CloneNotSupportedException if cloning fails
   */
  @Nullable
  protected Overlay computeBackgroundPaint(
      @Nonnull GraphEditorContext context,
      @Nonnull Component2 graph,
      @Nonnull List<Component2> items) throws CloneNotSupportedException {
    Overlay defaultInstance = getBackgroundPaint();
    // A clone is returned only when the flag is set; otherwise the stored paint itself is shared.
    return defaultInstance != null
        ? (isBackgroundPaintShared() ? (Overlay) defaultInstance.clone() : defaultInstance)
        : null;
  }

  /**
   * Compute the foreground paint.
   * @param context the context of the editor
   * @param graph the graph element
   * @param items the items that are visible
   * @return the foreground paint definition or null
   * @throws CloneNotSupportedException cloning fails
   */
  @Nullable
  protected Overlay computeForegroundPaint(
      @Nonnull GraphEditorContext context,
      @Nonnull Component2 graph,
      @Nonnull List<Component2> items) throws CloneNotSupportedException {
    Overlay defaultInstance = getForegroundPaint();
    return defaultInstance != null
        ? (isForegroundPaintShared() ? (Overlay) defaultInstance.clone() : defaultInstance)
        : null;
  }
}
