/*
 * For each item, looks up that item's comparator in the store and wraps it in a KeyComparator, so
 * objects are compared by the key that function derives.
 */
package app.layout;

import app.binding.KeyValueAccess;

import java.util.Comparator;
import java.util.function.Function;

final class ComparatorFunction implements Function
{
  final KeyValueAccess store;
  final Function function;

  ComparatorFunction(
    Function function,
    KeyValueAccess store)
  {
    this.function = function;
    this.store = store;
  }

  @Override
  public Comparator apply(Object object)
  {
    Comparator comparator = (Comparator) store.get(object);
    return new Bindings.KeyComparator(function, comparator);
  }
}
