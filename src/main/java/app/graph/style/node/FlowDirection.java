/*
 * Two-way ordering choice, columns first or rows first, each with an int code of 0 or 1. getValue
 * returns the code; fromValue scans the constants for it and throws IllegalArgumentException when
 * the scan finds no match.
 */
package app.graph.style.node;

import app.util.Attributes;

@Attributes(
  nullable=false, 
  required=true, 
  deprecated=false
)
public enum FlowDirection
{
  @Attributes(
    required=true, 
    nullable=false
  )
  COLUMNS_FIRST(0),
  @Attributes(
    required=true, 
    nullable=false
  )
  ROWS_FIRST(1);
  
  private final int value;
  
  private FlowDirection(int value)
  {
    this.value = value;
  }
  
  public int getValue()
  {
    return this.value;
  }
  
  public static final FlowDirection fromValue(int i)
  {
    String[] entries = StringTable.getEntries();
    for (FlowDirection c : values()) {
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
