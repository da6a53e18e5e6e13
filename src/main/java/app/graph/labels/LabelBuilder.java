package app.graph.labels;

import app.binding.Binding;
import app.geometry.OrientedRect;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The default {@link LabelPlacer} of the label models: of the candidate parameters that a model
 * offers through its {@link LabelParameterProvider}, it picks the one whose label box lies closest
 * to the wanted layout (anchor and center taken together, so the orientation counts too).
 */
public final class LabelBuilder implements LabelPlacer {

  /**
   * The shared instance.
   */
  public static final LabelBuilder INSTANCE = new LabelBuilder();

  private LabelBuilder() {
  }

  /**
   * Finds the candidate parameter of the model that comes closest to the given layout; the model's
   * default parameter when it offers no candidates.
   */
  @Override
  public Appearance placeLabel(@Nonnull Binding label, @Nonnull LabelModel model, @Nonnull OrientedRect layout) {
    LabelParameterProvider provider = model.lookup(LabelParameterProvider.class);
    Appearance best = null;
    if (provider != null) {
      best = findBest(label, layout, provider.getParameters(label, model));
    }
    // best is null when there is no provider, the list is empty, or no parameter accepts the
    // label.
    return best != null ? best : model.createDefaultPosition();
  }

  /**
   * Picks of the given parameters the one whose label box comes closest to the given layout, or
   * null when the list holds none.
   */
  @Nullable
  public Appearance createParameter(@Nonnull Binding label, @Nonnull OrientedRect layout, @Nonnull List<?> parameters) {
    return findBest(label, layout, parameters);
  }

  private static Appearance findBest(Binding label, OrientedRect layout, Iterable<?> parameters) {
    Point anchor = OrientedRectUtils.getTopLeft(layout);
    Point center = OrientedRectUtils.getCenter(layout);
    Appearance best = null;
    double bestDistance = Double.POSITIVE_INFINITY;
    for (Object item : parameters) {
      // Every item must be an Appearance, or the cast fails.
      Appearance parameter = (Appearance) item;
      if (!parameter.accepts(label)) {
        continue;
      }
      OrientedRect bounds = parameter.getModel().computeBounds(label, parameter);
      // Anchors 3 apart and centers 4 apart give a distance of 7. A box shifted without turning
      // has both terms equal, while a turned box raises the anchor term.
      double distance = anchor.distance(OrientedRectUtils.getTopLeft(bounds))
          + center.distance(OrientedRectUtils.getCenter(bounds));
      // A strict comparison keeps the earlier parameter on ties, and a NaN distance is never
      // chosen.
      if (distance < bestDistance) {
        bestDistance = distance;
        best = parameter;
      }
    }
    return best;
  }
}
