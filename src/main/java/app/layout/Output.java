package app.layout;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphNode;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.geometry.OrientedRect;
import app.geometry.PointView;
import app.graph.labels.Appearance;
import app.graph2.Key;
import app.graph2.Point;
import app.graph2.PointSource;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.graph2.Shape2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The settings of one layout run on a model graph: the graph, the options the layout executor
 * passes on, and the data that the layout data classes bind for the run (for each key, a map from
 * model items to values), which the layout reads through getReader.
 * <p>
 * It is also the layout graph's view of the model graph: its structure (nodes, and the edges that
 * join two nodes) as a PointSource, and its layout (node bounds, edge paths with their port
 * offsets from the node centers, label boxes and label parameters) as a NodeDataProvider. The
 * layout is read from the model on first access and held in getLayout(); a NodeCopier writes a layout
 * result into it, and applyToGraph writes it to the model graph.
 */
public class Output implements PointSource, Runnable
{
    /**
     * The key of the preferred placement of each edge label (a PathValue by model label): the
     * edge label copies take it as their preferred placement.
     */
    @Nonnull
    public static final Key<PathValue> LABELS_KEY = new Key<PathValue>(PathValue.class, Output.class, "EdgeLabelPreferredPlacementDpKey");

    /** The settings of a run with no graph and no data. */
    @Nonnull
    public static final Output DEFAULT = new Output();

    @Nullable
    private Graph graph;
    private boolean cancellable;
    private boolean deterministic;
    private boolean twoPhase;
    private boolean labelsVisible;
    private boolean deferred;
    @Nullable
    private CapacityMap<?, ?> labelTypes;
    @Nullable
    private LengthenPolicy repaintPolicy;
    @Nullable
    private Object resultHandle;
    /**
     * Keys are model items. The layout maps below are filled on first read, and run writes back
     * only items that have an entry.
     */
    private final Map<Object, KeyValueAccess<Object, Object>> data = new HashMap<>();
    private final Map<Object, app.layout.Rectangle2> nodeLayouts = new HashMap<>();
    private final Map<Object, NodeQueue> edgeLayouts = new HashMap<>();
    private final Map<Object, EdgeRoute[]> nodeLabels = new HashMap<>();
    private final Map<Object, SpanProvider[]> edgeLabels = new HashMap<>();
    private final Layout layout = new Layout();

    @Nullable
    public Graph getGraph()
    {
        return graph;
    }

    public void setGraph(@Nullable Graph graph)
    {
        this.graph = graph;
    }

    /**
     * Binds the values of the store to the key for this run; a later binding for the same key
     * replaces it.
     */
    @SuppressWarnings("unchecked")
    public void bind(@Nonnull Object key, @Nonnull KeyValueAccess<?, ?> store)
    {
        // Values are read back as Object.
        data.put(key, (KeyValueAccess<Object, Object>) store);
    }

    /** Same as bind. */
    public void put(@Nonnull Object key, @Nonnull KeyValueAccess<?, ?> store)
    {
        bind(key, store);
    }

    /**
     * A reader of the values bound to the key, or null when nothing is bound to it.
     */
    @Nullable
    public Reader getReader(@Nullable Object key)
    {
        final KeyValueAccess<Object, Object> store = data.get(key);
        if (store == null)
        {
            return null;
        }
        // A new reader is made on each call. A reader already handed out keeps the store that was
        // bound when it was made.
        return new EdgeSet<>(Object.class, store);
    }

    /** The keys that data is bound to. */
    @Nonnull
    public Object[] getKeys()
    {
        return data.keySet().toArray();
    }

    /** Whether the layout result is applied later rather than right away. */
    public boolean isDeferred()
    {
        return deferred;
    }

    public void setDeferred(boolean deferred)
    {
        this.deferred = deferred;
    }

    public boolean isCancellable()
    {
        return cancellable;
    }

    public void setCancellable(boolean cancellable)
    {
        this.cancellable = cancellable;
    }

    public boolean isDeterministic()
    {
        return deterministic;
    }

    public void setDeterministic(boolean deterministic)
    {
        this.deterministic = deterministic;
    }

    public boolean isTwoPhase()
    {
        return twoPhase;
    }

    public void setTwoPhase(boolean twoPhase)
    {
        this.twoPhase = twoPhase;
    }

    public boolean isLabelsVisible()
    {
        return labelsVisible;
    }

    public void setLabelsVisible(boolean labelsVisible)
    {
        this.labelsVisible = labelsVisible;
    }

    @Nullable
    public CapacityMap<?, ?> getLabelTypes()
    {
        return labelTypes;
    }

    public void setLabelTypes(@Nullable CapacityMap<?, ?> labelTypes)
    {
        this.labelTypes = labelTypes;
    }

    @Nullable
    public LengthenPolicy getRepaintPolicy()
    {
        return repaintPolicy;
    }

    public void setRepaintPolicy(@Nullable LengthenPolicy repaintPolicy)
    {
        this.repaintPolicy = repaintPolicy;
    }

    @Nullable
    public Object getResultHandle()
    {
        return resultHandle;
    }

    public void setResultHandle(@Nullable Object resultHandle)
    {
        this.resultHandle = resultHandle;
    }

    /** A copy of the model graph to lay out, filled from this adapter at once. */
    @Nonnull
    public NodeCopier build()
    {
        // The copier gets the shared layout, so its results are written into the maps that run
        // applies.
        return new NodeCopier(this, layout, true);
    }

    @Override
    @Nonnull
    public Iterable<Object> vertices()
    {
        List<Object> result = new ArrayList<>();
        // The graph must be set before the structure is read, or this throws a
        // NullPointerException.
        for (Node2 node : graph.getNodes())
        {
            result.add(node);
        }
        return result;
    }

    /** The edges between two nodes; edges that end at another edge are not in the layout graph. */
    @Override
    @Nonnull
    public Iterable<Object> edges()
    {
        List<Object> result = new ArrayList<>();
        for (Component2 edge : graph.getEdges())
        {
            if (ControlFlags.getSourceNode(edge) != null && ControlFlags.getTargetNode(edge) != null)
            {
                result.add(edge);
            }
        }
        return result;
    }

    @Override
    public Object forward(Object edge)
    {
        // The source node is forward and the target node is backward; edges() ensures neither is
        // null.
        return ControlFlags.getSourceNode((Component2) edge);
    }

    @Override
    public Object backward(Object edge)
    {
        return ControlFlags.getTargetNode((Component2) edge);
    }

    @Override
    @Nullable
    public Reader weightsFor(@Nonnull Object key)
    {
        return getReader(key);
    }

    @Override
    @Nonnull
    public Object[] allElements()
    {
        return getKeys();
    }

    /** The layout of the model graph as held for a layout run (see the class comment). */
    @Nonnull
    public NodeDataProvider getLayout()
    {
        return layout;
    }

    private final class Layout implements NodeDataProvider
    {
        /** The bounds of a node, or of a port as a point (zero size at its location). */
        @Override
        public NodeBounds getBounds(Object item)
        {
            // Records are cached, so later reads return the same object and changes to it are kept
            // for run.
            app.layout.Rectangle2 record = nodeLayouts.get(item);
            if (record == null)
            {
                record = new app.layout.Rectangle2();
                // A port gets zero size at its location.
                if (item instanceof Endpoint2)
                {
                    app.geometry.Point location = ((Endpoint2) item).getLocation();
                    record.setLocation(location.getX(), location.getY());
                }
                else
                {
                    PointView view = ((Node2) item).getPointView();
                    record.setLocation(view.getX(), view.getY());
                    record.setSize(view.getWidth(), view.getHeight());
                }
                nodeLayouts.put(item, record);
            }
            return record;
        }

        /** The path of an edge: its bends and its port offsets from the centers of its end nodes. */
        @Override
        public PointList getPadding(Object item)
        {
            NodeQueue record = edgeLayouts.get(item);
            if (record == null)
            {
                Component2 edge = (Component2) item;
                record = new NodeQueue();
                // The head is the source end and the tail the target end; run applies them in the
                // same pairing.
                record.setSourceOffset(offset(edge.getHead()));
                record.setTargetOffset(offset(edge.getTail()));
                for (GraphNode bend : edge.getChildren())
                {
                    record.addPoint(bend.getLocation().getX(), bend.getLocation().getY());
                }
                edgeLayouts.put(item, record);
            }
            return record;
        }

        private Point offset(Endpoint2 port)
        {
            app.geometry.Point location = port.getLocation();
            // Ports not owned by a node get offset (0, 0), and applyPort leaves them untouched.
            if (!(port.getOwner() instanceof Node2))
            {
                return new Point(0, 0);
            }
            NodeBounds bounds = getBounds(port.getOwner());
            // For example, a port at (110, 50) on a node at (100, 40) of size 40 x 20, whose
            // center is (120, 50), gets offset (-10, 0).
            return new Point(location.getX() - bounds.getX() - bounds.getWidth() / 2, location.getY() - bounds.getY() - bounds.getHeight() / 2);
        }

        /** The labels of a node: box and label parameter of each, in the node's label order. */
        @Override
        public EdgeRoute[] getLabels(Object node)
        {
            EdgeRoute[] labels = nodeLabels.get(node);
            if (labels == null)
            {
                List<EdgeRoute> result = new ArrayList<>();
                for (Binding label : ((Node2) node).getItems())
                {
                    NodeElementHolder holder = new EdgeBinding(label);
                    holder.setElement(new LayoutAdapter(label, Output.this));
                    holder.setBox(boxOf(label));
                    holder.setValue(label.getLayoutParameter());
                    result.add(holder);
                }
                labels = result.toArray(new EdgeRoute[0]);
                nodeLabels.put(node, labels);
            }
            return labels;
        }

        /** The labels of an edge: box and label parameter of each, in the edge's label order. */
        @Override
        public SpanProvider[] getPorts(Object edge)
        {
            SpanProvider[] labels = edgeLabels.get(edge);
            if (labels == null)
            {
                List<SpanProvider> result = new ArrayList<>();
                // The placement reader is fetched once per edge. Labels without a PathValue keep
                // the default routing style.
                Reader placements = getReader(LABELS_KEY);
                for (Binding label : ((Component2) edge).getItems())
                {
                    LayoutSettings holder = new LabelBinding(label);
                    holder.setBox(boxOf(label));
                    holder.setValue(label.getLayoutParameter());
                    // The instanceof check also rejects a null value.
                    if (placements != null && placements.read(label) instanceof PathValue)
                    {
                        holder.setRoutingStyle((PathValue) placements.read(label));
                    }
                    result.add(holder);
                }
                labels = result.toArray(new SpanProvider[0]);
                edgeLabels.put(edge, labels);
            }
            return labels;
        }

        private Shape2 boxOf(Binding label)
        {
            OrientedRect box = label.getExtent();
            return new Shape2(box.getAnchorX(), box.getAnchorY(), box.getWidth(), box.getHeight(), box.getCos(), box.getSin());
        }

        /** The bounding box of the nodes, or null when the graph has none. */
        @Override
        public Rectangle2 getGraph()
        {
            Rectangle2 result = null;
            for (Object node : vertices())
            {
                NodeBounds b = getBounds(node);
                if (result == null)
                {
                    result = new Rectangle2(b.getX(), b.getY(), b.getWidth(), b.getHeight());
                }
                else
                {
                    // This widens the box to the union of itself and the node's bounds.
                    result.setFromCorners(Math.min(result.originX, b.getX()), Math.min(result.originY, b.getY()),
                            Math.max(result.originX + result.width, b.getX() + b.getWidth()), Math.max(result.originY + result.height, b.getY() + b.getHeight()));
                }
            }
            return result;
        }
    }

    /**
     * Writes the layout held here to the model graph: node bounds, then the bends and ports of the
     * edges, then the label parameters that changed. Items whose layout was never read stay as
     * they are.
     */
    @Override
    public void run()
    {
        // Only node entries are written back; port records kept in the same map are skipped.
        for (Map.Entry<Object, app.layout.Rectangle2> entry : nodeLayouts.entrySet())
        {
            if (entry.getKey() instanceof Node2)
            {
                app.layout.Rectangle2 b = entry.getValue();
                graph.setNodeLayout((Node2) entry.getKey(), new app.geometry.Bounds(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
            }
        }
        for (Map.Entry<Object, NodeQueue> entry : edgeLayouts.entrySet())
        {
            Component2 edge = (Component2) entry.getKey();
            NodeQueue path = entry.getValue();
            // The children are copied first, because removing bends would change the collection
            // being iterated.
            for (GraphNode bend : new ArrayList<>(toList(edge.getChildren())))
            {
                graph.removeItem(bend);
            }
            // All old bends are removed and new ones created from the path, so bend objects are
            // not kept across a run.
            for (int i = 0; i < path.getCount(); i++)
            {
                graph.createBend(edge, new app.geometry.Point(path.getPoint(i).getX(), path.getPoint(i).getY()));
            }
            // Ports are placed from the held node bounds, the same ones written back above, so the
            // offsets refer to the new node centers.
            applyPort(edge.getHead(), path.getSourceOffset());
            applyPort(edge.getTail(), path.getTargetOffset());
        }
        for (Map.Entry<Object, EdgeRoute[]> entry : nodeLabels.entrySet())
        {
            applyLabels(((Node2) entry.getKey()).getItems(), entry.getValue());
        }
        for (Map.Entry<Object, SpanProvider[]> entry : edgeLabels.entrySet())
        {
            applyLabels(((Component2) entry.getKey()).getItems(), entry.getValue());
        }
    }

    private static <T> List<T> toList(Iterable<T> items)
    {
        List<T> result = new ArrayList<>();
        for (T item : items)
        {
            result.add(item);
        }
        return result;
    }

    private void applyPort(Endpoint2 port, Point offset)
    {
        if (!(port.getOwner() instanceof Node2))
        {
            return;
        }
        NodeBounds bounds = layout.getBounds(port.getOwner());
        app.geometry.Point location = new app.geometry.Point(bounds.getX() + bounds.getWidth() / 2 + offset.getX(), bounds.getY() + bounds.getHeight() / 2 + offset.getY());
        // The model changes only when the port moved beyond 1e-9. The closest parameter found may
        // not reach the location exactly.
        if (!location.isNear(port.getLocation(), 1e-9))
        {
            graph.setPortLocationModelParameter(port, port.getLocationParameter().getModel().findClosestParameter(port.getOwner(), location));
        }
    }

    private void applyLabels(Iterable<Binding> labels, LabelState[] layouts)
    {
        // Layouts are matched to labels by position, so the model's label order must be the same
        // as when it was read. Labels past the end of layouts are left alone.
        int i = 0;
        for (Binding label : toList(labels))
        {
            // Only Appearance values that are not the label's current parameter object are
            // written.
            if (i < layouts.length && layouts[i].getValue() instanceof Appearance && layouts[i].getValue() != label.getLayoutParameter())
            {
                graph.setLabelAppearance(label, (Appearance) layouts[i].getValue());
            }
            i++;
        }
    }

    /** The layout of a node label, bound to the model label it was read from. */
    public static final class EdgeBinding extends NodeElementHolder
    {
        @Nonnull
        private final Binding item;

        EdgeBinding(@Nonnull Binding item)
        {
            this.item = item;
        }

        /** The model label. */
        @Nonnull
        public Binding getItem()
        {
            return item;
        }
    }

    /** The layout of an edge label, bound to the model label it was read from. */
    public static final class LabelBinding extends LayoutSettings
    {
        @Nonnull
        private final Binding item;

        LabelBinding(@Nonnull Binding item)
        {
            this.item = item;
        }

        /** The model label. */
        @Nonnull
        public Binding getItem()
        {
            return item;
        }
    }
}
