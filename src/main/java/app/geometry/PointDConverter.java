/*
 * Converts Point values to and from text for the shared ArrayConverter base, which it specializes
 * with the two-element toArray and fromArray forms; parsing first turns the exact word Origin into
 * Point.ORIGIN and passes any other text to the base parser.
 */
package app.geometry;

import A.A.A.properties.ConversionContext;
import A.A.A.properties.ConverterMarker;
import app.util.Errors;
import app.util.Marker;

import java.util.Locale;

import javax.annotation.Nonnull;

@Marker
@Deprecated
@ConverterMarker
public final class PointDConverter
    extends ArrayConverter<Point>
{
  public PointDConverter() {
    super(Point.class);
  }

  @Override
  protected double[] toArray(final @Nonnull Point position) {
    return new double[] { position.x, position.y };
  }

  @Override
  protected @Nonnull Point fromArray(final Double... components) {
    // Fails on any token count but two, e.g. three values, before either index is read.
    if (components.length != 2)
      throw Errors.invalidArgument("Wrong number of tokens", "values");
    return new Point(components[0], components[1]);
  }

  @Nonnull
  @Marker
  @Deprecated
  @Override
  public Point parseValue(final String text, final Locale locale, final ConversionContext context) {
    // The match is exact and case-sensitive, so origin or ORIGIN goes on to the base parser.
    if ("Origin".equals(text))
      return Point.ORIGIN;
    return super.parseValue(text, locale, context);
  }

  @Override
  public boolean accepts(final Object value, final ConversionContext context) {
    return value instanceof Point;
  }
}
