/*
 * Supplies a non-null name for each of four kinds of graph item, given the view context being
 * written; the registry in this package can wrap an implementation so that names it has recorded
 * take precedence.
 */
package A.A.A.properties;

import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.Node2;

import javax.annotation.Nonnull;

public interface IdProvider
{
    @Nonnull
    String nameFor(@Nonnull final ViewContext context, @Nonnull final Graph graph);
    
    @Nonnull
    String nameFor(@Nonnull final ViewContext context, @Nonnull final Node2 node);
    
    @Nonnull
    String nameFor(@Nonnull final ViewContext context, @Nonnull final Component2 component);
    
    @Nonnull
    String nameFor(@Nonnull final ViewContext context, @Nonnull final Endpoint2 endpoint);
}
