package app.layout2;

import java.util.Comparator;

/**
 * Base of the node order comparators that are stacked on each other: a comparator wraps another
 * one as its secondary, to which it passes the pairs it finds equal.
 */
abstract class Box implements Comparator<Object> {
  /**
   * Null until wrap is called; a subclass decides whether its ties go on to it.
   */
  private Comparator<Object> secondary;

  /** The comparator that decides the ties of this one, or null. */
  Comparator<Object> getSecondary() {
    return secondary;
  }

  /** Makes the given comparator the secondary of this one. */
  void wrap(Comparator<Object> secondary) {
    this.secondary = secondary;
  }
}
