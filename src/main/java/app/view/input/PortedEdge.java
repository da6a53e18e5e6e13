package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Point;
import app.graph.labels.Appearance;

/**
 * The snap result of a label that snaps to a snap line: the snap line result
 * ({@link EdgeLabelModelParameter}) together with the label model parameter that puts the label
 * where it snaps.
 */
final class PortedEdge extends EdgeLabelModelParameter {
  @Nonnull
  private final Appearance layoutParameter;

  PortedEdge(@Nonnull Appearance layoutParameter, double priority, @Nonnull Point target, @Nullable Object payload,
      @Nullable Candidate direction, @Nonnull Point guide, @Nullable Object guideObject) {
    // The snap type is always SNAPPED_XY. The layout parameter fixes the whole label position, so
    // neither axis keeps the pointer coordinate.
    super(priority, target, payload, direction, guide, guideObject, SnapType.SNAPPED_XY);
    this.layoutParameter = layoutParameter;
  }

  /** The label model parameter of the label where it snaps. */
  @Nonnull
  public Appearance getLayoutParameter() {
    return layoutParameter;
  }
}
