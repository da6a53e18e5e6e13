package app.layout2;

/**
 * Hands the node and the accumulator to the pipeline's node visitor, then returns the same
 * accumulator.
 */
class PositionApplier implements StepFactory {
    @Override
    public Vector2D create(LayoutNode side, LayoutContext source, ForceAccumulator context) {
        source.getConfig().getEdgeRouter().visit(source.getLayoutGraph().getNode(side.getRefNode()), source, context);
        return context;
    }
}
