/*
 * Declares six separate mappings, each taking a non-null object and, per its annotations,
 * returning a non-null object.
 */
package layout.routing;

import javax.annotation.Nonnull;

public interface ObjectMapper {

  @Nonnull
  Object mapFirst(@Nonnull Object o);

  @Nonnull
  Object mapSecond(@Nonnull Object o);

  @Nonnull
  Object mapThird(@Nonnull Object o);

  @Nonnull
  Object mapFourth(@Nonnull Object o);

  @Nonnull
  Object mapFifth(@Nonnull Object o);

  @Nonnull
  Object mapSixth(@Nonnull Object o);

}
