/*
 * Walks the objects under a CanvasObjectGroup depth first, forward through getFirst and getNext,
 * or backward through getLast and getPrevious when deep is set. The iterator keeps an explicit
 * stack of the groups it has entered, so once a group's children run out the walk resumes at that
 * group's sibling. It serves both Cursor2 (reset, moveNext, current) and java.util.Iterator.
 */
package app.view;

import java.util.Iterator;
import java.util.NoSuchElementException;

import app.util.Cursor2;
import app.util.QueryIterable;

class TreeWalkIterable implements QueryIterable<CanvasObject> {

	private final CanvasObjectGroup root;
	private final boolean deep;

	public TreeWalkIterable(CanvasObjectGroup root, boolean deep) {
		this.root = root;
		this.deep = deep;
	}

	@Override
	public final Cursor2<CanvasObject> iterator2() {
		return new TreeWalkIterator(root, deep);
	}

	private static final class TreeWalkIterator implements Cursor2<CanvasObject>, Iterator<CanvasObject> {
		private final CanvasObjectGroup start;
		private final boolean descend;
		private CanvasObject[] stack;
		private int stackSize;
		private CanvasObject current;
		private boolean hasPeeked;
		private boolean hasNextValue;

		public TreeWalkIterator(CanvasObjectGroup start, boolean descend) {
			this.start = start;
			this.descend = descend;
			reset();
		}

		@Override
		public final CanvasObject current() {
			return current;
		}

		@Override
		public final void dispose() {
			stack = null;
			stackSize = 0;
			current = null;
		}

		@Override
		public final boolean moveNext() {
			boolean flag = Canvas.isFlowInverted();
			CanvasObject next;
			// On the first call current is still the start group, so the walk begins at its entry
			// child instead of stepping past the root.
			if (current == start) {
				next = entryChild(start);
				if (flag) {
					next = step(current); 
				}
			} else {
				next = step(current);
			}

			while (true) {
				boolean visible;
				if (next == null) {
					if (!flag) {
						// When a level runs out, pop the enclosing group and continue from its
						// sibling; an empty stack means the root's children are exhausted.
						if (stackSize == 0) {
							current = null;
							return false; // no more
						}
						next = step(stack[--stackSize]);
						continue;
					}
					// with the flag set a non-empty stack counts as visible
					visible = stackSize != 0;
				} else {
					visible = next.isVisible();
				}
				if (!visible) {
					next = step(next);
					if (!flag) {
						continue;
					}
				}
				if (!(next instanceof CanvasObjectGroup)) {
					break;
				}
				// Double the stack once its capacity, initially 64, is full, so nesting depth has
				// no fixed limit.
				if (stackSize == stack.length) {
					CanvasObject[] bigger = new CanvasObject[stack.length * 2];
					System.arraycopy(stack, 0, bigger, 0, stack.length);
					stack = bigger;
				}
				stack[stackSize++] = next;
				next = entryChild((CanvasObjectGroup)next);
				if (flag) {
					break; 
				}
			}
			current = next;
			return true;
		}

		private CanvasObject step(CanvasObject current) {
			return descend
					? current.getPrevious()
					: current.getNext();
		}

		private CanvasObject entryChild(CanvasObjectGroup parent) {
			return descend
					? parent.getLast()
					: parent.getFirst();
		}

		@Override
		public final void reset() {
			stack = new CanvasObject[64];
			stackSize = 0;
			current = start;
			hasPeeked = false;
		}

		public final Object getCurrentObject() {
			return current;
		}

		@Override
		public CanvasObject next() {            
			// hasNext and next share hasPeeked, so each element costs exactly one moveNext however
			// often hasNext is called.
			if (!hasPeeked) {
				hasPeeked = true;
				hasNextValue = moveNext();
			}
			CanvasObject result;
			if (hasNextValue) {
				hasPeeked = false;
				result = current();
			} else {
				throw new NoSuchElementException();
			}

			return result;
		}

		@Override
		public boolean hasNext() {
			if (!hasPeeked) {
				hasPeeked = true;
				hasNextValue = moveNext();
			}
			return hasNextValue;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

}
