package app.layout;

/**
 * Width settings and computed widths of one entry of a grid structure.
 * Entries are ordered by their level.
 */
public class Port implements Comparable {

	private int level;
	private boolean active;
	private Analysis owner;
	private double minWidth;
	private double leftInset;
	private double rightInset;
	private double computedWidth;
	private double originalWidth;
	private double spare;
	private double weight;
	private double tightness;

	/**
	 * Creates a new entry, initially active.
	 * 
	 * @param level    The level of the entry.
	 * @param provider The grid structure the entry belongs to.
	 */
	Port(int level, Analysis provider) {
		this.level = level;
		this.owner = provider;
		// New entries start active.
		active = true;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Changing the level changes where the entry sorts, so any collection that is already sorted
	 * has to be sorted again.
	 */
	void setLevel(int level) {
		this.level = level;
	}

	@Override
	public int compareTo(Object o) {
		try {
			int otherLevel = ((Port) o).level;
			if (level < otherLevel) {
				return -1;
			} else if (level == otherLevel) {
				return 0;
			} else {
				return 1;
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	public double getMinWidth() {
		return minWidth;
	}

	/**
	 * Negative values are rejected, and the stored value stays unchanged when that happens.
	 */
	public void setMinWidth(double minWidth) {
		if (minWidth < 0) {
			throw new IllegalArgumentException("Minimum width must not be negative: " + minWidth);
		}
		this.minWidth = minWidth;
	}

	public double getLeftInset() {
		return leftInset;
	}

	public void setLeftInset(double leftInset) {
		if (leftInset < 0) {
			throw new IllegalArgumentException("Left inset must be non-negative: " + leftInset);
		}
		this.leftInset = leftInset;
	}

	public double getRightInset() {
		return rightInset;
	}

	public void setRightInset(double rightInset) {
		if (rightInset < 0) {
			throw new IllegalArgumentException("Right inset must be non-negative: " + rightInset);
		}
		this.rightInset = rightInset;
	}

	public double getComputedWidth() {
		return computedWidth;
	}

	public void setComputedWidth(double computedWidth) {
		if (computedWidth < 0) {
			throw new IllegalArgumentException("The computed width must be non-negative: " + computedWidth);
		}
		this.computedWidth = computedWidth;
	}

	public double getOriginalWidth() {
		return originalWidth;
	}

	public void setOriginalWidth(double originalWidth) {
		if (originalWidth < 0) {
			throw new IllegalArgumentException("The original width must be non-negative: " + originalWidth);
		}
		this.originalWidth = originalWidth;
	}

	public double getSpare() {
		return spare;
	}

	/**
	 * Unlike the width setters, this setter does not check the range, so negative values are
	 * stored.
	 */
	public void setSpare(double spare) {
		this.spare = spare;
	}

	public double getWeight() {
		return weight;
	}

	/**
	 * The weight is stored without any range check.
	 */
	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getTightness() {
		return tightness;
	}

	/**
	 * Sets the tightness of this entry.
	 *
	 * @param tightness a value within [0,1].
	 * @throws IllegalArgumentException if the value lies outside [0,1].
	 */
	public void setTightness(double tightness) {
		try {
			if (tightness < 0 || tightness > 1) {
				throw new IllegalArgumentException("Tightness value must lie within [0,1]: " + tightness);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		this.tightness = tightness;
	}

	/**
	 * The entry's far end: its position (the weight, as the routers read it) plus its computed width.
	 */
	public double getEnd() {
		return weight + computedWidth;
	}

	/**
	 * Moves the far end to the given coordinate: the computed width becomes the distance from the
	 * position to it.
	 */
	public void setEnd(double end) {
		setComputedWidth(end - weight);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
