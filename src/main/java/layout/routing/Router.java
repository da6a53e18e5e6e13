package layout.routing;

import org.graphlayout.core.layout.LayoutGraph;

import javax.annotation.Nonnull;

/**
 * Routes one edge section. All four arguments are declared non-null.
 */
public interface Router {

    // ==========================================
    // Interface

    public void routeEdge(@Nonnull LayoutGraph graph, @Nonnull EdgeSection section, @Nonnull Lookup table, @Nonnull GraphEditor editor);

}
