/*
 * Positions a label box beside a port slot on a vertex and checks it against the neighbouring
 * ports. NodePlacement stores the box, its slot and the room the box needs on each side of the
 * slot (topOffset and bottomOffset). applyPlacement derives the box location from the vertex
 * centre, the slot position and a vertical shift. Channel collects one vertex's port x offsets
 * into a left list for south-side ports and a right list for north-side ports, sorted so
 * hasConflict can binary-search them. Slot records a single port, and isSideMatch decides whether
 * a port label fits a compass side.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Factory;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.ContextConfig;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.PathValue;
import app.layout.Compass;

import java.util.Arrays;

class NodePlacement {

    /**
     * For a centered descriptor, half the box width goes to each side. Otherwise the full width
     * plus LayoutOptions2.measure(box) goes to the top side when exactly one of isLeading and
     * below holds, and to the bottom side when both or neither hold. For example, width 20,
     * measure 4, leading and not below gives topOffset 24 and bottomOffset 0.
     */
    NodePlacement(ContextConfig box, boolean below, Slot slot, double position, Edge node, Graph graph) {
        boolean first = LayoutFlags.isClear();
        this.box = box;
        this.slot = slot;
        this.node = node;
        this.graph = graph;
        this.position = position;
        this.extent = box.getHeight();

        PathValue style = box.getDescriptor();

        if (style.isCentered()) {
            double half = box.getWidth() / 2.0;
            topOffset = half;
            bottomOffset = half;

            if (first) return;
        }

        if (style.isLeading() ^ below) {
            double size = box.getWidth() + LayoutOptions2.measure(box);
            topOffset = size;
            bottomOffset = 0;

            if (first) return;
        }

        topOffset = 0.0;
        bottomOffset = box.getWidth() + LayoutOptions2.measure(box);
    }

    /**
     * With vertex x 100, slot position 10 and bottomOffset 24 (width 20), left = 86, so the box
     * ends 4 short of the slot. With topOffset 24, left = 100+10+24-20 = 114, leaving the same gap
     * on the other side. A centered box straddles the slot. Vertically the box is centred on the
     * vertex y plus shift.
     */
    public void applyPlacement() {
        Point vertexPoint = graph.getCenter(slot.getVertex());
        double posX = bottomOffset > 0 ? vertexPoint.getX() + slot.getPosition() - bottomOffset : vertexPoint.getX()
                + slot.getPosition() + topOffset - box.getWidth();

        getBox().setLocation(posX, vertexPoint.getY() + shift - getExtent() * .5);
    }

    public Slot getSlot() {
        return slot;
    }

    public Edge getNode() {
        return node;
    }

    public double getPosition() {
        return position;
    }

    public ContextConfig getBox() {
        return box;
    }

    public double getShift() {
        return shift;
    }

    public void setShift(double shift) {
        this.shift = shift;
    }

    public double getExtent() {
        return extent;
    }

    public double getTotalSize() {
        return bottomOffset + topOffset;
    }

    public double getBottomOffset() {
        return bottomOffset;
    }

    public double getTopOffset() {
        return topOffset;
    }

    private final double extent;

    private double bottomOffset;

    private double topOffset;

    private final ContextConfig box;

    private final Slot slot;

    private final Graph graph;

    private final double position;

    private final Edge node;

    /**
     * Vertical offset from the vertex centre, set by callers through setShift; it starts at 0.
     */
    private double shift;

    static class Channel {

        /**
         * The slot arrays are first sized for every in-edge or out-edge plus context.getWeight()
         * extra entries for the edges in the label info list. They are then trimmed to the count
         * actually filled and sorted.
         */
        Channel(Node2 vertex, Lookup lookup, Graph graph, double spacing) {
            boolean first = LayoutFlags.isSet();
            this.vertex = vertex;
            this.spacing = spacing;
            this.slotMap = Factory.createSourceProperty();

            NodeInfo2 context = lookup.stateOf(vertex);

            int leftIndex = 0;
            double[] leftSlots = new double[vertex.inDegree() + context.getWeight()];

            EdgeIterator edges = vertex.inEdges((Edge) null);

            int rightIndex = 0;

            // An in-edge whose source port matches SOUTH, including a null or any-side port, gets
            // a left slot at the x of its source offset.
            while (edges.hasNext()) {
                Edge edge = edges.edge();

                EdgeLayout edgeContext = lookup.lookupAttr(edge);
                EdgeLabel el = edgeContext.getSourcePort();
                boolean matches = NodePlacement.isSideMatch(el, (byte) Compass.SOUTH.getValue());

                if (first) {
                    rightIndex = matches ? 1 : 0;
                    break;
                }

                if (matches) {
                    double coord = graph.getSourceOffset(edge).getX();

                    slotMap.put(edge, new Slot(vertex, false, coord));
                    leftSlots[leftIndex++] = coord;
                }

                edges.advance();
            }

            double[] rightSlots = new double[vertex.outDegree() + context.getWeight()];

            edges = vertex.outEdges((Edge) null);

            // An out-edge whose target port matches NORTH gets a right slot at the x of its target
            // offset.
            while (edges.hasNext()) {
                Edge edge = edges.edge();

                EdgeLayout edgeContext = lookup.lookupAttr(edge);
                EdgeLabel el = edgeContext.getTargetPort();

                if (NodePlacement.isSideMatch(el, (byte) Compass.NORTH.getValue())) {
                    double coord = graph.getTargetOffset(edge).getX();

                    slotMap.put(edge, new Slot(vertex, true, coord));
                    rightSlots[rightIndex++] = coord;
                }

                edges.advance();

                if (first) {
                    break;
                }
            }

            // Label-info edges are placed by their port at this vertex: a south port goes left and
            // a north port goes right. A port that reports south is not checked again for north.
            // Edges that do not touch the vertex, or that have a null port, are skipped.
            ListNode current = context.getLabelInfo();

            while (current != null) {
                Object next = current.getValue();
                Edge edge = (Edge) next;

                EdgeLayout edgeContext = lookup.lookupAttr(edge);

                if (first) return;

                boolean source = edge.getSource() == vertex;

                if (source || edge.getTarget() == vertex) {
                    EdgeLabel el = source ? edgeContext.getSourcePort() : edgeContext.getTargetPort();

                    if (el != null) {
                        double coord = source ? graph.getSourceOffset(edge)
                                .getX() : graph.getTargetOffset(edge)
                                .getX();

                        sides:
                        {
                            if (el.isSouth()) {
                                slotMap.put(edge, new Slot(vertex, false, coord));
                                leftSlots[leftIndex++] = coord;

                                if (!first) {
                                    break sides;
                                }
                            }

                            if (el.isNorth()) {
                                slotMap.put(edge, new Slot(vertex, true, coord));
                                rightSlots[rightIndex++] = coord;
                            }
                        }
                    }
                }

                ListNode next1 = current.getNext();
                current = next1;

                if (first) {
                    break;
                }
            }

            // Only the filled prefix is kept, so the binary search in hasConflict sees no unused
            // zero entries.
            this.leftSlots = new double[leftIndex];

            System.arraycopy(leftSlots, 0, this.leftSlots, 0, leftIndex);

            this.rightSlots = new double[rightIndex];

            System.arraycopy(rightSlots, 0, this.rightSlots, 0, rightIndex);

            Arrays.sort(this.leftSlots);
            Arrays.sort(this.rightSlots);
        }

        /**
         * A slot position missing from its side's sorted list counts as a conflict. Otherwise each
         * neighbouring port must stay spacing away from the box span, which reaches bottomOffset
         * below the position and topOffset above it. With slots [0, 30], spacing 5 and a placement
         * at 30 with bottomOffset 28, the check 0 + 5 > 30 - 28 is true, so it conflicts.
         */
        public boolean hasConflict(NodePlacement placement) {
            Slot placed = placement.getSlot();
            double[] slots = placed.isOnRight() ? getRightSlots() : getLeftSlots();
            int position = Arrays.binarySearch(slots, placed.getPosition());

            if (position < 0) {
                return true;
            } else if (position > 0 && slots[position - 1] + spacing > placed.getPosition() - placement.getBottomOffset()) {
                return true;
            } else if (position + 1 < slots.length && slots[position + 1] - spacing < placed.getPosition() + placement.getTopOffset()) {
                return true;
            }

            return false;
        }

        public Slot slotOf(Edge edge) {
            return (Slot) slotMap.get(edge);
        }

        public double[] getLeftSlots() {
            return leftSlots;
        }

        public Node2 getVertex() {
            return vertex;
        }

        public double[] getRightSlots() {
            return rightSlots;
        }

        private final Node2 vertex;

        private double[] rightSlots;

        private double[] leftSlots;

        private final double spacing;

        /**
         * Maps each edge that received a slot to that Slot; a later put for the same edge replaces
         * the earlier one.
         */
        private final EdgeMap slotMap;

    }

    /**
     * Immutable record of one port: its vertex, its side (onRight) and its x offset. Channel sorts
     * these offsets, and applyPlacement reads them.
     */
    static class Slot {

        Slot(Node2 vertex, boolean right, double position) {
            this.vertex = vertex;
            this.onRight = right;
            this.position = position;
        }

        public Node2 getVertex() {
            return vertex;
        }

        public boolean isOnRight() {
            return onRight;
        }

        public double getPosition() {
            return position;
        }

        private final double position;

        private final boolean onRight;

        private final Node2 vertex;

    }

    static final Channel newChannel(Node2 vertex, Lookup lookup, Graph graph, double spacing) {
        return new Channel(vertex, lookup, graph, spacing);
    }

    /**
     * A null label, or one that reports any side, matches every side; otherwise the label's side
     * value is compared as a byte with the requested side.
     */
    static final boolean isSideMatch(EdgeLabel label, byte side) {
        return (label == null) || label.isAnySide() || ((byte) label.getSide().getValue() == side);
    }

}
