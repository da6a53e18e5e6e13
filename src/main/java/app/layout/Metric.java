package app.layout;

import app.graph2.Key;

import javax.annotation.Nonnull;

/**
 * Reduces a non-null label to one double value.
 */
public interface Metric {

	/** The Metric of each node, as StyleConfigurator binds its node styles. */
	Key<Metric> styleKey = new Key<Metric>(Metric.class, Metric.class, "RadialLayout", "NodeStyleDpKey");

	double measure(@Nonnull Label label);
}
