package A.A.A.properties;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.ViewState;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;

/**
 * Applies the rest of a read {@link FoldingEdgeState} to the view state of a folded edge, after its
 * style, ports and bends: its labels, with the graph's label defaults where a label leaves them open.
 */
final class EdgeStateSupport
{
    private EdgeStateSupport()
    {
    }

    static void applyEdgeState(ViewState edgeState, FoldingEdgeState state, Graph graph, Component2 edge)
    {
        for (Binding label : state.getLabels())
        {
            Appearance parameter = ViewStateSupport.parameterOf(label, graph, edge);
            NodeView style = ViewStateSupport.styleOf(label, graph, edge);
            Object tag = ViewStateSupport.tagOf(label);
            edgeState.createAction(label.getName(), parameter, style, ViewStateSupport.sizeOf(label, graph, edge, parameter, style, tag), tag);
        }
    }
}
