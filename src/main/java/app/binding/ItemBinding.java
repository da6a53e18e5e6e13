package app.binding;

import app.util.ItemEvent;

import javax.annotation.Nonnull;

/**
 * Event data that carries an item and an index for a source node.
 */
public final class ItemBinding extends ItemEvent<GraphNode> {

  /**
   * Item and index are fixed at construction; the index is not checked against anything.
   */
  private final Component2 item;
  private final int index;

  /**
   * Creates a new instance of this class for the given source object and item.
   * @param source The source object of the event.
   * @param item The item this event targets.
   * @param index The index that belongs to the item.
   */
  public ItemBinding(@Nonnull GraphNode source, @Nonnull Component2 item, int index)
  {

    super(source);
    this.item = item;
    this.index = index;
  }

  /**
   * Get the item affected by this event.
   */
  @Nonnull
  public final Component2 getItem()
  {

    return this.item;
  }

  /**
   * Gets the index that was passed to the constructor.
   */
  public final int getIndex()
  {

    return this.index;
  }

}
