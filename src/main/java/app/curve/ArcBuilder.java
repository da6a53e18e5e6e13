/*
 * Appends the interior sample points of a curved connector between two points to a Guard list. The
 * point count comes from the x span, the midpoint x times the y sweep and the base class's step
 * length. One shape weight then blends a straight line with a quarter-circle profile at each
 * parameter t. With both ends or neither flagged, two half passes meet in the middle, and
 * mirroring t keeps the points ordered from the first point to the second.
 */
package app.curve;

import app.graph2.Guard;

class ArcBuilder extends CurveSegmentBase
{
    /**
     * Scales the symmetric shape used when both ends or neither are flagged; that shape is capped
     * at 1.
     */
    private static final double SHAPE_FACTOR = 0.125;
    private boolean symmetric = true;
    private double curvature = 0.5;
    
    ArcBuilder() {
    }
    
    /**
     * Passing a curvature turns symmetric shaping off, so the given value is the one the curve
     * uses.
     */
    ArcBuilder(final double curvature) {
        this.symmetric = false;
        this.curvature = curvature;
    }
    
    boolean isSymmetric() {
        return this.symmetric;
    }
    
    void setSymmetric(final boolean symmetric) {
        this.symmetric = symmetric;
    }
    
    double getCurvature() {
        return this.curvature;
    }
    
    void setCurvature(final double curvature) {
        this.curvature = curvature;
    }
    
    /**
     * Adds the interior points of a curve from the first to the second point. The shape blends a straight
     * line with a quarter circle; when only one end is flagged the whole curve bends at that end,
     * otherwise it is split into two halves.
     */
    @Override
    protected void addCurvePoints(final Guard list, final Geometry.Point point, final Geometry.Point point2, final boolean b, final boolean b2) {
        final boolean before = point.isBefore(point2);
        final String[] tokens = Helpers.tokens();
        double height = point2.x - point.x;
        double sweep = Geometry.Point.delta(point.y, point2.y, before);
        // A sweep below 1e-4 in magnitude adds no points at all.
        if (Math.abs(sweep) < 1.0E-4) {
            return;
        }
        // For point.x 10, an x span of 4, a sweep of 0.5 and a step length of 2, (4 + 12 * 0.5) /
        // 2 gives 5 points; the result is floored and is at least 1.
        final int max = Math.max(1, (int)Math.floor((Math.abs(height) + (point.x + height / 2.0) * Math.abs(sweep)) / this.getStepLength()));
        double t = 0.0;
        double step;
        int firstCount;
        int secondCount;
        double shape;
        shaping: {
            if (b != b2) {
                step = 1.0 / (max + 1);
                firstCount = (b ? 0 : max);
                secondCount = (b ? max : 0);
                t = (b ? 1.0 : 0.0);
                if (this.symmetric) {
                    // The shape falls from 0.5 at a tiny sweep to 0 at a sweep of pi/4 or more; a
                    // sweep of pi/8 gives 0.25.
                    shape = 0.5 - Math.min(2.0 * Math.abs(sweep) / Math.PI, 0.5);
                    if (tokens != null) {
                        break shaping;
                    }
                }
                shape = 1.0 - this.curvature;
                if (tokens != null) {
                    break shaping;
                }
            }
            // Each half covers half the span and half the sweep, and a step of 2/(max+1) spaces
            // all points evenly over t from 0 to 2.
            step = 2.0 / (max + 1);
            firstCount = max / 2;
            secondCount = max - firstCount;
            height /= 2.0;
            sweep /= 2.0;
            if (this.symmetric) {
                if (height == 0.0) {
                    // With no x span, a full sweep of pi/3 halves to pi/6 and gives 1 - 0.25 =
                    // 0.75.
                    shape = 1.0 - Math.min(1.5 * Math.abs(sweep) / Math.PI, 1.0);
                    if (tokens != null) {
                        break shaping;
                    }
                }
                if (sweep == 0.0) {
                    shape = 1.0;
                    if (tokens != null) {
                        break shaping;
                    }
                }
                shape = Math.min(1.0, Math.abs(height / ((point.x + height / 2.0) * sweep) * SHAPE_FACTOR * Math.PI / sweep));
                if (tokens == null) {
                    shape = 1.0 - this.curvature;
                }
            }
            else {
                shape = 1.0 - this.curvature;
            }
        }
        int index = 0;
        int secondStart;
        while (true) {
            if (index < firstCount) {
                t += step;
                // Shape 1 makes along and across both equal t, which is a straight line; shape 0
                // gives 1 - cos and sin, which is a quarter circle. At t 0.5 with shape 0.5 they
                // are about 0.396 and 0.604.
                final double angle = t * Math.PI / 2.0;
                final double along = 1.0 - (shape * (1.0 - t) + (1.0 - shape) * Math.cos(angle));
                final double across = shape * t + (1.0 - shape) * Math.sin(angle);
                secondStart = (b ? 1 : 0);
                if (tokens == null) {
                    break;
                }
                double dx;
                double dy;
                if (secondStart != 0) {
                    dx = along;
                    dy = across;
                    if (tokens == null) {
                        dx = across;
                        dy = along;
                    }
                }
                else {
                    dx = across;
                    dy = along;
                }
                list.add(Geometry.Point.of(point.x + dx * height, point.y + dy * sweep));
                index++;
                if (tokens != null) {
                    continue;
                }
            }
            // With max 5 the first pass emits t 1/3 and 2/3, then t becomes 4/3. The second pass
            // emits 1, 2/3 and 1/3, measured back from the second point, and the first of these
            // lands on the midpoint.
            t = 2.0 - t;
            secondStart = 0;
            break;
        }
        int index2 = secondStart;
        while (index2 < secondCount) {
            t -= step;
            final double angle = t * Math.PI / 2.0;
            final double along = 1.0 - (shape * (1.0 - t) + (1.0 - shape) * Math.cos(angle));
            final double across = shape * t + (1.0 - shape) * Math.sin(angle);
            double dx;
            double dy;
            if (b2) {
                dx = along;
                dy = across;
                if (tokens == null) {
                    dx = across;
                    dy = along;
                }
            }
            else {
                dx = across;
                dy = along;
            }
            list.add(Geometry.Point.of(point2.x - dx * height, point2.y - dy * sweep));
            index2++;
            if (tokens == null) {
                break;
            }
        }
    }
}
