/*
 * Resolves services for one port. ShapeHolder returns the port's style directly. Any other service
 * is first looked up in the renderer of the style's shape. Then fixed fallbacks apply for path
 * effect, item builder, handle, marker, marquee, resize listener and input filter, and anything
 * left goes to the last lookup argument. The port lives in the inherited value field, which
 * getPort and setPort read and write.
 */
package app.binding;

import app.graph.style.node.PathEffect;
import app.graph.style.node.ShapeHolder;
import app.graph.style.node.TrimPathEffect;
import app.util.Marker;
import app.view.ViewItemMarker;
import app.view.PaintedShape;
import app.view.input.PortLocationHandler;
import app.view.input.Handle;
import app.view.input.InputFilter;
import app.view.input.ItemFactory;
import app.view.input.MarqueePainter;
import app.view.input.ResizeListener;
import app.view.input.PortSnapCollector;

@Deprecated
@Marker
public class PortLookupContext extends LookupHolder<Endpoint2> {

    /**
     * Creates a new instance without an associated port.
     */
    public PortLookupContext() {
        this((Endpoint2) null);
    }

    /**
     * Creates a new instance for the given port.
     */
    public PortLookupContext(Endpoint2 port) {
        super(Endpoint2.class, port);
    }

    /**
     * Gets the associated port for which the lookup is performed.
     */
    public final Endpoint2 getPort() {
        return value;
    }

    /**
     * Sets the associated port for which the lookup is performed.
     */
    public final void setPort(Endpoint2 value) {
        setValue(value);
    }

    /**
     * Every service except ShapeHolder needs a non-null style, because its shape is resolved
     * before any fallback. ItemFactory, Handle and ViewItemMarker fallbacks are new objects on
     * each call, while PathEffect, MarqueePainter and ResizeListener get shared instances.
     */
    @Override
    protected Object resolve(final Endpoint2 port, Class service, Lookup bindingContext, Lookup edge) {
        if (service == ShapeHolder.class) {
            return port.getStyle();
        }
        ShapeHolder shape = port.getStyle();
        Object provider = shape.getShape().resolve(port, shape).lookup(service);
        if (provider != null) {
            return provider;
        }
        if (service == PathEffect.class) {
            return TrimPathEffect.DEFAULT;
        }
        if (service == ItemFactory.class) {
            return new PortItemBuilder(port);
        }
        if (service == Handle.class) {
            // A handle from the port style's renderer is preferred over a PortLocationHandler.
            provider = port.getStyle().getShape().resolve(port, port.getStyle()).lookup(Handle.class);
            if (provider != null) {
                return provider;
            }
            return new PortLocationHandler(port);
        }
        if (service == ViewItemMarker.class) {
            return new PaintedShape(port.getAnchorLocation());
        }
        if (service == MarqueePainter.class) {
            return ItemPredicate.INSTANCE;
        }
        if (service == ResizeListener.class) {
            return PortSnapCollector.instance;
        }
        if (service == InputFilter.class) {
            return InputFilter.zoneFilter(port.getAnchorLocation());
        }
        // A service with no match and no fallback is delegated to the last lookup argument.
        return edge.lookup(service);
    }
}
