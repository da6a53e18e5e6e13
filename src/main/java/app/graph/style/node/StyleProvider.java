package app.graph.style.node;

import app.binding.Component2;
import app.binding.Lookup;
import app.util.Attributes;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.view.input.HitTester2;
import app.view.input.PopupFilter;

import javax.annotation.Nonnull;

/**
 * Provides the visual and interaction parts of a style for a child item.
 */
public interface StyleProvider {
    /**
     * Creates the factory for the given child and style.
     *
     * @param child the child item
     * @param style the style of the child
     * @return the factory
     */
    @Nonnull
    ShapeFactory2 createHandler(@Nonnull Component2 child, @Nonnull FillStyle style);

    /**
     * Like the other handle methods, this is declared non-null for every child and style.
     */
    @Nonnull
    @Attributes(required = true, nullable = false)
    Brush handleDrag(@Nonnull Component2 child, @Nonnull FillStyle style);
    @Nonnull
    @Attributes(required = true, nullable = false)
    Geometry2 handleClick(@Nonnull Component2 child, @Nonnull FillStyle style);
    @Nonnull
    @Attributes(required = true, nullable = false)
    Handler handleHover(@Nonnull Component2 child, @Nonnull FillStyle style);
    @Nonnull
    @Attributes(required = true, nullable = false)
    HitTester2 handleResize(@Nonnull Component2 child, @Nonnull FillStyle style);
    @Nonnull
    @Attributes(required = true, nullable = false)
    PopupFilter handleMove(@Nonnull Component2 child, @Nonnull FillStyle style);
    @Nonnull
    @Attributes(required = true, nullable = false)
    Lookup handleSelect(@Nonnull Component2 child, @Nonnull FillStyle style);
}
