package app.geometry;

import app.util.Marker;

import javax.annotation.Nonnull;

/**
 * Sizeのためのユーティリティ
 *
 */
@Deprecated
@Marker
public final class SizeUtils {

    private SizeUtils() {}

	/**
	 * @param sz 設定先
	 * @param w
	 * @param h
	 */
	public static final void setLocation(final @Nonnull MutableSized sz, final double w, final double h) {
		// Despite the method name, this sets width and height.
		sz.setWidth(w);
		sz.setHeight(h);
	}

	/**
	 * @param sz 設定先
	 * @param s サイズ
	 */
	public static final void setLocation(final @Nonnull MutableSized sz, final @Nonnull Dimension2 s) {
		sz.setWidth(s.getWidth());
		sz.setHeight(s.getHeight());
	}

	/**
	 * @param s from
	 */
	public static final @Nonnull SizeD toSize(final @Nonnull Dimension2 s) {
		// Copies the width and height into a new SizeD, so later changes to s are not reflected.
		return new SizeD(s.getWidth(), s.getHeight());
	}

    /**
     * @param sz 判定対象
     * @return width, heightのどちらかがNaNならtrue
     */
    @Marker
    @Deprecated
	public static final boolean isNaN(final @Nonnull SizeD sz) {
        // True if either dimension is NaN. Negative or infinite sizes return false.
        return Double.isNaN(sz.width) || Double.isNaN(sz.height);
    }
	
}// class
