/*
 * Fills the given accumulator with three random values between -1 and 1 from the context's
 * generator and returns it.
 */
package app.layout2;

class RandomPointGenerator implements StepFactory {
    @Override public Vector2D create(LayoutNode node, LayoutContext context, ForceAccumulator forceAccumulator) {
        forceAccumulator.set(context.getRandom().nextDouble(-1, 1),
                             context.getRandom().nextDouble(-1, 1),
                             context.getRandom().nextDouble(-1, 1));
        return forceAccumulator;
    }
}
