/*
 * Mirrors a sequence of T items as canvas objects, matched by index. syncItems replaces the data
 * of existing objects, adds missing ones to the item group, and removes the surplus from the end.
 * When no group is set, it adds to the canvas root group, so the canvas must be set first.
 * Changing the group moves existing objects, and changing the brush factory rebuilds them all.
 */
package app.view.input;

import java.util.ArrayList;

import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.QueryIterable;
import app.view.CanvasObject;
import app.view.BrushFactory;
import app.view.Canvas;
import app.view.CanvasObjectGroup;

/**
 * Keeps a list of CanvasObject entries in step with a sequence of items, reusing entries by position.
 */
final class ChildItemCollection<T>
{
	private final Class<T> itemType;

	public ChildItemCollection(Class<T> itemType)
	{
		this.itemType = itemType;
	}

	private final ArrayList<CanvasObject> items = new ArrayList<>();

	private CanvasObjectGroup itemModel;

	public final CanvasObjectGroup getItemModel()
	{
		return itemModel;
	}

	public final void setItemModel(CanvasObjectGroup value)
	{
		if (this.itemModel != value)
		{
			this.itemModel = value;
			if (items.size() > 0)
			{
				for (CanvasObject item : items)
				{
					// Existing objects move to the new group, or to the canvas root group when the
					// new value is null.
					item.moveToGroup(value != null ? value : getItemFactory().getRootGroup());
				}
			}
		}
	}

	private BrushFactory distributor;

	public final BrushFactory getDistributor()
	{
		return distributor;
	}

	public final void setDistributor(BrushFactory value)
	{
		if (distributor != value)
		{
			distributor = value;
			if (items.size() > 0)
			{
				// The factory is passed only through addObject, so every object is recreated. Each
				// object's data is kept, and data that is not a T becomes null.
				ArrayList<T> list = new ArrayList<>();
				for (CanvasObject bounds : items)
				{
					Object tag = bounds.getData();
					list.add(itemType.isInstance(tag) ? itemType.cast(tag) : null);
				}
				clear();
				syncItems(list);
			}
		}
	}
	
	private Canvas factory;
	public final Canvas getItemFactory()
	{
		return factory;
	}

	public final void setItemFactory(Canvas value)
	{
		this.factory = value;		
	}
	
	public final void syncItems(Iterable<T> items)
	{
		int i = 0;
		Cursor2<T> iter = CollectionUtils.cursorOf(items);
		while (iter.moveNext())
		{
			if (this.items.size() > i)
			{
				// An object already sits at this index, so only its data is replaced.
				this.items.get(i).setData(iter.current());
			}
			else
			{
				CanvasObjectGroup model = getItemModel() != null ? getItemModel() : getItemFactory().getRootGroup();
				CanvasObject item = model.addObject(iter.current(), getDistributor());
				this.items.add(item);
			}
			++i;
		}

		// drop the surplus items from the end
		for (; this.items.size() > i; this.items.remove(this.items.size() - 1))
		{
			// The last object leaves the canvas tree before the loop's update step drops it from
			// the list.
			this.items.get(this.items.size() - 1).removeFromTree();
		}
	}

	public final void clear()
	{
		// Syncing with an empty sequence removes every object.
		syncItems(QueryIterable.EMPTY);
	}
}
