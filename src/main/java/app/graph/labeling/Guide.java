package app.graph.labeling;

/**
 * Flow guard of the label writer (SegmentPropertiesFactory): enterBlock answers whether the guarded
 * block is already entered, restoreScope sets the guard back. Nothing enters it unless a caller
 * turns it on, so the label size is written.
 */
final class Guide {

  private static boolean entered;

  private Guide() {
  }

  static boolean enterBlock() {
    return entered;
  }

  static void restoreScope(boolean open) {
    // This is static and shared by all callers; restoreScope(false) makes enterBlock answer true.
    entered = !open;
  }
}
