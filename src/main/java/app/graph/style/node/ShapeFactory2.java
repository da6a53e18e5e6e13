/*
 * Declares sized shape creation, plain or by id, a count and a port model path; every result
 * except the count may be null.
 */
package app.graph.style.node;

import app.geometry.Path;
import app.geometry.Sample;

import javax.annotation.Nullable;

public interface ShapeFactory2 {

    @Nullable
    Sample createShape(double size);

    @Nullable
    Sample createShapeFor(int id, double size);

    int getCount();

    @Nullable
    Path getPortModel();
}
