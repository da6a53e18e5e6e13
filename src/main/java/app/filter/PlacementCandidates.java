/*
 * Builds candidate positions for a node label, each wrapped in a BaseOverlay that holds a shape, a
 * value and the label. A label model that cannot represent arbitrary positions supplies its own
 * candidates. For a model that can, or for no model, positions are laid out in a grid around the
 * node bounds, and the count depends on graph size. When another model is given, its candidates
 * are mapped back into the label's own model through a value round trip. supportsPlacement decides
 * between the two strategies by round-tripping preset shapes.
 */
package app.filter;

import app.graph2.Cursor2;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Shape2;
import app.layout.BaseOverlay;
import app.layout.NodeBounds;
import app.layout.Graph;
import app.layout.LineShape;
import app.layout.NodeElementHolder;
import app.layout.ElementFactory;
import app.layout.EdgeRoute;
import app.layout.Rectangle2;

class PlacementCandidates {
    private PlacementCandidates() { }

    /**
     * Fixed node bounds used only for the round-trip checks in supportsPlacement.
     */
    private static final NodeBounds defaultBox = new Rectangle2(0.0, 0.0, 30.0, 30.0);

    /**
     * Sample shapes used to test whether a label model reproduces arbitrary positions.
     */
    private static final Shape2[] presetShapes = {
            new Shape2(15.0, 5.0, 30.0, 10.0, 1.0, 0.0),
            new Shape2(-15.0, -15.0, 100.0, 30.0, 0.5, 0.5),
            new Shape2(50.0, 90.0, 40.0, 15.0, 0.0, -1.0)
    };


    /**
     * Collects candidate positions for a node label: only the current one,
     * the candidates of another model mapped back to the label's own model,
     * or the candidates of the label's own model.
     */
    static final Guard collectCandidates(Graph graph, Node2 node,
                                            EdgeRoute label,
                                            ElementFactory model,
                                            boolean currentOnly) {
        Guard result = new Guard();

        NodeBounds box = graph.getNodeBounds(node);

        var labelPlacer = label.getLabelPlacer();

        // A missing value is created from the placer only when a placer exists. Otherwise the
        // value stays null.
        Object labelValue = label.getValue() == null && labelPlacer != null ? labelPlacer.create() : label.getValue();

        Shape2 lShape = labelPlacer == null ? label.getBox() :
                labelPlacer.createNode(label.getBox().getSize(), box, labelValue);


        if (currentOnly) {
            result.add(new BaseOverlay(lShape, labelValue, label, false));
            return result;
        }

        if (model != null && model != labelPlacer) {

            // Expresses the label's current shape in the other model, so that model's candidate
            // search starts from the label's present position.
            Object labelValueFl = model.createValue(lShape, box);

            Guard hVal = collectWithProvider(graph, node, createCandidate(label.getBox(), model, labelValueFl), model);

            Cursor2 weakPartitionCursor = hVal.cursor();

            while (weakPartitionCursor.hasMore()) {
                BaseOverlay weakCand = (BaseOverlay) weakPartitionCursor.current();
                // Each candidate is snapped back into the label's own placer.
                result.add(relocateItem(weakCand, label, labelPlacer, box));
                weakPartitionCursor.advance();
            }
            return result;
        }

        result.addAll(collectWithProvider(graph, node, label, labelPlacer));

        return result;
    }

    /**
     * Uses default strategy based on a grid.
     */
    private static Guard collectDefaultCandidates(
            Graph graph, Node2 node, EdgeRoute label) {
        return collectGridCandidates(graph, node, label, 4);
    }

    /**
     * Uses the model's own candidates unless the model supports arbitrary
     * placement; then falls back to the grid strategy.
     */
    private static Guard collectWithProvider(Graph graph, Node2 node,
                                                EdgeRoute label,
                                                ElementFactory model) {

        NodeBounds box = graph.getNodeBounds(node);
        // A null model always takes the grid path.
        if (model != null && !supportsPlacement(model)) {
        
            return model.createShape(label, box);

        } else {

            return collectDefaultCandidates(graph, node, label);
        }
    }

    /**
     * Places candidates along the left and right sides, then along the top
     * and bottom of the node bounds.
     */

    private static Guard collectGridCandidates(
            Graph graph, Node2 node,
            EdgeRoute label,
            double padding) {
        Guard result = new Guard();
        Shape2 baseShape = label.getBox();
        NodeSize size = label.getBox().getSize();
        ElementFactory lp = label.getLabelPlacer();

        NodeBounds box = graph.getNodeBounds(node);

        Rect bounds = graph.getBounds(node);

        int maxLayouts = maxCandidates(graph);
        // Uses at least 3 rows even after the cap, since maxCandidates never goes below 5. This
        // keeps the divisor stepsX - 1 at 2 or more.
        int stepsX = (int) Math.max(3, bounds.height / size.height);
        stepsX = Math.min(stepsX, maxLayouts);
        // Spreads the label tops from the node's minY to maxY minus the label height. For example,
        // a height of 100 and a label height of 20 give 5 rows with a step of 20, at offsets 0,
        // 20, 40, 60 and 80, so the last label ends at the node's bottom.
        double stepSize = (bounds.height - size.height) / (stepsX - 1);

        // The left label's right edge sits padding away from the node, and the right label starts
        // padding past the node's maxX.
        double startLeft = bounds.getMinX() - padding - size.width;
        double rightStart = bounds.getMinX() + bounds.width + padding;

        double currentY = bounds.getMinY();

        for (int i = 0; i < stepsX; i++) {
            Point leftPos = new Point(startLeft, currentY);

            Shape2 leftShape = new Shape2(baseShape);
            // Each copy keeps the base shape's orientation. Only its center moves, to the
            // position's corner plus half the label size.
            leftShape.setCenter(leftPos.getX() + size.getWidth() * 0.5, leftPos.getY() + size.getHeight() * 0.5);

            Object leftValue = lp == null ? null : lp.createValue(leftShape, box);
            result.add(new BaseOverlay(leftShape, leftValue, label, false));

            Point rightPos = new Point(rightStart, currentY);

            Shape2 rightShape = new Shape2(baseShape);
            rightShape.setCenter(rightPos.getX() + size.getWidth() * 0.5,
                    rightPos.getY() + size.getHeight() * 0.5);

            Object rightValue = lp == null ? null : lp.createValue(rightShape, box);
            result.add(new BaseOverlay(rightShape, rightValue, label, false));

            currentY += stepSize;
        }

        // The top and bottom rows use a fixed cap of 15 instead of the graph-size cap.
        stepsX = (int) Math.max(3, bounds.width / size.width + 2);
        stepsX = Math.min(stepsX, 15);
        // Runs from one label width before minX to maxX. For example, a width of 60 and a label
        // width of 20 give 5 steps of 20, at offsets -20, 0, 20, 40 and 60.
        stepSize = (bounds.width + size.width) / (stepsX - 1);

        double startTop = bounds.getMinY() - padding - size.height;
        double bottomStart = bounds.getMinY() + bounds.height + padding;

        double currentX = bounds.getMinX() - size.width;

        for (int i = 0; i < stepsX; i++) {
            Point topPos = new Point(currentX, startTop);
            Shape2 topShape = new Shape2(baseShape);
            topShape.setCenter(topPos.getX() + size.getWidth() * 0.5,
                    topPos.getY() + size.getHeight() * 0.5);

            Object topValue = lp == null ? null : lp.createValue(topShape, box);
            result.add(new BaseOverlay(topShape, topValue, label, false));

            Point bottomPos = new Point(currentX, bottomStart);
            Shape2 bottomShape = new Shape2(baseShape);
            bottomShape.setCenter(bottomPos.getX() + size.getWidth() * 0.5,
                    bottomPos.getY() + size.getHeight() * 0.5);
            Object bottomValue = lp == null ? null : lp.createValue(bottomShape, box);
            result.add(new BaseOverlay(bottomShape, bottomValue, label, false));

            currentX += stepSize;
        }

        return result;
    }

    /**
     * Re-expresses a candidate in the given label model.
     */

    private static BaseOverlay relocateItem(
            BaseOverlay candidate,
            EdgeRoute label,
            ElementFactory model,
            NodeBounds box) {
        // The shape is rebuilt from the new value, so the result sits where the model can actually
        // place it, not exactly at the candidate's bounds.
        Object nv = model.createValue(candidate.getBounds(), box);
        Shape2 nShape = model.createNode(candidate.getBounds().getSize(), box, nv);
        return new BaseOverlay(nShape, nv, label, false);
    }

    private static EdgeRoute createCandidate(Shape2 shape, ElementFactory model,
                                                   Object value) {
        // Packs the shape, model and value into a new holder, so another model's candidate search
        // can run without changing the real label.
        NodeElementHolder holder = new NodeElementHolder();
        holder.setElement(model);
        holder.setValue(value);
        holder.setBox(shape);
        return (holder);
    }

    /**
     * A LineShape always counts as supporting placement. Any other model passes only if each
     * preset shape survives a round trip from shape to value to shape within an overlap tolerance
     * of 1.0.
     */
    private static boolean supportsPlacement(ElementFactory model) {
        if (model instanceof LineShape) {
            return true;
        }
        for (int i = 0; i < presetShapes.length; i++) {

            Shape2 preset = presetShapes[i];
            Object labelValue = model.createValue(preset, defaultBox);
            Shape2 labelShape = model.createNode(preset.getSize(), defaultBox, labelValue);
            boolean shapeMatches = Shape2.overlaps(preset, labelShape, 1.0);
            if (!shapeMatches) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, a graph of 300 nodes allows 10 candidates per side, and one above 500 nodes
     * allows 5.
     */
    private static int maxCandidates(Graph graph) {
        int maxLayouts = 15;
        if (graph.getNodeCount() > 100) {
            maxLayouts = 10;
        }
        if (graph.getNodeCount() > 500) {
            maxLayouts = 5;
        }
        return maxLayouts;
    }
}
