package app.layout2;

class MathUtil {

    private MathUtil() {
    }

    /**
     * Computes the power d of x, where d must be a non-negative integer.
     */
    static final double power(double x, int d) {
        double result;
        if (d < 0)
            throw new IllegalArgumentException("Negative exponents not allowed");
        // Exponents up to 5 are unrolled; larger ones square x and halve d, e.g. d = 7 gives x *
        // power(x*x, 3). Recursion depth grows with log2 of d.
        switch (d) {
        case 0:
            result = 1.0;
            break;
        case 1:
            result = x;
            break;
        case 2:
            result = x * x;
            break;
        case 3:
            result = x * x * x;
            break;
        case 4:
            result = x * x * x * x;
            break;
        case 5:
            result = x * x * x * x * x;
            break;
        default:
            if (isEven(d))
                result = power(x * x, d >> 1); //d div 2
            else
                result = x * power(x * x, (d -1) >> 1); // (d-1) div 2
            break;
        }
        return result;
    }

    /**
     * Returns <tt>true</tt> if x is an odd integer.
     */
    static final boolean isOdd(long x) {
        // In two's complement x & 1 is 1 for negative odd values too, so -3 counts as odd.
        return (x & 1) == 1;
    }

    /**
     * Returns <tt>true</tt> if x is an even integer.
     */
    static final boolean isEven(long x) {
        return (x & 1) == 0;
    }

    /**
     * Returns the standard deviation of a random sample of size n with a sum x
     * and with quadratic sum x2.
     */

    static final double standardDeviation(int n, double x, double x2) {
        double result = 0;
        // Fewer than two samples give 0.
        if (n == 0)
            result = 0;
        else if (n == 1)
            result = 0;
        else if (x == 0 && x2 == 0) {
            result = 0;
        } else {
            // Sample deviation with n - 1 divisor: values 1, 2, 3 give x = 6, x2 = 14, d = 42 - 36
            // = 6, and sqrt(6 / 6) = 1.
            double d = (n * x2 - x * x);
            // Rounding can make d slightly negative; that counts as 0.
            if (d < 0) {
                result = 0;
            } else
                result = Math.sqrt(d / (n * (double) (n -1)));
            // results below 0.001 count as zero
            if (result < 0.001) {
                result = 0.0;
            }
        }
        // Only NaN inputs can still reach here as NaN; they throw.
        if (Double.isNaN(result)) {
            throw new IllegalArgumentException("deviation is NaN");
        }
        return result;
    }




}
