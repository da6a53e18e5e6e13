package A.A.A.properties;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.ItemCollectionProvider;
import app.binding.UndoStack;
import app.geometry.SizeD;
import app.graph.labeling.DefaultValues;
import app.graph.labels.Appearance;
import app.graph.style.node.FillStyle;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeView;

import java.util.List;

/**
 * Applies the folded view states that GraphML reads ({@link FolderNodeState},
 * {@link FoldingEdgeState}) to the view state of their item, after the style, layout, ports and
 * bends: the labels of the state, with the graph's label defaults where a label leaves them open.
 */
final class ViewStateSupport
{
    private ViewStateSupport()
    {
    }

    /** The node style of a read state that has none: the state's style stays unset (null). */
    static final class NodeDefaults
    {
        /**
         * A null style here means the state keeps no style of its own.
         */
        static final NodeStyle NONE = null;
    }

    /** The edge style of a read state that has none: the state's style stays unset (null). */
    static final class EdgeDefaults
    {
        static final FillStyle NONE = null;
    }

    /**
     * Adds the read labels to the view state of a collapsed node or a folded edge, with the graph's
     * label defaults of the owner where a label leaves them open.
     */
    static void applyLabels(UndoStack viewState, List<Binding> labels, Graph graph, ItemCollectionProvider owner)
    {
        for (Binding label : labels)
        {
            Appearance parameter = parameterOf(label, graph, owner);
            NodeView style = styleOf(label, graph, owner);
            Object tag = tagOf(label);
            // Labels are added in list order. Parameter, style and tag are resolved first because
            // measuring the size needs them.
            viewState.createAction(label.getName(), parameter, style, sizeOf(label, graph, owner, parameter, style, tag), tag);
        }
    }

    /** The label reader leaves {@link DefaultValues#CENTER_ALIGNMENT} for no layout parameter: the graph's default for the owner. */
    static Appearance parameterOf(Binding label, Graph graph, ItemCollectionProvider owner)
    {
        // The check is by reference against the reader's placeholder, so an equal but different
        // parameter is kept as given.
        return label.getLayoutParameter() == DefaultValues.CENTER_ALIGNMENT ? ControlFlags.getLabelModelOf(graph, owner) : label.getLayoutParameter();
    }

    /** The label reader leaves {@link DefaultValues#INSTANCE} for no style: the graph's default for the owner. */
    static NodeView styleOf(Binding label, Graph graph, ItemCollectionProvider owner)
    {
        return label.getStyle() == DefaultValues.INSTANCE ? ControlFlags.getLabelRealizer(graph, owner) : label.getStyle();
    }

    /** An unset tag is null. */
    static Object tagOf(Binding label)
    {
        // NOT_SET is also compared by reference. Any other value, null included, is used as the
        // tag.
        return label.getValue() != FilterResult.NOT_SET ? label.getValue() : null;
    }

    /** A negative (unset) size is the size the label's style measures. */
    static SizeD sizeOf(Binding label, Graph graph, ItemCollectionProvider owner, Appearance parameter, NodeView style, Object tag)
    {
        SizeD size = label.getPreferredSize();
        // Only a negative size is measured. A zero size is kept as it is.
        return size.isNegative() ? ControlFlags.addLabelWithSize(graph, owner, label.getName(), parameter, style, tag) : size;
    }
}
