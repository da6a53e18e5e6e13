/*
 * Keeps an ordered list of Endpoint2 items in an ArrayList and exposes it by index for
 * ListEnumerable and through a cursor for QueryIterable.
 */
package app.view.input;

import java.util.ArrayList;
import java.util.List;

import app.binding.Endpoint2;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.ListEnumerable;
import app.util.QueryIterable;

class HandleList implements ListEnumerable<Endpoint2>, QueryIterable<Endpoint2> {
  private final List<Endpoint2> items = new ArrayList<>();

  public HandleList() {}

  public final void append(Endpoint2 port) {
    this.items.add(port);
  }

  public final void insert(int index, Endpoint2 port) {
    // Follows ArrayList.add(index, element): index may range from 0 to size, later items shift
    // right, and any index outside that range throws IndexOutOfBoundsException.
    this.items.add(index, port);
  }

  public final void remove(Endpoint2 port) {
    // Removes only the first item equal to port and does nothing when none is present.
    this.items.remove(port);
  }

  public final void removeAt(int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final int size() {
    return this.items.size();
  }

  @Override
  public final Endpoint2 getAt(int index) {
    return this.items.get(index);
  }

  @Override
  public final Cursor2<Endpoint2> iterator2() {
    return CollectionUtils.cursorOf(this.items);
  }
}
