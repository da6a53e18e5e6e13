package app.binding;

import app.util.ItemEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event arguments for a port that was removed: the port and the owner it had.
 */
public class PortEvent extends ItemEvent<Endpoint2> {
  private final Endpoint owner;

  /**
   * The owner may be null and is stored as given, apart from the port.
   */
  public PortEvent(@Nonnull Endpoint2 port, @Nullable Endpoint owner) {
    super(port);
    this.owner = owner;
  }

  @Nullable
  public final Endpoint getOwner() {
    return owner;
  }
}
