package app.graph2;

/**
 * Base class of the nodes of the basic graph. It also holds one static switch that the branches
 * guarded by it read and write under several names: every read returns the switch and every write
 * sets it, so the switch keeps its value (off) unless a caller turns it on, and the guarded
 * alternate branches stay off.
 */
public class SlotNode {

  /**
   * Static, so one value is shared by every instance and caller. It starts false.
   */
  private static boolean state;

  /**
   * Returns the switch itself, not its negation, so it always equals isEnabled.
   */
  public static boolean isDisabled() {
    return state;
  }

  public static boolean isEnabled() {
    return state;
  }

  public static boolean current() {
    return state;
  }

  public static boolean getState() {
    return state;
  }

  public static void setState(boolean value) {
    state = value;
  }

  public static void setEnabled(boolean value) {
    state = value;
  }

  public static void allocate(boolean value) {
    state = value;
  }

  public static void report(boolean value) {
    state = value;
  }
}
