package app.layout2;

/**
 * Which group nodes the group stage lays out as one group with their children: every group of
 * leaves, only groups without edges across their border, or only groups whose children have no
 * edges at all.
 */
enum Heuristic {
  ALL_GROUPS(0),
  GROUPS_WITHOUT_INTER_EDGES(1),
  GROUPS_WITHOUT_EDGES(2);

  private final int value;

  Heuristic(int value) {
    this.value = value;
  }

  /**
   * The heuristic's number, in declaration order: 0, 1 or 2.
   */
  int getValue() {
    return value;
  }
}
