/*
 * Pointer interaction that also carries one model item, which may be null; the item is set in the
 * constructor and cannot be changed afterwards.
 */
package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Point;

public class ItemHolder<TModelItem> extends PointerInteraction {
	private final TModelItem modelItem;
	
	
	public ItemHolder( @Nonnull ToolContext context,  @Nonnull Point current,  @Nonnull Object target,  @Nonnull InputDeviceType deviceType, @Nullable TModelItem modelItem) {
		super(context, current, target, deviceType);
		this.modelItem = modelItem;
	}

	@Nullable public final TModelItem getModelItem() {
		return modelItem;
	}
}
