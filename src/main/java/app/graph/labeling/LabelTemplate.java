/*
 * Holds the values for one new label (text, layout parameter, style, preferred size and tag) and
 * builds a LabelVisual from them in convert. A SerializationContext found through the lookup can
 * turn off styles, user tags and geometry for labels, and fixed defaults then replace the stored
 * values. The preferred size is applied only when it was set explicitly and size parsing is not
 * turned off, or when alwaysApplySize holds.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.binding.GraphElementType;
import app.binding.LabelVisual;
import app.binding.Lookup;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.geometry.SizeD;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.Mode;
import A.A.A.properties.SerializationContext;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.WriterProperties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Template for labels containing all the required information
 * to create a new label with the corresponding property values set.
 */
@Deprecated
@Binding(name = "Label")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class LabelTemplate extends ValueConverter {

  /**
   * Starts as a SizeD built with its no-argument constructor; convert applies it only when
   * preferredSizeSet or alwaysApplySize is true.
   */
  private SizeD preferredSize = new SizeD();

  /**
   * Only setPreferredSize sets this flag and nothing resets it, so the initial size never counts
   * as set.
   */
  private boolean preferredSizeSet;

  private String text;

  private Appearance layoutParameter;

  private NodeView style;

  private Object tag;

  @ConverterMarker
  public LabelTemplate() {
  }

  @ConverterMarker
  public LabelTemplate(String text) {
    setText(text);
  }

  @Nullable
  @DefaultValue(stringValue = "", type = DefaultValue.AttributeType.STRING_TYPE)
  @Binding( name = "Text")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final String getText() {
    return text;
  }

  @DefaultValue(stringValue = "", type = DefaultValue.AttributeType.STRING_TYPE)
  @Binding( name = "Text")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setText(@Nullable String value) {
    this.text = value;
  }

  @Nullable
  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "LayoutParameter")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final Appearance getLayoutParameter() {
    return layoutParameter;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "LayoutParameter")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setLayoutParameter(@Nullable Appearance value) {
    this.layoutParameter = value;
  }

  @Nullable
  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Style")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final NodeView getStyle() {
    return style;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Style")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setStyle(@Nullable NodeView value) {
    this.style = value;
  }

  @DefaultValue(stringValue = "Empty", classValue = SizeD.class)
  @Binding(name = "PreferredSize")
  @Nonnull
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final SizeD getPreferredSize() {
    return preferredSize;
  }

  @DefaultValue(stringValue = "Empty", classValue = SizeD.class)
  @Binding(name = "PreferredSize")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setPreferredSize(@Nonnull SizeD value) {
    this.preferredSize = value;
    this.preferredSizeSet = true;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Tag")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final Object getTag() {
    return tag;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Tag")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setTag(Object value) {
    this.tag = value;
  }

  @Override
  @ConverterMarker
  public Object convert(Lookup lookup) {
    boolean disableStyles = false;
    // Taken from LabelLocation.isInitialized(); when it is true, the preferred size is applied
    // even where useEmptySize holds.
    boolean alwaysApplySize = LabelLocation.isInitialized();
    boolean disableUserTags = false;
    boolean disableGeometry = false;
    Object found = lookup.lookup(SerializationContext.class);
    SerializationContext context = found instanceof SerializationContext ? (SerializationContext) found : null;
    if (context != null) {
      // Each flag is true only when ANDing the writer property with LABEL yields LABEL; without a
      // context, all three flags stay false.
      disableStyles = GraphElementType.LABEL.equals(context.getProperty(WriterProperties.disableStyles).and(GraphElementType.LABEL));
      disableUserTags = GraphElementType.LABEL.equals(context.getProperty(WriterProperties.disableUserTags).and(GraphElementType.LABEL));
      disableGeometry = GraphElementType.LABEL.equals(context.getProperty(WriterProperties.disableGeometry).and(GraphElementType.LABEL));
    }
    // A null text becomes the empty string, and a null layout parameter or turned-off geometry
    // falls back to DefaultValues.CENTER_ALIGNMENT. The first constructor argument is passed as
    // null.
    LabelVisual label = new LabelVisual(null, getText() != null ? getText() : "",
        !disableGeometry && getLayoutParameter() != null ? getLayoutParameter() : DefaultValues.CENTER_ALIGNMENT);
    // the empty size is used unless a size was set and label sizes are parsed
    boolean useEmptySize = !preferredSizeSet || (context != null && !context.getProperty(WriterProperties.parseLabelSize).booleanValue());
    if (useEmptySize) {
      label.setLayout(SizeD.EMPTY);
    }
    // Runs after the empty-size step, so when both apply the preferred size is set last. Example:
    // with a 40 by 20 size set and no context, useEmptySize is false and the layout becomes 40 by
    // 20. With a context whose parseLabelSize is false, the layout becomes SizeD.EMPTY unless
    // alwaysApplySize holds. A new SizeD built from the stored width and height is passed.
    if (!useEmptySize || alwaysApplySize) {
      label.setLayout(new SizeD(preferredSize.width, preferredSize.height));
    }
    if (!disableUserTags) {
      label.setValue(getTag());
    }
    // A null style, or styles turned off by the context, fall back to DefaultValues.INSTANCE.
    label.setStyle(disableStyles || getStyle() == null ? DefaultValues.INSTANCE : getStyle());
    return label;
  }
}
