/*
 * Deprecated ChainNode built from a port candidate, a location and a move constraint. The shorter
 * constructor takes the location from ControlFlags.getPortLocation of the candidate. The route is
 * the anchor path of the port stored as the layout.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.util.Marker;

@Deprecated
@Marker
public class ModelItemAdapter extends ChainNode {
	public ModelItemAdapter( @Nonnull Endpoint2 portCandidate, @Nonnull Point location, @Nonnull MoveConstraint2 constraint) {
		super(location, constraint, portCandidate);
	}

	public ModelItemAdapter( @Nonnull Endpoint2 portCandidate, @Nonnull MoveConstraint2 constraint) {
		this(portCandidate, ControlFlags.getPortLocation(portCandidate), constraint);
	}

	@Override
	public AnchorLocation getRoute() {
		// The cast holds because both constructors pass the port candidate to the super
		// constructor; if getLayout returns anything else, it throws ClassCastException.
		return ControlFlags.getPortAnchorPath((Endpoint2)getLayout());
	}
}
