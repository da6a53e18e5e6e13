/*
 * Adapts a NameRegistry for Arrow values to the ValueConverter2 contract by forwarding each of its
 * four checks and conversions, unchanged, to one delegate.
 */
package app.graph.style.node;

import A.A.A.properties.ConversionContext;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.NameRegistry;
import A.A.A.properties.ValueConverter2;

import app.util.Marker;

@ConverterMarker
@Marker
@Deprecated
public final class LegacyStringConverter extends ValueConverter2 {
  private ValueConverter2 delegate;

  @ConverterMarker
  public LegacyStringConverter() {
    // Created once per converter, with Arrow.class passed as both arguments, and reused by every
    // call.
    this.delegate = new NameRegistry<>(Arrow.class, Arrow.class);
  }

  @Override
  @ConverterMarker
  public boolean accepts(Object instance, ConversionContext ctx) {
    return this.delegate.accepts(instance, ctx);
  }

  @Override
  @ConverterMarker
  public String serialize(Object value, ConversionContext ctx) {
    return this.delegate.serialize(value, ctx);
  }

  @Override
  @ConverterMarker
  public Object deserialize(String value, ConversionContext ctx) {
    return this.delegate.deserialize(value, ctx);
  }

  @Override
  @ConverterMarker
  public boolean acceptsString(String txt, ConversionContext ctx) {
    return this.delegate.acceptsString(txt, ctx);
  }
}
