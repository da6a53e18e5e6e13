/*
 * Places edge labels at one of nine fixed spots by building a path-based edge label model for each
 * call. It uses the model's current distance and angle, plus the path ratio and side stored in the
 * chosen enum value. The nine enum values are also the full candidate list for automatic
 * placement, and LabelBuilder picks among them. Parameters are immutable and only hold the model
 * and a position. They write themselves without a model reference when they belong to the shared
 * INSTANCE.
 */
package app.graph.labels;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Lookup;
import app.geometry.OrientedRect;
import app.graph.labeling.NinePositionsEdgeLabelModelParameter;
import app.util.Attributes;
import app.util.QueryIterable;
import app.util.Views;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * An edge label model with nine positions: at the source end, the middle or the target end of the
 * edge path, each above, on or below the edge. Above and below keep the model's distance from the
 * path; the placement itself is that of an {@link EdgePathLabelModel} at path ratio 0, 0.5 or 1.
 */
@app.properties.Binding(name = "NinePositionsEdgeLabelModel")
@Attributes(nullable = false, required = true, deprecated = false)
public class NinePositionsEdgeLabelModel implements LabelModel, LabelParameterProvider {

  /**
   * The shared instance.
   */
  @Nonnull
  public static final NinePositionsEdgeLabelModel INSTANCE = new NinePositionsEdgeLabelModel();

  /**
   * The nine positions: the end of the edge (source, center, target) and the side (above,
   * centered on, below).
   */
  public enum NinePositionsEdgePosition {
    /**
     * The ratio runs along the edge path: 0 at the source, 0.5 in the middle, 1 at the target. The
     * side picks above, on or below the edge.
     */
    SOURCE_ABOVE(0, EdgeSides.ABOVE_EDGE),
    CENTER_ABOVE(0.5, EdgeSides.ABOVE_EDGE),
    TARGET_ABOVE(1, EdgeSides.ABOVE_EDGE),
    SOURCE_CENTERED(0, EdgeSides.ON_EDGE),
    CENTER_CENTERED(0.5, EdgeSides.ON_EDGE),
    TARGET_CENTERED(1, EdgeSides.ON_EDGE),
    SOURCE_BELOW(0, EdgeSides.BELOW_EDGE),
    CENTER_BELOW(0.5, EdgeSides.BELOW_EDGE),
    TARGET_BELOW(1, EdgeSides.BELOW_EDGE);

    final double ratio;
    final EdgeSides side;

    NinePositionsEdgePosition(double ratio, EdgeSides side) {
      this.ratio = ratio;
      this.side = side;
    }
  }

  /**
   * The gap between the label and the path for the above and below sides; the angle starts at 0.
   */
  private double distance = 10;
  private double angle;

  public final double getDistance() {
    return distance;
  }

  public final void setDistance(double value) {
    this.distance = value;
  }

  public final double getAngle() {
    return angle;
  }

  public final void setAngle(double value) {
    this.angle = value;
  }

  @Nonnull
  public final Appearance createParameter(@Nonnull NinePositionsEdgePosition position) {
    return new NinePositionsParameter(this, position);
  }

  @Override
  @Nonnull
  public final OrientedRect computeBounds(@Nonnull Binding label, @Nonnull Appearance parameter) {
    NinePositionsEdgePosition position = ((NinePositionsParameter) parameter).position;
    // A new path model is built on every call, so changing distance or angle later moves labels
    // whose parameters already exist. For example, TARGET_BELOW with the default distance gives
    // ratio 1 on BELOW_EDGE: the target end of the path, 10 below the edge.
    EdgePathLabelModel path = new EdgePathLabelModel(distance, 0, angle, false, position.side);
    Appearance pathParameter = path.createParameter(position.ratio, position.side);
    return path.computeBounds(label, pathParameter);
  }

  @Override
  @Nonnull
  public Appearance createDefaultPosition() {
    return createParameter(NinePositionsEdgePosition.CENTER_CENTERED);
  }

  @Override
  @Nonnull
  public Lookup getVisibility(@Nonnull Binding label, @Nonnull Appearance parameter) {
    // All nine positions share the same descriptor lookup, so none is preferred over another by
    // its descriptor.
    return LabelCandidateDescriptor.externalLookup;
  }

  @Override
  @Nonnull
  public QueryIterable<Appearance> getParameters(@Nonnull Binding label, @Nonnull LabelModel model) {
    NinePositionsEdgeLabelModel m = (NinePositionsEdgeLabelModel) model;
    ArrayList<Appearance> result = new ArrayList<>();
    // Candidates follow declaration order. LabelBuilder keeps a candidate only when it is strictly
    // closer, so on a tie the earlier position wins.
    for (NinePositionsEdgePosition position : NinePositionsEdgePosition.values()) {
      result.add(m.createParameter(position));
    }
    return Views.asQuery(result);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    if (type == LabelParameterProvider.class) {
      return (TLookup) this;
    }
    if (type == LabelPlacer.class) {
      return (TLookup) LabelBuilder.INSTANCE;
    }
    return null;
  }

  /**
   * Holds only final fields, so an instance can be shared freely.
   */
  private static final class NinePositionsParameter implements Appearance, Validator {
    private final NinePositionsEdgeLabelModel model;
    final NinePositionsEdgePosition position;

    NinePositionsParameter(NinePositionsEdgeLabelModel model, NinePositionsEdgePosition position) {
      this.model = model;
      this.position = position;
    }

    @Override
    @Nonnull
    public LabelModel getModel() {
      return model;
    }

    @Override
    public boolean accepts(@Nonnull Binding label) {
      // Only labels whose owner is a Component2 can use this parameter; LabelBuilder skips it for
      // others.
      return label.getOwner() instanceof Component2;
    }

    @Override
    public NinePositionsParameter clone() {
      return this;
    }

    @Override
    public boolean accepts(@Nonnull ViewContext context, @Nonnull Object value) {
      return true;
    }

    @Override
    @Nonnull
    public ValueConverter createValue(@Nonnull ViewContext context, @Nonnull Object value) {
      // The model is passed as null for the shared INSTANCE, and as the model itself otherwise, so
      // distance and angle are only written for non-shared models.
      return new NinePositionsEdgeLabelModelParameter(position, model == INSTANCE ? null : model);
    }
  }
}
