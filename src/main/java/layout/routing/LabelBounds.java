package layout.routing;

import javax.annotation.Nonnull;

/**
 * Bounds of a layer that grow by the node data of the nodes they take in
 * ({@link TabularGroupSupport#fillGroupLabelBounds}); the caller hands them in.
 */
interface LabelBounds {
    /**
     * This is called once for each node taken in; the caller owns the bounds and reads them
     * afterwards.
     */
    void include(@Nonnull NodeInfo2 node);
}
