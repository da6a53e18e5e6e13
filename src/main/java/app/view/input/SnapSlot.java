package app.view.input;

import app.view.BrushFactory;
import app.view.Canvas;
import app.view.CanvasObject;
import app.view.CanvasObjectGroup;

/**
 * Keeps one CanvasObject for a single item, the one it was last pointed at, as
 * {@link ChildItemCollection} keeps one for each item of a sequence.
 */
final class SnapSlot<T>
{
	private final Class<T> itemType;

	private Canvas resolver;

	private BrushFactory mode;

	private CanvasObjectGroup factory;

	private CanvasObject handle;

	SnapSlot(Class<T> itemType)
	{
		this.itemType = itemType;
	}

	/**
	 * The canvas whose root group takes the object while no group is set.
	 */
	public final void setResolver(Canvas value)
	{
		resolver = value;
	}

	public final BrushFactory getMode()
	{
		return mode;
	}

	/**
	 * A new factory recreates the object for the same item.
	 */
	public final void setMode(BrushFactory value)
	{
		if (mode != value)
		{
			mode = value;
			if (handle != null)
			{
				// The item is read before clear drops the object. It is then set again, so the new
				// factory builds the object for it.
				Object tag = handle.getData();
				clear();
				// A tag that is not a T leaves the slot without an object.
				setTarget(itemType.isInstance(tag) ? itemType.cast(tag) : null);
			}
		}
	}

	/**
	 * The object moves to the new group; a null group sends it to the canvas' root group.
	 */
	public final void setFactory(CanvasObjectGroup value)
	{
		if (factory != value)
		{
			factory = value;
			// With neither a group nor a canvas the object stays in its old group, though the
			// field changes.
			if (handle != null && (value != null || resolver != null))
			{
				handle.moveToGroup(value != null ? value : resolver.getRootGroup());
			}
		}
	}

	public final CanvasObject getHandle()
	{
		return handle;
	}

	/**
	 * Points the object at the item, creating it on first use; a null item removes it. Returns the
	 * object, or null when there is none.
	 */
	public final CanvasObject setTarget(T item)
	{
		if (item == null)
		{
			clear();
			return null;
		}
		if (handle != null)
		{
			// An existing object is reused as it is, since setFactory has already moved it to the
			// current group.
			handle.setData(item);
		}
		else if (factory != null || resolver != null)
		{
			CanvasObjectGroup group = factory != null ? factory : resolver.getRootGroup();
			handle = group.addObject(item, mode);
		}
		return handle;
	}

	public final void clear()
	{
		if (handle != null)
		{
			handle.removeFromTree();
			handle = null;
		}
	}
}
