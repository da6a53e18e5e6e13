package app.binding2;

import java.util.function.Function;

/**
 * A function that maps a data object to a value.
 * @param <TDataItem> The type parameter of the objects
 * that are handled by this function.
 */ 
public interface DataFunction<TDataItem>
    extends Function<TDataItem, Object> {
 
  /**
   * 
   * @param dataObject The data object to map.
   * @return The computed value (may be {@code null}).
   */
  @Override
  Object apply(TDataItem dataObject); 
}
