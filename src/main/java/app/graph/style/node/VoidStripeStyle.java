/*
 * Exposes one stateless table-options object whose node style provider is VoidNodeStyle.INSTANCE
 * on every call.
 */
package app.graph.style.node;

import app.properties.Binding;
import app.util.Attributes;

import javax.annotation.Nonnull;

@Attributes(nullable = false, required = true, inherited = false)
@Binding(name = "VoidStripeStyle", namespace = "http://www.yworks.com/xml/yfiles-common/3.0")
public final class VoidStripeStyle implements TableOptions {

  @Attributes(required = true, nullable = false)
  @Nonnull
  @Binding(name = "Instance")
  public static final VoidStripeStyle INSTANCE;

  static {
    INSTANCE = new VoidStripeStyle();
  }

  private VoidStripeStyle() {
  }

  @Override
  public final VoidNodeStyle getNodeStyleProvider() {
    return VoidNodeStyle.INSTANCE;
  }

  @Override
  public final VoidStripeStyle clone() {
    // Returning this is enough, since the class has no fields to copy; every clone is INSTANCE.
    return this;
  }
}
