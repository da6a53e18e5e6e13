/*
 * Builds a fixed set of small vector icons once and hands out the same Path objects on lookup. The
 * static block fills every field the first time the class is used. getDecorationPath maps
 * decoration kinds, and getShapePath maps shape kinds, to these shared paths, returning null for
 * kinds without one. All coordinates lie within a 20 by 20 box.
 */
package app.graph.style.node;

import app.geometry.Bounds;
import app.geometry.Path;

import javax.annotation.Nonnull;

final class ShapeGeometries
{
    private static final Path chevronPath;
    private static final Path trianglePath;
    private static final Path plusPath;
    private static final Path minusPath;
    private static final Path squareSolidPath;
    private static final Path roundRectSolidPath;
    private static final Path circleSolidPath;
    private static final Path squarePath;
    private static final Path roundRectPath;
    private static final Path circlePath;

    private ShapeGeometries()
    {
    }

    static
    {
        // Each builder is independent and reads none of these fields, so the order of the calls
        // does not matter.
        plusPath = createPlusPath();
        minusPath = createMinusPath();
        squareSolidPath = createSquareSolidPath();
        roundRectSolidPath = createRoundRectSolidPath();
        circleSolidPath = createCircleSolidPath();
        squarePath = createSquarePath();
        roundRectPath = createRoundRectPath();
        circlePath = createCirclePath();
        chevronPath = createChevronPath();
        trianglePath = createTrianglePath();
    }

    /**
     * All four chevron kinds get one path and all four triangle kinds get another, so the returned
     * shape carries no direction. NONE and any value not listed give null. A null argument throws
     * NullPointerException from the switch. The same Path object is returned on every call, so
     * changing it affects every later caller.
     */
    static final Path getDecorationPath(@Nonnull final DecorationType type)
    {
        switch (type)
        {
            case CHEVRON_DOWN:
            case CHEVRON_LEFT:
            case CHEVRON_RIGHT:
            case CHEVRON_UP:
                return chevronPath;
            case MINUS:
                return minusPath;
            case NONE:
            {
                return null;
            }
            case PLUS:
                return plusPath;
            case TRIANGLE_DOWN:
            case TRIANGLE_LEFT:
            case TRIANGLE_RIGHT:
            case TRIANGLE_UP:
                return trianglePath;
            default:
                return null;
        }
    }

    /**
     * Only the six circle, round rectangle and square kinds have paths. Every other ShapeType2
     * value, NONE included, gives null.
     */
    static final Path getShapePath(@Nonnull final ShapeType2 shapeType)
    {
        switch (shapeType)
        {
            case CIRCLE:
                return circlePath;
            case CIRCLE_SOLID:
                return circleSolidPath;
            case ROUND_RECTANGLE:
                return roundRectPath;
            case ROUND_RECTANGLE_SOLID:
                return roundRectSolidPath;
            case SQUARE:
                return squarePath;
            case SQUARE_SOLID:
                return squareSolidPath;
            default:
                return null;
        }
    }

    /**
     * Six-point closed outline whose tip sits at (13.2, 10), pointing toward increasing x and
     * spanning y 5.5 to 14.5.
     */
    private static Path createChevronPath()
    {
        final Path path = new Path(16);
        path.moveTo(7.3, 13.1);
        path.lineTo(10.3, 10.0);
        path.lineTo(7.3, 6.9);
        path.lineTo(8.7, 5.5);
        path.lineTo(13.2, 10.0);
        path.lineTo(8.7, 14.5);
        path.close();
        return path;
    }

    /**
     * Vertical back edge at x 8 from y 5.5 to 14.5 with its apex at (14, 10), so it also points
     * toward increasing x.
     */
    private static Path createTrianglePath()
    {
        final Path path = new Path(16);
        path.moveTo(8.0, 5.5);
        path.lineTo(8.0, 14.5);
        path.lineTo(14.0, 10.0);
        path.close();
        return path;
    }

    /**
     * Twelve-vertex cross centred on (10, 10). Each arm is 2 units thick and runs from 5 to 15.
     */
    private static Path createPlusPath()
    {
        final Path path = new Path(16);
        path.moveTo(11.0, 5.0);
        path.lineTo(9.0, 5.0);
        path.lineTo(9.0, 9.0);
        path.lineTo(5.0, 9.0);
        path.lineTo(5.0, 11.0);
        path.lineTo(9.0, 11.0);
        path.lineTo(9.0, 15.0);
        path.lineTo(11.0, 15.0);
        path.lineTo(11.0, 11.0);
        path.lineTo(15.0, 11.0);
        path.lineTo(15.0, 9.0);
        path.lineTo(11.0, 9.0);
        path.close();
        return path;
    }

    /**
     * Covers the same band as the plus's horizontal arm: x 5 to 15 and y 9 to 11.
     */
    private static Path createMinusPath()
    {
        final Path path = new Path(16);
        path.appendRectangle(new Bounds(5.0, 9.0, 10.0, 2.0), false);
        return path;
    }

    /**
     * Outline kinds append a second shape inset 2 units on every side inside the outer 20 by 20
     * one. The solid kinds further down have only the outer shape.
     */
    private static Path createSquarePath()
    {
        final Path path = new Path(16);
        path.appendRectangle(new Bounds(0.0, 0.0, 20.0, 20.0), false);
        path.appendRectangle(new Bounds(2.0, 2.0, 16.0, 16.0), false);
        return path;
    }

    /**
     * Same nesting with round rectangles, passing 3.0 as the last argument outside and 1.0 inside.
     */
    private static Path createRoundRectPath()
    {
        final Path path = new Path(16);
        path.append(Path.createRoundRect(0.0, 0.0, 20.0, 20.0, 3.0), false);
        path.append(Path.createRoundRect(2.0, 2.0, 16.0, 16.0, 1.0), false);
        return path;
    }

    /**
     * Same nesting with ellipses: an outer 20 by 20 one and an inner 16 by 16 one starting at (2,
     * 2).
     */
    private static Path createCirclePath()
    {
        final Path path = new Path(16);
        path.appendEllipse(new Bounds(0.0, 0.0, 20.0, 20.0), false);
        path.appendEllipse(new Bounds(2.0, 2.0, 16.0, 16.0), false);
        return path;
    }

    private static Path createSquareSolidPath()
    {
        final Path path = new Path(16);
        path.appendRectangle(new Bounds(0.0, 0.0, 20.0, 20.0), false);
        return path;
    }

    private static Path createRoundRectSolidPath()
    {
        final Path path = new Path(16);
        path.append(Path.createRoundRect(0.0, 0.0, 20.0, 20.0, 3.0), false);
        return path;
    }

    private static Path createCircleSolidPath()
    {
        final Path path = new Path(16);
        path.appendEllipse(new Bounds(0.0, 0.0, 20.0, 20.0), false);
        return path;
    }
}
