/*
 * Checks that a ConnectedPointsGuide builds one painted child per point it is given, using a
 * canvas whose component holds a ViewportLimiter under the guide's key.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.PointView;
import app.view.Anchor;
import app.view.Canvas;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ViewportLimiter;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConnectedPointsGuideTest {

    @Test
    void theGuidePaintsASegmentForEachOfItsPoints() {
        final Anchor key = new Anchor("limiter");
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        // The limiter is stored as a client property under the same Anchor the guide gets, so the
        // guide can find it through the canvas component; route gives an empty painter and
        // routeFrom hands back the node unchanged.
        canvas.getCanvasComponent().putClientProperty(key, new ViewportLimiter() {
            @Override public Painter route(RenderContext context, Bounds node, Object tag) { return (c, g) -> { }; }
            @Override public Painter routeFrom(RenderContext context, Painter node, Bounds bounds, Object tag) { return node; }
        });
        // Three zero-height bounds spaced 20 apart along the horizontal axis serve as the three
        // points.
        final List<PointView> points = List.of(new Bounds(0, 0, 10, 0), new Bounds(20, 0, 10, 0), new Bounds(40, 0, 10, 0));
        final ConnectedPointsGuide guide = new ConnectedPointsGuide(1, new Point(10, 0), null, points, 10,
            Orientation.HORIZONTAL, key);
        final RenderContext context = canvas.createRenderContext();

        final RenderGroup group = (RenderGroup) guide.create(context).createNode(context);
        // The group's three children match the three points, one segment each.
        assertEquals(3, group.getChildren().size());
    }
}
