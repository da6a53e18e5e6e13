/*
 * Context holder that exposes the lasso path of its LassoSelectionMode.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Path;

public class ViewBoundHandler extends ContextHolder
{

  private final LassoSelectionMode host;

  @Nonnull
  public final Path getBounds()
  {
    // Read from the host on every call, so it follows the current lasso.
    return host.getLassoPath();
  }

  ViewBoundHandler(@Nonnull ToolContext context, LassoSelectionMode host)
  {
    super(context);
    this.host = host;
  }

}
