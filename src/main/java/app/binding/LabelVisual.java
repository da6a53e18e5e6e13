/*
 * Holds the state of a label-like binding item: name, style, layout parameter, owner, user value
 * and preferred size. The constructor installs a parent lookup wrapping the default resolver, then
 * fills the required fields, starting with a void style and a 40 by 40 size. refreshStyle later
 * replaces that size with one measured by the style. lookup defers to the parent where one is set
 * and falls back to this object for UserObjectHolder.
 */
package app.binding;

import app.geometry.SizeD;
import app.graph.labeling.SegmentPropertiesFactory;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.graph.style.node.VoidLabelStyle;
import app.util.Errors;
import app.util.Symbol;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@app.properties.Binding(mapper = SegmentPropertiesFactory.class)
public class LabelVisual implements Binding
{
  /**
   * Returns a resolver that forwards to delegate only when key is the same object as lookupKey and
   * otherwise throws IllegalArgumentException; an IllegalArgumentException from the delegate is
   * rethrown unchanged. The constructor passes lookupKey itself, so the delegate is reached.
   */
  static StyleDescriptor guardLookup(final StyleDescriptor delegate, final Symbol key)
  {
    return new StyleDescriptor() {
      @Override
      public Object resolve(Object context, Class type) {
        try {
          if(key == lookupKey)
            return delegate.resolve(context, type);
        } catch (IllegalArgumentException ex) {
          throw rethrow(ex);
        }
        throw new IllegalArgumentException();
      }
      private static IllegalArgumentException rethrow(IllegalArgumentException ex) {
        return ex;
      }
    };
  }

  private NodeView style;
  private Appearance layoutParameter;
  private String label;
  static final Symbol lookupKey = Symbol.intern("com.yworks.yfiles.graph.IContextLookup#Lookup(java.lang.Object,java.lang.Class)");
  private ItemCollectionProvider owner;
  private Object userTag;
  private Lookup parentLookup;
  /**
   * The constructor replaces this default with a 40 by 40 size.
   */
  private SizeD layout = new SizeD();

  @Override
  public final Appearance getLayoutParameter()
  {
    return layoutParameter;
  }

  /**
   * Rejects null, reporting the argument as value; setLabel and setStyle also reject null.
   */
  public final void setLayoutParameter(Appearance layoutParameter)
  {
    if (null == layoutParameter)
      throw Errors.nullNamed("value");
    this.layoutParameter = layoutParameter;
  }

  @Override
  public final String getName()
  {
    return label;
  }

  public final void setLabel(String label)
  {
    if (null == label)
      throw Errors.nullArgument();
    this.label = label;
  }

  @Override
  public final NodeView getStyle()
  {
    return style;
  }

  public final void setStyle(NodeView style)
  {
    if (null == style)
      throw Errors.nullArgument();
    this.style = style;
  }

  @Override
  public final ItemCollectionProvider getOwner()
  {
    return owner;
  }

  public final void setOwner(ItemCollectionProvider owner)
  {
    this.owner = owner;
  }

  @Nonnull
  @Override
  public final SizeD getPreferredSize()
  {
    return layout;
  }

  public final void setLayout(@Nonnull SizeD layout)
  {
    this.layout = layout;
  }

  @Override
  public final Object getValue()
  {
    return userTag;
  }

  @Override
  public final void setValue(Object userTag)
  {
    this.userTag = userTag;
  }
  
  public LabelVisual(@Nullable ItemCollectionProvider owner, @Nonnull String label,
                     @Nonnull Appearance layoutParameter){
    // The ObjectLookup pairs the guarded default resolver with this item.
    setParentLookup( new ObjectLookup(guardLookup(DefaultGraphContext.resolver(), lookupKey), this) );
    setLayoutParameter(layoutParameter);
    setLabel( label );
    setStyle( VoidLabelStyle.INSTANCE );
    
    setOwner(owner);
    setLayout( new SizeD(40D, 40D));
  }
  
  /**
   * The size comes from the measure of the style's arrow head object, given this label and its
   * style; the constructor guarantees a style is set.
   */
  public void refreshStyle(){
    SizeD size = this.style.getArrowHead().measure(this, this.style);
    // use the size measured by the style
    setLayout(size);
  }

  @Override
  public <TLookup> TLookup lookup(Class<TLookup> type){
    // With no guard token and no parent, the result is this when it is an instance of type, else
    // null; otherwise the parent answers.
    TLookup result = ControlFlags.getGuardToken() == null
                      ? (getParentLookup() == null
                         ? ( type.isInstance(this) ? (TLookup )this : (TLookup )null)
                         : getParentLookup().lookup(type))
                      : getParentLookup().lookup(type);
      // When the answer is null for UserObjectHolder, it is replaced by this, so this item acts as
      // its own holder.
      if(result == null && type == UserObjectHolder.class){
        result = (TLookup)this;
      }
      
    return result;
  }

  @Nullable
  public final Lookup getParentLookup() {
    return parentLookup;
  }

  public final void setParentLookup(@Nullable Lookup parentLookup) {
    this.parentLookup = parentLookup;
  }
}
