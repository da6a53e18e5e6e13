/*
 * Draws a node style as a strip laid along the first segment of an edge path. Each provider call
 * first binds the edge component into a private TransformContext that stands in for it with its
 * own EndpointStyle, and most role requests are then forwarded to that style's provider, while
 * brush and hit-test roles stay here. computeTransform measures the first segment, writes the
 * strip rectangle into the accumulator behind scaler and returns the matrix mapping strip space
 * onto the edge. createNode and updateNode wrap the shape's painter in a RenderGroup carrying that
 * matrix, and accepts maps points back through its inverse.
 */
package app.graph.style.node;

import app.view.input.PopupFilter;
import app.view.input.HitTester2;
import app.view.input.HitTester;
import app.view.input.ToolContext;
import app.view.RenderGroup;
import app.view.Colour;
import app.view.RenderContext;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.GraphNode;
import app.binding.Binding;
import app.binding.Lookup;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Transform;
import app.util.ListEnumerable;
import app.util.ListHolder;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class TransformingShape implements StyleProvider, Brush, Lookup, HitTester2 {
    /**
     * Style whose brush and hit tester draw and test the strip, against scaler rather than a real
     * node.
     */
    @Nonnull
    final NodeStyle shape;
    /**
     * Strip thickness in path units; also the stroke thickness bindContext enforces on the
     * endpoint style.
     */
    double arrowWidth = 20;
    /**
     * Gaps kept at the segment's start and end, and the length below which the strip is shortened,
     * all used by computeTransform.
     */
    double startPadding = 0;
    double endPadding = 0;
    double threshold = 0;
    private final TransformContext transformContext = new TransformContext();
    /**
     * Binding path whose model is the accumulator below, so the rectangle computeTransform writes
     * is what the shape renders and hit-tests.
     */
    private final app.binding.Path scaler = new app.binding.Path();
    private final app.geometry.Accumulator geometry;

    /**
     * Must run before the forwarded calls, since TransformContext forwards to this component. The
     * fill is replaced only when its thickness differs from arrowWidth, avoiding a new Colour on
     * every call.
     */
    protected void bindContext(Component2 component, FillStyle style) {
        transformContext.component = component;
        if (((EndpointStyle) transformContext.getSettings()).getFill().getThickness() != arrowWidth) {
            ((EndpointStyle) transformContext.getSettings()).setFill(new Colour(app.view.Defaults.BLACK, arrowWidth));
        }
    }

    public TransformingShape(@Nonnull NodeStyle shape) {
        this.shape = shape;
        scaler.setGraphModel(geometry = new app.geometry.Accumulator());
    }

    /**
     * Forwarded with transformContext in place of the real component, so the provider sees the
     * substituted endpoint style.
     */
    @Override
    public final ShapeFactory2 createHandler(Component2 component, FillStyle style) {
        bindContext(component, style);
        return transformContext.getSettings().getStyleProvider().createHandler(transformContext, transformContext.getSettings());
    }

    /**
     * Drag and resize roles return this instance, whose painter and hit test apply the strip
     * transform.
     */
    @Override
    public final Brush handleDrag(Component2 component, FillStyle style) {
        bindContext(component, style);
        return this;
    }

    @Override
    public final Geometry2 handleClick(Component2 component, FillStyle style) {
        bindContext(component, style);
        return transformContext.getSettings().getStyleProvider().handleClick(transformContext, transformContext.getSettings());
    }

    @Override
    public final Handler handleHover(Component2 component, FillStyle style) {
        bindContext(component, style);
        return transformContext.getSettings().getStyleProvider().handleHover(transformContext, transformContext.getSettings());
    }

    @Override
    public final HitTester2 handleResize(Component2 component, FillStyle style) {
        bindContext(component, style);
        return this;
    }

    @Override
    public final PopupFilter handleMove(Component2 component, FillStyle style) {
        bindContext(component, style);
        return transformContext.getSettings().getStyleProvider().handleMove(transformContext, transformContext.getSettings());
    }

    /**
     * Returns this without binding; its lookup does not use the bound component.
     */
    @Override
    public final Lookup handleSelect(Component2 component, FillStyle style) {
        return this;
    }

    /**
     * Null when the segment cannot fit a strip or the shape's brush produces no painter; otherwise
     * the shape's painter is the only child of a transformed group.
     */
    @Override
    public final app.view.Painter createNode(RenderContext cell) {
        AffineTransform transform = computeTransform();
        if (transform != null) {
            app.view.Painter painter = shape.getViewState().createBrush(scaler, shape).createNode(cell);
            if (painter == null) {
                return null;
            }
            RenderGroup group = new RenderGroup();
            group.setTransform(transform);
            group.getChildren().add(painter);
            return group;
        }
        return null;
    }


    // Maps the shape onto the first segment of the edge path; null when the segment is too short.
    @Nullable
    private AffineTransform computeTransform() {
        String[] table = StringTable.getTable();
        // Asks the substituted endpoint style for the edge geometry; a missing path or one with
        // fewer than two points yields null.
        ShapeFactory2 binding = transformContext.endpointStyle.getStyleProvider().createHandler(transformContext, transformContext.endpointStyle);
        if (binding != null) {
            Path path = binding.getPortModel();
            if (path != null && !path.isEmpty()) {
                Path.PathIterator iterator = path.getPathIterator();
                if (iterator.advance()) {
                    app.geometry.Point start = iterator.current();
                    if (iterator.advance()) {
                        double startPad = startPadding;
                        double endPad = endPadding;
                        double width = arrowWidth;
                        app.geometry.Point delta = app.geometry.Point.subtract(iterator.current(), start);
                        double length = delta.length();
                        double thresh = threshold;
                        // When the segment is shorter than both pads plus the threshold, the pads
                        // are reduced. Example: length 30, pads 10 and 10, threshold 20: 30 < 40
                        // and 30 >= 20, so scale = (30 - 20) / 20 = 0.5, the pads become 5 and 5,
                        // and the strip spans x 5 to 25.
                        if (length < startPad + endPad + thresh) {
                            double scale;
                            if (length < thresh) {
                                endPad = 0;
                                startPad = 0;
                                width *= length / thresh;
                                if (table != null) {
                                    scale = (length - thresh) / (startPad + endPad);
                                    startPad *= scale;
                                    endPad *= scale;
                                }
                            } else {
                                scale = (length - thresh) / (startPad + endPad);
                                startPad *= scale;
                                endPad *= scale;
                            }
                        }
                        // The strip runs along local x from startPad with the length minus both
                        // pads, centred on local y = 0 by an offset of minus half the width.
                        if (length > startPad + endPad) {
                            geometry.setX(startPad);
                            geometry.setHeight(width);
                            geometry.setWidth(length - startPad - endPad);
                            geometry.setY(width * -0.5);
                            // The matrix's x axis is the unit segment direction and its y axis the
                            // left normal, translated to the segment start. Example: start (5, 5),
                            // delta (0, 10): normal (-1, 0), so local x maps to (0, 1) and local y
                            // to (-1, 0).
                            double inv = 1.0 / length;
                            app.geometry.Point normal = new app.geometry.Point(-delta.y * inv, delta.x * inv);
                            return new AffineTransform(normal.y, -normal.x, normal.x, normal.y, start.x, start.y);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reuses a RenderGroup in place by updating its transform and its single child, swapping in a
     * replacement child when the shape returns a new painter. Otherwise, or with no transform, it
     * falls back to createNode.
     */
    @Override
    public final app.view.Painter updateNode(RenderContext cell, app.view.Painter painter) {
        RenderGroup group = painter instanceof RenderGroup ? (RenderGroup) painter : null;
        if (group != null) {
            AffineTransform transform = computeTransform();
            if (transform != null) {
                group.setTransform(transform);
                app.view.Painter child = group.getChildren().get(0);
                app.view.Painter updated = shape.getViewState().createBrush(scaler, shape).updateNode(cell, child);
                if (updated == null) {
                    return null;
                }
                if (updated != child) {
                    group.getChildren().set(0, updated);
                }
                return group;
            }
        }
        return createNode(cell);
    }

    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> type) {
        // Only HitTester is answered, with the default instance; other types, even ones this class
        // implements, give null.
        if (type == HitTester.class) {
            return (TLookup) HitTester.DEFAULT_INSTANCE;
        }
        return null;
    }

    @Override
    public final boolean accepts(ToolContext context, @Nonnull Point point) {
        // The edge's own hit tester gates the test; a hit there is mapped into strip space through
        // the inverted transform and checked against the shape.
        if (transformContext.getSettings().getStyleProvider().handleResize(transformContext, transformContext.getSettings()).accepts(context, point)) {
            AffineTransform transform = computeTransform();
            if (transform != null) {
                Point local = Transform.transform(Transform.invert(transform), point);
                return shape.getViewState().createHitTester(scaler, shape).accepts(context, local);
            }
        }
        return false;
    }

    // Forwards to the bound component but supplies its own endpoint style.
    private static final class TransformContext implements Component2 {
        /**
         * Null until bindContext sets it; every forwarding method dereferences it.
         */
        Component2 component;
        final EndpointStyle endpointStyle;

        public TransformContext() {
            EndpointStyle style = new EndpointStyle();
            style.setStartStyle(Arrow.CIRCLE_ARROW);
            style.setEndStyle(Arrow.CIRCLE_ARROW);
            endpointStyle = style;
        }

        @Override
        public final <TLookup> TLookup lookup(Class<TLookup> type) {
            return component.lookup(type);
        }

        @Override
        public final Object getValue() {
            return component.getValue();
        }

        @Override
        public final void setValue(Object data) {
            component.setValue(data);
        }

        @Override
        public final ListEnumerable<Endpoint2> getBindings() {
            return component.getBindings();
        }

        @Override
        public final ListEnumerable<Binding> getItems() {
            return component.getItems();
        }

        /**
         * Reports no children whatever the bound component holds.
         */
        @Override
        public final ListEnumerable<GraphNode> getChildren() {
            return ListHolder.EMPTY;
        }

        @Override
        public final Endpoint2 getHead() {
            return component.getHead();
        }

        @Override
        public final Endpoint2 getTail() {
            return component.getTail();
        }

        @Override
        public final FillStyle getSettings() {
            return endpointStyle;
        }
    }
}
