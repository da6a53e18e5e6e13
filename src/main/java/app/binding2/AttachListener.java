/*
 * Callbacks invoked with an AdjacencyGraphBuilder binding configuration on attach and detach.
 */
package app.binding2;

import javax.annotation.Nonnull;

interface AttachListener {
  void onAttach(@Nonnull BindingConfig<AdjacencyGraphBuilder> context);
  void onDetach(@Nonnull BindingConfig<AdjacencyGraphBuilder> context);
}
