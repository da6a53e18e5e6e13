package app.bus.routing;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Reader;

import java.util.Comparator;

/**
 * Orders edges by the label offset read for the end of each edge opposite nodeKey, smallest first; equal
 * offsets compare as 0.
 */
class NodeValueComparator implements Comparator<Object> {
  private Node2 nodeKey;
  private Reader valueMap;

  public NodeValueComparator(Node2 nodeKey, Reader valueMap) {
    this.nodeKey = nodeKey;
    this.valueMap = valueMap;
  }

  @Override
  public int compare(Object o1, Object o2) {
    Edge edge1 = (Edge) o1;
    Edge edge2 = (Edge) o2;
    Node2 c1 = edge1.opposite(this.nodeKey);
    Node2 c2 = edge2.opposite(this.nodeKey);
    // Every end node reached here must have a LabelWrapper in valueMap that holds a LabelValue, or
    // the casts fail.
    LabelData.LabelWrapper lw1 = (LabelData.LabelWrapper) valueMap.read(c1);
    LabelData.LabelWrapper lw2 = (LabelData.LabelWrapper) valueMap.read(c2);
    double offset1 = ((LabelData.LabelValue) lw1.getValue()).offset;
    double offset2 = ((LabelData.LabelValue) lw2.getValue()).offset;
    if (offset1 < offset2) {
      return -1;
    } else {
      if (offset1 > offset2) {
        return 1;
      } else {
        return 0;
      }
    }
  }
}
