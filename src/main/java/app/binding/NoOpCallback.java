package app.binding;

import app.util.ListEnumerable;
import app.view.input.Chain;
import app.view.input.ChainNode;
import app.view.input.Side2;
import app.view.input.SnapHost;

/**
 * Side2 that does nothing; one shared instance is enough as it has no state.
 */
final class NoOpCallback implements Side2 {
   static final Side2 INSTANCE = new NoOpCallback();

   @Override
   public final void apply(Chain updater, SnapHost snapHost, ListEnumerable<ChainNode> labels, Component2 edge) {
   }
}
