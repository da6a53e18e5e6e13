/*
 * Keeps an undo history as a linked list of CompoundUndoUnit groups and moves a redo cursor
 * through it for undo and redo. Edits enter through addEdit, which routes them into the innermost
 * transaction opened by beginEdit. With no open transaction they go through recordEdit, which
 * groups edits close together in time when a merge window is set, and then pushEdit, which drops
 * undone groups, folds duplicates and trims the list to the limit. Edits reported while an undo or
 * redo is running are disposed rather than recorded. State changes end in notifyStateChanged,
 * which fires named property events; undo and redo also call their own listener chains.
 */
package app.binding;

import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ContentRectEventArgs;
import app.util.EventArgs;
import app.util.Node2;
import app.util.ObservableLinkedList;
import app.view.VisualTemplates;
import app.view.input.ContextUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Records edits as a linked list of CompoundUndoUnit groups. current marks the redo position: null means
 * there is nothing to redo, and canUndo is false once current reaches the head node.
 */
public class UndoManager2 {
   /**
    * A fresh private object, so it can never equal a key that getValue returns.
    */
   private final static Object NO_VALUE = new Object();
   private final ObservableLinkedList<CompoundUndoUnit> edits = new ObservableLinkedList<>();
   /**
    * Undo sets this to the group it reverts; redo reapplies this group and then steps to
    * getPrev().
    */
   private Node2<CompoundUndoUnit> current;
   /**
    * True while undo or redo runs a group; addEdit then disposes incoming edits, and undo and redo
    * refuse to start. It is restored in a finally block.
    */
   private boolean undoing;
   /**
    * Maximum number of groups kept; while it is 0, addEdit disposes every edit, and pushEdit and
    * setLimit remove groups from the head whenever the size exceeds it.
    */
   private int limit = Integer.MAX_VALUE;
   /**
    * Starts one day in the past, so the first timed edit falls outside any shorter merge window.
    */
   private Instant lastEditTime = Instant.now().minus(Duration.ofDays(1));
   /**
    * Edits whose timestamps lie within this distance of the previous edit share one group; a zero
    * or negative value turns merging off.
    */
   private Duration mergeWindow = Duration.ofMillis(100);
   /**
    * The group currently collecting merged edits; undo, redo, clearEdits and an elapsed window all
    * clear it, so the next edit opens a new group.
    */
   private CompoundUndoUnit pendingMerge;
   /**
    * Enables the same-edit and linked-edit checks in pushEdit; when it is false, each group is
    * appended.
    */
   private boolean enabled;
   /**
    * While undoing is set, this tells an undo run (true) apart from a redo run (false) for
    * isPerformingUndo and isPerformingRedo.
    */
   private boolean performingUndo;
   /**
    * The innermost open transaction; nested ones reach their enclosing transaction through their
    * parent field.
    */
   private Transaction transaction;
   /**
    * Localized fallback labels, returned when nothing can be undone or redone.
    */
   private final String undoName = VisualTemplates.getLocalizedString("Undo");
   private final String redoName = VisualTemplates.getLocalizedString("Redo");
   /**
    * Each chain stays null until a listener is added; every notifier checks for null first.
    */
   private ChangeListener.ListenerChain<ContentRectEventArgs> propertyListeners;
   private ChangeListener.ListenerChain<EventArgs> undoListeners;
   private ChangeListener.ListenerChain<EventArgs> redoListeners;

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final void setEnabled(boolean value) {
      this.enabled = value;
   }

   public final @Nonnull Duration getMergeWindow() {
      return this.mergeWindow;
   }

   public final void setMergeWindow(@Nonnull Duration value) {
      this.mergeWindow = value;
   }

   /**
    * With a limit of 0 the edit is disposed at once. Outside an undo or redo it joins the open
    * transaction, or is recorded when there is none; during an undo or redo it falls through to
    * dispose. Each early return is taken only when the guard token from ControlFlags is null.
    */
   public void addEdit(@Nonnull Keyed c) {
      String flag1 = ControlFlags.getGuardToken();
      try {
         if (this.limit == 0) {
            c.dispose();
            return;
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      try {
         if (!this.undoing) {
            if (this.transaction != null) {
               this.transaction.add(c);
               if (flag1 == null) {
                  return;
               }
            }

            this.recordEdit(c);
            if (flag1 == null) {
               return;
            }
         }

         // Reached for edits reported while undoing is set, so edits produced by an undo or redo
         // are not added to the history.
         c.dispose();
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }
   }

   /**
    * Captures canRedo and canUndo before changing anything, so notifyStateChanged can fire only
    * the flags that flipped. A TimedEdit, created by beginEdit, is dated by its creation time
    * rather than by the moment it is recorded.
    */
   private void recordEdit(Keyed c) {
      boolean canRedo = this.canRedo();
      String flag1 = ControlFlags.getGuardToken();
      boolean canUndo = this.canUndo();
      Instant timestamp = Instant.now();
      if (c instanceof TimedEdit) {
         timestamp = ((TimedEdit)c).getTimestamp();
      }

      recorded: {
         try {
            // edits arriving within the merge window are collected into one edit
            if (this.mergeWindow.compareTo(Duration.ZERO) > 0) {
               // Example with the default 100 ms window: an edit 60 ms after the previous one
               // keeps pendingMerge and joins its group, while one 250 ms later clears it and
               // starts a new group. abs() makes the order of the two instants irrelevant.
               if (Duration.between(timestamp, this.lastEditTime).abs().compareTo(this.mergeWindow) > 0) {
                  this.pendingMerge = null;
               }

               if (this.pendingMerge == null) {
                  // The new group takes the first edit's label and key and is pushed before it is
                  // filled, so later merged edits change a group that is already in the list.
                  this.pendingMerge = new CompoundUndoUnit(c.getLabel(), c.getKey());
                  this.pushEdit(this.pendingMerge);
               }

               // With a null guard token the merged path skips the pushes below and goes straight
               // to the final notifications.
               this.pendingMerge.addUnit(c);
               if (flag1 == null) {
                  break recorded;
               }
            }

            // Reached when merging is off, or after the merged path when the guard token is not
            // null.
            this.firePropertyChange("UndoName");
            // An incoming group is pushed as it is, keeping its own label and units.
            if (c instanceof CompoundUndoUnit) {
               this.pushEdit((CompoundUndoUnit)c);
               if (flag1 == null) {
                  break recorded;
               }
            }

            // A plain edit is wrapped in its own group so that every list entry is a CompoundUndoUnit.
            CompoundUndoUnit merge = new CompoundUndoUnit(c.getLabel(), c.getKey());
            merge.addUnit(c);
            this.pushEdit(merge);
         } catch (IllegalArgumentException e) {
            throw unwrap(e);
         }
      }

      this.firePropertyChange("RedoName");
      // The clock is read again even for a TimedEdit, so the next merge check measures from when
      // this edit was recorded.
      this.lastEditTime = Instant.now();
      this.notifyStateChanged(canRedo, canUndo);
   }

   /**
    * Opens a transaction nested inside any open one; until it is closed, addEdit sends edits into
    * its TimedEdit group. onStop or dispose on the returned object commits it, and onStart cancels
    * it.
    */
   public @Nonnull Lifecycle beginEdit(@Nullable String label, @Nullable String key) {
      this.transaction = new Transaction(this, this.transaction, new TimedEdit(label, key));
      return this.transaction;
   }

   /**
    * pop skips finished transactions, so this leaves the nearest unfinished one on the parent
    * chain, or null.
    */
   private void endTransaction() {
      try {
         if (this.transaction != null) {
            this.transaction = this.transaction.pop();
         }

      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }
   }

   /**
    * Appends a group after discarding every group the redo cursor can still reach, then trims from
    * the head while the list exceeds limit.
    */
   private void pushEdit(CompoundUndoUnit c) {
      String flag1 = ControlFlags.getGuardToken();

      done: {
         append: {
            try {
               // edits that were undone cannot be redone after a new edit
               while (this.current != null) {
                  // Each undone node is disposed and unlinked while current walks by getPrev until
                  // it is null, which leaves nothing to redo.
                  Node2<CompoundUndoUnit> node = this.current;
                  this.current = this.current.getPrev();
                  node.getValue().dispose();
                  this.edits.unlink(node);
                  if (flag1 != null) {
                     break append;
                  }
               }

               // Only a non-empty list with enabled set is checked; otherwise control leaves both
               // blocks and reaches the plain append below.
               if (this.edits.tailNode() != null && this.enabled) {
                  // A group that isSameAs the last one is disposed instead of stored.
                  if (((Keyed)this.edits.getLast()).isSameAs(c)) {
                     c.dispose();
                     if (flag1 == null) {
                        break done;
                     }
                  }

                  // A group linked to the last one replaces it in place: the old group is disposed
                  // and the tail node takes the new value, so the size does not grow.
                  if (c.isLinkedTo(this.edits.getLast())) {
                     this.edits.getLast().dispose();
                     this.edits.tailNode().setValue(c);
                     if (flag1 == null) {
                        break done;
                     }
                  }

                  this.edits.linkLast(c);
                  if (flag1 == null) {
                     break done;
                  }
               }
            } catch (IllegalArgumentException e) {
               throw unwrap(e);
            }
         }

         this.edits.linkLast(c);
      }

      // Removes the oldest groups from the head. If the head is the redo cursor, unlinking it
      // would leave current on a node outside the list, so the whole history is cleared instead.
      while (this.edits.size() > this.limit) {
         try {
            if (this.edits.headNode() == this.current) {
               this.clearEdits();
               return;
            }
         } catch (IllegalArgumentException e) {
            throw unwrap(e);
         }

         this.edits.getFirst().dispose();
         this.edits.unlink(this.edits.headNode());
         if (flag1 != null) {
            break;
         }
      }
   }

   /**
    * Finds the group the next undo would revert the same way undo moves current: the tail when
    * current is null, otherwise current.getNext(). Returns that group's key, or NO_VALUE when no
    * such node exists.
    */
   public @Nonnull Object getValue() {
      String flag1 = ControlFlags.getGuardToken();
      Node2<CompoundUndoUnit> node;
      if (this.current == null) {
         node = this.edits.tailNode();
         if (flag1 != null) {
            node = this.current.getNext();
         }
      } else {
         node = this.current.getNext();
      }

      try {
         if (node != null) {
            return node.getValue().getKey();
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      return NO_VALUE;
   }

   public final int getLimit() {
      return this.limit;
   }

   /**
    * Rejects negative values and ignores an unchanged one, then trims as pushEdit does. A limit of
    * 0 goes through clearEdits, which notifies on its own and leaves the loop nothing to trim.
    */
   public final void setLimit(int value) {
      String flag1 = ControlFlags.getGuardToken();

      try {
         if (this.limit == value) {
            return;
         }

         if (value < 0) {
            throw new IllegalArgumentException("value");
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      this.limit = value;

      // Captured after the limit changes but before trimming, so the notification reports only the
      // effect of removed groups.
      boolean redone = this.canRedo();
      boolean undone = this.canUndo();

      try {
         try {
            if (this.limit == 0) {
               this.clearEdits();
            }
         } catch (IllegalArgumentException e) {
            throw unwrap(e);
         }

         update: {
            while (this.edits.size() > this.limit) {
               try {
                  if (flag1 != null) {
                     break update;
                  }

                  // When current is the head, canUndo is false and unlinking the head would strand
                  // the cursor, so every group is disposed and the list is emptied.
                  if (this.current == this.edits.headNode()) {
                     Iterator iterator = this.edits.iterator();
                     while (iterator.hasNext()) {
                        CompoundUndoUnit edit = (CompoundUndoUnit)iterator.next();
                        edit.dispose();
                        if (flag1 != null) {
                           return;
                        }
                     }

                     this.edits.clear();
                     this.current = null;
                     break update;
                  }
               } catch (IllegalArgumentException e) {
                  throw unwrap(e);
               }

               this.edits.getFirst().dispose();
               this.edits.unlink(this.edits.headNode());
               if (flag1 != null) {
                  break;
               }
            }

            this.limit = value;
         }
      } catch (Throwable e) {
         // Listeners are notified even when trimming throws, because groups may already have been
         // removed.
         this.notifyStateChanged(redone, undone);
         throw e;
      }

      this.notifyStateChanged(redone, undone);
   }

   /**
    * Uses the same lookup as getValue, returning the label of the group the next undo would
    * revert, or the localized Undo text when canUndo is false.
    */
   public final @Nonnull String getUndoName() {
      String flag1 = ControlFlags.getGuardToken();
      Node2<CompoundUndoUnit> node;

      try {
         if (!this.canUndo()) {
            return this.undoName;
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      if (this.current == null) {
         node = this.edits.tailNode();
         if (flag1 == null) {
            return node.getValue().getLabel();
         }
      }

      node = this.current.getNext();
      return node.getValue().getLabel();
   }

   /**
    * Returns the key of the group at the cursor, which redo would reapply, or the localized Redo
    * text when canRedo is false.
    */
   public final @Nonnull String getRedoName() {
      try {
         if (this.canRedo()) {
            return this.current.getValue().getKey();
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      return this.redoName;
   }

   /**
    * Disposes the groups, empties the list and resets the cursor and merge group, then compares
    * the result against the flags captured first.
    */
   public void clearEdits() {
      boolean redone = this.canRedo();
      String flag1 = ControlFlags.getGuardToken();
      boolean undone = this.canUndo();

      for (Keyed c : this.edits) {
         try {
            c.dispose();
            if (flag1 != null) {
               return;
            }
         } catch (IllegalArgumentException e) {
            throw unwrap(e);
         }
      }

      this.edits.clear();
      this.current = null;
      this.pendingMerge = null;
      this.notifyStateChanged(redone, undone);
   }

   /**
    * Takes canRedo and canUndo from before a change and fires CanRedo or CanUndo only for the ones
    * that now differ. UndoName and RedoName are fired on every call, while ContextUtil.update runs
    * only when a flag changed.
    */
   private void notifyStateChanged(boolean redone, boolean undone) {
      boolean changed = false;
      if (redone != this.canRedo()) {
         this.firePropertyChange("CanRedo");
         changed = true;
      }

      if (undone != this.canUndo()) {
         this.firePropertyChange("CanUndo");
         changed = true;
      }

      try {
         this.firePropertyChange("UndoName");
         this.firePropertyChange("RedoName");
         if (changed) {
            ContextUtil.update();
         }

      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }
   }

   /**
    * First cancels the innermost open transaction through onStart, which invalidates its collected
    * group. Then it moves the cursor and reverts that group with invalidate.
    */
   public void undo() {
      String flag1 = ControlFlags.getGuardToken();

      try {
         if (this.undoing) {
            throw new IllegalStateException("Cannot undo while undo is in progress.");
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      try {
         if (!this.canUndo()) {
            throw new IllegalStateException("Cannot undo!");
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      try {
         if (this.transaction != null) {
            this.transaction.onStart();
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      // Clearing pendingMerge makes the next edit start a new group instead of joining the one
      // just undone.
      this.pendingMerge = null;
      boolean redone = this.canRedo();

      try {
         // Example with one recorded group E: current is null, so it moves to the tail E. After E
         // is reverted, current equals the head, so canUndo turns false and canRedo turns true.
         if (this.current == null) {
            this.current = this.edits.tailNode();
            if (flag1 != null) {
               this.current = this.current.getNext();
            }
         } else {
            this.current = this.current.getNext();
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      if (this.current != null) {
         boolean parentUndoing = this.undoing;
         // undoing is set before invalidate, so addEdit disposes edits reported while the group
         // reverts. The first PerformingUndo event fires while the flags are set, and the second
         // fires after undoing is restored.
         this.undoing = true;
         this.performingUndo = true;
         this.firePropertyChange("PerformingUndo");

         try {
            this.current.getValue().invalidate();
            this.notifyUndoListeners();
         } finally {
            this.undoing = parentUndoing;
         }

         this.firePropertyChange("PerformingUndo");
      }

      // The check above guarantees canUndo was true on entry, so true is passed as its earlier
      // value.
      this.notifyStateChanged(redone, true);
   }

   /**
    * Reapplies the group at the cursor with refresh, then steps current to getPrev(). Continuing
    * the undo example, redoing E sets current back to null, so canRedo turns false and canUndo
    * turns true.
    */
   public void redo() {
      try {
         if (this.undoing) {
            throw new IllegalStateException("Cannot redo while undo is in progress.");
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      try {
         if (!this.canRedo()) {
            throw new IllegalStateException("Cannot redo!");
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      try {
         if (this.transaction != null) {
            this.transaction.onStart();
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      this.pendingMerge = null;
      boolean undone = this.canUndo();
      boolean parentUndoing = this.undoing;
      this.undoing = true;
      this.performingUndo = false;
      this.firePropertyChange("PerformingRedo");

      try {
         this.current.getValue().refresh();
         this.notifyRedoListeners();
         // current moves only after refresh and the listeners return; if they throw, the cursor
         // stays on the group, while undoing is still restored.
         this.current = this.current.getPrev();
      } finally {
         this.undoing = parentUndoing;
         this.firePropertyChange("PerformingRedo");
      }

      // The check above guarantees canRedo was true on entry, so true is passed as its earlier
      // value.
      this.notifyStateChanged(true, undone);
   }

   public final boolean isPerformingUndo() {
      try {
         return this.undoing && this.performingUndo;
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }
   }

   public final boolean isPerformingRedo() {
      try {
         return this.undoing && !this.performingUndo;
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }
   }

   public boolean canUndo() {
      try {
         // Undo stays possible until the cursor reaches the head node; with current null and a
         // non-empty list, the tail is next.
         return this.edits.size() > 0 && this.current != this.edits.headNode();
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }
   }

   public boolean canRedo() {
      try {
         return this.edits.size() > 0 && this.current != null;
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }
   }

   protected void firePropertyChange(@Nonnull String name) {
      try {
         if (this.propertyListeners != null) {
            // Sends the property name, wrapped in ContentRectEventArgs, to the chain when at least
            // one listener was added.
            this.propertyListeners.onChanged(this, new ContentRectEventArgs(name));
         }

      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }
   }

   private void notifyUndoListeners() {
      try {
         if (this.undoListeners != null) {
            this.undoListeners.onChanged(this, EventArgs.EMPTY);
         }

      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }
   }

   private void notifyRedoListeners() {
      try {
         if (this.redoListeners != null) {
            this.redoListeners.onChanged(this, EventArgs.EMPTY);
         }

      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }
   }

   public final void addPropertyChangeListener(@Nonnull ChangeListener<ContentRectEventArgs> listener) {
      // Each add or remove wraps the listener with ListenerChain.of, combines it with the stored
      // chain through ArrayUtil and stores the result in the field.
      this.propertyListeners = ArrayUtil.add(this.propertyListeners, ChangeListener.ListenerChain.of(listener));
   }

   public final void removePropertyChangeListener(@Nonnull ChangeListener<ContentRectEventArgs> listener) {
      this.propertyListeners = ArrayUtil.remove(this.propertyListeners, ChangeListener.ListenerChain.of(listener));
   }

   public final void addUndoListener(@Nonnull ChangeListener<EventArgs> listener) {
      this.undoListeners = ArrayUtil.add(this.undoListeners, ChangeListener.ListenerChain.of(listener));
   }

   public final void removeUndoListener(@Nonnull ChangeListener<EventArgs> listener) {
      this.undoListeners = ArrayUtil.remove(this.undoListeners, ChangeListener.ListenerChain.of(listener));
   }

   public final void addRedoListener(@Nonnull ChangeListener<EventArgs> listener) {
      this.redoListeners = ArrayUtil.add(this.redoListeners, ChangeListener.ListenerChain.of(listener));
   }

   public final void removeRedoListener(@Nonnull ChangeListener<EventArgs> listener) {
      this.redoListeners = ArrayUtil.remove(this.redoListeners, ChangeListener.ListenerChain.of(listener));
   }

   @Override
   public String toString() {
      // Built from getUndoName and getRedoName, so it shows the fallback texts when nothing can be
      // undone or redone.
      return this.getClass().getSimpleName() + "{ UndoName: " + this.getUndoName() + ", RedoName: " + this.getRedoName() + " }";
   }

   /**
    * Returns its argument unchanged, so each catch that throws unwrap(e) rethrows the same
    * IllegalArgumentException.
    */
   private static IllegalArgumentException unwrap(IllegalArgumentException e) {
      return e;
   }

   /**
    * A group created by beginEdit that records the instant it was created; recordEdit uses that
    * instant for the merge check, so a committed transaction is dated by when it began.
    */
   private static final class TimedEdit extends CompoundUndoUnit {
      private final Instant timestamp = Instant.now();

      public TimedEdit(String label, String key) {
         super(label, key);
      }

      public final @Nonnull Instant getTimestamp() {
         return this.timestamp;
      }
   }

   /**
    * One level of a nested edit scope: it collects edits into its own group and, on commit, passes
    * that group to its parent or, at the top level, to addEdit. committed marks it finished either
    * way, and executed marks that it was cancelled.
    */
   private static class Transaction implements Lifecycle {
      private final UndoManager2 owner;
      private final Transaction parent;
      private final CompoundUndoUnit edit;
      private boolean committed;
      private boolean executed;

      public Transaction(UndoManager2 owner, Transaction parent, CompoundUndoUnit edit) {
         this.owner = owner;
         this.parent = parent;
         this.edit = edit;
      }

      @Override
      public final void onStart() {
         try {
            if (this.committed) {
               throw new UnsupportedOperationException("Edit cannot be canceled anymore.");
            }
         } catch (UnsupportedOperationException e) {
            throw unwrap(e);
         }

         this.executed = true;
         this.edit.invalidate();
         this.markFinished();
         this.owner.endTransaction();
      }

      @Override
      public final void onStop() {
         String flag1 = ControlFlags.getGuardToken();
         try {
            if (this.committed) {
               throw new UnsupportedOperationException("Edit cannot be committed anymore.");
            }
         } catch (UnsupportedOperationException e) {
            throw unwrap(e);
         }

         try {
            // The transaction is ended before addEdit runs; otherwise addEdit would hand the group
            // back to a transaction instead of recording it.
            this.markFinished();
            this.owner.endTransaction();
            // An empty group is dropped when the owner has returned to the parent; otherwise the
            // group goes to the parent, or to addEdit when there is no parent.
            if (this.edit.unitCount() == 0 && this.owner.transaction == this.parent) {
               return;
            }

            if (this.parent != null) {
               this.parent.add(this.edit);
               if (flag1 == null) {
                  return;
               }
            }

            this.owner.addEdit((Keyed)this.edit);
         } catch (UnsupportedOperationException e) {
            throw unwrap(e);
         }
      }

      /**
       * An open transaction collects the edit, and a cancelled one disposes it; a transaction that
       * was committed without cancelling still appends the edit to its group.
       */
      final void add(Keyed c) {
         String flag1 = ControlFlags.getGuardToken();
         try {
            if (!this.committed) {
               this.edit.addUnit(c);
               if (flag1 == null) {
                  return;
               }
            }

            if (this.executed) {
               c.dispose();
               if (flag1 == null) {
                  return;
               }
            }

            this.edit.addUnit(c);
         } catch (UnsupportedOperationException e) {
            throw unwrap(e);
         }
      }

      /**
       * Returns this while unfinished; otherwise it recurses to the parent, giving the nearest
       * unfinished ancestor or null.
       */
      final Transaction pop() {
         try {
            if (!this.committed) {
               return this;
            }

            if (this.parent == null) {
               return null;
            }

            return this.parent.pop();
         } catch (UnsupportedOperationException e) {
            throw unwrap(e);
         }
      }

      private void markFinished() {
         this.committed = true;
      }

      @Override
      public final void dispose() {
         try {
            if (!this.committed) {
               this.onStop();
            }
         } catch (UnsupportedOperationException e) {
            throw unwrap(e);
         }

         this.markFinished();
      }

      private static UnsupportedOperationException unwrap(UnsupportedOperationException e) {
         return e;
      }
   }
}
