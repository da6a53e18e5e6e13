package app.view.input;

import app.binding.Node2;

/**
 * Observer for nodes.
 */
public interface NodeObserver extends LocationProvider<Node2>
{
}
