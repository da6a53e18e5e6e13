package app.layout2;

/**
 * Hands the side's element and the context to the handle's target, then returns the same context
 * as the listener.
 */
class PositionApplier implements RendererHolder {
    @Override
    public Listener apply(Side2 side, HandleSource source, ConversionContext context) {
        source.getHandle().getTarget().accept(side.getElement(), context);
        return context;
    }
}
