/*
 * Runnable that marks the given tracker ready when run.
 */
package app.view.input;

class ReadyFlagSetter implements Runnable {
  final ReadyTracker owner;

  ReadyFlagSetter(ReadyTracker owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.ready = true;
  }
}
