package A.A.A.C.I;

import diagram.graph.engine.base.Node;
import diagram.graph.engine.layout.LayoutGraph;

import javax.annotation.Nonnull;

/**
 * One step applied to a single node of the layout graph. Both arguments must be non-null.
 */
public interface LayoutStep {
   void apply(@Nonnull LayoutGraph graph, @Nonnull Node node);
}
