package app.layout;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.PointSource;
import app.graph2.Reader;
import app.graph2.Shape2;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A layout graph copied from another graph, given by its structure (a PointSource) and its layout
 * (a NodeDataProvider). A layout runs on the copy; run() writes the copy's node bounds, edge
 * paths and label places back to the original. Data the copy does not hold itself is read from
 * the original, through the original elements.
 */
public class NodeCopier extends LayeredGraphImpl
{
    @Nonnull
    private final PointSource source;
    @Nonnull
    private final NodeDataProvider layout;
    /**
     * copies maps original to copy and originals maps copy to original; only link fills them, so
     * the two stay inverse.
     */
    private final Map<Object, Object> copies = new HashMap<>();
    private final Map<Object, Object> originals = new HashMap<>();

    /**
     * This stops prepare from copying a second time after the constructor has already copied.
     */
    private boolean copied;

    /** The node labels of the original graph that the node label copies were made from. */
    public final LabelOrigins edgeBindings = new LabelOrigins();
    /** The edge labels of the original graph that the edge label copies were made from. */
    public final LabelOrigins labelBindings = new LabelOrigins();

    /** The original label of each label copy. */
    public static final class LabelOrigins
    {
        private final Map<Object, Object> originals = new HashMap<>();

        /** The label of the original graph that the given label copy was made from, or null. */
        @Nullable
        public Object lookup(@Nullable Object copy)
        {
            return originals.get(copy);
        }
    }

    public NodeCopier(@Nonnull PointSource source, @Nonnull NodeDataProvider layout)
    {
        this(source, layout, true);
    }

    /**
     * With copyNow false, the copy is made by prepare, so that data bound to the source between
     * the two calls is in place when the copy is made.
     */
    public NodeCopier(@Nonnull PointSource source, @Nonnull NodeDataProvider layout, boolean copyNow)
    {
        this.source = source;
        this.layout = layout;
        if (copyNow)
        {
            copy();
        }
    }

    private void copy()
    {
        copied = true;
        // Nodes come first because each edge looks up the copies of its ends in copies.
        for (Object v : source.vertices())
        {
            Node2 node = createNode();
            link(v, node);
            NodeBounds b = layout.getBounds(v);
            setLocation(node, b.getX(), b.getY());
            setSize(node, b.getWidth(), b.getHeight());
            EdgeRoute[] labels = layout.getLabels(v);
            if (labels != null)
            {
                EdgeRoute[] own = new EdgeRoute[labels.length];
                for (int i = 0; i < labels.length; i++)
                {
                    NodeElementHolder label = new NodeElementHolder();
                    label.setElement(labels[i].getLabelPlacer());
                    label.setBox(new Shape2(labels[i].getBox()));
                    label.setValue(labels[i].getValue());
                    own[i] = label;
                    // Keyed by the new label, so lookup with a label copy gives its original
                    // label.
                    edgeBindings.originals.put(label, labels[i]);
                }
                setNodeLabels(node, own);
            }
        }
        for (Object e : source.edges())
        {
            // forward is the source end and backward the target end, as in sourceOf.
            Edge edge = createEdge((Node2) copies.get(source.forward(e)), (Node2) copies.get(source.backward(e)));
            link(e, edge);
            PointList from = layout.getPadding(e);
            // The points are appended to the new edge's point list after its end offsets are set.
            PointList to = getPointList(edge);
            to.setSourceOffset(from.getSourceOffset());
            to.setTargetOffset(from.getTargetOffset());
            for (int i = 0; i < from.getCount(); i++)
            {
                to.addPoint(from.getPoint(i).getX(), from.getPoint(i).getY());
            }
            SpanProvider[] labels = layout.getPorts(e);
            if (labels != null)
            {
                SpanProvider[] own = new SpanProvider[labels.length];
                for (int i = 0; i < labels.length; i++)
                {
                    LayoutSettings label = new LayoutSettings();
                    label.setLayoutConfig(labels[i].getStart());
                    label.setRoutingStyle(labels[i].getEnd());
                    label.setBox(new Shape2(labels[i].getBox()));
                    label.setValue(labels[i].getValue());
                    own[i] = label;
                    labelBindings.originals.put(label, labels[i]);
                }
                setEdgeLabels(edge, own);
            }
        }
    }

    /**
     * The structure of a layout graph seen as a PointSource: its nodes, its edges with their ends,
     * and its data.
     */
    @Nonnull
    public static PointSource sourceOf(@Nonnull final Graph graph)
    {
        return new PointSource()
        {
            @Override
            public Iterable<Object> vertices()
            {
                // A new list is built on each call, so a list already returned does not follow
                // later changes to the graph.
                java.util.List<Object> result = new java.util.ArrayList<>();
                for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance())
                {
                    result.add(it.current2());
                }
                return result;
            }

            @Override
            public Iterable<Object> edges()
            {
                java.util.List<Object> result = new java.util.ArrayList<>();
                for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance())
                {
                    result.add(it.currentEdge());
                }
                return result;
            }

            @Override
            public Object forward(Object edge)
            {
                return ((Edge) edge).getSource();
            }

            @Override
            public Object backward(Object edge)
            {
                return ((Edge) edge).getTarget();
            }

            @Override
            public Reader weightsFor(Object key)
            {
                return graph.getDataProvider(key);
            }

            @Override
            public Object[] allElements()
            {
                return graph.getDataProviderKeys();
            }
        };
    }

    private void link(Object original, Object copy)
    {
        copies.put(original, copy);
        originals.put(copy, original);
    }

    /** The structure of the original graph. */
    @Nonnull
    public PointSource getSource()
    {
        return source;
    }

    /** The layout of the original graph, which run() writes to. */
    @Nonnull
    public NodeDataProvider getCanvas()
    {
        return layout;
    }

    /**
     * The copy of an element of the original graph, or null.
     */
    @Nullable
    public Object getCopy(@Nullable Object original)
    {
        return copies.get(original);
    }

    /**
     * The element of the original graph that the given element of this graph copies, or null.
     */
    @Nullable
    public Object getOriginal(@Nullable Object copy)
    {
        return originals.get(copy);
    }

    /**
     * Data registered on this graph comes first; otherwise the original's data for the key is
     * read through the original elements.
     */
    @Override
    @Nullable
    public Reader getDataProvider(@Nullable Object key)
    {
        Reader own = super.getDataProvider(key);
        // Data registered on this copy wins. A null key never reaches the source.
        if (own != null || key == null)
        {
            return own;
        }
        final Reader theirs = source.weightsFor(key);
        if (theirs == null)
        {
            return null;
        }
        // Elements of this graph are turned into originals before the source reader sees them.
        return throughOriginals(theirs);
    }

    /** A reader of this graph's elements that reads the given reader at their originals. */
    private Reader throughOriginals(final Reader theirs)
    {
        return new DefaultReader()
        {
            @Override
            public Object read(Object element)
            {
                return theirs.read(toOriginal(element));
            }

            @Override
            public boolean readBoolean(Object element)
            {
                return theirs.readBoolean(toOriginal(element));
            }

            @Override
            public double readDouble(Object element)
            {
                return theirs.readDouble(toOriginal(element));
            }

            @Override
            public int readInt(Object element)
            {
                return theirs.readInt(toOriginal(element));
            }
        };
    }

    private Object toOriginal(Object element)
    {
        Object original = originals.get(element);
        // An element with no original is passed on as it is; for example, one added after copying.
        return original != null ? original : element;
    }

    /**
     * Makes the copy if it is not made yet, and binds the data of the given settings (an Output,
     * whose data keys are its elements) to this copy, read through the original elements.
     */
    public void prepare(@Nonnull PointSource settings)
    {
        // With copyNow false, this is where the copy is made, after data was bound to the source.
        if (!copied)
        {
            copy();
        }
        for (Object key : settings.allElements())
        {
            // Each of the settings' keys is bound on this copy and read at the original elements.
            addDataProvider(key, throughOriginals(settings.weightsFor(key)));
        }
    }

    /** Writes the layout of this graph to the original layout (same as run). */
    public void finishLayout()
    {
        run();
    }

    /**
     * Writes the original layout to the model graph, where the original is a model graph's
     * Output (a Runnable that does so); other originals take the layout in run already.
     */
    public void applyToGraph()
    {
        // Only a Runnable source writes to the model graph; for any other source this does
        // nothing.
        if (source instanceof Runnable)
        {
            ((Runnable) source).run();
        }
    }

    /**
     * Writes the layout of this graph back to the original graph.
     */
    public void run()
    {
        for (NodeIterator it = nodeIterator(); it.hasMore(); it.advance())
        {
            Node2 node = it.current2();
            Object original = originals.get(node);
            if (original == null)
            {
                // Elements added to this graph after copying have no original and are skipped.
                continue;
            }
            NodeBounds b = getNodeBounds(node);
            NodeBounds target = layout.getBounds(original);
            target.setSize(b.getWidth(), b.getHeight());
            // Setting the location last makes the final location equal b's, whatever setSize did
            // to the bounds.
            target.setLocation(b.getX(), b.getY());
            EdgeRoute[] own = getPorts(node);
            EdgeRoute[] theirs = layout.getLabels(original);
            // Labels are matched by index. Only the shorter length is written, and a null label
            // array on the original side writes none.
            for (int i = 0; theirs != null && i < Math.min(own.length, theirs.length); i++)
            {
                theirs[i].setValue(own[i].getValue());
                GraphUtils.setFrom(theirs[i].getBox(), own[i].getBox());
            }
        }
        for (EdgeIterator it = edgeIterator(); it.hasMore(); it.advance())
        {
            Edge edge = it.currentEdge();
            Object original = originals.get(edge);
            if (original == null)
            {
                continue;
            }
            PointList from = getPointList(edge);
            PointList to = layout.getPadding(original);
            to.setSourceOffset(from.getSourceOffset());
            to.setTargetOffset(from.getTargetOffset());
            // Cleared first so the new path replaces the old bends instead of being added to them.
            to.clear();
            for (int i = 0; i < from.getCount(); i++)
            {
                to.addPoint(from.getPoint(i).getX(), from.getPoint(i).getY());
            }
            SpanProvider[] own = getLabels(edge);
            SpanProvider[] theirs = layout.getPorts(original);
            // Edge labels are matched by index as well, up to the shorter of the two arrays.
            for (int i = 0; theirs != null && i < Math.min(own.length, theirs.length); i++)
            {
                theirs[i].setValue(own[i].getValue());
                GraphUtils.setFrom(theirs[i].getBox(), own[i].getBox());
            }
        }
    }
}
