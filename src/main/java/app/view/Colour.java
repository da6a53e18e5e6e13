/*
 * Holds the settings of a drawing pen (paint, cap, join, dash series, miter limit and thickness)
 * and turns them into a java.awt BasicStroke for a Graphics2D. Every setter calls ensureNotFrozen,
 * so once freeze() has run the pen is read-only, and freezing also swaps in a frozen clone of the
 * dash series. apply() sets the paint and a stroke built by createStroke(), which scales dash
 * lengths by the thickness and caches the stroke only on frozen pens, where no setter can make it
 * stale. clone() hands out the same instance when frozen and a fresh unfrozen copy otherwise.
 */
package app.view;

import app.util.Attributes;

import app.properties.DefaultValue;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes a pen: a paint, a thickness, and stroking style.
 */
@Attributes(required = true, deprecated = true, nullable = false)
public class Colour extends Freezable
{
	/**
	 * Paint handed to Graphics2D.setPaint by apply; it may be null, in which case apply leaves the
	 * context's current paint alone.
	 */
	private Paint paint;
	/**
	 * Holds one of the BasicStroke CAP_ constants; when the pen is dashed, createStroke replaces
	 * CAP_BUTT with CAP_SQUARE.
	 */
	private int cap;
	/**
	 * Holds one of the BasicStroke JOIN_ constants, passed unchanged to every stroke this pen
	 * builds.
	 */
	private int join;
	/**
	 * Dash pattern whose values are in units of the thickness; createDashArray multiplies each
	 * value by thickness before it reaches BasicStroke.
	 */
	private NumberSeries dashStyle;
	private double miterLimit;
	/**
	 * Used as the stroke width and also as the scale factor for dash lengths.
	 */
	private double thickness;

	/**
	 * Stroke built by createStroke, assigned only once the pen is frozen, since a frozen pen
	 * rejects every setter and the stroke can then never go stale.
	 */
	private BasicStroke cachedStroke;

	/**
	 * Initializes a new instance of the {@link Colour} class.
	 */
	public Colour() {
		// Defaults are set through the setters, which is allowed because a new instance is not yet
		// frozen; the values match the @DefaultValue annotations on the accessors.
		setCap(BasicStroke.CAP_BUTT);
		setJoin(BasicStroke.JOIN_MITER);
		setMiterLimit(10);
		setThickness(1);
		setDashStyle(NumberSeries.createLinear());
		setPaint(Color.BLACK);
	}

	/**
	 * Creates a new Pen that draws with a given color.
	 *
	 * @param color  The color and opacity of this pen.
	 * @see #setPaint(Paint)
	 */
	public Colour(@Nullable Paint color) {
		// Runs the default constructor first so every property has its default before the paint is
		// overwritten; passing null leaves the pen with no paint of its own.
		this();
		setPaint(color);
	}

	/**
	 * Creates a new instance of {@link Colour} with the specified color and thickness.
	 *
	 * @param color
	 *            The color.
	 * @param thickness
	 *            The thickness that strokes will have when drawn by this
	 *            instance.
	 */
	public Colour(Paint color, double thickness) {
		// Same order as above: defaults first, then paint and thickness, while cap, join, miter
		// limit and dash style keep their defaults.
		this();
		setPaint(color);
		setThickness(thickness);
	}

	/**
	 * Gets the paint of the pen.
	 *
	 * @return the paint of the pen.
	 */
	@Nullable
	@DefaultValue(stringValue = "Black", classValue = Color.class)
	@Attributes(nullable = false, required = true)

	public final Paint getPaint() {
		return paint;
	}

	/**
	 * Sets the paint of the pen.
	 *
	 * @param value the paint of the pen.
	 */
	@DefaultValue(stringValue = "Black", classValue = Color.class)
	@Attributes(nullable = false, required = true)
	public final void setPaint(@Nullable Paint value) {
		// Every setter starts with this check, so any change to a frozen pen throws
		// IllegalStateException.
		ensureNotFrozen();
		this.paint = value;
	}

	/**
	 * The cap value to be used for strokes drawn by this pen.
	 */
	@DefaultValue(intValue = BasicStroke.CAP_BUTT, type = DefaultValue.AttributeType.INT_TYPE)
	@Attributes(nullable = false, required = true)
	public final int getCap() {
		return cap;
	}

	/**
	 * The cap value to be used for strokes drawn by this pen.
	 *
	 * @param value the cap value to be used for strokes drawn by this pen.
	 * @see BasicStroke#CAP_BUTT
	 * @see BasicStroke#CAP_ROUND
	 * @see BasicStroke#CAP_SQUARE
	 */
	@DefaultValue(intValue = BasicStroke.CAP_BUTT, type = DefaultValue.AttributeType.INT_TYPE)
	@Attributes(nullable = false, required = true)
	public final void setCap(int value) {
		ensureNotFrozen();
		this.cap = value;
	}

	/**
	 * The join value to be used for strokes drawn by this pen.
	 */
	@DefaultValue(intValue = BasicStroke.JOIN_MITER, type = DefaultValue.AttributeType.INT_TYPE)
	@Attributes(nullable = false, required = true)
	public final int getJoin() {
		return join;
	}

	/**
	 * The join value to be used for strokes drawn by this pen.
	 *
	 * @param value the join value to be used for strokes drawn by this pen.
	 * @see BasicStroke#JOIN_BEVEL
	 * @see BasicStroke#JOIN_MITER
	 * @see BasicStroke#JOIN_ROUND
	 */
	@DefaultValue(intValue = BasicStroke.JOIN_MITER, type = DefaultValue.AttributeType.INT_TYPE)
	@Attributes(nullable = false, required = true)
	public final void setJoin(int value) {
		ensureNotFrozen();
		this.join = value;
	}

	/**
	 * The source definition for rendering dashed lines.
	 */
	@Nonnull
	@DefaultValue(stringValue = "Solid", classValue = NumberSeries.class)
	@Attributes(nullable = false, required = true)

	public final NumberSeries getDashStyle() {
		return dashStyle;
	}

	/**
	 * The source definition for rendering dashed lines.
	 *
	 * @param value the source definition for rendering dashed lines.
	 */
	@DefaultValue(stringValue = "Solid", classValue = NumberSeries.class)
	@Attributes(nullable = false, required = true)
	public final void setDashStyle(@Nonnull NumberSeries value) {
		ensureNotFrozen();
		this.dashStyle = value;
	}

	/**
	 * The miter limit value to be used for strokes drawn by this pen.
	 */
	@DefaultValue(doubleValue = 10, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Attributes(nullable = false, required = true)
	public final double getMiterLimit() {
		return miterLimit;
	}

	/**
	 * The miter limit value to be used for strokes drawn by this pen.
	 *
	 * @param value the miter limit value to be used for strokes drawn by this pen.
	 * @see BasicStroke#BasicStroke(float, int, int, float, float[], float)
	 */
	@DefaultValue(doubleValue = 10, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Attributes(nullable = false, required = true)
	public final void setMiterLimit(double value) {
		ensureNotFrozen();
		// BasicStroke rejects a miter limit below 1 when the join is JOIN_MITER, but that check
		// only happens when createStroke builds a stroke, not here.
		this.miterLimit = value;
	}

	/**
	 * The thickness that strokes will have when drawn by this instance.
	 */
	@DefaultValue(doubleValue = 1, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Attributes(nullable = false, required = true)
	public final double getThickness() {
		return thickness;
	}

	/**
	 * The thickness that strokes will have when drawn by this instance.
	 *
	 * @param value the thickness that strokes will have when drawn by this instance.
	 */
	@DefaultValue(doubleValue = 1, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Attributes(nullable = false, required = true)
	public final void setThickness(double value) {
		ensureNotFrozen();
		// Changing the thickness also changes dash lengths, because createDashArray scales every
		// dash value by it.
		this.thickness = value;
	}

	/**
	 * Replaces the dash style by a frozen copy.
	 */
	@Override
	protected void onFreeze() {
		// Freezable.freeze calls this before it sets the frozen flag, which is why setDashStyle
		// below does not throw.
		super.onFreeze();
		// The pen keeps the series returned by clone() and freezes that one, so the object
		// originally given to setDashStyle is frozen through this pen only if clone() returns that
		// same instance.
		setDashStyle((NumberSeries) getDashStyle().clone());
		getDashStyle().freeze();
	}

	/**
	 * Clones this pen.
	 */
	@Override
	public Colour clone() {
		// A frozen pen cannot change, so the same instance can be shared instead of copied.
		if (isFrozen()) {
			return this;
		}
		// An unfrozen pen gets a separate instance through copy(), so later edits to either pen do
		// not reach the other's fields.
		return copy();
	}

	/**
	 * Creates a copy of this pen.
	 */
	@Nonnull
	public final Colour copy() {
		// The two-argument constructor applies all defaults and then sets paint and thickness; the
		// remaining properties are copied below. The result is a new instance and therefore
		// unfrozen, even when this pen is frozen.
		Colour result = new Colour(paint, thickness);
		// The dash style is cloned rather than shared, so freezing or editing the copy acts on its
		// own series.
		result.setDashStyle((NumberSeries) this.dashStyle.clone());
		result.setCap(cap);
		result.setJoin(join);
		result.setMiterLimit(miterLimit);
		return result;
	}

	/**
	 * Each presetN method returns what BrushPresets.getPresetN returns for the same number;
	 * whether that pen is shared or frozen is decided there.
	 */
	public static Colour preset01() {
		return BrushPresets.getPreset01();
	}

	public static Colour preset02() {
		return BrushPresets.getPreset02();
	}

	public static Colour preset03() {
		return BrushPresets.getPreset03();
	}

	public static Colour preset04() {
		return BrushPresets.getPreset04();
	}

	public static Colour preset05() {
		return BrushPresets.getPreset05();
	}

	public static Colour preset06() {
		return BrushPresets.getPreset06();
	}

	public static Colour preset07() {
		return BrushPresets.getPreset07();
	}

	public static Colour preset08() {
		return BrushPresets.getPreset08();
	}

	public static Colour preset09() {
		return BrushPresets.getPreset09();
	}

	public static Colour preset10() {
		return BrushPresets.getPreset10();
	}

	public static Colour preset11() {
		return BrushPresets.getPreset11();
	}

	public static Colour preset12() {
		return BrushPresets.getPreset12();
	}

	public static Colour preset13() {
		return BrushPresets.getPreset13();
	}

	public static Colour preset14() {
		return BrushPresets.getPreset14();
	}

	public static Colour preset15() {
		return BrushPresets.getPreset15();
	}

	public static Colour preset16() {
		return BrushPresets.getPreset16();
	}

	public static Colour preset17() {
		return BrushPresets.getPreset17();
	}

	public static Colour preset18() {
		return BrushPresets.getPreset18();
	}

	public static Colour preset19() {
		return BrushPresets.getPreset19();
	}

	public static Colour preset20() {
		return BrushPresets.getPreset20();
	}

	public static Colour preset21() {
		return BrushPresets.getPreset21();
	}

	public static Colour preset22() {
		return BrushPresets.getPreset22();
	}

	public static Colour preset23() {
		return BrushPresets.getPreset23();
	}

	public static Colour preset24() {
		return BrushPresets.getPreset24();
	}

	public static Colour preset25() {
		return BrushPresets.getPreset25();
	}

	public static Colour preset26() {
		return BrushPresets.getPreset26();
	}

	public static Colour preset27() {
		return BrushPresets.getPreset27();
	}

	public static Colour preset28() {
		return BrushPresets.getPreset28();
	}

	public static Colour preset29() {
		return BrushPresets.getPreset29();
	}

	public static Colour preset30() {
		return BrushPresets.getPreset30();
	}

	public static Colour preset31() {
		return BrushPresets.getPreset31();
	}

	public static Colour preset32() {
		return BrushPresets.getPreset32();
	}

	public static Colour preset33() {
		return BrushPresets.getPreset33();
	}

	public static Colour preset34() {
		return BrushPresets.getPreset34();
	}

	public static Colour preset35() {
		return BrushPresets.getPreset35();
	}

	public static Colour preset36() {
		return BrushPresets.getPreset36();
	}

	public static Colour preset37() {
		return BrushPresets.getPreset37();
	}

	public static Colour preset38() {
		return BrushPresets.getPreset38();
	}

	public static Colour preset39() {
		return BrushPresets.getPreset39();
	}

	public static Colour preset40() {
		return BrushPresets.getPreset40();
	}

	public static Colour preset41() {
		return BrushPresets.getPreset41();
	}

	public static Colour preset42() {
		return BrushPresets.getPreset42();
	}

	public static Colour preset43() {
		return BrushPresets.getPreset43();
	}

	public static Colour preset44() {
		return BrushPresets.getPreset44();
	}

	public static Colour preset45() {
		return BrushPresets.getPreset45();
	}

	public static Colour preset46() {
		return BrushPresets.getPreset46();
	}

	public static Colour preset47() {
		return BrushPresets.getPreset47();
	}

	public static Colour preset48() {
		return BrushPresets.getPreset48();
	}

	public static Colour preset49() {
		return BrushPresets.getPreset49();
	}

	public static Colour preset50() {
		return BrushPresets.getPreset50();
	}

	public static Colour preset51() {
		return BrushPresets.getPreset51();
	}

	public static Colour preset52() {
		return BrushPresets.getPreset52();
	}

	public static Colour preset53() {
		return BrushPresets.getPreset53();
	}

	public static Colour preset54() {
		return BrushPresets.getPreset54();
	}

	public static Colour preset55() {
		return BrushPresets.getPreset55();
	}

	public static Colour preset56() {
		return BrushPresets.getPreset56();
	}

	public static Colour preset57() {
		return BrushPresets.getPreset57();
	}

	public static Colour preset58() {
		return BrushPresets.getPreset58();
	}

	public static Colour preset59() {
		return BrushPresets.getPreset59();
	}

	public static Colour preset60() {
		return BrushPresets.getPreset60();
	}

	public static Colour preset61() {
		return BrushPresets.getPreset61();
	}

	public static Colour preset62() {
		return BrushPresets.getPreset62();
	}

	public static Colour preset63() {
		return BrushPresets.getPreset63();
	}

	public static Colour preset64() {
		return BrushPresets.getPreset64();
	}

	public static Colour preset65() {
		return BrushPresets.getPreset65();
	}

	public static Colour preset66() {
		return BrushPresets.getPreset66();
	}

	public static Colour preset67() {
		return BrushPresets.getPreset67();
	}

	public static Colour preset68() {
		return BrushPresets.getPreset68();
	}

	public static Colour preset69() {
		return BrushPresets.getPreset69();
	}

	public static Colour preset70() {
		return BrushPresets.getPreset70();
	}

	public static Colour preset71() {
		return BrushPresets.getPreset71();
	}

	public static Colour preset72() {
		return BrushPresets.getPreset72();
	}

	public static Colour preset73() {
		return BrushPresets.getPreset73();
	}

	public static Colour preset74() {
		return BrushPresets.getPreset74();
	}

	public static Colour preset75() {
		return BrushPresets.getPreset75();
	}

	public static Colour preset76() {
		return BrushPresets.getPreset76();
	}

	public static Colour preset77() {
		return BrushPresets.getPreset77();
	}

	public static Colour preset78() {
		return BrushPresets.getPreset78();
	}

	public static Colour preset79() {
		return BrushPresets.getPreset79();
	}

	public static Colour preset80() {
		return BrushPresets.getPreset80();
	}

	public static Colour preset81() {
		return BrushPresets.getPreset81();
	}

	public static Colour preset82() {
		return BrushPresets.getPreset82();
	}

	public static Colour preset83() {
		return BrushPresets.getPreset83();
	}

	public static Colour preset84() {
		return BrushPresets.getPreset84();
	}

	public static Colour preset85() {
		return BrushPresets.getPreset85();
	}

	public static Colour preset86() {
		return BrushPresets.getPreset86();
	}

	public static Colour preset87() {
		return BrushPresets.getPreset87();
	}

	public static Colour preset88() {
		return BrushPresets.getPreset88();
	}

	public static Colour preset89() {
		return BrushPresets.getPreset89();
	}

	public static Colour preset90() {
		return BrushPresets.getPreset90();
	}

	public static Colour preset91() {
		return BrushPresets.getPreset91();
	}

	public static Colour preset92() {
		return BrushPresets.getPreset92();
	}

	public static Colour preset93() {
		return BrushPresets.getPreset93();
	}

	public static Colour preset94() {
		return BrushPresets.getPreset94();
	}

	public static Colour preset95() {
		return BrushPresets.getPreset95();
	}

	public static Colour preset96() {
		return BrushPresets.getPreset96();
	}

	public static Colour preset97() {
		return BrushPresets.getPreset97();
	}

	public static Colour preset98() {
		return BrushPresets.getPreset98();
	}

	public static Colour preset99() {
		return BrushPresets.getPreset99();
	}

	public static Colour preset100() {
		return BrushPresets.getPreset100();
	}

	public static Colour preset101() {
		return BrushPresets.getPreset101();
	}

	public static Colour preset102() {
		return BrushPresets.getPreset102();
	}

	public static Colour preset103() {
		return BrushPresets.getPreset103();
	}

	public static Colour preset104() {
		return BrushPresets.getPreset104();
	}

	public static Colour preset105() {
		return BrushPresets.getPreset105();
	}

	public static Colour preset106() {
		return BrushPresets.getPreset106();
	}

	public static Colour preset107() {
		return BrushPresets.getPreset107();
	}

	public static Colour preset108() {
		return BrushPresets.getPreset108();
	}

	public static Colour preset109() {
		return BrushPresets.getPreset109();
	}

	public static Colour preset110() {
		return BrushPresets.getPreset110();
	}

	public static Colour preset111() {
		return BrushPresets.getPreset111();
	}

	public static Colour preset112() {
		return BrushPresets.getPreset112();
	}

	public static Colour preset113() {
		return BrushPresets.getPreset113();
	}

	public static Colour preset114() {
		return BrushPresets.getPreset114();
	}

	public static Colour preset115() {
		return BrushPresets.getPreset115();
	}

	public static Colour preset116() {
		return BrushPresets.getPreset116();
	}

	public static Colour preset117() {
		return BrushPresets.getPreset117();
	}

	public static Colour preset118() {
		return BrushPresets.getPreset118();
	}

	public static Colour preset119() {
		return BrushPresets.getPreset119();
	}

	public static Colour preset120() {
		return BrushPresets.getPreset120();
	}

	public static Colour preset121() {
		return BrushPresets.getPreset121();
	}

	public static Colour preset122() {
		return BrushPresets.getPreset122();
	}

	public static Colour preset123() {
		return BrushPresets.getPreset123();
	}

	public static Colour preset124() {
		return BrushPresets.getPreset124();
	}

	public static Colour preset125() {
		return BrushPresets.getPreset125();
	}

	public static Colour preset126() {
		return BrushPresets.getPreset126();
	}

	public static Colour preset127() {
		return BrushPresets.getPreset127();
	}

	public static Colour preset128() {
		return BrushPresets.getPreset128();
	}

	public static Colour preset129() {
		return BrushPresets.getPreset129();
	}

	public static Colour preset130() {
		return BrushPresets.getPreset130();
	}

	public static Colour preset131() {
		return BrushPresets.getPreset131();
	}

	public static Colour preset132() {
		return BrushPresets.getPreset132();
	}

	public static Colour preset133() {
		return BrushPresets.getPreset133();
	}

	public static Colour preset134() {
		return BrushPresets.getPreset134();
	}

	public static Colour preset135() {
		return BrushPresets.getPreset135();
	}

	public static Colour preset136() {
		return BrushPresets.getPreset136();
	}

	public static Colour preset137() {
		return BrushPresets.getPreset137();
	}

	public static Colour preset138() {
		return BrushPresets.getPreset138();
	}

	public static Colour preset139() {
		return BrushPresets.getPreset139();
	}

	public static Colour preset140() {
		return BrushPresets.getPreset140();
	}

	public static Colour preset141() {
		return BrushPresets.getPreset141();
	}

	/**
	 * Applies the paint, if any, and the stroke of this pen to the graphics context.
	 */
	public void apply(Graphics2D context) {
		// A null paint keeps whatever paint the context already has; the stroke is set in either
		// case.
		if (paint != null) {
			context.setPaint(paint);
		}
		context.setStroke(createStroke());
	}

	private Stroke createStroke() {
		// Only frozen pens ever fill the cache, so an unfrozen pen builds a new stroke on every
		// call and always reflects its current properties.
		if (cachedStroke != null) {
			return cachedStroke;
		}
		BasicStroke stroke;
		if (hasDashes()) {
			float[] dashes = createDashArray();
			// BasicStroke.CAP_BUTT is 0, so a dashed pen with butt caps is drawn with square caps,
			// which extend each dash by half the width at both ends. For example, thickness 2 and
			// dash values [3, 1] give dashes [6, 2]; the square caps add 1 at each end, so each
			// dash covers 8 units and the gaps close. Round and square caps pass through
			// unchanged.
			int effectiveCap = cap == 0 ? BasicStroke.CAP_SQUARE : cap;
			// Thickness, miter limit and offset are narrowed to float; the offset is taken from
			// the series as it is, without the thickness scaling that the dash lengths get.
			stroke = new BasicStroke((float) thickness, effectiveCap, join, (float) miterLimit, dashes,
					(float) dashStyle.getOffset());
		} else {
			// Without dashes the configured cap is used as it is, including CAP_BUTT.
			stroke = new BasicStroke((float) thickness, cap, join, (float) miterLimit);
		}

		// An unfrozen pen could still change, so its stroke is returned without being stored.
		if (isFrozen()) {
			cachedStroke = stroke;
		}
		return stroke;
	}

	private float[] createDashArray() {
		// With dash values [2, 1] and thickness 3, the loop below produces [6.0, 3.0].
		List<Double> list = dashStyle.getValues();
		float[] dashes = new float[list.size()];
		for (int i = 0; i < list.size(); i++) {
			// The float value is widened back to double for the multiplication, and only the
			// product is narrowed to float.
			dashes[i] = (float) (list.get(i).floatValue() * thickness);
		}
		return dashes;
	}

	private boolean hasDashes() {
		// A null value list, or a series equal to SeriesPresets.linearSeries(), counts as solid,
		// so createStroke then uses the four-argument BasicStroke with no dash array.
		return dashStyle.getValues() != null && !SeriesPresets.linearSeries().equals(dashStyle);
	}

	/**
	 * Only delegates to Freezable.isFrozen; the pen keeps no freezing state of its own.
	 */
	@Override
	public boolean isFrozen() {
		return super.isFrozen();
	}
}
