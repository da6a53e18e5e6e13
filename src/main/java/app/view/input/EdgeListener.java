package app.view.input;

import app.binding.Binding;

/**
 * Move constraint for bindings.
 */
public interface EdgeListener extends MoveConstraint<Binding>
{
}
