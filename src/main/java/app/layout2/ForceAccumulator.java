package app.layout2;

/**
 * A vector that the force computations write into: the mutable form of Vector2D. A step factory
 * gets one per call, resets it, sums its forces into it and returns it.
 */
interface ForceAccumulator extends Vector2D {
    /**
     * Zeroes all three components; call it before summing, since the accumulator handed in may
     * hold an earlier sum.
     */
    void reset();

    /** Writes this vector minus other into result and returns result. */
    ForceAccumulator subtractInto(Vector2D other, ForceAccumulator result);

    double distanceTo(Vector2D other);

    double squaredDistanceTo(Vector2D other);

    void add(Vector2D other);

    void add(double dx, double dy, double dz);

    void addScaled(Vector2D other, double factor);

    void scale(double factor);

    void normalize();

    void setLength(double length);

    void setX(double x);

    void setY(double y);

    void setZ(double z);

    void set(double x, double y, double z);
}
