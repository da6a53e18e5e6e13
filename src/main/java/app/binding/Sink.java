/*
 * Callback that receives a context, a node and bounds, with CompositeSink, built on ArrayUtil, to
 * hold several sinks behind one.
 */
package app.binding;

import app.geometry.Bounds;
import app.util.ArrayUtil;
import app.util.Marker;

public interface Sink {
	void accept(Object context, Node2 node, Bounds bounds);

	@Deprecated
	@Marker
	final class CompositeSink extends ArrayUtil<CompositeSink, Sink> implements Sink {
		public CompositeSink(Object context, Object node, Sink single) {
			super(context, node, single);
		}

		private CompositeSink(CompositeSink[] items) {
			super(items);
		}

		@Override
		protected Sink[] newListenerArray(int lookup) {
			return new Sink[lookup];
		}

		@Override
		protected CompositeSink[] newChainArray(int size) {
			return new CompositeSink[size];
		}

		@Override
		protected CompositeSink wrap(CompositeSink[] base) {
			return new CompositeSink(base);
		}

		@Override
		public void accept(Object context, Node2 node, Bounds bounds) {
			// Packs the three arguments into one array in a fixed order; invoke unpacks them by
			// position and casts them back, so both sides must keep that order.
			invokeAll(new Object[]{context, node, bounds});
		}

		@Override
		protected Object invoke(Sink item, Object... args) {
			item.accept(args[0], (Node2) args[1], (Bounds) args[2]);
			return null;
		}

		public static CompositeSink wrap(Sink original) {
			// Null stays null and an existing CompositeSink is returned as is, so composites never
			// nest; any other sink becomes a new composite holding it.
			return (original instanceof CompositeSink) || null == original ? (CompositeSink) original : new CompositeSink(original, null,
							original);
		}
	}
}
