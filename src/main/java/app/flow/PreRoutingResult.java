/*
 * Runs hierarchical clustering over a graph's nodes and exposes both the merge tree and flat
 * cluster assignments. Settings (distance function, linkage, cluster count, cutoff, node and edge
 * sets) live on a PreRoutingResult instance. cluster or clusterAsync selects the input, builds an
 * Evaluator, wraps the distance function so Scoring.score can call it, and turns the scoring
 * result into a tree of ClusterNode objects. ClusterResult cuts that tree into a fixed number of
 * clusters or at a distance cutoff. Its withClusterCount and withCutoff recut the same tree
 * without scoring again.
 */
package app.flow;

import app.properties.DefaultValue;
import app.binding.DefaultValueMap;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.geometry.Geometry;
import app.geometry.Point;
import app.graph2.Linkage;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Scoring;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.ListHolder;
import app.util.ObservableLinkedList;
import app.util.Promise;
import app.util.QueryIterable;
import app.util.Stream2;
import app.util.Symbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PreRoutingResult {
private LinkageMethod linkage = LinkageMethod.SINGLE;
@Nonnull
private BiFunction<Node2, Node2, Double> distanceFunction = EUCLIDEAN;
/**
 * -1 means no count was requested; runClustering only uses the count when it is above zero.
 */
private int clusterCount = -1;
/**
 * -1 means no cutoff; runClustering uses the cutoff only when it is zero or more and no positive
 * count is set.
 */
private double cutoff = -1;
@Nonnull
public final BiFunction<Node2, Node2, Double> getDistanceFunction() { return distanceFunction; }
/**
 * Null is rejected here and the field starts as EUCLIDEAN, so the getter never hands out null.
 */
public final void setDistanceFunction(@Nonnull BiFunction<Node2, Node2, Double> value) {
if (value == null) {
throw Errors.nullNamed("value");
}
distanceFunction = value;
}
@DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE,
classValue = LinkageMethod.class, stringValue = "SINGLE")
@Nonnull
public final LinkageMethod getLinkageMethod() { return linkage; }
@DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE,
classValue = LinkageMethod.class, stringValue = "SINGLE")
public final void setLinkageMethod(@Nonnull LinkageMethod value) {
// Any other value, including null, fails all three identity checks and is rejected, so the field
// always holds one of the enum constants.
if (value == LinkageMethod.SINGLE || value == LinkageMethod.AVERAGE || value == LinkageMethod.COMPLETE) {
linkage = value;
} else {
throw new IllegalArgumentException("Must be a valid LinkageMethod value");
}
}
@DefaultValue(intValue = -1,
type = DefaultValue.AttributeType.INT_TYPE)
public final int getClusterCount() { return clusterCount; }
@DefaultValue(intValue = -1,
type = DefaultValue.AttributeType.INT_TYPE)
public final void setClusterCount(int value) {
clusterCount = value;
}
@DefaultValue(doubleValue = -1,
type = DefaultValue.AttributeType.DOUBLE_TYPE)
public final double getCutoff() { return cutoff; }
@DefaultValue(doubleValue = -1,
type = DefaultValue.AttributeType.DOUBLE_TYPE)
public final void setCutoff(double value) {
cutoff = value;
}
@Nonnull
public final ClusterResult cluster(@Nonnull Graph graph) {
ClusterInput input = new ClusterInput();
this.populateInput(graph, input);
return this.runClustering(graph, input);
}
@Nonnull
public final CompletionStage<ClusterResult> clusterAsync(@Nonnull Graph graph) {
ClusterInput input = new ClusterInput();
this.populateInput(graph, input);
PreRoutingResult self = this;
return Promise.supply(new Supplier<ClusterResult>() {
@Override
public ClusterResult get() {
return self.runClustering(graph, input);
}
});
}
/**
 * Builds the evaluated graph, scores it with the wrapped distance and chosen linkage, and converts
 * the result into a ClusterNode tree while filling the node lookup. It then cuts the tree once. A
 * positive count wins over a cutoff. With count -1 and cutoff 2.5 the cutoff is used, and with
 * both at -1 every node falls into one cluster.
 */
private ClusterResult runClustering(Graph graph, ClusterInput input) {
try {
Evaluator evaluator = new Evaluator(graph, input.hasVertexFilter ? input.vertices : null, input.hasEdgeFilter ? input.edges : null);

BiFunctionDistance df = new BiFunctionDistance(evaluator, this.getDistanceFunction());
Scoring.Result clustering = Scoring.score(evaluator.getGraph(), df, toSinglePlan(this.getLinkageMethod()));

DefaultValueMap<Node2, ClusterNode> clusterByNodeBacking = new DefaultValueMap<>(ClusterNode.class);
ClusterNode topNode = buildClusterTree(evaluator, clustering, clusterByNodeBacking);

ClusterResult result = new ClusterResult(topNode, clusterByNodeBacking, evaluator);
if (getClusterCount() > 0) {
result.computeClusters(getClusterCount());
return result;
} else if (getCutoff() >= 0) {
result.computeClustersByCutoff(getCutoff());
return result;
} else {
result.computeClusters(1);
return result;
}
} catch (RuntimeException exception) {
// Any runtime failure while scoring or cutting is rethrown as IllegalStateException with the same
// message and the original as cause.
throw new IllegalStateException(exception.getMessage(), exception);
}

}
@Nonnull
private static Linkage toSinglePlan(@Nonnull LinkageMethod linkage) {
try {
// AVERAGE reaches the default branch as the only constant not listed.
switch (linkage) {
case SINGLE:
return Linkage.SINGLE;
case COMPLETE:
return Linkage.COMPLETE;
default:
return Linkage.AVERAGE;
}
} catch (IllegalArgumentException exception) {
throw exception;
}

}
/**
 * Each key is interned once and later compared by reference in createDistance, so the three public
 * distance functions differ only in which key object they capture.
 */
static final Symbol euclideanKey = Symbol.intern(
"com.yworks.yfiles.analysis.HierarchicalClustering#EuclideanImpl(com.yworks.yfiles.graph.INode,com.yworks.yfiles.graph.INode)yWorks.Graph.INodeyWorks.Graph.INodedouble");
@Nonnull
public static final BiFunction<Node2, Node2, Double> EUCLIDEAN = createDistance(euclideanKey);
static final Symbol euclideanSquaredKey = Symbol.intern(
"com.yworks.yfiles.analysis.HierarchicalClustering#EuclideanSquaredImpl(com.yworks.yfiles.graph.INode,com.yworks.yfiles.graph.INode)yWorks.Graph.INodeyWorks.Graph.INodedouble");
@Nonnull
public static final BiFunction<Node2, Node2, Double> EUCLIDEAN_SQUARED = createDistance(euclideanSquaredKey);
static final Symbol manhattanKey = Symbol.intern(
"com.yworks.yfiles.analysis.HierarchicalClustering#ManhattanImpl(com.yworks.yfiles.graph.INode,com.yworks.yfiles.graph.INode)yWorks.Graph.INodeyWorks.Graph.INodedouble");
@Nonnull
public static final BiFunction<Node2, Node2, Double> MANHATTAN = createDistance(manhattanKey);
/**
 * The returned function picks its formula on every call by comparing the captured key by identity
 * with the three static keys. Any other Symbol builds a function without error but throws
 * IllegalArgumentException on its first apply.
 */
static BiFunction<Node2, Node2, Double> createDistance(Symbol key) {
Symbol self = key;
return new BiFunction<Node2, Node2, Double>() {
@Override
public Double apply(Node2 first, Node2 second) {
if (self == manhattanKey) {
return manhattanDistance(first, second);
}
if (self == euclideanSquaredKey) {
return euclideanSquaredDistance(first, second);
}
if (self == euclideanKey) {
return euclideanDistance(first, second);
}
throw new IllegalArgumentException();
}
};
}
/**
 * All three distances use the center of each node's point view. For centers (0,0) and (3,4) this
 * gives 5, the squared variant 25, and the Manhattan variant 3 + 4 = 7.
 */
private static double euclideanDistance(Node2 v, Node2 w) {
return Geometry.center(v.getPointView()).distanceTo(Geometry.center(w.getPointView()));
}
private static double euclideanSquaredDistance(Node2 v, Node2 w) {
return Point.subtract(Geometry.center(w.getPointView()), Geometry.center(v.getPointView())).lengthSquared();
}
private static double manhattanDistance(Node2 v, Node2 w) {
Point vs = Geometry.center(v.getPointView());
Point ws = Geometry.center(w.getPointView());
return Math.abs(ws.x - vs.x) + Math.abs(ws.y - vs.y);
}
private NodeSet<Node2> nodes;
@Nonnull
public final NodeSet<Node2> getNodes() {
if (nodes == null) {
nodes = new NodeSet<Node2>();
}
return nodes;
}
public final void setNodes(@Nonnull NodeSet<Node2> value) {
nodes = value;
}
/**
 * Each of these four methods forwards to one setter of the lazily created node set; how the
 * matcher, predicate, iterable or item is applied is up to NodeSet.
 */
public final void removeNodesWhere(@Nullable KeyValueAccess<Node2, Boolean> where) {
getNodes().setMatcher(where);
}
public final void removeNodesMatching(@Nullable Predicate<Node2> where) {
getNodes().setPredicate(where);
}
public final void addNodes(@Nullable Iterable<Node2> items) {
getNodes().setIterable(items);
}
public final void addNode(@Nullable Node2 item) {
getNodes().setItem(item);
}
private NodeSet<Component2> edges;
@Nonnull
public final NodeSet<Component2> getEdges() {
if (edges == null) {
edges = new NodeSet<Component2>();
}
return edges;
}
public final void setEdges(@Nonnull NodeSet<Component2> value) {
edges = value;
}
/**
 * Same forwarding pattern as the node methods, applied to the lazily created edge set.
 */
public final void removeEdgesWhere(@Nullable KeyValueAccess<Component2, Boolean> where) {
getEdges().setMatcher(where);
}
public final void removeEdgesMatching(@Nullable Predicate<Component2> where) {
getEdges().setPredicate(where);
}
public final void addEdges(@Nullable Iterable<Component2> items) {
getEdges().setIterable(items);
}
public final void addEdge(@Nullable Component2 item) {
getEdges().setItem(item);
}
private void populateInput(Graph graph, ClusterInput input) {
input.select(graph, nodes, edges);
}
private static final class ClusterInput extends Frame {

}
/**
 * Holds the clustering tree plus one cut of it. The three views (index by node, selection by node,
 * cluster list) are replaced together by computeClusters or computeClustersByCutoff and stay null
 * until one of them runs.
 */
public static final class ClusterResult {
private final DefaultValueMap<Node2, ClusterNode> nodeIndex;
private final Evaluator source;
/**
 * The root, lookup and evaluator are kept by reference, so results made by withClusterCount and
 * withCutoff share the tree and lookup with this one.
 */
ClusterResult(ClusterNode topNode, DefaultValueMap<Node2, ClusterNode> nodeIndex, Evaluator source) {
this.setRoot(topNode);
this.nodeIndex = nodeIndex;
this.source = source;
}
private Binding<Node2, Integer> clusterIndexByNode;
@Nonnull
public final Binding<Node2, Integer> getClusterIndexByNode() { return clusterIndexByNode; }
final void setClusterIndexByNode(@Nonnull Binding<Node2, Integer> value) {
clusterIndexByNode = value;
}
private Binding<Node2, Selection> clustersByNode;
@Nonnull
public final Binding<Node2, Selection> getClustersByNode() { return clustersByNode; }
final void setClustersByNode(@Nonnull Binding<Node2, Selection> value) {
clustersByNode = value;
}
private LazySequence<Selection> clusters;
@Nonnull
public final LazySequence<Selection> getClusters() { return clusters; }
final void setClusters(@Nonnull LazySequence<Selection> value) {
clusters = value;
}
private ClusterNode root;
@Nullable
public final ClusterNode getRoot() { return root; }
final void setRoot(@Nullable ClusterNode value) {
root = value;
}
/**
 * Reads the map filled by buildClusterTree; what a node absent from it yields is decided by
 * DefaultValueMap.
 */
@Nullable
public final ClusterNode findNode(@Nonnull Node2 node) {
if (node == null) {
throw Errors.nullNamed("node");
}
return this.nodeIndex.get(node);
}
@Nonnull
public final ClusterResult withClusterCount(int clusterCount) {
if (!(clusterCount >= 1)) {
throw Errors.invalidArgument("cluster count may not be below 1", "clusterCount");
}
ClusterResult copy = new ClusterResult(this.getRoot(), this.nodeIndex, this.source);
copy.computeClusters(clusterCount);
return copy;
}
@Nonnull
public final ClusterResult withCutoff(double cutoff) {
if (cutoff < 0) {
throw new IllegalArgumentException("Cutoff may not be negative");
}
ClusterResult copy = new ClusterResult(this.getRoot(), this.nodeIndex, this.source);
copy.computeClustersByCutoff(cutoff);
return copy;
}
/**
 * Nodes come from the evaluated graph, converted back through source.toNode. Nodes never assigned
 * read -1 from the index map.
 */
final void computeClusters(int clusterCount) {
DefaultValueMap<Node2, Integer> clusterIndexByNode = new DefaultValueMap<Node2, Integer>(Integer.class);
clusterIndexByNode.setDefaultValue(-1);
ArrayList<Selection> clusters = new ArrayList<Selection>();
DefaultValueMap<Node2, Selection> clustersByNode = new DefaultValueMap<Node2, Selection>(Selection.class);
ArrayList<Node2> nodes = Stream2.toList(Stream2.select(
java.util.Arrays.asList(this.source.getGraph().getNodeArray()),
new Function<app.graph2.Node2, Node2>() {
@Override
public Node2 apply(app.graph2.Node2 u) {
return ClusterResult.this.source.toNode(u);
}
}
));
// Orders by distance, largest first: with distances 4 and 7, the node at 7 sorts ahead.
Comparator<ClusterNode> cluster_cpr = new Comparator<ClusterNode>() {
@Override
public int compare(ClusterNode first, ClusterNode second) {
return second.getDistance() < first.getDistance() ? -1 : second.getDistance() > first.getDistance() ? 1 : 0;
}
};
// A count of 1 makes one selection holding every node, each at index 0.
if (clusterCount == 1) {
Selection cluster = new Selection();
cluster.setNodes(LazySequence.fromList(nodes));
clusters.add(cluster);

for (Node2 n : nodes) {
clustersByNode.put2(n, cluster);
clusterIndexByNode.put2(n, 0);
}
} else if (clusterCount >= nodes.size()) {
for (Node2 n : nodes) {
Selection cluster = new Selection();
cluster.setNodes(LazySequence.fromIterable(java.util.Collections.singletonList(n)));
clusters.add(cluster);
clustersByNode.put2(n, cluster);
clusterIndexByNode.put2(n, clusters.size() - 1);
}
} else {
// Items are inserted at the front and taken from the front, so the queue works as a stack and
// walks the tree depth first. Every ClusterNode reachable from the root ends up in result. This
// branch relies on a non-null root.
ObservableLinkedList<ClusterNode> queue = new ObservableLinkedList<ClusterNode>();
ArrayList<ClusterNode> result = new ArrayList<ClusterNode>();
queue.add(0, this.getRoot());
while (queue.size() > 0) {
ClusterNode item = queue.pollFirst();
result.add(item);
List<ClusterNode> children = Stream2.toList(item.getChildClusters());
Collections.sort(children, cluster_cpr);
for (ClusterNode c : children) {
queue.add(0, c);
}
}
// Only this global distance order picks the borders; ties keep their traversal order because
// Collections.sort is stable.
Collections.sort(result, cluster_cpr);
// the clusterCount - 1 merges with the largest distance are split apart
HashSet<ClusterNode> borders = new HashSet<ClusterNode>();
for (int i = 0; i < clusterCount - 1; i++) {
borders.add(result.get(i));
}
// A child of a border that is also a border is skipped here, because its own children are visited
// instead. Selection indices follow the order of this stream.
for (ClusterNode cluster : borders.stream().flatMap((border) -> border.getChildClusters().stream()).filter((child) -> !borders.contains(child)).collect(Collectors.toList())) {
ListEnumerable<Node2> borderNodes = cluster.getNodes();
Selection clusterResult = new Selection();
clusterResult.setNodes(LazySequence.fromIterable(borderNodes));
clusters.add(clusterResult);
for (Node2 n : borderNodes) {
clustersByNode.put2(n, clusterResult);
clusterIndexByNode.put2(n, clusters.size() - 1);
}
}
}
this.setClusterIndexByNode(new Binding<Node2, Integer>(Integer.class, clusterIndexByNode));
this.setClustersByNode(new Binding<Node2, Selection>(Selection.class, clustersByNode));
this.setClusters(LazySequence.fromList(clusters));
}
/**
 * Walks the tree depth first and stops descending at the first node whose distance is at most the
 * cutoff, so each such subtree becomes one selection. With cutoff 3, a root at 10 and children at
 * 2 and 5, the child at 2 is one cluster and the child at 5 is split further.
 */
final void computeClustersByCutoff(double cutoff) {
ArrayList<Selection> clusters = new ArrayList<Selection>();
ObservableLinkedList<ClusterNode> queue = new ObservableLinkedList<ClusterNode>();
// With a null root nothing is queued and the cluster list stays empty.
if (this.getRoot() != null) {
queue.add(0, this.getRoot());
}
while (queue.size() > 0) {
ClusterNode item = queue.pollFirst();
if (item.getDistance() <= cutoff) {
Selection cluster = new Selection();
cluster.setNodes(LazySequence.fromIterable(item.getNodes()));
clusters.add(cluster);
} else {
for (ClusterNode c : item.getChildClusters()) {
queue.add(0, c);
}
}
}
DefaultValueMap<Node2, Selection> clustersByNode = new DefaultValueMap<Node2, Selection>(Selection.class);
DefaultValueMap<Node2, Integer> clusterIndexByNode = new DefaultValueMap<Node2, Integer>(Integer.class);
clusterIndexByNode.setDefaultValue(-1);
// Indices are positions in the list built above, which follow depth-first discovery order;
// unassigned nodes read -1.
for (int i = 0; i < clusters.size(); i++) {
Selection cluster = clusters.get(i);
for (Node2 n : cluster.getNodes()) {
clustersByNode.put2(n, cluster);
clusterIndexByNode.put2(n, i);
}
}
this.setClusterIndexByNode(new Binding<Node2, Integer>(Integer.class, clusterIndexByNode));
this.setClustersByNode(new Binding<Node2, Selection>(Selection.class, clustersByNode));
this.setClusters(LazySequence.fromList(clusters));
}
}
/**
 * One node of the merge tree. Distance and clusterIndex come from the scoring result, node is set
 * only when the scoring node maps to a graph node, and nodes lists the graph nodes gathered
 * through the scoring result's outgoing edges.
 */
public static final class ClusterNode {
ClusterNode() {
}
private ClusterNode parent;
@Nullable
public final ClusterNode getParent() { return parent; }
final void setParent(@Nullable ClusterNode value) {
parent = value;
}
private ListEnumerable<ClusterNode> childClusters;
@Nonnull
public final ListEnumerable<ClusterNode> getChildClusters() { return childClusters; }
final void setChildClusters(@Nonnull ListEnumerable<ClusterNode> value) {
childClusters = value;
}
private int clusterIndex;
public final int getClusterIndex() { return clusterIndex; }
final void setClusterIndex(int value) {
clusterIndex = value;
}
private double distance;
public final double getDistance() { return distance; }
final void setDistance(double value) {
distance = value;
}
public final boolean hasNode() { return getNode() != null; }
private Node2 node;
@Nullable
public final Node2 getNode() { return node; }
final void setNode(@Nullable Node2 value) {
node = value;
}
private ListEnumerable<Node2> nodes;
@Nonnull
public final ListEnumerable<Node2> getNodes() { return nodes; }
final void setNodes(@Nonnull ListEnumerable<Node2> value) {
nodes = value;
}
}
public enum LinkageMethod {
SINGLE(0),
COMPLETE(1),
AVERAGE(2);
private final int value;
LinkageMethod(int value) {
this.value = value;
}
public int getValue() {
return this.value;
}
/**
 * Linear search over the constants: fromValue(2) gives AVERAGE, while fromValue(3) throws
 * IllegalArgumentException.
 */
public static final LinkageMethod fromValue(int value) {
for (LinkageMethod object : values()) {
if (value == object.value) {
return object;
}
}
throw (new IllegalArgumentException("Enum has no value " + value));
}
}
/**
 * Works in two passes. The first creates a ClusterNode for every scoring node and records it in
 * the lookup when it maps to a graph node. The second links children and parents and collects
 * nodes, which needs every ClusterNode to exist already. Returns the node for the scoring root, or
 * null when there is no result.
 */
@Nullable
private static ClusterNode buildClusterTree(
@Nonnull final Evaluator evaluator,
@Nullable Scoring.Result clustering,
@Nonnull DefaultValueMap<Node2, ClusterNode> clusterByNodeBacking) {
if (clustering == null) {
return null;
}
final HashMap<app.graph2.Node2, ClusterNode> byClusterNode = new HashMap<app.graph2.Node2, ClusterNode>();
NodeIterator n = clustering.nodes();
while (n.hasNext()) {
app.graph2.Node2 cnode = n.node();
Node2 node = evaluator.toNode(clustering.nodeOf(cnode));

ClusterNode cluster = new ClusterNode();
cluster.setDistance(clustering.distanceOf(cnode));
cluster.setClusterIndex(clustering.clusterIndexOf(cnode));
cluster.setNode(node);
byClusterNode.put(cnode, cluster);
if (node != null) {
clusterByNodeBacking.put2(node, cluster);
}
n.advance();
}
for (Map.Entry<app.graph2.Node2, ClusterNode> kv : byClusterNode.entrySet()) {
app.graph2.Node2 cnode = kv.getKey();
ClusterNode cluster = kv.getValue();
app.graph2.NodeList2 childNode = clustering.incomingEdges(cnode);
// Children are the nodes read from this scoring node's incoming edges, mapped through
// byClusterNode.
cluster.setChildClusters(new ListHolder<ClusterNode>(Stream2.toList(Stream2.select((Iterable) childNode, new Function<app.graph2.Node2, ClusterNode>() {
@Override
public ClusterNode apply(app.graph2.Node2 child) {
return byClusterNode.get(child);
}
}))));
NodeIterator ccn = childNode.nodeIterator();
while (ccn.hasNext()) {
app.graph2.Node2 child = ccn.node();
// Parents are assigned from the parent's side, as each child is visited.
byClusterNode.get(child).setParent(cluster);
ccn.advance();
}
ArrayList<Node2> nodes = new ArrayList<Node2>();
// Collects this cluster's graph nodes from each list returned by outgoingEdges, keeping that
// order.
for (NodeList2 edge : clustering.outgoingEdges(cnode)) {
evaluator.toNodes(edge).forEach(nodes::add);
}
cluster.setNodes(new ListHolder<Node2>(nodes));
}
return byClusterNode.get(clustering.root());
}
/**
 * Adapts the configured BiFunction to Scoring's interface by mapping both scoring nodes back to
 * graph nodes through the Evaluator on each call.
 */
private static final class BiFunctionDistance implements Scoring.DistanceFunction {
private final Evaluator source;
private final BiFunction<Node2, Node2, Double> distance;
public BiFunctionDistance(@Nonnull Evaluator source, @Nonnull BiFunction<Node2, Node2, Double> distance) {
this.source = source;
this.distance = distance;
}
@Override
public final double distance(app.graph2.Node2 u, app.graph2.Node2 v) {
// A null function makes every pair's distance 0.
if (this.distance == null) {
return 0;
}
return this.distance.apply(this.source.toNode(u), this.source.toNode(v));
}
}
}
