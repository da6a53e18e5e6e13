package app.binding;

import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.graph.style.node.TableOptions;

/**
 * Adjusts the values a stripe and its labels are copied with: each method returns the value to use
 * for the copy in place of the given one.
 */
public interface Transformer
{
  /**
   * Returning the given value unchanged keeps that value for the copy.
   */
  Object applyModifier( Object modifier, LabelNode context );

  TableOptions applyOffset( TableOptions offset, LabelNode context );

  Appearance applyStyle( Appearance style, Binding context );

  NodeView applyLayout( NodeView layout, Binding context );

  Object applyValue( Object value, Binding context );
}
