/*
 * Ranks nodes by how common their type is and compares them by that rank. buildTypeMap groups the
 * graph's nodes by the value the mapping reads for each node and sorts the groups by size, largest
 * first. It then gives every node of the n-th group the rank n, starting at 1. compare orders by
 * rank and hands ties to the secondary comparator.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Orders nodes by their type; types with more nodes come first. Ties are
* passed on to the secondary comparator.
*/
class NodeTypeComparator extends Box {
  /**
   * Nodes whose type reads null share this key, so they form one group.
   */
  private static final Object NULL_TYPE_KEY = "NodeTypeComparator.NullType";

  /**
   * Null when no mapping was given; then only the secondary comparator decides.
   */
  private final Reader typeComparator;

  NodeTypeComparator(Graph layoutGraph, Reader typeMapping) {
    this.typeComparator = buildTypeMap(layoutGraph,
                typeMapping);
  }

  final static Reader buildTypeMap(Graph g,
                                               Reader mapping) {
    final int[] trace = Guard.getGuard();
    if (mapping == null) {
      // Without a mapping no ranks exist.
      return null;
    }
    List<Object> typeList = new ArrayList<Object>();
    Map<Object,Object> typeMap = new HashMap<Object,Object>();

    // group the nodes by their type
    NodeIterator nc = g.nodes();
    while (true) {
      if (nc.ok()) {
        Node2 no = nc.current2();
        Object obj = mapping.read(no);
        if (trace == null) {
          break;
        }
        Object key = obj != null ? obj : NULL_TYPE_KEY;
        NodeList2 ng = (NodeList2)typeMap.get(key);
        if (ng==null) {
          // A new type enters typeList in the order it is first met, which is the order sortGroups
          // starts from.
          typeList.add(key);
          typeMap.put(key, new NodeList2(no));
        } else {
          ng.add(no);
        }
        nc.next();
        if (trace != null) {
          continue;
        }
      }
      sortGroups(typeList, typeMap);
      break;
    }
    NodeMap typeComparator = Factory.createSourceReadable();
    // Example: types A with 3 nodes and B with 5 get ranks B = 1 and A = 2.
    int typeCount = 1;
    for (Object node : typeList) {
      NodeList2 ng = (NodeList2)typeMap.get(node);
      NodeIterator nl = ng.iterator4();
      while (true) {
        if (nl.ok()) {
          Node2 current = nl.current2();
          typeComparator.set(current, typeCount);
          nl.next();
          if (trace == null) {
            break;
          }
          continue;
        }
        // Raised after each group, so each type gets its own rank.
        typeCount++;
        break;
      }
      if (trace == null) {
        return typeComparator;
      }
    }
    return typeComparator;
  }

  private static void sortGroups(List<Object> typeList, Map<Object,Object> typeMap) {
    Comparator x = new GroupOrderComparator(typeMap);
    Sorting.sortListWith(typeList, x);
  }

  @Override
  public int compare(Object o1, Object o2) {
    // A lower rank comes first, so nodes of the largest type sort before the others.
    int ret = typeComparator == null ? 0 : Sorting.compareInts(typeComparator.readInt(o1), typeComparator.readInt(o2));
    return ret == 0 && getSecondary() != null ? getSecondary().compare(o1, o2) : ret;
  }

  private final static class GroupOrderComparator implements Comparator<Object> {
    private final Map<Object,Object> groups;

    public GroupOrderComparator(Map<Object,Object> groups) {
      this.groups = groups;
    }

    @Override
    public final int compare(Object o1, Object o2) {
      NodeList2 l1 = (NodeList2)groups.get(o1);
      NodeList2 l2 = (NodeList2)groups.get(o2);
      int c1 = l1.size();
      int c2 = l2.size();
      // The sign is flipped to sort groups by descending size.
      return -Sorting.compareInts(c1, c2);
    }
  }
}
