/*
 * An item model of editable items that also hands out five non-null item models, one each for
 * nodes, edges, labels, ports and bends.
 */
package app.view;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.EditableItem;
import app.binding.Endpoint2;
import app.binding.GraphNode;
import app.binding.Node2;

import javax.annotation.Nonnull;

public interface ElementModel extends ItemModel<EditableItem>
{
	@Nonnull
	ItemModel<Node2> nodeSelection();

	@Nonnull
	ItemModel<Binding> edgeSelection();

	@Nonnull
	ItemModel<Component2> labelSelection();

	@Nonnull
	ItemModel<Endpoint2> portSelection();

	@Nonnull
	ItemModel<GraphNode> bendSelection();
}
