/*
 * Maps a port-and-index key to the location of one bend in the edge state the sheet holds for that
 * port, and writes locations back through the sheet.
 */
package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.Point;

import java.util.Objects;

final class ValueBinding implements ValueMapper
{
  private final FoldingManager sheet;

  public ValueBinding( FoldingManager sheet )
  {
    this.sheet = sheet;
  }

  @Override
  public final Object convert( Object from )
  {
    PortIndexKey moniker = (PortIndexKey)from;
    // The edge state the key refers to must still be held in the sheet, otherwise there is no
    // value.
    ViewState  mds  = sheet.stateOf( moniker.port );
    if (mds == null) return null;
    RenderState polyDrawable = null;
    // An index past the end yields a NaN point rather than an error; with two bends, index 2 gives
    // (NaN, NaN).
    if (mds.getBends().size() <= moniker.index) return new Point( Double.NaN, Double.NaN );
    AnchorLocation pt = (polyDrawable = mds.getBends().getAt( moniker.index )).getLocation();
    return new Point( pt.getX(), pt.getY() );
  }

  @Override
  public final void assign( Object toForward, Object byValue )
  {
    PortIndexKey moniker = (PortIndexKey)toForward;
    if (sheet.stateOf( moniker.port ) == null) return;
    Point pt = (Point)byValue;
    // A NaN point, which convert returns for a missing bend, is never written back, and neither is
    // an index at or past the bend count.
    if (!Double.isNaN(pt.x) && !Double.isNaN(pt.y) && sheet.stateOf( moniker.port ).getBends()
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
