package app.util;

/**
 * A value type whose instances can be copied through {@link Object#clone()}.
 */
public interface Initializable extends Cloneable {
}
