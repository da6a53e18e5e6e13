/*
 * Contract for placers that lay out a root's children: doLayout arranges them directly, and
 * layoutChildren returns the placed root node.
 */
package app.graph.layout.options;

import app.graph2.AttributeMap;
import app.graph2.Node2;
import app.graph2.Reader;
import app.layout.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Link {
  void doLayout(@Nonnull Node2 root, @Nonnull AttributeMap dp);

  @Nonnull
  Layout.LayoutNode layoutChildren(@Nonnull Reader secondary, @Nonnull Reader primary, @Nonnull Graph layoutGraph, @Nonnull Node2 root, @Nonnull Direction drawingDirection);

  /**
   * May return null; AssistantNodePlacer does so when the root has no children.
   */
  @Nullable
  EdgeRouter createChildLayout(@Nonnull Layout algorithm, @Nonnull Graph graph, @Nonnull Node2 root);
}
