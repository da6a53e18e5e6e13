/*
 * Implements the four BrushFactory lookups for a Component2. Each one reads the component's
 * FillStyle settings and passes the component and that style to one handler of the style's
 * provider. accepts answers true for every viewport and item, so no object is filtered out here.
 */
package app.view;

import app.binding.Component2;
import app.graph.style.node.FillStyle;
import app.view.input.HitTester2;

class DelegatingFactory implements BrushFactory
{
  @Override
  public final Brush wrapBrush(final Object context)
  {
    // The context must be a Component2, or this cast throws ClassCastException. The same holds for
    // the casts in the other three lookups.
    final Component2 component = (Component2) context;
    final FillStyle fillStyle = component.getSettings();
    return fillStyle.getStyleProvider()
                    .handleDrag(component,
                                       fillStyle);
  }

  @Override
  public boolean accepts(final Viewport viewport,
                             final CanvasObject item)
  {
    // Every viewport and item is accepted, so a tree walk that asks this factory never skips an
    // item because of it.
    return true;
  }

  @Override
  public final Geometry2 createGradient(final Object object)
  {
    final Component2 component = (Component2) object;
    final FillStyle fillStyle = component.getSettings();
    return fillStyle.getStyleProvider()
                    .handleClick(component,
                                             fillStyle);
  }

  @Override
  public final Handler createPattern(final Object target)
  {
    final Component2 component = (Component2) target;
    final FillStyle fillStyle = component.getSettings();
    return fillStyle.getStyleProvider()
                    .handleHover(component,
                                              fillStyle);
  }

  @Override
  public final HitTester2 createTexture(final Object graph)
  {
    final Component2 component = (Component2) graph;
    final FillStyle fillStyle = component.getSettings();
    return fillStyle.getStyleProvider()
                    .handleResize(component,
                                                   fillStyle);
  }
}
