/*
 * Supplies an optional payload. SimpleEdgeBuilder.createProxyNode wraps a non-null supplier in a
 * QualifiedName.LabelPayload for each label copy it makes.
 */
package app.cache.index;

import javax.annotation.Nullable;

public interface PayloadSupplier {
   @Nullable
   Object getPayload();
}
