/*
 * Converts strings into enum constants and into flag values built by combining named parts.
 */
package app.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@Deprecated
@Marker
public class EnumParser {
	public static <T extends Enum<T>> T parseEnum(Class<T> enumType, String value, boolean ignoreCase) throws Exception {
		T returnValue = null;
		try {
			// Tries an exact, case-sensitive match first; any exception, including one for a null
			// value, falls through to the fallback.
			returnValue = Enum.valueOf(enumType, value);
		} catch (Exception enumParseException) {
			boolean foundValue = false;
			if (ignoreCase) {
				// Case-insensitive scan; when ignoreCase is false or nothing matches, the call
				// ends in IllegalArgumentException.
				for (T enumValue : enumType.getEnumConstants()) {
					if (enumValue.name().equalsIgnoreCase(value)) {
						returnValue = enumValue;
						foundValue = true;
						break;
					}
				}
			}
			if (!foundValue) {
				throw new IllegalArgumentException("Unable to convert enum value " + value + " for " + enumType.getName());
			}
		}
		return returnValue;
	}

	public static <T extends Combiner<T>> T parseFlags(Class<T> parseType, String value) throws Exception {
		T returnValue = null;
		try {
			try {
				// A whole-number string such as " 5 " is trimmed and passed to a static
				// fromOrdinal(int) found by reflection; a null value throws NullPointerException
				// here.
				int intValue = Integer.parseInt(value.trim());
				Method fromOrdinal = parseType.getMethod("fromOrdinal", int.class);
				if (fromOrdinal != null) {
					returnValue = (T)fromOrdinal.invoke(null, intValue);
				}
				return returnValue;
			} catch (NumberFormatException nfe) {
				// Otherwise the text is split at commas, dropping whitespace after each comma, and
				// each part goes through a static fromName(String); e.g. "A, B" yields
				// fromName("A").combine(fromName("B")).
				for (String part : value.split(",\\s*")) {
					Method fromName = parseType.getMethod("fromName", String.class);
					if (fromName != null) {
						T intermediate = (T)fromName.invoke(null, part);
						if (returnValue == null) {
							returnValue = intermediate;
						} else {
							returnValue = returnValue.combine(intermediate);
						}
					}
				}
				if (returnValue != null) {
					return returnValue;
				}
			}
		} catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException ignored) {
		}
		
		// Reflection failures are caught above, so they, like an empty result, end in this
		// exception.
		throw new IllegalArgumentException("Unable to convert flags enum value " + value + " for " + parseType.getName());
	}
}
