/*
 * Implements a label node that holds its own style, width, height, layout insets, tag and an
 * ordered list of child labels, and renders itself through a Brush created on first use. That
 * brush builds a RenderGroup whose child 0 is the visual for the node's own style and whose later
 * children are one visual per child label, in getItems order. Updates reuse that layout by index.
 * Within this class the child list is changed by the nested LabelFactory and replaced by clone.
 * getInsets runs the subclass's invalidate hook whenever the graph context lacks stamps or they
 * have changed, and then hands out the protected properties box.
 */
package app.binding;

import app.properties.DefaultValue;
import app.geometry.Accumulator;
import app.geometry.Box;
import app.geometry.Insets;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeStyleWrapper;
import app.graph.style.node.NodeView;
import app.graph.style.node.TableOptions;
import app.graph.style.node.VoidNodeStyle2;
import app.util.Copyable;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.ListHolder;
import app.util.Marker;
import app.util.Strings;
import app.util.Symbol;
import app.view.Brush;
import app.view.Highlighter;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.Renderable;
import app.view.ViewItemMarker;
import app.view.ViewportListener;
import app.view.Factory;
import app.view.input.LabelPolicyFactory;
import app.view.input.PolicyFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base implementation of a label node that owns a style, a list of child labels and a lazily created visual creator.
 */
abstract class AbstractLabel implements LabelNode, Copyable, Cloneable {

  /**
   * Backing list for getItems, which returns a fresh ArrayList copy, so callers can't change this
   * list through the result. Only LabelFactory adds to or removes from it.
   */
  private List<Binding> children = new ArrayList<>();
  private TableOptions style = new NodeStyleWrapper();

  /**
   * Gets the style of the label.
   * @return
   *   The style of the label.
   */
  @Override
  public final TableOptions getStyle()
  {

    return this.style;
  }

  /**
   * Sets the style of the label.
   * @param value The new style.
   */
  @Deprecated
  @Marker
  public final void setStyle(TableOptions value)
  {

    this.style = value;
  }

  @Override
  public final double getWidth()
  {

    return this.width;
  }

  public final void setWidth(double value)
  {

    this.width = value;
  }

  private double width;

  @Override
  @DefaultValue(classValue = Insets.class, stringValue = "0")
  @Nonnull
  public final Insets getLayout()
  {

    return this.layout;
  }

  /**
   * Sets the layout insets of this label.
   *
   * @param value The new insets.
   */
  @Deprecated
  @Marker
  @DefaultValue(classValue = Insets.class, stringValue = "0")
  public final void setLayout(@Nonnull Insets value)
  {

    this.layout = value;
  }

  private Insets layout = new Insets();

  /**
   * Gets the height of the label.
   * @return The height of the label.
   */
  @Override
  @DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = 0)
  public final double getHeight()
  {

    return this.height;
  }

  /**
   * Sets the height of the label.
   * @param value The new height.
   */
  @Deprecated
  @DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = 0)
  @Marker
  public final void setHeight(double value)
  {

    this.height = value;
  }

  private double height;

  /**
   * The context is taken from the parent label that TreeUtil finds, so it comes from higher up the
   * tree. A label without a parent gets null, and getInsets then invalidates on every call.
   */
  @Override
  public final GraphContext getLookup()
  {

    LabelNode parent = TreeUtil.getParent(this);
    return parent != null ? parent.getLookup() : null;
  }

  /**
   * Invalidates the cached state when there is no graph context or when its stamps have changed,
   * then returns the properties.
   */
  @Override
  public final PointView getInsets()
  {

    // Both stored stamps start at -1. For example, if the context reports model millis 500 and
    // options stamp 3, the first call sees a mismatch, stores 500 and 3, and invalidates. A second
    // call with the same values returns properties without invalidating.
    if ((this.getLookup() != null)) {
      Options options = this.getLookup().<Options>lookup(Options.class);
      Timestamp timestamp = this.getLookup().<Timestamp>lookup(Timestamp.class);
      if ((timestamp == null || options == null)) {
        this.invalidate();
      }
      else if ((this.lastModelStamp != timestamp.getMillis()
          || this.lastStamp != options.getStamp())) {
        this.lastModelStamp = timestamp.getMillis();
        this.lastStamp = options.getStamp();
        this.invalidate();
      }

    }
    else {
      this.invalidate();
    }

    return this.properties;
  }

  /**
   * Subclass hook for dropping cached state. getInsets calls it before it returns properties.
   */
  protected abstract void invalidate();

  /**
   * These are the stamps from the last invalidation; -1 means no context stamps have been seen
   * yet.
   */
  private long lastStamp = -1L;
  private long lastModelStamp = -1L;

  /**
   * The base lookup resolves nothing. LabelContext falls back to this method for every type it
   * does not handle itself.
   */
  @Override
  public <TLookup> TLookup lookup(Class<TLookup> type)
  {

    return null;
  }

  /**
   * Created by getVisualCreator on first use. clone sets it to null so that a copy never renders
   * through a creator that points back at the original.
   */
  private VisualCreator visualCreator;

  protected final Brush getVisualCreator()
  {

    return this.visualCreator != null ? visualCreator : (this.visualCreator = new VisualCreator(this));
  }

  /**
   * Renders the owner as a RenderGroup. Child 0 is the geometry visual for the owner's style, and
   * children 1 to n are the visuals for the child labels.
   */
  private static class VisualCreator implements Brush {

    private final AbstractLabel owner;
    /**
     * Replaced on each createNode call. updateNode keeps the context from the last createNode, so
     * labels wrapped during an update report that earlier context as their owner.
     */
    private LabelContext context;

    public VisualCreator(AbstractLabel owner)
    {

      this.owner = owner;
    }

    @Override
    public final Painter createNode(RenderContext context)
    {

      // The context is built before any label visuals, because addLabel wraps rejected labels with
      // it.
      this.context = new AbstractLabel.VisualCreator.LabelContext(this.owner);
      RenderGroup group = new RenderGroup();
      // The style visual is added first so that it sits at index 0, which is where updateNode
      // looks for it.
      group.addChild(this.owner.getStyle().getNodeStyleProvider().createGeometry(this.owner, this.owner.getStyle()).createNode(context));
      addLabels(this.owner, context, group);
      // Hands the group to Factory together with a callback that forwards to the group's
      // disposeChildren. updateNode repeats this registration after every update.
      Factory.fireValueEvent(context, group, guardedVisitor(group, AbstractLabel.VisualCreator.DISPOSE_CHILDREN));
      return group;
    }

    /**
     * guardedVisitor compares keys by reference, so only this exact instance routes to
     * disposeChildren.
     */
    static final Symbol DISPOSE_CHILDREN
        = Symbol.intern("com.yworks.yfiles.view.VisualGroup#DisposeChildren(com.yworks.yfiles.view.IRenderContext,com.yworks.yfiles.view.IVisual,boolean)");

    /**
     * Builds a three-argument callback bound to one group. Any other key still yields a callback,
     * but that callback throws IllegalArgumentException when it is invoked, not when it is built.
     */
    static Renderable guardedVisitor(RenderGroup thisArg, Symbol guardKey)
    {

      return (ctx, vis, dispose) -> {
        if ((guardKey == AbstractLabel.VisualCreator.DISPOSE_CHILDREN)) {
          return thisArg.disposeChildren(ctx, vis, dispose);
        }
        throw new IllegalArgumentException();

      };
    }

    @Override
    public final Painter updateNode(RenderContext context, Painter oldVisual)
    {

      // Anything that is not a RenderGroup, including null, is ignored and a new group is built by
      // createNode.
      RenderGroup group = oldVisual instanceof RenderGroup ? (RenderGroup) oldVisual : null;
      if (group == null) {
        return this.createNode(context);
      }
      else {
        // update style
        Painter oldStyleVis = group.getChildren().get(0);
        Painter newStyleVis = this.owner.getStyle().getNodeStyleProvider().createGeometry(this.owner, this.owner.getStyle()).updateNode(context, oldStyleVis);
        // Factory is told about the old style visual only when the style's brush returns a
        // different instance. An in-place update keeps the same object.
        if ((newStyleVis != oldStyleVis)) {
          group.getChildren().set(0, newStyleVis);
          Factory.fireNodeEvent(context, oldStyleVis);
        }

        addChildLabels(this.owner, context, group);
        Factory.fireValueEvent(context, group, guardedVisitor(group, AbstractLabel.VisualCreator.DISPOSE_CHILDREN));
        return group;
      }

    }

    private void addLabels(AbstractLabel model, RenderContext context, RenderGroup group)
    {

      for (Binding child : model.getItems()) {
        addLabel(child, context, group);
      }

    }

    private void addLabel(Binding item, RenderContext context, RenderGroup group)
    {

      // A label whose layout parameter rejects it is wrapped in a DelegatingLabel that reports the
      // current LabelContext as its owner. Labels that are accepted are rendered as they are.
      group.addChild(createLabelVisual(!item.getLayoutParameter().accepts(item) ? new AbstractLabel.VisualCreator.DelegatingLabel(this.context, item) : item, context));
    }

    private void addChildLabels(AbstractLabel labelModel, RenderContext context, RenderGroup group)
    {

      // Starts at 1 to skip the style visual held at index 0.
      int index = 1;
      List<Painter> children = group.getChildren();
      for (Binding label : labelModel.getItems()) {
        this.addLabelAt(!label.getLayoutParameter().accepts(label) ? new AbstractLabel.VisualCreator.DelegatingLabel(this.context, label) : label, context, children, index);
        index++;
      }

      // Removes surplus visuals from the end when there are fewer labels than before. For example,
      // with 2 labels the index ends at 3, so a group of 5 children loses its last two and keeps
      // 3.
      while (index < children.size()) {
        Painter visual = children.get(children.size() - 1);
        children.remove(visual);
        Factory.fireNodeEvent(context, visual);
      }

    }

    private static Painter createLabelVisual(Binding label, RenderContext ctx)
    {

      // The visual comes from the brush that the label style's getArrowHead provider creates for
      // this label, with the label's own style passed back in.
      return label.getStyle().getArrowHead().createEditor(label, label.getStyle()).createNode(ctx);
    }

    /**
     * Updates the visual at index in place, and stores a replacement only when the brush returns a
     * new instance. Otherwise it appends. Indices arrive in increasing order starting at 1, so an
     * append happens exactly when index equals the list size.
     */
    private void addLabelAt(Binding label, RenderContext ctx, List<Painter> children, int index)
    {

      Brush template = label.getStyle().getArrowHead().createEditor(label, label.getStyle());
      if (index < children.size()) {
        Painter oldVis = children.get(index);
        Painter newVis = template.updateNode(ctx, oldVis);
        if (oldVis != newVis) {
          children.set(index, newVis);
        }

      }
      else {
        children.add(template.createNode(ctx));
      }
    }

    /**
     * Wraps a label whose model parameter does not support it directly.
     * It reports a different owner; in every other aspect it delegates to the wrapped label.
     */
    private static class DelegatingLabel implements Binding {

      private final ItemCollectionProvider owner;
      private final Binding label;

      public DelegatingLabel(ItemCollectionProvider owner, Binding label)
      {

        this.owner = owner;
        this.label = label;
      }

      @Override
      public final <TLookup> TLookup lookup(Class<TLookup> type)
      {

        return this.label.lookup(type);
      }

      @Override
      public final Object getValue()
      {

        return this.label.getValue();
      }

      @Override
      public final void setValue(Object value)
      {

        // Writes pass through, so setting the value on a wrapper changes the wrapped label.
        this.label.setValue(value);
      }

      @Override
      public final NodeView getStyle()
      {

        return this.label.getStyle();
      }

      @Nonnull
      @Override
      public final SizeD getPreferredSize()
      {

        return this.label.getPreferredSize();
      }

      @Override
      public final ItemCollectionProvider getOwner()
      {

        return this.owner;
      }

      @Override
      public final String getName()
      {

        return this.label.getName();
      }

      @Override
      public final Appearance getLayoutParameter()
      {

        return this.label.getLayoutParameter();
      }

    }

    /**
     * Stand-in node that gives the label styles access to the owning label node and its labels.
     */
    private static class LabelContext implements Node2 {

      private final AbstractLabel owner;

      public LabelContext(AbstractLabel owner)
      {

        this.owner = owner;
      }

      @Override
      public final <TLookup> TLookup lookup(Class<TLookup> type)
      {

        // isAssignableFrom matches LabelNode and its subtypes, returning the owner. Node2 returns
        // this context, GraphContext returns the owner's tree-derived context, and every other
        // type falls through to the owner's lookup.
        if (LabelNode.class.isAssignableFrom(type)) {
          return (TLookup) this.owner;
        }
        else if (type == Node2.class) {
          return (TLookup) this;
        }
        else if (type == GraphContext.class) {
          return (TLookup) this.owner.getLookup();
        }

        return this.owner.lookup(type);
      }

      @Override
      public final Object getValue()
      {

        return this.owner.getValue();
      }

      /**
       * Writes are ignored, while getValue reads the owner's tag, so the tag can't be changed
       * through this context.
       */
      @Override
      public final void setValue(Object value)
      {

      }

      @Override
      public final ListEnumerable<Endpoint2> getBindings()
      {

        return ListEnumerable.EMPTY;
      }

      @Override
      public final ListEnumerable<Binding> getItems()
      {

        // Wraps the labels again on every call, so each call returns new DelegatingLabel instances
        // whose owner is this context rather than the owner label.
        return this.wrapLabels(this.owner.getItems());
      }

      private ListEnumerable<Binding> wrapLabels(ListEnumerable<Binding> orig)
      {

        List<Binding> wrappers = new ArrayList<Binding>(orig.size());
        for (Binding label : orig) {
          wrappers.add(new AbstractLabel.VisualCreator.DelegatingLabel(this, label));
        }

        return new ListHolder<>(wrappers);
      }

      @Override
      public final PointView getPointView()
      {

        // Goes through the owner's getInsets, so reading this may trigger the stamp check and an
        // invalidation.
        return this.owner.getInsets();
      }

      @Override
      public final NodeStyle getNodeStyle()
      {

        return VoidNodeStyle2.INSTANCE;
      }

    }

  }

  /**
   * Creates a deep copy of this instance.
   */
  @Override
  public AbstractLabel clone()
      
  {

    // Style and tags are converted through the Transformer. Layout insets are assigned as
    // the same reference. Child labels are recreated on the clone through its LabelBinder.
    try {
      Transformer conversionContext = Lookup.lookup(Transformer.class, this);
      // super.clone copies all fields shallowly, including children, visualCreator and properties.
      // The assignments below replace the fields that must not be shared with the original.
      AbstractLabel clone = (AbstractLabel) super.clone();
      clone.setStyle(conversionContext.applyOffset(this.getStyle(), this));
      clone.setValue(conversionContext.applyModifier(this.getValue(), this));
      clone.setLayout(this.getLayout());
      // The clone starts with an empty list. The loop below fills it through the binder rather
      // than sharing the original's label objects.
      clone.children = new ArrayList<>();
      // The copied creator still points at the original owner. Clearing it makes getVisualCreator
      // build a new one for the clone on demand.
      clone.visualCreator = null;
      LabelBinder binder = Lookup.lookup(LabelBinder.class, clone);
      for (Binding child : this.getItems()) {
        // Each child is recreated from its converted layout parameter, style and tag. Its name and
        // preferred size are passed unchanged.
        binder.createLabel(conversionContext.applyStyle(child.getLayoutParameter(), child), conversionContext.applyLayout(child.getStyle(), child), child.getName(), child.getPreferredSize(), conversionContext.applyValue(child.getValue(), child));
      }

      // A new Accumulator is constructed from the original's box, so the clone doesn't hold the
      // same instance.
      clone.properties = new Accumulator(this.properties);
      return clone;
    }
    catch (CloneNotSupportedException e) {
      // super.clone throws this only when Cloneable is absent. AbstractLabel declares Cloneable,
      // so this branch is not reached.
      throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
    }

  }

  protected LabelNode cloneIfCloneable(LabelNode element)
  {

    // Elements that are not Copyable are returned as the same shared instance.
    return element instanceof Copyable ? (LabelNode) ((Copyable) element).clone() : element;
  }

  private Object tag;

  @Override
  public final Object getValue()
  {

    return this.tag;
  }

  @Override
  public final void setValue(Object value)
  {

    this.tag = value;
  }

  /**
   * Returned by getInsets and rebuilt by clone. It is protected so that subclasses can fill it or
   * reset it in invalidate.
   */
  protected Box properties = new Accumulator();

  @Override
  public final ListEnumerable<Binding> getItems()
  {

    return new ListHolder<>(new ArrayList<>(this.children));
  }

  /**
   * Creates BoundLabel children for one owner and writes straight into the owner's private list.
   * Each setter returns early when the value already matches, and otherwise rejects labels that
   * are not a BoundLabel.
   */
  static final class LabelFactory implements LabelBinder {

    private final AbstractLabel owner;

    public LabelFactory(AbstractLabel owner)
    {

      this.owner = owner;
    }

    @Override
    public final Binding createLabel(
        Appearance layoutParameter, NodeView style, String text, @Nonnull SizeD preferredSize, Object tag)
    {
      try {
        AbstractLabel.LabelFactory.BoundLabel result = new AbstractLabel.LabelFactory.BoundLabel(this.owner, layoutParameter, text);
        result.setStyle(style);
        result.setValue(tag);
        result.setLayout(preferredSize);
        // The label is fully configured before accepts sees it. When it is rejected, the exception
        // leaves the children list unchanged.
        if (!layoutParameter.accepts(result)) {
          throw Errors.invalidArgument("The parameter does not support this kind of label.", "layoutParameter");
        }

        this.owner.children.add(result);
        return result;
      }
      catch (IllegalArgumentException e) {
        throw e;
      }

    }

    @Override
    public final void bindLabel(Binding label)
    {
      try {
        // Only a BoundLabel can be bound. Its owner is repointed before it is appended, and no
        // membership check is made, so a label that is already present is appended again.
        AbstractLabel.LabelFactory.BoundLabel boundLabel = label instanceof AbstractLabel.LabelFactory.BoundLabel ? (AbstractLabel.LabelFactory.BoundLabel) label : null;
        if (boundLabel == null) {
          throw new IllegalArgumentException("Invalid label type");
        }

        boundLabel.setOwner(this.owner);
        this.owner.children.add(label);
      }
      catch (IllegalArgumentException e) {
        throw e;
      }

    }

    @Override
    public final void unbindLabel(Binding node)
    {
      try {
        // Any label is removed from the list, but only a BoundLabel also has its owner set to
        // null. Removing a label that is not in the list changes nothing.
        AbstractLabel.LabelFactory.BoundLabel boundLabel = node instanceof AbstractLabel.LabelFactory.BoundLabel ? (AbstractLabel.LabelFactory.BoundLabel) node : null;
        if (boundLabel != null) {
          boundLabel.setOwner(null);
        }

        this.owner.children.remove(node);
      }
      catch (IllegalArgumentException e) {
        throw e;
      }

    }

    @Override
    public final void setPreferredSize(Binding node, @Nonnull SizeD size)
    {
      try {
        // Equal sizes return before the type check, so passing an unchanged size succeeds even for
        // a label that is not a BoundLabel.
        if (SizeD.areEqual(size, node.getPreferredSize())) {
          return;
        }

        AbstractLabel.LabelFactory.BoundLabel boundLabel = node instanceof AbstractLabel.LabelFactory.BoundLabel ? (AbstractLabel.LabelFactory.BoundLabel) node : null;
        if (boundLabel == null) {
          throw new IllegalStateException("Cannot set the preferred size of a label that is not bound to a table item.");
        }

        boundLabel.setLayout(size);
      }
      catch (IllegalArgumentException e) {
        throw e;
      }

    }

    @Override
    public final void setText(Binding node, String text)
    {
      try {
        // An unchanged text returns early for any label type, including one that is not a
        // BoundLabel.
        if (Strings.equal(text, node.getName())) {
          return;
        }

        AbstractLabel.LabelFactory.BoundLabel boundLabel = node instanceof AbstractLabel.LabelFactory.BoundLabel ? (AbstractLabel.LabelFactory.BoundLabel) node : null;
        if (boundLabel == null) {
          throw new IllegalStateException("Cannot set the text of a label that is not bound to a table item.");
        }

        boundLabel.setLabel(text);
      }
      catch (IllegalArgumentException e) {
        throw e;
      }

    }

    @Override
    public final void setModelParameter(Binding node, Appearance layoutParameter)
    {
      try {
        // This compares by reference, so an equal but distinct parameter object still goes on to
        // the type check and the update.
        if (layoutParameter == node.getLayoutParameter()) {
          return;
        }

        AbstractLabel.LabelFactory.BoundLabel boundLabel = node instanceof AbstractLabel.LabelFactory.BoundLabel ? (AbstractLabel.LabelFactory.BoundLabel) node : null;
        if (boundLabel == null) {
          throw new IllegalStateException("Cannot set the model parameter of a label that is not bound to a table item.");
        }

        boundLabel.setLayoutParameter(layoutParameter);
      }
      catch (IllegalArgumentException e) {
        throw e;
      }

    }

    @Override
    public final void setStyle(Binding node, NodeView style)
    {
      try {
        if (style == node.getLayoutParameter()) {
          return;
        }

        AbstractLabel.LabelFactory.BoundLabel boundLabel = node instanceof AbstractLabel.LabelFactory.BoundLabel ? (AbstractLabel.LabelFactory.BoundLabel) node : null;
        if (boundLabel == null) {
          throw new IllegalStateException("Cannot set the style of a label that is not bound to a table item.");
        }

        boundLabel.setStyle(style);
      }
      catch (IllegalArgumentException e) {
        throw e;
      }

    }

    @Override
    public final void setTag(Binding node, Object tag)
    {
      try {
        // This compares by reference, so passing the current tag instance is a no-op for any label
        // type.
        if (tag == node.getValue()) {
          return;
        }

        AbstractLabel.LabelFactory.BoundLabel boundLabel = node instanceof AbstractLabel.LabelFactory.BoundLabel ? (AbstractLabel.LabelFactory.BoundLabel) node : null;
        if (boundLabel == null) {
          throw new IllegalStateException("Cannot set the tag of a label that is not bound to a table item.");
        }

        boundLabel.setValue(tag);
      }
      catch (IllegalArgumentException e) {
        throw e;
      }

    }

    private static class BoundLabel extends LabelVisual implements ShapeNodeData.CapabilityProvider {

      public BoundLabel(ItemCollectionProvider owner, @Nonnull Appearance layoutParameter, String text)
      {

        super(owner, text, layoutParameter);
      }

      @Override
      public <TLookup> TLookup lookup(Class<TLookup> type)
      {

        ItemCollectionProvider provider = this.getOwner();
        AbstractLabel element = provider instanceof AbstractLabel ? (AbstractLabel) provider : null;
        GraphContext graphContext;
        ShapeNodeData data = element != null ? (graphContext = element.getLookup()) instanceof ShapeNodeData ? (ShapeNodeData) graphContext : null : null;
        // When the owner is an AbstractLabel whose graph context is a ShapeNodeData, the lookup
        // goes to that data with this label as the item. Otherwise, including after unbinding when
        // the owner is null, the inherited lookup answers.
        return data != null ? (TLookup) data.lookup(this, type) : super.lookup(type);
      }

      @Override
      public final Object getCapability(Class type)
      {

        // ViewItemMarker, Highlighter and ViewportListener always resolve to null here. Any other type
        // goes to the inherited lookup, not the ShapeNodeData path.
        if (type == PolicyFactory.class) {
          // Each request creates a new policy factory for this label.
          return new LabelPolicyFactory(this);
        }
        else if (type == ViewItemMarker.class) {
          return null;
        }
        else if (type == Highlighter.class) {
          return null;
        }
        else if (type == ViewportListener.class) {
          return null;
        }

        return super.lookup(type);
      }

    }

  }

}
