/*
 * Defines two edge kinds, each tied to a fixed integer code, and maps a code back to its constant
 * by a linear scan.
 */
package app.graph.cluster;

enum EdgeKind {

	GT(0),
	DFS_TREE(1);

	private final int value;

	EdgeKind(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Compares i against each constant's code in declaration order; an unmatched code such as 5
	 * ends in IllegalArgumentException.
	 */
	public static final EdgeKind fromValue(int i) {
		EdgeKind[] kinds = values();
		int[] flags = Diagram.flags();
		for (EdgeKind t : kinds) {
			try {
				if (i == t.value) {
					return t;
				}
			} catch(IllegalArgumentException e) {
				throw passThrough(e);
			}	
			if (flags == null) {
				break;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + i);
	}

	private static IllegalArgumentException passThrough(IllegalArgumentException e) {
		return e;
	}

}
