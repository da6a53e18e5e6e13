/*
 * Key that pairs an int index with an optional Node2 context and can be used in hash-based
 * collections. Two keys are equal when their indices match and their contexts are both null or
 * equal by equals.
 */
package app.binding;

/**
 * Value key made of an index and an optional node context.
 */
final class ContextKey implements Cloneable {

  final int index;
  final Node2 context;

  public ContextKey()
  {

    this.index = 0;
    this.context = null;
  }

  public ContextKey(int index, Node2 context)
  {

    this.index = index;
    this.context = context;
  }

  @Override
  public boolean equals(Object obj)
  {

    if ((this == obj)) {
      return true;
    }
    else if ((obj == null)) {
      return false;
    }
    else if (!(obj instanceof app.binding.ContextKey)) {
      return false;
    }

    app.binding.ContextKey left = this;
    app.binding.ContextKey right = (app.binding.ContextKey) obj;
    return left.index == right.index
        && (left.context == right.context || ((left.context != null) && left.context.equals(right.context)));
  }

  @Override
  public int hashCode()
  {

    // The hash is the index times 31 plus the context's hash, with 0 for a null context. For
    // example, index 2 with no context hashes to 62.
    return this.index * 31 + (this.context != null ? this.context.hashCode() : 0);
  }

  @Override
  public ContextKey clone()
  {
    try {
      return (ContextKey) super.clone();
    }
    catch (CloneNotSupportedException ex) {
      throw new InternalError();
    }

  }

}
