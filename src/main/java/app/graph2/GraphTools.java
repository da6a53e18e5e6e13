package app.graph2;

import javax.annotation.Nonnull;

/**
 * Helpers that work on whole graphs.
 */
public final class GraphTools {

  private GraphTools() {
  }

  /**
   * Registers on {@code to} every data provider that {@code from} holds, under the same keys.
   * The readers themselves are shared, not copied.
   */
  public static void copyAttributes(@Nonnull Graph from, @Nonnull Graph to) {
    for (Object key : from.getDataProviderKeys()) {
      Reader reader = from.getDataProvider(key);
      // Keys whose provider is null are skipped, so to gets no null entry.
      if (reader != null) {
        to.addDataProvider(key, reader);
      }
    }
  }
}
