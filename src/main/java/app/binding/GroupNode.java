/*
 * Models a row in a tree of rows, where each GroupNode holds a parent link and an ordered child
 * list, and addChild, insertChild and removeChild keep the two in step. invalidate derives the
 * row's location and size from its parent, stacking rows top to bottom inside the parent's area,
 * each as tall as its total port size. getCapability answers lookups with hit testers for the
 * row's sides and inside, a bounds provider, or the row itself; when the row's context is a
 * ShapeNodeData, that context answers instead. clone gives the copy its own child list, filled
 * with what cloneIfCloneable returns for each child.
 */
package app.binding;

import app.graph.style.node.NodeStyle;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.PointView;
import app.geometry.SizeD;
import A.A.A.properties.AccessMode;
import app.graph.labeling.LabelLayoutSpec;
import app.util.ListEnumerable;
import app.util.Marker;
import app.util.QueryIterable;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Viewport;
import app.view.input.HitCandidates;
import app.view.input.HitTester2;
import app.view.input.ToolContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

@Deprecated
@app.properties.Binding(
        mapper = LabelLayoutSpec.class
)
@Marker
public class GroupNode extends AbstractLabel implements Container2, ShapeNodeData.CapabilityProvider {
    /**
     * Ordered child rows. childrenView wraps this same list, so whenever the list object is
     * replaced the view has to be rebuilt too.
     */
    private List<Container2> children2;
    /**
     * Set only through setParent, which the add, insert and remove methods call. Null marks a
     * detached row, which invalidate gives an empty size.
     */
    private Container2 parent;
    private ListEnumerable<Container2> childrenView;

    public GroupNode() {
        this.children2 = new ArrayList();
        this.childrenView = ListEnumerable.from(children2);
    }

    @Override
    public final Container2 getParent() {
        return this.parent;
    }

    final void setParent(Container2 newValue) {
        parent = newValue;
    }

    @Override
    @app.properties.Binding(
            access = AccessMode.CONTENT
    )
    public final QueryIterable<Container2> getChildren() {
        return childrenView;
    }

    /**
     * Because of the cast, only GroupNode rows can be added, and any other Container2 fails with
     * ClassCastException before the list changes. The child is appended, so it is laid out below
     * the existing children.
     */
    @Deprecated
    @Marker
    public final void addChild(Container2 row) {
        ((GroupNode) row).setParent(this);
        children2.add(row);
    }

    /**
     * Clears the parent link before removal. List.remove drops only the first occurrence and
     * leaves the list unchanged if the row is absent.
     */
    final void removeChild(Container2 row) {
        ((GroupNode) row).setParent(null);
        children2.remove(row);
    }

    /**
     * index must lie between 0 and the child count inclusive. Later children move up one index and
     * so one row lower in the layout.
     */
    final void insertChild(Container2 row, int index) {
        ((GroupNode) row).setParent(this);
        children2.add(index, row);
    }

    @Override
    public String toString() {
        // A row with items is shown by its first item's name; otherwise by its rectangle, as IRow
        // [x, y, width, height].
        if (getItems().size() > 0) {
            return getItems().getAt(0).getName();
        } else {
            Bounds bounds = Geometry.toRect(getInsets());
            return "IRow [" + bounds.minX + ", " + bounds.minY + ", " + bounds.width + ", " + bounds.height + "]";
        }
    }

    @Override
    public GroupNode clone() {
        // super.clone copies fields as they are, so the copy would share children2 and
        // childrenView with this row; both are replaced below.
        GroupNode row = (GroupNode) super.clone();
        String guard = ControlFlags.getGuardToken();
        row.setWidth(getWidth());
        row.setHeight(getHeight());
        row.children2 = new ArrayList();
        Iterator iterator = getChildren().iterator();

        while (iterator.hasNext()) {
            Container2 child = (Container2) iterator.next();
            Container2 child2 = (Container2) cloneIfCloneable(child);
            // addChild makes the new row the parent of each copied child.
            row.addChild(child2);
            if (guard != null) {
                return row;
            }
            if (guard != null) {
                break;
            }
        }

        // Without this, the copy's getChildren would still list the original row's children.
        row.childrenView = ListEnumerable.from(row.children2);
        return row;
    }

    @Override
    protected void invalidate() {
        // These defaults remain when the parent is a root port and there is no lookup, so the row
        // is then placed from an empty area with new Insets().
        PointView availableSpace = new Accumulator(Bounds.EMPTY);
        String guard = ControlFlags.getGuardToken();
        Insets required = new Insets();
        if (getParent() == null) {
            // A detached row gets an empty size and keeps its old location.
            Geometry.setSize(properties, SizeD.EMPTY);
        } else {
            // Below a normal row, space comes from the parent's insets area and margins from its
            // layout. Below a root port, space comes from the context's area, with the top margin
            // from the table insets and the other three from the context's insets.
            if (!TreeUtil.isRootPort(getParent())) {
                Container2 parentRow = getParent();
                availableSpace = parentRow.getInsets();
                required = parentRow.getLayout();
            } else if (this.getLookup() != null) {
                GraphContext context = this.getLookup();
                availableSpace = context.getPointView();
                Insets fixedSize = TableLayouts.getTableInsets(context);
                required = Insets.create(context.getInsets().left, fixedSize.top, context.getInsets().right, context.getInsets().bottom);
            }

            // Start at the area's top-left moved by the left and top margins, then add the height
            // of each sibling before this one. Example: an area at (0, 0) with margins left 5 and
            // top 10, and preceding siblings of heights 20 and 30, places this row at (5, 60).
            Point position = Point.add(Geometry.topLeft(availableSpace), new Point(required.left, required.top));
            double rowHeight = TreeUtil.getTotalPortSize(this);
            Iterator iterator = getParent().getChildren().iterator();

            while (iterator.hasNext()) {
                Container2 child = (Container2) iterator.next();
                // Siblings are compared by identity. If this row is not among the parent's
                // children, its location and size stay unchanged.
                if (child == this) {
                    PointUtils.setLocation(properties, position);
                    // Width is availableSpace.getWidth() less required.getWidth(); height is this
                    // row's total port size.
                    Geometry.setSize(properties, new SizeD(availableSpace.getWidth() - required.getWidth(), rowHeight));
                    break;
                }

                position = Point.add(position, new Point(0.0, TreeUtil.getTotalPortSize(child)));
                if (guard != null) {
                    break;
                }
            }

        }
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> serviceType) {
        GraphContext lookup;
        ShapeNodeData dynamicLookup = (lookup = this.getLookup()) instanceof ShapeNodeData ? (ShapeNodeData) lookup : null;
        // A context that is a ShapeNodeData takes precedence; otherwise getCapability answers.
        return dynamicLookup != null ? (TLookup) dynamicLookup.lookup(this, serviceType) : (TLookup) this.getCapability(serviceType);
    }

    @Override
    public final Object getCapability(Class type) {
        // Each request for a hit-testing or bounds type gets a new helper bound to this row.
        // LabelNode and UserObjectHolder are answered by the row itself; any other type is
        // answered by the row if it is an instance, else by super.lookup.
        if (type == HitCandidates.class) {
            return new GroupNode.ChildSides(this);
        } else if (type == Geometry2.class) {
            return new GroupNode.BoundsProvider(this);
        } else if (type == Brush.class) {
            return this.getVisualCreator();
        } else if (type == LabelNode.class) {
            return this;
        } else if (type == LabelBinder.class) {
            return new AbstractLabel.LabelFactory(this);
        } else if (type == NodeStyle.class) {
            return this.getStyle();
        } else if (type == UserObjectHolder.class) {
            return this;
        } else {
            return type.isInstance(this) ? this : super.lookup(type);
        }
    }

    /**
     * Hit testers for five regions of a row. Each recomputes the row's rectangle from getInsets on
     * every test, so they follow later layout changes.
     */
    static final class ChildSides implements HitCandidates {
        private final Container2 node;

        public ChildSides(Container2 node) {
            this.node = node;
        }

        @Override
        public final HitTester2 leadingHeader() {
            return new GroupNode.ChildSides.LeftRightTest(node, true);
        }

        @Override
        public final HitTester2 trailingHeader() {
            return new GroupNode.ChildSides.LeftRightTest(node, false);
        }

        @Override
        public final HitTester2 nearBorder() {
            return new GroupNode.ChildSides.TopBottomTest(node, true);
        }

        @Override
        public final HitTester2 farBorder() {
            return new GroupNode.ChildSides.TopBottomTest(node, false);
        }

        @Override
        public final HitTester2 stripe() {
            return new GroupNode.ChildSides.InsideTest(node);
        }

        private static final class TopBottomTest implements HitTester2 {
            private final Container2 node;
            private final boolean upper;

            public TopBottomTest(Container2 node, boolean upper) {
                this.node = node;
                this.upper = upper;
            }

            @Override
            public final boolean accepts(ToolContext context, @Nonnull Point point) {
                // Tests whether the point is near one edge segment, with context.getScale() as the
                // tolerance. upper picks the segment from getPoint to getMidpoint, otherwise the
                // one from getRounded to getNegated.
                Bounds rect = Geometry.toRect(node.getInsets());
                return this.upper ? point.isNearSegment(rect.getPoint(), rect.getMidpoint(), context.getScale()) : point.isNearSegment(rect.getRounded(), rect.getNegated(), context.getScale());
            }
        }

        private static final class LeftRightTest implements HitTester2 {
            private final Container2 node;
            private final boolean left;

            public LeftRightTest(Container2 node, boolean left) {
                this.node = node;
                this.left = left;
            }

            @Override
            public final boolean accepts(ToolContext context, @Nonnull Point point) {
                Bounds bounds = Geometry.toRect(node.getInsets());
                // The left strip starts at the rectangle's point and is as wide as the required
                // left space. The right strip ends at getMidpoint and is as wide as the required
                // right space. Both span the full height. Example: right space 12 and a
                // getMidpoint x of 300 give a strip from x 288 to 300.
                Bounds hitArea = this.left ? new Bounds(bounds.getPoint(), new SizeD(TreeUtil.getRequiredSpace(node).left, bounds.height)) : new Bounds(Point.subtract(bounds.getMidpoint(), new Point(TreeUtil.getRequiredSpace(node).right, 0.0)), new SizeD(TreeUtil.getRequiredSpace(node).right, bounds.height));
                // The point counts as a hit if a circle of radius context.getScale() around it
                // touches the strip.
                return hitArea.intersectsCircle(point, context.getScale());
            }
        }

        private static final class InsideTest implements HitTester2 {
            private final Container2 node;

            public InsideTest(Container2 node) {
                this.node = node;
            }

            @Override
            public final boolean accepts(ToolContext context, @Nonnull Point point) {
                // Radius 0 makes this a plain containment test, with no tolerance that grows with
                // scale.
                return Geometry.toRect(node.getInsets()).intersectsCircle(point, 0.0);
            }
        }
    }

    /**
     * The viewport is ignored; the bounds are derived from the row's insets on each call.
     */
    static class BoundsProvider implements Geometry2 {
        private final Container2 node;

        public BoundsProvider(Container2 node) {
            this.node = node;
        }

        @Override
        @Nonnull
        public final Bounds resolve(Viewport viewport) {
            return Geometry.toRect(this.node.getInsets());
        }
    }
}
