/*
 * Function that yields true for a graph node with in-degree zero, meaning it has no incoming
 * edges.
 */
package app.flow;

import app.graph2.Node2;

import java.util.function.Function;

class RClosure2 implements Function<Node2, Boolean> {
    final GraphAnalyzer owner;

    RClosure2(GraphAnalyzer owner) {
        this.owner = owner;
    }

    @Override
    public Boolean apply(Node2 input) {
        return input.inDegree() == 0;
    }
}
