/*
 * Holds a segment index, a ratio along that segment and an optional overlay factory. On convert,
 * it asks a SegmentRatioPortLocationModel for the location at that ratio on that segment. The
 * factory is used only if it is a SegmentRatioPortLocationModel; otherwise the shared INSTANCE
 * answers. Index and ratio stay 0 until set.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.diagram.ports.location.OverlayFactory;
import app.diagram.ports.location.SegmentRatioPortLocationModel;

/**
 * Wraps the arguments for {@link app.diagram.ports.location.SegmentRatioPortLocationModel#segmentAt(double, int) SegmentRatioPortLocationModel.segmentAt(double segmentRatio, int segmentIndex)} into
 * a converter.
 */
@Deprecated
@Marker
@Binding(name = "SegmentRatioParameter")
@Attributes(deprecated = false, required = true, nullable = false)
@ConverterMarker
public class SegmentRatioParameter extends ValueConverter {
  /**
   * The index of the segment.
   */
  private int index;
  /**
   * The ratio on the segment.
   */
  private double ratio;
  /**
   * Null unless set. Any OverlayFactory that is not a SegmentRatioPortLocationModel is ignored by
   * convert.
   */
  private OverlayFactory model;

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Model")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final OverlayFactory getModel() {
    return this.model;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Model")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setModel(OverlayFactory model) {
    this.model = model;
  }

  /**
   * Default constructor.
   */
  @ConverterMarker
  public SegmentRatioParameter() {
  }

  @DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
  @Binding(name = "Index")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final int getIndex() {
    return this.index;
  }

  @DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
  @Binding(name = "Index")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setIndex(int index) {
    this.index = index;
  }

  @DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
  @Binding(name = "Ratio")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final double getRatio() {
    return this.ratio;
  }

  @DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
  @Binding(name = "Ratio")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setRatio(double ratio) {
    this.ratio = ratio;
  }

  @Override
  @ConverterMarker
  public Object convert(Lookup lookup) {
    // Null and other factory types both end up null here, then fall back on the next line.
    SegmentRatioPortLocationModel myModel = this.model instanceof SegmentRatioPortLocationModel ? (SegmentRatioPortLocationModel)model : null;
    myModel = myModel != null ? myModel : SegmentRatioPortLocationModel.INSTANCE;
    // Ratio comes first and index second, the reverse of the field order. Example: model null,
    // ratio 0.5, index 2 gives SegmentRatioPortLocationModel.INSTANCE.segmentAt(0.5, 2).
    return myModel.segmentAt(this.getRatio(), this.getIndex());
  }
}
