package app.view;

import app.util.Attributes;

import app.util.Copyable;

/**
 * Base class for freezable objects.
 * Offers the frozen flag and implements cloning.
 */
@Attributes(nullable = false, required = true, deprecated = true)
class Freezable implements Copyable, Cloneable
{
	/**
	 * This flag only ever changes from false to true: the private setter is called solely from
	 * freeze, and always with true.
	 */
	private boolean frozen;

	/**
	 * Specifies whether this instance can no longer be modified.
	 *
	 * <p>
	 * No method that modifies a property may be called on a frozen instance.
	 * </p>
	 *
	 * @return true if no properties may be modified, false otherwise
	 * @see Freezable#freeze()
	 */
	public boolean isFrozen() {
		return this.frozen;
	}

	private final void setFrozen(boolean value) {
		this.frozen = value;
	}

	/**
	 * Freezes this instance.
	 * <p>
	 * Once this is called for this instance, no more modifications may be
	 * performed on it. Cloning it returns the same {@link Freezable#isFrozen()
	 * frozen} instance.
	 * </p>
	 * <p>
	 * If this instance {@link #isFrozen() is frozen} already, this call has no
	 * effect.
	 * </p>
	 *
	 * @see #isFrozen()
	 * @see #onFreeze()
	 */
	public final void freeze() {
		// onFreeze runs before the flag is set, so subclass setters can still be called there.
		// Colour's onFreeze depends on this.
		if (!isFrozen()) {
			onFreeze();
			setFrozen(true);
		}
	}

	/**
	 * Checks {@link Freezable#isFrozen() whether this instance is frozen}
	 * and throws an exception if it is.
	 *
	 * @throws IllegalStateException
	 *             if this instance is frozen
	 */
	final void ensureNotFrozen() {
		if (isFrozen()) {
			throw new IllegalStateException();
		}
	}

	/**
	 * Called during {@link #freeze() freezing} to perform actions
	 * needed for freezing.
	 */
	protected void onFreeze() {

	}

	/**
	 * Clones this object.
	 * <p>
	 * Cloning of a frozen instance returns this instance.
	 * </p>
	 *
	 * @return a copy of this object that is not frozen, or this instance if it is frozen.
	 */
	@Override
	public Freezable clone() {
		// A frozen instance can no longer be modified, so it is returned instead of a copy.
		if (isFrozen()) {
			return this;
		}
		try {
			return (Freezable) super.clone();
		} catch (CloneNotSupportedException ignored) {
			// Only reached if Object.clone refuses. That cannot happen while this class implements
			// Cloneable.
			throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
		}
	}
}
