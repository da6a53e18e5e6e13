/*
 * Paints a Swing component that serves as an item's template inside the canvas. It keeps the
 * component's client properties in step with the item's tag, the style tag and the selection,
 * highlight and focus state. One of the two update methods must run before paint, because they set
 * the transform and size that paint reads. paint places the component through the canvas's
 * component host, and disposeFromCanvas removes it from that host. When the render mode changed,
 * disposeFromCanvas also disposes the component through the template renderer.
 */
package app.graph.style.node;

import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.binding.EditableItem;
import app.view.Canvas;
import app.view.ElementModel;
import app.view.CanvasLike;
import app.view.HighlightIndicatorManager;
import app.view.Painter;
import app.view.RenderContext;
import app.view.TemplateComponentHost;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

class TemplateStyleRenderer implements Painter {
    private Guard.ShadowHolder templateRenderer;
    private JComponent component;
    private EditableItem userTag;
    private AffineTransform transform;
    private SizeD size;

    TemplateStyleRenderer(Guard.ShadowHolder renderer, JComponent comp, EditableItem tag) {
        this.templateRenderer = renderer;
        this.component = comp;
        this.userTag = tag;
        // The item itself is stored on the component once, under the item key, when the renderer
        // is constructed.
        comp.putClientProperty("com.yworks.yfiles.drawing.AbstractTemplateStyle.ITEM_KEY", tag);
    }

    @Override
    public void paint(RenderContext context, Graphics2D ga) {
        AffineTransform old = ga.getTransform();

        try {
            ga.transform(this.transform);
            Canvas canvas = context.getCanvas();
            Point o = canvas.getViewPoint();
            // The transform's translation is taken relative to the view point and scaled by zoom
            // into pixels, truncated toward zero. For example, a translation x of 100, a view
            // point x of 20 and zoom 2 give dx=80 and x=160. The graphics is then shifted back by
            // that amount, so the host can place the component at (x, y).
            double dx = this.transform.getTranslateX() - o.getX();
            double dy = this.transform.getTranslateY() - o.getY();
            int x = (int)(dx * canvas.getZoom());
            int y = (int)(dy * canvas.getZoom());
            ga.translate(-x, -y);

            // The size is truncated to whole pixels. The component host lookup is dereferenced
            // directly.
            canvas.lookup(TemplateComponentHost.class).paintComponent(ga, component, x, y, (int)size.getWidth(), (int)size.getHeight());
        } finally {
            ga.setTransform(old);
        }

    }

    void updateFromPort(RenderContext context, PointView port, Guard renderer) {
        // This builds a translation-only transform from the port's position and takes the size
        // from its extent.
        this.transform = new AffineTransform();
        this.transform.translate(port.getX(), port.getY());
        this.size = Geometry.sizeOf(port);

        applyTemplateProperties(context, component, userTag, renderer);
    }

    void updateFromTransform(RenderContext context, AffineTransform transform, SizeD size, Guard renderer) {
        // The caller's transform object itself is stored, so later changes to it by the caller
        // affect painting.
        this.transform = transform;
        this.size = size;

        applyTemplateProperties(context, component, userTag, renderer);
    }

    static void applyTemplateProperties(RenderContext context, JComponent component, EditableItem userTag, Guard renderer) {
        // A null context is allowed; then only the user tag and style tag properties are set.
        Canvas c = context != null ? context.getCanvas() : null;

        component.putClientProperty("com.yworks.yfiles.drawing.AbstractTemplateStyle.USER_TAG_KEY", userTag.getValue());
        component.putClientProperty("com.yworks.yfiles.drawing.AbstractTemplateStyle.STYLE_TAG_KEY", renderer.getStyleTag());
        if (c != null) {
            /// Query Selection Model
            ElementModel sm = c.lookup(ElementModel.class);
            if (sm != null) {
                // Selection state is whether the canvas's ElementModel contains this item.
                component.putClientProperty("com.yworks.yfiles.drawing.AbstractTemplateStyle.IS_SELECTED_KEY", sm.contains(userTag));
            }

            HighlightIndicatorManager h = c.lookup(HighlightIndicatorManager.class);
            if (h != null) {
                // Highlight state is read from the highlight manager's own selection model.
                component.putClientProperty("com.yworks.yfiles.drawing.AbstractTemplateStyle.IS_HIGHLIGHTED_KEY", h.getSelectionModel().contains(userTag));
            }

            if (c instanceof CanvasLike) {
                // Focus is an identity comparison between the focused item and this item.
                component.putClientProperty("com.yworks.yfiles.drawing.AbstractTemplateStyle.IS_FOCUSED_KEY", ((CanvasLike) c).getFocusModel()
                        .getFocusedItem() == userTag);
            }
        }

    }

    void disposeFromCanvas(RenderContext context, boolean renderModeChanged) {
        // The template renderer disposes the component only when the render mode changed. Removal
        // from the host below happens whenever a canvas is present.
        if (renderModeChanged && this.templateRenderer != null) {
            this.templateRenderer.dispose(context, this.component);
        }

        Canvas canvas = context.getCanvas();
        if (canvas != null) {
            canvas.lookup(TemplateComponentHost.class).removeComponent(this.component);
        }

    }
}
