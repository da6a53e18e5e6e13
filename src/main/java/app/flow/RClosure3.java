/*
 * Function that converts an internal graph edge back to its binding component through the
 * evaluator supplied at construction.
 */
package app.flow;

import app.binding.Component2;
import app.graph2.Edge;
import app.layout.Evaluator;

import java.util.function.Function;

class RClosure3 implements Function<Edge, Component2> {
    final Evaluator evaluator;
    final GraphAnalyzer owner;

    RClosure3(GraphAnalyzer owner, Evaluator evaluator) {
        this.owner = owner;
        this.evaluator = evaluator;
    }

    @Override
    public Component2 apply(Edge input) {
        return evaluator.toEdge(input);
    }
}
