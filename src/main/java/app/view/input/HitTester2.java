/*
 * Location hit test against a tool context, with two shared constant instances built by
 * ConstantFilters.
 */
package app.view.input;

import app.geometry.Point;
import javax.annotation.Nonnull;

public interface HitTester2 {

  HitTester2 ALWAYS = ConstantFilters.always();

  HitTester2 NEVER = ConstantFilters.never();

  boolean accepts(@Nonnull ToolContext canvasContext, @Nonnull Point location);
}
