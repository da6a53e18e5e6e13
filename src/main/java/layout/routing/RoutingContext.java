package layout.routing;

import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * Brackets one routing of the orthogonal router: {@link #prepare} before the router looks at the
 * edges, {@link #finish} after it set up the routing. A caller of the router hands it in; nothing
 * in the library implements it.
 */
interface RoutingContext {

    /**
     * Paired with finish. State set up here is to be undone there, also when aborted is true.
     */
    void prepare(@Nonnull Graph graph);

    /**
     * @param aborted whether the routing stopped before its end
     */
    void finish(@Nonnull Graph graph, boolean aborted);
}
