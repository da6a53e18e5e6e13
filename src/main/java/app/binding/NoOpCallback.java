package app.binding;

import app.util.ListEnumerable;
import app.view.input.ChainNode;
import app.view.input.DrawContext;
import app.view.input.StepCollector;
import app.view.input.SnapHost;

/**
 * StepCollector that does nothing; one shared instance is enough as it has no state.
 */
final class NoOpCallback implements StepCollector {
   static final StepCollector INSTANCE = new NoOpCallback();

   @Override
   public final void collectResults(DrawContext updater, SnapHost snapHost, ListEnumerable<ChainNode> labels, Component2 edge) {
   }
}
