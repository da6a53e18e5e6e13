/*
 * A mutable vector of three doubles behind the ForceAccumulator interface. Arithmetic either
 * changes the vector in place or writes into a result object supplied by the caller and returns
 * it. The cross product and angle use only the x and y parts. The two closeness tests compare each
 * component against an absolute tolerance of 1e-5.
 */
package app.layout2;

final class Point3F implements ForceAccumulator {
	private double x;
	private double y;
	private double z;
	private static final boolean VERBOSE = false;

	public Point3F() {
	}

	/**
	 * Copies all three components from the given vector.
	 */
	public Point3F(Vector2D other) {
		this(other.getX(), other.getY(), other.getZ());
	}

	public Point3F(double x, double y, double z) {
		this.setX(x);
		this.setY(y);
		this.setZ(z);
	}

	@Override
	public final void reset() {
		this.x = 0.0;
		this.y = 0.0;
		this.z = 0.0;
	}

	@Override
	public final double length() {
		return Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
	}

	@Override
	public final ForceAccumulator subtractInto(Vector2D other, ForceAccumulator result) {
		result.setX(this.x - other.getX());
		result.setY(this.y - other.getY());
		result.setZ(this.z - other.getZ());
		return result;
	}

	@Override
	public final double distanceTo(Vector2D other) {
		return Math.sqrt(
				(this.x - other.getX()) * (this.x - other.getX()) + (this.y - other.getY()) * (this.y - other.getY())
						+ (this.z - other.getZ()) * (this.z - other.getZ()));
	}

	@Override
	public final double squaredDistanceTo(Vector2D other) {
		return (this.x - other.getX()) * (this.x - other.getX()) + (this.y - other.getY()) * (this.y - other.getY())
				+ (this.z - other.getZ()) * (this.z - other.getZ());
	}

	@Override
	public final void add(Vector2D other) {
		// A null argument leaves the vector unchanged.
		if (other != null) {
			this.x += other.getX();
			this.y += other.getY();
			this.z += other.getZ();
		}
	}

	@Override
	public final void add(double dx, double dy, double dz) {
		this.x += dx;
		this.y += dy;
		this.z += dz;
	}

	@Override
	public final void addScaled(Vector2D other, double factor) {
		this.x += other.getX() * factor;
		this.y += other.getY() * factor;
		this.z += other.getZ() * factor;
	}

	@Override
	public final double dot(Vector2D other) {
		return this.x * other.getX() + this.y * other.getY() + this.z * other.getZ();
	}

	@Override
	public final void scale(double factor) {
		this.x *= factor;
		this.y *= factor;
		this.z *= factor;
	}

	@Override
	public final boolean isZero() {
		return this.x == 0.0 && this.y == 0.0 && this.z == 0.0;
	}

	@Override
	public final void normalize() {
		this.setLength(1.0);
	}

	@Override
	public final void setLength(double length) {
		// A zero vector is left as it is, so normalize also leaves zero unchanged. Example:
		// (3,4,0) with length 10 has factor 10/5 = 2 and becomes (6,8,0).
		double currentLength = this.length();
		if (currentLength != 0.0) {
			double factor = length / currentLength;
			this.x *= factor;
			this.y *= factor;
			this.z *= factor;
		}
	}

	@Override
	public final double getX() {
		return this.x;
	}

	@Override
	public final void setX(double x) {
		this.x = x;
	}

	@Override
	public final double getY() {
		return this.y;
	}

	@Override
	public final void setY(double y) {
		this.y = y;
	}

	@Override
	public final double getZ() {
		return this.z;
	}

	@Override
	public final void setZ(double z) {
		this.z = z;
	}

	@Override
	public final void set(double x, double y, double z) {
		this.setX(x);
		this.setY(y);
		this.setZ(z);
	}

	/** The z of the cross product of the two vectors' x-y parts. */
	@Override
	public final double cross(Vector2D v) {
		// Positive when v turns counterclockwise from this in the x-y plane. For example, (1,0)
		// crossed with (0,1) gives 1.
		return this.x * v.getY() - this.y * v.getX();
	}

	/** Writes the target moved by this vector into vectorWriteout and returns it. */
	@Override
	public final ForceAccumulator transform(Vector2D targetToBeTransformed, ForceAccumulator vectorWriteout) {
		vectorWriteout.set(targetToBeTransformed.getX() + this.x, targetToBeTransformed.getY() + this.y,
				targetToBeTransformed.getZ() + this.z);
		return vectorWriteout;
	}

	/** The angle of the x-y part, in radians from the x axis. */
	@Override
	public final double getAngle() {
		return Math.atan2(this.y, this.x);
	}

	@Override
	public final double distance(Vector2D v) {
		// Same as distanceTo, with all three components included.
		return this.distanceTo(v);
	}

	@Override
	public String toString() {
		return "Point3F{" + "x=" + this.x + ", y=" + this.y + ", z=" + this.z + '}';
	}

	/**
	 * Each component must differ by at most 1e-5, inclusive. An x difference of 0.00001 passes and
	 * 0.00002 fails.
	 */
	public final boolean isNear(Vector2D other) {
		if (Math.abs(other.getX() - this.x) > 1.0E-5) {
			return false;
		} else if (Math.abs(other.getY() - this.y) > 1.0E-5) {
			return false;
		} else {
			return Math.abs(other.getZ() - this.z) <= 1.0E-5;
		}
	}

	/**
	 * Applies the same per-component 1e-5 test to two vectors, without needing an instance.
	 */
	public static final boolean approxEquals(Vector2D first, Vector2D second) {
		if (Math.abs(second.getX() - first.getX()) > 1.0E-5) {
			return false;
		} else if (Math.abs(second.getY() - first.getY()) > 1.0E-5) {
			return false;
		} else {
			return !(Math.abs(second.getZ() - first.getZ()) > 1.0E-5);
		}
	}
}
