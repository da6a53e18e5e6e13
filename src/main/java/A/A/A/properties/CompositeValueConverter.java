/*
 * Combines a color converter and a gradient converter so that one converter handles both kinds of
 * value. Each acceptance check asks the color converter first and the gradient converter second.
 * Deserialization uses whichever of them accepts the string and otherwise falls back to the
 * superclass. Serialization picks a converter by runtime type and rejects anything else.
 */
package A.A.A.properties;

import java.awt.Color;
import java.awt.GradientPaint;

/**
 * <code>ValueConverter</code> that accepts values and strings which can either be
 * accepted as <code>Color</code> or as <code>GradientPaint</code>.
 */
@ConverterMarker
final class CompositeValueConverter extends ValueConverter2 {

  private final ColorConverter colorConverter = new ColorConverter();
  private final GradientPaintSerializer gradientConverter = new GradientPaintSerializer();

  @Override
  public boolean acceptsString( String s, ConversionContext context ) {
    return colorConverter.acceptsString( s, context ) || gradientConverter.acceptsString( s, context );
  }

  @Override
  public boolean accepts( Object obj, ConversionContext context ) {
    return colorConverter.accepts( obj, context ) || gradientConverter.accepts( obj, context );
  }

  @Override
  public Object deserialize( String s, ConversionContext context ) {
    // The color converter is asked first, so it wins when both converters accept the same string.
    if ( colorConverter.acceptsString( s, context ) ) {
      return colorConverter.deserialize( s, context );
    } else if ( gradientConverter.acceptsString( s, context ) ) {
      return gradientConverter.deserialize( s, context );
    } else {
      // Reached only when neither converter accepts the string, so the superclass decides what
      // happens.
      return super.deserialize( s, context );
    }
  }

  @Override
  public String serialize( Object obj, ConversionContext context ) {
    // Picks by runtime type, not by the accepts checks above. Any other object, including null,
    // reaches the exception below.
    if ( obj instanceof Color ) {
      return colorConverter.serialize( obj, context );
    } else if ( obj instanceof GradientPaint ) {
      return gradientConverter.serialize( obj, context );
    } else {
      throw new IllegalArgumentException("Unable to convert " + obj + " to string value");
    }
  }
}
