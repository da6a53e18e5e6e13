/*
 * Declares what a two-dimensional vector provides: cross and dot products, angle, length,
 * distance, a zero test, and a transform into a force accumulator.
 */
package app.layout2;

/**
 * A two-dimensional vector.
 */

interface Vector2D {
    public double cross(Vector2D v);

    /**
     * Takes a target vector and an accumulator to write the output into.
     */
    public ForceAccumulator transform(Vector2D targetToBeTransformed, ForceAccumulator vectorWriteout);

    public double getAngle();

	public double getX();

	public double getY();

	public double getZ();

    public double dot(Vector2D v);

    public double distance(Vector2D v);

    public double length();

    public boolean isZero();
}
