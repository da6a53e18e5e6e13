package app.view;

/**
 * The shared, frozen dash series of pens, in multiples of the pen thickness: a solid line (no
 * dashes), dashes, dots, dash-dot and dash-dot-dot.
 */
final class SeriesPresets
{
  /**
   * The series are frozen because every caller shares these instances. A null array stands for no
   * dashes.
   */
  private static final NumberSeries SOLID = frozen(null);
  /**
   * The values alternate dash and gap lengths: {2, 2} draws two thicknesses and leaves two blank.
   */
  private static final NumberSeries DASH = frozen(new double[]{2, 2});
  private static final NumberSeries DOT = frozen(new double[]{0, 2});
  private static final NumberSeries DASH_DOT = frozen(new double[]{2, 2, 0, 2});
  private static final NumberSeries DASH_DOT_DOT = frozen(new double[]{2, 2, 0, 2, 0, 2});

  private SeriesPresets()
  {
  }

  private static NumberSeries frozen(double[] values)
  {
    NumberSeries series = new NumberSeries(values);
    series.freeze();
    return series;
  }

  static NumberSeries linearSeries()
  {
    return SOLID;
  }

  static NumberSeries defaultSeries()
  {
    return DASH;
  }

  static NumberSeries spacedSeries()
  {
    return DOT;
  }

  static NumberSeries filledSeries()
  {
    return DASH_DOT;
  }

  static NumberSeries blankSeries()
  {
    return DASH_DOT_DOT;
  }
}
