/*
 * Carries an edge together with its earlier ports and their owners; the constructor stores the
 * four values as given and the getters return them, each possibly null.
 */
package app.binding;

import app.util.ItemEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event arguments for an edge that was removed or reconnected: the edge and the ports and port
 * owners it had before.
 */
public class EdgeEventArgs extends ItemEvent<Component2> {
  private final Endpoint2 sourcePort;
  private final Endpoint2 targetPort;
  /**
   * The owners are typed as Endpoint, not as the ports' Endpoint2 type.
   */
  private final Endpoint sourcePortOwner;
  private final Endpoint targetPortOwner;

  public EdgeEventArgs(@Nonnull Component2 edge, @Nullable Endpoint2 sourcePort, @Nullable Endpoint2 targetPort,
                       @Nullable Endpoint sourcePortOwner, @Nullable Endpoint targetPortOwner) {
    // The edge goes to the ItemEvent base; this class holds only the ends.
    super(edge);
    this.sourcePort = sourcePort;
    this.targetPort = targetPort;
    this.sourcePortOwner = sourcePortOwner;
    this.targetPortOwner = targetPortOwner;
  }

  @Nullable
  public final Endpoint2 getSourcePort() {
    return sourcePort;
  }

  @Nullable
  public final Endpoint2 getTargetPort() {
    return targetPort;
  }

  @Nullable
  public final Endpoint getSourcePortOwner() {
    return sourcePortOwner;
  }

  @Nullable
  public final Endpoint getTargetPortOwner() {
    return targetPortOwner;
  }
}
