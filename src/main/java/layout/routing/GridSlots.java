/*
 * Builds twelve slot objects for one node, three per side, and serves them by a side number that
 * wraps modulo four. With LayoutFlags.isPrimary() off, the constructor uses grid-aligned Bounds
 * slots when snapping is on and the node's mode is ON_GRID. Otherwise it uses
 * WeightedCrossingCounter slots when hasPositiveScale holds, and EdgeSlot slots if not. Edges
 * added as children are kept in an ElementSet created on first use.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.layout.Graph;
import app.layout.NodeBounds;

/**
 * Twelve slots of a node, three on each of its four sides.
 */
class GridSlots implements FunctionUtils {

    private NodeBounds source;
    private AbstractSpacedLayout[] slots;
    /**
     * Null until the first addChild call, so getRoot returns null before then.
     */
    private ElementSet children;

    GridSlots(Node2 node, Graph context, GridSnapper options, Lookup hits) {
        // loop and block both hold the primary flag; when it is set, each group below falls
        // through and is overwritten by the next, ending with Bounds slots.
        boolean loop = LayoutFlags.isPrimary();
        this.source = context.getNodeBounds(node);
        boolean block = loop;
        this.slots = new AbstractSpacedLayout[12];
        // The non-grid kinds are used when snapping is disabled or the node's snap mode code
        // differs from ON_GRID's, the two codes being compared as bytes.
        if (!options.isEnabled() || (byte) options.getSnapInfo(node, context).getValue() != (byte) PlacementMode.ON_GRID.getValue()) {
            if (hasPositiveScale(node, hits)) {
                // Side s uses indices 3s to 3s+2; the first two slots of a side get the flag false
                // and the third gets it true.
                this.slots[0]  = new WeightedCrossingCounter(source, 0, false, hits);
                this.slots[1]  = new WeightedCrossingCounter(source, 0, false, hits);
                this.slots[2]  = new WeightedCrossingCounter(source, 0, true,  hits);
                this.slots[3]  = new WeightedCrossingCounter(source, 1, false, hits);
                this.slots[4]  = new WeightedCrossingCounter(source, 1, false, hits);
                this.slots[5]  = new WeightedCrossingCounter(source, 1, true,  hits);
                this.slots[6]  = new WeightedCrossingCounter(source, 2, false, hits);
                this.slots[7]  = new WeightedCrossingCounter(source, 2, false, hits);
                this.slots[8]  = new WeightedCrossingCounter(source, 2, true,  hits);
                this.slots[9]  = new WeightedCrossingCounter(source, 3, false, hits);
                this.slots[10] = new WeightedCrossingCounter(source, 3, false, hits);
                this.slots[11] = new WeightedCrossingCounter(source, 3, true,  hits);
                if (!block) {
                    return;
                }
            }
            this.slots[0]  = new EdgeSlot(source, 0, false);
            this.slots[1]  = new EdgeSlot(source, 0, false);
            this.slots[2]  = new EdgeSlot(source, 0, true);
            this.slots[3]  = new EdgeSlot(source, 1, false);
            this.slots[4]  = new EdgeSlot(source, 1, false);
            this.slots[5]  = new EdgeSlot(source, 1, true);
            this.slots[6]  = new EdgeSlot(source, 2, false);
            this.slots[7]  = new EdgeSlot(source, 2, false);
            this.slots[8]  = new EdgeSlot(source, 2, true);
            this.slots[9]  = new EdgeSlot(source, 3, false);
            this.slots[10] = new EdgeSlot(source, 3, false);
            this.slots[11] = new EdgeSlot(source, 3, true);
            if (!block) {
                return;
            }
        }
        // Grid cell size handed to every Bounds slot.
        double cell = options.getGridSize();
        this.slots[0]  = new Bounds(source, 0, cell, false);
        this.slots[1]  = new Bounds(source, 0, cell, false);
        this.slots[2]  = new Bounds(source, 0, cell, true);
        this.slots[3]  = new Bounds(source, 1, cell, false);
        this.slots[4]  = new Bounds(source, 1, cell, false);
        this.slots[5]  = new Bounds(source, 1, cell, true);
        this.slots[6]  = new Bounds(source, 2, cell, false);
        this.slots[7]  = new Bounds(source, 2, cell, false);
        this.slots[8]  = new Bounds(source, 2, cell, true);
        this.slots[9]  = new Bounds(source, 3, cell, false);
        this.slots[10] = new Bounds(source, 3, cell, false);
        this.slots[11] = new Bounds(source, 3, cell, true);
    }

    /**
     * Returns {@code true} when the lookup holds a positive scale for at
     * least one edge of the node.
     */
    private boolean hasPositiveScale(Node2 node, Lookup hits) {
        // With the primary flag off, the first edge with a width above zero returns true, and a
        // node without edges returns false; with the flag set, only the first edge is checked and
        // any nonzero width counts, since sign & 1 is 1 for both 1 and -1.
        boolean loop = LayoutFlags.isPrimary();
        EdgeIterator iter = node.edges();
        int sign;
        while (iter.ok()) {
            double scale = hits.lookupAttr(iter.edge()).getWidth();
            sign = scale > 0.0 ? 1 : (scale == 0.0 ? 0 : -1);
            if (loop) {
                return (sign & 1) != 0;
            }
            if (sign > 0) {
                return true;
            }
            iter.next();
            if (loop) {
                break;
            }
        }
        sign = 0;
        return (sign & 1) != 0;
    }

    @Override
    public AbstractSpacedLayout firstSlot(int wave) {
        // Precedence makes this ((4 + wave) & 3) * 3, so any int maps to a side 0 to 3: wave -1
        // gives slot 9, wave 5 gives slot 3.
        return this.slots[(4 + wave & 3) * 3];
    }

    @Override
    public AbstractSpacedLayout thirdSlot(int wave) {
        return this.slots[2 + (4 + wave & 3) * 3];
    }

    @Override
    public AbstractSpacedLayout secondSlot(int wave) {
        return this.slots[1 + (4 + wave & 3) * 3];
    }

    @Override
    public double getSize(int wave) {
        // Odd sides run vertically, so their length is the node height; even sides use the width.
        return (4 + wave & 3 & 1) == 1 ? this.source.getHeight() : this.source.getWidth();
    }

    @Override
    public int countSlots(int wave) {
        // Adds up the sizes of the three slots of the side, starting at index 3 times the side.
        int wave1 = (4 + wave & 3) * 3;
        int rv = this.slots[wave1++].size();
        rv += this.slots[wave1++].size();
        rv += this.slots[wave1++].size();
        return rv;
    }

    @Override
    public ElementSet getChildren() {
        return this.children;
    }

    @Override
    public ListNode getRoot() {
        return this.children == null ? null : this.children.head();
    }

    @Override
    public void addChild(Edge child) {
        if (this.children == null) {
            this.children = new ElementSet();
        }
        this.children.add(child);
    }
}
