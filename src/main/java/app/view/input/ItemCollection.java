/*
 * Keeps SnapPoint items in insertion order and hands that same list to AreaSection through items,
 * whatever the context.
 */
package app.view.input;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import app.diagram.ports.location.Overlay;
import app.binding.Endpoint;
import app.binding.Endpoint2;

class ItemCollection extends AreaSection {

  private final List<SnapPoint> items = new ArrayList<>();

  /**
   * Builds the item through createItem with true as the last argument, then appends it.
   */
  public SnapPoint addNewItem(@Nonnull Endpoint markup, @Nonnull Overlay selection) {
    return this.addItem(this.createItem(markup, selection, true));
  }

  public final List<SnapPoint> getItems() {
    return this.items;
  }

  /**
   * Every binding of the node must be an Endpoint2, or the cast throws ClassCastException.
   */
  public void addChildren(@Nonnull Endpoint node) {
    Iterator inputItem = node.getBindings().iterator();

    while(inputItem.hasNext()) {
      Endpoint2 child = (Endpoint2)inputItem.next();
      this.addItem(new ModelListItem(child));
    }

  }

  public SnapPoint addItem(SnapPoint item) {
    this.items.add(item);
    return item;
  }

  @Override
  protected Iterable<SnapPoint> items(ToolContext context) {
    return this.items;
  }
}
