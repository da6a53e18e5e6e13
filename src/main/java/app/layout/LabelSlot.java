/*
 * A label candidate that adds no state of its own: each constructor hands its values to Label, and
 * the shorter forms pass false for the suppressed flag.
 */
package app.layout;

import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Shape2;

import javax.annotation.Nonnull;

public class LabelSlot extends Label {

	public LabelSlot(
			@Nonnull Point offset,
			@Nonnull NodeSize area,
			@Nonnull Object origin,
			@Nonnull SpanProvider label) {
		this(offset, area, origin, label, false);
	}

	public LabelSlot(
			@Nonnull Point offset,
			@Nonnull NodeSize area,
			@Nonnull Object origin,
			@Nonnull SpanProvider label,
			boolean suppressed) {
		super(offset, area, origin, label, suppressed);
	}

	/**
	 * Takes position and size together as one shape rather than as a separate offset and area.
	 */
	public LabelSlot(
			@Nonnull Shape2 item,
			@Nonnull Object origin,
			@Nonnull SpanProvider label) {
		this(item, origin, label, false);
	}

	public LabelSlot(
			@Nonnull Shape2 item,
			@Nonnull Object origin,
			@Nonnull SpanProvider label,
			boolean suppressed) {
		super(item, origin, label, suppressed);
	}

}
