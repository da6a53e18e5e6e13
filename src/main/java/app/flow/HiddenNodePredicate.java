/*
 * Returns true for a node when the supplied map holds false for it, negating the stored visibility
 * Boolean.
 */
package app.flow;

import app.binding.DefaultValueMap;
import app.binding.Node2;

import java.util.function.Function;

final class HiddenNodePredicate implements Function<Node2,Boolean> {

	final DefaultValueMap visible;

	HiddenNodePredicate(DefaultValueMap visible) {
		this.visible = visible;
	}

	@Override
	public final Boolean apply(Node2 node) {
		return !(Boolean)this.visible.get(node);
	}
}
