/*
 * Static number helpers: hashes that use the same formulas as the boxed types, conversions from
 * Number, parsing and comparison. Every Locale parameter is accepted but never read, so results do
 * not depend on locale.
 */
package app.util;

import java.util.Locale;

@Deprecated
@Marker
public class NumberUtils {

	@Marker
	public static int doubleHash(final double h) {

		final long l = Double.doubleToLongBits(h);
		
		// XOR folds the high 32 bits into the low 32 before the cast drops them, which is the
		// formula of Double.hashCode.
		return (int) (l ^ (l >>> 32));
	}

	@Marker
	public static int floatHash(final float f) {

		return Float.floatToIntBits(f);
	}

	@Marker
	public static int longHash(final long l) {

		return (int) (l ^ (l >>> 32));
	}

	@Marker
	public static int byteHash(final byte b) {

		return b;
	}

	@Marker
	public static int intHash(final int h) {

		return h;
	}

	@Marker
	public static double toDouble(final Number number,final Locale loc) {

		return number.doubleValue();
	}

	@Marker
	public static long toLong(final Number number,final Locale loc) {

		return number.longValue();
	}

	@Marker
	public static int toInt(final Number number,final Locale loc) {

		return number.intValue();
	}

	@Marker
	public static short toShort(final Number number,final Locale loc) {

		return number.shortValue();
	}

	@Marker
	public static float toFloat(final Number number,final Locale loc) {

		return number.floatValue();
	}

	@Marker
	public static int parseInt(final String value){

		return Integer.parseInt(value);
	}

	@Marker
	public static int parseInt(final String value,final NumberBase base) {

		// Only HEX_NUMBER selects radix 16. Any other base, including null, parses as decimal.
		if (base == NumberBase.HEX_NUMBER) {

			return Integer.parseInt(value, 16);
		}

		return Integer.parseInt(value);
	}

	@Marker
	public static double parseDouble(final String value,final Locale loc) {

		return Double.parseDouble(value);
	}

	@Marker
	public static int subtract(final int a, final int b) {

		return a - b;
	}

	@Marker
	public static int compare(final double a,final double b) {

		// Unlike Double.compare, this treats 0.0 and -0.0 as equal. A NaN on either side fails
		// both tests and yields -1.
		return (a == b) ? 0 : (a > b) ? 1 : -1;
	}

	@Marker
	public static boolean isPositiveInfinity(final double value) {

		return value == Double.POSITIVE_INFINITY;
	}

	@Marker
	public static boolean isNegativeInfinity(final double value) {

		return value == Double.NEGATIVE_INFINITY;
	}
}
