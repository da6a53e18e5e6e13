package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Component2;
import app.util.ListEnumerable;

/**
 * Description: Collector of chain step results.
 *
 */
public interface StepCollector {
	/**
	 * Collects results for a chain step.
	 * 
	 * @param step Chain step under consideration.
	 * @param scope Target scope.
	 * @param nodes Collection of found nodes.
	 * @param root Root element.
	 */
	void collectResults(@Nonnull DrawContext step
			, @Nonnull SnapHost scope
			, @Nonnull ListEnumerable<ChainNode> nodes
			, @Nonnull Component2 root);
}
