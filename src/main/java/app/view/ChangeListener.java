/*
 * Package-private NodeAcceptor callback that is told of a change with a render context and a
 * painter.
 */
package app.view;

import javax.annotation.Nonnull;

interface ChangeListener extends NodeAcceptor
{
   void notifyChanged(@Nonnull app.view.RenderContext context, @Nonnull app.view.Painter painter);
}
