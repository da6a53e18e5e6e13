/*
 * A BaseOverlay that keeps a MarkerStyle and, when one is given, copies its ratio, distance and
 * offset into the start offset, end offset and progress.
 */
package app.layout;

import app.graph.labels.MarkerStyle;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Shape2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StyledMarker extends BaseOverlay
{
  private MarkerStyle style;


  @Nullable
  public final MarkerStyle getStyle()
  {
    return this.style;
  }


  private final void setStyle(@Nullable MarkerStyle value)
  {
    this.style = value;
  }


  public StyledMarker(@Nonnull Point anchor, @Nonnull NodeSize size, @Nonnull Object value, @Nonnull EdgeRoute route, @Nullable MarkerStyle markerStyle)
  {
    // This form passes false for backdrop; the other anchor-and-size constructor lets the caller
    // choose.
    super(anchor, size, value, route, false);
    setStyle(markerStyle);
    // With a null style the base class's offsets and progress stay as the base constructor left
    // them.
    if (markerStyle != null)
    {
      this.setStartOffset(markerStyle.getRatio());
      this.setEndOffset(markerStyle.getDistance());
      this.setProgress(markerStyle.getOffset());
    }
  }


  public StyledMarker(@Nonnull Shape2 shape, @Nonnull Object value, @Nonnull EdgeRoute route, boolean backdrop, @Nullable MarkerStyle markerStyle)
  {
    // The shape form differs only in how geometry reaches the base class; the style handling is
    // the same.
    super(shape, value, route, backdrop);
    setStyle(markerStyle);
    if (markerStyle != null)
    {
      this.setStartOffset(markerStyle.getRatio());
      this.setEndOffset(markerStyle.getDistance());
      this.setProgress(markerStyle.getOffset());
    }
  }


  public StyledMarker(@Nonnull Point anchor, @Nonnull NodeSize size, @Nonnull Object value, @Nonnull EdgeRoute route, boolean backdrop, @Nullable MarkerStyle markerStyle)
  {
    super(anchor, size, value, route, backdrop);
    setStyle(markerStyle);
    if (markerStyle != null)
    {
      this.setStartOffset(markerStyle.getRatio());
      this.setEndOffset(markerStyle.getDistance());
      this.setProgress(markerStyle.getOffset());
    }
  }
}
