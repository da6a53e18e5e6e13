package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.FilterResult;
import A.A.A.properties.SerializationContext;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.WriterProperties;
import app.binding.GraphElementType;
import app.binding.Link;
import app.binding.Lookup;
import app.geometry.GeoPoint;
import app.geometry.Point;

import javax.annotation.Nonnull;

/**
 * Describes a bend by its location ( {@link #getLocation() Location} ) and tag.
 *
 * @see #getLocation()
 * @see #getTag()
 */
@Deprecated
@Marker
@Binding(name = "Bend")
@Attributes(deprecated = false, required = true, nullable = false)
@ConverterMarker
public final class PointModel extends ValueConverter {
  private Point location;
  private Object tag;

  /**
   * The given point replaces the default one and is kept by reference; the tag starts as NOT_SET.
   */
  PointModel(@Nonnull Point location) {
    this.location = new Point();
    this.tag = FilterResult.NOT_SET;
    this.location = location;
  }

  @ConverterMarker
  public PointModel() {
    this.location = new Point();
    this.tag = FilterResult.NOT_SET;
  }

  @Override
  @ConverterMarker
  public Object convert(Lookup lookup) {
    // Without a SerializationContext in the lookup, tags are never disabled.
    boolean isDisabled = false;

    final Object service = lookup.lookup(SerializationContext.class);
    SerializationContext context;
    if (service instanceof SerializationContext) {
      context = (SerializationContext)service;
    } else {
      context = null;
    }

    if (context != null) {
      // User tags count as disabled when the property's value, or the BEND default passed here,
      // equals BEND.
      isDisabled = GraphElementType.BEND.equals(context.getProperty(WriterProperties.disableUserTags).and(GraphElementType.BEND));
    }

    // Only the x and y of the location are carried into the link.
    Link link = new Link(null, new GeoPoint(this.location.x, this.location.y));
    // When tags are disabled, the link gets no user data, even if a tag is set.
    if (!isDisabled) {
      link.setValue(this.tag);
    }

    return link;
  }

  /**
   * Gets the location of the bend.
   *
   * @return the location of the bend
   */
  @Nonnull
  @Binding(name = "Location")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final Point getLocation() {
    return this.location;
  }

  @Binding(name = "Location")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setLocation(@Nonnull Point location) {
    this.location = location;
  }

  /**
   * Gets the tag associated with the bend.
   * Unless user tags are disabled for bends, it is set as the user data of the created {@link Link}.
   *
   * @return the user tag of the bend
   */
  @DefaultValue(stringValue = "NotSet", classValue = FilterResult.class)
  @Binding(name = "Tag")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final Object getTag() {
    return this.tag;
  }

  @DefaultValue(stringValue = "NotSet", classValue = FilterResult.class)
  @Binding(name = "Tag")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setTag(Object tag) {
    this.tag = tag;
  }
}
