package app.binding;

import app.util.ListEnumerable;
import app.util.QueryIterable;

/**
 * A special case of a {@link AggregateCollection} designed to aggregate all the children of multiple {@link Endpoint}
 * objects as a combined collection of {@link Endpoint2} instances.
 */
class ItemAggregate< T extends Endpoint > extends AggregateCollection<Endpoint2, T> implements QueryIterable<Endpoint2>
{


  /**
   * Owners are scanned in the constructor, so their binding counts at this moment set the initial
   * size.
   */
  public ItemAggregate( ListEnumerable<T> owners )
  {
    super( owners );
  }

  @Override
  protected ListEnumerable<Endpoint2> itemsOf( T currentOwner )
  {
    // The returned binding list is read directly on each call, so its size must match what was
    // counted for this owner.
    return currentOwner.getBindings();
  }
}
