package A.A.A.properties;

import app.util.EventArgs;

import javax.annotation.Nonnull;

/**
 * Holds a named value that belongs to a {@link SerializationContext},
 * and whether that value has been assigned.
 *
 */
public class PropertyHolder implements EventArgs {
	

	/**
	 * Initializes a new instance of the class, with the name and owner
	 * specified.
	 */
	public PropertyHolder(@Nonnull final SerializationContext container,
			@Nonnull final String name) {
		// Name and owner have private setters that are called only here, so they are fixed after
		// construction.
		setName(name);
		setOwner(container);
	}

	/**
	 * Gets name of the wrapped property.
	 */
	@Nonnull
	public final String getName() {
		return name;
	}

	private final void setName(@Nonnull final String value) {
		this.name = value;
	}

	private String name;

	/**
	 * Gets the value of the wrapped property.
	 *
	 * @return The current stored value.
	 */
	@Nonnull
	public final Object getValue() {
		return value;
	}

	/**
	 * Sets the stored property value.
	 * <p>
	 * This method also marks the property as assigned!
	 * </p>
	 *
	 * @param value The value to be stored.
	 */
	public final void setValue(@Nonnull final Object value) {
		this.value = value;
		setAssigned(true);
	}

	private Object value;

	/**
	 * Tells whether the property's value has been set.
	 */
	public final boolean isAssigned() {
		return assigned;
	}

	private final void setAssigned(boolean assigned) {
		this.assigned = assigned;
	}

	private boolean assigned;

	/**
	 * Provides access to the SerializationContext this property belongs to.
	 */
	@Nonnull
	public final SerializationContext getOwner() {
		return owner;
	}

	private final void setOwner(@Nonnull SerializationContext value) {
		owner = value;
	}

	private SerializationContext owner;
}
