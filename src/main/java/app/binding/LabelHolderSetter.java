/*
 * Stores each label passed to set in the shared holder's value, replacing whatever it held before.
 */
package app.binding;

import app.util.Holder;

class LabelHolderSetter implements Attribute.Setter<Binding>
{
  final Holder holder;

  final Attribute owner;

  LabelHolderSetter(Attribute owner, Holder holder)
  {
    this.owner = owner; this.holder = holder;
  }

  @Override
  public void set(Binding label) {
    this.holder.value = label;
  }
}
