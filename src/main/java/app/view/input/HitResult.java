/*
 * Holds the outcome of a hit: the node that was hit, its editable item and the link that handles
 * it. Each may be null and is fixed at construction.
 */
package app.view.input;

import javax.annotation.Nullable;

import app.binding.EditableItem;
import app.binding.Node2;

public class HitResult
{
	private final Node2 hitSource;
	private final EditableItem item;
	private final NodeLink handler;
	
	/**
	 * Package-private, so results are created only within this package.
	 */
	HitResult(Node2 source, EditableItem item, NodeLink handler)
	{
		hitSource = source;
		this.item = item;
		this.handler = handler;
	}

	@Nullable
	public final Node2 getSource()
	{
		return hitSource;
	}
	
	@Nullable
	public final EditableItem getItem()
	{
		return item;
	}

	@Nullable
	public final NodeLink getHandler()
	{
		return handler;
	}
}
