package app.graph2;

import java.util.Random;

import app.util.Marker;

/**
 * SafeRandom is derived from java.util.Random and provides additional methods.
 */
@Deprecated
@Marker
public class SafeRandom extends Random {
/**
 * constructors
 */
  public SafeRandom() {
    super();
  }
  public SafeRandom(long seed) {
    super(seed);
  }

/**
 * Override Random.nextInt(bound). Throws an IllegalArgumentException
 * if bound is not positive.
 * @param bound
 * @return 
 */
  @Override
  public int nextInt(int bound) {
    if (bound <= 0) {
      throw new IllegalArgumentException("n must be positive");
    }
    int bits, val;
    do {
      // next(31) yields a value in 0..2^31-1, so bits is never negative and the remainder fits the
      // bound.
      bits = next(31);
      val = bits % bound;
    } while (bits - val + (bound - 1) < 0);
    return val;
  }

/**
 * Draws count distinct values from the range bound0 (inclusive)
 * to bound1 (exclusive).
 * @param count number of values to draw, has to be > 0
 * @param bound0 lower bound (inclusive)
 * @param bound1 upper bound (exclusive)
 * @return the drawn values or null if the range holds fewer than count values
 */
  public int[] sampleDistinct(int count, int bound0, int bound1) {
    int[] res = null;
    // bound1 is made inclusive here; from then on the range size is bound1 - bound0 + 1, e.g.
    // bound0 = 2, bound1 = 6 gives 4 values 2..5.
    bound1--;
    if (((bound1 - bound0 + 1) >= count) && (count > 0)) {
      int[] indexes = new int[(bound1 - bound0 + 1)];
      int idx = 0;
      for (int i = bound0; i < bound1 + 1; ++i) {
        indexes[idx++] = i;
      }
      res = new int[count];
      int range = bound1 - bound0 + 1;
      for (idx = 0; idx < count; ++idx) {
        // range shrinks by one each draw, so r always indexes the still unused prefix
        // indexes[0..range-1].
        int r = nextInt(range--);
        res[idx] = indexes[r];
        // The drawn slot is overwritten with the last unused value, so no value can be drawn
        // twice.
        indexes[r] = indexes[range];        // minus 1 beachtet
      }
    }
    return res;
  }

  public boolean[] randomBooleans(int total, int n) {
    if (n > total) {
      throw new RuntimeException("YRandom.getBoolArray( " + total + ", " + n + " )");
    }
    // With n equal to zero sampleDistinct returns null and the result stays all false.
    int[] indices = sampleDistinct(n, 0, total);
    boolean[] res = new boolean[total];
    if (indices != null) {
      for (int idx = 0; idx < indices.length; ++idx) {
        res[indices[idx]] = true;
      }
    }
    return res;
  }

  public int[] randomCounts(int total, int n) {
    int[] res = new int[total];
    int idx = 0;
    while (idx < n) {
      // total must be positive once n > 0, since nextInt throws on a zero bound.
      int r = nextInt(res.length);
      ++res[r];
      ++idx;
    }
    return res;

  }

/**
 *
 * @param x
 * @param y
 * @return a double value r in this: x <= r < y
 */
  public double nextDouble(double x, double y) {
    return nextDouble() * (y - x) + x;
  }

  /**
   *
   * @param x
   * @param y
   * @return an integer value r in this: x <= r < y
   */
  public int nextInt(int x, int y) {
    return nextInt(y - x) + x;

  }

  public void shuffle(Object[] objects) {
    // Two passes are made, the second from the end; the first swaps slot i with any slot of the
    // whole array, the second only with a slot in 0..i.
    for (int i = 0, j; i < objects.length; i++) {
      j = nextInt(objects.length);

      Object temp = objects[i];
      objects[i] = objects[j];

      objects[j] = temp;
    }
    for (int i = objects.length - 1, j; i >= 0; i--) {
      j = nextInt(i + 1);

      Object temp = objects[i];
      objects[i] = objects[j];

      objects[j] = temp;
    }
  }

}
