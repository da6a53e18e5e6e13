/*
 * Implements all four StyleState ignore overloads with empty bodies. Callers that must supply a
 * listener but want no reaction to ignored properties can pass it. Because the class holds no
 * state, the single shared INSTANCE serves every caller.
 */
package A.A.A.properties;

import app.binding.Component2;
import app.binding.Graph;
import app.binding.Node2;
import app.binding.Endpoint2;

/**
 * Listener implementation that does nothing.
 */
final class NoOpWriteListener implements StyleState {
  /**
   * The instance of this class.
   */
  public static final NoOpWriteListener INSTANCE = new NoOpWriteListener();

  @Override
  public final void ignore(final SerializationContext context, final Graph element, final String property) {
  }

  @Override
  public final void ignore(final SerializationContext context, final Node2 element, final String property) {
  }

  @Override
  public final void ignore(final SerializationContext context, final Component2 element, final String property) {
  }

  @Override
  public final void ignore(final SerializationContext context, final Endpoint2 element, final String property) {
  }
}
