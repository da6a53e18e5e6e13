package app.view.input;

/**
 * Lookup type under which a bend hands out its selection policy (model CursorProvider answers it
 * with {@link Policies#INSTANCE}). No caller asks it for a member yet.
 */
public interface SelectionPolicy
{
}
