package app.binding;

import app.util.Holder;

class Attribute$6 implements Attribute.Setter<Node2>
{
  final Holder val$holder;

  final Attribute this$0;

  Attribute$6(Attribute paramAttribute, Holder paramHolder)
  {
    this.this$0 = paramAttribute; this.val$holder = paramHolder;
  }

  @Override
  public void set(Node2 node) {
    // Overwrites any earlier value, so the holder keeps only the last node passed in.
    this.val$holder.value = node;
  }
}
