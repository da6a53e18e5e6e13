package app.binding;

/**
 * The owner of the setter closures NodeHolderSetter (a node) and LabelHolderSetter (a label): each hands the
 * item it is given to the holder of the one who asked for it.
 */
class Attribute
{
  /** Receives one item. */
  interface Setter<T>
  {
    /**
     * Takes the item as given and reports nothing back about whether it was accepted.
     */
    void set(T item);
  }
}
