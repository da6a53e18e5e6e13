/*
 * Adapts a label binding for the layouter. For each request it builds a detached copy of the label
 * and its owner, sized to the bounds the layouter passes, and asks the label model for boxes,
 * positions or candidate overlays on that copy. wrapNode and wrapComposite build the copy,
 * createWrapper sizes it, and the public methods convert the model's results to and from layout
 * shapes through Mercator.
 */
package app.layout;

import app.binding.Binding;
import app.binding.Endpoint2;
import app.binding.ItemCollectionProvider;
import app.binding.LabelVisual;
import app.binding.Node2;
import app.binding.Path;
import app.binding.Segment;
import app.graph.labels.Appearance;
import app.graph.labels.FreePortLabelModel;
import app.graph.labels.LabelParameterProvider;
import app.graph.labels.LabelPlacer;
import app.graph.labels.NodeLayoutBuilder;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.OrientedRectUtils;
import app.geometry.SizeD;
import app.graph2.Guard;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Shape2;

import java.util.Iterator;

class LayoutAdapter implements DefaultElement {

    /**
     * The label being adapted; its owner, style and layout parameter's model feed every copy and
     * computation.
     */
    private final Binding context;
    private final Output converter;

    public LayoutAdapter(Binding target, Output converter) {
        this.context = target;
        this.converter = converter;
    }

    /**
     * Copies the owner into a new Path with its own Accumulator and puts an empty-text label on
     * it, placed by NodeLayoutBuilder.center, with the element's style and preferred size. An
     * Endpoint2 owner goes to wrapComposite instead; any other owner must be a Node2, or the cast
     * fails.
     */
    private LabelVisual wrapNode(Binding element)
    {
        ItemCollectionProvider target = element.getOwner();

        Endpoint2 edge;
        try {
            edge = target instanceof Endpoint2 ? (Endpoint2) target : null;
        } catch (IllegalArgumentException ex) {
            throw wrapException(ex);
        }

        try {
            if (null != edge)
                return this.wrapComposite(edge, element);
        } catch (IllegalArgumentException ex) {
            throw wrapException(ex);
        }

        Path model = new Path();
        model.setGraphModel(new Accumulator());

        LabelVisual wrapper = new LabelVisual(model, "", NodeLayoutBuilder.center);
        wrapper.setStyle(element.getStyle());
        wrapper.setLayout(element.getPreferredSize());

        model.setViewModel(((Node2) element.getOwner()).getNodeStyle());
        model.setValue(element.getOwner().getValue());

        return wrapper;
    }

    /**
     * Rebuilds a two-step owner chain: a Path copying the Endpoint2's own owner, a Segment on it
     * with the endpoint's location parameter, style and value, and a label on the segment at the
     * free port model's default position.
     */
    private LabelVisual wrapComposite(Endpoint2 edge, Binding context)
    {
        Path path = new Path();
        path.setGraphModel(new Accumulator());

        path.setViewModel(((Node2) edge.getOwner()).getNodeStyle());
        path.setValue(edge.getOwner().getValue());

        Segment model = new Segment(path, edge.getLocationParameter());
        model.setLayoutParameter(edge.getStyle());
        model.setValue(edge.getValue());

        LabelVisual wrapper = new LabelVisual(model, "", FreePortLabelModel.INSTANCE.createDefaultPosition());
        wrapper.setStyle(context.getStyle());
        wrapper.setLayout(context.getPreferredSize());
        return wrapper;
    }

    @Override
    public final Object create() {
        // The default position of the context's current label model; createValue falls back to it.
        return context.getLayoutParameter().getModel().createDefaultPosition();
    }

    /**
     * data must be an Appearance, otherwise IllegalArgumentException. Its own model computes the
     * box for a copy whose owner has the scheme's bounds and whose label has the given width and
     * height.
     */
    @Override
    public final Shape2 createNode(NodeSize size, NodeBounds scheme, Object data) {
        Appearance style;
        try {
            style = data instanceof Appearance ? (Appearance) data : null;
        } catch (IllegalArgumentException ex) {
            throw wrapException(ex);
        }

        if (null == style)
            throw new IllegalArgumentException("Wrong parameter type");

        LabelVisual wrapper  =this.createWrapper(scheme, size.getWidth(), size.getHeight());
        return Mercator.toLayoutStyle(style.getModel().computeBounds(wrapper, style));
    }

    /**
     * With no LabelPlacer in the label model's lookup, the model's default is returned instead of a value
     * built from the figure.
     */
    @Override
    public final Object createValue(Shape2 figure, NodeBounds bounds) {
        LabelPlacer factory = context.getLayoutParameter().getModel().lookup(LabelPlacer.class);
        if (null == factory)
            return create();

        // The placer gets a copy sized to the figure, the current model and the figure converted
        // back with Mercator.toPlatformStyle.
        return factory.placeLabel(createWrapper(bounds, figure.getWidth(), figure.getHeight()), context.getLayoutParameter().getModel(), Mercator.toPlatformStyle(figure));
    }

    /**
     * Same computation as createNode, but returns only the minimum corner of the axis-aligned
     * bounds that OrientedRectUtils gives for the computed box.
     */
    public final Point computePosition(NodeSize size, NodeBounds scheme, Object data)
    {
        Appearance label;
        try {
            label = data instanceof Appearance ? (Appearance) data : null;
        } catch (IllegalArgumentException ex) {
            throw wrapException(ex);
        }

        if (null == label)
            throw new IllegalArgumentException("Wrong parameter type");

        LabelVisual node = createWrapper(scheme, size.getWidth(), size.getHeight());
        Bounds bounds = OrientedRectUtils.getBounds(label.getModel().computeBounds(node, label));
        return new Point(bounds.minX, bounds.minY);
    }

    private LabelVisual createWrapper(NodeBounds scheme, double width, double height)
    {
        LabelVisual element = this.wrapNode(this.context);
        // The owner is the copied Path for a node label, or the Segment whose owner is that Path
        // for an endpoint label; either way the cast reaches the Path built by wrapNode.
        Path model = (element.getOwner() instanceof Node2) ? (Path) element.getOwner() : (Path) ((Endpoint2) element.getOwner()).getOwner();
        // The path's box must be an Accumulator; it takes the scheme's bounds while the wrapper
        // takes the given width and height.
        Geometry.setBounds((Accumulator) model.getPointView(), scheme.getX(), scheme.getY(), scheme.getWidth(), scheme.getHeight());
        element.setLayout(new SizeD(width, height));
        return element;
    }

    /**
     * Without a LabelParameterProvider the result is an empty guard; otherwise there is one overlay
     * per appearance, and null overlays are skipped.
     */
    @Override
    public final Guard createShape(EdgeRoute route, NodeBounds bounds) {
        Guard guard = new Guard();

        String out;
        String id = Graph.getKey();
        LabelParameterProvider overlay = context.getLayoutParameter().getModel().lookup(LabelParameterProvider.class);
        if (overlay == null)
            return guard;

        // The copy's label takes the size of the route's box, and every candidate appearance is
        // tried on this one copy.
        LabelVisual element = this.createWrapper(bounds, route.getBox().getWidth(), route.getBox().getHeight());
        Iterator iterator = overlay.getParameters(element, context.getLayoutParameter().getModel()).iterator();
        do {

            if (!iterator.hasNext())
                return guard;

            Appearance appearance = (Appearance) iterator.next();
            // Overwritten for each candidate, so the copy ends with the last appearance as its
            // layout parameter.
            element.setLayoutParameter(appearance);
            BaseOverlay item = new BaseOverlay(Mercator.toLayoutStyle(appearance.getModel().computeBounds(element, appearance)), appearance, route);

            try {
                if (item != null)
                    guard.add(item);
            } catch (IllegalArgumentException ex) {
                throw wrapException(ex);
            }

            out = id;

        } while (out != null);

        return guard;
    }

    @Override
    public final Binding getContext() {
        return context;
    }

    private static IllegalArgumentException wrapException(IllegalArgumentException e) {
        return e;
    }
}
