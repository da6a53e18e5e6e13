/*
 * A read-only view of one index entry: an optional Edge returned by getSourceNode, a required
 * NodeRole and optional attached data.
 */
package app.cache.index;

import app.graph2.Edge;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface NodeInfo {
   @Nullable
   Edge getSourceNode();

   @Nonnull
   NodeRole getRole();

   @Nullable
   Object getData();
}
