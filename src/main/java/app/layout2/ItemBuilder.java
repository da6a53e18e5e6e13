package app.layout2;

import app.graph2.Factory;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.Sorting;

/**
 * Orders the nodes of a layout by the value group they belong to (the groups pending on the
 * layout, in their order), so that the nodes of one group stay together. Ties are passed on to
 * the secondary comparator.
 */
class ItemBuilder extends Box {
  private final Reader ranks;

  ItemBuilder(BaseLayout layout) {
    this.ranks = build(layout);
  }

  /**
   * Maps each node of the layout's pending value groups to the index of its group; nodes of no
   * group read 0 like the first group.
   */
  static Reader build(BaseLayout layout) {
    NodeMap ranks = Factory.createSourceReadable();
    // The rank is the group's index, so the order of the pending list is the order of the groups.
    for (int i = 0; i < layout.pending.size(); i++) {
      ValueGroup group = (ValueGroup) layout.pending.get(i);
      for (NodeIterator it = group.getNodes(); it.hasMore(); it.advance()) {
        // A node in two groups keeps the later group's index, since each set overwrites the last.
        ranks.set(it.current2(), i);
      }
    }
    return ranks;
  }

  @Override
  public int compare(Object o1, Object o2) {
    int ret = Sorting.compareInts(ranks.readInt(o1), ranks.readInt(o2));
    // Without a secondary comparator, two nodes of one group compare as equal.
    return ret == 0 && getSecondary() != null ? getSecondary().compare(o1, o2) : ret;
  }
}
