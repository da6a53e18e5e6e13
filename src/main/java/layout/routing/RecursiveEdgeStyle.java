/*
 * Defines three drawing options for recursive edges, each tied to a fixed integer code that
 * getValue exposes and fromValue maps back.
 */
package layout.routing;

/**
 * Lists different drawing options for recursive edges.
 *
 */
public enum RecursiveEdgeStyle
{
  OFF(0),

  DIRECTED(1),

  UNDIRECTED(2);

  private final int value;
  
  private RecursiveEdgeStyle(final int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }
  
  /**
   * Scans every constant for a matching code; an unmatched integer such as 3 throws
   * IllegalArgumentException instead of returning null.
   */
  public static final RecursiveEdgeStyle fromValue(final int value)
  {
    final RecursiveEdgeStyle[] values = RecursiveEdgeStyle.values();
    for (RecursiveEdgeStyle instance : values) {
      if (value == instance.value) return instance;
    }
    throw new IllegalArgumentException("Enum has no value "+value);
  }

}
