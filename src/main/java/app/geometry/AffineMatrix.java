/*
 * Holds a 2D affine transform as six doubles and maps points with x' = scaleX*x + shearX*y +
 * translateX and y' = shearY*x + scaleY*y + translateY. The mutators (translate, scale, rotate,
 * concatenate) fold a new operation in on one of two sides. PREPEND means this = this * op, so
 * points get the new operation before the existing transform. APPEND means this = op * this, so it
 * runs after. The one-argument overloads use PREPEND. A cached identity flag lets both transform
 * methods hand back their input untouched, and the matrix converts to and from
 * java.awt.geom.AffineTransform.
 */
package app.geometry;

import app.util.Copyable;
import app.util.Marker;
import app.util.MatrixUtils;
import app.util.NumberUtils;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;

/**
 * <pre>
 * [   x'    ]   [ scaleX [0][0]    shearX [0][1]  translateX [0][2]  ]   [    x    ]
 * [   y'    ] = [ shearY [1][0]    scaleY [1][1]  translateY [1][2]  ] * [    y    ]
 * [ 1 ]       = [ 0                   0                  1          ]   [ 1 ]
 *
 * 6個のdouble値付AffineTransform。
 * </pre>
 */
public final class AffineMatrix
		implements
		Copyable
		, Cloneable {

    /**
     * x座標のスケール値
     */
	private double scaleX = 1;

    /**
     * x座標の歪み値
     */
    private double shearX = 0;

    /**
     * y座標の歪み値
     */
    private double shearY = 0;

    /**
     * y座標のスケール値
     */
    private double scaleY = 1;

    /**
     * x座標の平行移動値
     */
    private double translateX = 0;

    /**
     * y座標の平行移動値
     */
    private double translateY = 0;

    /**
     * Cached result of updateIdentity, which mutators call after changing fields; setToIdentity
     * sets it directly, and invert leaves it as it was.
     */
    private boolean identity;

    /**
     * 単位行列で構築。
     */
    public AffineMatrix() {
        this.identity = true;
    }

    /**
     * 各値を代入して構築。
     * 単位行列判定はこの時に行われる。
     */
    public AffineMatrix(final double m00, final double m10, final double m01, final double m11, final double m02, final double m12) {
        // Arguments come in the same order getMatrix returns them: scaleX, shearX, shearY, scaleY,
        // translateX, translateY.
        this.scaleX = m00;
        this.shearX = m10;
        this.shearY = m01;
        this.scaleY = m11;
        this.translateX = m02;
        this.translateY = m12;
        this.updateIdentity();
    }

    /**
     * @return the scaleX
     */
    @Marker
    @Deprecated
	public final double getScaleX() {
		return scaleX;
	}

    /**
     * @return the shearX
     */
    final double getShearX() {
        return shearX;
    }

    /**
     * @return the shearY
     */
    final double getShearY() {
        return shearY;
    }

    /**
     * @return the scaleY
     */
    @Marker
    @Deprecated
	public final double getScaleY() {
		return scaleY;
	}

    /**
     * @return the translateX
     */
    @Marker
    @Deprecated
	public final double getTranslateX() {
		return translateX;
	}

    /**
     * @return the translateY
     */
    @Marker
    @Deprecated
	public final double getTranslateY() {
		return translateY;
	}

    /**
     * 行列成分の配列に変換して返す。
     *
     * @return [6 elements] [m00 or scaleX, m10 or shearX, m01 or shearY, m11 or scaleY, m02 or translateX, m12 or translateY]
     */
    @Nonnull
	public final double[] getMatrix() {
		// A new array is built on each call, so writing into it does not change this matrix.
		return new double[] {scaleX, shearX, shearY, scaleY, translateX, translateY};
    }

    /**
     * 座標を変換する。
     *
     * @param src
     * @return 変換後の新しいPoint（単位行列時はsrcそのもの）
     */
    @Nonnull
	public final Point transform(@Nonnull final Point src) {
        // For the identity matrix the same Point instance is returned rather than a copy.
        if(identity) {
            return src;
        } else {

        	final double srcX = src.x;
        	final double srcY = src.y;

        	final double dstX = (scaleX * srcX) + (shearX * srcY) + translateX;
        	final double dstY = (shearY * srcX) + (scaleY * srcY) + translateY;

        	return new Point(dstX, dstY);
        }
    }

    /**
     * 座標をその場で変換する。
     *
     * @param src
     * @return transformed! same instance
     */
    @Nonnull
    public final <T extends Interactive> T transform(@Nonnull final T src) {

        if(identity) {
            return src;

        } else {

            // Both coordinates are read before either setter runs, because the new y needs the
            // original x and setX overwrites it first.
            final double srcX = src.getX();
            final double srcY = src.getY();

            src.setX(
                (scaleX * srcX) + (shearX * srcY) + translateX
            );

            src.setY(
                (shearY * srcX) + (scaleY * srcY) + translateY
            );

            return src;
        }
    }

    /**
     * 平行移動を先に(reverse)する。
     *
     * @param tr [x, y]
     */
    public final void translate(@Nonnull final Point tr) {
        this.translate(tr, ConcatOrder.PREPEND);
    }

/**
     * 平行移動する。
     *
     * @param tr [x, y]
     * @param order
     */
    public final void translate(@Nonnull final Point tr, @Nonnull final ConcatOrder order) {

        // APPEND shifts the result after the existing transform, so the offset is added unchanged.
        if(order == ConcatOrder.APPEND) {
        	this.translateX += tr.x;
        	this.translateY += tr.y;
        } else {
        	// PREPEND shifts the point before the linear part, so the offset is passed through it;
        	// with scaleX=2 and tr=(3,0), translateX grows by 6 rather than 3.
        	this.translateX += tr.x * this.scaleX + tr.y * this.shearX;
        	this.translateY += tr.x * this.shearY + tr.y * this.scaleY;
        }

        this.updateIdentity();
    }

    /**
     * Java標準に合わせる。
     */
    public final void setToIdentity() {
        this.scaleX = 1;
        this.shearX = 0;
        this.shearY = 0;
        this.scaleY = 1;
        this.translateX = 0;
        this.translateY = 0;
        // The values are known here, so the flag is set without calling updateIdentity.
        this.identity = true;
    }

    /**
     * 各値を代入。
     * 単位行列判定はこの時に行われる。
     */
    public final void setTransform(final double m00, final double m10, final double m01, final double m11, final double m02, final double m12) {

        this.scaleX = m00;
        this.shearX = m10;
        this.shearY = m01;
        this.scaleY = m11;
        this.translateX = m02;
        this.translateY = m12;

        this.updateIdentity();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
	public final AffineMatrix clone() {
		try {
			// Object.clone copies all six doubles and the identity flag, and there are no
			// reference fields, so the copy changes independently; the catch cannot run because
			// the class implements Cloneable.
			return (AffineMatrix)super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
		}
	}

    /**
     * 逆行列を（動的に）生成する。
     */
    public final void invert() {

        if(identity) return;// 単位行列時は無意味なので抜ける。

        final double det;
        final double mx00 = this.scaleX;
        final double mx01 = this.shearY;
        final double mx10 = this.shearX;
        final double mx11 = this.scaleY;
        final double mx02 = this.translateX;
        final double mx12 = this.translateY;

        // Determinant of the 2x2 linear part; the translation does not affect whether the matrix
        // is invertible.
        det = mx00 * mx11 - mx01 * mx10;// 行列式

        // A singular matrix is left unchanged with no signal, so a caller cannot tell from this
        // method whether inversion happened.
        if(det == 0) return;// 逆行列を持たない場合は無意味なので抜ける。

        this.scaleX    =  mx11 / det;
        this.shearX    = -mx10 / det;
        this.shearY    = -mx01 / det;
        this.scaleY    =  mx00 / det;
        // The new translation is -inverse(linear)*old translation; for x' = 2x + 4, det=2 gives
        // scaleX=0.5 and translateX=(0*0 - 1*4)/2 = -2, i.e. x = 0.5x' - 2.
        this.translateX = (mx10 * mx12 - mx11 * mx02) / det;
        this.translateY = (mx01 * mx02 - mx00 * mx12) / det;

    }

    /**
     * 指定の行列の値をコピーしてセットする。
     *
     * @param tx コピー元
     */
	public final void setTransform(@Nonnull final AffineMatrix tx) {
		// Fields of tx are read directly, and the identity flag is recomputed rather than copied.
		this.scaleX = tx.scaleX;
		this.shearX = tx.shearX;
		this.shearY = tx.shearY;
		this.scaleY = tx.scaleY;
		this.translateX = tx.translateX;
		this.translateY = tx.translateY;

		this.updateIdentity();
    }

    /**
     * デフォルトの順序で追加する。
     *
     * @param sx
     * @param sy
     */
    public final void scale(final double sx, final double sy) {
        this.scale(sx, sy, ConcatOrder.PREPEND);
    }

    /**
     * オーダー付き。
     *
     * @param sx
     * @param sy
     * @param order
     */
    public final void scale(final double sx, final double sy, @Nonnull final ConcatOrder order) {

        // APPEND scales after the existing transform, so each whole row is multiplied, translation
        // included: row x by sx, row y by sy.
        if(order == ConcatOrder.APPEND) {
        	this.scaleX     *= sx; this.shearY *= sy; this.translateX *= sx;
        	this.shearX *= sx; this.scaleY     *= sy; this.translateY *= sy;
        } else {
        	// PREPEND scales the input first, so only the columns of the linear part change
        	// (column x by sx, column y by sy) and the translation stays.
        	this.scaleX *= sx; this.shearY *= sx;
            this.shearX *= sy; this.scaleY *= sy;
        }

        this.updateIdentity();
    }

    /**
     * y軸正方向が下向きで時計回りに角度が進むことに注意！
     *
     * @param theta 角度（rad）
     * @return 回転行列
     */
    @Nonnull
    public static final AffineMatrix getRotateInstance(final double theta) {
    	final double theta_cos = Math.cos(theta);
    	final double theta_sin = Math.sin(theta);
        // Builds [[cos, -sin], [sin, cos]]; for theta=pi/2, (1,0) maps to about (0,1), which is
        // downward on a y-down screen, hence clockwise; cos(pi/2) is not exactly 0 in doubles.
        return new AffineMatrix(theta_cos, -theta_sin, theta_sin, theta_cos, 0, 0);
    }

    /**
     * 指定の原点を基準に回転する。
     */
	public final void rotate(final double theta, @Nonnull final Point orig) {
        this.rotate(theta, orig, ConcatOrder.PREPEND);
    }

    /**
     * 指定の原点を基準に回転する。
     *
     * <pre>
     *       処理内容：
     *       1. 原点を平行移動（CENTERが(0,0)になる]）
     *       2. 回転
     *       3. 位置を戻す
     *
     *       </pre>
     *
     * @param theta
     * @param orig
     * @param order
     */
	public final void rotate(final double theta, @Nonnull final Point orig, @Nonnull final ConcatOrder order) {

        // PREPEND builds this * T(orig) * R * T(-orig), so a point p ends up at this(orig + R(p -
        // orig)); the APPEND branch builds the same pivot rotation on the outer side, T(orig) * R
        // * T(-orig) * this.
        if(order == ConcatOrder.PREPEND) {
        	this.translate(orig, ConcatOrder.PREPEND);
        	this.rotate(theta, ConcatOrder.PREPEND);
        	this.translate(Point.negate(orig), ConcatOrder.PREPEND);
        } else {
        	this.translate(Point.negate(orig), ConcatOrder.APPEND);
        	this.rotate(theta, ConcatOrder.APPEND);
        	this.translate(orig, ConcatOrder.APPEND);
        }

        this.updateIdentity();
    }

    /**
     * 回転を行う。デフォルトのオーダー付き。
     *
     * @param theta
     */
    public final void rotate(final double theta) {
        this.rotate(theta, ConcatOrder.PREPEND);
    }

    /**
     * 現在の行列に対して次の回転を（動的に）追加
     *
     * @param theta 回転角（rad）
     * @param ord
     */
    public final void rotate(final double theta, @Nonnull final ConcatOrder ord) {
    	// The old translation is saved because only the APPEND branch rotates it, after the linear
    	// fields have already been overwritten.
    	final double x = this.translateX;
    	final double y = this.translateY;
    	final double cos = Math.cos(theta);
    	final double sin = Math.sin(theta);
    	final double new_x;
    	final double new_y;
    	final double new_x00;
    	final double new_x01;
    	final double new_x10;
    	final double new_x11;

        // PREPEND computes this * R: the new columns mix the old columns, and the translation is
        // unchanged because the rotation applies before it.
        if(ord == ConcatOrder.PREPEND) {
        	new_x00 = cos * scaleX + sin * shearX;
        	new_x01 = -sin * scaleX + cos * shearX;
        	new_x10 = cos * shearY + sin * scaleY;
        	new_x11 = -sin * shearY + cos * scaleY;

            this.scaleX = new_x00;
            this.shearX = new_x01;
            this.shearY = new_x10;
            this.scaleY = new_x11;

            this.updateIdentity();
            return;
        }

        // APPEND computes R * this: the new rows mix the old rows, and the translation is rotated
        // too.
        new_x00 = cos * scaleX + -sin * shearY;
        new_x01 = cos * shearX + -sin * scaleY;
        new_x10 = sin * scaleX + cos * shearY;
        new_x11 = sin * shearX + cos * scaleY;

        this.scaleX = new_x00;
        this.shearX = new_x01;
        this.shearY = new_x10;
        this.scaleY = new_x11;

        new_x = cos * x + -sin * y;
        new_y = sin * x + cos * y;

        this.translateX = new_x;
        this.translateY = new_y;

        this.updateIdentity();
    }

    /**
     * 動的に更新。
     *
     * @param after :  新しい行列
     * @param order
     */
    public final void concatenate(@Nonnull final AffineMatrix after, @Nonnull final ConcatOrder order) {

        // PREPEND computes this * after, so after runs on points first; the new translation is
        // this's linear part applied to after's translation plus this's translation.
        if(order == ConcatOrder.PREPEND) {
        	final double prev_x00 = this.scaleX;
        	final double prev_x01 = this.shearX;
        	final double prev_x10 = this.shearY;
        	final double prev_x11 = this.scaleY;
        	final double prev_tx = this.translateX;
        	final double prev_ty = this.translateY;
        	final double new_x00 = prev_x00 * after.scaleX + prev_x01 * after.shearY;
        	final double new_x01 = prev_x00 * after.shearX + prev_x01 * after.scaleY;
        	final double new_x10 = prev_x10 * after.scaleX + prev_x11 * after.shearY;
        	final double new_x11 = prev_x10 * after.shearX + prev_x11 * after.scaleY;
        	final double new_tx = prev_x00 * after.translateX + prev_x01 * after.translateY + prev_tx;
        	final double new_ty = prev_x10 * after.translateX + prev_x11 * after.translateY + prev_ty;

            this.scaleX = new_x00;
            this.shearX = new_x01;
            this.shearY = new_x10;
            this.scaleY = new_x11;
            this.translateX = new_tx;
            this.translateY = new_ty;


            this.updateIdentity();
            return;
        }

    	// APPEND computes after * this, so after runs on this's output; this's translation is
    	// pushed through after's linear part and after's translation is added.
    	final double prev_x00 = this.scaleX;
    	final double prev_x01 = this.shearX;
    	final double prev_x10 = this.shearY;
    	final double prev_x11 = this.scaleY;
    	final double prev_tx = this.translateX;
    	final double prev_ty = this.translateY;
    	final double new_x00 = after.scaleX * prev_x00 + after.shearX * prev_x10;
    	final double new_x01 = after.scaleX * prev_x01 + after.shearX * prev_x11;
    	final double new_x10 = after.shearY * prev_x00 + after.scaleY * prev_x10;
    	final double new_x11 = after.shearY * prev_x01 + after.scaleY * prev_x11;
    	final double new_tx = after.scaleX * prev_tx + after.shearX * prev_ty + after.translateX;
    	final double new_ty = after.shearY * prev_tx + after.scaleY * prev_ty + after.translateY;

        this.scaleX = new_x00;
        this.shearX = new_x01;
        this.shearY = new_x10;
        this.scaleY = new_x11;
        this.translateX = new_tx;
        this.translateY = new_ty;

        this.updateIdentity();
    }

    /**
     * 単位行列かどうか判定してフラグを更新する（内部用）。
     */
    private void updateIdentity() {
        // Comparisons are exact, so values left with rounding error (for example 6e-17 from a
        // rotation) keep the flag false and points still go through the full arithmetic.
        this.identity = (
        		(this.translateX == 0)
            && (this.scaleX == 1)
            && (this.translateY == 0)
            && (this.scaleY	== 1)
            && (this.shearX == 0)
            && (this.shearY == 0)
        );
    }

    @Override
	public boolean equals(final Object o) {
    	// Null or any object that is not an AffineMatrix becomes null, which matches turns into
    	// false.
    	return this.matches(o instanceof AffineMatrix ? (AffineMatrix)o : null);
    }

    @Override
	public int hashCode() {

		// The six field hashes are combined in field order with multiplier 29, so swapping two
		// values changes the result.
		int ret = NumberUtils.doubleHash(scaleX);

		ret = 29 * ret + NumberUtils.doubleHash(shearX);
		ret = 29 * ret + NumberUtils.doubleHash(shearY);
		ret = 29 * ret + NumberUtils.doubleHash(scaleY);
		ret = 29 * ret + NumberUtils.doubleHash(translateX);
		ret = 29 * ret + NumberUtils.doubleHash(translateY);

		return ret;
	}

    /**
     * 完全一致を判定する。
     *
     * (b)とのnull判定だけはするので、「false」扱い。
     * @param b
     */
    public final boolean matches(final AffineMatrix b) {


		if(b == null) {
			return false;
		}

		//（一応）一瞬で判定できる同一性を最初に判定する。
		if(MatrixUtils.isSame(b, this)) {
			return true;
		}

		// Doubles are compared with ==, so 0.0 equals -0.0 and a NaN field never equals itself.
		return
			// 値の判定
			(scaleX == b.scaleX) &&
			(shearX == b.shearX) && (shearY == b.shearY) &&
			(scaleY == b.scaleY) && (translateX == b.translateX) &&
			(translateY == b.translateY)
		;
	}

    /**
     * Java標準から変換する。
     *
     * @param tx
     */
    public static AffineMatrix fromAffineTransform(final AffineTransform tx) {
        // Values are read by getter name and placed in this class's constructor order, where the
        // second slot is shearX.
        return new AffineMatrix(tx.getScaleX(), tx.getShearX(), tx.getShearY(), tx.getScaleY(), tx.getTranslateX(), tx.getTranslateY());
    }

    /**
     * Java標準に変換する。
     */
    public AffineTransform toAffineTransform() {
        // AffineTransform's six-value constructor takes (m00, m10, m01, m11, m02, m12), so shearY
        // goes second and shearX third.
        return new AffineTransform(this.scaleX, this.shearY, this.shearX, this.scaleY, this.translateX, this.translateY);
    }

}// class
