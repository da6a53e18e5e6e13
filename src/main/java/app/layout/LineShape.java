/*
 * Converts between a label's absolute shape and a position stored relative to its owner, and wraps
 * an edge route as a single overlay. createValue and createNode undo each other: createValue
 * shifts the anchor by the label height along the up vector and subtracts the owner origin, and
 * createNode reverses both steps.
 */
package app.layout;

import app.graph2.Guard;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Shape2;

import javax.annotation.Nonnull;

public class LineShape
implements ElementFactory {
    /**
     * Owner-relative coordinates plus an up vector; the constructors without a vector use (0, -1),
     * which points up.
     */
    public static class LabelPosition {
        double x;
        double y;
        double upX;
        double upY;

        public LabelPosition() {
            this(0.0, 0.0, 0.0, -1.0);
        }

        public LabelPosition(double x, double y) {
            this(x, y, 0.0, -1.0);
        }

        LabelPosition(double x, double y, double vx, double vy) {
            this.x = x;
            this.y = y;
            this.upX = vx;
            this.upY = vy;
        }

        @Nonnull
        public Point toPoint() {
            return new Point(this.x, this.y);
        }

        public void setLocation(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    @Override
    @Nonnull
    public Object create() {
        return new LabelPosition(-20.0, -20.0);
    }

    @Override
    public Shape2 createNode(NodeSize size, NodeBounds bounds, Object value) {
        LabelPosition position = (LabelPosition) value;
        double h = size.getHeight();
        // Example: position (-20, -20), up (0, -1), height 10, owner at (100, 50) gives anchor x =
        // -20 + 100 = 80 and y = -20 + 10 + 50 = 40.
        return new Shape2(position.x - h * position.upX + bounds.getX(), position.y - h * position.upY + bounds.getY(), size.getWidth(), h, position.upX, position.upY);
    }

    @Override
    @Nonnull
    public Guard createShape(@Nonnull EdgeRoute route, @Nonnull NodeBounds bounds) {
        Guard result = new Guard();
        result.add(new BaseOverlay(route.getBox(), route.getValue(), route, false));
        return result;
    }

    @Override
    @Nonnull
    public Object createValue(@Nonnull Shape2 label, @Nonnull NodeBounds owner) {
        // Invalid shapes are rejected here, so they are never turned into a stored position.
        if (GraphUtils.isInvalid(label)) {
            throw new IllegalArgumentException("Invalid label bounds: " + label);
        }
        double w = label.getUpX();
        double h = label.getUpY();
        double scale = label.getHeight();
        return new LabelPosition(label.getAnchorX() + scale * w - owner.getX(), label.getAnchorY() + scale * h - owner.getY(), w, h);
    }
}
