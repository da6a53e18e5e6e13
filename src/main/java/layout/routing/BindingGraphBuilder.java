/*
 * Gathers key-list bindings from a layout graph's nodes and sorts the keys with TabularGroupSorter
 * against a constraint graph. It then matches them into a shared constraint store through
 * GraphBuilderUtil and keeps the store's created, removed and changed nodes so they can be undone.
 * build must run first, because it fills the fields that getBindings, apply and release read.
 * apply checks each integrated-component row against the constraints and the store's edges, and
 * sets the row's third slot to false when the pairing conflicts. release restores the constraint
 * graph, puts removed nodes and edges back, removes created nodes and clears the fields.
 */
package layout.routing;

import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.EntryStore;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// package-private — тот же пакет
class BindingGraphBuilder {
    /**
     * Per-key lists of EdgeAnnotation constraints, read by indexIntegratedEntries and hasKind;
     * created in build and set to null in release.
     */
    private AttributeMap constraintGraph;
    /**
     * Constraint store from GraphBuilderUtil.getStore; when it is null, build skips the matching
     * and release and applyOverrides skip their store work.
     */
    private Graph graph;
    /**
     * Nodes the matching created; release removes each one from the store and clears its head/tail
     * state.
     */
    private NodeList2 keysToRemove;
    /**
     * Nodes the matching took out; release reinserts them in order, pairing the i-th node with the
     * i-th entry of orderedKeys.
     */
    private NodeList2 keysToAdd;
    /**
     * Keys kept parallel to keysToAdd, used to register each reinserted node again in the
     * id-to-node map.
     */
    private ArrayList orderedKeys;
    private ElementSet keysToDelete;
    /**
     * Sorted key order from TabularGroupSorter.sortNodes, handed back to
     * TabularGroupSorter.restore in release.
     */
    private ArrayList sortedKeys;
    /**
     * Hosts whose binding carried a key list; release removes their keys from the id-to-node map
     * and restores the constraint graph only when this list is non-empty.
     */
    private NodeList2 visitedKeys;
    /**
     * One list per host, filled by putBinding with isIntegral false; a later binding for the same
     * host replaces the earlier one.
     */
    private NodeMap singleBindings;
    /**
     * Lists for integrated-component members; repeated bindings for one member are merged rather
     * than replaced.
     */
    private NodeMap multiBindings;
    private static final byte NONE = 0;
    private static final byte FORWARD = 1;
    private static final byte REVERSE = 2;
    private static final byte BACKWARD = -1;

    /**
     * A non-null entry in singleBindings wins, and multiBindings is consulted only otherwise; when
     * neither map was ever created the result is null.
     */
    NodeList2 getBindings(Node2 v) {
        Object res;
        if (this.singleBindings != null && (res = this.singleBindings.read(v)) != null) {
            return (NodeList2)res;
        }
        if (this.multiBindings != null) {
            return (NodeList2)this.multiBindings.read(v);
        }
        return null;
    }

    void build(app.layout.Graph srcG, Reader linkageMap, boolean useStored) {
        boolean brk = LayoutFlags.isSet();
        Reader legacyLinkMap = srcG.getProperty(app.layout.FilterMode.nodeIdKey);
        boolean tabularGroup = srcG.getProperty(LayoutConstants.FIRST_FLAG_KEY) != null;
        boolean allowForward = srcG.getProperty(LayoutConstants.SECOND_FLAG_KEY) != null;
        this.constraintGraph = TabularGroupSorter.create(srcG);
        this.graph = GraphBuilderUtil.getStore(srcG);
        this.visitedKeys = new NodeList2();
        // Capacity is the node count plus slack, because hosts with key lists add one entry per
        // key instead of one per node.
        ArrayList allBound = new ArrayList(srcG.nodeCount() + 10);
        HashMap nodeKeyMap = new HashMap();
        NodeIterator it = srcG.nodeCursor();
        while (it.hasMore()) {
            Node2 host = it.current2();
            // The key is the node's id from the legacy id map when one is present, otherwise the
            // node itself.
            Object linkKey = resolveKey(host, legacyLinkMap);
            Object binding = linkageMap.read(host);
            if (brk) break;
            // A binding counts as a key list only when it is an Object[] whose slot 0 is an
            // ArrayList; for example, host A with id "a" and keys [k1, k2] adds k1 and k2 to
            // allBound, maps both to "a" in nodeKeyMap, and never adds "a" itself.
            if (binding instanceof Object[] && ((Object[])binding)[0] instanceof ArrayList) {
                this.visitedKeys.add(host);
                if (tabularGroup || allowForward) {
                    this.putBinding(host, (Object[])binding, false);
                }
                ArrayList keysList = (ArrayList)((Object[])binding)[0];
                int i = 0;
                while (i < keysList.size()) {
                    Object k = keysList.get(i);
                    nodeKeyMap.put(k, linkKey);
                    allBound.add(k);
                    ++i;
                }
            } else {
                // Hosts without a key list take part in sorting and matching under their own key.
                allBound.add(linkKey);
            }
            it.advance();
        }
        // Sorting runs before component members are appended below, so keys added in the component
        // loop reach only the matching, not the sorter.
        this.sortedKeys = TabularGroupSorter.sortNodes(allBound, this.constraintGraph, nodeKeyMap);
        Reader compInfo = getIntegratedComponentsInfo(srcG);
        if (compInfo != null) {
            // Each row holds the member node in slot 0 and, in slot 1, the node whose binding is
            // read from linkageMap.
            Object[][] compData = (Object[][])compInfo.read(srcG);
            if (compData != null && compData.length > 0) {
                for (int i = 0; i < compData.length; ++i) {
                    if (compData[i] != null && compData[i][0] != null) {
                        Node2 memberKey = (Node2)compData[i][0];
                        Object memberElemKey = resolveKey(memberKey, legacyLinkMap);
                        Object binding = linkageMap.read(compData[i][1]);
                        if (binding instanceof Object[]) {
                            if (tabularGroup || allowForward) {
                                // Passing true sends member bindings into multiBindings, where
                                // they are merged per member.
                                this.putBinding(memberKey, (Object[])binding, true);
                            }
                            // Member keys join the matching only when a store exists and useStored
                            // is false.
                            if (this.graph != null && !useStored && ((Object[])binding)[0] instanceof ArrayList) {
                                ArrayList keysList = (ArrayList)((Object[])binding)[0];
                                int i2 = 0;
                                while (i2 < keysList.size()) {
                                    nodeKeyMap.put(keysList.get(i2), memberElemKey);
                                    ++i2;
                                }
                                allBound.addAll(keysList);
                            }
                        }
                    }
                    if (brk) break;
                }
            }
        }
        if (this.graph != null) {
            // When the matching returns null, the undo fields keep their earlier values and
            // release has nothing new to undo.
            GraphBuilderUtil.NodeMappingState mapping = GraphBuilderUtil.buildMatching(this.graph, allBound, nodeKeyMap);
            if (mapping != null) {
                this.keysToRemove = mapping.createdNodes;
                this.keysToDelete = mapping.removedEdges;
                this.keysToAdd = mapping.removedNodes;
                this.orderedKeys = mapping.changedNodes;
            }
        }
    }

    /**
     * Bindings whose slot 1 is not a NodeList2 are ignored, so slot 1 is the list that getBindings
     * later returns.
     */
    private void putBinding(Node2 src_flag, Object[] compData, boolean isIntegral) {
        boolean br = LayoutFlags.isSet();
        if (!(compData[1] instanceof NodeList2)) return;
        if (isIntegral) {
            if (this.multiBindings == null) {
                this.multiBindings = Factory.createSourceReadable();
            }
            // Merging builds a new list with the new entries first and the stored ones after, so
            // existing [x] plus new [y] gives [y, x]; the stored list object itself is not
            // changed.
            if (this.multiBindings.read(src_flag) != null) {
                NodeList2 combined = new NodeList2((NodeList2)compData[1]);
                combined.addAll((NodeList2)this.multiBindings.read(src_flag));
                this.multiBindings.set(src_flag, combined);
            } else {
                this.multiBindings.set(src_flag, compData[1]);
            }
        } else {
            if (this.singleBindings == null) {
                this.singleBindings = Factory.createSourceReadable();
            }
            this.singleBindings.set(src_flag, compData[1]);
        }
    }

    /**
     * The constraint graph is restored first, then visited keys are dropped from the id-to-node
     * map. After that the nodes that the matching took out are put back with their edges, and
     * finally the nodes it created are removed with their head/tail state cleared.
     */
    void release() {
        boolean br = LayoutFlags.isSet();
        // The constraint graph is restored only if build saw at least one host with a key list.
        if (!this.visitedKeys.isEmpty() && this.constraintGraph != null) {
            TabularGroupSorter.restore(this.constraintGraph, this.sortedKeys);
        }
        this.constraintGraph = null;
        if (this.graph != null) {
            // The id-to-node map is read from the store's own property with the store as argument.
            Map keyToNode = (Map)this.graph.getProperty(SequenceConstraintKeys.ID2NODE_DP_KEY).read(this.graph);
            if (!this.visitedKeys.isEmpty()) {
                NodeIterator it = this.visitedKeys.iterator4();
                while (it.hasMore()) {
                    if (this.graph != null) {
                        // Each key is resolved with the id map of the node's own graph, matching
                        // how build resolved it.
                        Object lk = resolveKey(it.current2(), it.current2().getGraph().getProperty(app.layout.FilterMode.nodeIdKey));
                        keyToNode.remove(lk);
                    }
                    it.advance();
                    if (br) break;
                }
            }
            // All undo of the matching is guarded by keysToRemove, which is set together with the
            // other lists when the matching returned a result.
            if (this.keysToRemove != null) {
                if (this.keysToAdd != null) {
                    int i = 0;
                    NodeIterator it = this.keysToAdd.iterator4();
                    while (it.hasMore()) {
                        Node2 w = it.current2();
                        this.graph.reinsertNode(w);
                        // The counter keeps reinserted nodes aligned with orderedKeys, so both
                        // lists must have the same order and length.
                        keyToNode.put(this.orderedKeys.get(i), w);
                        it.advance();
                        ++i;
                        if (br) break;
                    }
                    this.keysToAdd = null;
                }
                if (this.keysToDelete != null) {
                    EdgeIterator it = this.keysToDelete.newIterator();
                    while (it.hasMore()) {
                        this.graph.reinsertEdge(it.currentEdge());
                        it.advance();
                        if (br) break;
                    }
                    this.keysToDelete = null;
                }
                NodeMap state = (NodeMap)this.graph.getProperty(SequenceConstraintKeys.HEAD_TAIL_DP_KEY);
                NodeIterator it = this.keysToRemove.iterator4();
                while (it.hasMore()) {
                    Node2 w = it.current2();
                    this.graph.removeNode(w);
                    // Clearing the head/tail entry keeps removed nodes from leaving state behind
                    // in the store's map.
                    state.set(w, null);
                    it.advance();
                    if (br) break;
                }
            }
        }
        this.graph = null;
    }

    /**
     * A null id falls back to the node itself, so every node yields a non-null key.
     */
    private static Object resolveKey(Node2 node, Reader idMap) {
        if (idMap != null && idMap.read(node) != null) {
            return idMap.read(node);
        }
        return node;
    }

    /**
     * For each node that the probe resolves and that has no anchor entry yet, stores a two-element
     * array of its group's first and last index; this runs only when the anchor map is an
     * EntryStore and the probe is ready or component info exists.
     */
    void addEdges(app.layout.Graph targetG, Probe rs, boolean isFinal) {
        boolean stop = LayoutFlags.isAborted();
        Reader provider = getIntegratedComponentsInfo(targetG);
        Reader anchorMap = targetG.getProperty(Anchor.mirrorMaskKey);
        if (rs.isReady() || provider != null) {
            if (anchorMap instanceof EntryStore) {
                EntryStore target = (EntryStore)anchorMap;
                NodeIterator it = targetG.nodeCursor();
                while (it.hasMore()) {
                    Node2 node = rs.resolveTarget(it.current2());
                    if (node != null && anchorMap.read(node) == null) {
                        GroupInfo info = rs.getEntry(node);
                        int[] pos = new int[]{info.first.getIndex(), info.last.getIndex()};
                        target.set(node, pos);
                    }
                    it.advance();
                    if (!stop) break;
                }
            }
        }
    }

    /**
     * Only the final pass with component info does work; indexIntegratedEntries runs before
     * applyOverrides, and both can set a row's slot 2 to false.
     */
    void apply(app.layout.Graph targetG, boolean isFinal) {
        Reader provider = getIntegratedComponentsInfo(targetG);
        if (provider != null && isFinal) {
            this.indexIntegratedEntries(targetG, provider);
            this.applyOverrides(targetG, provider);
        }
    }

    private static Reader getIntegratedComponentsInfo(app.layout.Graph targetG) {
        return targetG.getProperty("SubcomponentStage.IntegratedComponentsInfoDpKey");
    }

    /**
     * Rows whose placement in slot 4 is ALWAYS_INTEGRATED are left out, and the rest are indexed
     * by the resolved key of their slot 1 node.
     */
    private void indexIntegratedEntries(app.layout.Graph targetG, Reader provider) {
        boolean br = LayoutFlags.isSet();
        if (this.constraintGraph == null) {
            return;
        }
        Object[][] portData = (Object[][])provider.read(targetG);
        if (portData == null || portData.length == 0) {
            return;
        }
        Reader idMap = targetG.getProperty(app.layout.FilterMode.nodeIdKey);
        HashMap portGroupMap = new HashMap(portData.length);
        for (int n = 0; n < portData.length; ++n) {
            Object[] portGroup = portData[n];
            if (br) break;
            boolean isValid = portGroup != null && portGroup[0] != null;
            // Placement codes are compared after narrowing both sides to byte.
            boolean isDisconnected = isValid && (byte)((LayoutOptions)portGroup[4]).getPlacement().getCode() == (byte)PlacementPolicy.ALWAYS_INTEGRATED.getCode();
            if (isValid && !isDisconnected) {
                portGroupMap.put(resolveKey((Node2)portGroup[1], idMap), portGroup);
            }
        }
        if (portGroupMap.size() == 0) {
            return;
        }
        // The resolved keys of all target nodes are collected first, then each key's constraint
        // list is scanned.
        ArrayList allElements = new ArrayList(targetG.nodeCount());
        NodeIterator it = targetG.nodeCursor();
        while (it.hasMore()) {
            allElements.add(resolveKey(it.current2(), idMap));
            if (br) break;
            it.advance();
        }
        for (int i = 0; i < allElements.size(); ++i) {
            Object key = allElements.get(i);
            List conList = (List)this.constraintGraph.read(key);
            if (conList == null) {
                continue;
            }
            boolean skip = portGroupMap.containsKey(key);
            Iterator conIt = conList.iterator();
            while (conIt.hasNext()) {
                EdgeAnnotation con = (EdgeAnnotation)conIt.next();
                Object otherElement = con.getAttachedObject();
                byte constraintKind = con.getKind();
                boolean otherSkip = portGroupMap.containsKey(otherElement);
                // A constraint is examined only when at least one endpoint is an indexed slot-1
                // key, and constraints from a key to itself are skipped.
                if (!skip && !otherSkip || key.equals(otherElement)) continue;
                // For kinds 1 and -1 with exactly one indexed endpoint, the row of that endpoint
                // is cleared when the other endpoint is the row's slot-0 key; with row [p, q] and
                // a constraint from q to p, the row of q is cleared.
                if (constraintKind == 1 || constraintKind == -1) {
                    if (skip ^ otherSkip) {
                        Object ph = skip ? otherElement : key;
                        Object[] row = skip ? (Object[])portGroupMap.get(key) : (Object[])portGroupMap.get(otherElement);
                        if (ph.equals(resolveKey((Node2)row[0], idMap))) {
                            row[2] = false;
                        }
                    }
                } else if (constraintKind == 2 || constraintKind == -2) {
                    // For kinds 2 and -2 only the current key's row is checked, and it is cleared
                    // unless it is already false or its slot-0 node has a constraint of the same
                    // kind.
                    Object[] el = (Object[])portGroupMap.get(key);
                    if (el != null && !Boolean.FALSE.equals(el[2]) && !this.hasKind(constraintKind, (Node2)el[0], idMap)) {
                        el[2] = false;
                    }
                }
                if (br) break;
            }
            if (br) break;
        }
    }

    /**
     * Scans the constraints of the node's resolved key and returns true at the first one with
     * exactly the given kind; a missing list gives false.
     */
    private boolean hasKind(byte kind, Node2 phNode, Reader idMap) {
        boolean br = LayoutFlags.isSet();
        Object key = resolveKey(phNode, idMap);
        List list = (List)this.constraintGraph.read(key);
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                EdgeAnnotation c = (EdgeAnnotation)it.next();
                byte encountered = c.getKind();
                if (br) {
                    return (kind & 1) != 0;
                }
                if (kind == encountered) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Work is done only when there are rows, a store, and both the id-to-node and head/tail maps.
     */
    private void applyOverrides(app.layout.Graph targetG, Reader provider) {
        boolean abort = LayoutFlags.isAborted();
        Object[][] portData = (Object[][])provider.read(targetG);
        if (portData == null || portData.length <= 0) {
            return;
        }
        if (this.graph == null) {
            return;
        }
        Reader idMap = targetG.getProperty(app.layout.FilterMode.nodeIdKey);
        Map stash = (Map)this.graph.getProperty(SequenceConstraintKeys.ID2NODE_DP_KEY).read(targetG);
        NodeMap nodeState = (NodeMap)this.graph.getProperty(SequenceConstraintKeys.HEAD_TAIL_DP_KEY);
        if (stash == null || nodeState == null) {
            return;
        }
        int i = 0;
        while (i < portData.length) {
            Object[] portGroup = portData[i];
            boolean isValid = portGroup != null && portGroup[0] != null;
            boolean isDisconnected = isValid && (byte)((LayoutOptions)portGroup[4]).getPlacement().getCode() == (byte)PlacementPolicy.ALWAYS_INTEGRATED.getCode();
            if (isValid && !isDisconnected) {
                checkOrder: {
                    // Either store node can be null when its key was never matched, and
                    // compareNodes then returns 0.
                    Node2 beginEl = (Node2)stash.get(resolveKey((Node2)portGroup[0], idMap));
                    Node2 endEl = (Node2)stash.get(resolveKey((Node2)portGroup[1], idMap));
                    // both ends are known but belong to different groups
                    if (endEl != null && nodeState.read(endEl) != null && beginEl != null
                            && nodeState.read(endEl) != nodeState.read(beginEl)) {
                        portGroup[2] = false;
                        if (abort) break checkOrder;
                    }
                    // Edges in both directions always reject the row.
                    byte order = compareNodes(this.graph, beginEl, endEl);
                    if (order == -1) {
                        portGroup[2] = false;
                        if (abort) break checkOrder;
                    }
                    // Slot 3 must hold a non-null Boolean; when it is true an edge begin to end
                    // rejects the row, and when it is false an edge end to begin does, so order 1
                    // with true gives false while order 2 with true keeps it.
                    boolean orderFlag = (Boolean)portGroup[3];
                    if (order == 1 && orderFlag) {
                        portGroup[2] = false;
                        if (abort) break checkOrder;
                    }
                    if (order == 2 && !orderFlag) {
                        portGroup[2] = false;
                    }
                }
            }
            ++i;
            if (!abort) break;
        }
    }

    // -1: edges in both directions, 1: an edge node1 -> node2, 2: an edge node2 -> node1, 0: none
    private static byte compareNodes(Graph graph, Node2 node1, Node2 node2) {
        boolean br = LayoutFlags.isAborted();
        // Null nodes give 0 before the graph check, so unmatched keys never raise the exception.
        if (node1 == null || node2 == null) {
            return 0;
        }
        // Both nodes must belong to the given store; otherwise an IllegalArgumentException is
        // thrown.
        if (node1.getGraph() == graph && node2.getGraph() == graph) {
            boolean backwardReached = false;
            // Incoming edges of node1 are scanned for one whose source is node2, stopping at the
            // first hit.
            EdgeIterator it = node1.backwardCursorFrom((Edge)null);
            while (it.hasMore()) {
                if (it.currentEdge().getSource() == node2) {
                    backwardReached = true;
                    break;
                }
                it.advance();
            }
            boolean forwardReached = false;
            // Outgoing edges of node1 are scanned for one whose target is node2; the two results
            // together choose the return code.
            it = node1.forwardCursorFrom((Edge)null);
            while (it.hasMore()) {
                if (it.currentEdge().getTarget() == node2) {
                    forwardReached = true;
                    break;
                }
                it.advance();
            }
            if (forwardReached && backwardReached) {
                return -1;
            }
            if (forwardReached) {
                return 1;
            }
            if (backwardReached) {
                return 2;
            }
            return 0;
        }
        throw new IllegalArgumentException("Both nodes must have representative in constraintGraph");
    }
}
