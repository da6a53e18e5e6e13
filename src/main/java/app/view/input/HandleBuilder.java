package app.view.input;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.geometry.AnchorLocation;
import app.geometry.GeoPoint;
import app.geometry.OrientedRect;
import app.geometry.Point;
import app.graph.labels.Appearance;
import app.graph.labels.LabelModel;
import app.graph.labels.LabelParameterProvider;

/**
 * Drags a label among the positions its label model offers: while dragged, the position nearest
 * to the pointer is the candidate; when the drag finishes the label takes it, a canceled drag
 * leaves the label where it was.
 */
public class HandleBuilder implements FigureHandle {

  /** A position the label model offers, with the label's rectangle there. */
  static final class HandleItem {
    @Nonnull
    private final Appearance parameter;
    @Nonnull
    private final OrientedRect rect;

    HandleItem(@Nonnull Appearance parameter, @Nonnull OrientedRect rect) {
      this.parameter = parameter;
      this.rect = rect;
    }

    @Nonnull
    final OrientedRect getRect() {
      return rect;
    }
  }

  @Nonnull
  private final Binding label;

  @Nullable
  private Graph graph;
  @Nonnull
  private final List<HandleItem> candidates = new ArrayList<HandleItem>();
  @Nullable
  private HandleItem candidate;

  public HandleBuilder(@Nonnull Binding label) {
    this.label = label;
  }

  // The options ShapeSelector hands on: no caller shows what they do, so they change nothing.

  public final void setSelectable(boolean selectable) {
  }

  public final void setMode(@Nonnull PreviewMode mode) {
  }

  @Override
  @Nonnull
  public AnchorLocation getLayout() {
    // With no candidate, which is before the first move or after the drag ends, the handle sits at
    // the top right of the label's current rectangle.
    return Point.vectorOf((candidate != null ? candidate.getRect()
        : ControlFlags.getLabelPosition(label)).getTopRight());
  }

  @Override
  public void attach(@Nonnull ToolContext ctx) {
    // This may be null; the finish then picks a candidate but changes nothing.
    graph = ControlFlags.findGraph(ctx);
    candidate = null;
    candidates.clear();
    // Candidates are gathered once per drag. A model without a LabelParameterProvider leaves the
    // list empty, so no candidate is ever found and the label stays put.
    Appearance current = label.getLayoutParameter();
    LabelModel model = current.getModel();
    LabelParameterProvider provider = model.lookup(LabelParameterProvider.class);
    if (provider != null) {
      for (Appearance parameter : provider.getParameters(label, model))
        candidates.add(new HandleItem(parameter, model.computeBounds(label, parameter)));
    }
  }

  @Override
  public void updateBounds(@Nonnull ToolContext ctx, @Nonnull Point firstPoint, @Nonnull Point eventPoint) {
    // Picks the candidate whose top right corner is nearest to the pointer. Because the comparison
    // is a strict <, the earlier candidate wins on equal distances.
    ItemLocationFunction location = new ItemLocationFunction(this);
    HandleItem best = null;
    double bestDistance = Double.POSITIVE_INFINITY;
    for (HandleItem item : candidates) {
      double distance = location.apply(item).getTopRight().distance(eventPoint);
      if (distance < bestDistance) {
        bestDistance = distance;
        best = item;
      }
    }
    // Null when there are no candidates.
    candidate = best;
  }

  /** Cancels the drag: the label keeps its position. */
  @Override
  public void attachBounds(@Nonnull ToolContext ctx, @Nonnull Point eventPoint) {
    candidate = null;
    candidates.clear();
    graph = null;
  }

  /** Finishes the drag: the label takes the candidate nearest to the last point. */
  @Override
  public void transformBounds(@Nonnull ToolContext ctx, @Nonnull Point center, @Nonnull Point offset) {
    // The final candidate is read before attachBounds clears the state, which is why chosen and
    // graph are copied first.
    updateBounds(ctx, center, offset);
    HandleItem chosen = candidate;
    Graph g = graph;
    attachBounds(ctx, offset);
    // The appearance is set only when it is a different object from the current one, so a drop on
    // the starting position leaves the graph untouched.
    if (g != null && chosen != null && chosen.parameter != label.getLayoutParameter())
      g.setLabelAppearance(label, chosen.parameter);
  }
}
