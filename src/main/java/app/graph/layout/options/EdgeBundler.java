/*
 * Reroutes a set of edges, chosen by a per-edge boolean reader, so that each one runs along a
 * hierarchy of helper nodes toward the graph's root and is then drawn as a smooth curve. The
 * layout method reads its Keys configuration from the graph and passes the chosen edges to a
 * NodeGroup. It then builds the shared nodeInfos map, records each edge's source as the target's
 * down link, places helper nodes at node centres, and wires them into chains with helper edges.
 * Each chosen edge's bends are computed by walking those chains from both endpoints to a meeting
 * node, pulling the path toward a straight line and sampling a spline. Afterwards the helper nodes
 * are removed and edges flagged as snapping are post-processed by a Dimensions layouter. The
 * private steps share the graph, nodeInfos and dummyNode fields, so they only work in the order
 * layout calls them.
 */
package app.graph.layout.options;

import app.graph2.Reader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Geometry;
import app.graph2.Graphs;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.layout.Dimensions;
import app.layout.Graph;
import app.layout.Keys;
import app.layout.LayoutFlags;
import app.layout.Layouter;
import app.layout.PointList;
import app.util.Marker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Holds per-run state in fields, so one instance must not run two layouts at the same time.
 */
@Marker
@Deprecated
public class EdgeBundler implements Layouter {

   /**
    * stepNode follows the forward link for this side.
    */
   private static final byte SIDE_FORWARD = 0;
   
   /**
    * stepNode follows the up link for this side.
    */
   private static final byte SIDE_BACKWARD = 1;
   
   /**
    * stepNode follows the backward link for this side, and bundlePath uses it for straight or
    * bundled edges.
    */
   private static final byte SIDE_BOTH = 2;

   /**
    * Holds one NodeInfo per node, for original and helper nodes alike; it is created and disposed
    * inside layout and is only valid during that call.
    */
   private NodeMap nodeInfos;
   
   private Graph graph;
   
   /**
    * collectBundleEdges first sets this to the root from Graphs.findRoot, and createDummyNodes
    * later overwrites it with each single helper it creates; bundlePath compares a meeting node
    * against the last value.
    */
   private Node2 dummyNode;

   /**
    * Read from the graph in layout; supplies the bundling strength and the default edge
    * descriptor.
    */
   protected Keys edgeBundling;
   
   /**
    * Collects every helper node that createDummyNodes makes, so that addDummyNodesToGraph can take
    * each one out of the graph again.
    */
   private NodeList2 dummyNodes;
   
   /**
    * Edges returned by Graphs.edgesOf for the root; membership changes which side bundlePath
    * walks.
    */
   private HashSet bundledEdges;
   
   /**
    * With no provider set, selectEdges returns null and layout stops after the configuration
    * check.
    */
   private Reader selectionProvider;
   
   /**
    * layout expects a data provider under this key whose value for the graph is a Keys instance.
    */
   static final Object EDGE_BUNDLING_KEY = "y.layout.tree.EDGE_BUNDLING_DPKEY"; 		
   
   /**
    * Per-node record of the links used to build and walk the helper chains.
    */
   static class NodeInfo {
      /**
       * For a helper node, the node bundlePath or chooseNode steps to before entering a chain; for
       * the three-helper case the left helper points to the right one and vice versa.
       */
      private Node2 leftBend;
      
      private Node2 rightBend;
      
      /**
       * Set by relinkNodes and followed by stepNode for SIDE_BOTH.
       */
      private Node2 backward;
      
      /**
       * Set by relinkNodes and followed by stepNode for SIDE_BACKWARD.
       */
      private Node2 up;
      
      /**
       * Set by relinkNodes and followed by stepNode for SIDE_FORWARD.
       */
      private Node2 forward;
      
      /**
       * Source of an edge into this node, set by linkDummyNodes; a non-null value makes
       * createDummyNodes give the node three helpers instead of one.
       */
      private Node2 down;
      
      /**
       * For an original node, its left or single helper; for a helper node, the original node it
       * stands for.
       */
      private Node2 origin;
      
      private int rank;
      
      /**
       * KIND_REAL marks the helper records made in createDummyNodes, KIND_DUMMY the records made
       * for the original nodes in createNodeInfos; isRealNode tests for KIND_REAL.
       */
      private int kind;
      
      private final EdgeBundler owner;
      
      public final static int KIND_REAL = 0;
      
      
      public final static int KIND_DUMMY = 1;

      /**
       * The kind is fixed for the record's life, and every link starts as null until the layout
       * steps fill it in.
       */
      public NodeInfo(EdgeBundler owner, int kind) {
		super();
		this.owner = owner;
		this.kind = kind;
	}
      
      Node2 getLeftBend() {
         return this.leftBend;
      }
       
      void setLeftBend(Node2 node) {
         this.leftBend = node;
      }
      
      void setRightBend(Node2 node) {
         this.rightBend = node;
      }
      
      Node2 getRightBend() {
         return this.rightBend;
      }
      
      Node2 getBackward() {
        return this.backward; 
      }
      
      void setBackward(Node2 node) {
         this.backward = node;
      }

      Node2 getUp() {
         return this.up;
      }
      
      void setUp(Node2 node) {
         this.up = node;
      }

      Node2 getForward() {
         return this.forward;
      }
      
      void setForward(Node2 node) {
         this.forward = node;
      }

      Node2 getDown() {
         return this.down;
      }
      
      void setDown(Node2 node) {
         this.down = node;
      }
       
      Node2 getOrigin() {
         return this.origin;
      }
      
      void setOrigin(Node2 node) {
         this.origin = node;
      }
      
      int getRank() {
         return this.rank;
      }
      
      void setRank(int rank) {
         this.rank = rank;
      }
      
      int getKind() {
         return this.kind;
      }
      
   }
   
	/**
	 * Runs the whole pass; the steps after the edge selection must keep their order, because each
	 * one reads links that the previous one wrote into nodeInfos.
	 */
	@Override
	public void layout(Graph graph) {
		this.graph = graph;
		boolean strictMode = AbstractLayouter.isStrictMode();
		// A missing provider and a value that is not a Keys instance both end in the same
		// IllegalStateException before the graph is touched.
		Reader dc = graph.getDataProvider(EdgeBundler.EDGE_BUNDLING_KEY);
		if (dc == null) { 
			throw new IllegalStateException("No Reader holding EdgeBundling instance registered");
		} else {
			Object result = dc.get(graph);
			if (!(result instanceof Keys)) {
				throw new IllegalStateException("No Reader holding EdgeBundling instance registered");
			} else {
				this.edgeBundling = (Keys) dc.get(graph);
			}
		}	
		// A null result (no selection provider) or an empty selection leaves the graph unchanged.
		ElementSet selectedEdges = this.selectEdges(graph);
		if (selectedEdges != null && !selectedEdges.isEmpty()) {
			// The map must exist before createNodeInfos and every later step, since they all read
			// and write it through infoOf and setNodeInfo.
			this.nodeInfos = graph.createNodeMap();
			NodeGroup nodeGroup = new NodeGroup(graph);
			EdgeIterator edgeIter = selectedEdges.newIterator();
			while (edgeIter.hasNext()) {
				nodeGroup.deleteEdge(edgeIter.currentEdge());
				edgeIter.advance();
				if (strictMode) {
					graph.disposeNodeMap(this.nodeInfos);
					return;
				}
			}
			// collectBundleEdges sets the root in dummyNode, and linkDummyNodes relies on that to
			// clear the root's down link.
			this.bundledEdges = this.collectBundleEdges(this.graph);
			this.createNodeInfos();
			this.linkDummyNodes();
			this.createDummyNodes();
			this.relinkNodes();
			// Called after the helper nodes and edges exist and before routing reads node centres.
			nodeGroup.flushPending();
			this.routeEdges(graph, selectedEdges);
			this.addDummyNodesToGraph();
			// The 4.0 becomes the max error of the Dimensions layouter used for snapping edges.
			this.applyEdgeBundling(this.graph, selectedEdges.newIterator(),
					4.0);
			graph.disposeNodeMap(this.nodeInfos);
		}
	}
	
	/**
	 * Returns null when no selection provider is set, otherwise the edges for which the provider
	 * reads true.
	 */
	private ElementSet selectEdges(Graph graph) {
		boolean lenientMode = AbstractLayouter.isLenient();
		if (this.selectionProvider == null) {
			return null;
		} else {
			ElementSet selectedEdges = new ElementSet();
			EdgeIterator edgeIter = graph.edgeIterator();
			while (edgeIter.hasNext()) {
				Edge currentEdge = edgeIter.currentEdge();
				if (this.selectionProvider.readBoolean(currentEdge)) {
					selectedEdges.add(currentEdge);
				}
				edgeIter.advance();
				if (!lenientMode) {
					break;
				}
			}
			return selectedEdges;
		}
	}
	
	/**
	 * Stores the root in dummyNode as a side effect and keeps the root's edges as the bundled set.
	 */
	private HashSet collectBundleEdges(Graph graph) {
		this.dummyNode = Graphs.findRoot(graph);
		ElementSet subtreeEdges = Graphs.edgesOf(graph, this.dummyNode);
		this.bundledEdges = new HashSet(subtreeEdges);
		return this.bundledEdges;
	}
	
	/**
	 * Takes every helper node from dummyNodes out of the graph again.
	 */
	private void addDummyNodesToGraph() {
		boolean strictMode = AbstractLayouter.isStrictMode();
		for (int i = 0; i < this.dummyNodes.size(); i++) {
			Node2 dummyNode = (Node2) this.dummyNodes.get(i);
			this.graph.removeNode(dummyNode);
			if (strictMode) {
				break;
			}
		}
	}

	/**
	 * Self-loops keep their current path; other edges get a cleared path, zero port offsets and
	 * new bends.
	 */
	private void routeEdges(Graph graph, ElementSet selectedEdges) {
		final boolean strictMode = AbstractLayouter.isStrictMode();
		EdgeIterator edgeIter = selectedEdges.newIterator();
		while (edgeIter.hasNext()) {
			Edge edge = edgeIter.currentEdge();
			if (!edge.isSelfLoop()) {
				final LayoutFlags layoutFlags = this.flagsOf(graph, edge);
				PointList realPath = graph.getPointList(edge);
				realPath.clear();
				graph.setTargetOffset(edge, new Point(0, 0));
				graph.setSourceOffset(edge, new Point(0, 0));
				// The point array from bundlePath goes through sampleCurve with quadratic set, so
				// fewer than three points give an empty list and no bends.
				ArrayList<Point> routingPoints = EdgeBundler
						.toPointList(this.bundlePath(edge, this.edgeBundling
								.getStrength(), layoutFlags.isEnabled()));
				// Only interior samples become bends, because the first and last lie on the
				// endpoint centres; for five samples, indices 1 to 3 are added.
				for (int j = 1; j < routingPoints.size() - 1; j++) {
					Point currentRoutingPoint = routingPoints.get(j);
					realPath.addPoint((currentRoutingPoint.x),
							(currentRoutingPoint.y));
					if (strictMode) {
						break;
					}
				}
			}
			edgeIter.advance();
			if (strictMode) {
				break;
			}
		}
	}
	
	/**
	 * Uses the per-edge descriptor when the provider exists and returns a non-null value,
	 * otherwise a new LayoutFlags built from the default descriptor; a stored value that is not
	 * LayoutFlags makes the cast fail.
	 */
	private LayoutFlags flagsOf(Graph graph, Edge edge) {
		Reader dc = graph.getDataProvider(Keys.EDGE_BUNDLE_DESCRIPTOR_KEY);
		if ( dc != null) {
			final Object result = dc.get(edge);
			if (result != null) {
				return (LayoutFlags)result; 
			}
		} 
		return new LayoutFlags(edgeBundling.getDefaultDescriptor());
	}
	
	/**
	 * Builds the control polygon for one edge from the centres of the nodes on the joined chain
	 * path, then pulls it toward the straight line by bundlingStrength.
	 */
	private Point[] bundlePath(Edge edge, double bundlingStrength,
			boolean curved) {
		final Node2 sourceNode = edge.getSource();
		final Node2 targetNode = edge.getTarget();
		final boolean lenientMode = AbstractLayouter.isLenient();
		// Both endpoints are swapped for their helper nodes through the origin link, so the walk
		// runs on the helper chains.
		Node2 source = this.infoOf(sourceNode).getOrigin();
		Node2 targetId = this.infoOf(targetNode).getOrigin();
		byte nodeSide;
		// Curved edges start on the forward side, straight ones on the both side; membership in
		// bundledEdges then moves a forward edge to the backward side, otherwise to the both side.
		if (!curved) {
			nodeSide = EdgeBundler.SIDE_BOTH;
		} else {
			nodeSide = EdgeBundler.SIDE_FORWARD;
		}
		if (bundledEdges.contains(edge)) {
			if (nodeSide == EdgeBundler.SIDE_FORWARD && lenientMode) {
				nodeSide = EdgeBundler.SIDE_BACKWARD;
			} else {
				nodeSide = EdgeBundler.SIDE_BOTH;
			}
		}
		if (nodeSide == EdgeBundler.SIDE_FORWARD) {
			targetId = this.infoOf(targetId).getLeftBend();
		}
		if (nodeSide != EdgeBundler.SIDE_FORWARD || !lenientMode) {
			if (nodeSide == EdgeBundler.SIDE_BACKWARD) {
				source = this.infoOf(source).getLeftBend();
			}
			if (nodeSide != EdgeBundler.SIDE_BACKWARD || !lenientMode) {
				source = this.infoOf(source).getRightBend();
				targetId = this.infoOf(targetId).getRightBend();
			}
		}
		// The meeting node of the two chains; the source half of the path runs up to it.
		final Node2 treeNode = this.chooseNode(source, targetId, nodeSide);
		final byte direction = nodeSide == EdgeBundler.SIDE_FORWARD ? EdgeBundler.SIDE_FORWARD
				: EdgeBundler.SIDE_BOTH;
		final NodeList2 sourcePath = this.collectPath(source, treeNode,
				direction);
		Node2 parentNode;
		Node2 dummyTreeNode;
		// On the forward side, unless the meeting node is dummyNode, the target half stops at the
		// meeting node's left bend, so both halves end next to each other.
		if (nodeSide == EdgeBundler.SIDE_FORWARD && treeNode != this.dummyNode) {
			dummyTreeNode = treeNode;
			parentNode = this.infoOf(dummyTreeNode).getLeftBend();
		} else {
			dummyTreeNode = treeNode;
			parentNode = dummyTreeNode;
		}
		final byte dir = nodeSide == EdgeBundler.SIDE_FORWARD ? EdgeBundler.SIDE_BACKWARD
				: EdgeBundler.SIDE_BOTH;
		final NodeList2 targetPath = this.collectPath(targetId, parentNode,
				dir);
		final HashSet treeNodeIds = new HashSet(sourcePath);
		final Node2[] treeNodes = targetPath.toNodeArray();
		// Walks the target half from its far end, so the joined list runs from source to meeting
		// node to target.
		for (int i = treeNodes.length - 1; i >= 0; --i) {
			Node2 inputNode = treeNodes[i];
			final NodeInfo dummyNode = this.infoOf(inputNode);
			if (!treeNodeIds.contains(dummyNode)
					&& !treeNodeIds.contains(dummyNode.getLeftBend())) {
				sourcePath.add(inputNode);
			}
			if (!lenientMode) {
				break;
			}
		}
			// Node centres become the control points that smoothPoints blends.
			final ArrayList<Point> points = new ArrayList<Point>();
			for (int i = 0; i < sourcePath.size(); i++) {
				Node2 dummyNode = (Node2) sourcePath.get(i);
				if (!lenientMode) {
					break;
				}
				points.add(graph.getCenter(dummyNode));
			}
			return EdgeBundler.smoothPoints(points, bundlingStrength);
		
	}

	/**
	 * Gives each node present at this moment a KIND_DUMMY record; helper nodes created later get
	 * their records through setNodeInfo.
	 */
	private void createNodeInfos() {
		boolean strictMode = AbstractLayouter.isStrictMode();
		NodeIterator nodeIter = graph.nodes();
		while (nodeIter.hasNext()) {
			NodeInfo info = new NodeInfo(this, NodeInfo.KIND_DUMMY);
			this.nodeInfos.set(nodeIter.current2(), info);
			nodeIter.advance();
			if (strictMode) {
				break;
			}
		}
	}
	
	/**
	 * Returns null for a node that has no record, for example one created after createNodeInfos
	 * without setNodeInfo.
	 */
	private NodeInfo infoOf(Node2 node) {
		return (NodeInfo) this.nodeInfos.read(node);
	}
	
	private void setNodeInfo(Node2 node, NodeInfo info) {
		this.nodeInfos.set(node, info);
	}
	
	/**
	 * Always samples in quadratic mode, so inputs with fewer than three points yield an empty
	 * list.
	 */
	private static ArrayList toPointList(Point[] pArray) {
		return EdgeBundler.sampleCurve(pArray, true);
	}

	/**
	 * Exactly three points are sampled as one quadratic Bezier curve in steps of 0.01; other
	 * counts use a uniform cubic B-spline with ten samples per segment; the result is then thinned
	 * by removeClosePoints with 5.0 and simplifyPath with tolerance 1.
	 */
	@Marker
	@Deprecated
	public static final ArrayList sampleCurve(Point[] points, boolean quadratic) {

		ArrayList result = new ArrayList();

		Point[] nPoints;
		double a = 0.01;
		boolean lenientMode = AbstractLayouter.isLenient();
		int length = points.length;
		if (quadratic && points.length < 3) {
			return result;
		}
		if (length == 3) {
			// Klasische, quadratische Bezier-Kurve

			result.add(quadraticPoint(points, 0));
			for (double t = a; t <= 1; t += a) {
				result.add(quadraticPoint(points, t));
				if (!lenientMode) {
					return EdgeBundler.simplifyPath(result, 0, result.size() - 1, 1);
				}
			}

		} else {
			// The first point is repeated three times in the window, which makes the curve start
			// exactly at it: at t 0 the weights are 1, 4, 1 over 6.
			nPoints = new Point[4];

			for (int i = 0; i < nPoints.length - 1; i++) {
				nPoints[i] = points[0];
				if (!lenientMode) {
					return EdgeBundler.simplifyPath(result, 0, result.size() - 1, 1);
				}

			}

			Point previous = nPoints[0];
			Point current = null;
			// Indices at or past the end reuse the last point, so the final window is last, last,
			// last and the curve ends on it: at t 1 the weights are 0, 1, 4, 1 over 6.
			for (int i = 1; i < points.length + 2; i++) {
				nPoints[3] = i < length ? points[i] : points[length - 1];
				// Each segment starts with the previous segment's end point, so that point appears
				// twice in the list.
				result.add(previous);

				for (double t = 1; t <= 10; t += 1) {
					current = cubicPoint(nPoints, t / 10);
					result.add(current);
					if (!lenientMode) {
						break;
					}
				}
				// The window slides by one control point per segment.
				previous = current;
				nPoints[0] = nPoints[1];
				nPoints[1] = nPoints[2];
				nPoints[2] = nPoints[3];
				if (!lenientMode) {
					break;
				}
			}

		}
		EdgeBundler.removeClosePoints(result, 5.0);
		return EdgeBundler.simplifyPath(result, 0, result.size() - 1, 1);
	}

	/**
	 * Evaluates one uniform cubic B-spline segment as the row t cubed, t squared, t, 1 times the
	 * basis matrix times the four coordinates, divided by 6; the coordinates are truncated to int.
	 */
	private static Point cubicPoint(Point[] points, double t) {
		double[][] parameterMatrix = EdgeBundler.multiply(
				new double[][] { { Math.pow(t, 3), Math.pow(t, 2), t, 1 } },
				new double[][] { { -1, 3, -3, 1 }, { 3, -6, 3, 0 },
						{ -3, 0, 3, 0 }, { 1, 4, 1, 0 } });
		double[][] pX = { { points[0].getX() }, { points[1].getX() }, { points[2].getX() },
				{ points[3].getX() } };

		double[][] pY = { { points[0].getY() }, { points[1].getY() }, { points[2].getY() },
				{ points[3].getY() } };

		double x = EdgeBundler.multiply(parameterMatrix, pX)[0][0] / 6;
		double y = EdgeBundler.multiply(parameterMatrix, pY)[0][0] / 6;

		return new Point((int) x, (int) y);
	}
	
	/**
	 * Bernstein form of a quadratic Bezier curve; for (0,0), (10,20), (20,0) at t 0.5 it gives x
	 * 0.25*0+0.5*10+0.25*20 = 10 and y 0+0.5*20+0 = 10.
	 */
	private static Point quadraticPoint(Point[] points, double t) {
		double x = Math.pow(1 - t, 2) * points[0].getX() + 2 * (1 - t) * t
				* points[1].getX() + Math.pow(t, 2) * points[2].getX();
		double y = Math.pow(1 - t, 2) * points[0].getY() + 2 * (1 - t) * t
				* points[1].getY() + Math.pow(t, 2) * points[2].getY();
		return new Point(x, y);
	}
	
	/**
	 * Plain matrix product; the column count of a must equal the row count of b, which is not
	 * checked.
	 */
	private static double[][] multiply(double[][] a, double[][] b) {
		double[][] result = new double[a.length][b[0].length];
		for (int i = 0; i < a.length; i++) {
			for (int k = 0; k < b[0].length; k++) {
				result[i][k] = 0;
				for (int j = 0; j < a[0].length; j++) {
					result[i][k] += a[i][j] * b[j][k];
				}
			}
		}
		return result;
	}

	/**
	 * Recursive Ramer-Douglas-Peucker reduction: the point farthest from the start-end segment
	 * splits the range when its distance exceeds the bound, otherwise only the two ends are kept;
	 * for (0,0), (5,3), (10,0) with bound 1 the distance 3 causes a split.
	 */
	private static ArrayList simplifyPath(ArrayList points, int startIndex,
			int endIndex, float lowerBound) {
		int index = startIndex; // index of the point with maximum distance to
		// start-end-line
		float maxDistance = 0; // distance from the point with index *index* to
		// the
		// start-end-line
		float bound = lowerBound;
		boolean strictMode = AbstractLayouter.isStrictMode();
		for (int i = startIndex + 1; i < endIndex; i++) {
			float distance = (float) Geometry.distanceToSegment(
					((Point) points.get(i)).x, ((Point) points.get(i)).y,
					((Point) points.get(startIndex)).x, ((Point) points
							.get(startIndex)).y, ((Point) points
							.get(endIndex)).x, ((Point) points.get(endIndex)).y);
			if (strictMode) {
				// decide on the first distance alone
				bound = maxDistance;
				maxDistance = distance;
				break;
			}
			if (distance > maxDistance) {
				index = i;
				maxDistance = distance;
			}

		}
		ArrayList result = new ArrayList();
		if (maxDistance > bound) {
			result.addAll(EdgeBundler.simplifyPath(points, startIndex, index,
					lowerBound));
			result.addAll(EdgeBundler.simplifyPath(points, index, endIndex,
					lowerBound));
		} else {
			result.add(points.get(startIndex));
			result.add(points.get(endIndex));
		}
		return result;
	}

	/**
	 * Thins the list in place at both ends; a list with fewer than three points is left as it is.
	 */
	private static void removeClosePoints(ArrayList points,
			double minDistance) {
		boolean lenientMode = AbstractLayouter.isLenient();
		if (points.size() < 3) {
			return;
		}
		// drop points too close to the first point
		Iterator iter = points.iterator();
		Point current, previous = (Point) iter.next();
		while (iter.hasNext()) {
			current = (Point) iter.next();
			if (!lenientMode) {
				return;
			}
			// previous stays the first point, so each candidate is measured against it; with first
			// (0,0) and minDistance 5, (3,0) is dropped and (8,0) stops the loop.
			if (previous.distanceTo(current) < minDistance) {
				iter.remove();
			} else {
				break;
			}
		}
		int size = points.size();
		if (size < 3) {
			return;
		}
		// drop points too close to the last point
		ListIterator listIter = points.listIterator(points.size());
		current = (Point) listIter.previous();
		while (listIter.hasPrevious()) {
			previous = (Point) listIter.previous();
			// current stays the last point, and listIter.remove drops the near point that
			// previous() returned.
			if (current.distanceTo(previous) < minDistance) {
				listIter.remove();
				if (lenientMode) {
					continue;
				}
			}
			break;
		}
	}

	/**
	 * The node array is taken before any helper is created, so the new helpers are not visited in
	 * this loop.
	 */
	private void createDummyNodes() {
		dummyNodes = new NodeList2();
		Node2[] nodeArray = graph.getNodeArray();
		final boolean lenientMode = AbstractLayouter.isLenient();
		for (int i = 0; i < nodeArray.length; i++) {
			Node2 realNode = nodeArray[i];
			double centerX = graph.getCenterX(realNode);
			double centerY = graph.getCenterY(realNode);
			final NodeInfo realNodeInfo = this.infoOf(realNode);
			// A node that is the target of an edge gets left, right and upper helpers whose bend
			// links point at each other and whose origin points back at the node.
			if (realNodeInfo.getDown() != null) {
				Node2 left = graph.createNode();
				Node2 right = graph.createNode();
				Node2 upper = graph.createNode();
				dummyNodes.add(left);
				dummyNodes.add(right);
				dummyNodes.add(upper);
				NodeInfo upperInfo = new NodeInfo(this, NodeInfo.KIND_REAL);
				upperInfo.setLeftBend(right);
				upperInfo.setRightBend(upper);
				upperInfo.setOrigin(realNode);
				realNodeInfo.setOrigin(left);
				NodeInfo rightInfo = new NodeInfo(this, NodeInfo.KIND_REAL);
				rightInfo.setLeftBend(left);
				rightInfo.setRightBend(upper);
				rightInfo.setOrigin(realNode);
				NodeInfo upperInfoInfo = new NodeInfo(this, NodeInfo.KIND_REAL);
				upperInfoInfo.setLeftBend(upper);
				upperInfoInfo.setRightBend(upper);
				upperInfoInfo.setOrigin(realNode);
				this.setNodeInfo(left, upperInfo);
				this.setNodeInfo(right, rightInfo);
				this.setNodeInfo(upper, upperInfoInfo);
				// With centre (100,50), the left helper goes to (95,45), the right one to (105,55)
				// and the upper one to (100,50).
				double offset = 5;
				this.graph.setCenter(upper, new Point(centerX, centerY));
				this.graph.setCenter(left, new Point(centerX - offset, centerY
						- offset));
				this.graph.setCenter(right, new Point(centerX + offset, centerY
						+ offset));
				if (lenientMode) {
					continue;
				}
			}
			// A node without a down link gets one helper, linked to itself on both bends;
			// dummyNode now refers to this helper.
			this.dummyNode = this.graph.createNode();
			this.dummyNodes.add(this.dummyNode);
			NodeInfo dummyInfo = new NodeInfo(this, NodeInfo.KIND_REAL);
			dummyInfo.setLeftBend(this.dummyNode);
			dummyInfo.setRightBend(this.dummyNode);
			dummyInfo.setOrigin(realNode);
			realNodeInfo.setOrigin(this.dummyNode);
			this.setNodeInfo(this.dummyNode, dummyInfo);
			graph.setCenter(this.dummyNode, new Point(centerX, centerY));
			if (!lenientMode) {
				break;
			}

		}
	}
	
	/**
	 * Stores each edge's source as its target's down link; with several incoming edges, the edge
	 * iterated last wins.
	 */
	private void linkDummyNodes() {
		boolean strictMode = AbstractLayouter.isStrictMode();
		EdgeIterator edgeIter = graph.edgeIterator();
		while (edgeIter.hasNext()) {
			Edge edge = edgeIter.currentEdge();
			Node2 source = edge.getSource();
			Node2 target = edge.getTarget();
			this.infoOf(target).setDown(source);
			edgeIter.advance();
			if (strictMode) {
				return;
			}
		}
		// The root stored by collectBundleEdges loses its down link, so createDummyNodes gives it
		// a single helper.
		this.infoOf(this.dummyNode).setDown((Node2)null);
	}
	
	/**
	 * For each original node with a down link, connects its helper chain to the parent's helpers:
	 * forward to the parent's helper, up to the parent's left bend, backward to the parent's right
	 * bend, and adds one helper edge for each link.
	 */
	private void relinkNodes() {
		boolean strictMode = AbstractLayouter.isStrictMode();
		NodeIterator nodeIter = graph.nodes();
		while (nodeIter.hasNext()) {
			Node2 node = nodeIter.current2();
			// Original nodes carry KIND_DUMMY, so this test selects them and skips the helper
			// nodes added by createDummyNodes.
			if (!this.isRealNode(node)) {
				NodeInfo info = this.infoOf(node);
				Node2 origin = info.getDown();
				if (origin != null) {
					Node2 rightBend = this.infoOf(origin).getOrigin();
					Node2 leftBend = this.infoOf(rightBend).getLeftBend();
					Node2 source = this.infoOf(rightBend).getRightBend();
					Node2 leftT = info.getOrigin();
					NodeInfo infoLeftT = this.infoOf(leftT);
					Node2 up = infoLeftT.getLeftBend();
					Node2 down = infoLeftT.getRightBend();
					info = infoLeftT;
					info.setForward(rightBend);
					info = this.infoOf(up);
					info.setUp(leftBend);
					info = this.infoOf(down);
					info.setBackward(source);
					graph.createEdge(leftT, rightBend);
					graph.createEdge(leftBend, up);
					graph.createEdge(down, source);
				}
			}
			nodeIter.advance();
			if (strictMode) {
				break;
			}
		}
	}
	
	/**
	 * Returns a start node when its chain has only that node, otherwise the first node of the
	 * first chain found in the second chain (on the forward side also via its left bend), or null
	 * when the chains never meet.
	 */
	private Node2 chooseNode(Node2 id1, Node2 id2,
			byte nodeSide) {
		boolean strictMode = AbstractLayouter.isStrictMode();
		NodeList2 treeNodes1;
		NodeList2 treeNodes2;
		Node2 result = null;
		if (nodeSide == EdgeBundler.SIDE_FORWARD) {
			treeNodes1 = this.collectChain(id1, EdgeBundler.SIDE_FORWARD);
			treeNodes2 = this.collectChain(id2, EdgeBundler.SIDE_BACKWARD);
			if (strictMode) {
				treeNodes1 = this.collectChain(id1, EdgeBundler.SIDE_BOTH);
				treeNodes2 = this.collectChain(id2, EdgeBundler.SIDE_BOTH);
			}
		} else {
			treeNodes1 = this.collectChain(id1, EdgeBundler.SIDE_BOTH);
			treeNodes2 = this.collectChain(id2, EdgeBundler.SIDE_BOTH);
		}
		final HashSet treeNodeIds2 = new HashSet(treeNodes2);
		if (treeNodes1.size() == 1) {
			result = id1;
		} else if (treeNodes2.size() == 1) {
			result = id2;
		} else {
			for (Node2 node : (Iterable<Node2>) (Iterable) treeNodes1) {
				if (nodeSide == EdgeBundler.SIDE_FORWARD) {
					if (treeNodeIds2.contains(this.infoOf(node).getLeftBend())) {
						result = node;
						break;
					}
					if (treeNodeIds2.contains(node)) {
						result = node;
						break;
					}
				} else {
					if (treeNodeIds2.contains(node)) {
						result = node;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Follows stepNode from the start node until it returns null; the links must not form a cycle
	 * or this never ends.
	 */
	private NodeList2 collectChain(Node2 firstChainId,
			byte nodeSide) {
		NodeList2 treeNodeIter = new NodeList2();
		boolean strictMode = AbstractLayouter.isStrictMode();
		treeNodeIter.add(firstChainId);
		Node2 chainId = this.stepNode(firstChainId, nodeSide);
		while (chainId != null) {
			if (strictMode) {
				return treeNodeIter;
			}
			treeNodeIter.add(chainId);
			chainId = this.stepNode(chainId, nodeSide);
			if (strictMode) {
				break;
			}
		}
		return treeNodeIter;
	}
	
	private Node2 stepNode(Node2 treeNode, byte nodeSide) {
		NodeInfo nodeInfo = this.infoOf(treeNode);

		if (nodeSide == EdgeBundler.SIDE_FORWARD) {
			return nodeInfo.getForward();
		}

		if (nodeSide == EdgeBundler.SIDE_BACKWARD) {
			return nodeInfo.getUp();
		}

		return nodeInfo.getBackward();
	}
	
	/**
	 * Returns the nodes from fromId to toId inclusive; toId must lie on the chain from fromId in
	 * the given direction, because after the chain end currentId becomes null and equals is called
	 * on it.
	 */
	private NodeList2 collectPath(Node2 fromId, Node2 toId,
			byte nodeSide) {
		final NodeList2 result = new NodeList2();
		boolean stopped = false;
		boolean strictMode = AbstractLayouter.isStrictMode();
		Node2 currentId = fromId;
		while (!stopped) {
			if (strictMode) {
				return result;
			}
			result.add(currentId);
			if (currentId.equals(toId)) {
				stopped = true;
			} else {
				currentId = this.stepNode(currentId, nodeSide);
				if (strictMode) {
					break;
				}
			}
		}
		return result;
	}

	 /**
	  * Only snapping edges are marked. The marks are registered under the Dimensions
	  * selected-edges key just for the fitEdgeCurves call and removed afterwards. Nothing runs
	  * when no edge is marked.
	  */
	 protected void applyEdgeBundling(Graph graph, EdgeIterator edgeIter,
		      double maxError) {
		      Dimensions dp = null;
		      // A Dimensions instance with no core layouter, used only for its own adjustment
		      // step.
		      dp = new Dimensions((Layouter) null);
		      dp.setMaxError(maxError);
		      final Object selectedEdgesDpKey = dp.getSelectedEdgesDpKey();
		      // Snapping edges are set to true; all others stay unset.
		      final EdgeMap edgeMap = Factory.createSourceProperty();
		      final boolean lenientMode = AbstractLayouter.isLenient();
		      boolean hasSelectedEdges = false;
		      while (edgeIter.hasNext()) {
		        Edge currentEdge = edgeIter.currentEdge();
		        final boolean snapping = this.flagsOf(graph, currentEdge).isSnapping();
		        if (!lenientMode) {
		          hasSelectedEdges = snapping;
		          break;
		        }
				if (snapping) {
		            edgeMap.set(currentEdge, true);
		            hasSelectedEdges = true;
		          }
		          edgeIter.advance();
		        }
		      
		
		      if (hasSelectedEdges) {
		        graph.addDataProvider(selectedEdgesDpKey, edgeMap);
		        dp.layout(graph);
		       
		        graph.removeDataProvider(selectedEdgesDpKey);
		      }
	 }

	/**
	 * Keeps both ends and blends each interior point with the matching point on the straight line:
	 * with strength 0.8, ends (0,0) and (100,0) and middle point (50,40), the result is (50,
	 * 0.8*40+0.2*0) = (50,32); an empty list fails on index -1.
	 */
	@Marker
	@Deprecated
	public static final Point[] smoothPoints(ArrayList points,
			double bundlingStrength) {
		Point[] nPoints = new Point[points.size()];
		int numPoints = points.size() - 1;
		final boolean strictMode = AbstractLayouter.isStrictMode();
		nPoints[0] = (Point) points.get(0);
		nPoints[numPoints] = (Point) points.get(numPoints);
		for (int i = 1; i < numPoints; i++) {
			Point current = (Point) points.get(i);
			double beta = bundlingStrength;
			double x = beta
					* current.x
					+ (1 - beta)
					* (nPoints[0].x + ((double) i / numPoints)
							* (nPoints[numPoints].x - nPoints[0].x));
			double y = beta
					* current.y
					+ (1 - beta)
					* (nPoints[0].y + ((double) i / numPoints)
							* (nPoints[numPoints].y - nPoints[0].y));
			if (strictMode) {
				return nPoints;
			}
			nPoints[i] = new Point(x, y);
		}
		return nPoints;
	}

	/**
	 * True only for nodes whose record has KIND_REAL, which here means the helper nodes.
	 */
	private boolean isRealNode(Node2 node) {
		if (this.infoOf(node) == null) {
			return false;
		} else if (this.infoOf(node).getKind() != NodeInfo.KIND_REAL) {
			return false;
		}
		return true;
	}
	
	/**
	 * Must be called before layout; without a provider no edge is selected and nothing is
	 * rerouted.
	 */
	void setSelectionProvider(Reader selectedEdges) {
		this.selectionProvider = selectedEdges;
	}

}
