package app.graph2;

/**
 * A {@link Reader} that reads null, false or 0 for every key; subclasses override the reads they
 * serve.
 */
public abstract class DefaultReader implements Reader {

  @Override
  public Object read(Object key) {
    // Each read gives its type's default for any key, null included.
    return null;
  }

  @Override
  public boolean readBoolean(Object key) {
    return false;
  }

  @Override
  public double readDouble(Object key) {
    return 0;
  }

  @Override
  public int readInt(Object key) {
    return 0;
  }
}
