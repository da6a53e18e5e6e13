package layout.routing;

import app.layout.Bindings;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;

/**
 * The sequence constraints layout data of the layered layout
 * ({@link LayoutDataConfigurator#getEdgeLayout}). No caller adds a constraint to it, so configure
 * has nothing to bind.
 */
public class NodeOrdering extends Bindings {

    /**
     * An empty body binds no sequence constraints to the layouter.
     */
    @Override
    protected void configure(Output output, Layouter layouter, NodeCopier copier) {
    }
}
