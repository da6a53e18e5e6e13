/*
 * Lets an undo step capture and restore an endpoint's location. convert reads the location via
 * ControlFlags.getPortLocation, matches compares two AnchorLocations exactly, and assign writes x
 * and y back.
 */
package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.Interactive;

class ItemCloneHandler implements ValueMapper {
  static final ValueMapper INSTANCE = new ItemCloneHandler();

  @Override
  public final Object convert(Object value) {
    return ControlFlags.getPortLocation((Endpoint2)value);
  }

  @Override
  public final void assign(Object value, Object originalValue) {
    Endpoint2 endpoint = (Endpoint2)value;
    AnchorLocation anchor = (AnchorLocation)originalValue;
    Interactive support = endpoint.lookup(Interactive.class);
    // An endpoint without an Interactive lookup is left unchanged.
    if (support != null) {
      support.setX(anchor.getX());
      support.setY(anchor.getY());
    }
  }

  @Override
  public final boolean matches(Object value, Object originalValue) {
    AnchorLocation anchor1 = (AnchorLocation)value;
    AnchorLocation anchor2 = (AnchorLocation)originalValue;
    // This is an exact double comparison, so even a 1e-9 shift counts as a change.
    return anchor1.getX() == anchor2.getX() && anchor1.getY() == anchor2.getY();
  }
}
