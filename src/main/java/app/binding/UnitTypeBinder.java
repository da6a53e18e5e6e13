/*
 * Supplies objects for a LabelNode on request: resolve answers three service classes itself and
 * hands every other class to the self resolver.
 */
package app.binding;

import app.view.input.FigureHandle;
import app.view.input.LabelNodePolicyFactory;
import app.view.input.PolicyFactory;
import app.view.input.StripeEditor;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.graph.style.node.TableOptions;

/**
 * Lookup holder for {@link LabelNode} that supplies its default transformer, handle and policy factory.
 */
class UnitTypeBinder extends LookupHolder<LabelNode>
{
  /**
   * Transformer whose every method returns its first argument unchanged and ignores the context,
   * so by default nothing is rewritten.
   */
  static private final class IdentityMapper implements Transformer
  {
    @Override
    public final Object applyModifier( Object modifier, LabelNode context )
    {
      return modifier;
    }

    @Override
    public final TableOptions applyOffset( TableOptions offset, LabelNode context )
    {
      return offset;
    }

    @Override
    public final Appearance applyStyle( Appearance style, Binding context )
    {
      return style;
    }

    @Override
    public final NodeView applyLayout( NodeView layout, Binding context )
    {
      return layout;
    }

    @Override
    public final Object applyValue( Object value, Binding context )
    {
      return value;
    }
  }

  public UnitTypeBinder()
  {
    super( LabelNode.class );
  }

  public UnitTypeBinder( LabelNode instance )
  {
    super( LabelNode.class, instance );
  }

  @Override
  protected Object resolve( LabelNode context, Class forClass, Lookup rootResolver, Lookup selfResolver )
  {
    // Classes are compared by identity, so only exact Transformer, FigureHandle or PolicyFactory
    // requests are answered here; each match builds a new object per call, and the handle and
    // factory are tied to the given context.
    if (forClass == Transformer.class) return new IdentityMapper();
    if (forClass == FigureHandle.class) return new StripeEditor( context );
    if (forClass == PolicyFactory.class) return new LabelNodePolicyFactory( context );
    return selfResolver.lookup( forClass );
  }
}
