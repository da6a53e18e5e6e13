/*
 * Tests PointLocationModel parameters, whose location follows the GeoPoint they were made from,
 * and DEFAULT_MODEL's refusal of a NaN location.
 */
package app.diagram.ports.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.geometry.GeoPoint;
import app.geometry.Point;

import org.junit.jupiter.api.Test;

/**
 * Port locations from location parameters.
 */
class PortLocationModelsTest {

    @Test
    void aPointParameterPlacesThePortWhereverItsPointIsWhenAsked() {
        GeoPoint point = new GeoPoint(1, 2);
        Overlay parameter = PointLocationModel.INSTANCE.createParameter(point);
        // The parameter reports the shared INSTANCE as its model.
        assertSame(PointLocationModel.INSTANCE, parameter.getModel());

        // The model reads only the point, so it needs no port of the (unlicensed) model graph.
        assertEquals(new Point(1, 2), parameter.getModel().getLocation(null, parameter));
        // The point is changed after the parameter was created, and the next lookup returns (5,2).
        // The parameter therefore reads the same GeoPoint object, not a snapshot of its
        // coordinates.
        point.setX(5);
        assertEquals(new Point(5, 2), parameter.getModel().getLocation(null, parameter));
    }

    @Test
    void theFreeNodeModelRefusesALocationWithNaN() {
        // Only x is NaN here; y is 0. That is enough for createParameter to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> Constants.DEFAULT_MODEL.createParameter(null, new Point(Double.NaN, 0)));
    }
}
