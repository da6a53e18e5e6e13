/*
 * Adapts an IntConsumer into a LayoutCallback that passes on only the index of each result.
 */
package app.geometry.solver;

import java.util.function.IntConsumer;

class LayoutListener implements LayoutCallback {
  private final IntConsumer target;

  LayoutListener(IntConsumer target) {
    this.target = target;
  }

  @Override public void apply(IndexedValue result) {
    target.accept(result.getIndex());
  }
}
