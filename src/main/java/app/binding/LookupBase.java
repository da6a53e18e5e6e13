package app.binding;

/**
 * Base of the lookup chain links: a link answers what it knows and hands every other request to
 * the next link that {@link #bind} gave it, or answers null when there is none.
 */
abstract class LookupBase implements Registration {
  private StyleDescriptor next;

  @Override
  public void bind(StyleDescriptor next) {
    // Replaces any earlier next link; passing null ends the chain here.
    this.next = next;
  }

  @Override
  public Object resolve(Object item, Class type) {
    // With no next link bound, every request answers null.
    return next != null ? next.resolve(item, type) : null;
  }
}
