/*
 * Keeps a rotatable rectangle as a mutable anchor point, a mutable size and an up vector (upX,
 * upY), and offers value-only snapshots of the same six numbers through the nested
 * ImmutableRectangle. Position and size getters and setters write straight through to the shared
 * anchor and size objects, while the up vector is held in this object itself. Equality and hashing
 * compare the six values, so a mutable instance and a snapshot holding the same numbers are equal.
 */
package app.geometry;

import app.graph2.Shape2;
import app.util.Copyable;
import app.util.NumberUtils;
import app.util.Strings;

import javax.annotation.Nonnull;

public final class OrientedRect2
implements Interactive, Transformable, Copyable<OrientedRect2> {
	/**
	 * Anchor object held by reference, so getAnchor and every position setter act on this very
	 * instance.
	 */
	private final Interactive source;
	/**
	 * Size object, shared like the anchor; a width or height below zero marks the rectangle as
	 * empty.
	 */
	private final MutableSized size;
	private double upX;
	/**
	 * Defaults the up vector to (0, -1) so the two-argument constructor starts unrotated; getCos
	 * and getSin return upX and upY.
	 */
	private double upY = -1;

public static final OrientedRect2 fromAccumulator(Accumulator d){
	// The cast requires d to be a PointView; any other Accumulator throws ClassCastException.
	return new OrientedRect2((PointView)d);
}

@Override
@Nonnull
public final OrientedRect2 clone(){
	// Passes the current anchor and size to new GeoPoint and Size objects rather than reusing the
	// fields, then copies the up vector.
	OrientedRect2 t = new OrientedRect2(new GeoPoint(getAnchor()), new Size(getSize3()));
	t.setUpX(getCos());
	t.setUpY(getSin());
	return t;
}

	public OrientedRect2(@Nonnull PointView p){
		// Puts the anchor at y + height, on the edge opposite the default up vector (0, -1); for
		// x=2, y=3, width=4, height=5 the anchor is (2, 8).
		this(p.getX(), p.getY() + p.getHeight(), p.getWidth(), p.getHeight(), 0, -1d);
	}
	public OrientedRect2(@Nonnull OrientedRect j){
		this(j.getAnchorX(), j.getAnchorY(), j.getWidth(), j.getHeight(), j.getCos(), j.getSin());
	}
	public OrientedRect2(@Nonnull Interactive source, @Nonnull MutableSized size){
		this.source = source;
		this.size = size;
	}
	public OrientedRect2(){
		// Width and height of -1 make the default rectangle empty by isEmpty.
		this(0, 0, -1, -1, 0, -1);
	}
	public OrientedRect2(double x, double y, double width, double height){
		this(x, y, width, height, 0, -1);
	}
	public OrientedRect2(double x, double y, double width, double height, double upX, double upY){
		this(new GeoPoint(x, y), new Size(width, height));
		this.upX = upX;
		this.upY = upY;
	}
	/**
	 * Only negative sizes count as empty; a zero-width rectangle is not empty.
	 */
	public final boolean isEmpty(){ return size.getWidth() < 0 || size.getHeight() < 0; }
	@Nonnull public final AnchorLocation getAnchor(){ return source; }
	public final void setAnchor(@Nonnull AnchorLocation z){
		source.setX(z.getX());
		source.setY(z.getY());
	}
	@Nonnull public final Dimension2 getSize3(){ return size; }
	public final void setSize(@Nonnull Dimension2 c){
		size.setWidth(c.getWidth());
		size.setHeight(c.getHeight());
	}
	@Override
	public final double getWidth(){ return size.getWidth(); }
	@Override
	public final void setWidth(double d){ size.setWidth(d); }
	@Override
	public final double getHeight(){ return size.getHeight(); }
	@Override
	public final void setHeight(double d){ size.setHeight(d); }
	@Override
	public final double getX(){ return source.getX(); }
	@Override
	public final void setX(double d){ source.setX(d); }
	@Override
	public final double getY(){ return source.getY(); }
	@Override
	public final void setY(double d){ source.setY(d); }
	@Override
	public final double getAnchorX(){ return source.getX(); }
	@Override
	public final void setAnchorX(double d){ source.setX(d); }
	@Override
	public final double getAnchorY(){ return source.getY(); }
	@Override
	public final void setAnchorY(double d){ source.setY(d); }

	@Override
	public final void setDimensions(double upX, double upY){ this.upX = upX; this.upY = upY; }
	@Override
	public final double getCos(){ return upX; }
	public final void setUpX(double upX){ this.upX = upX; }
	@Override
	public final double getSin(){ return upY; }
	public final void setUpY(double upY){ this.upY = upY; }
	/**
	 * Measures the angle from the default up vector: (0, -1) yields zero and (-1, 0) yields π/2;
	 * setAngle is its inverse.
	 */
	public final double getAngle(){ return Math.atan2(-upX, -upY); }
	/**
	 * Angle π/2 gives upX = -1 and upY ≈ 0, matching the convention of getAngle.
	 */
	public final void setAngle(double angle){ upX = -Math.sin(angle); upY = -Math.cos(angle); }
	/**
	 * Shifts only the anchor; size and up vector stay unchanged.
	 */
	public final void translate3(@Nonnull Point point){
		source.setX(source.getX() + point.x);
		source.setY(source.getY() + point.y);
	}
	/**
	 * Writes into the existing anchor and size objects, so any holder of those objects sees the
	 * new values too.
	 */
	public final void set(@Nonnull OrientedRect j){
		source.setX(j.getAnchorX());
		source.setY(j.getAnchorY());
		size.setWidth(j.getWidth());
		size.setHeight(j.getHeight());
		upX = j.getCos();
		upY = j.getSin();
	}
	@Nonnull
	static final OrientedRect empty(){ return new ImmutableRectangle(0, 0, -1, -1, 0, -1d); }
	@Nonnull
	public static final OrientedRect create(double anchorX, double anchorY, double width, double height, double upX, double upY){
		return new ImmutableRectangle(anchorX, anchorY, width, height, upX, upY);
	}


@Override
public boolean equals(Object o){
	if(this == o) return true;
	if(o == null) return false;
	//noinspection SimplifiableIfStatement
	if(o instanceof ImmutableRectangle) return OrientedRect2.equalsRect(this, (ImmutableRectangle)o);
	if(o instanceof OrientedRect2) return OrientedRect2.equalsRect(this, (OrientedRect2)o);
	return false;
}
	private static boolean equalsRect(OrientedRect j, OrientedRect j1){
		// Double.compare treats NaN as equal to NaN but 0.0 as different from -0.0.
		return Double.compare(j.getCos(), j1.getCos()) == 0
		&& Double.compare(j.getSin(), j1.getSin()) == 0
		&& Double.compare(j.getWidth(), j1.getWidth()) == 0
		&& Double.compare(j.getHeight(), j1.getHeight()) == 0
		&& Double.compare(j.getAnchorX(), j1.getAnchorX()) == 0
		&& Double.compare(j.getAnchorY(), j1.getAnchorY()) == 0;
	}
	@Override
public int hashCode(){
		// Combines the six values in the same order and with the same factor 397 as
		// ImmutableRectangle.hashCode, keeping hashes in step with the cross-type equals.
		return	   (((((NumberUtils.doubleHash(upX) * 397
				   ^ NumberUtils.doubleHash(upY)) * 397
				   ^ NumberUtils.doubleHash(getWidth())) * 397
				   ^ NumberUtils.doubleHash(getHeight())) * 397
				   ^ NumberUtils.doubleHash(getX())) * 397
				   ^ NumberUtils.doubleHash(getY()));
}
	@Override
	public String toString(){
		return Strings.format("OrientedRectangle [AnchorX: {0}, AnchorY: {1}, Width: {2}, Height: {3}, UpX: {4}, UpY: {5}]", getX(), getY(), getWidth(), getHeight(), getCos(), getSin());
	}
public static OrientedRect2 fromShape2(Shape2 d){ return new OrientedRect2(d.getAnchorX(), d.getAnchorY(), d.getWidth(), d.getHeight(), d.getUpX(), d.getUpY()); }

	/**
	 * Value-only OrientedRect returned by create and empty; all fields are final, so its clone
	 * returns this.
	 */
	private static final class ImmutableRectangle
	implements OrientedRect, Copyable<ImmutableRectangle> {
		//<editor-fold desc="Private Variables">
		private final double upX;
		private final double upY;
		private final double width;
		private final double height;
		private final double anchorX;
		private final double anchorY;
		//</editor-fold>

	public ImmutableRectangle(double anchorX, double anchorY, double width, double height, double upX, double upY){
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.width = width;
		this.height = height;
		this.upX = upX;
		this.upY = upY;
	}

		@Override
		public final double getAnchorX(){ return anchorX; }

		@Override
		public final double getAnchorY(){ return anchorY; }

		@Override
		public final double getCos(){ return upX; }

		@Override
		public final double getSin(){ return upY; }

		@Override
		public final double getWidth(){ return width; }

		@Override
		public final double getHeight(){ return height; }

@Override
public final ImmutableRectangle clone(){ return this; }


@Override
public boolean equals(Object o){
	if(this == o) return true;
	if(o == null) return false;
	//noinspection SimplifiableIfStatement
	if(o instanceof ImmutableRectangle) return OrientedRect2.equalsRect(this, (ImmutableRectangle)o);
	if(o instanceof OrientedRect2) return OrientedRect2.equalsRect(this, (OrientedRect2)o);
	return false;
}
	@Override
public int hashCode(){
		return	  (((((NumberUtils.doubleHash(upX) * 397
				  ^ NumberUtils.doubleHash(upY)) * 397
				  ^ NumberUtils.doubleHash(width)) * 397
				  ^ NumberUtils.doubleHash(height)) * 397
				  ^ NumberUtils.doubleHash(anchorX)) * 397
				  ^ NumberUtils.doubleHash(anchorY));
}
	}
}
