/*
 * Tracks which editable item lies under the pointer and reports changes to hover listeners. attach
 * stores the context, registers one handler for pointer move, drag and exit events, and connects
 * the concurrency controller; detach removes them again and clears the hovered item. Each pointer
 * event stores its location. When the controller is activated and the hover mode is not NONE, the
 * items at that point come from a LocationProvider and the first hoverable one becomes the hovered
 * item. Changing the hovered item sets the controller's cursor and fires HoverChangedEventArgs
 * with the new and old items.
 */
package app.view.input;

import app.view.PointerEventType;

import app.util.Attributes;
import app.properties.DefaultValue;

import java.awt.Cursor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.EditableItem;
import app.binding.GraphElementType;
import app.binding.Lookup;
import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.EventArgs;
import app.util.QueryIterable;
import app.util.Symbol;
import app.view.Canvas;
import app.view.KindHolder;

public class HoverInputMode implements InputMode
{
	private boolean enabled;
	private boolean active;

	private ToolContext canvas;

	/**
	 * Returned as the mode's priority.
	 */
	private int hitCount;

	@Override
	public final int getPriority()
	{
		return hitCount;
	}

	public final void setHitCount(int value)
	{
		if (hitCount != value)
		{
			hitCount = value;
			// Without a controller, the new value is only stored.
			if (getController() != null)
				getController().fireChange();
		}
	}

	private ConcurrencyController controller;

	/**
	 * lastLocation starts at the origin, so updateHoveredItem(null) has a location before any mouse
	 * event arrives.
	 */
	public HoverInputMode()
	{
		this.enabled = true;
		this.active = true;
		this.lastLocation = Point.ORIGIN;

		this.setHoverEnabled(true);
		this.setHoverMode(GraphElementType.ALL);
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void setEnabled(boolean value)
	{
		if (enabled != value)
		{
			enabled = value;
			// The enabled flag is forwarded to the controller as its shared mode.
			if (getController() != null)
				getController().setSharedMode(enabled);
		}
	}

	@Attributes(nullable = false)
	public boolean isActive()
	{
		return active;
	}

	@Attributes(nullable = false)
	public void setActive(boolean value)
	{
		if (active != value)
		{
			active = value;
			// The mutex is enabled only while a context is attached and the mode is active.
			if (controller != null)
				controller.setMutexEnabled(canvas != null && value);
		}
	}

	@Override
	public boolean tryBegin()
	{
		// Begins only when there is no controller or it is not locked. Otherwise it returns false
		// and onHoverStarted is not called.
		if (controller == null || !controller.isLocked())
		{
			onHoverStarted();
			return true;
		}

		return false;
	}

	@Override
	public void restart()
	{
		// While the mutex is enabled, it is toggled off and back on, then onHoverUpdated runs. In
		// every case the hovered item is cleared afterwards.
		if (getController().isMutexEnabled())
		{
			getController().setMutexEnabled(false);
			getController().setMutexEnabled(true);
			onHoverUpdated();
		}
		setHoveredItem(null);
	}

	@Override
	public final ToolContext getContext()
	{
		return canvas;
	}

	@Nullable
	final Canvas getCanvas()
	{
		return canvas != null ? canvas.getCanvas() : null;
	}

	static final Symbol CONCURRENCY_CHANGED = Symbol.intern(
			"com.yworks.yfiles.view.input.ItemHoverInputMode#OnConcurrencyControllerActiveChanged(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
		
	/**
	 * Builds a listener chain that routes controller activation changes to
	 * onControllerActiveChanged. A chain built for any other symbol throws
	 * IllegalArgumentException when an event arrives.
	 */
	static ChangeListener.ListenerChain<EventArgs> createListener(final HoverInputMode owner, final Symbol event)
	{
		return new ChangeListener.ListenerChain<EventArgs>(owner, event,
				new ChangeListener<EventArgs>()
				{
					@Override
					public void onChanged(Object sender, EventArgs args)
					{
						try
						{
							if (event == CONCURRENCY_CHANGED)
								owner.onControllerActiveChanged(sender, args);
							else
								throw new IllegalArgumentException();
						}
						catch (IllegalArgumentException ex)
						{
							throw unwrap(ex);
						}
					}
					
					private static IllegalArgumentException unwrap(IllegalArgumentException ex)
					{
						return ex;
					}
				});
	}

	@Nullable
	protected final ConcurrencyController getController()
	{
		return controller;
	}

	private final void setController(@Nullable ConcurrencyController value)
	{
		if (controller != value)
		{
			if (controller != null)
			{
				// The old controller's mutex is turned off and its activation listener removed
				// before the field is replaced.
				controller.setMutexEnabled(false);
				controller.removeActivationListener(createListener(this, CONCURRENCY_CHANGED));
			}

			controller = value;

			if (controller != null)
			{
				// The new controller gets the activation listener plus the current enabled and
				// active flags.
				controller.addActivationListener(createListener(this, CONCURRENCY_CHANGED));
				controller.setSharedMode(isEnabled());
				controller.setMutexEnabled(isActive());
			}
		}
	}

	private void onControllerActiveChanged(Object sender, EventArgs args)
	{
		// Activation calls onHoverEntered. Deactivation calls onHoverLeft, which releases a held
		// lock and resets the cursor.
		if (controller.isActivated())
		{
			onHoverEntered();
		}
		else
		{
			onHoverLeft();
		}
	}

	protected void onHoverEntered()
	{
	}

	protected void onHoverLeft()
	{
		// A lock still held is released before the cursor is reset.
		if (controller != null && controller.isLocked())
			controller.unlock();
		getController().setCursor((Cursor)null);
	}

	protected void onHoverStarted()
	{
	}

	protected void onHoverUpdated()
	{
	}

	protected void fireHoverChanged(@Nonnull HoverChangedEventArgs args)
	{
		// Nothing is fired until a hover listener has been added.
		if (hoverListeners != null) {
			hoverListeners.onChanged(this, args);
		}
	}

	private EditableItem hoveredItem;
	/**
	 * The latest pointer location, which updateHoveredItem uses when it is called with null.
	 */
	private Point lastLocation;

	@Nullable
	public final EditableItem getHoveredItem()
	{
		return hoveredItem;
	}
	
	static final Symbol MOUSE_MOVED = Symbol.intern(
			"com.yworks.yfiles.view.input.ItemHoverInputMode#OnMouseMove(java.lang.Object,com.yworks.yfiles.view.Mouse2DEventArgs)yWorks.Controls.Mouse2DEventArgs");
		
	/**
	 * Routes pointer events to onMouseMoved. The same routing serves the moved, dragged and exited
	 * registrations.
	 */
	static ChangeListener.ListenerChain<KindHolder> createMouseListener(final HoverInputMode owner, final Symbol event)
	{
		return new ChangeListener.ListenerChain<KindHolder>(owner, event, 
					new ChangeListener<KindHolder>()
					{
						@Override
						public void onChanged(Object sender, KindHolder args)
						{
							try
							{
								if (event == MOUSE_MOVED)
								{
									owner.onMouseMoved(sender, args);
								}
								else
									throw new IllegalArgumentException();
							}
							catch (IllegalArgumentException ex)
							{
								throw unwrap(ex);
							}
						}
						
						private static IllegalArgumentException unwrap(IllegalArgumentException ex)
						{
							return ex;
						}
						
					});
	}

	/**
	 * Starts at NONE, but the constructor sets it to ALL.
	 */
	private GraphElementType hoverMode = GraphElementType.NONE;

	@Nonnull
	public final GraphElementType getHoverMode()
	{
		return hoverMode;
	}

	public final void setHoverMode(@Nonnull GraphElementType value)
	{
		hoverMode = value;
	}

	@Override
	public void attach(ToolContext context, ConcurrencyController controller)
	{
		this.canvas = context;
		// Assigned directly rather than through setHoveredItem, so no event fires and no cursor is
		// set before a controller is connected.
		hoveredItem = null;
		getCanvas().addPointerListener(PointerEventType.MOVED, createMouseListener(this, MOUSE_MOVED));
		getCanvas().addPointerListener(PointerEventType.DRAGGED, createMouseListener(this, MOUSE_MOVED));
		getCanvas().addPointerListener(PointerEventType.EXITED, createMouseListener(this, MOUSE_MOVED));
		setController(controller);

	}

	@Override
	public void detach(ToolContext context)
	{
		getCanvas().removePointerListener(PointerEventType.MOVED, createMouseListener(this, MOUSE_MOVED));
		getCanvas().removePointerListener(PointerEventType.DRAGGED, createMouseListener(this, MOUSE_MOVED));
		getCanvas().removePointerListener(PointerEventType.EXITED, createMouseListener(this, MOUSE_MOVED));
		// Runs before setController(null) because setHoveredItem sets the cursor on the
		// controller. The context is cleared last.
		setHoveredItem(null);
		setController(null);
		canvas = null;
	}

	@Nonnull
	protected Iterable<EditableItem> getHoverItems(@Nonnull Point point)
	{
		// The lookup uses a child context with an empty lookup. When the context holds no
		// LocationProvider, no items are found.
		ToolContext childContext = ToolContext.createChild(this, getContext(), Lookup.EMPTY);
		LocationProvider provider = getContext().lookup(LocationProvider.class);

		return provider == null ? 
			QueryIterable.EMPTY : 
			provider.locate(childContext, point);
	}

	private void onMouseMoved(Object sender, KindHolder args)
	{
		// Without a controller, pointer events are ignored and the location is not stored.
		if (controller == null)
		{
			return;
		}

		if (!getController().isActivated() || GraphElementType.NONE.equals(getHoverMode()))
		{
			// Only the location is kept here, so a later updateHoveredItem(null) can still search
			// at it.
			lastLocation = args.getLocation();
			return;
		}

		lastLocation = args.getLocation();
		updateHoveredItem(lastLocation);
	}

	public final void clearHoverItem()
	{
		// Searches again at the last stored location. The hovered item becomes null only if
		// nothing hoverable is found there.
		updateHoveredItem((Point)null);
	}

	public final void updateHoveredItem(@Nullable Point location)
	{
		if (location == null)
			location = lastLocation;
		
		Cursor2<EditableItem> cursor = CollectionUtils.cursorOf(getHoverItems(location));

		// Example: for items A (not hoverable) then B (hoverable), hover enabled yields B. With
		// hover disabled, only A is checked and the result is null.
		EditableItem item = null;

		// stops at the first hoverable item, or at the first other one while hover is disabled
		while (cursor.moveNext() && item == null)
		{
			EditableItem newItem = cursor.current();
			if (isHoverable(newItem))
			{
				item = newItem;
			}
			if (!isHoverEnabled())
			{
				break;
			}
		}
		setHoveredItem(item);
	}

	private void setHoveredItem(@Nullable EditableItem value)
	{
		if (value != hoveredItem)
		{
			// The cursor override shows only while an item is hovered, and null resets the cursor.
			// The event fires before the field changes, so listeners calling getHoveredItem still
			// see the old item.
			getController().setCursor(value != null ? getCursorOverride() : null);

			fireHoverChanged(new HoverChangedEventArgs(value, hoveredItem));
			hoveredItem = value;
		}
	}

	private Cursor cursorOverride;

	@Nullable
	public final Cursor getCursorOverride()
	{
		return cursorOverride;
	}

	public final void setCursorOverride(@Nullable Cursor value)
	{
		final ConcurrencyController currentController = getController();

		// The controller's cursor changes at once only while an item is hovered. Otherwise the new
		// cursor takes effect on the next hover.
		if (currentController != null && hasHoveredItem())
		{
			currentController.setCursor(value);
		}
		cursorOverride = value;
	}

	private boolean hasHoveredItem()
	{
		return hoveredItem != null;
	}

	private boolean hoverEnabled;

	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
	public final boolean isHoverEnabled()
	{
		return hoverEnabled;
	}

	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
	public final void setHoverEnabled(boolean value)
	{
		hoverEnabled = value;
	}

	protected boolean isHoverable(@Nonnull EditableItem item)
	{
		// An item is hoverable when its element type shares any flag with the hover mode.
		return getHoverMode().containsAny(GraphElementType.forItem(item));
	}

	private ChangeListener.ListenerChain<HoverChangedEventArgs> hoverListeners;

	public final void addHoverListener(@Nonnull ChangeListener<HoverChangedEventArgs> listener)
	{
		// The field stays null until the first listener is added, and fireHoverChanged checks for
		// that.
		hoverListeners = ArrayUtil.add(hoverListeners, ChangeListener.ListenerChain.of(listener));
	}

	public final void removeHoverListener(@Nonnull ChangeListener<HoverChangedEventArgs> listener)
	{
		hoverListeners = ArrayUtil.remove(hoverListeners, ChangeListener.ListenerChain.of(listener));
	}
}
