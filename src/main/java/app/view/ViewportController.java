/*
 * Holds a coordinate mode, a scroll margin and a NodeView model, and createStyle adds a
 * ViewportDragHandler tied to this controller for each Binding item. The handler copies the
 * binding's owner, name and style into a LabelVisual on reset; in prepare it loads the binding's
 * extent into an oriented rectangle, converts it to view coordinates unless world coordinates
 * apply, and grows it by the margin. The view model's arrow head builds the editor and handle from
 * that LabelVisual. Mode and margin are read from the controller on each use, but the view model
 * is captured once.
 */
package app.view;

import app.util.Attributes;

import app.binding.Binding;
import app.binding.EditableItem;
import app.binding.LabelVisual;
import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.geometry.Transformable;
import app.graph.style.node.EmptyNodeView;
import app.graph.style.node.NodeView;

import javax.annotation.Nonnull;

/**
 * Decorates labels with a visual that is created by the configured view model and enlarged
 * by a margin.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public class ViewportController implements ViewItemMarker, ViewportListener, Chain {
    private CoordinateMode coordinateMode = CoordinateMode.VIEW_COORDINATES;
    private Insets scrollMargin = new Insets();
    private NodeView viewModel;

    /**
     * Defaults are an EmptyNodeView, a margin of Insets(5.0) and view coordinates.
     */
    public ViewportController() {
        setViewModel(new EmptyNodeView());
        setScrollMargin(new Insets(5.0));
        setCoordinateMode(CoordinateMode.VIEW_COORDINATES);
    }

    /**
     * Specifies in which coordinate mode the layout should happen.
     */
    @Nonnull
    public final CoordinateMode getCoordinateMode() {
        return coordinateMode;
    }

    /**
     * Specifies in which coordinate mode the layout should happen.
     */
    public final void setCoordinateMode(@Nonnull CoordinateMode coordinateMode) {
        this.coordinateMode = coordinateMode;
    }

    /**
     * Specifies the margin that is added around the bounds of the decorated label.
     */
    @Nonnull
    public final Insets getScrollMargin() {
        return scrollMargin;
    }

    /**
     * Specifies the margin that is added around the bounds of the decorated label.
     */
    public final void setScrollMargin(@Nonnull Insets scrollMargin) {
        this.scrollMargin = scrollMargin;
    }

    @Nonnull
    public final NodeView getViewModel() {
        return viewModel;
    }

    /**
     * Handlers already created keep the model they captured, so a new value only reaches handlers
     * made by later createStyle calls.
     */
    public final void setViewModel(@Nonnull NodeView value) {
        viewModel = value;
    }

    @Override
    public final CanvasObject createStyle(Viewport viewport, CanvasObjectGroup group, Object obj) {
        // Items that are not a Binding get no visual and null is returned, so callers must handle
        // null.
        if (obj instanceof Binding) {
            return group.addObject(obj, new ViewportDragHandler(this));
        }
        return null;
    }

    private static final class ViewportDragHandler extends AbstractVisualizer {
        /**
         * Captured once from the controller; owner is kept so that mode and margin are read live.
         */
        private final NodeView viewModel;
        private final ViewportController owner;
        /**
         * The binding from the last reset, or null when that item was not a Binding.
         */
        private Binding hit;
        private final LabelVisual inputContext;
        /**
         * The rectangle passed to createLayoutPlacement for inputContext and rewritten in place by
         * prepare.
         */
        private final OrientedRect2 pathBuilder;

        public ViewportDragHandler(ViewportController controller) {
            viewModel = controller.getViewModel();
            owner = controller;
            pathBuilder = new OrientedRect2();
            inputContext = new LabelVisual(null, "", app.graph.labels.Painter.INSTANCE.createLayoutPlacement(pathBuilder));
        }

        @Override
        protected void reset(Object item) {
            // A non-Binding item clears hit but leaves inputContext holding the previous binding's
            // values; hasTarget guards the methods that depend on hit.
            hit = item instanceof Binding ? (Binding) item : null;
            if (hit != null) {
                inputContext.setOwner(hit.getOwner());
                inputContext.setLabel(hit.getName());
                inputContext.setStyle(hit.getStyle());
            }
        }

        @Override
        protected EditableItem getContext() {
            return hit;
        }

        @Override
        protected Brush getDelegate() {
            return viewModel.getArrowHead().createEditor(inputContext, viewModel);
        }

        @Override
        protected Geometry2 getMeasurer() {
            return viewModel.getArrowHead().createHandle(inputContext, viewModel);
        }

        @Override
        @Nonnull
        protected CoordinateMode getCoordinateMode() {
            return owner.getCoordinateMode();
        }

        /**
         * Without a binding that has an owner, the handler reports empty bounds and rejects every
         * accept query.
         */
        @Override
        @Nonnull
        public Bounds getGeometry(Viewport viewport)
        {
          return hasTarget() ? super.getGeometry(viewport) : Bounds.EMPTY;
        }

        @Override
        public boolean accept(Viewport viewport, @Nonnull Bounds bounds)
        {
          return hasTarget() && super.accept(viewport, bounds);
        }

        /**
         * Requires a non-null hit, since its extent is read first. The margin is added after the
         * conversion, so in view mode it is measured in view units and does not scale with zoom.
         */
        @Override
        protected void prepare(Viewport viewport) {
            pathBuilder.set(hit.getExtent());
            if (!isWorldCoordinates(viewport)) {
                placeItem(viewport, pathBuilder);
            }
            adjustForMargin(pathBuilder);
        }

        private void adjustForMargin(Transformable shape) {
            Insets margin = owner.getScrollMargin();
            applyOffset(shape, margin.left, margin.top, margin.right, margin.bottom);
        }

        /**
         * Shifts the anchor by a rotated left/bottom offset, then widens by left plus right and
         * heightens by top plus bottom. With sin -1 and cos 0 the general formula matches the else
         * branch: a margin of 5 turns anchor (100, 50), width 40 and height 20 into anchor (95,
         * 55), width 50 and height 30.
         */
        private static void applyOffset(Transformable shape, double left, double top, double right, double bottom) {
            boolean flag = Canvas.isStrict();
            if (shape.getSin() != -1.0) {
                double cos = shape.getCos();
                double sin = shape.getSin();
                double negSin = -sin;
                double val = (left * negSin) + (bottom * cos);
                shape.setAnchorX(shape.getAnchorX() - val);
                val = (bottom * sin) + (left * cos);
                shape.setAnchorY(shape.getAnchorY() - val);
                if (!flag) {
                    shape.setAnchorX(shape.getAnchorX() - left);
                    shape.setAnchorY(shape.getAnchorY() + bottom);
                }
            } else {
                shape.setAnchorX(shape.getAnchorX() - left);
                shape.setAnchorY(shape.getAnchorY() + bottom);
            }
            shape.setWidth(shape.getWidth() + (left + right));
            shape.setHeight(shape.getHeight() + (top + bottom));
        }

        /**
         * A binding without an owner counts as no target.
         */
        private boolean hasTarget() {
            return hit != null && hit.getOwner() != null;
        }

        // Converts the rectangle from world coordinates into the coordinates of the view.
        private static void placeItem(Viewport viewport, OrientedRect2 rect) {
            // Converts the anchor, a center point offset from it and the far corner, then rebuilds
            // the rectangle: the normalized anchor-to-center direction goes to setDimensions, the
            // converted anchor becomes the position, and the corner differences become width and
            // height. A RenderContext, either the viewport itself or found by lookup, is tried
            // first.
            Point p = new Point(rect.getAnchor());
            boolean flag = Canvas.isLenient();
        	Point center = Point.add(p, OrientedRectUtils.getCenterPoint(rect));
            boolean flag1 = flag;
        	Point corner = new Point(p.x + rect.getWidth(), p.y + rect.getHeight());
            RenderContext ctx = viewport instanceof RenderContext ? (RenderContext) viewport : viewport.lookup(RenderContext.class);
            if (ctx != null) {
        	    p = ctx.toViewPoint(p);
        	    center = ctx.toViewPoint(center);
        	    corner = ctx.toViewPoint(corner);
                if (!flag1) {
                    { Point up = Point.subtract(center, p).normalize(); rect.setDimensions(up.x, up.y); }
                    OrientedRectUtils.setPosition(rect, p);
                    rect.setWidth(corner.x - p.x);
                    rect.setHeight(corner.y - p.y);
                    return;
                }
        	}
        	// Falls back to the canvas from the lookup when no render context is found.
        	Canvas guard = viewport.lookup(Canvas.class);
            if (guard != null) {
                p = guard.toViewCoordinates(p);
                center = guard.toViewCoordinates(center);
                corner = guard.toViewCoordinates(corner);
                if (!flag1) {
                    { Point up = Point.subtract(center, p).normalize(); rect.setDimensions(up.x, up.y); }
                    OrientedRectUtils.setPosition(rect, p);
                    rect.setWidth(corner.x - p.x);
                    rect.setHeight(corner.y - p.y);
                    return;
                }
            }
    		// The last resort scales by zoom alone: with zoom 2, anchor (10, 20), width 30 and
    		// height 40 give anchor (20, 40), corner (80, 120), width 60 and height 80.
    		p = Point.multiply(p, viewport.getZoom());
    		center = Point.multiply(center, viewport.getZoom());
            corner = new Point(p.x + rect.getWidth() * viewport.getZoom(), p.y + rect.getHeight() * viewport.getZoom());

            { Point up = Point.subtract(center, p).normalize(); rect.setDimensions(up.x, up.y); }
            OrientedRectUtils.setPosition(rect, p);
            rect.setWidth(corner.x - p.x);
            rect.setHeight(corner.y - p.y);
        }
    }
}
