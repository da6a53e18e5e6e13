package A.A.A.properties;

import app.graph.core.binding.Edge;
import app.graph.core.binding.Graph;
import app.graph.core.binding.GraphNode;
import app.graph.core.binding.Port;

/**
 * Listener implementation that does nothing.
 */
final class NoOpWriteListener implements StyleState {
  /**
   * The instance of this class.
   */
  public static final NoOpWriteListener INSTANCE = new NoOpWriteListener();

  /**
   * Every callback ignores its arguments on purpose, so this listener can stand in whenever no
   * listener is supplied.
   */
  @Override
  public final void ignore(final SerializationContext context, final Graph element, final String property) {
  }

  @Override
  public final void ignore(final SerializationContext context, final GraphNode element, final String property) {
  }

  @Override
  public final void ignore(final SerializationContext context, final Edge element, final String property) {
  }

  @Override
  public final void ignore(final SerializationContext context, final Port element, final String property) {
  }
}
