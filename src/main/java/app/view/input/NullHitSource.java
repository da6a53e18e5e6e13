/*
 * A hit tester that finds nothing: it returns -1 for every context, graph, model and location.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Component2;
import app.binding.Graph;
import app.geometry.Point;

class NullHitSource implements HitTester
{

	@Override
	public final int hitTest(ToolContext context, Graph graph, Component2 model, @Nonnull Point location)
	{
		return -1;
	}

}
