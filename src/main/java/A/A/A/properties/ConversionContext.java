package A.A.A.properties;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The context in which values are converted to and from their text form: it supplies services
 * by type and the converters for types and properties.
 */
public interface ConversionContext {

    /**
     * @return The service of the given type, or {@code null} if this context has none.
     */
    @Nullable
    Object lookup(@Nonnull Class clazz);

    /**
     * @return The converter this context uses for values of the given type, or {@code null}.
     */
    @Nullable
    ValueConverter2 converterForType(Type type);

    /**
     * @return The converter this context uses for the values of the given property, or {@code null}.
     */
    @Nullable
    ValueConverter2 converterForProperty(PropertyInfo property);
}
