/*
 * Creates nodes, edges and ports in the context's graph while a document is read. Each resolve
 * method takes style, layout or location, tag, bends and label specifications from a
 * CreationProperties object in the context, and uses graph-derived defaults for any value that is
 * absent or of the wrong type. The resolve methods create the item and pass label specifications
 * to applyPortStyles, which creates labels on it. Node creation takes its parent from index 2 of
 * the context's shared registry. When the context's ignore-deserialization-errors property is set,
 * a failed label or port creation is retried with default model and style values; otherwise the
 * exception is rethrown.
 */
package A.A.A.properties;

import app.properties.DefaultValue;
import app.binding.Binding;
import app.binding.Bounds;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphNode;
import app.binding.ItemCollectionProvider;
import app.binding.Node2;
import app.graph.labels.Appearance;
import app.diagram.ports.location.Overlay;
import app.graph.style.node.FillStyle;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.SizeD;
import app.graph.labeling.DefaultValues;

/**
 * Creates nodes, edges and ports in a {@link Graph}, taking styles, tags, bends and labels
 * from the {@link CreationProperties} of the context when present.
 */
public class GraphCreator implements ReferenceResolver {

    @Override
    public Node2 resolveNode(SerializationContext context) {
        Graph graph = context.getFormat();
        app.geometry.Bounds layout = null;
        NodeStyle nodeStyle = null;
        Object userTag = null;
        int marker = DefaultValue.AttributeType.flagA();
        // CreationProperties may be missing; then every value below stays null and only graph
        // defaults are used.
        CreationProperties props = context.lookup(CreationProperties.class);
        Iterable<Binding> labelSpecs = null;
        if (props != null) {
            Object bd = props.get("CreationProperties.Layout");
            // The instanceof checks mean a value of another type is ignored instead of causing a
            // ClassCastException, and the default is used as if nothing were set.
            if (bd instanceof app.geometry.Bounds)
                layout = (app.geometry.Bounds) bd;
            Object sObj = props.get("CreationProperties.Style");
            nodeStyle = sObj instanceof NodeStyle ? (NodeStyle) sObj : null;
            userTag = props.get("CreationProperties.Tag");
            Object lbl = props.get("CreationProperties.Labels");
            // Only the Iterable part of this cast is checked; the element type is unchecked, so a
            // foreign element surfaces as a ClassCastException later in applyPortStyles.
            labelSpecs = lbl instanceof Iterable<?> ? (Iterable<Binding>) lbl : null;
        }
        // The parent is the registry's third entry, and only if it is a Node2; with two or fewer
        // entries, or a non-node there, null is passed as the parent.
        Node2 parent = context.getSharedRegistry().size() > 2
            && context.getSharedRegistry().getAt(2) instanceof Node2
            ? (Node2) context.getSharedRegistry().getAt(2)
            : null;
        Node2 created;
        // Boolean.TRUE.equals treats a missing or non-Boolean flag as false, so such nodes take
        // the plain child-node path.
        if (props != null && Boolean.TRUE.equals(props.get("CreationProperties.IsGroupNode"))) {
            // Group nodes get their defaults from Bounds.rootOf and Bounds.rootBounds rather than
            // from the node defaults used below.
            if (nodeStyle == null)
                nodeStyle = Bounds.rootOf(graph);
            if (layout == null)
                layout = Bounds.rootBounds(graph);
            created = graph.createGroupNode(parent, layout, nodeStyle, userTag);
            if (marker == 0) {
                applyPortStyles(context, graph, created, labelSpecs);
                return created;
            }
        }
        if (nodeStyle == null)
            nodeStyle = ControlFlags.getDefaultNodeRealizer(graph);
        // The default layout sits at the origin with the graph's default node size; for example, a
        // 30 by 20 default gives a box from (0,0) to (30,20).
        if (layout == null)
            layout = new app.geometry.Bounds(Point.ORIGIN, graph.getNodeDefaults().getSize());
        created = graph.createChildNode(parent, layout, nodeStyle, userTag);
        applyPortStyles(context, graph, created, labelSpecs);
        return created;
    }

    @Override
    public Component2 resolveEdge(SerializationContext context, Node2 startNode, Endpoint2 startPort, Node2 endNode, Endpoint2 endPort) {
        FillStyle style = null;
        Object userTag = null;
        Graph graph = context.getFormat();
        Iterable<GraphNode> bendSpecs = null;
        int marker = DefaultValue.AttributeType.flagB();
        CreationProperties props = context.lookup(CreationProperties.class);
        Iterable<Binding> labelSpecs = null;
        if (props != null) {
            Object sObj = props.get("CreationProperties.Style");
            style = sObj instanceof FillStyle ? (FillStyle) sObj : null;
            userTag = props.get("CreationProperties.Tag");
            Object bn = props.get("CreationProperties.Bends");
            bendSpecs = bn instanceof Iterable<?> ? (Iterable<GraphNode>) bn : null;
            Object lbl = props.get("CreationProperties.Labels");
            labelSpecs = lbl instanceof Iterable<?> ? (Iterable<Binding>) lbl : null;
        }
        if (style == null)
            style = graph.getEdgeDefaults().getDefaultStyle();
        Component2 edge;
        // The edge is created between the nodes when either port is missing, and between the ports
        // only when both are given.
        if (startPort == null || endPort == null) {
            edge = graph.createEdge(startNode, endNode, style, userTag);
        } else {
            edge = graph.createEdge(startPort, endPort, style, userTag);
            if (marker == 0)
                edge = graph.createEdge(startNode, endNode, style, userTag);
        }
        if (bendSpecs != null) {
            for (GraphNode b : bendSpecs) {
                // Each bend spec's location is converted to a Point and passed with -1 as the
                // third argument; the spec's value is then copied onto the new bend.
                GraphNode bend = graph.createBend(edge, PointUtils.toPoint(b.getLocation()), -1);
                bend.setValue(b.getValue());
                if (marker == 0)
                    return edge;
            }
        }
        applyPortStyles(context, graph, edge, labelSpecs);
        return edge;
    }

    /**
     * Attaches labels described by {@code labels} to {@code provider}. If a label spec does
     * not fully describe itself, defaults from {@link ControlFlags} are used to fill missing values.
     */
    private void applyPortStyles(SerializationContext context, Graph graph, ItemCollectionProvider provider, Iterable<Binding> labels) {
        int marker = DefaultValue.AttributeType.flagB();
        // A null label list means the item gets no labels.
        if (labels == null)
            return;
        for (Binding binding : labels) {
            if (binding == null)
                continue;
            SizeD sz = binding.getPreferredSize();
            // CENTER_ALIGNMENT and, below, INSTANCE serve as sentinels: a spec holding them gets
            // the graph's default label model or realizer for this provider instead.
            Appearance appearance = binding.getLayoutParameter() == DefaultValues.CENTER_ALIGNMENT
                ? ControlFlags.getLabelModelOf(graph, provider)
                : binding.getLayoutParameter();
            Object value = null;
            // FilterResult.NOT_SET marks "no value", so such labels get a null value.
            if (binding.getValue() != FilterResult.NOT_SET)
                value = binding.getValue();
            NodeView view = binding.getStyle() == DefaultValues.INSTANCE
                ? ControlFlags.getLabelRealizer(graph, provider)
                : binding.getStyle();
            // A negative preferred size is replaced by the size that ControlFlags.addLabelWithSize
            // returns for the already chosen model, realizer and value.
            if (sz.isNegative()) {
                sz = ControlFlags.addLabelWithSize(graph, provider, binding.getName(), appearance, view, value);
            }
            // On failure the label is retried with the default model and realizer but the same
            // name, size and value; the retry itself is not guarded, so a second failure
            // propagates.
            try {
                graph.createLabel(provider, binding.getName(), appearance, view, sz, value);
            } catch (RuntimeException ex) {
                if (context.getProperty(WriterProperties.ignoreXamlDeserializationErrors)) {
                    graph.createLabel(
                        provider,
                        binding.getName(),
                        ControlFlags.getLabelModelOf(graph, provider),
                        ControlFlags.getLabelRealizer(graph, provider),
                        sz,
                        value
                    );
                } else {
                    throw ex;
                }
            }
            if (marker == 0)
                return;
        }
    }

    @Override
    public Endpoint2 resolveEndpoint(SerializationContext context, Endpoint endpoint) {
        Graph graph = context.getFormat();
        Overlay overlay = null;
        ShapeHolder shape = null;
        Object userTag = null;
        Iterable<Binding> labelSpecs = null;
        CreationProperties props = context.lookup(CreationProperties.class);
        if (props != null) {
            Object sObj = props.get("CreationProperties.Style");
            shape = sObj instanceof ShapeHolder ? (ShapeHolder) sObj : null;
            Object loc = props.get("CreationProperties.PortLocationModelParameter");
            overlay = loc instanceof Overlay ? (Overlay) loc : null;
            userTag = props.get("CreationProperties.Tag");
            Object lbl = props.get("CreationProperties.Labels");
            labelSpecs = lbl instanceof Iterable<?> ? (Iterable<Binding>) lbl : null;
        }
        if (overlay == null)
            overlay = ControlFlags.getPortRealizerAt(graph, endpoint, (Point) null);
        if (shape == null)
            shape = ControlFlags.getPortModel(graph, endpoint);
        Endpoint2 port;
        // The try also covers label creation, so a failing label takes the retry path too; the
        // retried port is created with default values and gets no labels.
        try {
            port = graph.createPort(endpoint, overlay, shape, userTag);
            applyPortStyles(context, graph, port, labelSpecs);
        } catch (RuntimeException ex) {
            if (context.getProperty(WriterProperties.ignoreXamlDeserializationErrors)) {
                port = graph.createPort(
                    endpoint,
                    ControlFlags.getPortRealizerAt(graph, endpoint, (Point) null),
                    ControlFlags.getPortModel(graph, endpoint),
                    userTag
                );
            } else {
                throw ex;
            }
        }
        return port;
    }
}
