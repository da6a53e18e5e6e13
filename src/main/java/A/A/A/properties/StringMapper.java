/*
 * Maps names to an encoded form and back; either direction may return null.
 */
package A.A.A.properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface StringMapper
{
    @Nullable
    String encodeName(@Nonnull final String name);
    
    @Nullable
    String decodeName(@Nullable final String name);
}
