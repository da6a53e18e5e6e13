/*
 * A graph item anchored at an AnchorLocation, with an optional owner and free user data. Its
 * lookup first asks the parent lookup, which the constructor sets to an ObjectLookup over the
 * default descriptor. Only when that yields null does it fall back to the location itself, a
 * shared PositionAdapter for ValueMapper, or a SnapDragHandler for Handle.
 */
package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.Interactive;
import app.graph.labeling.PointModelFactory;
import app.properties.Binding;
import app.util.Errors;
import app.util.Symbol;
import app.view.input.Constraint;
import app.view.input.Handle;

import java.awt.Cursor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A graph item that is linked to a {@link AnchorLocation} instance.
 */
@Binding(
  mapper =  PointModelFactory.class
)
public class Link implements GraphNode {
  private AnchorLocation location;
  private Component2 owner;
  private java.lang.Object userData;
  private Lookup parentLookup;

  /**
   * Represents a static key for a lookup.
   */
  static final Symbol LOOKUP_KEY = Symbol.intern(
"com.yworks.yfiles.graph.IContextLookup#"
          + "Lookup(java.lang.Object,java.lang.Class)"
  );

  /**
   * The key is fixed when the descriptor is made, so a descriptor built with LOOKUP_KEY forwards
   * every resolve, while one built with any other key throws IllegalArgumentException on each
   * resolve.
   */
  static StyleDescriptor wrapLookup(final StyleDescriptor delegate, final Symbol key) {
    return new StyleDescriptor() {
      @Override
      public Object resolve(Object owner, Class type) {
        if (key == LOOKUP_KEY)
          return delegate.resolve(owner, type);
        throw new IllegalArgumentException();
      }
    };
  }

  public Link(@Nullable Component2 owner, @Nonnull AnchorLocation location) {
    // The parent lookup is set before owner and location, so the item answers lookups as soon as
    // it exists; setLocation rejects null, which keeps location non-null for getX and getY.
    setParentLookup(new ObjectLookup(wrapLookup(DefaultGraphContext.defaultDescriptor(), LOOKUP_KEY), this));

    setOwner(owner);
    setLocation(location);
  }

  @Override
  public final Component2 getOwner() {
    return owner;
  }
  public final void setOwner(Component2 value) { owner = value; }

  @Override
  public final AnchorLocation getLocation() {
    return location;
  }
  public final void setLocation(AnchorLocation value) {
    if(value == null) throw Errors.nullNamed("value");
    location = value;
  }

  public final double getX() {
    return location.getX();
  }

  public final double getY() {
    return location.getY();
  }

  @Override
  public final java.lang.Object getValue() {
    return userData;
  }

  @Override
  public final void setValue(java.lang.Object value) {
    userData = value;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    String flag = ControlFlags.getGuardToken();
    Object tmp;

    if(getParentLookup() == null) {
      tmp = type.isInstance(this) ? this : null;
      if(flag != null)
        tmp = getParentLookup().lookup(type);
    } else
      tmp = getParentLookup().lookup(type);

    if(tmp == null) {
      if(type.isInstance(location))
        return (TLookup) location;
      if(type == ValueMapper.class)
        return (TLookup) PositionAdapter.INSTANCE;
      // A Handle is built only when a nested lookup finds an Interactive, which may be the
      // location itself; it drags with the default cursor and Constraint.DEFAULT.
      if(type == Handle.class) {
        Interactive i = lookup(Interactive.class);
        if(i != null) {
          return (TLookup) new SnapDragHandler<>(
              Cursor.getDefaultCursor(),
              i,
              Constraint.DEFAULT,
              this
          );
        }
        return null;
      }
      return null;
    }

    return (TLookup) tmp;
  }

  @Nullable
  public final Lookup getParentLookup() { return parentLookup; }
  public final void setParentLookup(@Nullable Lookup value) {
    parentLookup = value;
  }
}
