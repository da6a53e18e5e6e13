/*
 * Copies configured styling onto a node copy and its endpoints. styleNode sets the node style,
 * resets the editor and records one action for the node's first binding, resizes the copy, then
 * gives each copied endpoint the border holder, the overlay and a binding action. Each configured
 * value is either shared or cloned on every use, as its copy flag decides. Binding actions are
 * only created, and apply only refreshes them, when copyRoot is set. Bindings owned by an endpoint
 * take the stroke paint and shape, all others the fill ones, and a null choice falls back to the
 * binding's own style or layout parameter.
 */
package app.binding;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Bounds;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;
import app.diagram.ports.location.Overlay;
import app.util.ListEnumerable;
import app.view.input.AnchorProvider;

/**
 Applies the configured styles, sizes and settings to copied nodes, their endpoints and bindings.
 */
public class ElementStyler implements PhaseProcessor {
  /**
   * Style given to the copy by copyRootStyle; while it is null the editor's style is left as it
   * was.
   */
  @Nullable
  private NodeStyle root;
  /**
   * Gates both binding-action steps, applyStyle and applyBorderStyle; while false, apply does
   * nothing and styleNode creates no actions. The NodeProperties constructor does not set it.
   */
  private boolean copyRoot;
  /**
   * Paint for bindings whose owner is not an Endpoint2, such as the node's own bindings; cloned on
   * each use when copyMargin is set.
   */
  @Nullable
  private NodeView fillPaint;
  /**
   * Paint for bindings owned by an Endpoint2; the NodeProperties constructor never sets it, so
   * those bindings keep their own style.
   */
  @Nullable
  private NodeView strokePaint;
  /**
   * Shape for bindings not owned by an endpoint; cloned on each use when copyAlignment is set.
   */
  @Nullable
  private Appearance fillShape;
  /**
   * Endpoint counterpart of fillShape; left null by the NodeProperties constructor, so endpoint
   * bindings keep their own layout parameter.
   */
  @Nullable
  private Appearance strokeShape;
  /**
   * Set as the owner of every copied endpoint's style in styleChildren.
   */
  @Nullable
  private ShapeHolder border;
  /**
   * Base size for sizeNode; when null, resizing is skipped entirely.
   */
  @Nullable
  private SizeD margin;
  /**
   * Set as the owner style of every copied endpoint's style in styleChildren.
   */
  @Nullable
  private Overlay alignment;
  ///<summary>Whether the root style is cloned before use.</summary>
  private boolean copyFill;
  ///<summary>Whether the border is cloned before use.</summary>
  private boolean copyStroke;
  ///<summary>Whether the alignment is cloned before use.</summary>
  private boolean copyBorder;
  ///<summary>Whether the node views are cloned before use.</summary>
  private boolean copyMargin;
  ///<summary>Whether the appearances are cloned before use.</summary>
  private boolean copyAlignment;

  public ElementStyler() {
  }

  /**
   * Node settings feed root and margin, port settings feed border and alignment, and label
   * settings feed the fill paint and shape. Each copy flag is true when the matching instance is
   * not shared.
   */
  public ElementStyler(@Nonnull NodeProperties properties) {
    setRoot(properties.getStyle());
    setMargin(properties.getSize());
    setCopyFill(!properties.isShareStyleInstance());
    setCopyStroke(!properties.getPorts().isShareStyleInstance());
    setBorder(properties.getPorts().getStyle());
    setCopyBorder(!properties.getPorts().isShareLocationParameterInstance());
    setAlignment(properties.getPorts().getLocationParameter());
    setCopyAlignment(!properties.getLabels().isShareLayout());
    setFillShape(properties.getLabels().getLayoutParameter());
    setCopyMargin(!properties.getLabels().isShareStyle());
    setFillPaint(properties.getLabels().getStyle());
  }


  @Nullable
  public final NodeStyle getRoot() {
    return root;
  }


  public final void setRoot(@Nullable NodeStyle value) {
    root = value;
  }


  public final boolean isCopyRoot() {
    return copyRoot;
  }


  public final void setCopyRoot(boolean value) {
    copyRoot = value;
  }


  @Nullable
  public final NodeView getFillPaint() {
    return fillPaint;
  }


  public final void setFillPaint(@Nullable NodeView value) {
    fillPaint = value;
  }


  @Nullable
  public final NodeView getStrokePaint() {
    return strokePaint;
  }


  public final void setStrokePaint(@Nullable NodeView value) {
    strokePaint = value;
  }


  @Nullable
  public final Appearance getFillShape() {
    return fillShape;
  }


  public final void setFillShape(@Nullable Appearance value) {
    fillShape = value;
  }


  @Nullable
  public final Appearance getStrokeShape() {
    return strokeShape;
  }


  public final void setStrokeShape(@Nullable Appearance value) {
    strokeShape = value;
  }


  @Nullable
  public final ShapeHolder getBorder() {
    return border;
  }


  public final void setBorder(@Nullable ShapeHolder value) {
    border = value;
  }


  ///<summary>Returns the minimum size of the node.</summary>
  @Nullable
  public final SizeD getMargin() {
    return margin;
  }


  public final void setMargin(@Nullable SizeD value) {
    margin = value;
  }


  @Nullable
  public final Overlay getAlignment() {
    return alignment;
  }


  public final void setAlignment(@Nullable Overlay value) {
    alignment = value;
  }


  public final boolean isCopyFill() {
    return copyFill;
  }


  public final void setCopyFill(boolean value) {
    copyFill = value;
  }


  public final boolean isCopyStroke() {
    return copyStroke;
  }


  public final void setCopyStroke(boolean value) {
    copyStroke = value;
  }


  public final boolean isCopyBorder() {
    return copyBorder;
  }


  public final void setCopyBorder(boolean value) {
    copyBorder = value;
  }


  public final boolean isCopyMargin() {
    return copyMargin;
  }


  public final void setCopyMargin(boolean value) {
    copyMargin = value;
  }


  public final boolean isCopyAlignment() {
    return copyAlignment;
  }


  public final void setCopyAlignment(boolean value) {
    copyAlignment = value;
  }


  @Override
  public void apply(@Nonnull NodeViewState editor, @Nonnull GraphEditorContext context, @Nonnull Node2 original, @Nonnull Node2 copy) {
    applyStyle(editor, context, original, copy);
  }

  protected void applyStyle(@Nonnull NodeViewState editor, @Nonnull GraphEditorContext context, @Nonnull Node2 original, @Nonnull Node2 copy) {
    String token = ControlFlags.getGuardToken();
    if (isCopyRoot()) {
      applyFill(editor, copy);
      Iterator iterator = copy.getBindings().iterator();
      // a non-null token stops after the first endpoint
      do {
        if (!iterator.hasNext()) {
          return;
        }

        Endpoint2 endpoint = (Endpoint2)iterator.next();
        applyFill(editor.getStyleFor(endpoint), endpoint);
      } while (token == null);
    }
  }

  /**
   * Refreshes an existing action instead of creating one: the first action takes the first
   * binding's name, size and value. With no guard token the call ends there. Otherwise, including
   * when either list is empty, applyAll runs on the container.
   */
  private void applyFill(UndoStack container, ItemCollectionProvider provider) {
    String token = ControlFlags.getGuardToken();
    if (provider.getItems().size() > 0 && container.actions().size() > 0) {
      Binding binding = provider.getItems().getAt(0);
      PropertyBinding property = container.actions().getAt(0);
      property.setLabel(binding.getName());
      property.setHandle(getMarginFor(binding));
      property.setValue(binding.getValue());
      if (token == null) {
        return;
      }
    }

    container.applyAll();
  }

  @Override
  public void styleNode(@Nonnull NodeViewState editor, @Nonnull GraphEditorContext context, @Nonnull Node2 original, @Nonnull Node2 copy) throws CloneNotSupportedException {
    // Fixed order: root style, then the state reset and the node's binding, then size, then each
    // endpoint's style.
    copyRootStyle(editor, context, original, copy);
    applyMargin(editor, context, original, copy);
    sizeNode(editor, context, original, copy);
    styleChildren(editor, context, original, copy);
  }

  protected void styleChildren(@Nonnull NodeViewState editor, @Nonnull GraphEditorContext context, @Nonnull Node2 original, @Nonnull Node2 copy)
    throws CloneNotSupportedException {
    String token = ControlFlags.getGuardToken();
    for (Endpoint2 endpoint : original.getBindings()) {
      // Bindings are read from the original, but styling goes to each one's counterpart in the
      // copy, found through the context.
      Endpoint2 copiedEndpoint = context.getViewItem(endpoint);
      ShapeHolder holder = copyBorderValue(context, endpoint, copiedEndpoint);
      AbstractOwnedStyle style = editor.getStyleFor(copiedEndpoint);
      if (holder != null) {
        style.setOwner(holder);
      }

      Overlay overlay = copyAlignmentValue(context, endpoint, copiedEndpoint);
      if (overlay != null) {
        style.setOwnerStyle(overlay);
      }

      // Runs after the owner and owner style are set, and adds an action for the copied endpoint's
      // first binding to that endpoint's style.
      applyBorderStyle(context, copiedEndpoint, style);
      if (token != null) {
        break;
      }
    }
  }

  protected void copyRootStyle(@Nonnull NodeViewState editor, @Nonnull GraphEditorContext context, @Nonnull Node2 original, @Nonnull Node2 copy)
    throws CloneNotSupportedException {
    NodeStyle style = copyRootValue(context, original, copy);
    if (style != null) {
      editor.setStyle(style);
    }
  }


  @Nullable
  protected NodeStyle copyRootValue(@Nonnull GraphEditorContext context, @Nonnull Node2 original, @Nonnull Node2 copy)
    throws CloneNotSupportedException {
    // Cloning when copyFill is set gives each copy its own style instance; a failed clone
    // propagates as CloneNotSupportedException.
    if (getRoot() != null) {
      if (isCopyFill()) {
        return (NodeStyle)getRoot().clone();
      } else {
        return getRoot();
      }
    } else {
      return null;
    }
  }


  @Nullable
  protected ShapeHolder copyBorderValue(@Nonnull GraphEditorContext context, @Nonnull Endpoint2 endpoint, @Nonnull Endpoint2 copiedEndpoint)
    throws CloneNotSupportedException {
    if (getBorder() != null) {
      if (isCopyStroke()) {
        return (ShapeHolder)getBorder().clone();
      } else {
        return getBorder();
      }
    } else {
      return null;
    }
  }


  @Nullable
  protected Overlay copyAlignmentValue(@Nonnull GraphEditorContext context, @Nonnull Endpoint2 endpoint, @Nonnull Endpoint2 copiedEndpoint)
    throws CloneNotSupportedException {
    if (getAlignment() != null) {
      if (isCopyBorder()) {
        return (Overlay)getAlignment().clone();
      } else {
        return getAlignment();
      }
    } else {
      return null;
    }
  }

  protected void applyMargin(@Nonnull NodeViewState editor, @Nonnull GraphEditorContext context, @Nonnull Node2 original, @Nonnull Node2 copy)
    throws CloneNotSupportedException {
    // The state is reset before the node's binding is added to the editor.
    editor.reset();
    // Passes the copy itself as the provider, so only the node's first binding gets an action
    // here; endpoint bindings are handled later in styleChildren.
    applyBorderStyle(context, copy, editor);
  }

  private void applyBorderStyle(GraphEditorContext context, ItemCollectionProvider provider, UndoStack container) throws CloneNotSupportedException {
    if (isCopyRoot()) {
      ListEnumerable items = provider.getItems();
      // Only index 0 is used. Further bindings on the same owner get no action, and an owner
      // without bindings is skipped.
      if (items.size() > 0) {
        Binding binding = (Binding)items.getAt(0);
        NodeView paint = pickPaint(context, null, binding);
        Appearance shape = pickShape(context, null, binding);
        // Arguments are name, shape, paint, size and value, in that order; applyFill later
        // refreshes the name, size and value of the first action.
        container.createAction(binding.getName(), shape != null ? shape : binding.getLayoutParameter(), paint != null ? paint : binding.getStyle(), getMarginFor(binding), binding.getValue());
      }
    }
  }


  @Nonnull
  protected SizeD getMarginFor(@Nonnull Binding binding) {
    // Hook that supplies the size for both action steps; a subclass can return something other
    // than the binding's preferred size.
    return binding.getPreferredSize();
  }


  @Nullable
  protected NodeView pickPaint(@Nonnull GraphEditorContext context, @Nullable Binding original, @Nonnull Binding binding) throws CloneNotSupportedException {
    // Only the owner type chooses between stroke and fill; the original binding is not consulted.
    NodeView paint = binding.getOwner() instanceof Endpoint2 ? getStrokePaint() : getFillPaint();
    if (paint != null) {
      if (isCopyMargin()) {
        return (NodeView)paint.clone();
      } else {
        return paint;
      }
    } else {
      return null;
    }
  }


  @Nullable
  protected Appearance pickShape(@Nonnull GraphEditorContext context, @Nullable Binding original, @Nonnull Binding binding)
    throws CloneNotSupportedException {
    Appearance shape = binding.getOwner() instanceof Endpoint2 ? getStrokeShape() : getFillShape();
    if (shape != null) {
      if (isCopyAlignment()) {
        return (Appearance)shape.clone();
      } else {
        return shape;
      }
    } else {
      return null;
    }
  }

  protected void sizeNode(@Nonnull NodeViewState editor, @Nonnull GraphEditorContext context, @Nonnull Node2 original, @Nonnull Node2 copy) {
    if (getMargin() != null) {
      AnchorProvider provider = original.lookup(AnchorProvider.class);
      // Example: a margin of 60x30 with a provider minimum of 80x20 gives 80x30. A copy frame at
      // (10,20) sized 100x40 then yields extras of 20 and 10, and new bounds at (20,25) sized
      // 80x30.
      double width = getMargin().width;
      double height = getMargin().height;
      if (provider != null) {
        SizeD minimum = provider.createStartAnchor(original);
        width = Math.max(minimum.width, width);
        height = Math.max(minimum.height, height);
      }

      // keep the new bounds centered on the copy's frame
      double extraWidth = copy.getPointView().getWidth() - width;
      double extraHeight = copy.getPointView().getHeight() - height;
      // A size larger than the frame makes the extras negative, so the bounds grow equally on both
      // sides of the frame.
      editor.setLayout((PointView)new Bounds(copy.getPointView().getX() + extraWidth * 0.5D, copy.getPointView().getY() + extraHeight * 0.5D, width, height));
    }
  }
}
