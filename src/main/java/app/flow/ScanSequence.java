/*
 * Turns a chain of components into the sequence of nodes visited along it, starting from a seed
 * node. Each component yields its source node, or its target node when the source equals the node
 * just yielded. ScanSequence holds only the inputs; each iterator2 call builds a new ScanIterator
 * with its own cursor, so separate passes do not share position.
 */
package app.flow;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Node2;
import app.util.Cursor2;
import app.util.CollectionUtils;
import app.util.QueryIterable;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ScanSequence implements QueryIterable<Node2> {
	private final Iterable<Component2> items;
	private final Node2 seed;
	
	public ScanSequence(Iterable<Component2> items, Node2 seed) {
		this.items = items;
		this.seed = seed; 
	}
	

	@Override
	public final Cursor2<Node2> iterator2() {
		return new ScanIterator( 
				CollectionUtils.cursorOf(this.items),
				this.seed);
	}

	private static final class ScanIterator implements Cursor2<Node2>, Iterator<Node2> {
		private final Cursor2<Component2> source;
		private final Node2 seed;
		private boolean first = true;
		private Node2 currentValue;
	
		public ScanIterator(Cursor2<Component2> source, Node2 seed) {
			this.source = source;
			this.seed = seed;
		}
	
		@Override
		public final void dispose() {
			this.source.dispose();
		}
	
		@Override
		public final boolean moveNext() {
			// The seed comes first; after it, each component yields its node
			// that differs from the previous value.
			if (this.first) {
				this.currentValue = this.seed;
				this.first = false;
				return true;
			}
	
			boolean more = this.source.moveNext();
	
			if (more) {
				// Seed n1 and component n1 to n2 yield n2, because the source matched and the
				// target was taken; a next component n3 to n2 yields n3, since its source differs
				// from n2.
				Node2 node = ControlFlags.getSourceNode(this.source.current());
	
				if (node == this.currentValue) { 
					node = ControlFlags.getTargetNode(this.source.current());
				} 
				this.currentValue = node;
			}
	
			return more;
		}
	
		@Override
		public final void reset() {
			this.source.reset();
			// Setting first again makes the next moveNext yield the seed before reading any
			// component.
			this.first = true;
		}
		
		@Override
		public final Node2 current() {
			// There is no disposed or before-start check; this returns whatever value was yielded
			// last.
			return this.currentValue;
		}

		public final Object currentObject() {
			return this.current();
		}

		/**
		 * Same peek scheme as in the filtered iterator: hasNext advances once and stores the
		 * outcome, and next uses it.
		 */
		private boolean peeked;
		private boolean peekResult;

		@Override
		public Node2 next() {
			if (!this.peeked) {
				this.peeked = true;
				this.peekResult = this.moveNext();
			}
			if (peekResult)
			{
				peeked = false;
				return this.current();
			}
			else
			{
				throw new NoSuchElementException();
			}
		}

		@Override
		public boolean hasNext() { 
			if (!this.peeked) {
				this.peeked = true;
				this.peekResult = this.moveNext();
			}
			return peekResult;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}
}
