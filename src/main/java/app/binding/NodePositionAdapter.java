package app.binding;

import javax.annotation.Nonnull;

/**
 * An adapter for {@link app.geometry.AnchorLocation}s
 * to automatically return the up to date x or y location of an endpoint.
 */
final class NodePositionAdapter implements app.geometry.AnchorLocation {

    /**
     * Stores no coordinates, so every read asks the layout provider again and reflects the current
     * layout.
     */
    @Nonnull
    private final Endpoint2 owner;

    public NodePositionAdapter(@Nonnull Endpoint2 endpoint) {
        owner = endpoint;
    }

    @Override
    public final double getX() {
        // Each getter calls computeAnchor separately, so reading x and y runs the computation
        // twice.
        return owner.getLocationParameter().getModel()
                .getLocation(owner, owner.getLocationParameter()).x;
    }

    @Override
    public final double getY() {
        return owner.getLocationParameter().getModel()
                .getLocation(owner, owner.getLocationParameter()).y;
    }
}
