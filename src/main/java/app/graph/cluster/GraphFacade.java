/*
 * Deprecated facade that forwards node, path and segment queries to its own Core instance and
 * returns Core's answers unchanged.
 */
package app.graph.cluster;

import app.graph2.ElementSet;
import app.graph2.Graph;
import app.util.Marker;

@Deprecated
@Marker
public class GraphFacade {
  
  Core core = new Core();
  
  public boolean containsNode(Graph node) {
    return core.containsNode(node);
  }

  public boolean containsPath(Diagram path) {
    return core.containsPath(path);
  }
      
  public ElementSet getNodes() {
     return core.getNodes();
  }
  
  public boolean isSegmentValid(Diagram segment) {
      return core.isSegmentValid(segment);
  }
  
}
