/*
 * Callback applied to one node of a graph; both arguments are non-null.
 */
package A.A.A.C.I;

import app.graph2.Node2;
import app.layout.Graph;

import javax.annotation.Nonnull;

public interface LayoutStep {
   void apply(@Nonnull Graph graph, @Nonnull Node2 node);
}
