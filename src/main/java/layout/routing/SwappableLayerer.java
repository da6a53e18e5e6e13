package layout.routing;

import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * The layerer of the compact component arrangement: it lays out each component with its delegate
 * layerer and puts each further component beside the layering or below it, whichever keeps the
 * layering nearer to square (layers counted against the most nodes of a layer).
 */
public class SwappableLayerer implements EdgeVisitor {

    private EdgeVisitor delegate;

    public SwappableLayerer(@Nonnull EdgeVisitor delegate) {
        setDelegate(delegate);
    }

    @Nonnull
    public EdgeVisitor getDelegate() {
        return delegate;
    }

    public void setDelegate(@Nonnull EdgeVisitor delegate) {
        // The constructor goes through this setter, so a null delegate is refused there too.
        if (delegate == null) {
            throw new IllegalArgumentException("Delegate layerer must not be null");
        }
        this.delegate = delegate;
    }

    @Override
    public void visit(@Nonnull Graph graph, @Nonnull EdgeSection section, @Nonnull Lookup lookup) {
        // A new merger on each call, so no state carries over between layouts.
        new CoreWrapper(delegate, new CompactMerger(), null).visit(graph, section, lookup);
    }

    /**
     * Adds a component's layers below the layering while the layering is wider than deep, and to
     * its right, top aligned, otherwise.
     */
    private static final class CompactMerger implements EdgeRouter {
        private final MergeStrategy beside = new MergeStrategy(MergePolicy.ADD_RIGHT_TOP_ALIGNED);
        private final MergeStrategy below = new MergeStrategy(MergePolicy.ADD_BELOW);

        @Override
        public void route(Graph graph, Lookup lookup, EdgeSection component, EdgeSection layering) {
            // The widest layer is the node count of the fullest layer.
            int widest = 0;
            for (int i = 0; i < layering.getLayerIndex(); i++) {
                widest = Math.max(widest, layering.getNode(i).getPlacement().size());
            }
            // Below when wider than deep, beside otherwise. 2 layers with 5 nodes at most go
            // below; 4 layers with 3 go beside, as do ties and an empty layering.
            if (layering.getLayerIndex() > 0 && widest > layering.getLayerIndex()) {
                below.route(graph, lookup, component, layering);
            } else {
                beside.route(graph, lookup, component, layering);
            }
        }
    }
}
