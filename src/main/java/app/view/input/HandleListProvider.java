/*
 * Collects the handles for a tool from the bindings of a single endpoint, asking each binding for
 * a Handle through lookup and skipping bindings that supply none.
 */
package app.view.input;

import java.util.ArrayList;
import java.util.List;

import app.binding.Endpoint;
import app.binding.Endpoint2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HandleListProvider implements HandleSource {


  public HandleListProvider(@Nonnull Endpoint source) {
    this.source = source;
  }

  @Nonnull
  protected final Endpoint source;

  @Override
  public final Iterable<Handle> getHandles(ToolContext context) {
    final List<Handle> result = new ArrayList<>();
    final boolean legacy = FeatureFlags.isLegacyPathEnabled();
    for (Endpoint2 endpoint : source.getBindings()) {
      final Handle handle = adaptHandle(endpoint);
      if (null != handle) {
        result.add(handle);
      }
      if (legacy) {
        break;
      }
    }
    return result;
  }

  /**
   * Overridable hook for adapting a binding; returning null leaves that binding out of the result.
   */
  @Nullable
  protected Handle adaptHandle(@Nonnull Endpoint2 endpoint) {
    return endpoint.lookup(Handle.class);
  }
}
