/*
 * Represents a 2D line as a x + b y + c = 0, built from two points or from a point and a
 * direction, and finds points on it or where two lines cross. Non-vertical lines are stored with b
 * = -1, so a is the slope and c the y-intercept; vertical lines are stored with a = 1, b = 0.
 * Every zero and equality test uses one absolute tolerance, EPSILON.
 */
package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ax + by + c = 0
 */
public class LineEquation {
    private static final double EPSILON = 1.0E-5;
    private double coefA;
    private double coefB;
    private double coefC;

    public LineEquation(@Nonnull Point from, @Nonnull Vector2D direction) {
        // The second point is the one Vector2D.translate gives for from moved by direction.
        this(from, Vector2D.translate(from, direction));
    }

    public LineEquation(@Nonnull Point from, @Nonnull Point to) {
        // Points whose x values differ by less than EPSILON count as vertical, which also keeps
        // the slope below from dividing by a near-zero run.
        if (nearlyEqual(from.getX(), to.getX())) {
            //special case vertical lines
            coefA = 1.0;
            coefB = 0.0;
            coefC = -from.getX();
            return;
        }

        // Example: from (0,1) to (2,5) gives slope 2 and c = 1 - 0*2 = 1, so the line is 2x - y +
        // 1 = 0.
        coefB = -1;
        double scale = (to.getY() - from.getY()) / (to.getX() - from.getX());
        double constant = from.getY() - (from.getX() * scale);
        coefA = scale;
        coefC = constant;
    }

    public double getCoefA() {
        return coefA;
    }

    public double getCoefB() {
        return coefB;
    }
    
    public double getCoefC() {
        return coefC;
    }

    @Override
    @Nonnull
    public String toString() {
        return "a: " + coefA + " b: " + coefB + " c: " + coefC;
    }

    /**
     * Corresponding Y coordinate of the point at X coordinate of the given point.
     */
    @Nullable
    public Point yAt(@Nonnull Point p) {
        // A vertical line (b near zero) has no single y for a given x.
        if (isZero(coefB)) {
            return null;
        }

        double newY = (-coefA * p.getX() - coefC) / coefB;
        return new Point(p.getX(), newY);
    }

    /**
     * Corresponding X coordinate of the point at Y coordiante of the given point
     */
    @Nullable
    public Point xAt(@Nonnull Point p) {
        // A zero a means a horizontal line, which has no single x for a given y.
        if (isZero(coefA)) {
            return null;
        }

        double newX = (-coefB * p.getY() - coefC) / coefA;
        return new Point(newX, p.getY());
    }

    @Nullable
    public static final Point intersect(@Nonnull LineEquation left, @Nonnull LineEquation right) {
        // Two horizontal lines, or two vertical lines, are parallel and have no single crossing.
        if (isZero(left.getCoefA()) && isZero(right.getCoefA())) {
            return null;
        }

        if (isZero(left.getCoefB()) && isZero(right.getCoefB())) {
            return null;
        }

        // After this swap the right line always has a nonzero b, because the check above ruled out
        // both b values being zero.
        if (isZero(right.getCoefB())) {
            LineEquation tmp = left;
            left = right;
            right = tmp;
        }

        double leftA = left.getCoefA(), leftB = left.getCoefB(), leftC = -left.getCoefC();
        // Eliminates x from the right equation, and a zero result means parallel lines. Example:
        // 2x - y + 1 = 0 and x - y = 0 give newLeftB = -0.5 and newRightC = 0.5, so y = -1 and x =
        // -1.
        if (!isZero(leftA)) {
            double newLeftB = right.getCoefB() - (right.getCoefA()/leftA)*leftB;
            if (isZero(newLeftB)) {
                return null;
            }
            double newRightC = -right.getCoefC() - (right.getCoefA() / leftA)*leftC;

            double newY = (newRightC / newLeftB);
            return new Point((leftC - leftB*newY)/leftA, newY);
        } else {
            // The left line is horizontal here, so y comes from it alone. right.a is nonzero
            // because the first check rejected two zero a values.
            double newY = leftC / leftB;
            double newX = (right.getCoefC() + right.getCoefB()*newY) / -right.getCoefA();
            return new Point(newX, newY);
        }
    }

    private static boolean isZero(double d) {
        return nearlyEqual(d, 0.0);
    }

    private static boolean nearlyEqual(double d1, double d2) {
        return Math.abs(d1 - d2) < EPSILON;
    }
}
