package app.binding;

import app.util.Marker;

/**
 * Mutable holder for a long value.
 */
@Deprecated
@Marker
public class LongValueHolder {
  /**
   * No synchronization; the value is 0 until set.
   */
  private long value;

  public final long getValue() { return value; }
  public final void setValue(long value) { this.value = value; }
}
