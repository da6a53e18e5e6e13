/*
 * Callbacks through which editing code asks whether an item is a group node, may be removed or may
 * take a child, and reads or writes an item's value or gets its parent. The tool context argument
 * may be null.
 */
package app.binding;

import app.view.input.ToolContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface NodeAccess {
   boolean isGroupNode(@Nullable ToolContext source, @Nonnull EditableItem item);

   boolean canRemove(@Nullable ToolContext source, @Nonnull EditableItem item);

   boolean canAdd(@Nullable ToolContext source, @Nonnull EditableItem parent, @Nullable Object newChild);

   @Nullable
   Object getValue(@Nullable ToolContext sender, @Nonnull EditableItem item);

   @Nullable
   Object getParent(@Nullable ToolContext source, @Nonnull EditableItem item);

   void setValue(@Nullable ToolContext sender, @Nonnull EditableItem item, @Nullable Object value);
}
