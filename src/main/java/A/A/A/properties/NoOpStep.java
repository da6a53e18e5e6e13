/*
 * A stateless Overlay that is also its own OverlayFactory. It accepts every endpoint and places
 * each one at Point.ORIGIN. It offers no alignment or lookups, and returns itself as clone, model
 * and closest parameter. The private constructor limits it to the two shared instances.
 */
package A.A.A.properties;

import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.diagram.ports.location.Overlay;
import app.diagram.ports.location.OverlayFactory;
import app.geometry.Point;
import app.util.Marker;

import javax.annotation.Nonnull;

/**
 * Implementing {@link Overlay} and to be its model and factory as well
 * 
 */
@Deprecated
 @Marker
public final class NoOpStep implements Overlay, OverlayFactory {

	static final OverlayFactory DEFAULT_INSTANCE = new NoOpStep();
    @Deprecated
     @Marker
	public final static Overlay PUBLIC_INSTANCE = new NoOpStep();

	private NoOpStep() {
	}

	@Override
	public final NoOpStep clone() {
		// Returning this is enough because the instance holds no state.
		return this;
	}

	@Override
	public final OverlayFactory getModel() {
		return this;
	}

	@Override
	public final boolean isApplicable(final Endpoint endpoint) {
		return true;
	}

	@Override
	public final <TLookup> TLookup lookup(Class<TLookup> type) {
		return null;
	}

	@Override
	@Nonnull
	public final Point getLocation(Endpoint2 endpoint,
			final Overlay activeOverlay) {
		return Point.ORIGIN;
	}

	@Override
	public final Overlay findClosestParameter(Endpoint endpoint, @Nonnull final Point at) {
		return this;
	}

	@Override
	public final Lookup getAlignment(Endpoint2 endpoint, final Overlay activeOverlay) {
		return Lookup.EMPTY;
	}

}
