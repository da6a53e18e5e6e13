/*
 * A Reader over a GraphSnapshot: put stores a value for a node, and read returns the snapshot's
 * value for any key.
 */
package app.bus.routing;

import app.graph2.DefaultReader;
import app.graph2.GraphSnapshot;
import app.graph2.Node2;

class NodeMapAdapter extends DefaultReader {

  private GraphSnapshot map = new GraphSnapshot();

  public NodeMapAdapter() {
  }

  @Override
  public Object read(Object key) {
    return this.map.get(key);
  }

  public void put(Node2 element, Object value) {
    this.map.put(element, value);
  }
}
