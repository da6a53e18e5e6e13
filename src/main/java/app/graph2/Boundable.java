package app.graph2;

import javax.annotation.Nonnull;

/**
 * Anything with a bounding rectangle; Rect returns itself.
 */
public interface Boundable {

	/**
	 * @return minimal bounding rectangle
	 */
	@Nonnull
	Rect getBox();

}
