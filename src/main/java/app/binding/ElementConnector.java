/*
 * Declares how Component2 values are made: connecting two optional endpoints, copying one, an
 * optional default, and a queryable sequence selected by a flag.
 */
package app.binding;

import app.util.QueryIterable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ElementConnector
{
    @Nonnull
    Component2 connect(@Nullable Endpoint2 source, @Nullable Endpoint2 sink);
    
    @Nonnull
    Component2 copy(@Nonnull Component2 component);
    
    @Nullable
    Component2 getDefault();
    
    @Nonnull
    QueryIterable<Component2> getEvents(boolean isEdge);
}
