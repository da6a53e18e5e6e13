/*
 * Places the labels read for one node as a single block beside an edge segment between two x
 * coordinates. The constructor lays the labels out relative to each other, sizes the block and
 * decides whether it qualifies. findFreeSlot then picks an x position in a gap of a sorted array
 * of occupied coordinates, and setPosition fixes y and writes absolute locations into the labels.
 * findFreeSlot has to succeed before setPosition, since offsetX stays 0 until a slot is found.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.GraphSnapshot;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.Alignment;
import app.layout.Block;
import app.layout.Graph;
import app.layout.LabelStyle;
import app.layout.ContextConfig;
import app.layout.PathValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Run of the labels of a node that is placed as one block into a free gap
 * between a start and an end coordinate.
 */
class ItemRun {

    /**
     * Labels from the strategy's reader for the owner, cast to ContextConfig wherever used; null
     * when the reader is null.
     */
    private final ArrayList items;
    private boolean overlapping;
    private final Graph layoutContext;
    private final RenderState strategy;
    private final Node2 owner;
    /**
     * Position of each label relative to the block's origin, filled by computeExtent.
     */
    private final GraphSnapshot positions;
    private final Extent extent;
    private final double startPos;
    private final double endPos;
    /**
     * Block origin: offsetX is set by findFreeSlot, offsetY by setPosition.
     */
    private double offsetX;
    private double offsetY;
    private double spacing;
    private double margin;

    ItemRun(Node2 owner, Lookup edgeIndex, Point edgeStart, Point edgeEnd,
            boolean ascending, RenderState strategy, Edge dir) {
        this.layoutContext = (Graph) owner.getGraph();
        this.strategy = strategy;
        this.margin = strategy == null ? 10.0 : strategy.getMargin();
        this.spacing = strategy == null ? 10.0 : strategy.getSpacing();
        this.owner = owner;
        this.positions = new GraphSnapshot();
        Reader reader = strategy.getReader();
        this.items = reader == null ? null : (ArrayList) reader.read(owner);

        boolean outbound = isAnchored(owner, edgeIndex);
        this.extent = computeExtent(outbound, edgeStart.x < edgeEnd.x, dir, edgeIndex);

        byte requiredMask = outbound == ascending
                ? (byte) LabelStyle.TRAILING.getValue()
                : (byte) LabelStyle.LEADING.getValue();
        // Room the block needs along the edge, its width plus a margin on each side; width 30 and
        // margin 10 need 50.
        double weight = extent.getMainSize() + 2.0 * margin;
        // The run qualifies only if the edge's horizontal span exceeds that room, every label
        // carries the style bit chosen above, none sits on the edge, and the block has positive
        // width and height.
        this.overlapping = Math.abs(edgeStart.x - edgeEnd.x) > weight && hasFlag(requiredMask)
                && !hasCrossFlag() && extent.getTotal() > 0.0 && extent.getMainSize() > 0.0;
        // startPos and endPos follow the ascending argument, not the x order, so findFreeSlot
        // walks from startPos toward endPos in either direction.
        if (ascending) {
            this.startPos = edgeStart.x;
            this.endPos = edgeEnd.x;
        } else {
            this.startPos = edgeEnd.x;
            this.endPos = edgeStart.x;
        }
    }

    void reset() {
        this.overlapping = false;
    }

    public boolean isOverlapping() {
        return this.overlapping;
    }

    public Node2 getOwner() {
        return this.owner;
    }

    public boolean findFreeSlot(double[] free) {
        double weight = extent.getMainSize() + 2.0 * margin;
        boolean loop = LayoutFlags.isPrimary();
        // free must be sorted ascending; a negative result is turned into the insertion point.
        int index = Arrays.binarySearch(free, this.startPos);
        boolean inner = loop;
        if (index < 0) {
            index = -index - 1;
        }

        double pos = this.startPos;
        boolean isIncreasing = this.startPos < this.endPos;

        // With the primary flag off, each occupied coordinate below endPos is checked in turn, and
        // the first gap at least weight wide wins, with the rest up to endPos tried last. Example:
        // start 0, end 100, weight 50, margin 10, free [20, 90]: the gap up to 20 is too small, 20
        // to 90 fits, so offsetX = 30.
        if (isIncreasing) {
            int i = index;
            int comparison;
            while (true) {
                if (i < free.length) {
                    comparison = free[i] < this.endPos ? -1 : (free[i] == this.endPos ? 0 : 1);
                    if (inner) {
                        break;
                    }
                    if (comparison < 0) {
                        double gap = free[i] - pos;
                        if (gap >= weight) {
                            this.offsetX = pos + margin;
                            return true;
                        }
                        pos = free[i];
                        i++;
                        if (!inner) {
                            continue;
                        }
                    }
                }
                double remaining = this.endPos - pos;
                comparison = remaining > weight ? 1 : (remaining == weight ? 0 : -1);
                break;
            }
            if (comparison >= 0) {
                this.offsetX = pos + margin;
                return true;
            }
        } else if (this.startPos > this.endPos) {
            // Mirror image for a leftward walk; the block is set so that its right edge lies one
            // margin before pos.
            int i = index - 1;
            int comparison;
            while (true) {
                if (i >= 0) {
                    comparison = free[i] > this.endPos ? 1 : (free[i] == this.endPos ? 0 : -1);
                    if (inner) {
                        break;
                    }
                    if (comparison > 0) {
                        double gap = pos - free[i];
                        if (gap >= weight) {
                            this.offsetX = pos - extent.getMainSize() - margin;
                            return true;
                        }
                        pos = free[i];
                        i--;
                        if (!inner) {
                            continue;
                        }
                    }
                }
                double remaining = pos - this.endPos;
                comparison = remaining > weight ? 1 : (remaining == weight ? 0 : -1);
                break;
            }
            if (comparison >= 0) {
                this.offsetX = pos - extent.getMainSize() - margin;
                return true;
            }
        }
        // Also reached when startPos equals endPos.
        return false;
    }

    /**
     * A node counts as anchored when its state has a port edge whose attribute is reversed.
     */
    private static boolean isAnchored(Node2 node, Lookup lookup) {
        Edge pe = lookup.stateOf(node).getPortOfNode();
        return pe != null && lookup.lookupAttr(pe).isReversed();
    }

    private boolean hasFlag(byte mask) {
        return (collectFlags() & mask) != 0;
    }

    public double getSize() {
        return extent.getMainSize();
    }

    public double getStart() {
        return extent.getOffset();
    }

    public double getEnd() {
        return extent.getCrossSize();
    }

    /**
     * cross is the line between the two label bands: trailing-side labels end one margin before
     * it, leading-side labels start one margin after it, and centered labels are centered on it.
     */
    public void setPosition(double cross) {
        this.offsetY = cross - extent.getOffset();
        applyPositions();
    }

    private void applyPositions() {
        Block annotations = RenderState.getBlockList(layoutContext);
        boolean loop = LayoutFlags.isSecondary();
        // With the secondary flag off only the first label is moved; strategy.place runs for each
        // moved label when a block list exists.
        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            ContextConfig tr = (ContextConfig) iterator.next();
            Point p = (Point) positions.get(tr);
            tr.setLocation(offsetX + p.getX(), offsetY + p.getY());
            if (annotations != null) {
                strategy.place(this.layoutContext, tr);
            }

            if (!loop) {
                break;
            }
        }
    }

    private Extent computeExtent(boolean outbound, boolean ascending, Edge dir, Lookup lookup) {
        boolean loop = LayoutFlags.isSecondary();
        // Labels face UP when anchoring and x order agree, else DOWN; the XOR below then picks
        // each label's side.
        Alignment centered = outbound == ascending ? Alignment.UP : Alignment.DOWN;
        Block annotations = RenderState.getBlockList(this.layoutContext);
        double trailing = 0.0;
        double leading = 0.0;

        for (ContextConfig tr : (ArrayList<ContextConfig>) items) {
            if (annotations != null) {
                annotations.updateLabel(this.layoutContext, tr, centered);
                RenderState.adjust(tr.getDescriptor(), dir, lookup);
            }

            PathValue stl = tr.getDescriptor();
            measure: {
                // The first pass finds the band heights: centered labels need half their height on
                // both sides, others their height plus margin on their own side. With the
                // secondary flag off, only the first label is measured, and a trailing-side label
                // raises both bands.
                if (stl.isCentered()) {
                    double half = tr.getHeight() / 2.0;
                    trailing = Math.max(trailing, half);
                    leading = Math.max(leading, half);
                    if (loop) {
                        break measure;
                    }
                }
                if (stl.isAbove() ^ Alignment.UP.equals(centered)) {
                    trailing = Math.max(trailing, tr.getHeight() + marginOf(tr));
                    if (!loop) {
                        leading = Math.max(leading, tr.getHeight() + marginOf(tr));
                    }
                } else {
                    leading = Math.max(leading, tr.getHeight() + marginOf(tr));
                }
            }

            if (!loop) {
                break;
            }
        }

        ArrayList deferred = new ArrayList(items.size());
        double negEnd = 0.0;
        double posEnd = 0.0;

        // The second pass lines up each side in its own row from x = 0, with spacing between
        // labels, and holds centered labels back. With spacing 10, widths 30 and 20 start at 0 and
        // 40, and the row ends at 60.
        for (ContextConfig tr : (ArrayList<ContextConfig>) items) {
            PathValue stl = tr.getDescriptor();
            place: {
                if (stl.isCentered()) {
                    deferred.add(tr);
                    if (loop) {
                        break place;
                    }
                }

                if (stl.isAbove() ^ Alignment.UP.equals(centered)) {
                    if (negEnd > 0.0) {
                        negEnd += spacing;
                    }

                    positions.put(tr, new Point(negEnd, trailing - tr.getHeight() - marginOf(tr)));
                    negEnd += tr.getWidth();
                    if (loop) {
                        break place;
                    }
                }

                if (posEnd > 0.0) {
                    posEnd += spacing;
                }

                positions.put(tr, new Point(posEnd, trailing + marginOf(tr)));
                posEnd += tr.getWidth();
            }

            if (!loop) {
                break;
            }
        }

        // Held-back centered labels follow the longer row; a width-15 label after a row ending at
        // 60 starts at 70 and makes the block 85 wide.
        double maxPos = Math.max(negEnd, posEnd);
        int j = 0;

        while (j < deferred.size()) {
            if (maxPos > 0.0) {
                maxPos += spacing;
            }

            ContextConfig tr = (ContextConfig) deferred.get(j);
            positions.put(tr, new Point(maxPos, trailing - tr.getHeight() / 2.0));
            maxPos += tr.getWidth();
            ++j;
            if (!loop) {
                break;
            }
        }

        // Argument order: block width, then leading as the cross size, then trailing as the
        // offset.
        return new Extent(maxPos, leading, trailing);
    }

    private static double marginOf(ContextConfig tr) {
        PathValue stl = tr.getDescriptor();
        // Only labels above or below the edge keep a margin, clamped at zero.
        return !stl.isAbove() && !stl.isBelow() ? 0.0 : Math.max(0.0, stl.getMargin());
    }

    /**
     * With the secondary flag set, returns true if any label sits on the edge; otherwise only the
     * first label decides. An empty list gives false.
     */
    private boolean hasCrossFlag() {
        boolean loop = LayoutFlags.isSecondary();
        boolean crossing;
        for (ContextConfig tr : (ArrayList<ContextConfig>) items) {
            crossing = tr.getDescriptor().isOnEdge();
            if (!loop) {
                return crossing;
            }
            if (crossing) {
                return true;
            }
            if (!loop) {
                break;
            }
        }
        crossing = false;
        return crossing;
    }

    /**
     * Returns LEADING, TRAILING, both or neither, by whether every label's style carries that bit;
     * the scan stops once neither can hold. An empty list, or the secondary flag being off, yields
     * both bits without reading a label.
     */
    private byte collectFlags() {
        boolean leadingOnly = true;
        boolean loop = LayoutFlags.isSecondary();
        boolean trailingOnly = true;
        Iterator iterator = items.iterator();
        boolean current;

        while (true) {
            if (iterator.hasNext()) {
                current = leadingOnly;
                if (!loop) {
                    break;
                }
                if (current || trailingOnly) {
                    byte bits = (byte) ((ContextConfig) iterator.next()).getDescriptor().getStyle().getValue();
                    if ((bits & (byte) LabelStyle.LEADING.getValue()) == 0) {
                        leadingOnly = false;
                    }

                    if ((bits & (byte) LabelStyle.TRAILING.getValue()) == 0) {
                        trailingOnly = false;
                    }

                    if (loop) {
                        continue;
                    }
                }
            }
            current = leadingOnly;
            break;
        }

        if (current && trailingOnly) {
            return (byte) (LabelStyle.LEADING.getValue() | LabelStyle.TRAILING.getValue());
        } else if (leadingOnly) {
            return (byte) LabelStyle.LEADING.getValue();
        } else {
            return trailingOnly ? (byte) LabelStyle.TRAILING.getValue() : (byte) 0;
        }
    }

    /**
     * mainSize is the block width along the edge, offset the trailing band height, crossSize the
     * leading band height, and totalSize their sum.
     */
    private static class Extent {
        private final double mainSize;
        private final double totalSize;
        private final double offset;
        private final double crossSize;

        Extent(double mainSize, double trailing, double offset) {
            this.mainSize = mainSize;
            this.crossSize = trailing;
            this.offset = offset;
            this.totalSize = offset + trailing;
        }

        public double getOffset() {
            return this.offset;
        }

        public double getCrossSize() {
            return this.crossSize;
        }

        public double getTotal() {
            return this.totalSize;
        }

        public double getMainSize() {
            return this.mainSize;
        }
    }
}
