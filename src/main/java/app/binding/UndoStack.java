package app.binding;

import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.ListEnumerable;
import app.util.QueryIterable;

import java.util.ArrayList;

import app.util.Errors;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds a list of {@link PropertyBinding}s and applies them in reverse order of addition.
 */
public abstract class UndoStack
{
  /**
   * Bindings are kept in the order they were added and applied newest first.
   */
  private ArrayList<PropertyBinding> stack = new ArrayList<>();

  @Nonnull
  public abstract PropertyBinding createAction( @Nonnull String key, @Nonnull Appearance stripe, @Nonnull NodeView layout, @Nonnull SizeD offset, @Nullable Object modifier );

  final void addAction( String key, @Nonnull Appearance stripe, @Nonnull NodeView layout, @Nonnull SizeD offset, Object modifier )
  {
    push( new PropertyBinding( this, key, stripe, layout, offset, modifier ) );
  }

  final void push( PropertyBinding modifier )
  {
    // The binding is re-owned by this stack even when it was created by another.
    modifier.setOwner( this );
    if (this.stack == null) this.stack = new ArrayList<>();
    stack.add( modifier );
  }

  public abstract void apply( @Nonnull PropertyBinding modifier );

  /**
   * Removes the binding at the index and returns it. An out-of-range index throws from the list.
   */
  final PropertyBinding removeAt( int index )
  {
    PropertyBinding  result      = stack.get( index );
    stack.remove( index );
    return result;
  }

  /**
   * Adds a label state and returns it: createAction of the states that keep their labels here.
   */
  @Nonnull
  final PropertyBinding addAndGet( String key, @Nonnull Appearance stripe, @Nonnull NodeView layout, @Nonnull SizeD offset, Object modifier )
  {
    addAction( key, stripe, layout, offset, modifier );
    return stack.get( stack.size() - 1 );
  }

  /**
   * Removes the label state: apply of the states that keep their labels here. The state is named
   * in the error when it does not hold the label.
   */
  final void removeAction( @Nonnull PropertyBinding modifier, @Nonnull String state )
  {
    int index = stack.indexOf( modifier );
    if (index < 0) throw Errors.invalidArgument( "The label state is not contained in this " + state + ".", "label" );
    removeAt( index );
  }

  @Nonnull
  public ListEnumerable<PropertyBinding> actions()
  {
    return new UndoStackView( this );
  }

  public void applyAll()
  {
    if (stack == null) return;
    // Newest binding first, so with three bindings apply runs on index 2, then 1, then 0.
    for (int i = stack.size() - 1; i >= 0; i--) {
      apply( stack.get( i ) );
    }
  }

  /**
   * A live view over the owner's list: it reflects later pushes and removals and holds no copy.
   */
  private static final class UndoStackView implements ListEnumerable<PropertyBinding>, QueryIterable<PropertyBinding>
  {
    private UndoStack stackOwner;

    public UndoStackView( UndoStack stackOwner )
    {
      this.stackOwner = stackOwner;
    }

    /**
     * Returns an enumerator over the bindings, or the empty enumerator when there are none.
     */
    @Override
    public final Cursor2<PropertyBinding> iterator2()
    {
      return (stackOwner.stack != null && stackOwner.stack.size() != 0) ? CollectionUtils.cursorOf( stackOwner.stack ) : Cursor2.EMPTY;
    }

    @Override
    public final int size()
    {
      return stackOwner.stack == null ? 0 : stackOwner.stack.size();
    }

    @Override
    public final PropertyBinding getAt( int i )
    {
      if (stackOwner.stack == null) throw new IndexOutOfBoundsException();
      return stackOwner.stack.get( i );
    }
  }
}
