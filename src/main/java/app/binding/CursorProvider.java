/*
 * Lookup bound to one GraphNode that answers four input-related types itself and passes every
 * other type to the context lookup.
 */
package app.binding;

import app.geometry.Interactive;
import app.view.input.Constraint;
import app.view.input.Handle;
import app.view.input.InputFilter;
import app.view.input.Policies;
import app.view.input.SelectionPolicy;

import java.awt.Cursor;

class CursorProvider extends LookupHolder<GraphNode> {
  public CursorProvider()
  {

    this(null);
  }

  public CursorProvider(GraphNode item)
  {

    super(GraphNode.class, item);
  }

  public final GraphNode getItem()
  {

    return this.value;
  }

  public final void setItem(GraphNode value)
  {

    this.setValue(value);
  }

  @Override
  protected Object resolve(GraphNode context, Class type, Lookup selfLookup, Lookup contextLookup)
  {

    if ((type == Handle.class)) {
      // A handle exists only when the node's own lookup yields an Interactive. It uses a hand
      // cursor, the default constraint and the node.
      Interactive interactive = selfLookup.lookup(Interactive.class);
      return interactive != null ? new BendHandleMode(interactive, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), Constraint.DEFAULT, context) : null;
    }
   else if ((type == ValueMapper.class)) {
      return PositionAdapter.INSTANCE;
    }
    else if ((type == SelectionPolicy.class)) {
      return Policies.INSTANCE;
    }
    else if ((type == InputFilter.class)) {
      // The filter is rebuilt on every request from the node's current location, so it follows the
      // node when it moves.
      return InputFilter.zoneFilter(context.getLocation());
    }

    return contextLookup.lookup(type);
  }
}
