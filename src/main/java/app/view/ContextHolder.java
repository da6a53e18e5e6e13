package app.view;

import javax.annotation.Nonnull;

import app.util.Errors;
import app.util.EventArgs;

/**
 * Holds a render context as event arguments.
 */
public class ContextHolder implements EventArgs {

	@Nonnull
	private RenderContext context;

	/**
	 * Initializes a new instance of the ContextHolder class from the given context.
	 * @param context The render context
	 */
	public ContextHolder(@Nonnull RenderContext context) {
		// Rejects null eagerly so the getter can keep its non-null contract.
		if (context == null) throw Errors.nullNamed("context");
		this.context = context;
	}

	/**
	 * Gets the wrapped context.
	 * @return the render context
	 */
	@Nonnull
	public final RenderContext getContext () {
		return this.context;
	}

	/**
	 * Sets the wrapped context.
	 * @param value the render context
	 */
	public final void setContext (@Nonnull RenderContext value) {
		// Same non-null rule as the constructor, so the context is never null once set.
		if (value == null) throw Errors.nullArgument();
		this.context = value;
	}
}
