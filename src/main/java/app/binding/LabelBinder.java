package app.binding;

import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;

import javax.annotation.Nonnull;

/**
 * Creates and changes the labels of one stripe; a stripe hands it out through its lookup.
 */
public interface LabelBinder
{
  /**
   * Only preferredSize is marked non-null; layoutParameter, style, text and tag carry no such
   * mark.
   */
  @Nonnull
  Binding createLabel( Appearance layoutParameter, NodeView style, String text, @Nonnull SizeD preferredSize, Object tag );

  void bindLabel( Binding label );

  void unbindLabel( Binding label );

  void setPreferredSize( Binding label, @Nonnull SizeD size );

  void setText( Binding label, String text );

  void setModelParameter( Binding label, Appearance layoutParameter );

  void setStyle( Binding label, NodeView style );

  void setTag( Binding label, Object tag );
}
