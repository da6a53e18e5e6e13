/*
 * Accepts or rejects bounds in a context; ALWAYS and NEVER are Predicates results cast to this
 * interface.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Bounds;

public interface PopupFilter {

  PopupFilter ALWAYS = (PopupFilter) Predicates.alwaysTrue();
  PopupFilter NEVER = (PopupFilter) Predicates.alwaysFalse();

  boolean accepts(@Nonnull ToolContext context, @Nonnull Bounds bounds);
}
