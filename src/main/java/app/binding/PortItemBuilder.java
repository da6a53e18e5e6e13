package app.binding;

import app.view.input.ItemFactory;

import javax.annotation.Nonnull;

/**
 * The item factory a port's lookup ({@link PortLookupContext}) hands out for the port it was made
 * for.
 */
final class PortItemBuilder implements ItemFactory {
  /**
   * Fixed at construction; this factory only ever answers for this one port.
   */
  @Nonnull
  private final Endpoint2 port;

  PortItemBuilder(@Nonnull Endpoint2 port) {
    this.port = port;
  }

  /**
   * The port this factory stands for.
   */
  @Nonnull
  final Endpoint2 getPort() {
    return port;
  }
}
