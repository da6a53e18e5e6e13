/*
 * Builds a graph whose nodes stand for groups of nodes of an original graph and whose edges stand
 * for sets of original edges between groups. partitionWithMode chooses the grouping: by the values
 * of a component map, by the KEY reader, or by blocks and cut nodes, filling groupsByNode,
 * representatives and edgeGroups as it goes. Next it fills the secondary groups from edge
 * endpoints and, in structural mode, adds chain edges around cut nodes. It then collects the
 * internal edges of each group and picks the node with the largest group as root. The Bucket
 * collector made there backs the mark and commit methods, and finish removes the added original
 * edges and releases the maps kept on the original graph.
 */
package app.graph;

import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.Bucket;
import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Graphs;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Scoring;
import app.graph2.SpanningTree;
import app.layout.LayeredGraphImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Works with a {@code graph} and partitions it into groups of nodes. Every node of
 * this graph represents one group.
 */
class PartitionGraph extends LayeredGraphImpl {

    /**
     * Values for mode, passed to partitionWithMode; any other value skips all grouping.
     */
    static final byte MODE_COMPONENTS = 0, MODE_STRUCTURAL = 1, MODE_CUSTOM = 2;
    /**
     * Key under which the original graph supplies a group object per node for MODE_CUSTOM;
     * DuplicateKeyPass reads the same key.
     */
    static final Key<Object> KEY = new Key<>(Object.class, PartitionGraph.class, "PartitionGraph", "CircularCustomGroupsDpKey");

    /**
     * A map linking the nodes of this graph to the node groups they represent.
     */
    private NodeMap groupsByNode;

    /**
     * A map of node groups to the edges of their subgraph (i.e. edges connecting nodes of
     * the same group).
     */
    private NodeMap nodeEdges;

    /**
     * A map linking nodes of the original graph to their representatives in the partitioned
     * graph.
     */
    private NodeMap representatives;

    /**
     * A map linking nodes of the partitioned graph to their node groups.
     */
    private NodeMap secondaryGroups;

    // Scratch map
    private NodeMap visited;
    /**
     * A map linking edges of this graph to the edges of the original graph they stand for.
     */
    private EdgeMap edgeGroups;
    /**
     * The original graph; representatives, visited and all pending edges live on it, not on this
     * graph.
     */
    private Graph graph;
    private EdgeMap edgeIndex;
    /**
     * Original edges added by collectPending, used only as keys, so that removePendingEdges can
     * take exactly those out again.
     */
    private Map<Object, Object> pendingEdges;
    /**
     * mode holds the value last passed to partitionWithMode and decides whether collectPending
     * adds edges.
     */
    byte mode, flag;

    private Node2 root;
    /**
     * Receives the edges left out of the minimum spanning tree in finishGroups.
     */
    private NodeGroup merger;
    /**
     * Created in partitionWithMode after grouping, so the clear, commit and mark methods need
     * partitionWithMode to have run first.
     */
    private Bucket collector;
    /**
     * Edges of this graph that lie outside the spanning tree chosen in finishGroups.
     */
    private ElementSet remainingEdges;

    public PartitionGraph(Graph graph) {
        this.graph = graph;
        // groupsByNode and edgeGroups are keyed by this graph's elements; representatives is
        // created later on the original graph.
        groupsByNode = createNodeMap();
        edgeGroups = createEdgeMap();
    }

    NodeList2 getGroup(Node2 node)
    {
        return (NodeList2)groupsByNode.read(node);
    }
    void setGroup(Node2 node, NodeList2 group)
    {
        groupsByNode.set(node, group);
    }

    NodeList2 getSecondaryGroup(Node2 node)
    {
        return (NodeList2)secondaryGroups.read(node);
    }

    /**
     * Collects, for every group, the edges that connect nodes of the same group.
     */
    public void assignGroupIds()
    {
        int[] guard = Guard.getGuard();
        if (nodeEdges == null)
            nodeEdges = createNodeMap();

        // Group ids indexed by original node index, sized nodeCount() + 1. Ids start at 1, so 0
        // marks a node whose group has not been stamped yet, and such a node can never match the
        // current group.
        final int[] nodeGroupId = new int[graph.nodeCount() + 1];
        int slot_array = 1;
        NodeIterator self = nodes();
        outer: while (self.valid())
        {
            NodeList2 group = getGroup(self.current2());
            NodeIterator self2 = group.iterator4();
            while (true)
            {
                // First stamps every member of the current group with its id, before any of the
                // group's edges are examined.
                if (self2.valid()) {
                    nodeGroupId[self2.current2().getIndex()] = slot_array;
                    self2.advance();
                    if (guard == null)
                        break;
                    if (guard != null)
                        continue;
                }

                // Collects the out-edges whose source and target carry the same id, meaning both
                // ends lie in this group.
                ElementSet current = new ElementSet();
                NodeIterator self3 = group.iterator4();
                sources: while (true) {
                    int state = self3.valid() ? 1 : 0;
                    partners: while (true) {
                        if (state != 0) {
                            Node2 source = self3.current2();
                            int nodeId = nodeGroupId[source.getIndex()];
                            if (guard == null)
                                break;

                            EdgeIterator self4 = source.outEdges((Edge) null);
                            while (self4.valid())
                            {
                                Edge connector = self4.currentEdge();
                                state = nodeGroupId[connector.target().getIndex()];
                                if (guard == null)
                                    continue partners;
                                // Example: group {a, b} is stamped 1 and c is not stamped yet (0).
                                // Edge a->b is kept; b->c is not, since 0 != 1. Edges into groups
                                // handled earlier fail as well, because their ids are smaller.
                                if (state == nodeId)
                                    current.add(connector);
                                self4.advance();
                                if (guard == null)
                                    break;
                            }
                            self3.advance();
                            if (guard != null)
                                continue sources;
                        }
                        // Stores the set under this graph's node, then moves on so that the next
                        // group gets the next id.
                        nodeEdges.set(self.current2(), current);
                        self.advance();
                        slot_array += 1;
                        break;
                    }
                    if (guard == null)
                        return;
                    continue outer;
                }
            }
        }
    }

    /**
     * Fills the secondary groups: every endpoint of an edge of the original graph is added
     * to the group of its representative.
     */
    void linkEndpoints(){

        // secondaryGroups is keyed by this graph's nodes and visited by original nodes, so each is
        // created on the graph it is keyed by.
        secondaryGroups = createNodeMap();
        int[] guard = Guard.getGuard();
        visited = graph.createNodeMap();


        NodeIterator self = nodes();
        while (true) {
            if (self.valid()) {
                Node2 current = self.current2();
                if (guard == null)
                    break;
                // Every node of this graph starts with an empty list, so getSecondaryGroup returns
                // a list for each of them.
                secondaryGroups.set(current, new NodeList2());
                self.advance();
                if (guard != null)
                    continue;
            }
            break;
        }

        EdgeIterator self4 = edges();
        outer: while (true) {
            boolean a = self4.valid();
            while (a) {
                // Walks the original edges that this graph's edge stands for; every edge of this
                // graph must have an edge group set for this lookup to succeed.
                EdgeIterator self3 = getEdgeGroup(self4.currentEdge()).newIterator();
                while (true) {
                    if (self3.valid()) {
                        Edge secondaryEdge = self3.currentEdge();
                        Node2 literal_array = secondaryEdge.source();
                        Node2 b = secondaryEdge.target();
                        a = visited.readBoolean(literal_array);
                        if (guard == null)
                            break;
                        // visited stops an original node that ends several represented edges from
                        // being added twice. Each node goes into the group of its own
                        // representative, so nodes touching no represented edge stay out of every
                        // secondary group.
                        if (a == false) {
                            getSecondaryGroup((Node2) representatives.read(literal_array)).add(literal_array);

                            visited.set(literal_array, true);
                        }
                        if (visited.readBoolean(b) == false) {
                            getSecondaryGroup((Node2) representatives.read(b)).add(b);
                            visited.set(b, true);
                        }
                        self3.advance();
                        if (guard != null)
                            continue;
                    }
                    self4.advance();
                    if (guard == null)
                        return;
                    continue outer;
                }
            }
            return;
        }
    }

    ElementSet getNodeEdges(Node2 node)
    {
        return (ElementSet)nodeEdges.read(node);
    }

    ElementSet getEdgeGroup(Edge edge)
    {
        return (ElementSet)edgeGroups.read(edge);
    }

    void setEdgeGroup(Edge edge, ElementSet group)
    {
        edgeGroups.set(edge, group);
    }

    /**
     * Partitions the supplied graph into node groups. The mode determines
     * which algorithm will be used.
     */
    public void partitionWithMode(byte mode)
    {
        this.mode = mode;
        int[] guard = Guard.getGuard();

        /*
         * Maps each node of the original graph to its representative.
         */
        this.representatives = graph.createNodeMap();
        done: {
            structural: {
                // MODE_COMPONENTS falls through to the code after the switch and MODE_STRUCTURAL
                // jumps to splitGroups. MODE_CUSTOM groups by the KEY reader, which must exist,
                // because groupByKey reads every node through it.
                switch (mode) {
                    case MODE_COMPONENTS:
                        break;
                    case MODE_STRUCTURAL:
                        break structural;
                    case MODE_CUSTOM:
                        applyNodeKeys(graph.getReader(KEY));
                        if (guard == null)
                            break;
                        break done;
                    default:
                        break done;
                }
                // Fills a temporary map on the original graph through Scoring.assignComponents and
                // groups the nodes by its values, then disposes the map once grouping has read it.
                NodeMap map = graph.createNodeMap();
                Scoring.assignComponents(graph, map);
                applyNodeKeys(map);

                graph.disposeNodeMap(map);
                if (guard != null)
                    break done;
            }
            splitGroups();
        }

        // The collector gets the representatives only after grouping has filled them.
        collector = new Bucket(graph, representatives);

        // Order matters here. linkEndpoints and collectPending read the edge groups set during
        // grouping, collectPending ends by reindexing the collector just made, and publishResult
        // picks the root from the finished groups.
        linkEndpoints();

        collectPending();
        assignGroupIds();
        publishResult();
    }

    /**
     * Partitions the graph using the node keys supplied in the given reader.
     */
    protected void applyNodeKeys(Reader reader)
    {
        // Used by the component and custom modes; structural mode builds its groups in splitGroups
        // instead.
        groupByKey(reader);
        finishGroups();
    }

    /**
     * Partitions the graph by <code>key</code> objects. Nodes will be placed in the same
     * group if their readers map onto the same objects (i.e equals() returns true).
     * Nodes without a key get a group of their own.
     */
    void groupByKey(Reader reader) {
        // Maps each distinct key to the node of this graph that represents its group; keys are
        // matched through equals and hashCode.
        Map<Object, Node2> keySet = new HashMap<Object, Node2>();
        int[] guard = Guard.getGuard();

        NodeIterator self = graph.nodes();
        while (self.valid()) {
            Node2 node = self.current2();
            Object key = reader.read(node);
            assigned: {
                // A node with a null key never enters keySet, so it gets a fresh group even when
                // other nodes also have null keys.
                if (key != null) {
                    if (!keySet.containsKey(key)) {
                        Node2 rep = createNode();
                        keySet.put(key, rep);
                        NodeList2 group = new NodeList2();
                        groupsByNode.set(rep, group);
                        group.add(node);
                        representatives.set(node, rep);
                        if (guard != null)
                            break assigned;
                    }

                    Node2 existingRep = keySet.get(key);
                    ((NodeList2) groupsByNode.read(existingRep)).add(node);
                    representatives.set(node, existingRep);
                    if (guard != null)
                        break assigned;
                }

                Node2 rep = createNode();
                NodeList2 group = new NodeList2();
                groupsByNode.set(rep, group);
                group.add(node);
                representatives.set(node, rep);
            }
            self.advance();
            if (guard == null)
                break;
        }

        // Second pass: each original edge between two different groups is folded into one edge of
        // this graph per ordered pair of representatives, found through edgeTo. Edges inside a
        // group are skipped here; assignGroupIds collects them later.
        EdgeIterator edges = graph.edges();

        while (edges.valid()) {
            Edge edge = edges.currentEdge();
            Node2 groupedI = (Node2) representatives.read(edge.source());
            Node2 groupedK = (Node2) representatives.read(edge.target());
            if (groupedI != groupedK) {
                // Example: a and b have key x and c has none. Edges a->c and b->c both map to one
                // edge X->C, whose edge group holds both edges (size 2).
                Edge existing = groupedI.edgeTo(groupedK);
                if (existing == null) {
                    existing = createEdge(groupedI, groupedK);
                    ElementSet group = new ElementSet();
                    group.add(edge);
                    setEdgeGroup(existing, group);
                    if (guard == null)
                        getEdgeGroup(existing).add(edge);
                } else
                    getEdgeGroup(existing).add(edge);
            }

            edges.advance();
            if (guard == null)
                break;
        }
    }

    /**
     * Weights the edges by the size of their groups and removes all edges that are
     * not part of a minimum spanning tree.
     */
    protected void finishGroups()
    {
        // Weights are kept on this graph only until the tree is computed, then disposed at the
        // end.
        EdgeMap edgeWeight = createEdgeMap();
        int[] guard = Guard.getGuard();

        EdgeIterator self_ = edges();
        ElementSet set2;
        while (true) {
            if (self_.valid()) {
                Edge current = self_.currentEdge();
                set2 = getEdgeGroup(current);
                if (guard == null)
                    break;
                int size = set2.size();
                // The weight 1/(size*size) makes edges that stand for many original edges cheap: 1
                // edge gives 1.0, 2 give 0.25 and 4 give 0.0625, so the minimum spanning tree
                // favours heavily used connections. groupByKey puts at least one edge in every
                // edge group it creates, so size is positive.
                double d = 1d / (size * size);

                edgeWeight.set(current, d);
                self_.advance();
                if (guard != null)
                    continue;
            }
            set2 = SpanningTree.minimumSpanningTree(this, edgeWeight);
            break;
        }

        ElementSet mst = set2;
        // Marks tree edges by edge index; the array is sized edgeCount(), so edge indices must lie
        // in 0..edgeCount()-1.
        boolean[] selected = new boolean[edgeCount()];
        remainingEdges = new ElementSet();
        EdgeIterator self3 = mst.newIterator();

        while (true) {
            if (self3.valid()) {
                selected[self3.currentEdge().index()] = true;
                self3.advance();
                if (guard == null)
                    break;
                if (guard != null)
                    continue;
            }
            self3 = edges();
            break;
        }

        // Every edge not marked as a tree edge is collected as left outside the tree.
        while (self3.valid()) {
            Edge edge = self3.currentEdge();
            if (guard == null)
                return;
            if (selected[edge.index()] == false) {
                remainingEdges.add(edge);
            }
            self3.advance();
            if (guard == null)
                break;
        }

        // The non-tree edges are handed to removeEdgeList of a NodeGroup built on this graph.
        merger = new NodeGroup(this);
        merger.removeEdgeList(remainingEdges);
        disposeEdgeMap(edgeWeight);
    }

    /**
     * Splits the graph into its blocks; every cut node and every block forms a group.
     */
    void splitGroups(){

        // isCut marks the cut nodes and edgeIds holds, for each original edge index, the number of
        // its block; countBlocksWith fills both and returns the block count.
        NodeMap isCut = graph.createNodeMap();
        int[] ids = new int[graph.edgeCount()];
        EdgeMap edgeIds = Factory.edgeInts(ids);

        int[] guard = Guard.getGuard();
        int blocks = Connectivity.countBlocksWith(graph, edgeIds, isCut);

        // groups[i] holds the original edges of block i.
        ElementSet[] groups = Connectivity.groupEdges(graph, edgeIds, blocks);

        // keySet maps each cut node or edgeless node to its own node in this graph; array_b marks
        // non-cut nodes already placed in a block group.
        Map<Node2, Node2> keySet = new HashMap<Node2, Node2>();
        boolean[] array_b = new boolean[graph.nodeCount()];

        // Every cut node and every node without edges forms a group of its own.
        NodeIterator array_self = graph.nodes();
        int n;
        while (true) {
            if (array_self.valid()) {
                Node2 array_node2 = array_self.current2();
                n = isCut.readBoolean(array_node2) ? 1 : 0;
                if (guard == null)
                    break;
                // Cut nodes get a one-node group because they belong to several blocks. Nodes
                // whose headCursor has no edge belong to no block and would otherwise get no
                // group.
                if (n != 0 || !array_node2.headCursor().valid())
                {
                    Node2 rep = createNode();
                    NodeList2 group = new NodeList2();
                    group.add(array_node2);
                    groupsByNode.set(rep, group);
                    keySet.put(array_node2, rep);
                    representatives.set(array_node2, rep);
                }
                array_self.advance();
                if (guard != null)
                    continue;
            }
            n = groups.length;
            break;
        }

        Node2[] comps = new Node2[n];

        int i = 0;
        while (true) {
            int current = i;
            components: while (true) {
                int size;
                if (current < groups.length) {
                    ElementSet comp = groups[i];
                    size = comp.size();
                    if (guard != null) {
                        single: {
                            // A single edge between two cut nodes links their groups directly.
                            if (size == 1) {
                                Edge edge = comp.first();
                                if ((isCut.readBoolean(edge.source())) && (isCut.readBoolean(edge.target())))
                                {
                                    // No block node is made in this case, so comps[i] stays null
                                    // and the linking loop below skips this block.
                                    Edge repEdge = createEdge(keySet.get(edge.source()), keySet.get(edge.target()));
                                    ElementSet e_comp = new ElementSet();
                                    e_comp.add(edge);

                                    setEdgeGroup(repEdge, e_comp);
                                    if (guard != null)
                                        break single;
                                }
                            }
                            // Otherwise the block gets its own node, holding each non-cut endpoint
                            // once; cut endpoints keep their own groups.
                            Node2 rep = createNode();
                            NodeList2 group = new NodeList2();

                            EdgeIterator target1 = comp.newIterator();
                            while (target1.valid()){
                                Edge edge1 = target1.currentEdge();

                                Node2 source = edge1.source();
                                current = array_b[source.getIndex()] ? 1 : 0;
                                if (guard == null)
                                    continue components;
                                // array_b stops a node shared by several edges of the block from
                                // being added twice.
                                if ((current == 0) && (!isCut.readBoolean(source))) {
                                    group.add(source);
                                    array_b[source.getIndex()] = true;
                                    representatives.set(source, rep);
                                }
                                Node2 target = edge1.target();
                                if ((array_b[target.getIndex()] == false) && (!isCut.readBoolean(target))) {
                                    group.add(target);
                                    array_b[target.getIndex()] = true;
                                    representatives.set(target, rep);
                                }
                                target1.advance();
                                if (guard == null)
                                    break;
                            }
                            groupsByNode.set(rep, group);
                            comps[i] = rep;
                        }
                        i ++;
                        if (guard != null)
                            break;
                        size = graph.edgeCount();
                    }
                } else {
                    size = graph.edgeCount();
                }

                // classes maps an original edge index to the set of its block and is sized by the
                // original edge count.
                ElementSet[] classes = new ElementSet[size];
                Node2[] endpoints = new Node2[2];

                int blockIndex = 0;
                while (true) {
                    int index = blockIndex;
                    groupLoop: while (true) {
                        if (index < groups.length) {
                            ElementSet comp = groups[blockIndex];
                            Node2 group = comps[blockIndex];
                            if (guard == null)
                                return;
                            // Blocks turned into a direct cut-to-cut edge have no node here and
                            // are skipped.
                            if (group != null) {
                                EdgeIterator target = comp.newIterator();
                                while (true) {
                                    if (target.valid()) {
                                        // Remember the block of each edge
                                        classes[target.currentEdge().index()] = comp;
                                        target.advance();
                                        if (guard != null) {
                                            if (guard != null)
                                                continue;
                                            target = comp.newIterator();
                                        }
                                    } else {
                                        target = comp.newIterator();
                                    }
                                    edgeLoop: while (true) {
                                        boolean flag = target.valid();
                                        endpointLoop: while (flag) {
                                            endpoints[0] = target.currentEdge().source();
                                            endpoints[1] = target.currentEdge().target();
                                            index = 0;
                                            if (guard == null)
                                                continue groupLoop;
                                            int j = index;
                                            while (true) {
                                                int side = j;
                                                sideLoop: while (true) {
                                                    if (side < 2) {
                                                        Node2 repCurrent = endpoints[j];
                                                        Node2 repGroup = keySet.get(repCurrent);
                                                        flag = isCut.readBoolean(repCurrent);
                                                        if (guard == null)
                                                            continue endpointLoop;
                                                        // A cut endpoint is linked to the block node only
                                                        // once; the edgeTo test skips it on later edges of
                                                        // the same block.
                                                        if (flag && repGroup.edgeTo(group) == null) {
                                                            ElementSet temp = new ElementSet();
                                                            EdgeIterator self = repCurrent.headCursor();
                                                            while (self.valid()) {
                                                                Edge edge = self.currentEdge();
                                                                side = isCut.readBoolean(edge.opposite(repCurrent)) ? 1 : 0;
                                                                if (guard == null)
                                                                    continue sideLoop;
                                                                // The link's edge group holds the cut node's edges
                                                                // inside this block whose other end is not a cut
                                                                // node, and it can be empty when all those
                                                                // neighbours are cut nodes. Example: in path a-b-c
                                                                // with b cut, blocks {a-b} and {b-c} become nodes P1
                                                                // {a} and P2 {c}, linked to b's node with edge
                                                                // groups {a-b} and {b-c}.
                                                                if (side == 0 && classes[edge.index()] == comp)
                                                                    temp.add(edge);
                                                                self.advance();
                                                                if (guard == null)
                                                                    break;
                                                            }

                                                            // Link the block to the cut node
                                                            Edge tempEdge = createEdge(group, repGroup);
                                                            setEdgeGroup(tempEdge, temp);
                                                        }
                                                        j ++;
                                                        if (guard != null)
                                                            break;
                                                    }
                                                    target.advance();
                                                    if (guard == null)
                                                        break endpointLoop;
                                                    continue edgeLoop;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    break;
                                }
                            }
                            blockIndex ++;
                            if (guard != null)
                                break;
                        }

                        // release the cut node map.
                        graph.disposeNodeMap(isCut);
                        return;
                    }
                }
            }
        }
    }

    /**
     * In structural mode, connects the nodes around each cut node by pending edges
     * of the original graph.
     */
    void collectPending()
    {
        int[] guard = Guard.getGuard();

        // Created in every mode, so removePendingEdges and finish work whatever the mode.
        pendingEdges = new HashMap<Object, Object>();
        if (mode == MODE_STRUCTURAL)
        {

            EdgeIterator structural = edges();
            while (structural.valid()) {
                Edge structedge = structural.currentEdge();
                chain: while (true) {
                    Edge prevEdge = structedge;

                    ElementSet group = getEdgeGroup(prevEdge);

                    if (guard == null) return;

                    // An edge that stands for one original edge, including a direct cut-to-cut
                    // link, needs no chain.
                    if (group.size() <= 1)
                        break;

                    EdgeIterator members = group.newIterator();
                    // Each group of more than one edge belongs to a block-to-cut edge made by
                    // splitGroups, whose target's group is the single cut node. Every member edge
                    // ends at that cut node, so opposite gives its other end.
                    Node2 cutNode = getGroup(prevEdge.target()).first();
                    Node2 previous = members.currentEdge().opposite(cutNode);
                    members.advance();
                    do {
                        if (!members.valid())
                            break;
                        Node2 next = members.currentEdge().opposite(cutNode);
                        // Consecutive neighbours are joined in the original graph when no edge
                        // already leads from one to the next. Example: neighbours x, y and z of
                        // cut node c give x->y and y->z, and only the newly created ones are
                        // recorded.
                        structedge = previous.edgeTo(next);
                        if (guard == null)
                            continue chain;
                        if (structedge == null) {
                            Edge nEdge = graph.createEdge(previous, next);
                            pendingEdges.put(nEdge, true);
                        }

                        previous = next;
                        members.advance();
                    } while (guard != null);
                    break;
                }

                structural.advance();
                if (guard == null)
                    break;
            }
        }
        // Runs in every mode and passes the representatives to the collector again, after any
        // edges have been added to the original graph.
        collector.reindex(representatives);
    }

    /**
     * Removes all the edges created by collectPending().
     */
    void removePendingEdges()
    {
        int[] guard = Guard.getGuard();
        EdgeIterator self = graph.edges();
        while (self.valid()) {
            // Only edges created by collectPending are removed; pendingEdges must exist, so
            // collectPending has to have run first.
            if (pendingEdges.containsKey(self.currentEdge()))
                graph.removeEdge(self.currentEdge());

            self.advance();
            if (guard == null)
                break;
        }
    }

    /**
     * Returns the largest (i.e. greatest number of elements) group in the specified
     * <code>map</code>.
     */
    ElementSet largestGroup(NodeMap nodeMap, ElementSet[] map)
    {
        ElementSet target = null;

        int[] guard = Guard.getGuard();
        // Starting at -1 lets an empty set win when it is the only one. The strict comparison
        // keeps the earliest of several equal-sized sets, and an empty array gives null.
        int currentMax = -1;

        int i = 0;
        while (i < map.length)
        {
            ElementSet group = map[i];
            if (guard == null) return group;

            if(group.size() > currentMax)
            {
                target = group;
                currentMax = group.size();
            }

            i++;
            if (guard == null) break;
        }

        return target;
    }

    /**
     * Removes the pending edges and releases the node maps of the original
     * <code>graph</code>.
     */
    void finish()
    {
        // Remove the pending edges.
        removePendingEdges();

        // representatives and visited were created on the original graph, so they are disposed
        // there and not on this graph.
        graph.disposeNodeMap(representatives);
        graph.disposeNodeMap(visited);
    }

    /**
     * Selects the node with the largest group as the root node of the graph.
     */
    protected void chooseRoot() {
        // maxSize starts at -1, so any group can win, even an empty one. The strict comparison
        // keeps the first of equal groups: sizes 2, 5, 5 pick the first 5. With no nodes, root
        // stays null.
        int maxSize = -1;
        Node2 best = null;
        int[] guard = Guard.getGuard();
        NodeIterator self = nodes();
        Node2 chosen;
        while (true) {
            if (self.valid()) {
                Node2 candidate = self.current2();
                chosen = candidate;
                if (guard == null)
                    break;
                if (getGroup(chosen).size() > maxSize) {
                    best = candidate;
                    maxSize = getGroup(candidate).size();
                }
                self.advance();
                if (guard != null)
                    continue;
            }
            chosen = best;
            break;
        }

        root = chosen;
    }

    public Node2 getRoot()
    {
        return root;
    }

    /**
     * Selects the root node and applies it to this graph.
     */
    void publishResult() {
            // The root must be chosen before applyRoot hands it to this graph.
            chooseRoot();
            Graphs.applyRoot(this, root);
    }

    public void clearResults()
    {
        // This and the next three methods delegate to the collector, which exists only after
        // partitionWithMode has run.
        collector.addAllNodes();
    }

    public void commitResults()
    {
        collector.clear();
    }

    public void markAdded(Node2 node)
    {
        collector.pruneFor(node);
    }

    public void markRemoved(Node2 node)
    {
        collector.removeAllFor(node);
    }

    public Node2 representativeOf(Node2 node)
    {
        // Maps an original node to the node of this graph whose group holds it; the value is null
        // for nodes that the selected mode did not group.
        return (Node2)representatives.read(node);
    }

}
