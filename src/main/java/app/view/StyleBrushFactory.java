/*
 * Builds a brush, geometry, handler or hit tester for an item by casting the source to Endpoint2
 * and asking the shape of its ShapeHolder style to create it, passing both the item and the style.
 */
package app.view;

import app.binding.Endpoint2;
import app.graph.style.node.ShapeHolder;
import app.view.input.HitTester2;

/**
 * Factory that delegates every creation to the shape
 * of the style of the source item
 */
class StyleBrushFactory implements BrushFactory {

    @Override
    public final Brush wrapBrush (Object source) {
        // This cast throws ClassCastException for any source that is not an Endpoint2, and the
        // other three factory methods cast the same way.
        Endpoint2 item = (Endpoint2)source;
        ShapeHolder style = item.getStyle();
        return style.getShape().createBrush(item, style);
    }


    @Override
    public boolean accepts (Viewport viewport, CanvasObject item) {
        return true;
    }


    @Override
    public final Geometry2 createGradient (Object source) {
        Endpoint2 item = (Endpoint2)source;
        ShapeHolder style = item.getStyle();
        return style.getShape().createGeometry(item, style);
    }

    @Override
    public final Handler createPattern (Object source) {
        Endpoint2 item = (Endpoint2)source;
        ShapeHolder style = item.getStyle();
        return style.getShape().createHandler(item, style);
    }

    @Override
    public final HitTester2 createTexture (Object source) {
        Endpoint2 item = (Endpoint2)source;
        ShapeHolder style = item.getStyle();
        return style.getShape().createHitTester(item, style);
    }


}
