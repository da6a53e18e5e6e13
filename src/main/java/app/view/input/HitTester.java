/*
 * Declares one integer hit test of a graph component at a world location, with a shared default
 * from SegmentChooser.
 */
package app.view.input;

import app.binding.Component2;
import app.binding.Graph;
import app.geometry.Point;

import javax.annotation.Nonnull;

public interface HitTester {

  HitTester DEFAULT_INSTANCE = SegmentChooser.create();

  int hitTest(@Nonnull ToolContext context,
      @Nonnull Graph graph, @Nonnull Component2 component, @Nonnull Point worldLocation);
}
