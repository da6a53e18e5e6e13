package app.view.input;

import app.geometry.Bounds;
import app.geometry.Dimension2;
import app.geometry.PointView;
import app.geometry.SizeD;
import javax.annotation.Nonnull;

/**
 * Base implementation of a {@link StateFactory} that returns a configurable mode.
 */
public abstract class AbstractHandleProvider implements StateFactory {

	/**
	 * Defaults are mode NONE, move cursor ZERO, resize cursor INFINITE, spacing EMPTY and insets
	 * INFINITE. None of the setters check for null.
	 */
	private Alignment mode = Alignment.NONE;
	private Dimension2 moveCursor = SizeD.ZERO;
	private Dimension2 resizeCursor = SizeD.INFINITE;
	private PointView spacing = Bounds.EMPTY;
	private PointView insets = Bounds.INFINITE;
	


	public @Nonnull Dimension2 getMoveCursor() {return moveCursor;}
	public void setMoveCursor(@Nonnull Dimension2 cursor) {this.moveCursor = cursor;}
	
	
	public @Nonnull PointView getSpacing() {return spacing;}
	public void setSpacing(@Nonnull PointView spacing) {this.spacing = spacing;}
	
	
	public final @Nonnull PointView getInsets() {return insets;}
	public final void setInsets(@Nonnull PointView spacing) {this.insets = spacing;}

	
	public @Nonnull Dimension2 getResizeCursor() {
		return resizeCursor;
	}
	
	public void setResizeCursor(@Nonnull Dimension2 cursor) {
		this.resizeCursor = cursor;
	}
	
	
	
	public final @Nonnull Alignment getMode() {
		return mode;
	}
	
	public final void setMode(@Nonnull Alignment mode) {
		this.mode = mode;
	}
	
	
	
	
	/**
	 * Ignores the context, so every caller gets the same configured mode.
	 */
	@Override public @Nonnull Alignment modeFor(ToolContext ctx) {
		return mode;
	}
	
	/**
	 * Subclasses build the handle for the mode they are given.
	 */
	@Override public abstract Handle createState(ToolContext ctx, @Nonnull Alignment options);


}
