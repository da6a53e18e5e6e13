/*
 * Returns segment and point snap candidates for a ToolContext. FACTORY and EMPTY are taken from
 * StringTable when the interface is initialized, and fromRoute asks StringTable for a provider per
 * route.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Component2;

public interface RouteProvider {

  @Nonnull
  Iterable<SnapPoint> segmentsOf(@Nonnull ToolContext context);

  @Nonnull
  Iterable<SnapPoint> pointsOf(@Nonnull ToolContext context);

  RouteProvider FACTORY = StringTable.defaultProvider();

  RouteProvider EMPTY = StringTable.emptyProvider();

  static RouteProvider fromRoute(Component2 path) { return StringTable.fromRoute(path); }

}
