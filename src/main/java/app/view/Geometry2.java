/*
 * Resolves a viewport into Bounds. ModeFactory supplies the two shared resolvers and builds one
 * per point.
 */
package app.view;

import app.geometry.Bounds;
import app.geometry.PointView;

import javax.annotation.Nonnull;

/**
 * Both constants come from ModeFactory: one for view coordinates and one for world coordinates.
 */
public interface Geometry2 {

    Geometry2 defaultResolver = ModeFactory.forViewCoordinates();

    Geometry2 emptyResolver = ModeFactory.forWorldCoordinates();

    @Nonnull
    Bounds resolve(@Nonnull Viewport viewport);

    static Geometry2 fromPolicy(PointView point) {
        return ModeFactory.forPath(point);
    }

}
