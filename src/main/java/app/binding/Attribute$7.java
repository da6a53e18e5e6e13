package app.binding;

import app.util.Holder;

class Attribute$7 implements Attribute.Setter<Binding>
{
  final Holder val$holder;

  final Attribute this$0;

  Attribute$7(Attribute paramAttribute, Holder paramHolder)
  {
    this.this$0 = paramAttribute; this.val$holder = paramHolder;
  }

  @Override
  public void set(Binding associatedAttribute) {
    // Overwrites any earlier value, so the holder keeps only the last label passed in.
    this.val$holder.value = associatedAttribute;
  }
}
