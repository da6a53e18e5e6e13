package app.binding;

import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.ListEnumerable;
import app.util.Marker;
import app.util.QueryIterable;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A collection of collections that is exposed as a single collection. Can be used to provide seamless
 * iteration across multiple collections.
 */
@SuppressWarnings( "Convert2Diamond" )
abstract class AggregateCollection<TItem, TOwner> implements ListEnumerable<TItem>, QueryIterable<TItem>
{
  /**
   * Walks owners in order and the items of each owner in turn, skipping owners that have no items.
   */
  static private final class AggregateIterator<TItem, TOwner> implements Cursor2<TItem>, Iterator<TItem>
  {
    private Cursor2<TOwner>       ownerEnum;
    private Cursor2<TItem>        itemEnum;
    private AggregateCollection<TItem, TOwner> owner;
    private boolean               peeked, hasPeek;

    public AggregateIterator( AggregateCollection<TItem, TOwner> owner,
                              Cursor2<TOwner> ownerEnum
    )
    {
      this.ownerEnum = ownerEnum;
      this.owner = owner;
    }

    @Override
    public final void dispose()
    {
      ownerEnum.dispose();
      ownerEnum = null;
      if (itemEnum != null) {
        itemEnum.dispose();
        itemEnum = null;
      }
    }

    @Override
    public final boolean moveNext()
    {
      // If a current item exists, perhaps we can advance it.
      if (itemEnum != null) {
        if (itemEnum.moveNext()) return true;
      }

      // If the current item enumerable is still null or up against the end,
      // we'll switch over to the next owner.
      while (ownerEnum.moveNext()) {
        // Each owner's item list is read fresh when it is reached, so changes to owners not yet
        // visited are seen.
        itemEnum = CollectionUtils.cursorOf( owner.itemsOf( ownerEnum.current() ) );
        if (itemEnum.moveNext()) return true;
      }

      itemEnum = null;

      // Either all item enumerables are empty or we ran out of owners.
      return false;
    }

    @Override
    public final void reset()
    {
      ownerEnum.reset();
      itemEnum = null;
    }

    @Override
    public final TItem current()
    {
      if (itemEnum != null) return itemEnum.current();
      throw new IllegalStateException( "Enumerator not initialized or passed end." );
    }

    public final Object currentObject()
    {
      return current();
    }

    @Override
    public TItem next()
    {
      if (!peeked) {
        peeked = true;
        hasPeek = moveNext();
      }

      if (hasPeek) {
        peeked = false;
        return current();
      }
      throw new NoSuchElementException();
    }

    @Override
    public boolean hasNext()
    {
      // hasNext advances at most once and caches the result; next then consumes that cached step
      // instead of advancing again.
      if (!peeked) {
        peeked = true;
        hasPeek = moveNext();
      }

      return hasPeek;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  // Fields
  private final ListEnumerable<TOwner> owners;
  /**
   * The count is kept by hand and is not recomputed. Owner changes and item changes must go
   * through the add, remove, increment and decrement methods, or size and getAt go out of step.
   */
  private int                count;

  /**
   * Creates a new AggregateCollection.
   *
   * @param owners The collection of collections.
   */
  @Deprecated
  @Marker
  public AggregateCollection( ListEnumerable<TOwner> owners )
  {
    // itemsOf is called from this constructor, before subclass fields are set, so overrides must
    // not depend on subclass state.
    this.owners = owners;
    for (TOwner o : owners)
      addOwner( o );
  }

  /**
   * Override to provide the contents of the collection we can iterate over.
   *
   * @param currentOwner The owner of the current item collection.
   * @return An enumerator of items.
   */
  protected abstract ListEnumerable<TItem> itemsOf( TOwner currentOwner );

  /**
   * Adds a new owner to the aggregate.
   *
   * @param sender Add an owner
   */
  public final void addOwner( TOwner sender )
  {
    count += itemsOf( sender ).size();
  }

  /**
   * Removes an owner
   *
   * @param sender The owner to remove.
   */
  public final void removeOwner( TOwner sender )
  {
    count -= itemsOf( sender ).size();
  }

  /**
   * Should correspond with an increment or decrement to the underlying data source.
   */
  public final void incrementCount()
  {
    count++;
  }

  /**
   * Should correspond with an increment or decrement to the underlying data source.
   */
  public final void decrementCount()
  {
    count--;
  }

  @Override
  public final Cursor2<TItem> iterator2()
  {
    return new AggregateIterator<TItem, TOwner>( this, CollectionUtils.cursorOf( owners ) );
  }

  @Override
  public final int size()
  {
    return count;
  }

  @Override
  public final TItem getAt( int i )
  {
    // Subtracts each owner's size until the index fits. With sizes 2 and 3, index 3 skips the
    // first owner (3 - 2 = 1) and returns item 1 of the second.
    if (i < count && i >= 0)
      for (TOwner enumerable : owners) {
        // Return the index generically from the next enum if the index
        // is valid for that enum, otherwise keep scanning.
        ListEnumerable<TItem> next = itemsOf( enumerable );
        if (next.size() > i) return next.getAt( i );
        i -= next.size();
      }
    else throw new IndexOutOfBoundsException( "Index not valid" );

    // Should never happen.
    throw new IllegalStateException( "This enumerable is in an invalid state" );
  }
}
