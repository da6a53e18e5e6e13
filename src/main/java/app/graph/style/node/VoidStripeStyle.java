package app.graph.style.node;

import A.A.A.properties.Binding;
import app.util.Exported;

import javax.annotation.Nonnull;

/**
 * Shared stateless table style whose binder is the void node style.
 */
@Exported(nullable = false, required = true, inherit = false)
@Binding(name = "VoidStripeStyle", namespace = "http://www.yworks.com/xml/yfiles-common/3.0", aliases = {})
public final class VoidStripeStyle implements TableOptions {

  @Exported(required = true, nullable = false)
  @Nonnull
  @Binding(name = "Instance")
  public static final VoidStripeStyle INSTANCE;

  static {
    INSTANCE = new VoidStripeStyle();
  }

  private VoidStripeStyle() {
  }

  @Override
  public final VoidNodeStyle getBinder() {
    return VoidNodeStyle.INSTANCE;
  }

  @Override
  public final VoidStripeStyle clone() {
    // Cloning returns the singleton itself, so only one instance ever exists.
    return this;
  }
}
