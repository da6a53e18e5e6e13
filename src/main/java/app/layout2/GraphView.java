package app.layout2;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.layout.Graph;

import java.util.HashMap;
import java.util.Map;

/**
 * The layout state of a graph while the iterative layout runs: one ScratchPool a node (center,
 * size, accumulated force, weight and flags) and one Marker an edge (its preferred length), read
 * from the graph when the view is made and written back by writeTo.
 */
class GraphView implements LayoutGraph {
  private Graph graph;
  /**
   * HashMap: loops over the states run in no fixed order.
   */
  private Map<Node2, ScratchPool> nodes = new HashMap<Node2, ScratchPool>();
  private Map<Edge, Marker> edges = new HashMap<Edge, Marker>();
  private int version;
  private int visibleCount;

  GraphView(Graph graph) {
    this.graph = graph;
    for (NodeIterator it = graph.nodeIterator(); it.hasNext(); it.advance()) {
      Node2 n = it.current2();
      nodes.put(n, stateOf(n));
    }
    for (EdgeIterator it = graph.edgeIterator(); it.hasNext(); it.advance()) {
      Edge e = it.currentEdge();
      // Edge states share the node states of the map, so node moves show in edge lengths.
      edges.put(e, new Marker(nodes.get(e.getSource()), nodes.get(e.getTarget())));
    }
    visibleCount = nodes.size();
  }

  @Override
  public Graph getGraph() {
    return graph;
  }

  /**
   * The graph whose stop and cancel requests the layout loop asks.
   */
  Graph getState() {
    return graph;
  }

  @Override
  public ScratchPool getNode(Node2 node) {
    return nodes.get(node);
  }

  @Override
  public Marker getEdge(Edge edge) {
    return edges.get(edge);
  }

  /**
   * Counts the changes of the node set; the sequencer reloads its node order when it differs.
   */
  int version() {
    return version;
  }

  /**
   * Takes in the nodes that were added to the graph since and drops those it no longer holds.
   */
  void refresh() {
    Map<Node2, ScratchPool> next = new HashMap<Node2, ScratchPool>();
    for (NodeIterator it = graph.nodeIterator(); it.hasNext(); it.advance()) {
      Node2 n = it.current2();
      // An existing state is kept, so markers and holders of it keep seeing the same node state.
      ScratchPool p = nodes.get(n);
      next.put(n, p != null ? p : stateOf(n));
    }
    nodes = next;
    visibleCount = nodes.size();
    // Every refresh bumps the version, even when the node set stayed the same.
    version++;
  }

  /**
   * A new state of the graph's node n, at its center and of its size.
   */
  private ScratchPool stateOf(Node2 n) {
    return new ScratchPool(n, graph.getCenterX(n), graph.getCenterY(n), graph.getWidth(n), graph.getHeight(n));
  }

  void setVisibleCount(int count) {
    visibleCount = count;
  }

  /**
   * Writes the centers back to the nodes of target that this view holds, then lets go of them.
   */
  void writeTo(Graph target) {
    int[] buf = Guard.getGuard();
    for (Map.Entry<Node2, ScratchPool> e : nodes.entrySet()) {
      if (buf == null) break;
      if (target.contains(e.getKey())) {
        target.setCenter(e.getKey(), e.getValue().getX(), e.getValue().getY());
      }
    }
    // From here the view holds no nodes: counts, energy and depth give 0 and the bounds are all 0.
    nodes.clear();
  }

  /**
   * Drops the edge states and the forces left from the run; the node centers stay for writeTo.
   */
  void dispose() {
    edges.clear();
    for (ScratchPool p : nodes.values()) {
      p.clearForce();
      // takeMove is called to clear the released part; its sum is dropped.
      p.takeMove();
    }
  }

  @Override
  public int getNodeCount() {
    return nodes.size();
  }

  @Override
  public int getEdgeCount() {
    return edges.size();
  }

  /**
   * The mean of the nodes' last moves (each a fraction of the largest move a step allows).
   */
  double getEnergy() {
    // Without nodes this gives 0, not 0/0.
    if (nodes.isEmpty()) return 0;
    double sum = 0;
    for (ScratchPool p : nodes.values()) sum += p.getDistance();
    // Example: moves of 1, 0.5 and 0 give 0.5.
    return sum / nodes.size();
  }

  /**
   * The largest of the nodes' last moves.
   */
  double getMaxMove() {
    double max = 0;
    for (ScratchPool p : nodes.values()) max = Math.max(max, p.getDistance());
    return max;
  }

  /**
   * The box of the node boxes in one pass: min x, min y, max x, max y; all 0 without nodes.
   */
  private double[] bounds() {
    // Without this the start corners would give a width of negative infinity.
    if (nodes.isEmpty()) return new double[4];
    // -Double.MAX_VALUE is the lowest double; Double.MIN_VALUE would be the smallest positive one.
    double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (ScratchPool p : nodes.values()) {
      // A node at (10, 20) of size 4 by 6 spans x 8..12 and y 17..23.
      b[0] = Math.min(b[0], p.getX() - p.getWidth() / 2);
      b[1] = Math.min(b[1], p.getY() - p.getHeight() / 2);
      b[2] = Math.max(b[2], p.getX() + p.getWidth() / 2);
      b[3] = Math.max(b[3], p.getY() + p.getHeight() / 2);
    }
    return b;
  }

  @Override
  public double getMinX() {
    return bounds()[0];
  }

  @Override
  public double getMinY() {
    return bounds()[1];
  }

  @Override
  public double getMaxX() {
    return bounds()[2];
  }

  @Override
  public double getMaxY() {
    return bounds()[3];
  }

  @Override
  public double getWidth() {
    // Every bounds getter walks all nodes; read the array once where both ends are needed.
    double[] b = bounds();
    return b[2] - b[0];
  }

  @Override
  public double getHeight() {
    double[] b = bounds();
    return b[3] - b[1];
  }

  /**
   * The extent along z of the node centers.
   */
  @Override
  public double getDepth() {
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    for (ScratchPool p : nodes.values()) {
      min = Math.min(min, p.getZ());
      max = Math.max(max, p.getZ());
    }
    // Tested after the loop: without nodes, min and max keep their start values.
    return nodes.isEmpty() ? 0 : max - min;
  }

  /**
   * The larger side of the bounds.
   */
  @Override
  public double getSpan() {
    double[] b = bounds();
    // Width 100 and height 40 give 100.
    return Math.max(b[2] - b[0], b[3] - b[1]);
  }

  @Override
  public Vector2D getOrigin() {
    // z is always 0, whatever the nodes' z.
    return new Point3F(getMinX(), getMinY(), 0);
  }

  double getOriginX() {
    return getMinX();
  }

  double getOriginY() {
    return getMinY();
  }

  /**
   * Guard flags for the loops over a view; null when the guard refuses.
   */
  static int[] flags() {
    return Guard.getGuard();
  }

  /**
   * The layout state of one node. x and y are its center.
   */
  static class ScratchPool implements LayoutNode {
    private final Node2 node;
    private final Point3F center;
    /**
     * start is set once here; moves change only center, so the offset measures the whole run.
     */
    private final Point3F start;
    private final Point3F force = new Point3F();
    private final Point3F carry = new Point3F();
    private final Point3F velocity = new Point3F();
    private double width;
    private double height;
    private double radius;
    private double extent;
    private double weight;
    /**
     * 1: nodes start free to leave their start.
     */
    private double factor = 1;
    /**
     * 1, so a fresh view's energy is 1 rather than 0.
     */
    private double distance = 1;
    private boolean fixed;
    private boolean compound;
    private boolean locked;
    private boolean row;
    private boolean column;
    private double size;
    private LayoutNode parent;

    ScratchPool(Node2 node, double x, double y, double width, double height) {
      this.node = node;
      this.center = new Point3F(x, y, 0);
      this.start = new Point3F(x, y, 0);
      this.width = width;
      this.height = height;
      // Half the diagonal: 30 by 40 gives 25.
      this.radius = Math.sqrt(width * width + height * height) / 2;
      // Extent starts at the radius, so a compound node counts as collapsed until a larger extent
      // is set.
      this.extent = radius;
    }

    /**
     * Same as GraphView.flags.
     */
    static int[] flags() {
      return GraphView.flags();
    }

    @Override
    public Vector2D getCenter() {
      return center;
    }

    @Override
    public double getX() {
      return center.getX();
    }

    void setX(double x) {
      center.setX(x);
    }

    @Override
    public double getY() {
      return center.getY();
    }

    void setY(double y) {
      center.setY(y);
    }

    void setCenter(double x, double y, double z) {
      center.set(x, y, z);
    }

    public double getZ() {
      return center.getZ();
    }

    /**
     * Moves the center by v, which becomes the velocity.
     */
    void moveBy(Vector2D v) {
      center.add(v);
      // Velocity takes v's components, so later changes to v leave it alone.
      velocity.set(v.getX(), v.getY(), v.getZ());
    }

    @Override
    public double getWidth() {
      return width;
    }

    @Override
    public double getHeight() {
      return height;
    }

    @Override
    public double getRadius() {
      return radius;
    }

    /**
     * The diameter of the node's circle, or the ideal size a group stage gave it.
     */
    @Override
    public double getSize() {
      // A size of 0 or less falls back to the diameter.
      return size > 0 ? size : 2 * radius;
    }

    void setSize(double size) {
      this.size = size;
    }

    @Override
    public boolean isRowFixed() {
      return row;
    }

    /** Makes the node a row band's helper node. */
    void markRow() {
      row = true;
    }

    @Override
    public boolean isColumnFixed() {
      return column;
    }

    /** Makes the node a column band's helper node. */
    void markColumn() {
      column = true;
    }

    void setRadius(double radius) {
      this.radius = radius;
    }

    /**
     * Half the size of the box the node's children take, for a group node.
     */
    public double getExtent() {
      return extent;
    }

    void setExtent(double extent) {
      this.extent = extent;
    }

    /**
     * Every node weighs the same.
     */
    @Override
    public double getMass() {
      return 1;
    }

    /**
     * The last move of the node.
     */
    @Override
    public Vector2D getVelocity() {
      return velocity;
    }

    /**
     * The repelling charge, which grows with the node: its radius.
     */
    @Override
    public double getCharge() {
      return radius;
    }

    /**
     * The room the node keeps around its center: its radius.
     */
    @Override
    public double getSpacing() {
      return radius;
    }

    /**
     * The last move of the node, as a fraction of the largest move a step allows; 1 before the
     * first move, so a run does not count as settled before it has begun.
     */
    @Override
    public double getDistance() {
      return distance;
    }

    void setDistance(double distance) {
      this.distance = distance;
    }

    /**
     * How much of a force the node resists: its weight.
     */
    @Override
    public double getInertia() {
      return weight;
    }

    /**
     * The share of a force that moves the node: 1 less its weight.
     */
    @Override
    public double getDamping() {
      return 1 - weight;
    }

    @Override
    public Node2 getRefNode() {
      return node;
    }

    @Override
    public boolean isFixed() {
      return fixed;
    }

    void setFixed(boolean fixed) {
      this.fixed = fixed;
    }

    @Override
    public LayoutNode getParent() {
      return parent;
    }

    void setParent(LayoutNode parent) {
      this.parent = parent;
    }

    public boolean isCompound() {
      return compound;
    }

    void setCompound(boolean compound) {
      this.compound = compound;
    }

    /**
     * How freely the node may leave its start: its factor.
     */
    @Override
    public double getPriority() {
      return factor;
    }

    /**
     * The distance from the start position.
     */
    @Override
    public double getOffset() {
      return Math.sqrt(getDistanceSquared());
    }

    /**
     * A group node whose children take no more room than the node itself.
     */
    @Override
    public boolean isCollapsed() {
      return compound && extent <= radius;
    }

    /**
     * Whether a filter left the node out of the layout: it is held (weight 1) and not pulled (factor 0).
     */
    @Override
    public boolean isHidden() {
      // Exact equality: weight 0.999 or factor 0.001 does not count as hidden.
      return weight == 1 && factor == 0;
    }

    /**
     * Locked nodes count as selected: the stages leave them where they are.
     */
    @Override
    public boolean isSelected() {
      return locked;
    }

    @Override
    public boolean isLocked() {
      return locked;
    }

    void setLocked(boolean locked) {
      this.locked = locked;
    }

    /**
     * How much the node is held: 1 holds it where it is, 0 lets it move freely.
     */
    double getWeight() {
      return weight;
    }

    void setWeight(double weight) {
      this.weight = weight;
    }

    /**
     * How freely the node may leave its start: below 1 it is pulled back toward it.
     */
    double getFactor() {
      return factor;
    }

    void setFactor(double factor) {
      this.factor = factor;
    }

    /**
     * The squared distance from the start position to the center.
     */
    double getDistanceSquared() {
      return center.squaredDistanceTo(start);
    }

    /**
     * The unit vector from the center back to the start position; zero at the start.
     */
    Vector2D getDirection() {
      Point3F d = new Point3F();
      // Example: start (0, 0) and center (3, 4) give (-0.6, -0.8). The zero check keeps normalize
      // off a zero vector.
      start.subtractInto(center, d);
      if (!d.isZero()) d.normalize();
      return d;
    }

    void clearForce() {
      force.reset();
    }

    /**
     * Adds v to the force of this step.
     */
    void addForce(Vector2D v) {
      force.add(v);
    }

    /**
     * Keeps the accumulator's vector for the next move of the node and clears the accumulator.
     */
    void release(ForceAccumulator acc) {
      // Releases add up until takeMove; the accumulator is cleared for its next use.
      carry.add(acc);
      acc.reset();
    }

    /**
     * The force of this step plus what was released since the last move; the kept part is
     * cleared.
     */
    Vector2D takeMove() {
      // force stays as it is; clearForce clears it.
      Point3F move = new Point3F(force);
      move.add(carry);
      carry.reset();
      return move;
    }
  }

  /**
   * What a LayoutListener's attach returns.
   */
  static final class Handle {
  }

  /**
   * The layout state of one edge: its preferred length and its two end states.
   */
  static class Marker implements Bounded {
    private final ScratchPool source;
    private final ScratchPool target;
    private double value;

    Marker(ScratchPool source, ScratchPool target) {
      this.source = source;
      this.target = target;
    }

    /**
     * The preferred length; 0 until a stage sets it.
     */
    double getValue() {
      return value;
    }

    void setValue(double value) {
      this.value = value;
    }

    /**
     * The current distance between the end centers.
     */
    @Override
    public double getMinValue() {
      // Missing ends give 0.
      return source == null || target == null ? 0 : source.getCenter().distance(target.getCenter());
    }

    /**
     * The preferred length, or the current distance where that is longer.
     */
    @Override
    public double getMaxValue() {
      // Preferred 50 and current 80 give 80; an unset preference gives the current distance.
      return Math.max(value, getMinValue());
    }

    @Override
    public LayoutNode getLowerState() {
      return source;
    }

    @Override
    public LayoutNode getUpperState() {
      return target;
    }
  }
}
