/*
 * Holds a node's links in an EdgeSlots and reads, detaches, replaces or removes them by slot 0 or
 * 1, while subclasses supply depth, owner and label. Removing a shortcut touches both of its ends.
 */
package app.graph.cluster;

/**
 * A node holding at most two incident links, one in each of its EdgeSlots.
 */
abstract class AbstractNode {
  EdgeSlots links;

  AbstractNode() {
    links = new EdgeSlots();
  }

  abstract int getDepth();
  abstract Owner getOwner();
  abstract String label();

  boolean isDummy() {
    return false;
  }

  String describeLinks() {
    return links.toString();
  }

  EdgeSlots getLinks() {
    return links;
  }

  Default getOtherEdge(Default nearSlot) {
    return links.getOther(nearSlot);
  }

  Default getFirstEdge() {
    return links.getFirst();
  }

  Default getSecondEdge() {
    return links.getSecond();
  }

  /**
   * Any index other than 0 selects the second slot, so 1, 2 or -1 all give the second link.
   */
  Default edgeAt(int di) {
    return (di == 0) ? links.getFirst() : links.getSecond();
  }

  /** Returns 0 or 1 for the slot holding the link, or the given value if not both slots are set. */
  int indexOf(Default link, int incomplete) {
    // With a slot still empty, the caller's fallback comes back unchecked, e.g. indexOf(e, -1)
    // gives -1.
    if (!links.isComplete())
      return incomplete;
    if (links.getFirst() == link)
      return 0;
    if (links.getSecond() == link)
      return 1;
    throw new RuntimeException("Edge " + link.toString() + " not adjacent to the node" + this
        + "!");
  }

  /**
   * The first slot is tested first, so when both links have shortcuts only the first one is
   * detached and returned.
   */
  Default getShortcut() {
    if (links.getFirst().hasShortcut())
      return links.firstEntry().detach().getEdge();
    if (links.getSecond().hasShortcut())
      return links.secondEntry().detach().getEdge();
    return null;
  }

  boolean isLinked() {
    return links.isComplete();
  }

  Canvas2 getRightSlot(Default e) {
    return links.rightSlot(e);
  }

  Canvas2 getLeftSlot(Default e) {
    return links.leftSlot(e);
  }

  void contractShortcut(int di) {
    AbstractNode shortcut = null;
    Default attach = null;
    if (di == 0 && links.getFirst().isShortcut()) {
      shortcut = links.getFirst().opposite(this);
      attach = links.firstEntry().detach().getEdge();
    } else if (di == 1 && links.getSecond().isShortcut()) {
      shortcut = links.getSecond().opposite(this);
      attach = links.secondEntry().detach().getEdge();
    } else
      throw new RuntimeException("Couldn't find any Shortcut-Edge!");

    // The detached edge is matched by identity in the far node's slots, and if neither slot holds
    // it the far node is left unchanged.
    if (shortcut.getFirstEdge() == attach)
      shortcut.getLinks().firstEntry().detach();
    else if (shortcut.getSecondEdge() == attach)
      shortcut.getLinks().secondEntry().detach();
  }

  void replaceEdge(Default newEdge, Default oldEdge, int di) {
    if (links.getFirst() == oldEdge) {
      // On an incomplete node di chooses the slot for the new edge, while a complete node always
      // uses the left slot.
      if (!isLinked()) {
        if (di == 0)
          getLeftSlot(newEdge);
        else
          getRightSlot(newEdge);
      } else
        getLeftSlot(newEdge);
    } else if (links.getSecond() == oldEdge)
      getRightSlot(newEdge);
    else
      throw new RuntimeException("Edge was not found!");
  }

  /**
   * Links outside both slots are handed to EdgeSlots.remove.
   */
  void removeEdge(Default e) {
    if (links.getFirst() == e)
      links.firstEntry().detach();
    else if (links.getSecond() == e)
      links.secondEntry().detach();
    else
      links.remove(e);
  }

} // class AbstractNode
