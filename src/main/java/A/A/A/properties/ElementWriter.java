/*
 * Contract for writers that report an execution priority, write under a DOM parent node, and
 * flush.
 */
package A.A.A.properties;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.w3c.dom.Node;

public interface ElementWriter {
  @Nonnull
  ExecutionPriority getPriority();

  void writeNode(@Nonnull SerializationContext context, @Nonnull Node parent) throws IOException;

  void flush(@Nonnull SerializationContext context);
}
