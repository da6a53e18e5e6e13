/*
 * EdgeRouter that computes nothing itself: computeRoute ignores every argument except the lookup
 * context and returns that context's default, and both arrange methods leave their inputs
 * untouched.
 */
package app.binding;

import java.util.List;

/**
 * Default implementation.
 * @see ElementConnector
 */
public class DefaultEdgeRouter implements EdgeRouter {

    @Override
    public Component2 computeRoute(ElementConnector lookupContext, GraphEditorContext editorContext, Component2 inputEdgeRouter, Node2 defaultEdgeRouter, boolean inputEdgeRouterGroup, Node2 defaultEdgeRouterGroup, boolean collapsed) {
        return lookupContext.getDefault();
    }

    @Override
    public void arrangeEdges(ViewState builder, GraphEditorContext editorContext, Component2 edgeRouter, List<Component2> groupEdgeRouters) {
        // empty
    }

    @Override
    public void arrangeEdgesCloned(ViewState builder, GraphEditorContext editorContext, Component2 edgeRouter, List<Component2> groupEdgeRouters) {
        // empty
    }
}
