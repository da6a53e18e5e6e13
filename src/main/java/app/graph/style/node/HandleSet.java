/*
 * Seven choices of which handles to offer, coded 0 to 6. getValue returns the code; fromValue
 * scans the constants and throws IllegalArgumentException when the scan finds none.
 */
package app.graph.style.node;

enum HandleSet
{
  SINGLE(0),
  X_ONLY(1),
  Y_ONLY(2),
  CORNERS(3),
  CORNERS_AND_HORIZONTAL(4),
  CORNERS_AND_VERTICAL(5),
  ALL(6);
  
  private final int value;
  
  private HandleSet(int value)
  {
    this.value = value;
  }
  
  public int getValue()
  {
    return this.value;
  }
  
  public static final HandleSet fromValue(int i)
  {
    String[] entries = StringTable.getEntries();
    for (HandleSet c : values()) {
      if (i == c.value) {
        return c;
      }
      if (entries != null) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + i);
  }
}
