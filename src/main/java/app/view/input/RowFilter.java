package app.view.input;

import app.binding.Endpoint2;

/**
 * Adds no members; it only fixes the provider's type argument to Endpoint2.
 */
public interface RowFilter extends LocationProvider<Endpoint2> {
}
