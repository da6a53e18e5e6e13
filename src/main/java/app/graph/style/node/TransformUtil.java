/*
 * Maps shapes and oriented boxes to concrete transforms. Paths defined in a unit square are
 * stretched onto a target rectangle, and oriented rectangles become AWT affine transforms that
 * take the render context's device transform into account.
 */
package app.graph.style.node;

import app.geometry.AffineMatrix;
import app.geometry.Geometry;
import app.geometry.OrientedRect;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.Transform;
import app.util.Marker;
import app.view.RenderContext;
import app.view.Transforms;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Marker
@Deprecated
public final class TransformUtil {
  private TransformUtil() {
  }

  /**
   * Returns null for a null path; if transforming yields null, a box with positive width and
   * height still gets its plain rectangle outline, while a degenerate box gets null.
   */
  static final Path transformOrCreate(Path p, PointView target) {
    if (p != null) {
      Path result = transform(p, target);
      if (result != null) {
        return result;
      } else if (target.getWidth() > 0.0D && target.getHeight() > 0.0D) {
        Path rect = new Path(4);
        rect.appendRectangle(target, false);
        return rect;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  public static final AffineTransform createAffineTransform(@Nullable RenderContext ctx, @Nonnull OrientedRect source, boolean fixedHeadSize) {
    // Perpendicular of the box direction; under a device transform it is mapped as a vector, by
    // subtracting the transformed origin to cancel the translation.
    Point dir = new Point(-source.getSin(), source.getCos());
    boolean hasTransform = ctx != null && ctx.getDeviceTransform() != Transforms.identity();
    if (hasTransform) {
      dir = Point.subtract(Transform.transform(ctx.getDeviceTransform(), dir), Transform.transform(ctx.getDeviceTransform(), Point.ORIGIN));
    }

    double dx = source.getWidth();
    double dy = source.getHeight();
    double tx = source.getAnchorX();
    double ty = source.getAnchorY();
    double alpha = source.getSin();
    double beta = source.getCos();
    // Without a device transform, a sin of exactly -1 takes a shortcut: a pure translation to the
    // anchor with y reduced by the height.
    if (!hasTransform && source.getSin() == -1.0D) {
      return (new AffineMatrix(1.0D, 0.0D, 0.0D, 1.0D, tx, ty - dy)).toAffineTransform();
    } else {
      // fixedHeadSize with a leftward direction picks the mirrored rotation, which offsets the
      // anchor by the width instead of the height.
      return fixedHeadSize && dir.x < 0.0D ? (new AffineMatrix(alpha, beta, -beta, alpha, tx - alpha * dx, ty + beta * dx)).toAffineTransform() : (new AffineMatrix(-alpha, -beta, beta, -alpha, tx + beta * dy, ty + alpha * dy)).toAffineTransform();
    }
  }

  public static final Path transform(Path p, PointView bounds) {
    return p.createTransformed(createMatrixFor(bounds));
  }

  private static AffineMatrix createMatrixFor(PointView bounds) {
    AffineMatrix result = new AffineMatrix();
    // Translation to the top-left corner plus scaling by width and height, so a path in the unit
    // square fills the bounds.
    result.translate(Geometry.topLeft(bounds));
    result.scale(bounds.getWidth(), bounds.getHeight());
    return result;
  }
}
