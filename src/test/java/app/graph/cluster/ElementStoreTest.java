package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ElementStoreTest {

  static class Bound implements StoreBound {
    ElementHandle handle;
    ElementStore store;

    @Override
    public void bindHandle(ElementHandle handle) {
      this.handle = handle;
    }

    @Override
    public void bindStore(ElementStore store) {
      this.store = store;
    }
  }

  @Test
  void everyElementOfTheClusterTreeGetsItsOwnValueBoundToIt() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 inner = g.createNode();
    Node2 top = g.createNode();
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == inner ? group : null;
      }
    });
    RouteSolver tree = Traversal.traverse(g);
    ElementStore store = new ElementStore(tree);
    List<Bound> made = new ArrayList<>();

    store.applyUpdater(() -> {
      Bound value = new Bound();
      made.add(value);
      return value;
    });

    assertEquals(4, made.size());
    assertSame(made.get(0), store.get(tree.getStartPort()));
    for (Node2 n : new Node2[] {group, inner, top}) {
      Bound value = (Bound) store.get(tree.getNode(n));
      assertSame(tree.getNode(n), value.handle);
      assertSame(store, value.store);
    }
    // the group's value is made before the value of the node inside it
    assertEquals(made.indexOf(store.get(tree.getNode(group))) + 1, made.indexOf(store.get(tree.getNode(inner))));
    assertNotSame(store.get(tree.getNode(group)), store.get(tree.getNode(top)));
  }
}
