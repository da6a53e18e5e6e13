/*
 * Callback given one node's scratch data, the layout context and a force accumulator.
 */
package app.layout2;

interface NodeVisitor {
    void visit(GraphView.ScratchPool nodeData, LayoutContext ctx, ForceAccumulator acc);
}
