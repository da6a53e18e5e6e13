package app.binding;

import java.util.List;

/**
 * Default implementation.
 * @see LookupContext
 */
public class DefaultEdgeRouter implements LookupStrategy {

    /**
     * Ignores every argument and always returns the context's default.
     */
    @Override
    public Component2 lookup(LookupContext lookupContext, GraphEditorContext editorContext, Component2 inputEdgeRouter, Node2 defaultEdgeRouter, boolean inputEdgeRouterGroup, Node2 defaultEdgeRouterGroup, boolean collapsed) {
        return lookupContext.getDefault();
    }

    /**
     * Does nothing on enter, and nothing on exit either.
     */
    @Override
    public void onEnter(GraphBuilder builder, GraphEditorContext editorContext, Component2 edgeRouter, List<Component2> groupEdgeRouters) {
        // empty
    }

    @Override
    public void onExit(GraphBuilder builder, GraphEditorContext editorContext, Component2 edgeRouter, List<Component2> groupEdgeRouters) {
        // empty
    }
}
