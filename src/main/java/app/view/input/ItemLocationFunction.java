/*
 * Maps a HandleBuilder.HandleItem to its OrientedRect.
 */
package app.view.input;

import java.util.function.Function;

import app.geometry.OrientedRect;

class ItemLocationFunction implements Function<Object, OrientedRect>
{

  final HandleBuilder outer;

  ItemLocationFunction(HandleBuilder outer)
  {
    this.outer = outer;
  }

  @Override
  public OrientedRect apply(Object t)
  {
    // Any other argument type fails with ClassCastException.
    return ((HandleBuilder.HandleItem)t).getRect();
  }

}
