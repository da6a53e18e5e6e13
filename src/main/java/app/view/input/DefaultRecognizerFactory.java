/*
 * Brush factory whose only real product is a brush made from a prioritized operation; its other
 * factory methods return shared accept-all or empty constants.
 */
package app.view.input;

import app.view.Brush;
import app.view.BrushFactory;
import app.view.CanvasObject;
import app.view.Canvas;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Viewport;

final class DefaultRecognizerFactory implements BrushFactory {

  private Canvas context;

  @Override
  public final Brush wrapBrush(Object op) {
    PrioritizedOperation pOp = op instanceof PrioritizedOperation ? (PrioritizedOperation) op : null;
    // Any other operation type, null included, yields the empty renderer; for a prioritized
    // operation a new render context is taken from the canvas on each call.
    return pOp != null ? pOp.create( context.createRenderContext()) : EmptyRenderer.INSTANCE;
  }

  @Override
  public final boolean accepts(Viewport viewport, CanvasObject bounds) {
    // Every viewport and object is accepted.
    return true;
  }

  @Override
  public final HitTester2 createTexture(Object pattern) {
    return HitTester2.ALWAYS;
  }

  @Override
  public final app.view.Handler createPattern(Object pattern) {
    return app.view.Handler.acceptAll;
  }

  @Override
  public final Geometry2 createGradient(Object gradient2) {
    return Geometry2.emptyResolver;
  }

  public DefaultRecognizerFactory(Canvas context) {
    this.context = context;
  }
}
