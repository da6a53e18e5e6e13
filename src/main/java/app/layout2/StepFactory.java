/*
 * Builds a vector for a layout node from the context and a force accumulator.
 */
package app.layout2;

interface StepFactory {
    Vector2D create(LayoutNode n, LayoutContext ctx, ForceAccumulator acc);


}
