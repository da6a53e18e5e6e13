/*
 * Event data for a hover change. It carries the newly hovered item as the event's item and also
 * keeps the previously hovered one; either may be null.
 */
package app.view.input;

import javax.annotation.Nullable;

import app.binding.EditableItem;
import app.util.ItemEvent;

public class HoverChangedEventArgs extends ItemEvent<EditableItem>
{
	public HoverChangedEventArgs(@Nullable EditableItem newItem, @Nullable EditableItem oldItem)
	{
		super(newItem);
		setPrevious(oldItem);

	}

	private EditableItem previous;

	@Nullable
	public final EditableItem getPrevious()
	{
		return previous;
	}

	private final void setPrevious(@Nullable EditableItem value)
	{
		previous = value;
	}
}
