package app.layout;

import app.filter.GeometryDistances;
import app.graph2.Boundable;
import app.graph2.CachedState;
import app.graph2.Extent;
import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.Node2;

import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.ObjectPair;
import app.graph2.NodeGroup;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Shape2;
import app.graph2.Sorter;
import app.graph2.Sorting;
import app.graph2.Vector2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Places nodes radially about their parent groups and searches for the
 * smallest scale at which no labels or edge routes collide.
 */
class RadialLayout
{
private static final double TOLERANCE = 0.05D;
private static final double MIN_ANGLE = 0.0D;
private static final double MIDPOINT_DIVISOR = 2.0D;
private final LayoutContext context;
private final CollisionIndex index;
private final Graph graph;
private Reader labels;
private final NodeMap leaves;
private final NodeMap collapsible;
private final NodeMap angles;
private final NodeMap indexer;
private final NodeMap radii;
private final double defaultRadius;
private final boolean labelsEnabled;
private final boolean overlapAvoidance;
private final boolean useRadii;
private final byte layoutMode;
private final byte packMode;

/**
 * Constructs a radial layout for the given parameter set.
 * 
 * @param context the layout context
 */
RadialLayout(LayoutContext context)
  {
	  this.context = context;
	  this.graph = this.context.getGraph();
	  this.index = this.context.getCollisionIndex();
	  this.leaves = this.context.getLeafNodes();
	  this.collapsible = this.context.getCollapsibleNodes();
	  this.labelsEnabled = this.context.isLabelsEnabled();
	  this.angles = this.context.getAngles();
	  this.layoutMode = (byte) this.context.getLayoutMode().getValue();
	  this.indexer = this.context.getNodeIndexer();
	  this.overlapAvoidance = this.context.isOverlapAvoidance();
	  this.useRadii = this.context.isUseRadii();
	  this.radii = this.context.getRadii();
	  this.defaultRadius = this.context.getDefaultRadius();
	  this.packMode = (byte) this.context.getPackStyle().getValue();
	  this.labels = this.graph.getProperty(EdgeType.KEY);
  }

/**
 * Lays out the nodes below the given root at the lowest radius found
 * without collisions.
 * 
 * @param root the top-level grouping node
 */
void layout(Node2 root)
  {
    double low = RadialLayout.MIN_ANGLE;
    double high = 2.0D;
    this.searchRadius(root, low, high);
  }

/**
 * Uses a binary search to determine the lowest radius at which the layout
 * has no collisions, then scales the graph up if any node is too small for
 * its contents.
 * 
 * @param root the parent Node at the top level
 * @param low the minimum given radius
 * @param high the maximum given radius
 */
private void searchRadius(Node2 root, double low, double high)
  {
     // An inverted range cannot be searched. The root is given the largest possible size so that
     // any caller sees it as unplaceable.
     if(low > high)
      {
        this.graph.setSize(root, Double.MAX_VALUE, Double.MAX_VALUE);
        return;
      }

    double mid = low+((high-low)/2.0D);
    boolean success = false;
    // Every probe starts again from this captured state, so one radius does not build on the
    // positions left by an earlier probe.
    CachedState state = CachedState.of(this.graph);

     // Each pass halves the range until it is at most 0.1 wide. For layout's range of 0 to 2, that
     // takes 5 probes: 2, 1, 0.5, 0.25, 0.125, 0.0625.
     while(high-low > 0.1D)
      {
        state.reset();
        mid = low+((high-low)/2.0D);
        this.applyRadius(root, mid);
        // A colliding radius raises the lower bound, and a free one lowers the upper bound, so
        // high always stays at the smallest collision-free radius tried so far.
        if(!(success = (this.resolveCollision() == null)))
          low = mid;
        else
          high = mid;
      }

    // If the last probe collided, the layout is left at that failed mid. high is applied again so
    // that the final positions are collision-free, or at the top of the range if every probe
    // collided.
    if(!success)
     {
       state.reset();
       this.applyRadius(root, high);
     }

    // A ratio above 1 means some node is smaller than its routes or its minimum size need. Scaling
    // by that ratio makes the worst node just large enough.
    double max = Math.max(this.computeMaxRatio(), this.maxLabelRatio());

    if(max > 1.0D)
     {
       this.placeNodes(max, root, true);
       this.context.commit();
     }

  }

/**
 * Returns the largest ratio of the span needed by the routes of a node to
 * half the smaller side of that node, over all nodes that are not expanded
 * groups.
 * 
 * @return the maximum relative route span
 */
private double computeMaxRatio()
  {
	  
    double max = RadialLayout.MIN_ANGLE;
    NodeIterator iterator = this.graph.nodes();

     while(iterator.hasNext())
      {
        Node2 current = iterator.current2();

         if(!(this.index.hasChildren(current) && this.index.isGroupNode(current)))
          {
            // The divisor is half the smaller side, so a 40 by 60 node whose routes need a span of
            // 30 gives 30 / 20 = 1.5. A node with a zero side gives an infinite or NaN ratio.
            max = Math.max(max, sumSpan(this.graph, current,this.context.getLabelGap())/(Math.min(this.graph.getWidth(current), this.graph.getHeight(current))/2.0D));
          }
        iterator.advance();
      }

    return max;
  }

/**
 * Returns the radius needed to fit the routes of the given node side by
 * side, separated by the given gap.
 * 
 * @param graph the Graph instance
 * @param node the Node to measure
 * @param gap the distance between two routes
 * @return the radius needed by the routes of the node
 */
static final double sumSpan(Graph graph, Node2 node, double gap)
  {
    EdgeRoute[] routes = graph.getPorts(node);
    double span = 0.0;

     if(routes.length == 0)
      return 0.0;

    ArrayList list = new ArrayList(Arrays.asList(routes));
    Sorting.sortListWith(list, new AngleComparator());
    // Starting at minus the gap means n routes give n spans plus n - 1 gaps. For example, spans of
    // 10 and 20 with a gap of 4 give 34.
    double tempSpan = -gap;
    int i = 0;

     while(i < routes.length)
      {
        tempSpan = tempSpan+routes[i].getBox().getWidth();
        tempSpan = tempSpan+gap;
        i++;
      }

    // The routes are centered on zero: the first starts at minus half the total (-17 in the
    // example above), and each following one starts one gap after the previous one ends.
    double radius = -0.5D*tempSpan;
    i = 0;

     while(i < routes.length)
      {
        EdgeRoute route = routes[i];
        double dilation = route.getBox().getHeight();
        double next = radius+route.getBox().getWidth();
        double extent = Math.max(Math.abs(radius), Math.abs(next));
        // The needed radius is the hypotenuse of the farther edge offset and 0.55 times the shape
        // extent, the largest such value over all routes.
        span = Math.max(span, Math.sqrt(Math.pow(0.55D*dilation, 2.0D)+Math.pow(extent, 2.0D)));
        radius = next+gap;
        i++;
      }

    return span;
  }

/**
 * Returns the largest ratio of the minimum size of an expanded group to
 * half the smaller side of that group.
 * 
 * @return the maximum relative minimum size
 */
private double maxLabelRatio()
  {
    double max = RadialLayout.MIN_ANGLE;

     // Without a minimum size property, every node reads as needing no space, so 0 is returned
     // without scanning.
     if(this.graph.getProperty(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY) != null)
      {
        NodeIterator iterator = this.graph.nodes();

         while(iterator.hasNext())
          {
            Node2 current = iterator.current2();

             if(this.index.hasChildren(current) && this.index.isGroupNode(current))
              {
                max = Math.max(max, nodeRadius(this.graph, current)/(Math.min(this.graph.getWidth(current), this.graph.getHeight(current))/2.0D));
              }
            iterator.advance();
          }
      }

    return max;
  }

/**
 * Returns half the larger side of the minimum size set for the given node,
 * or 0 if none is set.
 * 
 * @param graph the Graph instance
 * @param node the Node to measure
 */
static final double nodeRadius(Graph graph, Node2 node)
  {
    Reader sizeKey = graph.getProperty(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY);

     if(sizeKey != null)
      {
        NodeSize size = (NodeSize)sizeKey.read(node);

         if(size != null)
          return Math.max(size.getWidth(), size.getHeight())/2.0D;
      }

    return 0.0D;
  }

/**
 * Scales the expanded groups by the given factor and, when rebalancing,
 * places every other node next to its ancestor again.
 * 
 * @param radius the scale factor
 * @param root the root node, around whose center the graph is translated
 * @param rebalance true if the other nodes are to be placed again
 */
void placeNodes(double radius, Node2 root, boolean rebalance)
  {
    Transform transformer = new Transform();
    NodeGroup hider = new NodeGroup(this.graph);
    NodeList2 stale = new NodeList2();

    // Nodes that are not expanded groups are hidden so that the scale transform touches only the
    // groups. They are collected so they can be placed again by angle afterwards.
    if(rebalance)
     {
       NodeIterator iterator = this.graph.nodes();
        
       while(iterator.hasNext())
        {
          Node2 current = iterator.current2();
          
           // only expanded groups take part in the scaling
           if(!this.index.hasChildren(current) || !this.index.isGroupNode(current))
            {
              stale.add(current);
              hider.hide(current);
            }
          iterator.advance();
        }
     }

    transformer.setUniformScale(radius);
    transformer.setMode(TransformKind.SCALE);
    transformer.setScaleRelative(true);

    Reader groupKey = this.graph.getProperty(GroupingDataKeys.GROUP_KEY);

    // The group property is removed during the transform and put back afterwards, so the
    // transformer scales the groups as plain nodes and does not act on the group structure.
    this.graph.removeDataProvider(GroupingDataKeys.GROUP_KEY);
    transformer.doLayout(this.graph);
    // The translation is set after the scale, so it uses the root center after scaling. The
    // transformer is not run again here, so this translation is never applied.
    transformer.setTranslateX(-this.graph.getCenterX(root));
    transformer.setTranslateY(-this.graph.getCenterY(root));
    transformer.setMode(TransformKind.TRANSLATE);

     if(groupKey != null)
      this.graph.addDataProvider(GroupingDataKeys.GROUP_KEY, groupKey);

     if(rebalance)
      {
        hider.unhideAll();
        NodeIterator iterator = stale.nodeIterator();

         while(iterator.hasNext())
          {
            Node2 current = iterator.current2();
            Node2 parent = this.findAncestor(current);

             if(parent != null)
              {
                Point center = this.graph.getCenter(parent);
                double innerRadius = this.graph.getWidth(parent)/2.0D;
                double outerRadius = Math.min(this.graph.getWidth(current), this.graph.getHeight(current))/2.0D;
                // The distance is used as a fraction of the child's half-size: with 0 the child
                // lies fully outside the parent's half-width, with 1 its center sits on that
                // circle.
                double distance = this.useRadii?this.radii.getDouble(current):this.defaultRadius;
                double totalRadius = innerRadius+outerRadius*(1.0D-distance);
                double theta = this.angles.getDouble(current);
                // Placement uses the stored angle, not the current position, so the angles map
                // must hold a value for every stale node.
                Vector2D vector = new Vector2D(totalRadius*Math.cos(theta), totalRadius*Math.sin(theta));

                this.graph.setCenter(current, center.translate(vector.getX(), vector.getY()));
              }
            iterator.advance();
          }
      }
  }

/**
 * Returns the nearest ancestor of the given node that is not skipped as
 * collapsible, if any.
 * 
 * @param node any node
 * @return the ancestor, or null
 */
private Node2 findAncestor(Node2 node)
  {
    Node2 parent = this.index.getParent(node);

     if(parent != null)
      {
        // Skips ancestors that are collapsible while overlap avoidance is on. If a collapsible
        // ancestor has no parent, parentOf returns null and the next contains test receives null;
        // the shown code does not end the loop on a null parent.
        while(true)
         {
           if(!this.overlapAvoidance || !this.collapsible.getBoolean(parent))
              return parent;

           parent = this.index.getParent(parent);
         }
      }

    return parent;
  }

/**
 * Sets the given radius and node on the context and spreads the subtree
 * of the node.
 * 
 * @param node the Node to position
 * @param radius the radius
 */
private void applyRadius(Node2 node, double radius)
  {
    this.context.setRadius(radius);
    this.context.setCurrentNode(node);
    this.spreadSubtrees(node);
  }

/**
 * Returns the first pair of colliding objects found, or null if there
 * is no collision.
 * 
 * @return the colliding pair, or null
 */
private ObjectPair resolveCollision()
  {
    Guard nodes = this.collectNodes();
    CollisionDetector detector = new CollisionDetector(this);

     try
      {
        Sorter.sort(nodes, detector);
      }
    catch(IllegalStateException e)
      {
        // The pair is read while the detector still holds it. take* clears the fields, so each
        // pair can be read only once.
        return new ObjectPair(detector.takeFirst(), detector.takeSecond());
      }

    return null;
  }

/**
 * Collects the objects to test for collisions below each child of the
 * root.
 * 
 * @return a non-null Guard of objects
 */
Guard collectNodes()
  {
    Guard result = new Guard();
    // Only the root's direct children are collected, so the root itself is never tested.
    // Collisions between separate top-level subtrees are not tested either, because each child's
    // items form one combined list.
    NodeIterator iterator = this.index.getChildren(this.index.getRoot()).nodeIterator();

     while(iterator.hasNext())
      {
        Node2 current = iterator.current2();

         result.addAll(this.collectChildren(current));
        iterator.advance();
      }

    return result;
  }

/**
 * Collects the label items of the given node and its group, and the route
 * items of the nodes that are not expanded groups.
 * 
 * @param node the parent Node
 * @return a non-null Guard of objects
 */
Guard collectChildren(Node2 node)
  {
    Guard result = new Guard();

     if(node == null)
      return result;

    NodeList2 children = new NodeList2(node);

     if(this.index.hasChildren(node))
      children.addFromCursor(this.index.getDescendants(node).nodeIterator());

    NodeIterator iterator = children.nodeIterator();

     while(iterator.hasNext())
      {
        Node2 child = iterator.current2();
        boolean leaf = !(this.index.hasChildren(child) && this.index.isGroupNode(child));

         // An expanded group that is collapsible under overlap avoidance is left out, so neither
         // its label nor its routes are tested.
         if(leaf || !this.overlapAvoidance || !this.collapsible.getBoolean(child))
          {
	          EdgeType edgeType = null;
	          if(this.labels != null)
	            edgeType = (EdgeType)this.labels.read(child);
            result.add(new LabelItem(this.graph, child, edgeType));

            // Route items are tested only for leaves, with labels on and outside horizontal mode.
            // This matches the conditions under which angleRangeOf widens the range by the routes.
            if(leaf && this.labelsEnabled && this.layoutMode != (byte) TreeShape.HORIZONTAL.getValue())
              {
                EdgeRoute[] routes = this.graph.getPorts(child);

                 for(int i = 0; i < routes.length; i++)
                    result.add(new NodeItem(this.graph, routes[i], child));
              }
          }

        iterator.advance();
      }

    return result;
  }

/**
 * Returns true if the second node is the first node or one of its
 * ancestors.
 * 
 * @param key the node to start from
 * @param node the node to look for
 * @return true if the node was found
 */
final boolean isAncestor(Node2 key, Node2 node)
  {
    while(key != null)
     {
       if(key == node)
        return true;

       key = this.index.getParent(key);
     }

    return false;
  }

/**
 * Spreads the children of every expanded group in the subtree of the given
 * node, bottom-up.
 * 
 * @param node any node
 */
void spreadSubtrees(Node2 node)
  {
     // Children are spread before their parent, so each parent measures the final bounds of its
     // child subtrees.
     if(!this.index.hasChildren(node) || !this.index.isGroupNode(node))
      return;

    NodeIterator iterator = this.index.getChildren(node).nodeIterator();

     while(iterator.hasNext())
      {
        this.spreadSubtrees(iterator.current2());
        iterator.advance();
      }

    boolean nested = this.index.getParent(node) != null;
    this.spreadChildren(node, nested);
  }

/**
 * Distributes the free angular space of the given node among its children.
 * 
 * @param node the node whose children will be spread
 * @param nested true if the given node has a parent
 */
private void spreadChildren(Node2 node, boolean nested)
  {
    if(!this.index.hasChildren(node) || !this.index.isGroupNode(node))
      return;

     if(this.overlapAvoidance && this.collapsible.getBoolean(node))
      return;

    Node2[] children = this.childrenOf(node);
    // There is one gap before each child plus one after the last. bounds has an extra entry at
    // each end for the start and end of the node's span.
    double[] spans = new double[children.length+1];
    ObjectPair[] bounds = new ObjectPair[children.length+2];
    double angularSpan = this.angularSpan(node);
    double initialAngle = this.angles.getDouble(node)-angularSpan/2.0D;
    double totalSpan = this.childSpan(node, children, bounds, angularSpan, initialAngle);
    // A negative free span means the children need more room than the span holds. The inner gaps
    // become totalSpan / (children - 1), which is negative, so children overlap rather than leave
    // the span; the end gaps are 0.
    boolean smaller = totalSpan < 0.0D;
    // With positive free space, it is split evenly over children + 1 gaps. For example, 0.6 rad
    // over 3 children gives a separation of 0.15.
    double separation = smaller?(spans.length <= 2?0.0D:totalSpan/(spans.length-2)):totalSpan/spans.length;
    double minSeparation;

    if(smaller)
      minSeparation = 0.0D;
    else
      minSeparation = separation;

    double initSeparation = minSeparation;
    double finiSeparation = initSeparation;

    if(nested)
     {
       double maxSeparation = Geometry.toRadians(5.0D);

        // Inner gaps of nested groups are capped at 5 degrees. Each end gap takes half the excess
        // of the children - 1 inner gaps; note that spans.length - 2 is the child count.
        if(separation > maxSeparation)
         {
           // space above the maximum separation goes to both ends
           initSeparation = separation+(spans.length-2)*(separation-maxSeparation)/2.0D;
           finiSeparation = initSeparation;
           separation = maxSeparation;
         }
      }

    spans[0] = initSeparation;

    for(int i = 1; i < spans.length-1; i++)
       spans[i] = separation;

    spans[spans.length-1] = finiSeparation;
    this.separateSiblings(children, bounds, spans);
  }

/**
 * Fills the given bound array with the angular bounds of each child and
 * returns the free angular space left within the span of the given node.
 * 
 * @param node the node whose children will be spread
 * @param children a non-null child array
 * @param bounds the bound array to fill
 * @param angularSpan the total angular span of the given node, in radians
 * @param initialAngle the start angle of the span, in radians
 * @return the free angular space
 */
private double childSpan(Node2 node, Node2[] children, ObjectPair[] bounds, double angularSpan, double initialAngle)
  {
    // This is the running upper bound of everything placed so far. It starts at the lower edge of
    // the node's span.
    Extent extent = new Extent(0.0D, Double.MAX_VALUE, initialAngle);
    Extent interStartBound = extent.clamped(false, false);

    bounds[0] = new ObjectPair(interStartBound, interStartBound);

    double totalRequiredSpan = 0.0D;
    Point nodePosition = this.graph.getCenter(node);
    Point phantomNode = new Point(nodePosition.x-50.0D, nodePosition.y);
    double previousTheta = -Double.MAX_VALUE;

     for(int i = 0; i < children.length; i++)
      {
        Node2 child = children[i];
        // Child angles are measured about the node against a reference point 50 units to its left.
        double angle = angleFromCenter(nodePosition, phantomNode, this.graph.getCenter(child))-Math.PI;
        // Angles that go backwards are pushed up by a full turn, so the angle sequence keeps
        // increasing across the 0/2π wrap.
        double theta = angle+(angle < previousTheta?2.0D*Math.PI:0.0D);
        ObjectPair ranges = this.subtreeBounds(child, node, theta);
        Extent low = (Extent)ranges.first;
        Extent high = (Extent)ranges.second;

        low.rotate(theta);
        high.rotate(theta);
        bounds[i+1] = new ObjectPair(low, high);
        // Adds the gap from the running bound to this child's lower bound, then moves the running
        // bound past the child.
        totalRequiredSpan += extent.gapTo(low);
        extent.expandTo(high);
        previousTheta = theta;
      }

    double startTheta = this.angles.getDouble(node)+angularSpan/2.0D;
    Extent interFinalBound = new Extent(0.0D, Double.MAX_VALUE, startTheta);

    bounds[bounds.length-1] = new ObjectPair(interFinalBound, interFinalBound);

    return totalRequiredSpan+extent.gapTo(interFinalBound);
  }

/**
 * Returns the lower and upper angular bounds of the given node and its
 * group as seen from the given parent.
 * 
 * @param node the node to measure
 * @param parent the parent node, or null
 * @param theta the reference angle, in radians
 * @return a ObjectPair of Extents
 */
private ObjectPair subtreeBounds(Node2 node, Node2 parent, double theta)
  {
    Extent minBound = new Extent(0.0D, Double.MAX_VALUE, Double.MAX_VALUE);
    Extent maxBound = new Extent(0.0D, Double.MAX_VALUE, -Double.MAX_VALUE);

    if(parent == null)
     {
       // 4.712... is 3π/2. With no parent, the allowed range is centered there and is getMaxSpan
       // degrees wide.
       double midpoint = 4.71238898038469D;
       double halfSpan = Geometry.toRadians(this.context.getMaxSpan())/2.0D;

       minBound.set(0.0D, Double.MAX_VALUE, midpoint-halfSpan-theta);
       maxBound.set(0.0D, Double.MAX_VALUE, midpoint+halfSpan-theta);
       return new ObjectPair(minBound, maxBound);
     }

    NodeList2 members = new NodeList2(node);

     if(this.index.hasChildren(node) && this.index.isGroupNode(node))
      members.addAll(this.index.getDescendants(node));

    for(NodeIterator iterator = members.nodeIterator(); iterator.hasNext();)
     {
       ObjectPair range = this.angleRangeOf(parent, iterator.current2(), theta, true);

       minBound.union((Extent)range.first);
       maxBound.expandTo((Extent)range.second);
       iterator.advance();
     }

    return new ObjectPair(minBound, maxBound);
  }

/**
 * Returns the maximum angular span of the given node, in radians.
 * 
 * @param node the Node to measure
 * @return the angular span of the given node
 */
private double angularSpan(Node2 node)
  {
    return this.index.getParent(node) == null?this.context.defaultAngle:Math.PI;
  }

/**
 * Moves each child by the offset that leaves the given spacing to the
 * bounds of the children before it.
 * 
 * @param nodes the children in order
 * @param ranges the bounds of the children
 * @param spacing the wanted spacing before each child
 */
private void separateSiblings(Node2[] nodes, ObjectPair[] ranges, double[] spacing)
  {
    for(int i = 0; i < nodes.length; i++)
     {
       Node2 node = nodes[i];
       Extent range = (Extent)ranges[i+1].first;
       double offset = Double.MAX_VALUE;

        // The offset is the smallest gap from any earlier bound, including the span start, to this
        // child. Shifting by spacing minus that gap leaves exactly the wanted spacing.
        for(int j = 0; j < i+1; j++)
           offset = Math.min(offset, ((Extent)ranges[j].second).gapTo(range));

       double angularOffset = spacing[i]-offset;

       this.moveSubtree(node, angularOffset, this.context.isSpreadEnabled());
       ((Extent)ranges[i+1].first).rotate(angularOffset);
       ((Extent)ranges[i+1].second).rotate(angularOffset);
     }
  }

/**
 * Translates the given node and each of its descendants by the given offset.
 * 
 * @param node the parent Node
 * @param offset the translation vector
 */
void translateSubtree(Node2 node, Vector2D offset)
  {
    Point location = this.graph.getCenter(node);
    double x = location.x+offset.getX();
    double y = location.y+offset.getY();

    this.graph.setCenter(node, new Point(x, y));

     if(this.index.hasChildren(node) && this.index.isGroupNode(node))
      {
        NodeIterator iterator = this.index.getChildren(node).nodeIterator();

         while(iterator.hasNext())
          {
            this.translateSubtree(iterator.current2(), offset);
            iterator.advance();
          }
      }
  }

private static double angleFromCenter(Point center, Point endPoint, Point point)
  {
    return LayoutContext.angleBetween(center, endPoint, point)+Math.PI;
  }

/**
 * Returns the lowest and highest angle of the given node and its expanded
 * children as seen from the given parent.
 * 
 * @param node the node to measure
 * @param parent the parent node, or null
 * @param initialAngle the reference angle, in radians
 * @return a ObjectPair of the minimum and maximum angle
 */
ObjectPair subtreeAngleRange(Node2 node, Node2 parent, double initialAngle)
  {
    if(parent == null)
     {
       double midpoint = 4.71238898038469D;
       double halfSpan = Geometry.toRadians(this.context.getMaxSpan())/2.0D;

       return new ObjectPair(midpoint-halfSpan-initialAngle, midpoint+halfSpan-initialAngle);
     }

    ObjectPair range = this.angleRangeOf(parent, node, initialAngle, false);
    double min = ((Number)range.first).doubleValue();
    double max = ((Number)range.second).doubleValue();

    if(this.index.hasChildren(node) && this.index.isGroupNode(node))
     {
       for(NodeIterator iterator = this.index.getChildren(node).nodeIterator(); iterator.hasNext();)
        {
          ObjectPair childRange = this.subtreeAngleRange(iterator.current2(), parent, initialAngle);
          double cmin = ((Number)childRange.first).doubleValue();
          double cmax = ((Number)childRange.second).doubleValue();

          min = Math.min(min, cmin);
          max = Math.max(max, cmax);
          iterator.advance();
        }
     }

    return new ObjectPair(min, max);
  }

/**
 * Returns the angular range that the given node, its label and, for leaves,
 * its routes cover as seen from the given center node.
 * 
 * @param center the node the angles are measured from
 * @param node the node to measure
 * @param initialAngle the reference angle, in radians
 * @param delta true to return Extents, false to return the plain angles
 * @return a ObjectPair of the lower and upper bound
 */
ObjectPair angleRangeOf(Node2 center, Node2 node, double initialAngle, boolean delta)
  {
    Extent minDeltaBound = new Extent(0.0D, Double.MAX_VALUE, Double.MAX_VALUE);
    Extent maxDeltaBound = new Extent(0.0D, Double.MAX_VALUE, -Double.MAX_VALUE);
    boolean leaf = !(this.index.hasChildren(node) && this.index.isGroupNode(node));
    Point nodePosition = this.graph.getCenter(node);
    Point centerPosition = this.graph.getCenter(center);
    ObjectPair tangents = circleIntersection(centerPosition, nodePosition, this.labelRadius(node, nodePosition));
    Point tangent1 = (Point)tangents.first;
    Point tangent2 = (Point)tangents.second;
    // Null tangents mean the center lies inside the node's label circle. The node then covers the
    // full circle, and its routes are not measured.
    boolean detached = tangent1 == null;
    double minAngle;
    double maxAngle;

     if(detached)
      {
        minAngle = 0.0D;
        maxAngle = 2.0D*Math.PI;
      }
    else
     {
       // A unit step away from the center against initialAngle serves as the zero direction for
       // the tangent angles.
       Point origin = new Point(centerPosition.x-Math.cos(initialAngle), centerPosition.y-Math.sin(initialAngle));
       minAngle = angleFromCenter(centerPosition, origin, tangent1);
       maxAngle = angleFromCenter(centerPosition, origin, tangent2);
     }

     if(delta)
      {
        double r = Math.min(this.graph.getWidth(node), this.graph.getHeight(node))/2.0D;
        double p = Point.distance(centerPosition, nodePosition);
        // The radial band of the node is clamped at 0, so a node that overlaps the center gives an
        // inner radius of 0 rather than a negative one.
        double inner = Math.max(0.0D, p-r);
        double outer = p+r;

        minDeltaBound.union(new Extent(inner, outer, minAngle));
        maxDeltaBound.expandTo(new Extent(inner, outer, maxAngle));
      }

    if(!detached && leaf && this.labelsEnabled && this.layoutMode != (byte) TreeShape.HORIZONTAL.getValue())
     {
       EdgeRoute[] routes = this.graph.getPorts(node);
       double low = minAngle;
       double high = maxAngle;

        for(int i = 0; i < routes.length; i++)
         {
           EdgeRoute route = routes[i];
           Shape2 shape = route.getLabelPlacer().createNode(route.getBox().getSize(), this.graph.getNodeBounds(node), route.getValue());
           ObjectPair range = shapeRange(shape, centerPosition, tangent1, tangent2, minAngle, maxAngle, delta);

            if(!delta)
             {
               low = Math.min(low, ((Number)range.first).doubleValue());
               high = Math.max(high, ((Number)range.second).doubleValue());
             }
            else
             {
               minDeltaBound.union((Extent)range.first);
               maxDeltaBound.expandTo((Extent)range.second);
             }
         }

       minAngle = low;
       maxAngle = high;
     }

    return delta?new ObjectPair(minDeltaBound, maxDeltaBound):new ObjectPair(minAngle, maxAngle);
  }

/**
 * Returns the distance from the given position to the farthest corner of
 * the label bounds of the given node, or half the larger side of the node
 * if it has no such label.
 * 
 * @param node the node to measure
 * @param position the point distances are measured from
 * @return the radius
 */
private double labelRadius(Node2 node, Point position)
  {
    double radius = Math.max(this.graph.getWidth(node), this.graph.getHeight(node))/2.0D;

    if(this.labels == null || EdgeType.classify(this.graph, node) == EdgeType.NONE)
      return radius;

    Rect r = EdgeType.boundsOf(this.graph, node);
    double width = r.width;
    double height = r.height;
    
    return Math.max(Math.max(Point.distance(position,new Point(r.x, r.y)), Point.distance(position,new Point(r.x+width, r.y))),Math.max(Point.distance(position,new Point(r.x+width, r.y+height)), Point.distance(position,new Point(r.x, r.y+height))));
  }

/**
 * Widens the given angle range by the corners of the given shape as seen
 * from the given center.
 * 
 * @param shape the shape to measure
 * @param center the center point
 * @param p1 the point bounding the lower angle
 * @param p2 the point bounding the upper angle
 * @param minAngle the lower angle
 * @param maxAngle the upper angle
 * @param deltas true to return Extents, false to return the plain angles
 * @return the widened range
 */
private static ObjectPair shapeRange(Shape2 shape, Point center, Point p1, Point p2, double minAngle, double maxAngle, boolean deltas)
  {
    double minRadius = Double.MAX_VALUE;
    double maxRadius = -Double.MAX_VALUE;
    double low = minAngle;
    double high = maxAngle;
    Point[] corners = Shape2.corners(shape);

     for(int i = 0; i < corners.length; i++)
     {
    	 Point corner = corners[i];
       double r = Point.distance(center, corner);
        
       minRadius = Math.min(minRadius, r);
       maxRadius = Math.max(maxRadius, r);

       double d = LayoutContext.angleBetween(center, p2, corner);

	      // Corners past the upper tangent widen the upper angle. All other corners are measured
	      // from the lower tangent and can only lower the lower angle.
	      if(d > 0.0)
	        high = Math.max(high, maxAngle+d);
	      else
	        low = Math.min(low, minAngle+LayoutContext.angleBetween(center, p1, corner));
     }

	  if(!deltas)
	    return new ObjectPair(low, high);
	 
    Extent minDeltaBound = new Extent(0.0D, Double.MAX_VALUE, Double.MAX_VALUE);
    Extent maxDeltaBound = new Extent(0.0D, Double.MAX_VALUE, -Double.MAX_VALUE);
      
    minDeltaBound.set(minRadius, maxRadius, low);
    maxDeltaBound.set(minRadius, maxRadius, high);

    return new ObjectPair(minDeltaBound, maxDeltaBound);
  }

/**
 * Returns the two points where the tangents from the given base point touch
 * the circle of the given radius about the given origin. Both are null if
 * the base lies inside the circle, and both are the base if it lies on it.
 * 
 * @param base the point the tangents start from
 * @param origin the center of the circle
 * @param radius the radius of the circle
 * @return a ObjectPair of the two tangent points
 */
private static ObjectPair circleIntersection(Point base, Point origin, double radius)
  {
    double epsilon = 1.0E-4D;
    double distance = Point.distance(base, origin);
    
     // There is no tangent from a point inside the circle. Within 1e-4 of the circle, both tangent
     // points collapse onto the base.
     if(distance < radius)
      return new ObjectPair(null, null);

     if(distance-radius < epsilon)
      return new ObjectPair(base, base);

    double r = radius;
    // Each tangent point lies acos(r/d) on either side of the base direction, as seen from the
    // circle center. For example, r = 1 and d = 2 give ±60 degrees.
    double theta1 = Math.acos(r/distance);
    double theta2 = Math.atan2(base.y-origin.y, base.x-origin.x);
    double root1 = theta2+theta1;
    double root2 = theta2-theta1;
    Point result1 = new Point(origin.x+r*Math.cos(root1), origin.y+r*Math.sin(root1));
    Point result2 = new Point(origin.x+r*Math.cos(root2), origin.y+r*Math.sin(root2));
    
    return new ObjectPair(result1, result2);
  }

/**
 * Rotates the given node and its group by the given angle about its parent,
 * or about itself if it has no parent.
 * 
 * @param node the Node to move
 * @param angle the angular displacement, in radians
 * @param update true if the routes are rotated as well
 */
void moveSubtree(Node2 node, double angle, boolean update)
  {
    Node2 parent = this.index.getParent(node);
    NodeList2 nodes = new NodeList2(node);

    // A root has no pivot, so its group rotates about the root, which stays in place.
    if(parent == null)
     {
       parent = node;
       nodes.remove(node);
     }

    if(this.index.hasChildren(node) && this.index.isGroupNode(node))
     {
       nodes.addAll(this.index.getDescendants(node));
     }

    for(NodeIterator iterator = nodes.nodeIterator(); iterator.hasNext();)
     {
       this.rotateChildren(parent, iterator.current2(), angle, update);
       iterator.advance();
     }
  }

/**
 * Rotates the given Node and, if requested, its routes about the given parent.
 * 
 * @param parent the Node about which the given Node will rotate
 * @param node the Node to move
 * @param angle the angular displacement, in radians
 * @param update true if the routes are rotated as well
 */
void rotateChildren(Node2 parent, Node2 node, double angle, boolean update)
  {
    // Only angles beyond a full turn are reduced, to the range [0, 2π). Smaller negative angles
    // keep their sign.
    if(angle > 2.0D*Math.PI || angle < -2.0D*Math.PI)
      angle = (angle%(2.0D*Math.PI)+2.0D*Math.PI)%(2.0D*Math.PI);

    this.angles.setDouble(node, Vector2D.normalizeAngle(this.angles.getDouble(node), angle));

    Point center = this.graph.getCenter(parent);
    Point point = this.graph.getCenter(node);
    Point location = this.rotatePoint(center, point, angle);
    boolean leaf = !(this.index.hasChildren(node) && this.index.isGroupNode(node));
    boolean independent = (leaf && this.layoutMode == (byte) TreeShape.RAY_LIKE_LEAVES.getValue()) || this.layoutMode == (byte) TreeShape.RAY_LIKE.getValue();

     // Routes move with the node only in ray-like modes. The shapes are built from the old node
     // origin before the node moves, and are derived from the new origin afterwards.
     if(update && independent)
      {
        EdgeRoute[] routes = this.graph.getPorts(node);

	       if(routes.length > 0)
	        {
	          Point[] points = new Point[routes.length];
	          Shape2[] shapes = new Shape2[routes.length];
	          
	           for(int i = 0; i < routes.length; i++)
	            {
	              EdgeRoute route = routes[i];
	
	              shapes[i] = route.getLabelPlacer().createNode(route.getBox().getSize(), this.graph.getNodeBounds(node), route.getValue());
	              points[i] = this.rotatePoint(center, shapes[i].getCenter(), angle);
	            }
	
	          this.graph.setCenter(node, location);
	          
	           for(int i = 0; i < routes.length; i++)
	            {
	              EdgeRoute route = routes[i];
	              Shape2 shape = shapes[i];
	              Point point2 = shape.getCenter();
	              Vector2D vector = new Vector2D(shape.getUpX(), shape.getUpY());
	              // The route direction is turned into an angle against a +x reference, rotated
	              // with the node, and turned back into a unit vector.
	              double theta = LayoutContext.angleBetween(point2, new Point(point2.x+50.0D, point2.y), point2.translate(vector.getX(), vector.getY()));
	              double ultra = Vector2D.normalizeAngle(theta, angle);
	              Vector2D newVector = new Vector2D(Math.cos(ultra), Math.sin(ultra));
	              Shape2 newShape = new Shape2(points[i], shape.getSize(), newVector);

	              newShape.setCenter(points[i].x, points[i].y);
	
	              route.setValue(route.getLabelPlacer().createValue(newShape, this.graph.getNodeBounds(node)));
	            }
	        }
	       else
	        {
	          this.graph.setCenter(node, location);
	        }
      }
    else
     {
       this.graph.setCenter(node, location);
     }
  }

/**
 * Rotates the given Point about the given center by the given angle.
 * 
 * @param center the center Point
 * @param point the Point
 * @param angle the angular displacement, in radians
 * @return the rotated location
 */
private Point rotatePoint(Point center, Point point, double angle)
  {
    Point endPoint = new Point(center.x-50.0D, center.y);
    double phi = LayoutContext.angleBetween(center, endPoint, point);
    double theta = Vector2D.normalizeAngle(phi, angle);
    Vector2D vector = new Vector2D(point, center);
    // The step is negated because phi is measured from a reference point to the left of the
    // center. The distance to the center is kept.
    Vector2D step = new Vector2D(-Math.cos(theta), -Math.sin(theta));
    
    step.scale(vector.length());

    return center.translate(step.getX(), step.getY());
  }

/**
 * Returns the children of the given node in their index order, or its
 * leaves in order if it is marked for leaf collection.
 * 
 * @param parent the parent Node
 * @return a non-null array of nodes
 */
private Node2[] childrenOf(Node2 parent)
  {
    Node2[] children = null;

     if(this.overlapAvoidance && this.leaves.getBoolean(parent))
      {
        NodeList2 gatherer = new NodeList2();

        this.collectLeaves(parent, gatherer);
        children = new Node2[gatherer.size()];
        int i = 0;
        
	       for(NodeIterator iterator = gatherer.nodeIterator(); iterator.hasNext(); i++)
	        {
	          Node2 child = iterator.current2();
	
	          children[i] = child;
	          iterator.advance();
	        }
      }
     else
      {
        NodeList2 nodes = this.index.getChildren(parent);
        
        children = new Node2[nodes.size()];
        
	       for(NodeIterator iterator = nodes.nodeIterator(); iterator.hasNext();)
	        {
	          Node2 current = iterator.current2();
	          
	          // The indexer must give each child a distinct index in 0 to size-1. Any other index
	          // overflows the array or leaves null entries.
	          children[this.indexer.getInt(current)] = current;
	          iterator.advance();
	        }
      }

    return children;
  }

/**
 * Adds the leaves below the given node to the given list in index order,
 * or the node itself if it is not an expanded group.
 * 
 * @param node the node to start from
 * @param result the list to fill
 */
void collectLeaves(Node2 node, NodeList2 result)
  {
    if(this.index.hasChildren(node) && this.index.isGroupNode(node))
     {
       NodeList2 children = this.index.getChildren(node);
       Node2[] sorted = new Node2[children.size()];
        
	       for(NodeIterator iterator = children.nodeIterator(); iterator.hasNext();)
	        {
	          Node2 child = iterator.current2();
	          
	          sorted[this.indexer.getInt(child)] = child;
	          iterator.advance();
	        }
        
       for(int i = 0; i < sorted.length; i++)
         this.collectLeaves(sorted[i], result);
     }
    else
     {
       result.add(node);
     }
  }

/**
 * Orders routes by the extent of their shapes; sumSpan sorts a copy with it, so the routes array
 * itself keeps its order.
 */
private static final class AngleComparator implements Comparator<Object>
  {
    public AngleComparator()
      {
      }

    /**
     * Compares two routes by the extent of their shapes.
     * 
     * @param o1 the first route
     * @param o2 the second route
     * @return the result of comparing the two extents
     */
    @Override
    public final int compare(Object o1, Object o2)
      {
        Shape2 s1 = ((EdgeRoute)o1).getBox();
        Shape2 s2 = ((EdgeRoute)o2).getBox();
        
        return Sorting.compareDoubles(s1.getHeight(), s2.getHeight());
      }
  }

/**
 * Tests one candidate pair for a collision. A pair that collides increments the shared counter,
 * and the pair is added to the collision list when that list is present.
 */
private static class CollisionFinder implements Sorter.PairCallback
  {
    private final int[] counter;
    private final Guard collisions;
    private final RadialLayout layout;

    /**
     * The collision list is always null here, so only the counter records hits. A null counter
     * records nothing.
     */
    CollisionFinder(RadialLayout layout, int[] counter)
      {
        this.layout = layout;
        this.collisions = null;
        this.counter = counter;
      }

    /**
     * The callback invoked on a pair of bounded objects.
     * 
     * @param object1 the first Object
     * @param object2 the second Object
     * 
     * @see #labelsCollide(LabelItem,LabelItem)
     * @see #labelLabelCollide(LabelItem,LabelItem)
     */
    @Override
    public void accept(Object object1, Object object2)
      {
        boolean intersects = false;
        
         if(object1 instanceof LabelItem && object2 instanceof LabelItem)
          {
            intersects = this.labelsCollide((LabelItem)object1, (LabelItem)object2);
          }
        else if(this.layout.labelsEnabled)
         {
           if(object1 instanceof NodeItem && object2 instanceof NodeItem)
            {
              intersects = this.nodesCollide((NodeItem)object1, (NodeItem)object2);
            }
           else
            {
              NodeItem nodeItem = object1 instanceof NodeItem?(NodeItem)object1:(NodeItem)object2;
              LabelItem labelItem = object1 instanceof LabelItem?(LabelItem)object1:(LabelItem)object2;

              intersects = this.labelNodeCollide(labelItem, nodeItem);
            }
         }

        if(intersects)
         {
           if(this.counter != null)
            this.counter[0]++;

           if(this.collisions != null)
            this.collisions.add(new ObjectPair(object1, object2));
         }
      }

    /**
     * Returns true if a collision is detected between the given LabelItems.
     * 
     * @param label1 the first LabelItem
     * @param label2 the second LabelItem
     * @return true if a collision has occurred
     */
    private boolean labelsCollide(LabelItem label1, LabelItem label2)
      {
        // Labels that labelLabelCollide excuses never collide, whatever their geometry.
        if(this.labelLabelCollide(label1, label2))
          return false;

        boolean routed1 = label1.isRouted();
        boolean routed2 = label2.isRouted();

         // Two routed labels collide whenever the sorter reports their bounds as a pair, with no
         // finer test.
         if(routed1 && routed2)
          return true;

         // With exactly one routed label, its padded bounds are tested against the circle of the
         // other label.
         if(routed2)
          return label2.overlapsPoint(label1.getCenter(), label1.getRadius());

        return label1.overlapsPoint(label2.getCenter(), label2.getRadius());
      }

    private boolean labelNodeCollide(LabelItem label, NodeItem item)
      {
    	// A route never collides with the label of its own node or of any ancestor of that node.
    	boolean sharesAncestor = false;
        Node2 labelNode = label.node;

        for(Node2 ancestor = item.node; ancestor != null; ancestor = this.layout.index.getParent(ancestor))
         {
           if(labelNode == ancestor)
            {
              sharesAncestor = true;
              break;
            }
         }

        boolean isCompactIgnoredTrue = false;
        
         // In compact packing, two nodes that are not expanded groups are excused when some common
         // ancestor is marked for leaf collection.
         if(this.layout.packMode == (byte) PackStyle.COMPACT.getValue())
          {
	          Node2 leafNode = labelNode;
	          Node2 compareNode = item.node;
	  	      boolean noBound = !this.layout.index.hasChildren(leafNode) || !this.layout.index.isGroupNode(leafNode);
	  	      boolean compareNoBound = !this.layout.index.hasChildren(compareNode) || !this.layout.index.isGroupNode(compareNode);

	  	      if(noBound && compareNoBound && this.layout.overlapAvoidance)
		          isCompactIgnoredTrue = this.separatedBy(leafNode, compareNode); 
          }

         if(sharesAncestor || isCompactIgnoredTrue)
          return false;

        return item.collidesWith(label);
      }

    /**
     * Returns true if a collision is detected between the given route items.
     * 
     * @param item1 the first NodeItem
     * @param item2 the second NodeItem
     * @return true if a collision has occurred
     */
    private boolean nodesCollide(NodeItem item1, NodeItem item2)
      {
        double epsilon = 0.001D;
        Node2 node1 = item1.getNode();
        Node2 node2 = item2.getNode();
		 
        // Routes of the same node are never tested against each other. In compact packing, a route
        // overlap still counts unless the two nodes are separated by a leaf-collecting ancestor.
        if(node1 != node2 && Shape2.overlaps(item1.shape, item2.shape, epsilon))
          return this.layout.packMode != (byte) PackStyle.COMPACT.getValue() || !this.separatedBy(node1, node2);
		
        return false;
      }

    private boolean labelLabelCollide(LabelItem label1, LabelItem label2)
      {
        Node2 node1 = label1.node;
        Node2 node2 = label2.node;
        Node2 parent1 = this.layout.index.getParent(node1);
        Node2 parent2 = this.layout.index.getParent(node2);
        
	      // This is a negated test: true means the pair is excused from collision, not that it
	      // collides.
	      boolean sharesParent = node1 == node2 || (parent1 != null && parent1 == node2) || parent2 != null && parent2 == node1;
        
        // With overlap avoidance, a node and an ancestor that collects leaves are excused.
        // isAncestor(a, b) is true when b is a or lies above a.
        if(!sharesParent && this.layout.overlapAvoidance)
          sharesParent = this.layout.leaves.getBoolean(node2) && this.layout.isAncestor(node1, node2) || this.layout.leaves.getBoolean(node1) && this.layout.isAncestor(node2, node1);
        
        if(!sharesParent && this.layout.packMode == (byte) PackStyle.COMPACT.getValue())
         {
	        boolean noBound1 = !this.layout.index.hasChildren(node1) || !this.layout.index.isGroupNode(node1);
	        boolean noBound2 = !this.layout.index.hasChildren(node2) || !this.layout.index.isGroupNode(node2);

	         if(noBound1 && noBound2)
	          sharesParent = this.separatedBy(node1, node2);
         }
        
        return sharesParent;
      }
    
    /**
     * Returns true only with overlap avoidance on, when the common ancestor or any node above it
     * is marked for leaf collection. If the nodes have no common ancestor, the result is false.
     */
    private boolean separatedBy(Node2 node1, Node2 node2)
      {
       if(this.layout.overlapAvoidance)
        {
          Node2 commonAncestor = this.layout.index.getNearestCommonAncestor(node1, node2);
          
           while(commonAncestor != null)
            {
	            if(this.layout.leaves.getBoolean(commonAncestor))
	              return true;
	            commonAncestor = this.layout.index.getParent(commonAncestor);
            }
        }

        return false;
      }
  }

/**
 * Turns the first collision found into an IllegalStateException, so the sorter traversal stops at
 * the first hit. resolveCollision catches the exception and reads the pair through takeFirst and
 * takeSecond.
 */
private static class CollisionDetector implements Sorter.PairCallback
  {
    private Object first;
    private Object second;
    private final CollisionFinder finder;
    private final int[] counter;
    private final RadialLayout layout;

    CollisionDetector(RadialLayout layout)
      {
        this.layout = layout;
        this.counter = new int[]{0};
        this.finder = new CollisionFinder(this.layout, this.counter);
      }

    /**
     * Callback invoked on a pair of bounded Objects.
     * 
     * @param object1 the first Object to compare
     * @param object2 the second Object to compare
     * 
     * @see CollisionFinder#accept(Object,Object)
     * @throws IllegalStateException on collision
     */
    @Override
    public void accept(Object object1, Object object2)
      {
        this.finder.accept(object1, object2);
        
         // The counter is cleared before throwing, so the detector can be reused for a later
         // traversal.
         if(this.counter[0] != 0)
          {
            this.counter[0] = 0;
            this.first = object1;
            this.second = object2;

            throw new IllegalStateException("Collision detected");
          }
      }

    /**
     * Returns the first of the two most recently intersecting Objects, if 
     * any, and clears it.
     * 
     * @return the first most recently intersecting Object
     */
    Object takeFirst()
      {
        Object object = this.first;
        
        this.first = null;
        
        return object;
      }

    /**
     * Returns the second of the two most recently intersecting Objects, if 
     * any, and clears it.
     * 
     * @return the second most recently intersecting Object
     */
    Object takeSecond()
      {
        Object object = this.second;
        
        this.second = null;
        
        return object;
      }
  }

private static class LabelItem implements Boundable
  {
    private final Graph graph;
    private final EdgeType edgeType;
    final Node2 node;

    LabelItem(Graph graph, Node2 node, EdgeType edgeType)
      {
        this.graph = graph;
        this.node = node;
        this.edgeType = edgeType;
      }

    /**
     * Returns the padded label bounds if an edge type is set, otherwise the
     * bounds of the node itself.
     * 
     * @see #getLabelBounds()
     * 
     * @return the label or node bounds
     */
    @Override
    public Rect getBox()
      {
	     return this.edgeType != null? this.getLabelBounds(): this.graph.getBounds(this.node);
      }

    Rect getLabelBounds()
     {
       NodeBounds frame = this.graph.getNodeBounds(this.node);
	   
	     return new Rect(frame.getX()-this.edgeType.left, frame.getY()-this.edgeType.top, frame.getWidth()+this.edgeType.left+this.edgeType.right, frame.getHeight()+this.edgeType.top+this.edgeType.bottom);
     }

    boolean isRouted()
      {
	     return this.edgeType != null? this.edgeType != EdgeType.NONE: false;
      }

    boolean overlapsPoint(Point point, double radius)
      {
        if(this.edgeType != null)
         {
  		      Rect bounds = this.getLabelBounds();
		        Point tl = bounds.getMinPoint();
		        Point br = tl.translate(bounds.width, bounds.height);
		        Point bp = new Point(Math.max(tl.getX(),Math.min(br.getX(),point.getX())),Math.max(tl.getY(),Math.min(br.getY(),point.getY())));
		        Vector2D newVec = new Vector2D(point,bp);
		        
		        return newVec.length() < radius;
         }

        double distance = Point.distance(this.getCenter(), point);

        return distance <= this.getRadius()+radius;
      }

    /**
     * Returns the visible radius of the Node as an approximate circle,
     * in pixels.
     * 
     * @return the radius of the node shape, in pixels
     */
    public double getRadius()
      {
        return this.graph.getWidth(this.node)/2.0D;
      }

    /**
     * Returns the center point of the node shape.
     * 
     * @return the center point of the node shape
     */
    public Point getCenter()
      {
        return this.graph.getCenter(this.node);
      }

    /**
     * Returns the node with which this LabelItem is associated.
     * 
     * @return the node itself
     */
    public Node2 getNode()
      {
        return this.node;
      }
  }

private static class NodeItem implements Boundable
  {
    private final EdgeRoute route;
    final Shape2 shape;
    final Node2 node;

    NodeItem(Graph graph, EdgeRoute route, Node2 node)
      {
        this.route = route;
        this.shape = route.getLabelPlacer().createNode(route.getBox().getSize(), graph.getNodeBounds(node), route.getValue());
        this.node = node;
      }

    /**
     * Returns true if the shape of this NodeItem lies closer to the given
     * point than the given radius.
     * 
     * @param center a non-null Point
     * @param radius the radius of the label, in pixels
     * @return true if the shape is within the radius
     */
    private boolean isBeyond(Point center, double radius)
      {
        return radius > GeometryDistances.distanceToPoint(this.shape, center);
      }

    /**
     * Returns true if the shape of this NodeItem overlaps the given label.
     * 
     * @param item the label to test
     * @return true if the label and shape overlap
     * 
     * @see #isBeyond(Point, double)
     * @see Shape2#overlapsRect(Shape2,Rect,double)
     */
    boolean collidesWith(LabelItem item)
      {
        if(!item.isRouted())
          return this.isBeyond(item.getCenter(), item.getRadius());
        else
          return Shape2.intersectsRect(this.shape, item.getLabelBounds(), 0.0D);
      }

    /**
     * Returns the bounds of the shape of this NodeItem.
     * 
     * @return the bounds of the shape
     */
    @Override
    public Rect getBox()
      {
        return this.shape.getBounds();
      }

    /**
     * Returns the EdgeRoute with which this NodeItem is associated.
     * 
     * @return the EdgeRoute of this NodeItem
     */
    public EdgeRoute getRoute()
      {
        return this.route;
      }

    /**
     * Returns the node with which this NodeItem is associated.
     * 
     * @return the node itself
     */
    public Node2 getNode()
      {
        return this.node;
      }
  }
}
