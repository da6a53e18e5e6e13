package app.geometry;

import app.util.Marker;

import javax.annotation.Nonnull;

/**
 * Pointのためのユーティリティ
 *
 */
@Deprecated
@Marker
public final class PointUtils {

    private PointUtils() {}

    /**
     * @param pos 設定先
     * @param p 座標
     */
    public static final void setLocation(final @Nonnull Interactive pos, final @Nonnull Point p) {
        // Sets x and then y as two separate calls, so an observer between the calls sees a
        // half-updated position.
        pos.setX(p.x);
        pos.setY(p.y);
    }

    /**
     * @param pos 設定先
     * @param x 座標
     * @param y 座標
     */
    public static final void setLocation(final @Nonnull Interactive pos, final double x, final double y) {
        pos.setX(x);
        pos.setY(y);
    }

    /**
     * @param pos 設定先
     * @param q 座標
     */
    public static final void setLocation(final @Nonnull Interactive pos, final @Nonnull AnchorLocation q) {
        // Copies the position only, through the AnchorLocation getters.
        pos.setX(q.getX());
        pos.setY(q.getY());
    }

    /**
     * @param q from
     */
    public static final @Nonnull Point toPoint(final @Nonnull AnchorLocation q) {
        return new Point(q.getX(), q.getY());
    }

    /**
     * @param p from
     * @param q from
     * @return p, q間の座標距離（ユークリッド距離）
     */
    public static final double distance(final @Nonnull AnchorLocation p, final @Nonnull AnchorLocation q) {
        final double a = p.getX() - q.getX();
        final double b = p.getY() - q.getY();
        // Euclidean distance. If any coordinate is NaN, the result is NaN.
        return Math.sqrt( a*a + b*b );
    }

    /**
     * @param p 判定対象
     * @return x, yのどちらかがNaNならtrue
     */
    @Marker
    @Deprecated
	public static final boolean isNaN(final @Nonnull Point p) {
        // True if either component is NaN. Infinite values return false.
        return Double.isNaN(p.x) || Double.isNaN(p.y);
    }

}// class
