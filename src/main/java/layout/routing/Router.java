/*
 * Declares one operation that routes an EdgeSection of a layout graph, using a Lookup and a
 * GraphEditor.
 */
package layout.routing;

import app.layout.Graph;

import javax.annotation.Nonnull;

public interface Router {

    // ==========================================
    // Interface

    public void routeEdge(@Nonnull Graph graph, @Nonnull EdgeSection section, @Nonnull Lookup table, @Nonnull GraphEditor editor);

}
