package app.graph.style.node;

import app.binding.LabelNode;
import app.binding.Lookup;
import app.util.Errors;
import app.view.Brush;
import app.view.EmptyRenderer;

import javax.annotation.Nonnull;

/**
 * A stripe style that draws a row or column of a table with a node style: the node style draws a
 * node that lies where the stripe lies.
 */
public class NodeStyleWrapper implements TableOptions, Cloneable {

    /**
     * One renderer for all wrappers; it holds no state and reads the node style from the options
     * it is given.
     */
    private static final StripeRenderer RENDERER = new StripeRenderer();

    private NodeStyle nodeStyle;

    /**
     * Draws the stripe as a box.
     */
    public NodeStyleWrapper() {
        // Each default wrapper gets its own box style.
        this(new BoxStyle());
    }

    public NodeStyleWrapper(@Nonnull NodeStyle nodeStyle) {
        setNodeStyle(nodeStyle);
    }

    /**
     * The node style that draws the stripe.
     */
    @Nonnull
    public final NodeStyle getNodeStyle() {
        return nodeStyle;
    }

    public final void setNodeStyle(@Nonnull NodeStyle value) {
        if (value == null) throw Errors.nullNamed("value");
        this.nodeStyle = value;
    }

    @Override
    @Nonnull
    public final NodeStyleProvider getNodeStyleProvider() {
        return RENDERER;
    }

    @Override
    public NodeStyleWrapper clone() {
        try {
            // Shallow copy: the clone shares the node style with this one.
            return (NodeStyleWrapper) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Hands the stripe to the wrapped node style as a node with the stripe's layout.
     */
    private static final class StripeRenderer implements NodeStyleProvider {

        /**
         * A new node is built on every call, with the stripe's insets as its graph model and the
         * style as its view model.
         */
        private static app.binding.Path nodeFor(LabelNode stripe, NodeStyle style) {
            app.binding.Path node = new app.binding.Path();
            node.setGraphModel(stripe.getInsets());
            node.setViewModel(style);
            return node;
        }

        @Override
        public Brush createGeometry(LabelNode stripe, TableOptions options) {
            // Options of any other type draw nothing instead of throwing.
            if (!(options instanceof NodeStyleWrapper)) {
                return EmptyRenderer.INSTANCE;
            }
            NodeStyle style = ((NodeStyleWrapper) options).getNodeStyle();
            return style.getViewState().createBrush(nodeFor(stripe, style), style);
        }

        @Override
        public Lookup createRenderable(LabelNode stripe, TableOptions options) {
            // Same rule as createGeometry: options of any other type give the empty lookup.
            if (!(options instanceof NodeStyleWrapper)) {
                return Lookup.EMPTY;
            }
            NodeStyle style = ((NodeStyleWrapper) options).getNodeStyle();
            return style.getViewState().createLookup(nodeFor(stripe, style), style);
        }
    }
}
