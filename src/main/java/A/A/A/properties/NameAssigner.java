/*
 * Assigns text ids to graphs, nodes, edges and ports and caches each one, so a repeated request
 * for the same object returns the same string. Ids are numbered from per-scope counters: the key
 * "G" counts top-level items, nested nodes count under their parent's id plus a colon, and ports
 * count per owner. A graph name comes from the enclosing node's name, and a node name can come
 * from a represented edge held in the view context. Because of this the naming methods call one
 * another recursively.
 */
package A.A.A.properties;

import app.properties.DefaultValue;
import app.binding.Bounds;
import app.binding.ControlFlags;
import app.binding.Component2;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GroupNodeEnlarger;
import app.binding.Node2;
import app.util.Holder;
import app.util.IntHolder;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

final class NameAssigner implements IdProvider {

    /**
     * Each id map is paired with a counter map. The id map caches names already given, and the
     * counter map holds the next number for each scope key.
     */
    private final Map<Node2, String> nodeIds = new HashMap();
    private final Map<String, Integer> nodeCounters = new HashMap();
    /**
     * Names for nodes that stand in for a represented edge, kept apart from nodeIds and keyed by
     * the edge.
     */
    private final Map<Component2, String> representedIds = new HashMap();
    private final Map<Component2, String> edgeIds = new HashMap();
    private final Map<String, Integer> edgeCounters = new HashMap();
    private final Map<Endpoint2, String> endpointIds = new HashMap();
    private final Map<Endpoint, Integer> endpointCounters = new HashMap();

    @Override
    public final String nameFor(ViewContext context, Graph graph) {
        // A graph stack of two or fewer entries counts as the top level and is named "G". A deeper
        // graph takes the name of the node at index 1 plus a colon, so node "n3" gives "n3:".
        if (context.getGraph().size() <= 2) {
            return "G";
        }
        Node2 node = (Node2) context.getGraph().getAt(1);
        String parentName = nameFor(context, node);
        return parentName + ":";
    }

    @Override
    public final String nameFor(ViewContext context, Node2 node) {
        String prefix;
        Holder<String> name = new Holder<>();
        int flag = DefaultValue.AttributeType.nextToggle();
        // When the view context carries a represented edge, the node is named after that edge and
        // the node caches are not used.
        Component2 representedEdge = context.lookupKey(WriterProperties.representedEdge);
        if (null == representedEdge) {
            // A node that already has a cached id returns it unchanged.
            MapUtils.lookup(this.nodeIds, node, name);
            if (null != name.value) {
                return name.value;
            }
            Graph graph = context.getContext();
            if (null != graph) {
                // Top-level nodes draw from the "G" counter: the first gets "n0", the next "n1".
                // The value stored back under "G" is one past the number just used.
                Node2 parent = graph.getParent(node);
                if (null == parent) {
                    IntHolder counter = new IntHolder();
                    MapUtils.lookupInt(this.nodeCounters, "G", counter);
                    String id = "n" + counter.value;
                    counter.value++;
                    this.nodeCounters.put("G", counter.value);
                    name.value = id;
                    if (flag != 0) {
                        this.nodeIds.put(node, name.value);
                        if (flag != 0) {
                            return name.value;
                        }
                    }
                }
                // Child nodes count under their parent's id plus a colon. With parent "n0" the
                // prefix is "n0:", and because the suffix also starts with a colon, the first
                // child becomes "n0::n0".
                prefix = nameFor(context, parent) + ":";
                IntHolder childCounter = new IntHolder();
                MapUtils.lookupInt(this.nodeCounters, prefix, childCounter);
                String suffix = ":n" + childCounter.value;
                childCounter.value++;
                this.nodeCounters.put(prefix, childCounter.value);
                name.value = prefix + suffix;
                if (flag != 0) {
                    this.nodeIds.put(node, name.value);
                    if (flag != 0) {
                        return name.value;
                    }
                }
            }
            // Used when getContext returns no graph. The node is numbered from the "G" counter
            // like a top-level node and cached.
            IntHolder rootCounter = new IntHolder();
            MapUtils.lookupInt(this.nodeCounters, "G", rootCounter);
            String rootId = "n" + rootCounter.value;
            rootCounter.value++;
            this.nodeCounters.put("G", rootCounter.value);
            name.value = rootId;
            this.nodeIds.put(node, name.value);
            if (flag != 0) {
                return name.value;
            }
        }
        // A represented-edge name is cached per edge and formed as "d:" plus the edge's own id, so
        // edge "e2" gives "d:e2".
        MapUtils.lookup(this.representedIds, representedEdge, name);
        if (null == name.value) {
            name.value = "d:" + nameFor(context, representedEdge);
            this.representedIds.put(representedEdge, name.value);
        }
        return name.value;
    }

    @Override
    public final String nameFor(ViewContext ctx, Component2 element) {
        String uri;
        Holder<String> name = new Holder<>();
        int flag = DefaultValue.AttributeType.nextToggle();
        // Each edge is named once and cached, and later calls return the same id.
        MapUtils.lookup(this.edgeIds, element, name);
        if (null == name.value) {
            Node2 tgt = ControlFlags.getTargetNode(element);
            Node2 src = ControlFlags.getSourceNode(element);
            // An edge with a missing source or target, or one named while a represented edge is in
            // context, is counted under "G".
            boolean dangling = src == null || tgt == null;
            boolean represented = ctx.lookupKey(WriterProperties.representedEdge) != null;
            if (!dangling && !represented) {
                GroupNodeEnlarger bnds = Bounds.wrap(ctx.getContext());
                Node2 ancestor = bnds.commonAncestor(new Node2[]{src, tgt});
                if (ancestor == null || flag != 0) {
                    uri = "G";
                } else {
                    uri = nameFor(ctx, ancestor) + ":";
                }
                if (flag == 0) {
                    uri = "G";
                }
            } else {
                uri = "G";
            }
            // The scope's counter is read, used in the id, and stored back incremented, so
            // successive edges in one scope get e0, e1 and so on.
            IntHolder counter = new IntHolder();
            MapUtils.lookupInt(this.edgeCounters, uri, counter);
            if (!"G".equals(uri) && flag != 0) {
                name.value = uri + ":e" + counter.value;
            } else {
                name.value = "e" + counter.value;
            }
            counter.value++;
            this.edgeCounters.put(uri, counter.value);
            this.edgeIds.put(element, name.value);
        }
        return name.value;
    }

    @Override
    public final String nameFor(ViewContext context, Endpoint2 endpoint) {
        // Ports are numbered per owning endpoint rather than globally. Two ports on one owner get
        // "p0" and "p1", and a port on another owner starts again at "p0".
        Endpoint key = endpoint.getOwner();
        Holder<String> name = new Holder<>();
        MapUtils.lookup(this.endpointIds, endpoint, name);
        if (null == name.value) {
            IntHolder counter = new IntHolder();
            MapUtils.lookupInt(this.endpointCounters, key, counter);
            name.value = "p" + counter.value;
            this.endpointCounters.put(key, ++counter.value);
            this.endpointIds.put(endpoint, name.value);
        }
        return name.value;
    }
}
