package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.Point;

import java.util.Objects;

final class ValueBinding implements ValueMapper
{
  private final Delegate sheet;

  public ValueBinding( Delegate sheet )
  {
    this.sheet = sheet;
  }

  @Override
  public final Object convert( Object from )
  {
    PortIndexKey moniker = (PortIndexKey)from;
    // The owner must be an EditableItem held in the sheet, otherwise there is no value. An owner
    // of another type fails the cast.
    if (sheet.items.contains((EditableItem)moniker.port.getOwner() ) == false) return null;
    ViewState  mds  = sheet.getViewState( moniker.port );
    RenderState polyDrawable = null;
    // An index past the last bend yields a NaN point, not an exception.
    if (mds.getBends().size() <= moniker.index) return new Point( Double.NaN, Double.NaN );
    AnchorLocation pt = (polyDrawable = mds.getBends().getAt( moniker.index )).getLocation();
    return new Point( pt.getX(), pt.getY() );
  }

  @Override
  public final void assign( Object toForward, Object byValue )
  {
    PortIndexKey moniker = (PortIndexKey)toForward;
    if (sheet.items.contains((EditableItem)moniker.port.getOwner() ) == false) return;
    Point pt = (Point)byValue;
    // A NaN point or an index past the last bend is ignored, so the NaN value returned by convert
    // can be assigned back harmlessly.
    if (!Double.isNaN(pt.x) && !Double.isNaN(pt.y) && sheet.getViewState( moniker.port ).getBends()
                                                                        .size() > moniker.index) {
      sheet.setBendLocation( moniker, pt, false );
    }
  }

  @Override
  public final boolean matches( Object a, Object b )
  {
    return Objects.equals( a, b );
  }
}
