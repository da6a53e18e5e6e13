package layout.routing;

import app.graph2.Accessors;
import app.graph2.Edge;
import app.graph2.Reader;
import app.graph2.TypeKey;
import app.layout.Block;
import app.layout.ContextConfig;
import app.layout.Graph;
import app.layout.LabelStyle;
import app.layout.PathValue;
import app.layout.StackLayout;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The placement strategy of the label runs ({@link ItemRun}) of a layout: the margin a run keeps
 * at both ends, the spacing between the labels of a run, the reader of the labels of a node, and
 * the orientation support that the graph holds while its layout is oriented.
 */
class RenderState {

    /** The key under which the graph holds the orientation support of the label runs. */
    static final TypeKey<Object> BLOCK_LIST_KEY = new TypeKey<>(
            Object.class, RenderState.class, "HierarchicLayouter", "LabelRunOrientationDpKey");

    private final double margin;
    private final double spacing;
    private final Reader reader;

    /**
     * A strategy whose labels are read by the reader (a list of label boxes for a node, null for a
     * node without labels). When the graph holds an orientation, the graph is given the
     * orientation support that turns the labels of the runs to their side and back.
     */
    RenderState(@Nonnull Graph graph, double margin, double spacing, @Nullable Reader reader) {
        this.margin = margin;
        this.spacing = spacing;
        this.reader = reader;
        if (graph.getReader(StackLayout.ORIENTATION_KEY) != null && getBlockList(graph) == null) {
            graph.setReader(BLOCK_LIST_KEY, Accessors.constant(new Block()));
        }
    }

    /** The orientation support that the graph holds; null when the graph holds none. */
    @Nullable
    static Block getBlockList(@Nonnull Graph graph) {
        final Reader reader = graph.getReader(BLOCK_LIST_KEY);
        final Object value = reader != null ? reader.read(graph) : null;
        return value instanceof Block ? (Block) value : null;
    }

    /**
     * Turns the places along the edge of a label's descriptor round where the layering reversed
     * the edge that the run lies on (its edge data tells so): near and far count from the source
     * of the edge as the user gave it.
     */
    static void adjust(@Nonnull PathValue descriptor, @Nonnull Edge edge, @Nonnull Lookup lookup) {
        final EdgeLayout data = lookup.lookupAttr(edge);
        if (data == null || !data.isReversed() || descriptor.isNear() == descriptor.isFar()) {
            return;
        }
        final int along = descriptor.getQuadrant().getValue()
                & ~(LabelStyle.NEAR.getValue() | LabelStyle.FAR.getValue());
        descriptor.setQuadrant(LabelStyle.fromCode(along
                | (descriptor.isNear() ? LabelStyle.FAR.getValue() : LabelStyle.NEAR.getValue())));
    }

    double getMargin() {
        return margin;
    }

    double getSpacing() {
        return spacing;
    }

    Reader getReader() {
        return reader;
    }

    /**
     * Hands the label its place: the orientation support turns the label from the side it was
     * measured on back into the drawing's orientation.
     */
    void place(@Nonnull Graph graph, @Nonnull ContextConfig label) {
        final Block support = getBlockList(graph);
        if (support != null) {
            support.restoreLabel(graph, label);
        }
    }
}
