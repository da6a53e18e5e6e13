/*
 * Declares a drag listener that also supplies a cursor, reacts to hits and provides a constraint.
 */
package app.view.input;

import java.awt.Cursor;

import javax.annotation.Nonnull;

public interface Handle extends DragListener
{

	@Nonnull
	Cursor getCursor();

	void handleHit(@Nonnull HitEvent hit);

	@Nonnull
	Constraint getCursorItem();

}
