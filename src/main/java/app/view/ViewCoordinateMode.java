package app.view;

import app.util.Attributes;

import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.binding.EditableItem;
import app.binding.Segment;
import app.diagram.ports.location.Constants;
import app.graph.style.node.AbstractStyleProvider;
import app.graph.style.node.ShapeHolder;
import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.SizeD;

import javax.annotation.Nonnull;

/**
 * Renders items either in view coordinates or in world coordinates, depending on
 * {@link #setCoordinateMode(CoordinateMode)}; the default is {@link CoordinateMode#VIEW_COORDINATES}.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public class ViewCoordinateMode implements ViewItemMarker, ViewportListener, Chain {

    /**
     * Creates a new instance.
     */
    public ViewCoordinateMode() {
        // Default shape holder with a 10 by 10 size.
        SizedPortStyle model = new SizedPortStyle();
        model.setSize(new SizeD(10.0, 10.0));
        setContext(model);
        // Repeats the field initializer's value, which has already run before this body.
        setCoordinateMode(CoordinateMode.VIEW_COORDINATES);
    }

    private CoordinateMode coordinateMode = CoordinateMode.VIEW_COORDINATES;

    /**
     * Gets whether to retrieve the coordinates of a segment in view coordinates or not.
     *
     */
  @Nonnull
    public final CoordinateMode getCoordinateMode() {
        return coordinateMode;
    }

    /**
     * Sets whether to retrieve the coordinates of a segment in view coordinates or not.
     *
     */
    public final void setCoordinateMode(@Nonnull CoordinateMode coordinateMode) {
        this.coordinateMode = coordinateMode;
    }

    
  private ShapeHolder context;
    
  /**
   * Gets the shape holder used to determine the size and visual appearance of the segment.
   */
    @Nonnull
  public final ShapeHolder getContext() {
    return context;
  }

  /**
   * Sets the shape holder used to determine the size and visual appearance of the segment.
   */
  public final void setContext(@Nonnull ShapeHolder context ) {
    this.context = context;
  }
    
  @Override
    public final CanvasObject createStyle( Viewport viewport, CanvasObjectGroup container, Object sideRecord ) {
    // Only Endpoint2 records get a visual. Every other record yields null.
    return sideRecord instanceof Endpoint2
           ? container.addObject(sideRecord, new ViewCoordinateMode.ItemAction(this))
           : null;
  }

    private static final class ItemAction extends AbstractVisualizer {

        private final ShapeHolder context;
      private final Segment builder;
      private Endpoint2 item;
      private final ViewCoordinateMode owner;

      public ItemAction(final ViewCoordinateMode owner) {
        // The shape holder is captured when the action is created, so a later setContext does not
        // affect existing actions. The coordinate mode, by contrast, is read from the owner each
        // time.
        this.context = owner.getContext();
           this.owner = owner;
        this.builder = new Segment(null, Constants.DEFAULT);
      }

      @Override
      protected void reset(Object sideRecord) {
        // For a non-Endpoint2 record, item becomes null and the builder keeps its previous values.
        this.item = sideRecord instanceof Endpoint2
               ? (Endpoint2) sideRecord
               : null;
        if (this.item != null) {
          this.builder.setOwnerItem(this.item.getOwner());
          this.builder.setLayoutParameter(this.item.getStyle());
          this.builder.setValue(this.item.getValue());
          this.builder.setNodeLayout(this.item.getLocationParameter());
        }
      }

      @Override
      protected EditableItem getContext() {
        return this.item;
      }

      @Override
      protected Brush getDelegate() {
                return context.getShape().createBrush(
                        this.builder,
                        context);
      }

        @Override
        protected Geometry2 getMeasurer() {
            return context.getShape().createGeometry(builder, context);
      }

        @Nonnull
      @Override
        protected CoordinateMode getCoordinateMode() {
            return owner.getCoordinateMode();
      }

        @Override
        protected void prepare(Viewport viewport) {
          // The center is recomputed on every prepare and converted to view coordinates unless
          // world coordinates apply.
          Point  segmentCenter =  ControlFlags.getPortLocation(this.item);

          this.builder.setNodeLayout(Constants.DEFAULT_MODEL.createParameter(null,
              isWorldCoordinates(viewport) ? segmentCenter : toViewCoordinates(viewport, segmentCenter)));
        }
    }

    /**
     * The default port look of this marker: a filled circle of the given size centred on the port
     * location (stands in for the library's default shape port style).
     */
    static final class SizedPortStyle extends AbstractStyleProvider {
        private SizeD size = new SizeD(10.0, 10.0);

        SizedPortStyle() {
        }

        public SizeD getSize() {
            return size;
        }

        public void setSize(@Nonnull SizeD size) {
            this.size = size;
        }

        @Override
        protected Painter resolveStyle(@Nonnull RenderContext context, @Nonnull Endpoint2 item) {
            Bounds b = resolveBounds(context, item);
            return new ShapeRenderer(new java.awt.geom.Ellipse2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight()),
                new Colour(java.awt.Color.BLACK), java.awt.Color.WHITE);
        }

        @Nonnull
        @Override
        protected Bounds resolveBounds(@Nonnull Viewport context, @Nonnull Endpoint2 item) {
            Point p = ControlFlags.getPortLocation(item);
            return new Bounds(p.getX() - size.getWidth() / 2, p.getY() - size.getHeight() / 2, size.getWidth(), size.getHeight());
        }
    }
}
