/*
 * Represents a port-like endpoint item: its location parameter, a shape style that starts as a new
 * ShapeNodeStyle2, child bindings that start empty, an optional owner and a user value. lookup
 * asks the parent lookup first and supplies fallbacks for four interfaces. updateBounds moves the
 * item, either through its Interactive view or by asking the location model for the parameter
 * closest to the new point.
 */
package app.binding;

import app.diagram.ports.location.Overlay;
import app.geometry.AnchorLocation;
import app.geometry.Interactive;
import app.geometry.Point;
import app.graph.labeling.PathPropertiesFactory;
import app.graph.style.node.ShapeNodeStyle2;
import app.graph.style.node.ShapeHolder;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.Symbol;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@app.properties.Binding(mapper = PathPropertiesFactory.class)
public class Segment implements Endpoint2
{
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

  private Overlay nodeLayout;
  /**
   * Filled lazily by lookup with a NodePositionAdapter, then reused for later AnchorLocation
   * requests.
   */
  private AnchorLocation lookupCache;
  private ListEnumerable<Binding> styleMap;
  static final Symbol lookupKey = Symbol.intern("com.yworks.yfiles.graph.IContextLookup#Lookup(java.lang.Object,java.lang.Class)");
  private ShapeHolder layoutParameter;
  private Endpoint ownerItem;
  private Object userTag;
  private Lookup parentLookup;

  /**
   * Returns the field named layoutParameter, which holds the style.
   */
  @Override
  public final ShapeHolder getStyle()
  {
    return layoutParameter;
  }

  public final void setLayoutParameter(ShapeHolder layoutParameter)
  {
    this.layoutParameter = layoutParameter;
  }

  @Override
  public final Overlay getLocationParameter()
  {
    return nodeLayout;
  }

  public final void setNodeLayout(Overlay nodeLayout)
  {
    if (null == nodeLayout)
      throw Errors.nullArgument();
    this.nodeLayout = nodeLayout;
  }

  @Override
  public final Endpoint getOwner()
  {
    return ownerItem;
  }

  public final void setOwnerItem(Endpoint ownerItem)
  {
    this.ownerItem = ownerItem;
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

  @Override
  public final ListEnumerable<Binding> getItems()
  {
    return styleMap;
  }

  public final void setStyleMap(ListEnumerable<Binding> styleMap)
  {
    if (null == styleMap)
      throw Errors.nullArgument();
    this.styleMap = styleMap;
  }
  
  public Segment(@Nullable Endpoint endpoint, @Nonnull Overlay nodeLayout){
    // The parent lookup wraps the endpoint resolver through guardLookup with lookupKey, so that
    // resolver is the one consulted.
    setParentLookup( new ObjectLookup(guardLookup(DefaultGraphContext.endpointResolver(), lookupKey), this) );
    setNodeLayout(nodeLayout);
    setOwnerItem(endpoint);
    setLayoutParameter(new ShapeNodeStyle2());
    setStyleMap(ListEnumerable.EMPTY);
  }

  @Override
  public <TLookup> TLookup lookup(Class<TLookup> type){
    TLookup result = ControlFlags.getGuardToken() == null
                      ? (getParentLookup() == null
                         ? ( type.isInstance(this) ? (TLookup )this : (TLookup )null)
                         : getParentLookup().lookup(type))
                      : getParentLookup().lookup(type);
      // Fallbacks apply only when the parent gave null: UserObjectHolder yields this, and
      // ValueMapper yields the shared ItemCloneHandler instance.
      if(result == null && type == UserObjectHolder.class){
        result = (TLookup)this;
      }else if(result == null && type == ValueMapper.class){
      result = (TLookup) ItemCloneHandler.INSTANCE;
      }else if(result == null && type == Interactive.class){
        // The Interactive comes from the alignment the location model reports for this item and
        // its current parameter, so it changes when nodeLayout is replaced.
        TLookup dataProviderResult = this.nodeLayout.getModel()
                              .getAlignment( this, this.nodeLayout  )
                              .lookup(type);
        result = dataProviderResult != null ? dataProviderResult : null;
      }else if(result == null && type == AnchorLocation.class){
        // Returns at once; the first call creates and stores the adapter, and later calls return
        // that same instance.
        return (TLookup)(lookupCache !=null ? lookupCache
                  :(lookupCache= new NodePositionAdapter(this)) );
      }
    return result;
  }
  
  /**
   * Example: with no guard token and an Interactive found, only X and Y are set to the point. If
   * none is found, or a guard token is set, an owned item replaces nodeLayout with the model's
   * closest parameter to bounds. An unowned item without an Interactive is left unchanged.
   */
  public final void updateBounds(@Nonnull Point bounds){
    String sentinel = ControlFlags.getGuardToken();
    Interactive interactive = this.lookup(Interactive.class);
    if(interactive!=null){
      interactive.setX(bounds.x);
      interactive.setY(bounds.y);
      if(sentinel == null) return;
    }
    if(this.getOwner()!=null)
      this.nodeLayout = this.nodeLayout.getModel()
                          .findClosestParameter( this.getOwner(), bounds );
  
  }

  @Nullable
  public final Lookup getParentLookup() {
    return parentLookup;
  }

  public final void setParentLookup(@Nullable Lookup parentLookup) {
    this.parentLookup = parentLookup;
  }
}
