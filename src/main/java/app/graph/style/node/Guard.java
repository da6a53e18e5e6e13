package app.graph.style.node;

import app.binding.StyleDescriptor;
import app.util.ContentRectEventArgs;
import app.view.RenderContext;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;

/**
 * Base of the styles that draw an item of type {@code T} with a Swing component: a style tag that
 * is handed to the component, the services resolved for its items, property change notification,
 * and the hook that configures the component.
 */
public abstract class Guard<T> implements Cloneable {

    private Object styleTag;
    /**
     * Resolves to null for every item and type until replaced. The setter does not check for null.
     */
    private StyleDescriptor descriptor = (item, type) -> null;
    private List<PropertyChangeListener> listeners = new ArrayList<>();

    /**
     * The tag that the component of this style can read as a client property.
     */
    @Nullable
    public final Object getStyleTag() {
        return styleTag;
    }

    public final void setStyleTag(@Nullable Object value) {
        this.styleTag = value;
    }

    /**
     * Resolves further services for the items drawn with this style; by default it resolves
     * nothing.
     */
    @Nonnull
    public final StyleDescriptor getDescriptor() {
        return descriptor;
    }

    public final void setDescriptor(@Nonnull StyleDescriptor value) {
        this.descriptor = value;
    }

    public final void addPropertyChangeListener(@Nonnull PropertyChangeListener listener) {
        listeners.add(listener);
    }

    public final void removePropertyChangeListener(@Nonnull PropertyChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners that the property named by the event changed.
     */
    protected void fireChange(@Nonnull ContentRectEventArgs args) {
        // Old and new values are both null. The event only names the property that changed.
        PropertyChangeEvent event = new PropertyChangeEvent(this, args.getText(), null, null);
        // Iterates over a copy, so a listener can add or remove listeners while being notified
        // without a ConcurrentModificationException.
        for (PropertyChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChange(event);
        }
    }

    /**
     * Configures a component that was created for this style; the base hands it to the handler.
     */
    protected void configureComponent(
            @Nonnull RenderContext context,
            @Nonnull JComponent component,
            @Nonnull BiConsumer<RenderContext, JComponent> handler) {
        handler.accept(context, component);
    }

    /**
     * Copies the style; the copy has its own listeners.
     */
    @Override
    public Object clone() {
        try {
            @SuppressWarnings("unchecked")
            Guard<T> copy = (Guard<T>) super.clone();
            // super.clone would share the list, which would mix the copy's listeners and
            // notifications with this style's. A new empty list keeps them apart.
            copy.listeners = new ArrayList<>();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The context in which a component is built; the holder detaches the component again once it
     * is no longer needed.
     */
    static RenderContext wrap(@Nonnull RenderContext context, @Nonnull ShadowHolder holder) {
        return context;
    }

    /**
     * Keeps track of a component built for measuring or painting and detaches it when disposed.
     */
    static final class ShadowHolder {

        /**
         * Removes the component from the container it was added to while it was measured or
         * painted.
         */
        void dispose(@Nullable RenderContext context, @Nonnull JComponent component) {
            // A component without a parent is left alone, so disposing it a second time does
            // nothing.
            Container parent = component.getParent();
            if (parent != null) {
                parent.remove(component);
            }
        }
    }
}
