package app.graph2;

/**
 * An ordered ring of entries, each holding a value at an integer index. The entries stay sorted by
 * their index (entries of equal index in the order they were placed); the ring links them in a
 * circle through a sentinel, so the first entry is the one after the sentinel.
 */
public class Ring {

  /** An entry of the ring: a value and the index it is sorted by. */
  public static class Entry {
    public Object value;
    public int index;
    Entry prev;
    Entry next;

    Entry(int index, Object value) {
      this.index = index;
      this.value = value;
    }
  }

  /**
   * The sentinel's index is never compared, because every scan checks for the sentinel before
   * reading an index.
   */
  private final Entry sentinel = new Entry(0, null);
  private int size;

  /** A new empty ring; initialSize is the number of entries expected (the ring grows as needed). */
  public Ring(int initialSize) {
    // Linking the sentinel to itself means every linked entry always has a non-null prev and next.
    sentinel.prev = sentinel;
    sentinel.next = sentinel;
  }

  /** Inserts a new entry for value at its index place (after the entries of the same index). */
  public Entry allocate(int index, Object value) {
    Entry entry = new Entry(index, value);
    // The scan runs from the back, so appending in rising index order stops at once. An equal
    // index goes after the entries already there.
    insertAfterLast(entry);
    size++;
    return entry;
  }

  /** Gives the entry a new index and moves it to its place in the order. */
  public void moveTo(Entry entry, int index) {
    // Unlinking first keeps insertAfterLast from meeting the entry itself during its scan.
    unlink(entry);
    entry.index = index;
    insertAfterLast(entry);
  }

  /** Gives the entry the index ref and places it just before the entries at index ref. */
  public void moveBefore(Entry entry, int ref) {
    unlink(entry);
    entry.index = ref;
    Entry at = sentinel.next;
    // Stops at the first entry whose index is ref or more. When there is none, at is the sentinel
    // and the entry goes last.
    while (at != sentinel && at.index < ref) {
      at = at.next;
    }
    linkBefore(entry, at);
  }

  /** Gives the entry the index ref and places it just after the entries at index ref. */
  public void moveAfter(Entry entry, int ref) {
    moveTo(entry, ref);
  }

  /** The entry of the lowest index, or null when the ring is empty. */
  public Entry first() {
    return sentinel.next == sentinel ? null : sentinel.next;
  }

  /** Takes the entry out of the ring. */
  public void remove(Entry entry) {
    // The links are cleared afterwards, so calling remove again on the same entry throws
    // NullPointerException.
    unlink(entry);
    entry.prev = null;
    entry.next = null;
    size--;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int size() {
    return size;
  }

  /** Takes every entry out of the ring. */
  public void clear() {
    Entry at = sentinel.next;
    while (at != sentinel) {
      // next is read before the links are cleared.
      Entry next = at.next;
      at.prev = null;
      at.next = null;
      at = next;
    }
    sentinel.prev = sentinel;
    sentinel.next = sentinel;
    size = 0;
  }

  /** Links entry after the last entry whose index is not greater than its own. */
  private void insertAfterLast(Entry entry) {
    Entry at = sentinel.prev;
    while (at != sentinel && at.index > entry.index) {
      at = at.prev;
    }
    // at is the last entry not greater than the new one, or the sentinel when all are greater, in
    // which case the entry goes first.
    linkBefore(entry, at.next);
  }

  private void linkBefore(Entry entry, Entry at) {
    entry.next = at;
    entry.prev = at.prev;
    at.prev.next = entry;
    at.prev = entry;
  }

  /**
   * Only the neighbours' links change. The entry keeps its own prev and next until it is relinked
   * or cleared.
   */
  private static void unlink(Entry entry) {
    entry.prev.next = entry.next;
    entry.next.prev = entry.prev;
  }
}
