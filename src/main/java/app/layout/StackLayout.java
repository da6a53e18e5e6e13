/*
 * Runs the next layouter in a rotated or mirrored frame. layout() first transforms every node
 * center and size, edge point and label box into that frame, then runs the next stage, then
 * applies the inverse transforms so the result comes back in the caller's frame. The orientation
 * picks the transform, and the flow-direction bit for that orientation decides whether a
 * reflection is used instead of a rotation. While the call runs, readers for port constraints,
 * edge types, group insets and minimum node sizes are wrapped in small transformer classes, which
 * are removed afterwards. The maps that hold swapped label states exist only between
 * applyTransforms and restoreAll, so those two must run as a pair.
 */
package app.layout;

import app.graph2.AttributeMap;
import app.graph2.Accessors;
import app.graph2.DefaultReader;
import app.graph2.EdgeIterator;
import app.graph2.GraphSnapshot;
import app.graph2.NodeIterator;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.TypeKey2;
import app.util.Marker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The transformer classes keep a reference to their owner and query its orientation and flags each
 * time they read, so changing either setting while the next stage runs changes what they return.
 */
public class StackLayout extends ChainLink {
    /**
     * Holds the reader that was registered under the source port-constraint key before
     * installViewMappers replaced it; restoreEdges puts it back and clears it. A null here means
     * no reader existed, so none was installed.
     */
    Reader savedStartMapper;
    Reader savedEndMapper;
    /**
     * Holds the FlipMapper wrapper installed over the saved reader; it is cleared together with
     * the saved reader.
     */
    Reader startMapper;
    Reader endMapper;
    /**
     * Maps each label spec whose descriptor was swapped to its original state, so the inverse pass
     * can put that state back. It is non-null only during an active layout() call.
     */
    private GraphSnapshot originalStates = null;
    /**
     * Caches one replacement for each original state, so specs that share a state also share the
     * same swapped copy.
     */
    private AttributeMap replacementStates = null;
    /**
     * Holds the direction code written by setOrientation; that setter stores only the four axis
     * directions.
     */
    private byte orientation;
    /**
     * A bit set of PortSide flow flags; the orientation whose bit is set here is mirrored rather
     * than rotated. By default only BOTTOM_TO_TOP is set.
     */
    private int flowDirection = PortSide.BOTTOM_TO_TOP.getValue();
    private boolean layoutEdges = true;

    /**
     * The union of the four direction bits; setFlowDirection rejects any value that shares none of
     * them.
     */
    private static final int VALID_FLOW_FLAGS = PortSide.TOP_TO_BOTTOM.getValue() | PortSide.BOTTOM_TO_TOP.getValue() | PortSide.LEFT_TO_RIGHT.getValue() | PortSide.RIGHT_TO_LEFT.getValue();

    /**
     * layout() publishes this key as a constant reader that returns this instance while the call
     * runs, so stages reached through propagate can look the instance up from the graph.
     */
    @Nonnull
    @Marker
    @Deprecated
    public final static TypeKey2<StackLayout> ORIENTATION_KEY = new TypeKey2<>(StackLayout.class, StackLayout.class, "OrientationLayout", "PartitionOrientationDpKey");

    private boolean active = true;

    /**
     * Chains to the given layouter and fixes the orientation at TOP_TO_BOTTOM, which under the
     * default flags leaves points, spacings and port sides unchanged.
     */
    public StackLayout(@Nullable Layouter layout)  {
        this();
        setNext(layout);
        setOrientation(Direction.TOP_TO_BOTTOM);
    }

    /**
     * Sets no orientation; the field keeps its default until setOrientation is called.
     */
    public StackLayout() {
        super((Layouter)null);
    }

    public StackLayout(@Nonnull Direction orientation) {
        super((Layouter)null);
        setOrientation(orientation);
    }

    @Nonnull
    public Direction getOrientation() {
        return Direction.fromCode(orientation);
    }

    public void setOrientation(@Nonnull final Direction orientation) {
        // Accepts only the four axis directions; any other Direction throws, and the stored
        // orientation is left unchanged.
        switch(orientation) {
            case TOP_TO_BOTTOM:
            case BOTTOM_TO_TOP:
            case LEFT_TO_RIGHT:
            case RIGHT_TO_LEFT:
                this.orientation = (byte) orientation.getCode();
                break;
            default:
                throw new IllegalArgumentException("Unknown orientation: " + (byte) orientation.getCode());
        }
    }

    @Nonnull
    public PortSide getFlowDirection() {
        return PortSide.fromValue(flowDirection);
    }

    public void setFlowDirection(@Nonnull PortSide flowDirection) {
        // Accepts NONE, or any value whose AND with VALID_FLOW_FLAGS is nonzero; anything else
        // throws without changing the current flags.
        if (!(flowDirection.getValue() == PortSide.NONE.getValue() ||
                (VALID_FLOW_FLAGS & flowDirection.getValue()) != 0)) {
            throw new IllegalArgumentException();
        }

        this.flowDirection = flowDirection.getValue();
    }

    /**
     * Returns true for the two directions that exchange the x and y axes; node width and height
     * are swapped only in these cases.
     */
    public boolean isHorizontal() {
        return orientation == (byte)Direction.LEFT_TO_RIGHT.getCode() || orientation == (byte)Direction.RIGHT_TO_LEFT.getCode();
    }

    public boolean isLayoutEdges() {
        return layoutEdges;
    }

    /**
     * When this is false, applyLayout leaves edge label boxes untouched; node labels are still
     * transformed.
     */
    public void setLayoutEdges(boolean aLayoutEdges) {
        layoutEdges = aLayoutEdges;
    }

    /** An inactive orientation stage hands the graph on unchanged. */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void layout(@Nonnull Graph graph) {
        // The inactive path still forwards the graph to the next stage, but it installs no readers
        // and creates no per-call state.
        if (!active) {
            if (getNext() != null) {
                propagate(graph);
            }
            return;
        }
        // publish this layouter under the orientation key while it runs
        Reader savedOrientation = graph.getReader(ORIENTATION_KEY);
        graph.setReader(ORIENTATION_KEY, Accessors.constant(this));

        // When an Analysis is attached to the graph, it is told about this stage before any
        // geometry changes. It is told again, through applyOffsetsAlternating, after everything
        // has been restored.
        Analysis analysisCache = Analysis.fromContext(graph);
        if(analysisCache != null) {
            analysisCache.applyOffsets(this);
        }

        // Fresh maps are created for each call. mirrorCellAndState writes them on the forward pass
        // and reads them on the inverse pass, so they must exist before applyTransforms and remain
        // until restoreAll returns.
        originalStates = new GraphSnapshot();
        replacementStates = Factory.createHashMapWritable();
        applyTransforms(graph);

        if (getNext() != null) {
            propagate(graph);
        }

        // Undoes every transform so the caller sees the result in its own frame; the maps are
        // dropped only after this returns.
        restoreAll(graph);
        originalStates = null;
        replacementStates = null;

        if(analysisCache != null){
            analysisCache.applyOffsetsAlternating(this);
        }

        if (savedOrientation != null) {
            graph.setReader(ORIENTATION_KEY, savedOrientation);
        } else {
            graph.removeReader(ORIENTATION_KEY);
        }

    }

    /**
     * Tests the flow-direction bit for one direction. The result selects the mirror branch in
     * rotatePoint, rotateRect, rotateBox and FlipMapper, and enables the style swap in
     * mirrorCellAndState.
     */
    public boolean isFlagSetFor(@Nonnull Direction direction) {
        switch(direction) {
            case TOP_TO_BOTTOM:
                return (flowDirection & PortSide.TOP_TO_BOTTOM.getValue()) != 0;
            case BOTTOM_TO_TOP:
                return (flowDirection & PortSide.BOTTOM_TO_TOP.getValue()) != 0;
            case LEFT_TO_RIGHT:
                return (flowDirection & PortSide.LEFT_TO_RIGHT.getValue()) != 0;
            case RIGHT_TO_LEFT:
                return (flowDirection & PortSide.RIGHT_TO_LEFT.getValue()) != 0;
            default:
                return false;
        }
    }


    /**
     * Node centers and edge points are transformed first, then the port-constraint wrappers are
     * installed, then label boxes are moved, and finally the edge-type, group-insets and
     * minimum-size wrappers are installed. restoreAll undoes each of these steps.
     */
    protected void applyTransforms(@Nonnull Graph graph) {
        mirrorPointsForward(graph);
        mirrorEdgePointsForward(graph);
        installViewMappers(graph);
        applyEdges(graph);
        installBoxMapper(graph);
        installRectMapper(graph);
        installPointMapper(graph);
    }

    /**
     * Wraps the minimum-node-size reader so its NodeSize values come back with width and height
     * swapped for horizontal orientations, matching the swapped node bounds.
     */
    private void installPointMapper(Graph graph) {
        Reader reader = graph.getReader(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY);
        if (reader != null) {
            PointTransformer transformer = new PointTransformer(this, reader);
            graph.setReader(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY, transformer);
        }
    }

    /**
     * Expects the current reader to be the PointTransformer installed by installPointMapper, and
     * reinstates that wrapper's delegate.
     */
    private void uninstallPointMapper(Graph graph) {
        Reader reader = graph.getReader(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY);
        if (reader != null) {
            Reader del = ((PointTransformer) reader).delegate;
            graph.removeReader(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY);
            graph.setReader(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY, del);
        }
    }

    /**
     * Wraps the EdgeType reader so each value it returns is permuted by rotateBox.
     */
    private void installBoxMapper(Graph graph) {
        Reader reader = graph.getReader(EdgeType.KEY);
        if (reader != null) {
            graph.setReader(EdgeType.KEY, new BoxTransformer(this, reader));
        }
    }

    /**
     * Unwraps only if the reader is still a BoxTransformer; otherwise the key is left alone.
     */
    private void uninstallBoxMapper(Graph graph) {
        Reader reader = graph.getReader(EdgeType.KEY);
        if (reader instanceof BoxTransformer) {
            graph.removeReader(EdgeType.KEY);
            graph.setReader(EdgeType.KEY, ((BoxTransformer) reader).delegate);
        }
    }

    /**
     * Group insets are wrapped only when the graph is grouped and has an insets reader; the
     * uninstall step applies the same grouped test.
     */
    private void installRectMapper(Graph graph) {
        Reader reader = graph.getReader(GroupingDataKeys.GROUP_NODE_INSETS_KEY);
        if (!CollisionIndex.isGrouped(graph) || reader == null) return;
        RectTransformer rectFlipper = new RectTransformer(this, reader);
        graph.setReader(GroupingDataKeys.GROUP_NODE_INSETS_KEY, rectFlipper);
    }

    private void uninstallRectMapper(Graph graph) {
        Reader reader = graph.getReader(GroupingDataKeys.GROUP_NODE_INSETS_KEY);
        if (!CollisionIndex.isGrouped(graph) || !(reader instanceof RectTransformer)) return;
        Reader del = ((RectTransformer) reader).delegate;
        graph.removeReader(GroupingDataKeys.GROUP_NODE_INSETS_KEY);
        graph.setReader(GroupingDataKeys.GROUP_NODE_INSETS_KEY, del);
    }

    /**
     * Each center is read before the bounds swap and written after it, so the node ends centered
     * on the transformed point whichever corner setSize keeps fixed. Example: a 40x20 node
     * centered at (0,10), with LEFT_TO_RIGHT and no flag, becomes a 20x40 node centered at
     * (-10,0).
     */
    private void mirrorPointsForward(Graph graph) {
        NodeIterator iterator = graph.nodes();
        while (iterator.isValid()) {
            Point centerPoint = graph.getCenter(iterator.node());
            if (isHorizontal()) {
                NodeBounds bounds = graph.getNodeBounds(iterator.node());
                bounds.setSize(bounds.getHeight(), bounds.getWidth());
            }

            graph.setCenter(iterator.node(), rotatePoint(centerPoint));
            iterator.next();
        }
    }

    /**
     * Runs the inverse of each applyTransforms step. The point and edge-point inverses are exact
     * because rotatePointInverse undoes rotatePoint for every orientation and flag state.
     */
    protected void restoreAll(@Nonnull Graph graph) {
        mirrorPointsInverse(graph);
        mirrorEdgePointsInverse(graph);
        restoreEdges(graph);
        restoreViewMappers(graph);
        uninstallBoxMapper(graph);
        uninstallRectMapper(graph);
        uninstallPointMapper(graph);
    }

    /**
     * Swaps width and height back for horizontal orientations, so the second swap restores the
     * original size.
     */
    private void mirrorPointsInverse(Graph graph) {
        NodeIterator iterator = graph.nodes();
        while (iterator.isValid()) {
            Point centerPoint = graph.getCenter(iterator.node());

            if (isHorizontal()) {
                NodeBounds bounds = graph.getNodeBounds(iterator.node());
                bounds.setSize(bounds.getHeight(), bounds.getWidth());
            }

            graph.setCenter(iterator.node(), rotatePointInverse(centerPoint));
            iterator.next();
        }
    }

    /**
     * Restores source and target offsets and every bend point in place, using the same inverse
     * map.
     */
    private void mirrorEdgePointsInverse(Graph graph) {
        EdgeIterator iterator = graph.edges();
        while (iterator.isValid()) {
            PointList points = graph.getPointList(iterator.edge());

            points.setSourceOffset(rotatePointInverse(points.getSourceOffset()));
            points.setTargetOffset(rotatePointInverse(points.getTargetOffset()));

            for (int i = 0; i < points.getCount(); i++) {
                Point pt = rotatePointInverse(points.getPoint(i));
                points.setPoint(i, pt.getX(), pt.getY());
            }
            iterator.next();
        }
    }

    /**
     * Source and target offsets go through the same map as the bend points, and each bend point is
     * rewritten in place.
     */
    private void mirrorEdgePointsForward(Graph graph) {
        EdgeIterator iterator = graph.edges();
        while (iterator.isValid()) {
            PointList points = graph.getPointList(iterator.edge());

            points.setSourceOffset(rotatePoint(points.getSourceOffset()));
            points.setTargetOffset(rotatePoint(points.getTargetOffset()));

            for (int i = 0; i < points.getCount(); i++) {
                Point pt = rotatePoint(points.getPoint(i));
                points.setPoint(i, pt.getX(), pt.getY());
            }
            iterator.next();
        }
    }


    @Nonnull
    protected Point transformPoint(@Nonnull Point point, boolean isForward) {
        if (isForward) {
            return rotatePoint(point);
        }
        return rotatePointInverse(point);
    }

    @Nonnull
    protected Point rotatePoint(@Nonnull Point point) {
        double x = point.getX();
        double y = point.getY();

        if (isFlagSetFor(Direction.fromCode(orientation))) {
            switch (Direction.fromCode(orientation)) {
                case TOP_TO_BOTTOM:
                    return new Point(-point.x, point.y);
                case BOTTOM_TO_TOP:
                    return new Point(x, -y);
                case LEFT_TO_RIGHT:
                    return new Point(y, x);
                case RIGHT_TO_LEFT:
                    return new Point(-y, -x);
            }
        } else {
            switch (Direction.fromCode(orientation)) {
                case TOP_TO_BOTTOM:
                    break;
                case BOTTOM_TO_TOP:
                    return new Point(-x, -y);
                case LEFT_TO_RIGHT:
                    return new Point(-y, x);
                case RIGHT_TO_LEFT:
                    return new Point(y, -x);
            }
        }
        // Reached for TOP_TO_BOTTOM without the flag, and for any code not listed; the input
        // instance itself is returned.
        return point;
    }

    @Nonnull
    protected Point rotatePointInverse(@Nonnull Point point) {
        double x = point.getX();
        double y = point.getY();
        if (isFlagSetFor(Direction.fromCode(orientation))) {
            switch (Direction.fromCode(orientation)) {
                case TOP_TO_BOTTOM:
                    return new Point(-point.x, point.y);
                case BOTTOM_TO_TOP:
                    return new Point(x, -y);
                case LEFT_TO_RIGHT:
                    return new Point(y, x);
                case RIGHT_TO_LEFT:
                    return new Point(-y, -x);
            }
        } else {
            switch (Direction.fromCode(orientation)) {
                case TOP_TO_BOTTOM:
                    break;
                case BOTTOM_TO_TOP:
                    return new Point(-x, -y);
                case LEFT_TO_RIGHT:
                    return new Point(y, -x);
                case RIGHT_TO_LEFT:
                    return new Point(-y, x);
            }
        }
        return point;
    }

    /**
     * Puts the saved port-constraint readers back. A null saved reader means nothing was
     * installed, so that key is left untouched.
     */
    private void restoreEdges(Graph graph) {
        if (savedStartMapper != null) {
            graph.setReader(Keys.SOURCE_PORT_CONSTRAINT_KEY, savedStartMapper);
            savedStartMapper = null;
            startMapper = null;
        }

        if (savedEndMapper != null) {
            graph.setReader(Keys.TARGET_PORT_CONSTRAINT_KEY, savedEndMapper);
            savedEndMapper = null;
            endMapper = null;
        }
    }

    /**
     * Wraps the existing source and target port-constraint readers in FlipMapper, so the next
     * stage reads port sides in the transformed frame; keys without a reader stay empty.
     */
    private void installViewMappers(Graph graph) {
        savedStartMapper = graph.getReader(Keys.SOURCE_PORT_CONSTRAINT_KEY);
        if (savedStartMapper != null) {
            startMapper = new FlipMapper(this, savedStartMapper);
            graph.setReader(Keys.SOURCE_PORT_CONSTRAINT_KEY, startMapper);
        }

        savedEndMapper = graph.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY);
        if (savedEndMapper != null) {
            endMapper = new FlipMapper(this, savedEndMapper);
            graph.setReader(Keys.TARGET_PORT_CONSTRAINT_KEY, endMapper);
        }
    }

    /**
     * Runs the forward pass over node label boxes and, when isLayoutEdges is true, over edge label
     * boxes.
     */
    private void applyEdges(Graph graph) {
        applyLayout(graph, true);
    }

    /**
     * Runs the inverse pass over the same label boxes that applyEdges handled.
     */
    private void restoreViewMappers(Graph graph) {
        applyLayout(graph, false);
    }

    private void applyLayout(Graph graph, boolean isForward) {
        transformVertexGeometry(graph, isForward);
        if (!isLayoutEdges()) return;
        transformEdgeGeometry(graph, isForward);
    }

    /**
     * The reader under edgeLabelLayoutKey is read as a ContextConfig array for each edge. Edges
     * with a null or empty array are skipped, and if the reader is missing, every edge is skipped.
     */
    private void transformEdgeGeometry(Graph graph, boolean isForward) {
        Reader edgeCells = graph.getReader(PathKind.edgeLabelLayoutKey);
        if(edgeCells == null) return;

        EdgeIterator iterator = graph.edges();
        for (; iterator.isValid(); iterator.next()) {
            ContextConfig[] configs = (ContextConfig[]) edgeCells.read(iterator.edge());

            if (configs == null || configs.length <= 0) continue;

            for (ContextConfig styleSpec : configs) {
                mirrorCellAndState(styleSpec, isForward);
            }

        }
    }

    /**
     * Walks the nodes in the same way using the node label reader; node labels have their geometry
     * moved but never their descriptor.
     */
    private void transformVertexGeometry(Graph graph, boolean isForward) {
        Reader vertexCells = graph.getReader(PathKind.nodeLabelLayoutKey);
        if(vertexCells == null) return;

        NodeIterator iterator = graph.nodes();
        for (; iterator.isValid(); iterator.next()) {
            ContextConfig[] configs =  (ContextConfig[]) vertexCells.read(iterator.node());

            if (configs == null || configs.length <= 0) continue;

            for (ContextConfig spec : configs) {
                mirrorBounds(spec, isForward);
            }
        }
    }

    /**
     * Moves the label box so its center follows the transform while its width and height stay the
     * same, and moves the box anchor with the same map. Example: x=10, y=20, width 30, height 10
     * gives center (25,25); LEFT_TO_RIGHT without the flag maps this to (-25,25), so the new
     * location is (-40,20).
     */
    private void mirrorBounds(ContextConfig spec, boolean isForward) {
        Point oldCenter = new Point(spec.getX() + spec.getWidth() / 2.0, spec.getY() + spec.getHeight() / 2.0);
        Point newCenter = transformPoint(oldCenter, isForward);

        Point location = transformPoint(new Point(spec.getBox().getAnchorX(), spec.getBox().getAnchorY()), isForward);

        spec.getBox().setAnchor(location.x, location.y);
        spec.setLocation(newCenter.getX() - spec.getWidth() / 2.0, newCenter.getY() - spec.getHeight() / 2.0);
    }

    /**
     * Applies the same geometry as mirrorBounds, then corrects the label's side of the edge when
     * the transform is a mirror.
     */
    private void mirrorCellAndState(ContextConfig styleSpec, boolean isForward) {
        Point oldCenter = new Point(styleSpec.getX() + styleSpec.getWidth() / 2.0, styleSpec.getY() + styleSpec.getHeight() / 2.0);
        Point newCenter = transformPoint(oldCenter, isForward);

        Point location = transformPoint(new Point(styleSpec.getBox().getAnchorX(), styleSpec.getBox().getAnchorY()), isForward);

        styleSpec.getBox().setAnchor(location.x, location.y);
        styleSpec.setLocation(newCenter.getX() - styleSpec.getWidth() / 2.0, newCenter.getY() - styleSpec.getHeight() / 2.0);

        // A rotation keeps an edge's left and right sides, while a reflection exchanges them, so
        // the state is changed only when the orientation's flag selects a mirror.
        if (!isFlagSetFor(Direction.fromCode(orientation))) return;

        if (isForward) {
            // swap in a state whose style matches its flags, remembering the original for the way back
            PathValue state = styleSpec.getDescriptor();
            // The style flags are rebuilt from what the state reports about its side of the edge,
            // with left and right exchanged by the mirror.
            // Only when these disagree with the stored style is the state swapped.
            byte passedEdgeLabCells = 0;
            if (state.isLeftOfEdge()) {
                passedEdgeLabCells |= LabelStyle.RIGHT_OF_EDGE.flags();
            }
            if (state.isOnEdge()) {
                passedEdgeLabCells |= LabelStyle.ON_EDGE.flags();
            }
            if (state.isRightOfEdge()) {
                passedEdgeLabCells |= LabelStyle.LEFT_OF_EDGE.flags();
            }

            // Example: a state that reports being left of the edge yields the RIGHT_OF_EDGE flags;
            // if its stored style already has exactly those flags, nothing is swapped and no entry
            // is recorded.
            if ((byte) state.getStyle().flags() != passedEdgeLabCells) {
                // The original is recorded under the spec so the inverse pass restores exactly
                // this object, even when other specs share it.
                originalStates.put(styleSpec, state);

                // Reuses a copy built earlier in this call for the same original state.
                PathValue newState = (PathValue)replacementStates.read(state);

                if (newState == null) {
                    newState = new PathValue(state);
                    newState.setStyle(LabelStyle.fromFlags(passedEdgeLabCells));

                    replacementStates.set(state, newState);
                }

                styleSpec.setDescriptor(newState);
            }
        } else {
            // Specs that were never swapped have no entry and keep their current descriptor.
            PathValue state = (PathValue)originalStates.get(styleSpec);
            if (state != null) {
                styleSpec.setDescriptor(state);
            }
        }
    }

    @Nonnull
    public NodeSpacing rotateRect(@Nonnull NodeSpacing rect) {
        if (isFlagSetFor(Direction.fromCode(orientation))) {
            switch (Direction.fromCode(orientation)) {
                case BOTTOM_TO_TOP:
                    return NodeSpacing.create(rect.bottom, rect.left, rect.top, rect.right);
                case LEFT_TO_RIGHT:
                    return NodeSpacing.create(rect.left, rect.top, rect.right, rect.bottom);
                case RIGHT_TO_LEFT:
                    return NodeSpacing.create(rect.right, rect.bottom, rect.left, rect.top);
            }
            return NodeSpacing.create(rect.top, rect.right, rect.bottom, rect.left);
        }

        switch (Direction.fromCode(orientation)) {
            case BOTTOM_TO_TOP:
                return NodeSpacing.create(rect.bottom, rect.right, rect.top, rect.left);
            case LEFT_TO_RIGHT:
                return NodeSpacing.create(rect.left, rect.bottom, rect.right, rect.top);
            case RIGHT_TO_LEFT:
                return NodeSpacing.create(rect.right, rect.top, rect.left, rect.bottom);
        }
        return rect;
    }

    @Nonnull
    public EdgeType rotateBox(@Nonnull EdgeType box) {
        if (isFlagSetFor(Direction.fromCode(orientation))) {
            switch (Direction.fromCode(orientation)) {
                case BOTTOM_TO_TOP:
                    return EdgeType.create(box.bottom, box.left, box.top, box.right);
                case LEFT_TO_RIGHT:
                    return EdgeType.create(box.left, box.top, box.right, box.bottom);
                case RIGHT_TO_LEFT:
                    return EdgeType.create(box.right, box.bottom, box.left, box.top);
            }
            return EdgeType.create(box.top, box.right, box.bottom, box.left);
        }

        switch (Direction.fromCode(orientation)) {
            case BOTTOM_TO_TOP:
                return EdgeType.create(box.bottom, box.right, box.top, box.left);
            case LEFT_TO_RIGHT:
                return EdgeType.create(box.left, box.bottom, box.right, box.top);
            case RIGHT_TO_LEFT:
                return EdgeType.create(box.right, box.top, box.left, box.bottom);
        }
        return box;
    }

    @Nonnull
    public NodeSize swapDimensions(@Nonnull NodeSize dim) {
        switch (Direction.fromCode(orientation)) {
            case TOP_TO_BOTTOM:
            case BOTTOM_TO_TOP:
                return new NodeSize(dim.getWidth(), dim.getHeight());
            case LEFT_TO_RIGHT:
            case RIGHT_TO_LEFT:
                return new NodeSize(dim.getHeight(), dim.getWidth());
        }

        return new NodeSize(dim.getWidth(), dim.getHeight());
    }

    /**
     * Wraps the group-insets reader at read time: null values pass through, and every other value
     * is permuted by the owner's current orientation.
     */
    static class RectTransformer extends DefaultReader {
        Reader delegate;
        private final StackLayout owner;

        RectTransformer(StackLayout owner, Reader delegate) {
            this.owner = owner;
            this.delegate = delegate;
        }

        @Override
        public Object read(Object o) {
            NodeSpacing value = (NodeSpacing) delegate.read(o);

            if (value != null) {
                value = owner.rotateRect(value);
            }
            return value;
        }
    }

    /**
     * Calls the delegate twice per read, once for the type check and once for the value; any
     * result that is not an EdgeType, including null, reads as null.
     */
    static class BoxTransformer extends DefaultReader {
        Reader delegate;
        private final StackLayout owner;

        BoxTransformer(StackLayout owner, Reader delegate) {
            this.owner = owner;
            this.delegate = delegate;
        }

        @Override
        public Object read(Object o) {
            if (delegate.read(o) instanceof  EdgeType) {
                EdgeType box = (EdgeType) delegate.read(o);
                return owner.rotateBox(box);

            }
            return null;
        }
    }

    /**
     * Swaps only NodeSize values; any other value, including null, is returned exactly as the
     * delegate gave it.
     */
    static class PointTransformer extends DefaultReader {
        Reader delegate;
        private final StackLayout owner;

        PointTransformer(StackLayout owner, Reader delegate) {
            this.owner = owner;
            this.delegate = delegate;
        }

        @Override
        public Object read(Object o) {
            Object obj = delegate.read(o);
            if (obj instanceof NodeSize) {
                obj = owner.swapDimensions((NodeSize) obj);
            }
            return obj;
        }
    }

    /**
     * Maps a port constraint's side into the transformed frame and keeps its usePrevious setting;
     * null and unconstrained labels pass through unchanged. Reading north as negative y, each
     * mapping follows rotatePoint: LEFT_TO_RIGHT without the flag sends (0,-1) to (1,0), so NORTH
     * becomes EAST.
     */
    private static class FlipMapper extends DefaultReader {
        Reader delegate;
        private final StackLayout owner;

        FlipMapper(StackLayout owner, Reader delegate) {
            this.owner = owner;
            this.delegate = delegate;
        }

        @Override
        public Object read(Object o) {
            EdgeLabel label = (EdgeLabel) delegate.read(o);

            if ((label != null) && (!label.isUnconstrained())) {
                boolean usePrevious = label.usePrevious();
                // Reads the orientation from the owner on every call, so the mapping always
                // follows the owner's current settings.
                final byte flow = (byte) owner.getOrientation().getCode();
                // In the mirror branch, TOP_TO_BOTTOM exchanges only east and west, and
                // BOTTOM_TO_TOP exchanges only north and south, matching the single-axis
                // reflections in rotatePoint.
                if (owner.isFlagSetFor(Direction.fromCode(flow))) {
                    switch (Direction.fromCode(flow)) {
                        case TOP_TO_BOTTOM:
                            switch (label.getSide()) {
                                case NORTH:
                                    return label;
                                case SOUTH:
                                    return label;
                                case EAST:
                                    return EdgeLabel.create(Compass.WEST, usePrevious);
                                case WEST:
                                    return EdgeLabel.create(Compass.EAST, usePrevious);
                            }
                            break;
                        case BOTTOM_TO_TOP:
                            switch (label.getSide()) {
                                case NORTH:
                                    return EdgeLabel.create(Compass.SOUTH, usePrevious);
                                case SOUTH:
                                    return EdgeLabel.create(Compass.NORTH, usePrevious);
                                case EAST:
                                    return label;
                                case WEST:
                                    return label;
                            }
                            break;
                        case LEFT_TO_RIGHT:
                            switch (label.getSide()) {
                                case NORTH:
                                    return EdgeLabel.create(Compass.WEST, usePrevious);
                                case SOUTH:
                                    return EdgeLabel.create(Compass.EAST, usePrevious);
                                case EAST:
                                    return EdgeLabel.create(Compass.SOUTH, usePrevious);
                                case WEST:
                                    return EdgeLabel.create(Compass.NORTH, usePrevious);
                            }
                            break;
                        case RIGHT_TO_LEFT:
                            switch (label.getSide()) {
                                case NORTH:
                                    return EdgeLabel.create(Compass.EAST, usePrevious);
                                case SOUTH:
                                    return EdgeLabel.create(Compass.WEST, usePrevious);
                                case EAST:
                                    return EdgeLabel.create(Compass.NORTH, usePrevious);
                                case WEST:
                                    return EdgeLabel.create(Compass.SOUTH, usePrevious);
                            }
                            break;
                    }
                    // Sides not handled by the cases above come back unchanged.
                    return label;
                }

                // In the rotation branch, TOP_TO_BOTTOM is the identity, BOTTOM_TO_TOP turns every
                // side to its opposite, and the two horizontal cases turn each side by a quarter.
                switch (Direction.fromCode(flow)) {
                    case TOP_TO_BOTTOM:
                        return label;
                    case BOTTOM_TO_TOP:
                        switch (label.getSide()) {
                            case NORTH:
                                return EdgeLabel.create(Compass.SOUTH, usePrevious);
                            case SOUTH:
                                return EdgeLabel.create(Compass.NORTH, usePrevious);
                            case EAST:
                                return EdgeLabel.create(Compass.WEST, usePrevious);
                            case WEST:
                                return EdgeLabel.create(Compass.EAST, usePrevious);
                        }
                        break;
                    case LEFT_TO_RIGHT:
                        switch (label.getSide()) {
                            case NORTH:
                                return EdgeLabel.create(Compass.EAST, usePrevious);
                            case SOUTH:
                                return EdgeLabel.create(Compass.WEST, usePrevious);
                            case EAST:
                                return EdgeLabel.create(Compass.SOUTH, usePrevious);
                            case WEST:
                                return EdgeLabel.create(Compass.NORTH, usePrevious);
                        }
                        break;
                    case RIGHT_TO_LEFT:
                        switch (label.getSide()) {
                            case NORTH:
                                return EdgeLabel.create(Compass.WEST, usePrevious);
                            case SOUTH:
                                return EdgeLabel.create(Compass.EAST, usePrevious);
                            case EAST:
                                return EdgeLabel.create(Compass.NORTH, usePrevious);
                            case WEST:
                                return EdgeLabel.create(Compass.SOUTH, usePrevious);
                        }
                        break;
                }

            }
            return label;
        }
    }

}
