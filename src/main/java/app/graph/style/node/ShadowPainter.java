/*
 * Builds blurred rounded-rectangle shadow tiles once per corner radius and lays them out as image
 * painters in an ArrowSettings, so a shadow of any box size can be drawn without blurring again.
 * The constructor cuts one 96-pixel square shadow into a 3x3 grid of 32-pixel tiles. It also
 * prepares horizontal bands, vertical bands and a single stretchable fill for boxes too small for
 * the grid. paintShadow picks a layout from the box size, adds the painters in a fixed order and
 * records the layout as a HandleSet. updateShadow uses that record to move the existing painters,
 * and paints again when the layout no longer fits.
 */
package app.graph.style.node;

import app.geometry.Bounds;
import app.util.ImageFilters;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;

class ShadowPainter {
  /**
   * Black with alpha 92 of 255, so the shadow is translucent.
   */
  static final Color SHADOW_COLOR = new Color(0, 0, 0, 92);
  /**
   * Added to both x and y by paintShadow and updateShadow, which shifts the shadow down and to the
   * right of the box.
   */
  static final int SHADOW_OFFSET = 3;
  static final int SHADOW_SPREAD = 3;
  static final int BORDER_WIDTH = 4;
  static final int BLUR_RADIUS = 9;
  static final int STROKE_WIDTH = 2;
  /**
   * Nine 32x32 tiles cut from a 96x96 shadow in a 3x3 grid, used for boxes at least one tile wide
   * and one tile high.
   */
  private Image topLeft;
  private Image topCenter;
  private Image topRight;
  private Image middleLeft;
  private Image middleRight;
  private Image bottomLeft;
  private Image bottomCenter;
  private Image center;
  private Image bottomRight;
  /**
   * Three 32x64 columns, used for boxes shorter than one tile.
   */
  private Image verticalLeft;
  private Image verticalMiddle;
  private Image verticalRight;
  /**
   * Three 64x32 rows, used for boxes narrower than one tile.
   */
  private Image horizontalTop;
  private Image horizontalMiddle;
  private Image horizontalBottom;
  /**
   * A whole 64x64 shadow, stretched in both directions for boxes smaller than a tile either way.
   */
  private Image fill;
  /**
   * Corner radius of the drawn rounded rectangle; a value above 16 also makes paintShadow scale
   * the tile layout by size/16.
   */
  private int size;

  public int getSize() {
    return this.size;
  }

  public void setSize(int value) {
    this.size = value;
  }

  public ShadowPainter(int size) {
    this.size = size;
    // Builds all sixteen images from the radius passed in.
    this.createImages();
  }

  public boolean matchesSize(double radius) {
    // Rounds radius to the nearest integer before comparing; for example, 2.6 matches a painter of
    // size 3 and 2.4 does not.
    return (int)Math.round(radius) == this.getSize();
  }

  private void createImages() {
    byte imageSize = 64;
    // A 64x64 inner rectangle plus a 16-pixel margin on each side gives a 96x96 image, which the
    // crops below split at 0, 32 and 64.
    BufferedImage shadow = this.createShadowImage(imageSize, imageSize);
    this.topLeft = cropImage(shadow, 0, 0, imageSize / 2, imageSize / 2);
    this.topCenter = cropImage(shadow, imageSize / 2, 0, imageSize / 2, imageSize / 2);
    this.topRight = cropImage(shadow, imageSize, 0, imageSize / 2, imageSize / 2);
    this.middleLeft = cropImage(shadow, 0, imageSize / 2, imageSize / 2, imageSize / 2);
    this.middleRight = cropImage(shadow, imageSize, imageSize / 2, imageSize / 2, imageSize / 2);
    this.bottomLeft = cropImage(shadow, 0, imageSize, imageSize / 2, imageSize / 2);
    this.bottomCenter = cropImage(shadow, imageSize / 2, imageSize, imageSize / 2, imageSize / 2);
    this.center = cropImage(shadow, imageSize / 2, imageSize / 2, imageSize / 2, imageSize / 2);
    this.bottomRight = cropImage(shadow, imageSize, imageSize, imageSize / 2, imageSize / 2);
    int horizontalEdgeSize = imageSize / 2;
    // A 32-wide, 64-high inner rectangle yields a 64x96 image, which is cut into three 64x32 rows.
    BufferedImage horizontalShadow = this.createShadowImage(horizontalEdgeSize, imageSize);
    this.horizontalTop = cropImage(horizontalShadow, 0, 0, horizontalEdgeSize * 2, horizontalEdgeSize);
    this.horizontalMiddle = cropImage(horizontalShadow, 0, horizontalEdgeSize, horizontalEdgeSize * 2, horizontalEdgeSize);
    this.horizontalBottom = cropImage(horizontalShadow, 0, horizontalEdgeSize * 2, horizontalEdgeSize * 2, horizontalEdgeSize);
    BufferedImage verticalShadow = this.createShadowImage(imageSize, horizontalEdgeSize);
    this.verticalLeft = cropImage(verticalShadow, 0, 0, horizontalEdgeSize, horizontalEdgeSize * 2);
    this.verticalMiddle = cropImage(verticalShadow, horizontalEdgeSize, 0, horizontalEdgeSize, horizontalEdgeSize * 2);
    this.verticalRight = cropImage(verticalShadow, horizontalEdgeSize * 2, 0, horizontalEdgeSize, horizontalEdgeSize * 2);
    // Kept whole: a 32x32 inner rectangle yields a 64x64 image that is stretched rather than cut.
    this.fill = this.createShadowImage(horizontalEdgeSize, horizontalEdgeSize);
  }

  private BufferedImage createShadowImage(int innerWidth, int innerHeight) {
    // Adds 32 to each dimension, so the rectangle drawn at 16,16 has a 16-pixel margin on every
    // side for the blur to spread into.
    BufferedImage shadow = ImageFilters.createImage(32 + innerWidth, 32 + innerHeight, true);
    drawRoundRect(shadow, 16, 16, innerWidth, innerHeight, this.getSize(), SHADOW_COLOR);
    ImageFilters.blur(shadow, 2.0D, BLUR_RADIUS);
    return shadow;
  }

  private void drawRoundRect(BufferedImage shadowedImage, int x, int y, int w, int h, int roundedCorner, Color color) {
    Graphics2D canvas = (Graphics2D)shadowedImage.getGraphics();

    try {
      canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      canvas.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      canvas.setColor(color);
      // fillRoundRect takes arc diameters, hence twice the corner radius.
      canvas.fillRoundRect(x, y, w, h, roundedCorner * 2, roundedCorner * 2);
    } finally {
      // Disposed in finally, so the graphics context is released even if drawing throws.
      canvas.dispose();
    }

  }

  /**
   * Adds painters to ctx for a box at x, y of the given size and records which layout was used;
   * updateShadow clears ctx before it calls this.
   */
  public final void paintShadow(ArrowSettings ctx, double x, double y, double width, double height) {
    // Tile size 32 and half-tile 16: the half-tile matches the 16-pixel image margin and centres
    // each corner tile on a box corner.
    int shadowOffset = 32;
    int roundedCorner = 16;
    String[] guard = StringTable.getStrings();
    // A radius over 16 enlarges the layout; for example, size 24 gives scale 1.5, so tiles become
    // 48 and their offset 24, while at 16 or less the tiles stay 32.
    double scale = (double)this.getSize() / (double) roundedCorner;
    boolean scaled = scale > 1.0D;
    int shadowOffsetScaled = (int)((double)shadowOffset * scale);
    int roundedCornerScaled = (int)((double)roundedCorner * scale);
    y += SHADOW_OFFSET;
    x += SHADOW_OFFSET;
    boolean needsCornersHorizontal;
    // Narrow means the width is below the tile size: 32 when unscaled, or 32*scale when scaled, so
    // size 24 means narrower than 48.
    if ((scaled || !(width < (double)shadowOffset)) && (!scaled || !(width < (double)shadowOffsetScaled))) {
      needsCornersHorizontal = false;
    } else {
      needsCornersHorizontal = true;
    }

    if (needsCornersHorizontal) {
      // Small both ways: one fill image is scaled by width/32 and height/32 using the unscaled 32
      // and 16, so its 32-pixel inner rectangle lands exactly on the box; for example, width 20
      // gives factorX 0.625, a left edge 10 pixels before x and an image 40 wide.
      if (!scaled && height < (double)shadowOffset || scaled && height < (double)shadowOffsetScaled) {
        double factorX = width / (double)shadowOffset;
        double factorY = height / (double)shadowOffset;
        ctx.addImage(createVisual(this.fill, new Bounds(x - (double)roundedCorner * factorX, y - (double)roundedCorner * factorY, (double)(shadowOffset * 2) * factorX, (double)(shadowOffset * 2) * factorY)));
        ctx.setAlignment(HandleSet.SINGLE);
        if (guard == null) {
          return;
        }
      }

      // From here on, the scaled tile sizes replace the defaults for the remaining layouts.
      if (scaled) {
        shadowOffset = shadowOffsetScaled;
        roundedCorner = roundedCornerScaled;
      }

      double factorX = width / (double)shadowOffset;
      // Three rows squeezed horizontally by factorX: a top cap one tile high starting half a tile
      // above y, a middle stretched to the height minus one tile, and a bottom cap ending half a
      // tile below the box.
      ctx.addImage(createVisual(this.horizontalTop, new Bounds(x - (double)roundedCorner * factorX, y - (double)roundedCorner, (double)(shadowOffset * 2) * factorX, (double)shadowOffset)));
      ctx.addImage(createVisual(this.horizontalMiddle, new Bounds(x - (double)roundedCorner * factorX, y + (double)roundedCorner, (double)(shadowOffset * 2) * factorX, height - (double)shadowOffset)));
      ctx.addImage(createVisual(this.horizontalBottom, new Bounds(x - (double)roundedCorner * factorX, y + height - (double)roundedCorner, (double)(shadowOffset * 2) * factorX, (double)shadowOffset)));
      ctx.setAlignment(HandleSet.X_ONLY);
      if (guard == null) {
        return;
      }
    }

    boolean needsCornersVertical;
    if ((scaled || !(height < (double)shadowOffset)) && (!scaled || !(height < (double)shadowOffsetScaled))) {
      needsCornersVertical = false;
    } else {
      needsCornersVertical = true;
    }

    if (needsCornersVertical) {
      if (scaled) {
        shadowOffset = shadowOffsetScaled;
        roundedCorner = roundedCornerScaled;
      }

      double factorY = height / (double)shadowOffset;
      // Mirror of the narrow case: three columns squeezed vertically by factorY, namely a left
      // cap, a middle stretched to the width minus one tile, and a right cap.
      ctx.addImage(createVisual(this.verticalLeft, new Bounds(x - (double)roundedCorner, y - (double)roundedCorner * factorY, (double)shadowOffset, (double)(shadowOffset * 2) * factorY)));
      ctx.addImage(createVisual(this.verticalMiddle, new Bounds(x + (double)roundedCorner, y - (double)roundedCorner * factorY, width - (double)shadowOffset, (double)(shadowOffset * 2) * factorY)));
      ctx.addImage(createVisual(this.verticalRight, new Bounds(x + width - (double)roundedCorner, y - (double)roundedCorner * factorY, (double)shadowOffset, (double)(shadowOffset * 2) * factorY)));
      ctx.setAlignment(HandleSet.Y_ONLY);
      if (guard == null) {
        return;
      }
    }

    if (scaled) {
      shadowOffset = shadowOffsetScaled;
      roundedCorner = roundedCornerScaled;
    }

    // Edges exist only when the box is larger than one tile in that direction; at exactly one tile
    // the four corners already meet.
    boolean horizontalHandles = width - (double)shadowOffset > 0.0D;
    boolean verticalHandles = height - (double)shadowOffset > 0.0D;
    // updateShadow relies on this order (corners, then top and bottom edges, then left and right
    // edges, then the centre) when it rebinds the painters by index.
    ctx.addImage(createVisual(this.topLeft, new Bounds(x - (double)roundedCorner, y - (double)roundedCorner, (double)shadowOffset, (double)shadowOffset)));
    ctx.addImage(createVisual(this.topRight, new Bounds(x + width - (double)roundedCorner, y - (double)roundedCorner, (double)shadowOffset, (double)shadowOffset)));
    ctx.addImage(createVisual(this.bottomLeft, new Bounds(x - (double)roundedCorner, y + height - (double)roundedCorner, (double)shadowOffset, (double)shadowOffset)));
    ctx.addImage(createVisual(this.bottomRight, new Bounds(x + width - (double)roundedCorner, y + height - (double)roundedCorner, (double)shadowOffset, (double)shadowOffset)));
    // For example, width 100 unscaled gives top and bottom strips that start at x+16, where x
    // already includes the 3-pixel shift, and span 68 pixels between the corners.
    if (horizontalHandles) {
      ctx.addImage(createVisual(this.topCenter, new Bounds(x + (double)roundedCorner, y - (double)roundedCorner, width - (double)shadowOffset, (double)shadowOffset)));
      ctx.addImage(createVisual(this.bottomCenter, new Bounds(x + (double)roundedCorner, y + height - (double)roundedCorner, width - (double)shadowOffset, (double)shadowOffset)));
    }

    if (verticalHandles) {
      ctx.addImage(createVisual(this.middleLeft, new Bounds(x - (double)roundedCorner, y + (double)roundedCorner, (double)shadowOffset, height - (double)shadowOffset)));
      ctx.addImage(createVisual(this.middleRight, new Bounds(x + width - (double)roundedCorner, y + (double)roundedCorner, (double)shadowOffset, height - (double)shadowOffset)));
    }

    if (horizontalHandles && verticalHandles) {
      ctx.addImage(createVisual(this.center, new Bounds(x + (double)roundedCorner, y + (double)roundedCorner, width - (double)shadowOffset, height - (double)shadowOffset)));
    }

    // Records the layout for updateShadow: ALL with both pairs of strips, CORNERS_AND_VERTICAL
    // with only the top and bottom strips, CORNERS_AND_HORIZONTAL with only the side strips, and
    // CORNERS with neither.
    ctx.setAlignment(horizontalHandles && verticalHandles ? HandleSet.ALL
        : horizontalHandles ? HandleSet.CORNERS_AND_VERTICAL
        : verticalHandles ? HandleSet.CORNERS_AND_HORIZONTAL : HandleSet.CORNERS);
  }

  /**
   * Moves the painters already in ctx to a new box when the recorded alignment, and for the band
   * layouts the painter count, match what paintShadow would build for this size; otherwise it
   * clears ctx and paints again.
   */
  public final void updateShadow(ArrowSettings ctx, double x, double y, double width, double height) {
    HandleSet alignment = ctx.getAlignment();
    String[] guard = StringTable.getStrings();
    int shadowOffset = 32;
    int roundedCorner = 16;
    // The unshifted coordinates are kept because paintShadow adds SHADOW_OFFSET itself; passing
    // the shifted x and y would move a repainted shadow another 3 pixels.
    double originalX = x;
    double originalY = y;
    boolean paintIt = true;
    double scale = (double)this.getSize() / (double) roundedCorner;
    boolean scaled = scale > 1.0D;
    int shadowOffsetScaled = (int)((double)shadowOffset * scale);
    int roundedCornerScaled = (int)((double)roundedCorner * scale);
    y += SHADOW_OFFSET;
    x += SHADOW_OFFSET;
    // the existing images are only moved when their layout still fits the new size
    update: {
      if (!scaled && width < (double)shadowOffset || scaled && width < (double)shadowOffsetScaled) {
        if (!scaled && height < (double)shadowOffset || scaled && height < (double)shadowOffsetScaled) {
          // Only a single fill painter recorded as SINGLE can be reused here.
          if (alignment != HandleSet.SINGLE || ctx.getImages().size() != 1) {
            break update;
          }

          ImagePainter intermediate = (ImagePainter)ctx.getImages().get(0);
          double factorX = width / (double)shadowOffset;
          double factorY = height / (double)shadowOffset;
          applyBounds(intermediate, new Bounds(x - (double)roundedCorner * factorX, y - (double)roundedCorner * factorY, (double)(shadowOffset * 2) * factorX, (double)(shadowOffset * 2) * factorY));
          paintIt = false;
          if (guard == null) {
            break update;
          }
        }

        // A narrow box reuses only the three row painters recorded as X_ONLY.
        if (alignment != HandleSet.X_ONLY || ctx.getImages().size() != 3) {
          break update;
        }

        if (scaled) {
          shadowOffset = shadowOffsetScaled;
          roundedCorner = roundedCornerScaled;
        }

        double factorX = width / (double)shadowOffset;
        ImagePainter leftTop = (ImagePainter)ctx.getImages().get(0);
        ImagePainter leftMiddle = (ImagePainter)ctx.getImages().get(1);
        ImagePainter leftBottom = (ImagePainter)ctx.getImages().get(2);
        applyBounds(leftTop, new Bounds(x - (double)roundedCorner * factorX, y - (double)roundedCorner, (double)(shadowOffset * 2) * factorX, (double)shadowOffset));
        applyBounds(leftMiddle, new Bounds(x - (double)roundedCorner * factorX, y + (double)roundedCorner, (double)(shadowOffset * 2) * factorX, height - (double)shadowOffset));
        applyBounds(leftBottom, new Bounds(x - (double)roundedCorner * factorX, y + height - (double)roundedCorner, (double)(shadowOffset * 2) * factorX, (double)shadowOffset));
        paintIt = false;
        if (guard == null) {
          break update;
        }
      }

      if (!scaled && height < (double)shadowOffset || scaled && height < (double)shadowOffsetScaled) {
        // A short box reuses only the three column painters recorded as Y_ONLY.
        if (alignment != HandleSet.Y_ONLY || ctx.getImages().size() != 3) {
          break update;
        }

        if (scaled) {
          shadowOffset = shadowOffsetScaled;
          roundedCorner = roundedCornerScaled;
        }

        double factorY = height / (double)shadowOffset;
        ImagePainter leftTop = (ImagePainter)ctx.getImages().get(0);
        ImagePainter leftMiddle = (ImagePainter)ctx.getImages().get(1);
        ImagePainter leftBottom = (ImagePainter)ctx.getImages().get(2);
        applyBounds(leftTop, new Bounds(x - (double)roundedCorner, y - (double)roundedCorner * factorY, (double)shadowOffset, (double)(shadowOffset * 2) * factorY));
        applyBounds(leftMiddle, new Bounds(x + (double)roundedCorner, y - (double)roundedCorner * factorY, width - (double)shadowOffset, (double)(shadowOffset * 2) * factorY));
        applyBounds(leftBottom, new Bounds(x + width - (double)roundedCorner, y - (double)roundedCorner * factorY, (double)shadowOffset, (double)(shadowOffset * 2) * factorY));
        paintIt = false;
        if (guard == null) {
          break update;
        }
      }

      if (scaled) {
        shadowOffset = shadowOffsetScaled;
        roundedCorner = roundedCornerScaled;
      }

      boolean horizontalHandles = width - (double)shadowOffset > 0.0D;
      boolean verticalHandles = height - (double)shadowOffset > 0.0D;
      // The grid is reused only if the recorded alignment describes the same strips this size
      // needs; for example, ALL requires both width and height above one tile. The painters are
      // then taken in the order paintShadow added them.
      if (alignment == HandleSet.CORNERS && !horizontalHandles && !verticalHandles || alignment == HandleSet.CORNERS_AND_HORIZONTAL && !horizontalHandles && verticalHandles || alignment == HandleSet.CORNERS_AND_VERTICAL && horizontalHandles && !verticalHandles || alignment == HandleSet.ALL && horizontalHandles && verticalHandles) {
        int index = 0;
        applyBounds((ImagePainter)ctx.getImages().get(index++), new Bounds(x - (double)roundedCorner, y - (double)roundedCorner, (double)shadowOffset, (double)shadowOffset));
        applyBounds((ImagePainter)ctx.getImages().get(index++), new Bounds(x + width - (double)roundedCorner, y - (double)roundedCorner, (double)shadowOffset, (double)shadowOffset));
        applyBounds((ImagePainter)ctx.getImages().get(index++), new Bounds(x - (double)roundedCorner, y + height - (double)roundedCorner, (double)shadowOffset, (double)shadowOffset));
        applyBounds((ImagePainter)ctx.getImages().get(index++), new Bounds(x + width - (double)roundedCorner, y + height - (double)roundedCorner, (double)shadowOffset, (double)shadowOffset));
        if (horizontalHandles) {
          applyBounds((ImagePainter)ctx.getImages().get(index++), new Bounds(x + (double)roundedCorner, y - (double)roundedCorner, width - (double)shadowOffset, (double)shadowOffset));
          applyBounds((ImagePainter)ctx.getImages().get(index++), new Bounds(x + (double)roundedCorner, y + height - (double)roundedCorner, width - (double)shadowOffset, (double)shadowOffset));
        }

        if (verticalHandles) {
          applyBounds((ImagePainter)ctx.getImages().get(index++), new Bounds(x - (double)roundedCorner, y + (double)roundedCorner, (double)shadowOffset, height - (double)shadowOffset));
          applyBounds((ImagePainter)ctx.getImages().get(index++), new Bounds(x + width - (double)roundedCorner, y + (double)roundedCorner, (double)shadowOffset, height - (double)shadowOffset));
        }

        if (horizontalHandles && verticalHandles) {
          applyBounds((ImagePainter)ctx.getImages().get(index), new Bounds(x + (double)roundedCorner, y + (double)roundedCorner, width - (double)shadowOffset, height - (double)shadowOffset));
        }

        paintIt = false;
      }
    }

    // Reached when no recorded layout matched; clearing first keeps the old painters from
    // remaining beside the new ones.
    if (paintIt) {
      ctx.getImages().clear();
      this.paintShadow(ctx, originalX, originalY, width, height);
    }

  }

  private static BufferedImage cropImage(BufferedImage source, int x, int y, int destWidth, int destHeight) {
    // Falls back to the whole source when the requested tile is larger than it; the offsets used
    // in createImages keep each crop inside its image.
    return destWidth <= source.getWidth() && destHeight <= source.getHeight() ? source.getSubimage(x, y, destWidth, destHeight) : source;
  }

  static final ImagePainter createVisual(Image image, @Nonnull Bounds targetRect) {
    ImagePainter visual = new ImagePainter(image);
    applyBounds(visual, targetRect);
    return visual;
  }

  static final void applyBounds(ImagePainter visual, @Nonnull Bounds targetRect) {
    // Copies the target's location and size onto the painter; updateShadow relies on this alone to
    // move painters without creating new ones.
    visual.setSourceRect(targetRect.getPoint());
    visual.setTargetSize(targetRect.getSize());
  }
}
