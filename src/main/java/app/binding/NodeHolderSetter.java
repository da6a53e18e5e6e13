/*
 * Stores each node passed to set in the shared holder's value, replacing its previous content.
 */
package app.binding;

import app.util.Holder;

class NodeHolderSetter implements Attribute.Setter<Node2>
{
  final Holder holder;

  final Attribute owner;

  NodeHolderSetter(Attribute owner, Holder holder)
  {
    this.owner = owner; this.holder = holder;
  }

  @Override
  public void set(Node2 node) {
    this.holder.value = node;
  }
}
