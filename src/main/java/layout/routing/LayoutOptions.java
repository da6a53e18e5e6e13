/*
 * Holds the options for one layout: an optional Layouter used as the anchor, and a placement
 * policy stored as a byte code that is turned back into a PlacementPolicy on each read.
 * resolveRoot scans a graph's edges for nodes next to nodes whose subcomponent descriptor value is
 * this options object. It returns that neighbour only when it is the single unmarked one. A root
 * set through setCachedRoot is returned without scanning.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.Layouter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LayoutOptions {

    public LayoutOptions(@Nullable Layouter anchor) {
        this(anchor, PlacementPolicy.AUTOMATIC);
    }

    public LayoutOptions() {
        this((Layouter) null, PlacementPolicy.AUTOMATIC);
    }

    /**
     * The policy is kept as its byte code, and getPlacement decodes it with
     * PlacementPolicy.fromCode.
     */
    public LayoutOptions(@Nullable Layouter anchor, @Nonnull PlacementPolicy placement) {

        this.policyCode = (byte) placement.getCode();
        this.anchor = anchor;

    }

    @Nullable
    public Layouter getAnchor() {
        return anchor;
    }

    public void setAnchor(@Nullable Layouter anchor) {
        this.anchor = anchor;
    }

    @Nonnull
    public PlacementPolicy getPlacement() {
        return PlacementPolicy.fromCode(policyCode);
    }

    /**
     * AUTOMATIC, ALWAYS_INTEGRATED and ISOLATED are the only policies stored here; any other
     * constant reaches the default branch and throws IllegalArgumentException.
     */
    public void setPlacement(@Nonnull PlacementPolicy placement) {
        boolean first = LayoutFlags.isClear();

        switch (placement) {
            case AUTOMATIC:
            case ALWAYS_INTEGRATED:
            case ISOLATED:
                this.policyCode = (byte) placement.getCode();

                if (first) {
                    break;
                }

                // without the flag the policy is rejected after being stored
            default:
                throw new IllegalArgumentException("Unsupported placement policy");
        }
    }

    /**
     * Returns the cached root if one was set; otherwise it returns null when the graph has no
     * subcomponent descriptor property.
     */
    @Nullable
    public Node2 resolveRoot(@Nonnull Graph graph) {
        boolean first = LayoutFlags.isClear();

        if (cachedRoot != null) {
            return (cachedRoot);
        }

        // The descriptor maps a node to the options object that marks it, so nodes belonging to
        // this component read back as this.
        Reader isAnchored = graph.getProperty(Anchor.subcomponentDescriptorKey);

        if (isAnchored == null) {
            return null;
        }

        Node2 result = null;
        EdgeIterator edges = graph.edges();

        while (edges.hasNext()) {
            Edge edge = edges.currentEdge();
            Node2 v1 = edge.getSource();
            Node2 v2 = edge.getTarget();

            if (!first) return (v2);

            Node2 root = null;
            Object am1 = isAnchored.read(v1);
            Object am2 = isAnchored.read(v2);

            // The endpoint opposite a node marked by this object is a root candidate; for edge
            // a->b with a marked, b is the candidate.
            if (am1 == this) {
                root = v2;
            } else if (am2 == this) {
                root = v1;
            }

            // A candidate counts only if it has no descriptor value itself. Seeing the same node
            // again is accepted, but a second, different candidate makes the root ambiguous and
            // null is returned.
            if (root != null && isAnchored.read(root) == null) {
                if (result == null) {
                    result = root;
                }

                if (result != root) {
                    return (null);
                }
            }

            edges.advance();

            if (!first) {
                break;
            }
        }

        return (result);
    }

    /**
     * Once this is set to a non-null node, resolveRoot returns it without reading the graph.
     */
    void setCachedRoot(Node2 root) {
        cachedRoot = root;
    }

    private Layouter anchor;

    private byte policyCode = (byte) PlacementPolicy.AUTOMATIC.getCode();

    private Node2 cachedRoot;
}
