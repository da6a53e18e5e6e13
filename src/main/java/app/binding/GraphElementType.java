package app.binding;

import app.util.Combiner;

/**
 * Flags for the kinds of items of the model graph; a combination stands for several kinds.
 * Labels are told apart by their owner.
 */
public final class GraphElementType extends Combiner<GraphElementType> {

  public static final GraphElementType NONE = new GraphElementType(0, "NONE");
  public static final GraphElementType NODE = new GraphElementType(0x01, "NODE");
  public static final GraphElementType EDGE = new GraphElementType(0x02, "EDGE");
  public static final GraphElementType PORT = new GraphElementType(0x04, "PORT");
  public static final GraphElementType BEND = new GraphElementType(0x08, "BEND");
  public static final GraphElementType NODE_LABEL = new GraphElementType(0x10, "NODE_LABEL");
  public static final GraphElementType EDGE_LABEL = new GraphElementType(0x20, "EDGE_LABEL");
  public static final GraphElementType PORT_LABEL = new GraphElementType(0x40, "PORT_LABEL");
  /**
   * The three label flags together: 0x10 | 0x20 | 0x40 = 0x70.
   */
  public static final GraphElementType LABEL = new GraphElementType(0x70, "LABEL");
  /**
   * Every single flag from NODE to PORT_LABEL: 0x01 through 0x40 add up to 0x7f.
   */
  public static final GraphElementType ALL = new GraphElementType(0x7f, "ALL");

  /**
   * Searched in this order by of, so each named value maps back to its constant.
   */
  private static final GraphElementType[] VALUES = {NONE, NODE, EDGE, PORT, BEND, NODE_LABEL, EDGE_LABEL, PORT_LABEL, LABEL, ALL};

  private GraphElementType(int value, String name) {
    super(value, name);
  }

  @Override
  protected GraphElementType[] getValues() {
    return VALUES;
  }

  @Override
  protected GraphElementType byValue(int value) {
    return of(value);
  }

  /**
   * The named constant with these flags, or a new combination.
   */
  public static GraphElementType of(int value) {
    for (GraphElementType type : VALUES) {
      if (type.getValue() == value) {
        return type;
      }
    }
    // An unnamed combination such as NODE | EDGE = 0x03; each call makes a new instance with no
    // name.
    return new GraphElementType(value, null);
  }

  /**
   * The kind of the item; a label gets the kind of its owner's labels.
   */
  public static GraphElementType forItem(EditableItem item) {
    return NodeClassifier.classify(item);
  }

  /**
   * The kinds of all the items together.
   */
  public static GraphElementType forItems(Iterable<EditableItem> items) {
    return NodeClassifier.combine(items);
  }

  public boolean containsAll(GraphElementType other) {
    // True when every flag of other is set, so always true for NONE; LABEL (0x70) contains
    // EDGE_LABEL (0x20).
    return (getValue() & other.getValue()) == other.getValue();
  }

  public boolean containsAny(GraphElementType other) {
    // True when at least one flag is shared, so always false for NONE.
    return (getValue() & other.getValue()) != 0;
  }
}
