/*
 * Describes one change to a collection: an action plus lists of new and old items and their
 * starting indices. Each constructor first checks which actions it accepts. It then routes to
 * initializeSingle (ADD fills the new side, REMOVE the old side), to initializeBoth (REPLACE and
 * MOVE fill both sides), or to setNewItems with null for RESET. A side that is not filled keeps a
 * null list and index -1, so readers must check getAction before using either side.
 */
package app.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class ChangeEvent implements EventArgs {
	private ChangeType action = ChangeType.ADD;
	/**
	 * -1 means no position was given; constructors without an index argument leave it at -1.
	 */
	private int newStartingIndex = -1;
	private int oldStartingIndex = -1;
	/**
	 * Null unless the action fills this side; when set, it is a read-only view of the caller's
	 * list.
	 */
	private List newItems;
	private List oldItems;

	/**
	 * RESET-only constructor: any other action throws, and the event carries no items and index
	 * -1.
	 */
	public ChangeEvent(ChangeType action) {
		if (!action.equals(ChangeType.RESET)) {
			throw new IllegalArgumentException();
		}
		setNewItems(action, null, -1);
	}

	public ChangeEvent(ChangeType action, Object changedItems, int startingIndex) {
		if (!action.equals(ChangeType.ADD) && !action.equals(ChangeType.REMOVE) && !action.equals(ChangeType.RESET)) {
			throw new IllegalArgumentException();
		}
		// A RESET must come with no item and the default index -1; passing either is rejected
		// rather than ignored.
		if (action.equals(ChangeType.RESET) && (changedItems != null || startingIndex != -1)) {
			throw new IllegalArgumentException();
		}
		// from here on action can only be of type ADD or REMOVE or RESET
		if (!action.equals(ChangeType.RESET)) {
			// The parameter's static type is Object, so Arrays.asList wraps it as a one-element
			// list, even when it is null.
			initializeSingle(action, Arrays.asList(changedItems), startingIndex);
		} else {
			setNewItems(action, null, -1);
		}
	}

	public ChangeEvent(ChangeType action, Object item) {
		if (!action.equals(ChangeType.ADD) && !action.equals(ChangeType.REMOVE) && !action.equals(ChangeType.RESET)) {
			throw new IllegalArgumentException();
		}
		if (action.equals(ChangeType.RESET) && item != null) {
			throw new IllegalArgumentException();
		}
		// from here on action can only be of type ADD or REMOVE or RESET
		if (!action.equals(ChangeType.RESET)) {
			// Same one-element wrapping as above, with index -1 because no position is supplied.
			initializeSingle(action, Arrays.asList(item), -1);
		} else {
			setNewItems(action, null, -1);
		}
	}

	public ChangeEvent(ChangeType action, List changedItems) {
		if (!action.equals(ChangeType.ADD) && !action.equals(ChangeType.REMOVE) && !action.equals(ChangeType.RESET)) {
			throw new IllegalArgumentException();
		}
		if (action.equals(ChangeType.RESET) && changedItems != null) {
			throw new IllegalArgumentException();
		}
		// from here on action can only be of type ADD or REMOVE or RESET
		if (!action.equals(ChangeType.RESET)) {
			// For ADD and REMOVE a list is required, while RESET requires null.
			if (changedItems == null) {
				throw new IllegalArgumentException("changedItems may not be null!");
			}

			initializeSingle(action, changedItems, -1);
		} else {
			setNewItems(action, null, -1);
		}
	}

	public ChangeEvent(ChangeType action, List changedItems, int startingIndex) {
		if (!action.equals(ChangeType.ADD) && !action.equals(ChangeType.REMOVE) && !action.equals(ChangeType.RESET)) {
			throw new IllegalArgumentException();
		}
		// Unlike the other overloads, RESET here discards whatever list and index were passed
		// instead of rejecting them.
		if (action.equals(ChangeType.RESET)) {
			setNewItems(action, null, -1);
		} else {
			initializeSingle(action, changedItems, startingIndex);
		}
	}

	public ChangeEvent(ChangeType action, Object newItem, Object oldItem) {
		if (!action.equals(ChangeType.REPLACE)) {
			throw new IllegalArgumentException();
		}

		initializeBoth(action, Arrays.asList(newItem), Arrays.asList(oldItem), -1, -1);
	}

	public ChangeEvent(ChangeType action, Object newItem, Object oldItem, int index) {
		if (!action.equals(ChangeType.REPLACE)) {
			throw new IllegalArgumentException();
		}

		// One replace position is used for both sides, e.g. index 3 gives newStartingIndex 3 and
		// oldStartingIndex 3.
		initializeBoth(action, Arrays.asList(newItem), Arrays.asList(oldItem), index, index);
	}

	public ChangeEvent(ChangeType action, List newItems, List oldItems) {
		if (!action.equals(ChangeType.REPLACE)) {
			throw new IllegalArgumentException();
		}

		if (newItems == null) {
			throw new IllegalArgumentException("newItems may not be null!");
		}

		if (oldItems == null) {
			throw new IllegalArgumentException("oldItems may not be null!");
		}

		initializeBoth(action, newItems, oldItems, -1, -1);
	}

	public ChangeEvent(ChangeType action, List newItems, List oldItems, int index) {
		if (!action.equals(ChangeType.REPLACE)) {
			throw new IllegalArgumentException();
		}

		if (newItems == null) {
			throw new IllegalArgumentException("newItems may not be null!");
		}

		if (oldItems == null) {
			throw new IllegalArgumentException("oldItems may not be null!");
		}

		initializeBoth(action, newItems, oldItems, index, index);
	}

	public ChangeEvent(ChangeType action, Object item, int newIndex, int oldIndex) {
		if (!action.equals(ChangeType.MOVE)) {
			throw new IllegalArgumentException();
		}

		// Only newIndex must be non-negative; oldIndex is stored as given.
		if (newIndex < 0) {
			throw new IllegalArgumentException();
		}

		// The same list object serves as both new and old items, since a move changes positions,
		// not content.
		List item2 = Arrays.asList(item);

		initializeBoth(action, item2, item2, newIndex, oldIndex);
	}

	public ChangeEvent(ChangeType action, List items, int newIndex, int oldIndex) {
		if (!action.equals(ChangeType.MOVE)) {
			throw new IllegalArgumentException();
		}

		if (newIndex < 0) {
			throw new IllegalArgumentException();
		}

		initializeBoth(action, items, items, newIndex, oldIndex);
	}

	/**
	 * Constructors call this only with ADD or REMOVE; any other action would leave the event at
	 * its field defaults.
	 */
	private void initializeSingle(ChangeType action, List changedItems, int index) {
		if (action.equals(ChangeType.ADD)) {
			setNewItems(action, changedItems, index);
		} else if (action.equals(ChangeType.REMOVE)) {
			setOldItems(action, changedItems, index);
		}
	}

	private void setNewItems(ChangeType action, List changedItems, int startingIndex) {
		this.action = action;
		// unmodifiableList returns a read-only view, not a copy, so later changes to the caller's
		// list show through the event.
		this.newItems = (changedItems == null)? null : Collections.unmodifiableList(changedItems);
		this.newStartingIndex = startingIndex;
	}

	private void setOldItems(ChangeType action, List changedItems, int startingIndex) {
		this.action = action;
		this.oldItems = (changedItems == null)? null : Collections.unmodifiableList(changedItems);
		this.oldStartingIndex = startingIndex;
	}

	/**
	 * Used for REPLACE and MOVE; both setters store the same action, so the event keeps the action
	 * passed here.
	 */
	private void initializeBoth(ChangeType action, List newItems, List oldItems, int newIndex, int oldIndex) {
		setNewItems(action, newItems, newIndex);
		setOldItems(action, oldItems, oldIndex);
	}

	public final ChangeType getAction() { return action; }
	public final List getNewItems() { return newItems; }
	public final List getOldItems() { return oldItems; }
	public final int getNewStartingIndex() { return newStartingIndex; }
	public final int getOldStartingIndex() { return oldStartingIndex; }

}
