/*
 * Holds five force-layout parameters, each a Direction3 that pairs a model with a mode and a
 * value: node repulsion, edge attraction, intersection weight, damping and an iteration cap. The
 * constructor builds them from factory methods and sets their modes and starting values. install
 * registers all five on a LayoutPipeline after the superclass has installed. The getters and
 * setters read or write the value or model inside each entry, and applyQuality maps one quality
 * number onto the iteration cap and the two model modes.
 */
package app.layout2;

import app.graph2.Guard;

class ForceLayoutSettings extends Options {

	/**
	 * Built at declaration with DEFAULT_MODE; the constructor then switches it to STANDARD_MODE
	 * with value 1.
	 */
	Direction3 nodeRepulsion = new Direction3(createNodeRepulsionModel(), Direction3.DEFAULT_MODE, 0, 50);

	Direction3 edgeAttraction;

	Direction3 intersectionWeight;

	Direction3 damping;

	Direction3 iterationCap;

	public ForceLayoutSettings() {
		nodeRepulsion.setMode(Direction3.STANDARD_MODE);
		nodeRepulsion.setValue(1);

		edgeAttraction = new Direction3(createEdgeAttractionModel(), Direction3.DEFAULT_MODE, 0, 50);
		edgeAttraction.setMode(Direction3.STANDARD_MODE);
		edgeAttraction.setValue(1);

		intersectionWeight = new Direction3(createIntersectionModel(), Direction3.DEFAULT_MODE, 0, 200);
		intersectionWeight.setMode(Direction3.WEIGHT_MODE);
		intersectionWeight.setValue(0.3);

		iterationCap = new Direction3(createIterationModel(), Direction3.DEFAULT_MODE, 0, 10000);
		iterationCap.setMode(Direction3.STANDARD_MODE);
		iterationCap.setValue(0);

		// Unlike the other entries, damping's model is created directly rather than through an
		// overridable method.
		damping = new Direction3(new RandomPointGenerator(), Direction3.DEFAULT_MODE, 0, 1);
		damping.setMode(Direction3.DAMPING_MODE);
		damping.setValue(0.01);
	}

	/**
	 * These factory methods run from the constructor, so an override executes before any subclass
	 * field initializers have run.
	 */
	NodeOffsetAdjuster.ScaledOffsetAdjuster createIntersectionModel() {
		return new NodeOffsetAdjuster.ScaledOffsetAdjuster();
	}

	StepFactory createNodeRepulsionModel() {
		return new RepulsionForce();
	}

	StepFactory createEdgeAttractionModel() {
		return new RepulsionForce2();
	}

	StepFactory createIterationModel() {
		return new PositionApplier();
	}

	@Override
	public void install(LayoutPipeline options) {
		super.install(options);
		options.addForce(nodeRepulsion);
		options.addForce(edgeAttraction);
		options.addForce(damping);
		options.addForce(intersectionWeight);
		options.addForce(iterationCap);
	}

	public double getEdgeAttraction() {
		return edgeAttraction.getValue();
	}

	public void setEdgeAttraction(double strength) {
		edgeAttraction.setValue(strength);
	}

	public StepFactory getEdgeAttractionModel() {
		return edgeAttraction.getModel();
	}

	public void setEdgeAttractionModel(StepFactory m) {
		edgeAttraction.setModel(m);
	}

	public double getNodeRepulsion() {
		return nodeRepulsion.getValue();
	}

	public void setNodeRepulsion(double strength) {
		nodeRepulsion.setValue(strength);
	}

	public StepFactory getNodeRepulsionModel() {
		return nodeRepulsion.getModel();
	}

	public void setNodeRepulsionModel(StepFactory m) {
		nodeRepulsion.setModel(m);
	}

	public double getDamping() {
		return damping.getValue();
	}

	public void setDamping(double damping) {
		this.damping.setValue(damping);
	}

	public StepFactory getDampingModel() {
		return damping.getModel();
	}

	public void setDampingModel(StepFactory m) {
		damping.setModel(m);
	}

	public double getIntersectionWeight() {
		return intersectionWeight.getValue();
	}

	public double getIterationCap() {
		return iterationCap.getValue();
	}

	public void setIterationCap(double w) {
		iterationCap.setValue(w);
	}

	public void setIntersectionWeight(double w) {
		intersectionWeight.setValue(w);
	}

	public StepFactory getIntersectionWeightModel() {
		return intersectionWeight.getModel();
	}

	public void setIntersectionWeightModel(StepFactory m) {
		intersectionWeight.setModel(m);
	}

	/**
	 * Casts the current model to RepulsionForce2, so after setEdgeAttractionModel with another
	 * type, this getter and setEdgeAttractionMode throw ClassCastException.
	 */
	public int getEdgeAttractionMode() {
		return ((RepulsionForce2) edgeAttraction.getModel()).getOrder();
	}

	public void setEdgeAttractionMode(int mode) {
		((RepulsionForce2) edgeAttraction.getModel()).setOrder(mode);
	}

	/**
	 * Casts the current model to RepulsionForce, so after setNodeRepulsionModel with another type,
	 * this getter and setNodeRepulsionMode throw ClassCastException.
	 */
	public int getNodeRepulsionMode() {
		return ((RepulsionForce) nodeRepulsion.getModel()).getMode();
	}

	public void setNodeRepulsionMode(int mode) {
		((RepulsionForce) nodeRepulsion.getModel()).setMode(mode);
	}

	/**
	 * Bands are tested from the lowest bound upward: q = 0.75 first matches q < 0.8, which gives
	 * cap 0.1 and both modes 3. Negative q lands in the q < 0.2 band, while q of 1 or more, and
	 * NaN, which fails every comparison, reach the final cap of 2.
	 */
	public void applyQuality(double q) {
		int[] _tmp = Guard.getGuard();
		// Exactly zero is checked before q < 0.2, so it gets repulsion mode 1 rather than 2.
		if (q == 0) {
			setIterationCap(0);
			setNodeRepulsionMode(1);
			setEdgeAttractionMode(1);
			if (_tmp != null)
				return;
		}
		if (q < 0.2) {
			setIterationCap(0);
			setNodeRepulsionMode(2);
			setEdgeAttractionMode(1);
			if (_tmp != null)
				return;
		}
		if (q < 0.4) {
			setIterationCap(0);
			setNodeRepulsionMode(1);
			setEdgeAttractionMode(2);
			if (_tmp != null)
				return;
		}
		if (q < 0.5) {
			setIterationCap(0);
			setNodeRepulsionMode(2);
			setEdgeAttractionMode(2);
			if (_tmp != null)
				return;
		}
		if (q < 0.6) {
			setIterationCap(0);
			setNodeRepulsionMode(3);
			setEdgeAttractionMode(2);
			if (_tmp != null)
				return;
		}
		if (q < 0.7) {
			setIterationCap(0);
			setNodeRepulsionMode(3);
			setEdgeAttractionMode(3);
			if (_tmp != null)
				return;
		}
		if (q < 0.8) {
			setIterationCap(0.1);
			setNodeRepulsionMode(3);
			setEdgeAttractionMode(3);
			if (_tmp != null)
				return;
		}
		if (q < 0.9) {
			setIterationCap(0.3);
			setNodeRepulsionMode(3);
			setEdgeAttractionMode(3);
			if (_tmp != null)
				return;
		}
		if (q < 1) {
			setIterationCap(0.6);
			setNodeRepulsionMode(3);
			setEdgeAttractionMode(3);
			if (_tmp != null)
				return;
		}
		setIterationCap(2);
		setNodeRepulsionMode(3);
		setEdgeAttractionMode(3);
	}
}

// class ForceLayoutSettings
