package app.graph.cluster;

import app.graph2.Guard;
import app.graph2.Node2;
import java.util.Iterator;

/**
 * A run of nodes from start to end with an orientation, chained to a parent and a child cluster.
 */
class Cluster {

  /**
   * Orientation values stored in kind; any other short makes both isLeft and isRight false.
   */
  public static final short LEFT = 0, RIGHT = 1;

  private Node2 start;
  private Node2 end;
  private int index;
  private short kind;
  private Cluster parent;
  private Cluster child;
  private Guard elements;
  private int weight;

  /**
   * Bookkeeping set by callers; all start at 0.
   */
  private int lowIndex = 0, highIndex = 0;
  private int pivot = 0;
  private int visitCount = 0;

  /**
   * Constructs a new Cluster with a given start-node, index and orientation.
   */
  public Cluster(Node2 start, int index, short kind) {
    this.start = start;
    this.index = index;
    this.kind = kind;
    elements = new Guard();
  }

  public void addElement(Node2 element) {
    elements.add(element);
  }

  public Node2 getEnd() {
    return end;
  }

  public void setEnd(Node2 end) {
    this.end = end;
  }

  public Node2 getStart() {
    return start;
  }

  public int getIndex() {
    return index;
  }

  public short getKind() {
    return kind;
  }

  public boolean isRight() {
    return kind == RIGHT;
  }

  public boolean isLeft() {
    return kind == LEFT;
  }

  public void setNeighbors(Cluster parent, Cluster child) {
    this.parent = parent;
    this.child = child;
  }

  public Cluster getParent() {
    return parent;
  }

  public Cluster getChild() {
    return child;
  }

  public Node2 firstElement() {
    return (Node2) elements.peekFirst();
  }

  public Node2 lastElement() {
    return (Node2) elements.peekLastValue();
  }

  public Guard getElements() {
    return elements;
  }

  public int getWeight() {
    return weight;
  }

  public void setWeight(int weight) {
    this.weight = weight;
  }

  /**
   * Element labels joined by "-", e.g. "a-b-c"; empty string when there are no elements.
   */
  @Override
  public String toString() {
    StringBuilder bld = new StringBuilder();
    String sep = "";
    for (Iterator it = elements.iterator(); it.hasNext();) {
      bld.append(sep);
      bld.append(it.next());
      sep = "-";
    }
    return bld.toString();
  }

  public int getLowIndex() {
    return lowIndex;
  }

  public void setLowIndex(int lowIndex) {
    this.lowIndex = lowIndex;
  }

  public int getHighIndex() {
    return highIndex;
  }

  public void setHighIndex(int highIndex) {
    this.highIndex = highIndex;
  }

  public int getPivot() {
    return pivot;
  }

  public void setPivot(int pivot) {
    this.pivot = pivot;
  }

  public int getVisitCount() {
    return visitCount;
  }

  public void setVisitCount(int visitCount) {
    this.visitCount = visitCount;
  }

  /** The kind of the cluster, its matrix's mode (see {@link #getKind()}). */
  public int getMode() {
    return kind;
  }

  /** Same as {@link #firstElement()}. */
  public Node2 getFirstNode() {
    return firstElement();
  }

  /** Same as {@link #lastElement()}. */
  public Node2 getLastNode() {
    return lastElement();
  }

  /** The weight of the cluster's edges on the side it is entered from: its pivot. */
  public int getInWeight() {
    return pivot;
  }

  /** The weight of the cluster's edges on the side it is left by: its visit count. */
  public int getOutWeight() {
    return visitCount;
  }

  /**
   * Element count widened to double.
   */
  public double size() {
    return elements.size();
  }

} // class Cluster
