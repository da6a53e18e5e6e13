/*
 * Combines the snap handlers of several label models into one handler. The constructor asks each
 * model's lookup for a SnapEventHandler, drops null results and keeps the rest in input order.
 * Both snap callbacks forward their arguments unchanged to the kept handlers in that order. When
 * EdgeSegmentLabelModel.getLookupStrings() returns null, only the first kept handler is called.
 */
package app.graph.labels;

import app.binding.Binding;
import app.geometry.OrientedRect;
import app.util.Stream2;
import app.util.Views;
import app.view.input.SnapDispatcher;
import app.view.input.SnapEventHandler;
import app.view.input.SnapHost;
import app.view.input.ToolContext;

import java.util.function.Function;

class CompositeLabelModel2 implements SnapEventHandler {
  private final Iterable<SnapEventHandler> models;
  
  /**
   * A model whose lookup yields no SnapEventHandler contributes nothing, so empty or handler-less
   * input gives a handler whose callbacks do nothing.
   */
  public CompositeLabelModel2(Iterable<LabelModel> models) {
    this.models = Views.asList(Stream2.toArray(
        SnapEventHandler.class,
        Stream2.where(Stream2.select(models, new Function<LabelModel, SnapEventHandler>() {
          @Override
          public SnapEventHandler apply(LabelModel input) {
            return input.lookup(SnapEventHandler.class);
          }
        }), new Function<SnapEventHandler, Boolean>() {
          @Override
          public Boolean apply(SnapEventHandler input) {
            return input != null;
          }
        })));
  }

  @Override
  public final void handleSnap(SnapDispatcher owner, ToolContext context, Binding label) {
    // The flag is read once per call, before any handler runs, so every handler in one call sees
    // the same decision.
    boolean b = EdgeSegmentLabelModel.getLookupStrings() != null;
    for (SnapEventHandler model : this.models) {
      model.handleSnap(owner, context, label);
      if (!b) break;
    }
  }

  @Override
  public final void handleSnapTo(SnapDispatcher owner, SnapHost host, OrientedRect bounds, Binding owner2) {
    boolean b = EdgeSegmentLabelModel.getLookupStrings() != null;
    for (SnapEventHandler model : this.models) {
      model.handleSnapTo(owner, host, bounds, owner2);
      if (!b) break;
    }
  }
}
