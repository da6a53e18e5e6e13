/*
 * Joins two Lifecycles so they start or stop together. The first call to onStart or onStop sets
 * disposed, so only one of the two ever runs.
 */
package app.binding;

final class PairDisposable implements Lifecycle {
  private Lifecycle first;
  private Lifecycle second;
  private boolean disposed;

  public PairDisposable(final Lifecycle first, final Lifecycle second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public final void onStart() {
    if (!disposed) {
      disposed = true;
      first.onStart();
      second.onStart();
      first = null;
      second = null;
    }
  }

  @Override
  public final void onStop() {
    if (!disposed) {
      disposed = true;
      // Runs in reverse order: second stops before first.
      second.onStop();
      first.onStop();
      second = null;
      first = null;
    }
  }

  @Override
  public final void dispose() {
    if (!disposed) {
      // dispose counts as a stop.
      onStop();
    }
  }
}
