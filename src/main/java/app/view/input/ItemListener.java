package app.view.input;

import app.binding.Endpoint2;

/**
 * Move constraint for endpoints.
 */
public interface ItemListener extends MoveConstraint<Endpoint2>
{
}
