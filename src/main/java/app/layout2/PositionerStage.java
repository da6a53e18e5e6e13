/*
 * Runs the chain's next layouter if there is one, then applies a PortKeys delegate that holds a
 * stage and a positioner. The getters and setters for both pass straight through to the delegate.
 */
package app.layout2;

import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.Layouter;
import app.layout.PathNode;
import app.layout.PortKeys;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PositionerStage extends ChainLink {
	private Layouter fallbackStage;
	private PortKeys delegate;

	public PositionerStage() {
		this(null);
	}

	public PositionerStage(@Nullable Layouter fallbackStage) {
		// The chain link starts with no next layouter; the given layouter, or a ShuffleLayout when
		// null, becomes the delegate's stage instead.
		super(null);
		if (fallbackStage == null) {
			fallbackStage = new ShuffleLayout();
		}

		this.delegate = new PortKeys(null);
		this.setStage(fallbackStage);
	}

	@Override
	public void layout(@Nonnull Graph graph) {
		Layouter stage = this.getNext();
		if (stage != null) {
			stage.layout(graph);
		}

		// The delegate runs after the next layouter, so it sees that layouter's result.
		this.delegate.apply(graph);
	}

	@Nullable
	public PathNode getPositioner() {
		return this.delegate.getPositioner();
	}

	public void setPositioner(@Nullable PathNode positioner) {
		this.delegate.setPositioner(positioner);
	}

	@Nullable
	public Layouter getStage() {
		return this.delegate.getStage();
	}

	public void setStage(@Nullable Layouter stage) {
		this.delegate.setStage(stage);
	}
}
