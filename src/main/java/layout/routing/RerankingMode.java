/*
 * Three reranking modes, each tied to a fixed int code; fromValue maps a code back to its constant
 * and throws IllegalArgumentException for any unknown code.
 */
package layout.routing;

public enum RerankingMode {
  NO_RERANKING(0),
  DOWN_SHIFT(1),
  TIGHT_TREE(2);

  private final int value;


  RerankingMode(final int code) {
    this.value = code;
  }


  public int getValue() {
    return this.value;
  }

  public static final RerankingMode fromValue(final int code) {
    for (RerankingMode inst : values()) {
      if (code == inst.value)
        return inst;
    }

    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
