package A.A.A.C.L.penalty;

import app.graph2.Guard;
import app.graph2.Rect;
import app.graph2.SlotNode;
import app.layout.ColumnInfo;
import app.layout.Connector;
import app.layout.Analysis;
import app.layout.Port;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Splits the area into slots, one for each pair of a port and a column of the
 * graph's geometry analysis, and attaches the slot data to constraints that hit a slot.
 */
class PortSlotAssigner extends ExtensionBase {

	/**
	 * Sorts the ports and columns and inserts a slot for each port and column into the index.
	 */
	@Override
	public void onExpand(SearchContext context, LineLayout state) {
		super.onExpand(context, state);

		SlotNode buffers[] = SearchStage.getSharedBuffers();
		Analysis analysis = Analysis.fromContext(context.getGraph());
		if (analysis == null) {
			return;
		}

		Guard ports = analysis.getColumnList();
		Guard columns = analysis.getRowList();

		// Ports ascend by start and columns by offset, so each slot begins where the previous one
		// ended.
		ports.sort(new ByStartComparator());
		columns.sort(new ByEndComparator());

		Port prevPort = null;
		int edgeIndex = 0;
		int portIndex = 0;
		for (Object item : ports) {
			Port port = (Port) item;
			// The first port begins at its own start; later ports begin at the previous position
			// plus size.
			double start = prevPort != null ?
					prevPort.getWeight() + prevPort.getComputedWidth() :
					port.getWeight();

			double end = port.getEnd();
			ColumnInfo prevColumn = null;
			Iterator iter = columns.iterator();
			while (iter.hasNext()) {
				ColumnInfo column = (ColumnInfo) iter.next();
				if (buffers != null) {
					break;
				}

				double columnStart = prevColumn != null
						? prevColumn.getOriginalWidth() + prevColumn.getComputedHeight()
						: column.getOriginalWidth();

				double columnLimit = column.getLimit();
				Connector connector = analysis.select(column, port);

				getContext().addWrapper(new Rect(start, columnStart, end, columnLimit),
						new SlotInfo(connector, portIndex, edgeIndex));

				// Written back so the next column's start can be read from this one's position and
				// size.
				column.setOriginalWidth(columnStart);
				column.setLimit(columnLimit);
				prevColumn = column;
				edgeIndex++;
			}
			port.setWeight(start);
			port.setEnd(end);
			prevPort = port;
			portIndex++;
			// Column numbering restarts for every port.
			edgeIndex = 0;
			if (buffers != null) {
				return;
			}
		}
	}

	/**
	 * Writes the data of the slots hit by the constraint into the constraint.
	 */
	@Override
	public void onVisit(Constraint constraint) {
		SlotNode buffers[] = SearchStage.getSharedBuffers();
		List<PathNode> matches = (List<PathNode>) (List) getContext().getRelated(constraint);

		for (int i = 0; i < matches.size(); i++) {
			PathNode node = matches.get(i);

			if (!(node.getPayload() instanceof SlotInfo)) {
				if (buffers != null) {
					break;
				}
				continue;
			}

			SlotInfo slot = (SlotInfo) node.getPayload();

			// Each matching slot overwrites the three keys, so the last match in query order wins.
			constraint.put(Accumulator.SLOT_CONNECTOR, slot.connector);
			// SLOT_INDEX holds the column index and LANE_INDEX the port index, as passed to the
			// SlotInfo constructor.
			constraint.put(Accumulator.SLOT_INDEX, slot.slotIndex);
			constraint.put(Accumulator.LANE_INDEX, slot.laneIndex);
			if (buffers == null) {
				continue;
			}
			break;
		}
	}

	/**
	 * Removes the slot data from the constraint.
	 */
	@Override
	public void onFinish(Constraint constraint) {
		// Removes exactly the three keys writeSlotAttributes sets.
		constraint.remove(Accumulator.SLOT_CONNECTOR);
		constraint.remove(Accumulator.SLOT_INDEX);
		constraint.remove(Accumulator.LANE_INDEX);
	}

	/**
	 * Data stored for each slot.
	 */
	private static class SlotInfo {

		/**
		 * The slot's connector.
		 */
		final Connector connector;

		/**
		 * The index of the slot's port.
		 */
		final int laneIndex;

		/**
		 * The index of the slot's column.
		 */
		final int slotIndex;

		/**
		 * Constructs the data of a slot.
		 *
		 * @param connector The slot's connector.
		 * @param laneIndex The index of the slot's port.
		 * @param slotIndex The index of the slot's column.
		 */
		SlotInfo(Connector connector, int laneIndex, int slotIndex) {
			this.connector = connector;
			this.laneIndex = laneIndex;
			this.slotIndex = slotIndex;
		}
	}

	/**
	 * Orders {@link ColumnInfo} objects by ascending offset.
	 */
	private static final class ByEndComparator implements Comparator<Object> {
		public ByEndComparator() {
		}

		@Override
		public final int compare(Object left, Object right) {
			// Compares offsets; equal offsets return 0.
			final double a = ((ColumnInfo) left).getOriginalWidth();
			final double b = ((ColumnInfo) right).getOriginalWidth();

			if (a < b) {
				return -1;
			}
			if (a > b) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Orders {@link Port} objects by ascending start.
	 */
	private static final class ByStartComparator implements Comparator<Object> {
		public ByStartComparator() {
		}

		@Override
		public final int compare(Object left, Object right) {
			final double a = ((Port) left).getWeight();
			final double b = ((Port) right).getWeight();

			if (a < b) {
				return -1;
			}
			if (a > b) {
				return 1;
			}
			return 0;
		}
	}
}
