/*
 * ValueMapper for node bounds, shared through INSTANCE. convert reads a Node2's PointView into a
 * new Accumulator holding its x, y, width and height. matches compares two PointViews field by
 * field with exact equality. assign writes a PointView's four values into a LinkedNode through
 * setBounds.
 */
package app.binding;

import app.geometry.Accumulator;
import app.geometry.PointView;

class PointCopier implements ValueMapper {
    static final ValueMapper INSTANCE = new PointCopier();

    /**
     * The argument must be a Node2, while matches expects PointViews and assign a LinkedNode; any
     * other type fails with ClassCastException.
     */
    @Override
    public final Object convert(Object point) {
        PointView layout = ((Node2)point).getPointView();
        return new Accumulator(layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight());
    }

    @Override
    public final boolean matches(Object point1, Object point2) {
        return ((PointView)point1).getX() == ((PointView)point2).getX()
                && ((PointView)point1).getY() == ((PointView)point2).getY()
                && ((PointView)point1).getWidth() == ((PointView)point2).getWidth()
                && ((PointView)point1).getHeight() == ((PointView)point2).getHeight();
    }

    @Override
    public final void assign(Object point, Object geometry) {
        ((NodeStructure.LinkedNode) point).setBounds(((PointView) geometry).getX(), ((PointView) geometry).getY(), ((PointView) geometry).getWidth(), ((PointView) geometry).getHeight());
    }
}
