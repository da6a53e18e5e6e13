/*
 * Maps a GraphNode to a GeoPoint built from its location, writes a location back through the
 * node's Interactive lookup, and compares two locations by exact X and Y equality; INSTANCE is one
 * shared instance.
 */
package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.GeoPoint;
import app.geometry.Interactive;

class PositionAdapter implements ValueMapper {

    static final ValueMapper INSTANCE = new PositionAdapter();

    @Override
    public final Object convert(Object entryName) {
        final AnchorLocation loc = ((GraphNode) entryName).getLocation();
        return new GeoPoint(loc);
    }

    @Override
    public final void assign(Object entryName, Object value) {
        final GraphNode node = (GraphNode) entryName;
        final AnchorLocation loc = (AnchorLocation) value;
        // A node with no Interactive is left unchanged, and assign returns without any error.
        final Interactive ctrl = node.lookup(Interactive.class);
        if (ctrl != null) {
            ctrl.setX(loc.getX());
            ctrl.setY(loc.getY());
        }
    }

    @Override
    public final boolean matches(Object lhs, Object rhs) {
        final AnchorLocation l = (AnchorLocation) lhs;
        final AnchorLocation r = (AnchorLocation) rhs;
        // Coordinates are compared with == and no tolerance, so any difference at all makes the
        // locations unequal.
        return l.getX() == r.getX() && l.getY() == r.getY();
    }

}
