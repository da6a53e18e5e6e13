/*
 * Validity states, each with a stable integer code from 0 to 2.
 */
package app.view.input;

public enum ValidityState {
  VALID(0),
  INVALID(1),
  DYNAMIC(2);
  private final int value;
  ValidityState(int value) {
    this.value = value;
  }
  public int getValue(){
    return value;
  }
  /**
   * Linear lookup by code; any code not listed throws IllegalArgumentException.
   */
  public static final ValidityState fromValue(int value){
    for ( ValidityState e : values() ) {
      if ( value == e.value ) {
        return e;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
