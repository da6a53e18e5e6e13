package app.layout;

import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.Reader;
import app.graph2.Rectangle2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This stage enlarges the bounds computed by the base stage to at least the specified minimum size
 * (see {@link #setMinimumSize(NodeSize)}) and extends them to cover a registered grid structure.
 */
public class LabelAlignmentStage extends FeatureFlags {

    /**
     * With a null key, only the minWidth/minHeight fallback is used.
     */
    private Object data;
    /**
     * Both default to 0, so no enlargement happens until a minimum size is set.
     */
    private double minWidth;
    private double minHeight;
    /**
     * This is the share of the growth placed on the lower-coordinate side. 0.5 grows both sides
     * equally.
     */
    private double xAlignment = 0.5D; //default value
    private double yAlignment = 0.5D; //default value

    /**
     * Creates a new instance of this class that reads the minimum sizes from the
     * {@link GroupingDataKeys#MINIMUM_NODE_SIZE_KEY} data provider.
     */
    public LabelAlignmentStage() {
        this(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY);
    }

    /**
     * Creates a new instance of this class and set the minimum size source to the specified data provider.
     * If no size is provided, the {@link #getMinimumSize() minimum size} is used.
     * @param dpKey the data provider key which supplies the minimum size (as {@link NodeSize} instances);
     *              May be <code>null</code>.
     */
    public LabelAlignmentStage(@Nullable Object dpKey) {
        super(null, (NodeSpacing) null);
        this.data = dpKey;
    }

    @Override
    @Nonnull
    public Rectangle2 placeLabel(@Nonnull Graph graph, @Nonnull Node2 node, @Nonnull NodeList2 nodeList) {
        NodeSize nodeSize;
        // A size from the provider replaces the fallback entirely, in both dimensions, even when
        // it is smaller.
        double minWidth_ = this.minWidth;
        double minHeight_ = this.minHeight;

        if (this.data != null) {
            app.graph2.Reader dp = graph.getReader(data);
            if (dp != null) {
                nodeSize = (NodeSize) dp.get(node);
                if (nodeSize != null) {
                    minWidth_ = nodeSize.width;
                    minHeight_ = nodeSize.height;
                }
            }
        }
        Rectangle2 nodeBounds = super.placeLabel(graph, node, nodeList);
        double x = nodeBounds.getX();
        double y = nodeBounds.getY();
        double width = nodeBounds.getWidth();
        double height = nodeBounds.getHeight();
        // For example, width 40, minimum 100 and alignment 0.5 move x left by 30, making the width
        // 100. Alignment 0 keeps x and grows only rightward; alignment 1 grows only leftward.
        if (width < minWidth_) {
            x -= this.xAlignment * (minWidth_ - width);
            width = minWidth_;
        }
        if (height < minHeight_) {
            y -= this.yAlignment * (minHeight_ - height);
            height = minHeight_;
        }
        // The minimum size is applied before the grid union, so the grid can still enlarge the
        // bounds further.
        nodeBounds.setRect(x, y, width, height);
        Reader dp = graph.getReader(Analysis.nodeGridKey);
        if (dp != null) {
            Analysis gcs = (Analysis) dp.get(node);
            if (gcs != null) {
                // The extremes start at the outermost doubles, so the first column or row replaces
                // them. The literal used is equal to -Double.MAX_VALUE.
                double minOriginX = Double.MAX_VALUE;
                double maxOpposingX = -Double.MAX_VALUE;
                double minOriginY = Double.MAX_VALUE;
                double maxOpposingY = -Double.MAX_VALUE;
                for (Port info : gcs.iterateColumns()) {
                    minOriginX = Math.min(minOriginX, info.getWeight());
                    maxOpposingX = Math.max(maxOpposingX, info.getWeight() + info.getComputedWidth());
                }
                for (ColumnInfo info2 : gcs.iterateRows()) {
                    minOriginY = Math.min(minOriginY, info2.getOriginalWidth());
                    maxOpposingY = Math.max(maxOpposingY, info2.getOriginalWidth() + info2.getComputedHeight());
                }

                // The union is written back into nodeBounds, so the grid can only enlarge the
                // bounds, never shrink them.
                Rectangle2.unionInto(nodeBounds, new Rectangle2(minOriginX, minOriginY, maxOpposingX - minOriginX, maxOpposingY - minOriginY), nodeBounds);
            }
        }
        return nodeBounds;
    }

    /**
     * Gets the horizontal alignment used when the bounds are enlarged.
     *
     * @return The horizontal alignment
     */
    public double getXAlignment() {
        return this.xAlignment;
    }

    /**
     * Sets the horizontal alignment used when the bounds are enlarged.
     *
     * @param xAlignment The horizontal alignment, between 0 and 1
     */
    public void setXAlignment(double xAlignment) {
        // The negated comparisons also reject NaN, because every comparison with NaN is false.
        if (!(xAlignment >= 0.0D) || !(xAlignment <= 1.0D)) {
            throw new IllegalArgumentException("xAlignment must be between 0 and 1. Given alignment is: " + xAlignment);
        }
        this.xAlignment = xAlignment;
    }

    /**
     * Gets the vertical alignment used when the bounds are enlarged.
     *
     * @return The vertical alignment
     */
    public double getYAlignment() {
        return this.yAlignment;
    }

    /**
     * Sets the vertical alignment used when the bounds are enlarged.
     *
     * @param yAlignment The vertical alignment, between 0 and 1
     */
    public void setYAlignment(double yAlignment) {
        if (!(yAlignment >= 0.0D) || !(yAlignment <= 1.0D)) {
            throw new IllegalArgumentException("yAlignment must be between 0 and 1. Given alignment is: " + yAlignment);
        }
        this.yAlignment = yAlignment;
    }

    /**
     * Gets the data provider key that supplies the minimum size.
     * The data provider maps from {@link Node2} instances to {@link NodeSize}s.
     *
     * @return the data provider key
     */
    @Nullable
    public Object getData() {
        return this.data;
    }

    /**
     * Sets the data provider key that supplies the minimum size.
     * The data provider maps from {@link Node2} instances to {@link NodeSize}s.
     *
     * @param data the data provider key
     */
    public void setData(@Nullable Object data) {
        this.data = data;
    }

    /**
     * Gets the minimum size used if no size is provided through the {@link #getData() data}.
     *
     * @return the minimum size
     * @see #getData()
     */
    @Nonnull
    public NodeSize getMinimumSize() {
        // A new object is returned on each call, so changing it does not affect this stage.
        return new NodeSize(this.minWidth, this.minHeight);
    }

    /**
     * Sets the minimum size.
     * It is used as fallback if no size is provided through the {@link #getData() data}.
     *
     * @param value the new minimum size
     * @throws IllegalArgumentException if value is <code>null</code>
     */
    public void setMinimumSize(@Nonnull NodeSize value) {
        if (value == null) {
            throw new IllegalArgumentException("The given minimum size is null.");
        }
        // Only the two numbers are copied, so later changes to value do not affect this stage.
        this.minWidth = value.width;
        this.minHeight = value.height;
    }
}
