/*
 * Models a circle as a center point and a radius, both final fields, and intersects it with
 * horizontal, vertical and general lines and with axis-aligned rectangles. Constructors derive the
 * center directly, from two points plus a radius, or as the circumcircle of three points.
 * intersectRectangle is built on intersectHorizontalLine and intersectVerticalLine and keeps only
 * the hits that lie on an edge. Each intersect method returns null for no hit, one point when the
 * discriminant is exactly zero, and two points otherwise. equals, hashCode and compareTo all use
 * the center and the exact radius.
 */
package app.geometry.solver;

import app.graph2.LineEquation;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Vector2D;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements the raw Comparable, so compareTo receives an Object and casts it to Circle itself.
 */
class Circle implements Comparable {

    /**
     * Set by every constructor; the no-arguments-but-radius form uses Point.ORIGIN.
     */
    @Nonnull
    public final Point center;

    public final double radius;

    public Circle(double radius) {
        center = Point.ORIGIN;
        this.radius = radius;
    }

    /**
     * Offsets the point named midpoint along a perpendicular of the half vector between the
     * points, by the Pythagorean leg sqrt(r² − (|ab|/2)²), so the center lies at distance radius
     * from both points when the geometry allows it.
     */
    public Circle(@Nonnull Point a, @Nonnull Point b, double radius) {
        Vector2D halfVectorAb = new Vector2D(b, a);
        halfVectorAb.scale(0.5);
        Point midpoint = Vector2D.translate(a, halfVectorAb);
        Vector2D perpendicular = Vector2D.perpendicular(halfVectorAb);
        double halfLength = halfVectorAb.length();
        // If radius is smaller than half the distance between the points, the argument is negative
        // and Math.sqrt yields NaN, which then spreads into both center coordinates.
        perpendicular.scale(Math.sqrt((radius * radius)
            - (halfLength * halfLength)));
        center = Vector2D.translate(midpoint, perpendicular);
        this.radius = radius;
    }

    public Circle(@Nonnull Point a, @Nonnull Point b, @Nonnull Point c) {
        // Circumcircle through the three points
        final double ax = a.getX();
        final double ay = a.getY();
        final double bx = b.getX();
        final double by = b.getY();
        final double cx = c.getX();
        final double cy = c.getY();

        // Closed-form circumcenter numerators. Example: a=(0,0), b=(2,0), c=(0,2) gives x=8, y=8
        // and denominator 8, so the center is (1,1) and the radius is sqrt 2.
        final double x =
            (ax * ax + ay * ay) * (by - cy) + (bx * bx + by * by)
                * (cy - ay) + (cx * cx + cy * cy) * (ay - by);
        final double y =
            -(ax * ax + ay * ay) * (bx - cx) - (bx * bx + by * by)
                * (cx - ax) - (cx * cx + cy * cy) * (ax - bx);
        // Twice the cross product of ab and ac; it is zero exactly when the three points lie on
        // one line, including when two of them coincide, and then no finite center exists.
        final double denominator =
            2 * ((bx - ax) * (cy - ay) - (cx - ax) * (by - ay));
        if (denominator == 0) {
            throw new IllegalArgumentException("Points are collinear");
        }
        center = new Point(x / denominator, y / denominator);
        // Measured to a only; the distances to b and c agree with it up to floating-point
        // rounding.
        radius = Point.distance(center, a);
    }

    public Circle(@Nonnull Point center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    @Nonnull
    public Point getCenter() {
        return center;
    }

    public final double getRadius() {
        return radius;
    }

    @Nullable
    public Point[] intersectHorizontalLine(double y) {
        // Substituting the fixed y into (X−cx)²+(y−cy)²=r² gives X²+bX+c=0 with b=−2cx; the terms
        // below form that constant c.
        final double b = -2 * center.getX();
        final double c =
            ((center.getX() * center.getX()) + (y * y) - (2 * center.getY() * y)
                + (center.getY() * center.getY()) - (radius * radius));
        // Quarter discriminant, so the roots are −b/2 ± sqrt(rad). Example: center (0,0), r=5, y=3
        // gives b=0, c=−16, rad=16 and the points (−4,3) and (4,3).
        final double rad = b * b / 4 - c;
        if (rad < 0) {
            return null;
        }
        // The single tangent point is returned only on exact floating-point equality; near-tangent
        // lines still produce two very close points.
        if (rad == 0) {
            return new Point[]{new Point(-b / 2, y)};
        }
        return new Point[]{new Point(-b / 2 - Math.sqrt(rad), y),
            new Point(-b / 2 + Math.sqrt(rad), y),};
    }

    @Nullable
    public Point[] intersectVerticalLine(double x) {
        // Same quadratic as intersectHorizontalLine with the roles of x and y swapped, solving for
        // Y on the vertical line.
        final double b = -2 * center.getY();
        final double c =
            ((center.getY() * center.getY()) + (x * x) - (2 * center.getX() * x)
                + (center.getX() * center.getX()) - (radius * radius));
        final double rad = b * b / 4 - c;
        if (rad < 0) {
            return null;
        }
        if (rad == 0) {
            return new Point[]{new Point(x, -b / 2)};
        }
        return new Point[]{new Point(x, -b / 2 - Math.sqrt(rad)),
            new Point(x, -b / 2 + Math.sqrt(rad)),};
    }

    @Nullable
    public Point[] intersectLine(@Nonnull LineEquation line) {
        // The local names differ from the getters: b holds coefficient C and c holds coefficient
        // B. Together with the back-substitution below, this reads the line as a·x + c·y + b = 0
        // in local names.
        final double a = line.getCoefA();
        final double b = line.getCoefC();
        final double c = line.getCoefB();
        final double x1 = center.getX();
        final double y1 = center.getY();

        // With no x term the line is horizontal at y = −b/c, and the quadratic is solved in x as
        // in intersectHorizontalLine.
        if (line.getCoefA() == 0) {
            final double y = -b / c;
            final double b_2 = -2 * x1;
            final double c_2 =
                (b / c + y1) * (b / c + y1) - radius * radius + x1 * x1;
            final double rad = b_2 * b_2 / 4 - c_2;
            if (rad < 0) {
                return null;
            }
            if (rad == 0) {
                return new Point[]{new Point(-b_2 / 2, y)};
            }
            return new Point[]{new Point(-b_2 / 2 - Math.sqrt(rad), y),
                new Point(-b_2 / 2 + Math.sqrt(rad), y),};
        }
        // Solves the line for x = (−c·y − b)/a, substitutes it into the circle equation, and
        // divides the resulting quadratic in y by its leading coefficient 1 + c²/a²; b_2 is the
        // linear coefficient.
        final double b_2 =
            ((2.0 * c * b + 2.0 * c * a * x1) / (a * a) - 2.0 * y1)
                / (1.0 + c * c / (a * a));
        // Constant term of the same normalized quadratic: (b + a·x1)²/a² + y1² − r², divided by 1
        // + c²/a².
        final double c_2 =
            (b * b / (a * a) + 2 * b * x1 / a + x1 * x1 + y1 * y1 - radius
                * radius)
                / (1 + c * c / (a * a));
        final double rad = b_2 * b_2 / 4 - c_2;
        if (rad < 0) {
            return null;
        }
        if (rad == 0) {
            // Tangent case: the double root gives y, and x comes from the line equation.
            final double y = -b_2 / 2;
            final double x = (-c * y - b) / a;
            return new Point[]{new Point(x, y)};
        }
        // Each y root is mapped back to x through x = (−c·y − b)/a, so both points lie on the
        // line.
        return new Point[]{new Point((-c * (-b_2 / 2 - Math.sqrt(rad)) - b)
            / a, -b_2 / 2 - Math.sqrt(rad)),
            new Point((-c * (-b_2 / 2 + Math.sqrt(rad)) - b) / a, -b_2 / 2
                + Math.sqrt(rad)),};
    }

    @Nullable
    public Point[] intersectRectangle(@Nonnull Point start,
        @Nonnull NodeSize size) {
        Point[] temp1;
        List<Point> intersections = new ArrayList<Point>(2);
        // Add top and bottom lines
        List<Point> topIntersections = new ArrayList<Point>(4);
        // Top and bottom edges are first intersected as whole lines; the hits are clipped to the
        // rectangle's x range afterwards.
        temp1 = intersectHorizontalLine(start.getY());
        if (temp1 != null) {
            for (int i = 0; i < temp1.length; i++) {
                topIntersections.add(temp1[i]);
            }
        }
        temp1 = intersectHorizontalLine(start.getY() + size.getHeight());
        if (temp1 != null) {
            for (int i = 0; i < temp1.length; i++) {
                topIntersections.add(temp1[i]);
            }
        }
        // Bounds are inclusive, so a hit exactly on a corner passes here and can pass again in the
        // side check below, appearing twice in the result.
        for (Point intersection : topIntersections) {
            if (intersection.getX() >= start.getX()
                && intersection.getX() <= start.getX() + size.getWidth()) {
                intersections.add(intersection);
            }
        }

        List<Point> sideIntersections = new ArrayList<Point>(4);
        // Add left and right lines
        temp1 = intersectVerticalLine(start.getX());
        if (temp1 != null) {
            for (int i = 0; i < temp1.length; i++) {
                sideIntersections.add(temp1[i]);
            }
        }
        temp1 = intersectVerticalLine(start.getX() + size.getWidth());
        if (temp1 != null) {
            for (int i = 0; i < temp1.length; i++) {
                sideIntersections.add(temp1[i]);
            }
        }
        // Side hits are clipped to the y range with the same inclusive bounds.
        for (Point intersection : sideIntersections) {
            if (intersection.getY() >= start.getY()
                && intersection.getY() <= start.getY() + size.getHeight()) {
                intersections.add(intersection);
            }
        }

        // The rectangle's edges are only hit when the circle crosses or touches them; a circle
        // lying wholly inside or outside yields null.
        if (intersections.size() == 0) {
            return null;
        }

        Point[] result = new Point[intersections.size()];
        // Only a pair is reordered; any other count keeps the order top, bottom, left, right, in
        // which the hits were collected.
        if (intersections.size() == 2) {
            Point one = intersections.get(0);
            Point two = intersections.get(1);
            // Order the two points by their angle relative to the rectangle center's angle
            Vector2D xAxis = new Vector2D(1, 0);
            Vector2D center =
                new Vector2D(start.getX() + size.getWidth() / 2.0, start.getY() + size.getHeight()
                    / 2.0);
            Vector2D vector1 = new Vector2D(one.getX(), one.getY());
            Vector2D vector2 = new Vector2D(two.getX(), two.getY());

            // Each angle is taken from the x axis to a position vector measured from the origin.
            // The two points' angles are then passed to normalizeAngle with the negated angle of
            // the rectangle center, and the smaller result goes first.
            double angle1 = Vector2D.angleBetween(xAxis, center);
            double angle2 = Vector2D.angleBetween(xAxis, vector1);
            double angle3 = Vector2D.angleBetween(xAxis, vector2);
            if (Vector2D.normalizeAngle(angle2, -angle1) < Vector2D
                .normalizeAngle(angle3, -angle1)) {
                result[0] = one;
                result[1] = two;
            } else {
                result[0] = two;
                result[1] = one;
            }
        } else {
            for (int i = 0; i < intersections.size(); i++) {
                result[i] = intersections.get(i);
            }
        }
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Uses exact double comparison on the radius together with Point.equals on the center.
        if (this == obj) return true;
        if (!(obj instanceof Circle)) return false;
        Circle other = (Circle) obj;
        if (other.radius != this.radius) return false;
        if (!other.center.equals(center)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits of the radius bit pattern, which are XORed with the
        // center hash, so equal circles hash alike.
        return center.hashCode() ^ (int) Double.doubleToLongBits(radius);
    }

    @Override
    public int compareTo(@Nonnull Object other) {
        // Orders by center x, then center y, then radius. An argument that is not a Circle raises
        // ClassCastException here.
        Circle castOther = (Circle) other;
        if (center.x < castOther.center.x) return -1;
        if (center.x > castOther.center.x) return 1;
        if (center.y < castOther.center.y) return -1;
        if (center.y > castOther.center.y) return 1;
        if (radius > castOther.radius) return 1;
        if (radius < castOther.radius) return -1;
        return 0;
    }
}
