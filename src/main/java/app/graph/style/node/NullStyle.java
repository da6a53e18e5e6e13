package app.graph.style.node;

import app.geometry.Path;
import app.geometry.Sample;
import app.properties.Binding;
import app.util.Attributes;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A point source that provides no points and no path.
 */
@Binding(namespace = "http://www.yworks.com/xml/yfiles-common/3.0")
@Attributes(nullable = false, required = true, strict = false)
public final class NullStyle implements ShapeFactory2 {
    @Binding(name = "Instance")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final NullStyle INSTANCE = new NullStyle();

    private NullStyle() {
    }

    /**
     * Returns the null path.
     *
     * @return null
     */
    @Override
    public final Path getPortModel() {
        return null;
    }

    /**
     * Returns the number of decorated points.
     *
     * @return 0
     */
    @Override
    public final int getCount() {
        return 0;
    }

    /**
     * Gets the point at the given discrete index.
     *
     * @param index  the index from 0.. {@link #getCount()} - 1.
     * @param offset the u value.
     * @return null
     */
    @Override
    @Nullable
    public final Sample createShapeFor(int index, double offset) {
        return null;
    }

    /**
     * Gets the point at the given X position.
     *
     * @param dX the X value.
     * @return null
     */
    @Override
    @Nullable
    public final Sample createShape(double dX) {
        return null;
    }

}
