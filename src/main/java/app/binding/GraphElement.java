package app.binding;

/**
 * An element that carries a user tag: any object that the application attaches to it.
 */
public interface GraphElement
{
  /**
   * The tag the application attached to this element.
   */
  Object getValue();

  /**
   * Replaces the tag that getValue returns.
   */
  void setValue(Object value);
}
