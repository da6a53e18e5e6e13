package app.layout;

import app.binding.KeyValueAccess;

import java.util.function.Function;

// applies the function to the value stored for the given key
final class ComposedFunction implements Function
{
  final KeyValueAccess store;
  final Function function;

  ComposedFunction(
    Function function,
    KeyValueAccess store)
  {
    this.function = function;
    this.store = store;
  }

  /**
   * The key is looked up first and the function is applied to the stored value; for example, a
   * store giving 4 and a doubling function give 8.
   */
  @Override
  public Object apply(Object object)
  {
    return function.apply(store.get(object));
  }
}
