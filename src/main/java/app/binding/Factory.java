package app.binding;

import app.diagram.ports.location.Overlay;
import app.graph.labels.Appearance;
import app.view.input.ToolContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Optional helper that a source graph offers in its lookup while {@link GraphCopier} copies from
 * it (a folded view, for instance): it resolves the items the copied ones stand for and supplies
 * the parameters the copies are created with. Without it the copier uses the items themselves.
 */
public interface Factory {
  /**
   * The parent in the target graph of a copied node that has no copied ancestor.
   */
  @Nullable
  Node2 normalize(@Nonnull Node2 node);

  /**
   * The context the copied group nodes are expanded in.
   */
  @Nullable
  ToolContext getToolContext();

  /**
   * The edge to copy for the edge, or for the edge state of the connection when one is given.
   */
  @Nullable
  Component2 withPosition(@Nonnull Component2 edge, @Nullable ConnectionPair connection);

  /**
   * The port the copy of the edge connects at its source (true) or target end, when the end's port
   * is not copied itself.
   */
  @Nullable
  Endpoint2 createPosition(@Nonnull Component2 edge, boolean sourceEnd);

  /**
   * The edge a copied bend is added to when its own edge is not copied.
   */
  @Nullable
  Component2 wrapView(@Nonnull GraphNode bend);

  /**
   * The owner a copied port is added to when its own owner is not copied.
   */
  @Nullable
  Endpoint resolveRange(@Nonnull Endpoint2 port);

  /**
   * The owner a copied label is added to when its own owner is not copied.
   */
  @Nullable
  ItemCollectionProvider resolveTarget(@Nonnull Binding label);

  /**
   * The location parameter of the copy of the port at its new owner.
   */
  @Nonnull
  Overlay createSelection(@Nonnull GraphCopier copier, @Nonnull Graph target, @Nonnull Endpoint2 port,
      @Nonnull Endpoint newOwner);

  /**
   * The layout parameter of the copy of the label at its new owner.
   */
  @Nonnull
  Appearance createChange(@Nonnull GraphCopier copier, @Nonnull Graph target, @Nonnull Binding label,
      @Nonnull ItemCollectionProvider newOwner);
}
