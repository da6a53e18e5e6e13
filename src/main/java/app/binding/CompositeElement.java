/*
 * Models a record as a node in a tree of LabelBuilder records and lays it out in a row beside its
 * siblings. The parent link and the ordered child list are kept in step by addChild, removeChild
 * and insertChild, and the child order decides each record's horizontal place. invalidate takes an
 * area and insets from the parent, or from the lookup when the parent is a tree root, and sets
 * this record's location and size. lookup and getCapability map requested types to hit testers, a
 * bounds provider, the style or the record itself, and clone copies the child subtree.
 */
package app.binding;

import app.graph.style.node.NodeStyle;
import app.geometry.Bounds;
import app.geometry.PointView;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Accumulator;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.SizeD;
import A.A.A.properties.AccessMode;
import app.properties.Binding;
import app.graph.labeling.ColumnModel;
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
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A record that lays itself out next to its sibling records inside its parent record.
 */
@Deprecated
@Binding(mapper = ColumnModel.class)
@Marker
public class CompositeElement extends AbstractLabel implements LabelBuilder, ShapeNodeData.CapabilityProvider {

  /**
   * Ordered children; their order sets the left-to-right placement computed in invalidate, and
   * getChildren exposes them through childrenView.
   */
  private List<LabelBuilder> children;
  private LabelBuilder parent;
  /**
   * Built over the children list object itself, so it must be rebuilt whenever that list is
   * replaced, as clone does.
   */
  private ListEnumerable<LabelBuilder> childrenView;

  public CompositeElement() {
    this.children = new ArrayList<LabelBuilder>();
    this.childrenView = ListEnumerable.from(this.children);
  }

  @Override
  public final LabelBuilder getParent() {
    return parent;
  }

  /**
   * Package-private so the parent link is changed through addChild, removeChild and insertChild,
   * which set it together with the list.
   */
  final void setParent(LabelBuilder value) {
    parent = value;
  }

  @Binding(access = AccessMode.CONTENT)
  @Override
  public final QueryIterable<LabelBuilder> getChildren() {
    return this.childrenView;
  }

  /**
   * The child must be a CompositeElement, or the cast throws ClassCastException before the list is
   * touched; the child is appended, so it is placed after all existing siblings.
   */
  @Marker
  @Deprecated
  public final void addChild(LabelBuilder child) {
    ((CompositeElement)child).setParent(this);
    this.children.add(child);
  }

  /**
   * List.remove drops only the first occurrence, and the parent link is cleared even when the
   * child was not in the list.
   */
  final void removeChild(LabelBuilder child) {
    ((CompositeElement)child).setParent(null);
    this.children.remove(child);
  }

  /**
   * index must lie between 0 and the child count inclusive, as for ArrayList.add; children at and
   * after it move one place to the right.
   */
  final void insertChild(LabelBuilder child, int index) {
    ((CompositeElement)child).setParent(this);
    this.children.add(index, child);
  }

  @Override
  protected void invalidate() {
    // These defaults stay in use when the parent is a tree root and there is no lookup, giving an
    // area from Bounds.EMPTY and default insets.
    PointView offset = new Accumulator(Bounds.EMPTY);
    Insets insets = new Insets();
    // A detached record gets an empty size and keeps its old location.
    if (getParent() == null) {
      Geometry.setSize(this.properties, SizeD.EMPTY);
      return;
    } else if (!TreeUtil.isRootNode(getParent())) {
      LabelBuilder parent = getParent();
      // Under a non-root parent, the parent's getInsets supplies the area and its getLayout the
      // insets.
      offset = parent.getInsets();
      insets = parent.getLayout();
    } else if (getLookup() != null) {
      GraphContext lookup = getLookup();
      offset = lookup.getPointView();
      Insets ins = TableLayouts.getTableInsets(lookup);
      // Left and right come from the table insets, top and bottom from the lookup's own insets.
      insets = Insets.create(ins.left, lookup.getInsets().top, ins.right, lookup.getInsets().bottom);
    }

    // each preceding sibling shifts this record to the right by its total size
    Point newPointView = Point.add(Geometry.topLeft(offset), new Point(insets.left, insets.top));

    // Only this record's own total size is used as its width; its height is what remains of the
    // area after the insets.
    double width = TreeUtil.getTotalNodeSize(this);
    // Worked example: area top-left (10, 20) with insets left 5 and top 3 gives a start of (15,
    // 23); two preceding siblings of total size 40 and 60 move it to (115, 23). If this record is
    // not found among the parent's children, neither location nor size changes.
    for (LabelBuilder n : getParent().getChildren()) {
      if (n == this) {
        PointUtils.setLocation(this.properties, newPointView);
        // For example an area height of 100 with an insets height of 10 gives a height of 90.
        Geometry.setSize(this.properties, new SizeD(width, offset.getHeight() - insets.getHeight()));
        break;
      }

      newPointView = Point.add(newPointView, new Point(TreeUtil.getTotalNodeSize(n), 0));
    }
  }

  @Override
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    // A lookup that is a ShapeNodeData answers every request; getCapability is used only when
    // it is not.
    GraphContext lookup = getLookup();
    ShapeNodeData val = lookup instanceof ShapeNodeData ? (ShapeNodeData)lookup : null;

    // Both casts are unchecked, so a result of the wrong type only fails where the caller uses it.
    return val != null ? (TLookup)val.lookup(this, type) : (TLookup)getCapability(type);
  }

  /**
   * Checks run in order: the listed types first, then any type this record is an instance of, then
   * the superclass lookup. Hit candidates, the bounds provider and the label factory are new
   * objects on each call, while LabelNode and UserObjectHolder return this record itself.
   */
  @Override
  public final Object getCapability(Class type) {
    if (type == HitCandidates.class) {
      return new ElementHitTests(this);
    } else if (type == Geometry2.class) {
      return new ElementBoundsProvider(this);
    } else if (type == Brush.class) {
      return this.getVisualCreator();
    } else if (type == LabelNode.class) {
      return this;
    } else if (type == LabelBinder.class) {
      return new LabelFactory(this);
    } else if (type == NodeStyle.class) {
      return this.getStyle();
    } else if (type == UserObjectHolder.class) {
      return this;
    } else if (type.isInstance(this)) {
      return this;
    } else {
      return super.lookup(type);
    }
  }

  @Override
  public String toString() {
    // Names the record after its first item when it has one; otherwise prints the bounds taken
    // from getInsets.
    if (getItems().size() > 0) {
      return getItems().getAt(0).getName();
    }
    Bounds r = Geometry.toRect(getInsets());
    return "IColumn [" + r.minX + ", " + r.minY + ", " + r.width + ", " + r.height + "]";
  }

  @Override
  public CompositeElement clone()  {
    // The clone's children list and view are replaced below so that it does not keep this record's
    // list.
    CompositeElement result = (CompositeElement)super.clone();

    result.setWidth(getWidth());
    result.setHeight(getHeight());

    result.children = new ArrayList<LabelBuilder>();
    for (LabelBuilder child : getChildren()) {
      // Each child is cloned as cloneIfCloneable allows and added through addChild, which makes
      // the clone its parent; the added child must again be a CompositeElement.
      LabelBuilder clonedChild = (LabelBuilder)cloneIfCloneable(child);
      result.addChild(clonedChild);
    }
    result.childrenView = ListEnumerable.from(result.children);

    return result;
  }

  /**
   * Supplies five hit testers over the element's bounds from getInsets: header bands at top and
   * bottom, the whole area, and two border segments, using the tool context's scale as tolerance
   * where one is needed.
   */
  static final class ElementHitTests implements HitCandidates
  {

    private final LabelBuilder element;

    public ElementHitTests(LabelBuilder element) {
      this.element = element;
    }

    @Override
    public final HitTester2 leadingHeader() {
      return new ElementContainmentTest(element, true);
    }

    @Override
    public final HitTester2 trailingHeader() {
      return new ElementContainmentTest(element, false);
    }

    @Override
    public final HitTester2 stripe() {
      return new ElementNonEmptyTest(element);
    }

    @Override
    public final HitTester2 nearBorder() {
      return new ElementBoundsTest(element, true);
    }

    @Override
    public final HitTester2 farBorder() {
      return new ElementBoundsTest(element, false);
    }


    private static final class ElementBoundsTest implements HitTester2 {

      private final LabelBuilder element;
      private final boolean useOuterBounds;

      public ElementBoundsTest(LabelBuilder element, boolean useOuterBounds) {
        this.element = element;
        this.useOuterBounds = useOuterBounds;
      }

      @Override
      public final boolean accepts(ToolContext context, @Nonnull Point p) {
        Bounds rect = Geometry.toRect(element.getInsets());
        // With useOuterBounds the segment runs from getPoint to getRounded, otherwise from
        // getMidpoint to getNegated; a point hits when it lies within the scale distance of that
        // segment.
        return useOuterBounds ? p.isNearSegment(rect.getPoint(), rect.getRounded(), context.getScale()) :
                p.isNearSegment(rect.getMidpoint(), rect.getNegated(), context.getScale());
      }
    }

    private static final class ElementContainmentTest implements HitTester2 {

      private final LabelBuilder element;
      private final boolean useInnerBounds;

      public ElementContainmentTest(LabelBuilder element, boolean useInnerBounds) {
        this.element = element;
        this.useInnerBounds = useInnerBounds;
      }

      @Override
      public final boolean accepts(ToolContext context, @Nonnull Point p) {
        Bounds rect = Geometry.toRect(element.getInsets());
        // The leading band starts at the rectangle's point and is as tall as the required top
        // space; the trailing band ends at getRounded and is as tall as the required bottom space.
        // For a 100 by 50 rectangle at (0, 0) with top space 10, the leading band is (0, 0, 100,
        // 10).
        Bounds inner = useInnerBounds ? new Bounds(rect.getPoint(), new SizeD(rect.width,
                TreeUtil.getRequiredSpace(element).top)) : new Bounds(Point.subtract(rect.getRounded(),
                new Point(0, TreeUtil.getRequiredSpace(element).bottom)),
                new SizeD(rect.width, TreeUtil.getRequiredSpace(element).bottom));
        return inner.intersectsCircle(p, context.getScale());
      }
    }

    private static final class ElementNonEmptyTest implements HitTester2 {

      private final LabelBuilder element;

      public ElementNonEmptyTest(LabelBuilder element) {
        this.element = element;
      }

      @Override
      public final boolean accepts(ToolContext context, @Nonnull Point p) {
        Bounds rect = Geometry.toRect(element.getInsets());
        // A zero radius makes this a plain test of whether the point lies in the whole rectangle.
        return rect.intersectsCircle(p, 0);
      }
    }
  }

  static class ElementBoundsProvider implements Geometry2 {

    private final LabelBuilder element;

    public ElementBoundsProvider(LabelBuilder element) {
      this.element = element;
    }

    @Nonnull
    @Override
    public final Bounds resolve(Viewport context) {
      // Bounds are read from the element on every call, so they follow later layout changes; the
      // viewport is not used.
      return Geometry.toRect(this.element.getInsets());
    }
  }
}
