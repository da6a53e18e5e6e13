package A.A.A.properties;

import app.binding.FoldingManager;
import app.binding.Graph;
import app.binding.GraphEditorContext;

/**
 * Keys of the folding state that GraphML writes with the items of a folded view.
 */
final class FoldingKeys
{
    /**
     * Holds only static keys and helpers, so it is never instantiated.
     */
    private FoldingKeys()
    {
    }

    /** The folding view whose expanded and collapsed group nodes are written; null without folding. */
    static final TypedKey<GraphEditorContext> editorContext = new TypedKey<>(GraphEditorContext.class,
        "GraphML.Writer.Folding.EditorContext", null);

    /** The folding manager that read folded view states go to; null reads no view states. */
    static final TypedKey<FoldingManager> VIEW_TREE_KEY = new TypedKey<>(FoldingManager.class,
        "GraphML.Reader.Folding.ViewTree", null);

    /** @return The folding manager of the folding view being written, or null without folding. */
    static FoldingManager delegateFor(ViewContext context)
    {
        // Null when no folding view is registered under the key, which is the case when writing
        // without folding.
        GraphEditorContext view = context.lookupKey(editorContext);
        return view != null ? view.getManager() : null;
    }

    /** @return The id the written document gives the graph in the given context. */
    static String idFor(ViewContext context, Graph graph)
    {
        // Assumes an IdProvider is registered in the context, since the lookup result is used
        // without a check.
        return context.lookupInContext(IdProvider.class).nameFor(context, graph);
    }
}
