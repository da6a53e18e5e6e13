/*
 * Event argument that pairs an Endpoint2 item, handed to ItemEvent, with its owning Endpoint. The
 * owner is fixed at construction.
 */
package app.binding;

import app.util.ItemEvent;
import javax.annotation.Nonnull;

public final class OwnedPort extends ItemEvent<Endpoint2> {

  public OwnedPort(@Nonnull Endpoint2 item, @Nonnull Endpoint owner) {
    super(item);
    this.owner = owner;
  }

  private final Endpoint owner;


  @Nonnull
  public final Endpoint getOwner() {
    return this.owner;
  }
}
