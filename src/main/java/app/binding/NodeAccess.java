package app.binding;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Item access where the source may be null.
 */
public interface NodeAccess {
   boolean isGroupNode(@Nullable InputSource source, @Nonnull EditableItem item);

   boolean canRemove(@Nullable InputSource source, @Nonnull EditableItem item);

   boolean canAdd(@Nullable InputSource source, @Nonnull EditableItem parent, @Nullable Object newChild);

   @Nullable
   Object getValue(@Nullable InputSource sender, @Nonnull EditableItem item);

   @Nullable
   Object getParent(@Nullable InputSource source, @Nonnull EditableItem item);

   void setValue(@Nullable InputSource sender, @Nonnull EditableItem item, @Nullable Object value);
}
