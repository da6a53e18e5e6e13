package app.binding;

import app.util.Marker;

/**
 * Callback that accepts five arguments.
 */
@Deprecated
@Marker
@FunctionalInterface
public interface QuintConsumer<T1, T2, T3, T4, T5> {

  /**
   * Receives all five values in one call, in declaration order.
   */
  void accept(T1 a, T2 b, T3 c, T4 d, T5 e);
}
