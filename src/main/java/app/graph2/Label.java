/*
 * Tree node in a label hierarchy that keeps a parent link, a boolean flag, and a running count,
 * sum and maximum of the values added to it or merged in.
 */
package app.graph2;

import javax.annotation.Nullable;

public class Label {
	
    private Label parent; // tree-parent

    private int count;
    private double sum;
    /**
     * Starts at 0, so on a fresh label add4(-3) leaves max at 0 while sum becomes -3.
     */
    private double max;
    boolean flag;
    
    Label(Label parent) {
        this(parent, false);
    }

	Label(Label parent, boolean bflag) {
		this.parent = parent;
		this.flag = bflag;
	}

	@Nullable
	public Label getParent() {
		return parent;
	}

    void setParent(Label parent) {
        this.parent = parent;
    }

    void add4(double value) {
        count++;
        sum += value;
        max = Math.max(max, value);
    }

    /**
     * Adds node's totals to this one, unlike copyFrom, which replaces them.
     */
    void merge(Label node) {
        count += node.count;
        sum += node.sum;
        max = Math.max(max, node.max);
    }

    /** Takes over node's count, sum and maximum. */
    void copyFrom(Label node) {
        count = node.count;
        sum = node.sum;
        max = node.max;
    }

    public int getCount() {
        return count;
    }

    public double getSum() {
        return sum;
    }

    public double getMax() {
        return max;
    }
}
