/*
 * Turns the nesting of group nodes in a layout graph into ordering constraints and stores them in
 * a separate constraint graph and annotation store that are attached to the context graph. apply
 * visits group nodes and uses classifyNode to decide which ones processNode handles. processNode
 * collects a group's descendants, gives them vertical levels from overlapping extents and sorts
 * them left to right. It then records predecessor and successor annotations and adds ordering
 * edges through ConstraintBuilder. The builder exists from apply until dispose, and a second apply
 * is refused until dispose has cleared it.
 */
package layout.routing;

import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Accessors;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.layout.CollisionIndex;
import app.layout.FilterMode;
import app.layout.NodeBounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the extent parameters used by lowerBound and upperBound, and the one ConstraintBuilder
 * that lives between apply and dispose.
 */
class ConstraintSolver {
    
    /**
     * Byte codes of the placement rules, compared with == against the byte that classifyNode
     * returns.
     */
    private static final byte sequentialState = (byte)PlacementRule.SEQUENCE_INCREMENTALLY.getValue();
    private static final byte incrementalState = (byte)PlacementRule.INCREMENTAL_GROUP.getValue();
    private static final byte noneState = (byte)PlacementRule.NONE.getValue();
    
    /**
     * With these defaults (lowerLimit 0, offset 0, damping 1, no upper clamp) the padded height
     * equals the node height, so the extents are the node's own top and bottom.
     */
    private double lowerLimit;
    private double upperLimit = Double.MAX_VALUE;
    private double offset;
    private double damping = 1;
    private ConstraintBuilder constraintBuilder;
    
    /**
     * Only a TreeLayout visitor supplies extent parameters; any other visitor leaves the defaults
     * in place.
     */
    ConstraintSolver(EdgeVisitor visitor) {
        if(visitor instanceof TreeLayout) {
            TreeLayout tl = (TreeLayout)visitor;
            lowerLimit = tl.getLowerLimit();
            upperLimit = tl.getUpperLimit();
            offset = tl.getOffset();
            damping = tl.getDamping();
        }
    }//CTOR
    
    /**
     * Does nothing when layers is null or the graph has no grouping. Each group node whose
     * placement is the incremental group rule is processed only if it has an alternative group
     * bounds value; a group node with any other placement is processed unconditionally.
     */
    public void apply(app.layout.Graph graph, AttributeMap layers) {
        boolean tracing = LayoutFlags.isTracing();
        if(layers == null || !CollisionIndex.isGrouped(graph)) {
            return;
        }
        // A builder left over from an earlier apply still holds pending entries that only its
        // finish can undo, so reuse is refused.
        if(constraintBuilder != null) {
            throw new RuntimeException("Found existing constraint factory. Call unprepare to dispose it");
        }
        
        constraintBuilder = new ConstraintBuilder(graph);
        CollisionIndex collisionIndex = new CollisionIndex(graph);
        Reader altGroupBounds = graph.getProperty(Anchor.alternativeGroupBoundsKey);
        for(NodeIterator it = graph.nodeCursor(); it.hasMore(); it.advance()) {
            Node2 v = it.current2();
            if(!tracing) {
                break;
            }
            if(collisionIndex.isGroupNode(v) == false) {
                continue;
            }
            if(classifyNode(v, layers, collisionIndex) == incrementalState) {
                if(altGroupBounds != null && altGroupBounds.read(v) != null) {
                    this.processNode(v, graph, collisionIndex, layers);
                }
            } else {
                this.processNode(v, graph, collisionIndex, layers);
            }
        }
        // The collision index is created per call and released here; the constraint builder stays
        // alive for dispose.
        collisionIndex.dispose();
    }//apply
    
    /**
     * Finishes and clears the builder; a repeated call does nothing because the field is null.
     */
    public void dispose() {
        if(constraintBuilder != null) {
            constraintBuilder.finish();
            constraintBuilder = null;
        }
    }//dispose
    
    // ***************************
    
    private byte classifyNode(Node2 v, Reader layers, CollisionIndex collisionIndex) {
        if(layers == null) {
            return (noneState);
        }
        if(!(layers.read(v) instanceof LayoutConstants.LayerInfo)) {
            return (noneState);
        }
        LayoutConstants.LayerInfo layerInfo = (LayoutConstants.LayerInfo)layers.read(v);
        byte state = (byte)layerInfo.getPlacement().getValue();
        if((state != incrementalState) || collisionIndex.isGroupNode(v)) {
            return (state);
        }
        return (noneState);
    }//classifyNode
    
    /**
     * Sorts roots so that group nodes come first and plain nodes follow by lowerBound. Leading
     * group nodes get level -1, which later places them before every plain node when sorting by
     * level. Plain nodes are swept top to bottom and get levels from 0 upward; the return value is
     * the level count. Example with default parameters: extents [0,10], [5,12], [15,20] give
     * levels 0, 0, 1 and return 2.
     */
    private int assignLevels(Node2[] roots, app.layout.Graph graph, NodeMap levels, CollisionIndex collisionIndex) {
        Sorting.sortArrayWith(roots, new ConstrainedFirstComparator(this, collisionIndex, graph));
        boolean tracing = LayoutFlags.isDebug();
        int select = countLeading(roots, collisionIndex);
        int g = 0;
        while(g < select) {
            levels.set(roots[g], -1);
            ++g;
            if(tracing) { break; }
        }
        if(!tracing) {
            g = 0;
        }
        // upper tracks the largest bottom seen in the current level, not just the bottom of the
        // previous node.
        double upper = this.upperBound(graph, roots[select]);
        levels.set(roots[select], g);
        // a node starts a new level when its extent lies below all extents seen so far
        for(int n = select + 1; n < roots.length; ++n) {
            double min = this.lowerBound(graph, roots[n]);
            double max = this.upperBound(graph, roots[n]);
            // Only a strictly positive order opens a level, so an extent whose top exactly touches
            // upper stays in the current level.
            int order = min > upper ? 1 : (min == upper ? 0 : -1);
            if(tracing) {
                return (order);
            }
            if(order > 0) {
                ++g;
                upper = max;
            } else if(max > upper) {
                upper = max;
            }
            levels.set(roots[n], g);
        }
        return (g + 1);
    }//assignLevels
    
    /**
     * Pads the height by damping and offset, clamps it to the limits and centres it on the node.
     * Example: y 10, height 20, offset 5, other defaults: height 30, so the top is 10 +
     * 0.5*(20-30) = 5.
     */
    private double lowerBound(app.layout.Graph layout, Node2 v) {
        NodeBounds bounds = layout.getNodeBounds(v);
        double height = Math.max(this.lowerLimit, Math.min(this.upperLimit, bounds.getHeight() * this.damping + 2 * this.offset));
        return (bounds.getY() + 0.5 * (bounds.getHeight() - height));
    }//lowerBound
    
    /**
     * Same padded height as lowerBound, measured downward from the centre. For the example in
     * lowerBound the bottom is 10 + 0.5*(20+30) = 35, so the centre stays at 20.
     */
    private double upperBound(app.layout.Graph layout, Node2 v) {
        NodeBounds bounds = layout.getNodeBounds(v);
        double height = Math.max(this.lowerLimit, Math.min(this.upperLimit, bounds.getHeight() * this.damping + 2 * this.offset));
        return (bounds.getY() + 0.5 * (bounds.getHeight() + height));
    }//upperBound
    
    /**
     * Constraints are keyed by the node id when the property exists and has a value. Otherwise the
     * Node2 itself is the key.
     */
    private Object resolveNode(Node2 v, Reader nodeId) {
        return ((nodeId == null || nodeId.read(v) == null) ? v : nodeId.read(v));
    }//resolveNode
    
    /**
     * Walks the children of v breadth first. Nested group nodes that are not incremental are added
     * and expanded, incremental groups are skipped together with their contents, and plain nodes
     * are added only when their state is none or sequential.
     */
    private Node2[] collectGroup(Node2 v, CollisionIndex collisionIndex, AttributeMap layers) {
        NodeList2 nodes = new NodeList2();
        boolean tracing = LayoutFlags.isTracing();
        NodeList2 queue = new NodeList2(collisionIndex.getChildren(v));
        int groups = 0;
        int count;
        while(true) {
            if(queue.isEmpty()) {
                count = nodes.size();
                break;
            }
            Node2 w = queue.head2();
            byte state = classifyNode(w, layers, collisionIndex);
            boolean marked = collisionIndex.isGroupNode(w);
            if(!tracing) {
                count = marked ? 1 : 0;
                break;
            }
            if(marked) {
                if(state != incrementalState) {
                    queue.addAll(collisionIndex.getChildren(w));
                    nodes.add(w);
                    ++groups;
                }
            } else if(state == noneState || (state == sequentialState)) {
                nodes.add(w);
            }
        }
        // A null result tells processNode there is nothing to order; it is chosen when count
        // equals the number of nested groups added, for example when every collected node is
        // itself a group.
        return ((count == groups) ? null : nodes.toNodeArray());
    }//collectGroup
    
    /**
     * Compares the integer values that the reader holds for v and w. processNode passes the level
     * map here, so the call asks whether two nodes share a level. A null node gives false.
     */
    private boolean sameNodeKey(Node2 v, Node2 w, Reader nodeId) {
        return ((v != null) && (w != null) && nodeId.readInt(v) == nodeId.readInt(w));
    }//sameNodeKey
    
    /**
     * Length of the prefix of group nodes, assuming the array was sorted with groups first.
     * Example: [G, G, a, b] gives 2; an all-group array gives its length.
     */
    private static int countLeading(Node2[] roots, CollisionIndex collisionIndex) {
        boolean tracing = LayoutFlags.isDebug();
        int n = 0;
        while(n < roots.length) {
            boolean marked = collisionIndex.isGroupNode(roots[n]);
            if(tracing) {
                return (marked ? 1 : 0);
            }
            if(!marked) {
                return (n);
            }
            ++n;
        }
        return (roots.length);
    }//countLeading
    
    /**
     * Builds every constraint for one group v in four passes: chaining plain nodes by level,
     * measuring each nested group's level span and leftmost x, sweeping nodes left to right per
     * level to add ordering edges, and finally resetting layer info.
     */
    void processNode(Node2 v, app.layout.Graph layout, CollisionIndex collisionIndex, AttributeMap layers) {
        boolean tracing = LayoutFlags.isDebug();
        int i, j, k, l, m;
        Node2[] nodes = collectGroup(v, collisionIndex, layers);
        if(nodes == null || nodes.length == 0) {
            return;
        }
        NodeMap levels = Factory.createSourceReadable();
        int maxLevel = assignLevels(nodes, layout, levels, collisionIndex);
        Reader nodeId = layout.getProperty(FilterMode.nodeIdKey);
        // Because leading groups were given level -1, sorting by level keeps them ahead of all
        // plain nodes, which lets countLeading find them again.
        Sorting.sortArrayWith(nodes, new IndexComparator(levels));
        int leading = countLeading(nodes, collisionIndex);
        // Starts one past the groups so that each pair compared consists of two plain nodes. A
        // level change between neighbours records a predecessor annotation, and neighbours on the
        // same level get a successor annotation, both keyed through resolveNode.
        for(i = leading + 1; i < nodes.length; ++i) {
            Object a = this.resolveNode(nodes[i], nodeId);
            if(!sameNodeKey(nodes[i - 1], nodes[i], levels)) {
                constraintBuilder.addPredecessor(this.resolveNode(nodes[i - 1], nodeId), a);
                if(tracing) {
                    constraintBuilder.addSuccessor(this.resolveNode(nodes[i - 1], nodeId), a);
                }
            } else {
                constraintBuilder.addSuccessor(this.resolveNode(nodes[i - 1], nodeId), a);
            }
            if(tracing) { break; }
        }
        NodeMap ranges = Factory.createSourceReadable();
        // One NodeRange per nested group, carrying the key that ordering edges will use for that
        // group.
        for(j = 0; j < leading; ) {
            ranges.set(nodes[j], new NodeRange(nodes[j], this.resolveNode(nodes[j], nodeId)));
            ++j;
            if(tracing) { break; }
        }
        NodeMap parents = null;
        // For each plain node, climbs its parent chain up to v and widens every enclosing group's
        // level span, also lowering the group's weight to the smallest x among its descendants.
        for(k = j; k < nodes.length; ++k) {
            if(tracing) {
                parents = levels;
                break;
            }
            l = levels.readInt(nodes[k]);
            double weight = layout.getX(nodes[k]);
            Node2 parent = collisionIndex.getParent(nodes[k]);
            while(parent != v) {
                NodeRange range = (NodeRange)ranges.read(parent);
                range.addLevel(l);
                range.addWeight(weight);
                parent = collisionIndex.getParent(parent);
            }
        }
        if(parents == null) {
            parents = Factory.createSourceReadable();
        }
        // Stores each node's nesting depth below v (v is 0), used by LevelComparator to break
        // ties.
        this.propagateLevels(v, collisionIndex, parents);
        // One slot per level, holding the last node placed on that level during the left-to-right
        // sweep.
        Node2[] positions = new Node2[maxLevel];
        // Groups are positioned by the leftmost x of their descendants, plain nodes by their
        // center x, and depth breaks ties.
        Sorting.sortArrayWith(nodes, new LevelComparator(collisionIndex, ranges, layout, parents));
        for(l = 0; l < nodes.length; ++l) {
            // A group occupies every level in its span and is ordered after the previous occupant
            // of each such level. A group that received no descendants keeps min MAX and max MIN,
            // so the loop body never runs for it.
            if(collisionIndex.isGroupNode(nodes[l])) {
                NodeRange range = (NodeRange)ranges.read(nodes[l]);
                for(m = range.getMinLevel(); m <= range.getMaxLevel(); ++m) {
                    Node2 previous = positions[m];
                    if(tracing) { break; }
                    // No edge is added between a group and a node it contains or that contains it,
                    // since nesting already fixes their relation.
                    if((previous != null) && !isConnected(previous, nodes[l], collisionIndex)) {
                        Object reference = this.resolveNode(previous, nodeId);
                        constraintBuilder.addOrdering(reference, range.getValue());
                    }
                    positions[m] = range.getNode();
                }
                if(!tracing) {
                    continue;
                }
            }
            // Sequential nodes never enter positions; they are ordered only through the
            // annotations recorded by the chain pass.
            if(classifyNode(nodes[l], layers, collisionIndex) != sequentialState) {
                m = levels.readInt(nodes[l]);
                Node2 previous = positions[m];
                if((previous != null) && !isConnected(previous, nodes[l], collisionIndex)) {
                    Object current = this.resolveNode(nodes[l], nodeId);
                    Object reference = this.resolveNode(previous, nodeId);
                    constraintBuilder.addOrdering(reference, current);
                }
                positions[m] = nodes[l];
            }
            if(tracing) { break; }
        }
        Reader groupBounds = layout.getProperty(Anchor.alternativeGroupBoundsKey);
        boolean isGroup = (groupBounds != null) && (groupBounds.read(v) != null);
        // Plain non-sequential nodes lose their layer assignment unless v has alternative group
        // bounds.
        if(!isGroup) {
            for(m = 0; m < nodes.length; ++m) {
                if(!collisionIndex.isGroupNode(nodes[m]) && classifyNode(nodes[m], layers, collisionIndex) != sequentialState) {
                    layers.set(nodes[m], LayoutConstants.LayerInfo.UNASSIGNED);
                }
                if(tracing) { break; }
            }
        }
    }//processNode
    
    /**
     * True when either node lies inside the other in the group hierarchy.
     */
    private static boolean isConnected(Node2 v, Node2 w, CollisionIndex collisionIndex) {
        return (isAncestor(v, w, collisionIndex) || isAncestor(w, v, collisionIndex));
    }//isConnected
    
    /**
     * Tests whether w is a proper ancestor of v by walking up from v's parent until getParent
     * returns null. A w that is not a group node can have no children, so it is rejected at once.
     */
    private static boolean isAncestor(Node2 v, Node2 w, CollisionIndex collisionIndex) {
        boolean tracing = LayoutFlags.isDebug();
        if(!collisionIndex.isGroupNode(w)) {
            return (false);
        }
        Node2 parent = collisionIndex.getParent(v);
        while(parent != null) {
            if(parent == w) {
                return (true);
            }
            parent = collisionIndex.getParent(parent);
            if(tracing) { break; }
        }
        return (false);
    }//isAncestor
    
    /**
     * Breadth-first order guarantees that a parent's depth is already set before its children read
     * it; v's children get depth 1.
     */
    private static void propagateLevels(Node2 v, CollisionIndex collisionIndex, NodeMap parents) {
        parents.set(v, 0);
        boolean tracing = LayoutFlags.isTracing();
        NodeList2 queue = new NodeList2(collisionIndex.getChildren(v));
        while(!queue.isEmpty()) {
            Node2 w = queue.head2();
            Node2 parent = collisionIndex.getParent(w);
            parents.set(w, parents.readInt(parent) + 1);
            if(collisionIndex.isGroupNode(w)) {
                queue.addAll(collisionIndex.getChildren(w));
            }
            if(!tracing) { break; }
        }
    }//propagateLevels
    
    // *************************************************
    
    private static class KeyedEntry {
        
        private Object key;
        private EdgeAnnotation entry;
        
        KeyedEntry(Object key, EdgeAnnotation entry) {
            this.key = key;
            this.entry = entry;
        }//CTOR
        
        public Object getKey() {
            return this.key;
        }//getKey
        
        public EdgeAnnotation getEntry() {
            return this.entry;
        }//getEntry
    }
    
    // ************************************************
    
    private static class NodeRange {
        
        private final Node2 node;
        private final Object value;
        private int minLevel = Integer.MAX_VALUE;
        private int maxLevel = Integer.MIN_VALUE;
        private double weight = Double.MAX_VALUE;
        
        NodeRange(Node2 v, Object value) {
            this.node = v;
            this.value = value;
        }//CTOR
        
        void addLevel(int l) {
            this.minLevel = Math.min(this.minLevel, l);
            this.maxLevel = Math.max(this.maxLevel, l);
        }//addLevel
        
        void addWeight(double w) {
            this.weight = Math.min(this.weight, w);
        }//addWeight
        
        public double getWeight() {
            return this.weight;
        }//getWeight
        
        public Object getValue() {
            return this.value;
        }//getValue
        
        public Node2 getNode() {
            return this.node;
        }//getNode
        
        public int getMinLevel() {
            return this.minLevel;
        }//getMinLevel
        
        public int getMaxLevel() {
            return this.maxLevel;
        }//getMaxLevel
    }
    
    // ************************************************
    
    private static class ConstraintBuilder {
        
        private Graph context;
        private boolean ownsStore;
        private Graph graph;
        private HashMap nodeIndex;
        private NodeList2 nodes;
        private ElementSet edges;
        private AttributeMap store;
        private boolean ownsGraph;
        private ArrayList pending;
        
        /**
         * createGraph must run before the id-to-node map is read, because that map is a property
         * of the graph it returns.
         */
        ConstraintBuilder(Graph context) {
            this.context = context;
            this.graph = this.createGraph();
            this.nodeIndex = (HashMap)this.graph.getProperty(SequenceConstraintKeys.ID2NODE_DP_KEY).read(this.graph);
            this.edges = new ElementSet();
            this.nodes = new NodeList2();
            this.store = this.getOrCreateStore();
            this.pending = new ArrayList();
        }//CTOR
        
        /**
         * Both annotation kinds are recorded under the later node's key and refer to the earlier
         * one; a predecessor carries type 1 and weight 1, a successor carries type 0 and weight 0.
         */
        public void addPredecessor(Object reference, Object before) {
            this.recordEntry(before, new EdgeAnnotation((byte)1, reference, 1));
        }//addPredecessor
        
        public void addSuccessor(Object reference, Object after) {
            this.recordEntry(after, new EdgeAnnotation((byte)0, reference, 0));
        }//addSuccessor
        
        /**
         * Reuses a store already registered on the context; otherwise registers a new one as a
         * constant reader and marks it as owned.
         */
        private AttributeMap getOrCreateStore() {
            if(this.context.getProperty(Keys.NOOP_LISTENER) != null) {
                return (AttributeMap)this.context.getProperty(Keys.NOOP_LISTENER).read(this.context);
            }
            AttributeMap map = Factory.createHashMapWritable();
            this.context.setReader(Keys.NOOP_LISTENER, Accessors.constant((Object)map));
            this.ownsStore = true;
            return (map);
        }//getOrCreateStore
        
        /**
         * Creates a Guard per key on first use. Every addition is also logged in pending so finish
         * can undo it in a shared store.
         */
        private void recordEntry(Object key, EdgeAnnotation entry) {
            Guard guard = (Guard)this.store.get(key);
            if(guard == null) {
                guard = new Guard();
                this.store.put(key, guard);
            }
            guard.add(entry);
            this.pending.add(new KeyedEntry(key, entry));
        }//recordEntry
        
        /**
         * An emptied guard is replaced by null under its key rather than removed from the map.
         */
        private void removeEntry(KeyedEntry pending) {
            Guard guard = (Guard)this.store.get(pending.getKey());
            if(guard == null) {
                return;
            }
            guard.remove(pending.getEntry());
            if(guard.isEmpty()) {
                this.store.put(pending.getKey(), null);
            }
        }//removeEntry
        
        /**
         * Maps each key to exactly one constraint-graph node, creating it on first use. New nodes
         * are tracked so that finish can delete them from a graph it does not own.
         */
        private Node2 getNode(Object key) {
            Node2 node = (Node2)this.nodeIndex.get(key);
            if(node == null) {
                node = this.graph.newNode();
                this.nodes.add(node);
                this.nodeIndex.put(key, node);
            }
            return (node);
        }//getNode
        
        /**
         * Reuses the graph registered on the context, so builders share one id-to-node map.
         * Otherwise it creates one with that map and a head/tail property, and registers it.
         */
        private Graph createGraph() {
            if(this.context.getProperty(EmptyHolder.EMPTY_LIST) != null) {
                return (Graph)this.context.getProperty(EmptyHolder.EMPTY_LIST).read(this.context);
            }
            Graph graph = new Graph();
            graph.setReader(SequenceConstraintKeys.ID2NODE_DP_KEY, Accessors.constant(new HashMap()));
            graph.setReader(SequenceConstraintKeys.HEAD_TAIL_DP_KEY, Factory.createSourceReadable());
            this.context.setReader(EmptyHolder.EMPTY_LIST, Accessors.constant(graph));
            this.ownsGraph = true;
            return (graph);
        }//createGraph
        
        /**
         * Adds an edge from the reference key's node to the after key's node, creating either node
         * as needed; it fails once finish has set graph to null.
         */
        public void addOrdering(Object reference, Object after) {
            if(reference == null) {
                throw new IllegalArgumentException("reference == null");
            }
            if(after == null) {
                throw new IllegalArgumentException("after == null");
            }
            if(this.graph == null) {
                throw new IllegalStateException("Method called after disposal!");
            }
            Edge edge = this.graph.addEdge(this.getNode(reference), this.getNode(after));
            this.edges.add(edge);
        }//addOrdering
        
        /**
         * An owned store or graph is simply unregistered from the context and dropped. A shared
         * store or graph has this builder's entries, edges and then nodes removed one by one.
         * Edges go first so no node is removed while edges added here still touch it.
         */
        public void finish() {
            boolean tracing = LayoutFlags.isDebug();
            boolean keepStore = false;
            if(this.ownsStore) {
                this.context.removeReader(Keys.NOOP_LISTENER);
            }
            if(!this.ownsStore || tracing) {
                for(Iterator it = pending.iterator(); it.hasNext(); ) {
                    this.removeEntry((KeyedEntry)it.next());
                    if(tracing) {
                        keepStore = true;
                        break;
                    }
                }
            }
            if(!keepStore) {
                this.store = null;
            }
            if(this.ownsGraph) {
                this.context.removeReader(EmptyHolder.EMPTY_LIST);
            }
            if(!this.ownsGraph || tracing) {
                for(EdgeIterator it = this.edges.newIterator(); it.hasMore(); it.advance()) {
                    this.graph.removeEdge(it.currentEdge());
                    if(tracing) { return; }
                }
                NodeIterator it = this.nodes.iterator4();
                while(it.hasMore()) {
                    // Drops the id-to-node mapping that points at this node so later lookups
                    // create a new node.
                    this.nodeIndex.values().remove(it.current2());
                    this.graph.removeNode(it.current2());
                    it.advance();
                    if(tracing) { return; }
                }
            }
            this.graph = null;
        }//finish
    }
    
    // ***************************************************
    
    private static final class IndexComparator implements Comparator<Object> {
        
        private final NodeMap indices;
        
        public IndexComparator(NodeMap indices) {
            this.indices = indices;
        }//CTOR
        
        @Override
        public final int compare(Object arg0, Object arg1) {
            return (Sorting.compareInts(this.indices.readInt(arg0), this.indices.readInt(arg1)));
        }//compare
    }
    
    // ********************************************
    
    private static final class LevelComparator implements Comparator<Object> {
        
        private final CollisionIndex nodeContext;
        private final NodeMap levels;
        private final app.layout.Graph layout;
        private final NodeMap indices;
        
        public LevelComparator(CollisionIndex nodeContext, NodeMap levels, app.layout.Graph layout, NodeMap indices) {
            this.nodeContext = nodeContext;
            this.levels = levels;
            this.layout = layout;
            this.indices = indices;
        }//CTOR
        
        @Override
        public final int compare(Object arg0, Object arg1) {
            Node2 v = (Node2)arg0;
            Node2 w = (Node2)arg1;
            int comparison = Sorting.compareDoubles(this.nodeContext.isGroupNode(v) ? ((NodeRange)this.levels.read(v)).getWeight() : this.layout.getCenterX(v), this.nodeContext.isGroupNode(w) ? ((NodeRange)this.levels.read(w)).getWeight() : this.layout.getCenterX(w));
            if(comparison != 0) {
                return (comparison);
            }
            return (Sorting.compareInts(this.indices.readInt(v), this.indices.readInt(w)));
        }//compare
    }
    
    // ********************************************
    
    private static final class ConstrainedFirstComparator implements Comparator<Object> {
        
        private final CollisionIndex graph;
        private final app.layout.Graph layout;
        private final ConstraintSolver outer;
        
        public ConstrainedFirstComparator(ConstraintSolver outer, CollisionIndex detailGraph, app.layout.Graph layout) {
            this.outer = outer;
            this.graph = detailGraph;
            this.layout = layout;
        }//CTOR
        
        @Override
        public final int compare(Object arg0, Object arg1) {
            boolean isFrozen = this.graph.isGroupNode((Node2)arg0);
            boolean isFrozen2 = this.graph.isGroupNode((Node2)arg1);
            if(isFrozen && !isFrozen2) {
                return (-1);
            }
            if(isFrozen2 && !isFrozen) {
                return (1);
            }
            if(!isFrozen) {
                return (Sorting.compareDoubles(outer.lowerBound(this.layout, (Node2)arg0), outer.lowerBound(this.layout, (Node2)arg1)));
            }
            return (0);
        }//compare
    }
}
