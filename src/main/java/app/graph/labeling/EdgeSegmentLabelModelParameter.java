/*
 * Holds the settings for placing a label on an edge and turns them into a label model parameter in
 * convert. The settings are which end the position is measured from, a segment index, a distance
 * and a ratio along the segment, all exposed as bound properties. The constructors or setters fill
 * them first. Convert then asks either the stored SmartEdgeLabelModel or a new one for a forward
 * or a reversed parameter built from the same three numbers.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.binding.Lookup;
import app.graph.labels.LabelModel;
import app.graph.labels.SmartEdgeLabelModel;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;

import javax.annotation.Nonnull;

/**
 * Parameter for an edge segment label model that contains location parameters.
 * This also contains a label location to allow configuring the position of
 * a label from either the edge source or the edge target.
 */
@Deprecated
@Binding(name = "SmartEdgeLabelModelParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class EdgeSegmentLabelModelParameter extends ValueConverter {

  /**
   * Starts at FROM_SOURCE, which matches the Location default annotation; convert treats a null
   * location the same as FROM_SOURCE.
   */
  private LabelLocation location = LabelLocation.FROM_SOURCE;

  private int segmentIndex;

  private double distance;

  /**
   * Starts at 0.5, which matches the SegmentRatio default annotation; the constructors and setters
   * store any value without a range check.
   */
  private double segmentRatio = 0.5d;

  /**
   * Stays null after the no-argument and four-argument constructors, and convert then uses a new
   * SmartEdgeLabelModel.
   */
  private LabelModel model;

  @ConverterMarker
  public EdgeSegmentLabelModelParameter() {
  }

  @ConverterMarker
  public EdgeSegmentLabelModelParameter(@Nonnull LabelLocation location, int segmentIndex, double distance, double segmentRatio) {
    this.location = location;
    this.segmentIndex = segmentIndex;
    this.distance = distance;
    this.segmentRatio = segmentRatio;
  }

  /**
   * Only this constructor sets the model, and it takes a SmartEdgeLabelModel, whereas setModel
   * accepts any LabelModel.
   */
  @ConverterMarker
  public EdgeSegmentLabelModelParameter(@Nonnull LabelLocation location, int segmentIndex, double distance, double segmentRatio, SmartEdgeLabelModel model) {
    this.location = location;
    this.segmentIndex = segmentIndex;
    this.distance = distance;
    this.segmentRatio = segmentRatio;
    this.model = model;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Model")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final LabelModel getModel() {
    return model;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Model")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setModel(LabelModel value) {
    this.model = value;
  }

  @DefaultValue(classValue = LabelLocation.class, stringValue = "FROM_SOURCE", type = DefaultValue.AttributeType.ENUM_TYPE)
  @Binding(name = "Location")
  @Nonnull
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final LabelLocation getLocation() {
    return location;
  }

  @DefaultValue(classValue = LabelLocation.class, stringValue = "FROM_SOURCE", type = DefaultValue.AttributeType.ENUM_TYPE)
  @Binding(name = "Location")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setLocation(@Nonnull LabelLocation value) {
    this.location = value;
  }

  @DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
  @Binding(name = "SegmentIndex")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final int getSegmentIndex() {
    return segmentIndex;
  }

  @DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
  @Binding(name = "SegmentIndex")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setSegmentIndex(int value) {
    this.segmentIndex = value;
  }

  @DefaultValue(doubleValue = 0.5, type = DefaultValue.AttributeType.DOUBLE_TYPE)
  @Binding(name = "SegmentRatio")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final double getSegmentRatio() {
    return segmentRatio;
  }

  @DefaultValue(doubleValue = 0.5, type = DefaultValue.AttributeType.DOUBLE_TYPE)
  @Binding(name = "SegmentRatio")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setSegmentRatio(double value) {
    this.segmentRatio = value;
  }

  @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
  @Binding(name = "Distance")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final double getDistance() {
    return distance;
  }

  @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
  @Binding(name = "Distance")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setDistance(double value) {
    this.distance = value;
  }

  /**
   * Any model that is not a SmartEdgeLabelModel, null included, is replaced by a new
   * SmartEdgeLabelModel on each call. A null or FROM_SOURCE location leads to createParameter and
   * any other location to createReversedParameter, both with the same three values. For example, a
   * reversed location with index 2, distance 5 and ratio 0.25 calls createReversedParameter(2,
   * 5.0, 0.25). The lookup argument is not used.
   */
  @Override
  @ConverterMarker
  public Object convert(Lookup lookup) {
    SmartEdgeLabelModel labelModel = model instanceof SmartEdgeLabelModel ? (SmartEdgeLabelModel) model : new SmartEdgeLabelModel();
    return (location == null || LabelLocation.FROM_SOURCE.equals(location)) ? labelModel.createParameter(segmentIndex, distance, segmentRatio) : labelModel
            .createReversedParameter(segmentIndex, distance, segmentRatio);
  }
}
