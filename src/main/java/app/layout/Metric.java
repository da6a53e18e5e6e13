package app.layout;

import javax.annotation.Nonnull;

/**
 * Reduces a non-null label to one double value.
 */
public interface Metric {

	double measure(@Nonnull Label label);
}
