package app.view;

import app.binding.EditableItem;
import app.binding.Node2;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a view shows of the graph: its items, and how a node is drawn relative to the parent it is
 * moved into. The group graph's move gesture previews a new parent through it while a node is
 * dragged.
 */
public interface RenderState
{
  /**
   * The graph items this view shows.
   */
  @Nonnull
  Collection<EditableItem> getItems();

  /**
   * Shows the child as a child of the given parent (drawn in front of it); a null parent is the
   * root.
   */
  void reparent(@Nonnull Node2 child, @Nullable Node2 parent);
}
