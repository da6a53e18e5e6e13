package A.A.A.properties;

import app.binding.GraphEditorContext;

/**
 * Keys of the folding state that GraphML writes with the items of a folded view.
 */
final class Guard
{
    private Guard()
    {
    }

    /** The folding view whose expanded and collapsed group nodes are written; null without folding. */
    static final TypedKey<GraphEditorContext> editorContext = new TypedKey<>(GraphEditorContext.class,
        "GraphML.Writer.Folding.EditorContext", null);
}
