/*
 * Declares one test, accepts, over a Viewport and a CanvasObject, and four methods that each take
 * any object, null included, and are annotated to return a non-null Brush, Geometry2, Handler or
 * HitTester2. AdapterFactories builds six shared instances once, when the interface is
 * initialized.
 */
package app.view;

import app.view.input.HitTester2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface BrushFactory
{
  public boolean accepts(@Nonnull final Viewport port, @Nonnull final CanvasObject box);
  @Nonnull public Brush wrapBrush(@Nullable final Object obj);
  @Nonnull public Geometry2 createGradient(@Nullable final Object obj);
  @Nonnull public Handler createPattern(@Nullable final Object obj);
  @Nonnull public HitTester2 createTexture(@Nullable final Object obj);

  public static final BrushFactory SOLID_BRUSH = AdapterFactories.newPlainAdapter();
  public static final BrushFactory LINEAR_BRUSH = AdapterFactories.newCastAdapter();
  public static final BrushFactory RADIAL_BRUSH = AdapterFactories.newForcedCastAdapter();
  public static final BrushFactory SWEEP_BRUSH = AdapterFactories.newLookupAdapter();
  public static final BrushFactory PATTERN_BRUSH = AdapterFactories.newForcedLookupAdapter();
  public static final BrushFactory TEXTURE_BRUSH = AdapterFactories.newNullAdapter();
}
