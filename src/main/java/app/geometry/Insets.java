package app.geometry;

import app.properties.Binding;
import app.graph2.NodeSpacing;
import app.util.Marker;
import app.util.NumberUtils;
import app.util.Attributes;
import app.util.Strings;

import javax.annotation.Nonnull;

@Binding(name = "InsetsD", converter = BoundsConverter.class)
@Attributes(nullable = false, required = true, deprecated = false)
public final class Insets implements Cloneable {

	//<editor-fold desc="Public Constructors">

	/** Represents an instance of {@code Insets}, containing only zero-values. */
	@Binding(name = "Empty")
	public static final Insets EMPTY = new Insets();

	/**
	 * Holds the same values as EMPTY but is a separate instance.
	 */
	public Insets(){
		top = 0;
		left = 0;
		bottom = 0;
		right = 0;
	}
	private Insets(Insets x){
		top = x.top;
		left = x.left;
		bottom = x.bottom;
		right = x.right;
	}
@Override
public Insets clone(){ return this; }

	public Insets(double value){
		top = left = bottom = right = value;
	}
	public Insets(double top, double left, double bottom, double right){
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	/**
	 * Creates a new instance of {@code Insets}, and initializes its bounds with the specified {@code x, y, z, } and {@code w}.
	 *
	 * @param x	The value to use for the left-bound of the new instance.
	 * @param y	The value to use for the top-bound of the new instance.
	 * @param z	The value to use for the right-bound of the new instance.
	 * @param w	The value to use for the bottom-bound of the new instance.
	 * @return A new instance of {@code Insets} initialized with the given {@code x, y, z, } and {@code w}.
	 *
	 */
	@Nonnull
	public static final Insets create(double x, double y, double z, double w){
		// The argument order here is left, top, right, bottom, while the constructor takes top,
		// left, bottom, right. create(1, 2, 3, 4) gives top 2, left 1, bottom 4, right 3.
		return new Insets(y, x, w, z );
	}
	//</editor-fold>

	//<editor-fold desc="Public Properties">
	/** The top bound of this {@code Insets}. */
	@Attributes(required = true, nullable = false)
	public final double top;

	/** The left bound of this {@code Insets}. */
	@Attributes(required = true, nullable = false)
	public final double left;

	/** The bottom bound of this {@code Insets}. */
	@Attributes(required = true, nullable = false)
	public final double bottom;

	/** The right bound of this {@code Insets}. */
	@Attributes(required = true, nullable = false)
	public final double right;

	/**
	 * Gets the sum of the top and bottom property values of
	 * this {@code Insets}.<p>
	 * The height is calculated as follows:
	 * <pre><code>
	 *     height = top + bottom;
	 * </code></pre>
	 *
	 * @return The sum of the top and bottom property values of
	 * this {@code Insets}.<br>(Read-Only)
	 *
	 */
	@Attributes(required = true, nullable = false)
	public final double getHeight(){ return top + bottom; }

	/**
	 * Gets the sum of the left and right property values of
	 * this {@code Insets}.<p>
	 * The width is calculated as follows:
	 * <pre><code>
	 *     width = left + right;
	 * </code></pre>
	 *
	 * @return The sum of the left and right property values of
	 * this {@code Insets}.<br>(Read-Only)
	 *
	 */
	@Attributes(required = true, nullable = false)
	public final double getWidth(){ return left + right; }

	/**
	 * Gets a value indicating whether this {@code Insets} is equal
	 * to {@link Insets#EMPTY}.
	 *
	 * @return	{@code true} if the values for all properties of this
	 * {@code Insets} are {@code zero};<br>
	 * {@code false}, otherwise.
	 */

	@Attributes(required = true, nullable = false)
	public final boolean isEmpty(){
			// Uses exact comparison: -0.0 counts as zero, while NaN or any tiny rounding leftover
			// makes this false.
			return top == 0 && left == 0 && right == 0 && bottom == 0;
		}
	//</editor-fold>

	//<editor-fold desc="Public Methods">

	/**
	 * Gets the sum of this {@code Insets} and the specified {@code Insets}.<p>
	 * The sum is calculated using the following equations:
	 * <pre><code>
	 *     top	  = top + other.top;
	 *     left	 = left + other.left;
	 *     bottom   = bottom + other.bottom;
	 *     right	= right + other.right;
	 * </code></pre>
	 *
	 * @param other		The {@code Insets} to to add this {@code Insets} to.
	 * @return		The sum of this {@code Insets} and the specified
	 * {@code Insets}.
	 */

	@Nonnull
	public final Insets add(@Nonnull Insets other){
		// The arguments follow create's order of left, top, right, bottom.
		return create(left + other.left, top + other.top, right + other.right, bottom + other.bottom);
	}
	/**
	 * Gets the result of subtracting the specified {@code Insets} from this
	 * {@code Insets}.<p>
	 * The result is calculated using the following equations:
	 * <pre><code>
	 *	 top	  = top - other.top;
	 *	 left	 = left - other.left;
	 *	 bottom   = bottom - other.bottom;
	 *	 right	= right - other.right;
	 * </code></pre>
	 *
	 * @param other		The {@code Insets} to subtract from this {@code Insets}.
	 * @return	The result of subtracting the specified {@code Insets} from this
	 * {@code Insets}.
	 */

	@Nonnull
	public final Insets subtract(@Nonnull Insets other){
		// Result sides can go negative; no clamping is done.
		return create(left - other.left, top - other.top, right - other.right, bottom - other.bottom);
	}
	/**
	 * Gets the maximum value of this {@code Insets} and the specified

	 * {@code Insets}.<p>
	 * The result is calculated using the following equations:
	 * <pre><code>
	 *		top	  = max(top, other.top);
	 *		left	 = max(left, other.left);
	 *		bottom   = max(bottom, other.bottom);
	 *		right	= max(right, other.right);
	 * </code></pre>
	 *
	 * @param other		The {@code Insets} to compare with this {@code Insets}.
	 * @return	The maximum value of this {@code Insets} and the specified
	 * {@code Insets}.
	 */

	@Nonnull
	public final Insets max(@Nonnull Insets other){
		double a = top;
		double b = bottom;
		double c = left;
		double d = right;
		if(other.top > a) a = other.top;
		if(other.bottom > b) b = other.bottom;
		if(other.left > c) c = other.left;
		if(other.right > d) d = other.right;
		// c, a, d and b are left, top, right and bottom, the order create expects.
		return Insets.create(
				c, a, d, b
		);
	}

	/**
	 * Compares with ==, so 0.0 equals -0.0 and a NaN side never matches, not even when both
	 * arguments are the same instance.
	 */
	public static final boolean equalsInsets(@Nonnull Insets a, @Nonnull Insets b){
		return a.top == b.top && a.bottom == b.bottom &&
				a.left == b.left && a.right == b.right;
	}

@Deprecated
@Marker
	public static final Insets multiply(@Nonnull Insets a, double b){
		return create(a.left * b, a.top * b, a.right * b, a.bottom * b);
	}

@Deprecated
@Marker
	public static final Insets multiply(double a, @Nonnull Insets b){
		// Gives the same result as multiply(Insets, double) with the operands swapped.
		return create(b.left * a, b.top * a, b.right * a, b.bottom * a);
	}

@Deprecated
@Marker
	public static final Insets divide(@Nonnull Insets a, double b){
		// Dividing by zero throws nothing. Sides become infinite, or NaN where the side itself is
		// 0.
		return create(a.left / b, a.top /b, a.right / b, a.bottom / b);
	}

@Deprecated
@Marker
	public static final boolean notEquals(@Nonnull Insets a, @Nonnull Insets b){
		return !equalsInsets(a, b);
	}

	/**
	 * Performs the same test as equalsInsets; equals relies on it.
	 */
	private boolean equalsTo(@Nonnull Insets other){
		return other.top == top
				&& other.left == left
				&& other.bottom == bottom
				&& other.right == right;
	}
	/**
	 * Determines whether the specified {@code Object} describes the same
	 * coordinates as this {@code Insets}.
	 *
	 * @param other	The {@code Object} to compare with this {@code Insets}.
	 * @return	{@code true} if the specified {@code Object} describes the
	 * same coordinates as this {@code Insets};<br>
	 * {@code false} otherwise.
	 */

	@Override
	public boolean equals(Object other){
			if(other == null) return false;
			// Exact class check. Since Insets is final, this only filters out other types.
			if(other.getClass() != Insets.class) return false;
			else return equalsTo((Insets)other);
	}

	/**
	 * Gets the hash code for this {@code Insets}.
	 *
	 * @return	The hash code for this {@code Insets}.
	 */

	@Override
	public int hashCode(){
		// Sides are mixed in the order top, left, bottom, right. Each step multiplies by 397
		// before the xor, so equal values on different sides usually hash differently.
		int hash = NumberUtils.doubleHash(top);
		hash = (hash * 397) ^ NumberUtils.doubleHash(left);
		hash = (hash * 397) ^ NumberUtils.doubleHash(bottom);
		hash = (hash * 397) ^ NumberUtils.doubleHash(right);
		return hash;
	}

	@Override
	public String toString(){ return Strings.format("InsetsD [Top: {0}, Left: {1}, Bottom: {2}, Right: {3}]", top, left, bottom, right); }

	public final double getTop(){ return top; }

	public final double getLeft(){ return left; }

	public final double getBottom(){ return bottom; }

	public final double getRight(){ return right; }


	public static Insets fromRect(NodeSpacing rect){
		return new Insets(
				rect.top,
				rect.left,
				rect.bottom,
				rect.right
		);
	}

	public final NodeSpacing toRect(){
		return new NodeSpacing(
				this.getTop(),
				this.getRight(),
				this.getBottom(),
				this.getLeft()
		);
	}

}
