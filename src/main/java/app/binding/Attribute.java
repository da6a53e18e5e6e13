package app.binding;

/**
 * The owner of the setter closures Attribute$6 (a node) and Attribute$7 (a label): each hands the
 * item it is given to the holder of the one who asked for it.
 */
class Attribute
{
  /** Receives one item. */
  interface Setter<T>
  {
    void set(T item);
  }
}
