package app.binding;

/**
 * The lookup that answers null for every type.
 */
final class EmptyLookup implements Lookup {
  @Override
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    // Callers must handle null, since no type ever gets a result here.
    return null;
  }
}
