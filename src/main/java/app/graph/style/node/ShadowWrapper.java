/*
 * Draws a blurred drop shadow under any wrapped node style and forwards every other role to that
 * style. Each wrapper owns one ShadowDelegate that serves all roles: a createX call binds the
 * wrapper and node into it and returns it, and then painting, bounds, hit tests and lookups
 * consult the wrapped style for that node. Painting renders the wrapped painter into an off-screen
 * silhouette, tints it, blurs it and caches the bitmap, then draws it offset behind the live
 * painter. Setters that change the look set the dirty flag, and the next paint rebuilds the
 * bitmap.
 */
package app.graph.style.node;

import app.properties.DefaultValue;
import app.properties.Binding;
import app.binding.Lookup;
import app.binding.Node2;
import app.binding.Resolver;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.util.ImageFilters;
import app.util.Attributes;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.Factory;
import app.view.Viewport;
import app.view.input.AnchorProvider;
import app.view.input.HitTester2;
import app.view.input.ItemPositionProvider;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Objects;

@Binding(contentProperty = "Wrapped")
@Attributes(nullable = false, required = true, inherited = false)
public class ShadowWrapper implements NodeStyle, Cloneable {

  private ShadowDelegate painter;
  /**
   * A fully transparent background used to clear the bitmap before the wrapped shape is drawn into
   * it.
   */
  private static final Color TRANSPARENT = new Color(255, 255, 255, 0);
  /**
   * SRC_IN keeps the alpha already painted and replaces the colour, so filling the whole bitmap
   * afterwards tints only the pixels the wrapped painter touched. With the default alpha of 128, a
   * fully opaque pixel ends up about half opaque.
   */
  private static final AlphaComposite SHADOW_COMPOSITE = AlphaComposite.getInstance(
          AlphaComposite.SRC_IN, 1.0f);
  /**
   * Shared between the wrapper and its delegate: the setters set it, and the delegate clears it
   * after rebuilding the bitmap.
   */
  private boolean dirty;

  private NodeStyle wrapped;
  private Color shadowColor;
  private int blurRadius;
  private Point offset;

  public ShadowWrapper() {
    this(new BoxStyle());
  }

  public ShadowWrapper(NodeStyle wrapped) {
    painter = new ShadowDelegate();
    shadowColor = new Color(0, 0, 0, 128);
    dirty = false;
    offset = new Point(2.0, 2.0);

    if (wrapped == null) {
      throw new NullPointerException("wrapped");
    }
    this.wrapped = wrapped;
    // Going through the setter marks the wrapper dirty, because blurRadius starts at 0 and 4
    // differs; this overrides the dirty = false above.
    this.setBlurRadius(4);
  }

  @Attributes(nullable = false, required = true)
  public final NodeStyle getWrapped() {
    return wrapped;
  }

  @Attributes(nullable = false, required = true)
  public final void setWrapped(NodeStyle value) {
    if (value == null) {
      throw new NullPointerException();
    }
    // The comparison is by identity, so an equal but distinct style still counts as a change and
    // forces a rebuild.
    if (this.wrapped != value) {
      this.wrapped = value;
      markDirty();
    }
  }

  @Override
  public final RenderState getViewState() {
    return painter;
  }

  @Override
  public ShadowWrapper clone() {
    try {
      ShadowWrapper copy = (ShadowWrapper) super.clone();
      // A fresh delegate bound to the copy gives the copy its own cached bitmap, which the copy's
      // own dirty flag rebuilds.
      copy.painter = copy.new ShadowDelegate();
      return copy;
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
    }
  }

  /**
   * Callable from outside, which is the only way to force a rebuild when the wrapped style is
   * changed in place: setWrapped reacts only to a different instance.
   */
  public void markDirty() {
    this.dirty = true;
  }

  @Attributes(nullable = false, required = true)
  @DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = 4)
  public int getBlurRadius() {
    return this.blurRadius;
  }

  @Attributes(nullable = false, required = true)
  @DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = 4)
  public void setBlurRadius(int value) {
    // Zero passes and leaves a margin of 5 on each side of the bitmap; only negative values throw.
    if (value < 0) {
      throw new IllegalArgumentException("Blur radius must be positive");
    }
    // The check runs before the assignment, so setting the current value leaves the cache
    // untouched.
    if (this.blurRadius != value) {
      markDirty();
    }
    blurRadius = value;
  }

  @Attributes(nullable = false, required = true)
  @DefaultValue(classValue = Point.class, stringValue = "2,2")
  public Point getOffset() {
    return this.offset;
  }

  @Attributes(nullable = false, required = true)
  @DefaultValue(classValue = Point.class, stringValue = "2,2")
  public void setOffset(Point value) {
    // Objects.equals copes with null on either side. A changed offset marks the wrapper dirty even
    // though the offset is applied only in the image painter's transform, not baked into the
    // bitmap.
    if (!Objects.equals(offset, value)) {
      markDirty();
    }
    this.offset = value;
  }

  @Attributes(nullable = false, required = true)
  @DefaultValue(classValue = Color.class, stringValue = "#80000000")
  public Color getShadowColor() {
    return shadowColor;
  }

  @Attributes(nullable = false, required = true)
  @DefaultValue(classValue = Color.class, stringValue = "#80000000")
  public void setShadowColor(Color value) {
    // A different shadow colour marks the cache dirty, so the bitmap is rebuilt with it.
    if (!Objects.equals(shadowColor, value)) {
      markDirty();
    }
    shadowColor = value;
  }

  private static class ShadowGroup extends RenderGroup {

    /**
     * Records which wrapped style built the group's inner painter, so updateNode can tell when the
     * style has been swapped.
     */
    NodeStyle wrapped;
  }

  /**
   * An inner class: it reads the enclosing wrapper's blur radius, offset, colour and dirty flag
   * through ShadowWrapper.this, while owner, set by the createX calls, supplies the wrapped style.
   * Because node and owner are mutable, the delegate serves one node at a time, and the last
   * createX call decides which.
   */
  class ShadowDelegate implements RenderState, Clipper,
          Geometry2, Handler, PopupFilter, HitTester2, Lookup, Brush {

    /**
     * The size of the drawn shape in bitmap pixels from the latest rebuild, after any downscale.
     * The image painter divides by these values to stretch the bitmap back to node size.
     */
    double width;
    double height;
    /**
     * The blur radius actually used for the latest bitmap, in bitmap pixels.
     */
    double shadowBlur;
    private BufferedImage cachedImage;
    private ShadowWrapper owner;
    private Node2 node;
    /**
     * The largest bitmap side, in pixels, that rendering aims for; larger shapes are drawn at
     * reduced scale and stretched when painted.
     */
    static final int MAX_SIZE = 256;

    protected final ShadowWrapper getOwner() {
      return owner;
    }

    protected final void setOwner(ShadowWrapper value) {
      owner = value;
    }

    protected final Node2 getNode() {
      return node;
    }

    protected final void setNode(Node2 value) {
      node = value;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Brush createBrush(Node2 context, NodeStyle node) {
      // Every createX method follows this pattern: when the style is a ShadowWrapper it binds and
      // returns this, and otherwise it returns a neutral fallback and leaves the bound state
      // unchanged.
      ShadowWrapper shadowWrapper = node instanceof ShadowWrapper ? (ShadowWrapper) node : null;
      if (shadowWrapper != null) {
        this.setOwner(shadowWrapper);
        this.setNode(context);
        return this;
      }

      return EmptyRenderer.INSTANCE;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Geometry2 createGeometry(Node2 context, NodeStyle node) {
      ShadowWrapper shadowWrapper = node instanceof ShadowWrapper ? (ShadowWrapper) node : null;
      if (shadowWrapper != null) {
        this.setOwner(shadowWrapper);
        this.setNode(context);
        return this;
      }

      return Geometry2.emptyResolver;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public HitTester2 createHitTester(Node2 context,
            NodeStyle node) {
      ShadowWrapper shadowWrapper = node instanceof ShadowWrapper ? (ShadowWrapper) node : null;
      if (shadowWrapper != null) {
        this.setOwner(shadowWrapper);
        this.setNode(context);
        return this;
      }

      // Unlike the popup filter, which falls back to NEVER, a foreign style falls back to
      // HitTester2.ALWAYS here.
      return HitTester2.ALWAYS;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public PopupFilter createPopupFilter(Node2 node, NodeStyle instance) {
      ShadowWrapper shadowWrapper = instance instanceof ShadowWrapper ? (ShadowWrapper) instance : null;
      if (shadowWrapper != null) {
        this.setOwner(shadowWrapper);
        this.setNode(node);
        return this;
      }

      return PopupFilter.NEVER;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Handler createHandler(Node2 node, NodeStyle value) {
      ShadowWrapper shadowWrapper = value instanceof ShadowWrapper ? (ShadowWrapper) value : null;
      if (shadowWrapper != null) {
        this.setOwner(shadowWrapper);
        this.setNode(node);
        return this;
      }

      return Handler.acceptNone;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Lookup createLookup(Node2 node,
            NodeStyle wrapped) {
      ShadowWrapper shadowWrapper = wrapped instanceof ShadowWrapper ? (ShadowWrapper) wrapped : null;
      if (shadowWrapper != null) {
        this.setOwner(shadowWrapper);
        this.setNode(node);
        return this;
      }

      return Lookup.EMPTY;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public boolean accepts(Viewport context, Bounds box) {
      // Only the node's own rectangle is tested, not the extra margin the shadow covers.
      return box.intersects(new Bounds(node.getPointView()));
    }

    @Override
    public boolean accepts(ToolContext context, Point p) {
      // Clicks are answered by the wrapped style alone; the shadow adds no hit area of its own.
      return owner.wrapped.getViewState().createHitTester(node, owner.wrapped)
              .accepts(context, p);
    }

    @Override
    public boolean accepts(ToolContext context, Bounds bounds) {
      // Rectangle queries likewise go to the wrapped style's popup filter.
      return owner.wrapped.getViewState().createPopupFilter(node, owner.wrapped)
              .accepts(context, bounds);
    }

    @Override
    public Bounds resolve(Viewport context) {
      int blurRadius = ShadowWrapper.this.getBlurRadius();
      Geometry2 sizer = owner.wrapped.getViewState().createGeometry(node,
              owner.wrapped);
      Bounds bounds = sizer.resolve(context);
      // If the wrapped bounds have zero or negative width or height, the node's own rectangle is
      // used instead, so the shadow still has a base.
      if (bounds.width <= 0 || bounds.height <= 0) {
        bounds = Geometry.toRect(node.getPointView());
      }
      // Extend the wrapped bounds by the offset shadow and its blur
      double minX = Math.min(bounds.getMinX(), bounds.getMinX() + getOffset().getX() - blurRadius);
      double minY = Math.min(bounds.getMinY(), bounds.getMinY() + getOffset().getY() - blurRadius);
      double maxX = Math.max(bounds.getLength(), bounds.getLength() + getOffset().getX() + blurRadius);
      double maxY = Math.max(bounds.getAngle(), bounds.getAngle() + getOffset().getY() + blurRadius);

      return new Bounds(minX, minY, maxX - minX, maxY - minY);
    }

    @Override
    public Clipper createClipper(Node2 node, NodeStyle source) {
      ShadowWrapper shadowWrapper = source instanceof ShadowWrapper ? (ShadowWrapper) source : null;
      if (shadowWrapper != null) {
        // Clipping always comes from the wrapped style, and this call does not rebind owner or
        // node.
        return shadowWrapper.wrapped.getViewState().createClipper(node, shadowWrapper.wrapped);
      }
      return EmptyClipper.INSTANCE;
    }

    @Override
    public Point intersectSegment(Point p, Point pathHint) {
      // These three methods go through createClipper with the bound node and owner, so a createX
      // call must have happened first.
      return createClipper(this.node, this.owner).intersectSegment(p, pathHint);
    }

    @Override
    public boolean containsPoint(Point p) {
      return createClipper(this.node, this.owner).containsPoint(p);
    }

    @Override
    public Path createOutline() {
      return createClipper(this.node, this.owner).createOutline();
    }

    @Override
    public Painter createNode(RenderContext context) {
      NodeStyle wrapped = owner.wrapped;
      Brush delegatePainter = wrapped.getViewState().createBrush(node, wrapped);
      Painter innerPainter = delegatePainter.createNode(context);
      // A null inner painter means the wrapped style draws nothing, so no group is built and null
      // is returned.
      if (innerPainter != null) {
        Geometry2 nodeSizeProvider = wrapped.getViewState().createGeometry(node, wrapped);
        Bounds rvbounds = nodeSizeProvider.resolve(context);

        // The bitmap is shared by every node this delegate paints and is reused until something
        // marks the wrapper dirty. A change in the wrapped bounds alone does not trigger a
        // rebuild, because the image painter stretches the existing bitmap.
        if (cachedImage == null || dirty) {
          cachedImage = createShadowImage(context, rvbounds, innerPainter);
          dirty = false;
        }

        // updateNode reads the children by index: slot 0 holds the shadow image painter and slot 1
        // the live inner painter.
        ShadowImagePainter imagePainter = new ShadowImagePainter();
        // This must come after the rebuild above, because updateTransform reads the width, height
        // and shadowBlur that createShadowImage sets.
        imagePainter.updateTransform(rvbounds);
        ShadowGroup grp = new ShadowGroup();
        grp.wrapped = wrapped;
        grp.addChild(imagePainter);
        grp.addChild(innerPainter);

        Factory.fireValueEvent(context, grp, grp::disposeChildren);
        return grp;
      }
      return null;
    }

    @Override
    public Painter updateNode(RenderContext context, Painter old) {
      String[] flags = StringTable.getStrings();
      // Anything that is not a ShadowGroup cannot be patched and falls through to createNode at
      // the end.
      ShadowGroup oldShadowGroup = old instanceof ShadowGroup ? (ShadowGroup) old : null;

      if (oldShadowGroup != null) {
        NodeStyle wrapped = owner.wrapped;
        Brush delegatePainter = wrapped.getViewState().createBrush(node, wrapped);
        Painter innerPainter = oldShadowGroup.getChildren().get(1);

        Painter newPainter;

        // The style stored in the group is compared by identity; a swapped style is recorded and
        // its brush builds the inner painter again.
        if (wrapped != oldShadowGroup.wrapped) {
          oldShadowGroup.wrapped = wrapped;
          newPainter = delegatePainter.createNode(context);
          if (flags != null) {
            newPainter = delegatePainter.updateNode(context, innerPainter);
          }
        } else {
          newPainter = delegatePainter.updateNode(context, innerPainter);
        }

        // A replaced inner painter goes into slot 1, and the old one is handed to
        // Factory.fireNodeEvent.
        if (newPainter != innerPainter) {
          oldShadowGroup.getChildren().set(1, newPainter);

          Factory.fireNodeEvent(context, innerPainter);
        }

        // A null painter from the wrapped brush drops the whole group, and null is returned.
        if (newPainter != null) {
          Factory.fireValueEvent(context, oldShadowGroup, oldShadowGroup::disposeChildren);

          ShadowImagePainter imagePainter = (ShadowImagePainter)
                  oldShadowGroup.getChildren().get(0);
          Geometry2 geometry = wrapped.getViewState().createGeometry(node, wrapped);
          Bounds rvbounds = geometry.resolve(context);

          // Unlike createNode, only the dirty flag triggers a rebuild here, not a missing bitmap.
          if (dirty) {
            cachedImage = createShadowImage(context, rvbounds, newPainter);
            dirty = false;
          }
          imagePainter.updateTransform(rvbounds);

          return oldShadowGroup;
        } else {
          return null;
        }
      }
      return createNode(context);
    }

    private BufferedImage createShadowImage(RenderContext context,
            Bounds layout, Painter painter) {
      // Kept in fields so the image painter can later map bitmap pixels back to node size.
      width = layout.getWidth();
      height = layout.getHeight();

      // The shape gets a margin of 2*blur+5 on every side, hence the extra 4*blur+10. blurRadius
      // here is still the wrapper's integer field, because the local of the same name is declared
      // below. Example: width 100, height 50 and blur 4 give a 126 by 76 bitmap at scale 1.
      int wi = (int) Math.ceil(width + (4 * blurRadius) + 10);
      int hi = (int) Math.ceil(height + (4 * blurRadius) + 10);

        double scale = 1;
        double blurRadius = ShadowWrapper.this.blurRadius;
        // Scale the image down so that neither side exceeds MAX_SIZE
        if (wi > MAX_SIZE || hi > MAX_SIZE) {
          // Example: wi = 326 and hi = 126 give a scale of 256/326, about 0.785, which also
          // shrinks blur, width and height before the sizes are recomputed.
          scale = ((double) MAX_SIZE) / (double) Math.max(wi, hi);
          blurRadius *= scale;
          width *= scale;
          height *= scale;

          wi = (int) Math.ceil(width + (4.0 * blurRadius) + 10);
          hi = (int) Math.ceil(height + (4.0 * blurRadius) + 10);
        }
        shadowBlur = blurRadius;

        BufferedImage shadowImage = ImageFilters.createImage(wi, hi, true);
        Graphics2D g = (Graphics2D) shadowImage.getGraphics();

        g.setBackground(TRANSPARENT);
        g.clearRect(0, 0, wi, hi);

        AffineTransform originalTransform = g.getTransform();

        try {
          // The last transform given acts first: layout coordinates move to the origin, are
          // scaled, and are then pushed in by the margin. This mirrors the reverse translate in
          // updateTransform.
          g.translate(blurRadius * 2 + 5, blurRadius * 2 + 5);
          g.scale(scale, scale);
          g.translate(-layout.getX(), -layout.getY());

          g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                  RenderingHints.VALUE_ANTIALIAS_ON);
          g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                  RenderingHints.VALUE_STROKE_PURE);

          painter.paint(context, g);

          g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                  RenderingHints.VALUE_ANTIALIAS_DEFAULT);

          // Fill the painted shape with the shadow color
          g.setComposite(SHADOW_COMPOSITE);
          g.setColor(shadowColor);

          // Restoring the original transform makes the fill cover the whole bitmap in pixel
          // coordinates rather than layout coordinates.
          g.setTransform(originalTransform);

          g.fillRect(0, 0, wi, hi);

          // The first argument is half the scaled blur, but at least 1, and the second is the odd
          // width 2*ceil(blur)+1; a blur of 4 gives 2.0 and 9.
          ImageFilters.blur(shadowImage,
                  Math.max(1.0, blurRadius / 2.0), (int) ((Math.ceil(blurRadius) * 2.0) + 1.0));
        } finally {
          // Because dispose runs in finally, the Graphics is released even if the wrapped painter
          // throws.
          g.dispose();
        }

      return shadowImage;
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
      // These four types are always answered by the wrapped style's lookup, Clipper included, even
      // though this delegate implements it too. Anchors, positions and clipping therefore follow
      // the wrapped shape.
      if (type == ItemPositionProvider.class
              || type == AnchorProvider.class
              || type == Resolver.class
              || type == Clipper.class) {
        return owner.wrapped.getViewState().createLookup(node,
                owner.wrapped).lookup(type);
      }

      // Roles this delegate implements itself, such as Brush or HitTester2, are served directly;
      // any other type falls through to the wrapped style.
      if (type.isInstance(this)) {
        return (TLookup) this;
      }

      return owner.wrapped.getViewState().createLookup(node,
              owner.wrapped).lookup(type);
    }

    private class ShadowImagePainter implements Painter {

      private AffineTransform transform;

      ShadowImagePainter() {
        transform = new AffineTransform();
      }

      /**
       * Read the steps in reverse: first shift back by the margin, then stretch by bounds size
       * over bitmap size to undo any downscale, then move to the node corner plus the offset.
       * Example: bounds of width 300 over a bitmap shape of width 235.5 stretch by about 1.27.
       */
      void updateTransform(PointView r) {
        transform.setToIdentity();
        transform.translate(r.getX() + getOffset().getX(),
                r.getY() + getOffset().getY());
        transform.scale(r.getWidth() / width, r.getHeight() / height);
        // This uses the scaled blur radius, matching the margin the bitmap was built with.
        transform.translate(-2 * shadowBlur - 5, -2 * shadowBlur - 5);
      }

      @Override
      public void paint(RenderContext context, Graphics2D g) {
        // The previous interpolation hint is saved so that the bilinear setting below does not
        // carry over into later painting.
        Object oldInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        String[] flags = StringTable.getStrings();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        try {
          g.drawImage(cachedImage, transform, null);
        } finally {
          // If no hint was set before, the key is removed from a copy of the hints and the copy is
          // reapplied, leaving the hint unset as it was.
          if (oldInterpolation == null) {
            RenderingHints hints = new RenderingHints((Map) g.getRenderingHints());
            hints.remove(RenderingHints.KEY_INTERPOLATION);
            g.setRenderingHints(hints);
            if (flags != null) {
              g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
            }
          } else {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
          }
        }
      }

    }

  }

}
