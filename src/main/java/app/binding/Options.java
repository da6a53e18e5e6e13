package app.binding;

/**
 * Layout stamp of a table: it grows with every change of the table's stripes, so stripes know when
 * their cached layout is stale.
 */
public final class Options
{
  private long stamp;

  public final long getStamp()
  {
    return this.stamp;
  }

  /**
   * Package-private, so only code in this package (the table) can advance the stamp. The stamp
   * only grows.
   */
  final void advance()
  {
    this.stamp++;
  }
}
