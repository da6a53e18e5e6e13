package app.binding;

import app.geometry.MutableSized;
import app.graph.style.node.TableOptions;
import app.view.Geometry2;
import app.view.input.HitCandidates;

class LabelContextLookup extends LookupHolder<LabelBuilder>
{
    public LabelContextLookup()
    {
        super(LabelBuilder.class);
    }
    public LabelContextLookup(LabelBuilder item)
    {
        super(LabelBuilder.class, item);
    }

    /**
     * Lookup order matters. TableOptions returns the style itself. Otherwise the style factory's
     * chain is asked first, then the three built-in adapters, and only then the parent lookup.
     */
    @Override
    protected Object resolve(LabelBuilder item, Class            type,
                                      Lookup base, Lookup parentLookup)
    {
        if (type == TableOptions.class)
            return item.getStyle();

        TableOptions style = item.getStyle();
        // The chain is requested on every call, so it always reflects the item's current style.
        Lookup       chain = style.getNodeStyleProvider().createRenderable(item, style);
        Object       value = chain.lookup(type);
        if (value != null)
            return value;
        if (type == HitCandidates.class)
            return new CompositeElement.ElementHitTests(item);
        if (type == Geometry2.class)
            return new CompositeElement.ElementBoundsProvider(item);
        if (type == MutableSized.class)
            return new ContextValueAdapter(item);

        return parentLookup.lookup(type);
    }
    /**
     * Exposes the item's size values; changes are forwarded to the item's handler, if any.
     */
    private static class ContextValueAdapter implements MutableSized
    {
        /**
         * May be null; width writes are then dropped.
         */
        private final GraphContext handler;
        private final LabelNode context;
        public ContextValueAdapter(LabelBuilder item) {
            this.context = item;
            this.handler = item.getLookup();
        }

        @Override
        public final double getHeight() {
            return context.getInsets().getHeight();
        }
        @Override
        public final void setHeight(double value) {
            // do nothing, we have no effect
        }
        @Override
        public final double getWidth() {
            return context.getWidth();
        }
        @Override
        public final void setWidth(double value) {
            // Width changes are only forwarded to the handler. getWidth reads the context's width, so
            // what it returns after a write depends on the handler.
            if (handler != null)
                handler.setCellWidth(context, value);
        }
    }
}
