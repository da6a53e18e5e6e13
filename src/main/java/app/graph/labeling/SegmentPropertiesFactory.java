package app.graph.labeling;

import app.binding.Binding;
import A.A.A.properties.ViewContext;
import app.util.Marker;
import app.binding.PropertyBinding;
import app.binding.GraphElementType;
import app.geometry.SizeD;
import app.graph2.SlotNode;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.WriterProperties;

import java.util.function.Predicate;

/**
 * Builds a DebugFlags value from a Binding or a PropertyBinding; for a PropertyBinding, its view
 * is what the writer predicates are tested against.
 */
@Deprecated
@Marker
public final class SegmentPropertiesFactory implements Validator {
   @Override
   @Marker
   public final boolean accepts( ViewContext context, Object valueType ) {
      return valueType instanceof Binding || valueType instanceof PropertyBinding;
   }

   @Override
	@Marker
	public final ValueConverter createValue( ViewContext context, Object valueType ) {
      boolean wr = Guide.enterBlock();

      LabelTemplate ret = new LabelTemplate();
      Binding wa = valueType instanceof Binding ? (Binding)valueType : null;
      PropertyBinding nt = valueType instanceof PropertyBinding ? ( PropertyBinding )valueType : null;
      Binding or = wa != null ? wa : ( nt != null ? nt.getView() : null );
      boolean disableStyles = context.lookupKey( WriterProperties.disableStyles ).containsAny( GraphElementType.forItem( or ) );
      boolean disableUserTags = context.lookupKey( WriterProperties.disableUserTags ).containsAny( GraphElementType.forItem( or ) );
      boolean disableGeometry = context.lookupKey( WriterProperties.disableGeometry ).containsAny( GraphElementType.forItem( or ) );
      if( !disableStyles ) {
         ret.setStyle( wa != null ? wa.getLayout() : nt.getFallbackRef() );
      }

      if( !disableGeometry ) {
         ret.setLayoutParameter( wa != null ? wa.getStyle() : nt.getValueType() );
      }

      // The name is always written; only layout, appearance, value and size depend on the writer
      // settings.
      ret.setText( wa != null ? wa.getName() : nt.getLabel() );
      if( !disableUserTags ) {
         ret.setTag( wa != null ? wa.getValue() : nt.getValue() );
      }

      SizeD placement = wa != null ? wa.getPlacement() : nt.getHandle();
      // With no size predicate the size is written; a predicate that rejects the binding writes
      // SizeD.EMPTY instead. When wr is true the size also ends up EMPTY.
      Predicate sizePredicate = context.lookupKey( WriterProperties.writeLabelSizePredicate );
      if( sizePredicate == null || sizePredicate.test( wa != null ? wa : nt.getView() ) ) {
         // A new SizeD is built, so the result does not share the placement object.
         ret.setPreferredSize( new SizeD( placement.width, placement.height ) );
         if( wr ) {
            ret.setPreferredSize( SizeD.EMPTY );
         }
      } else {
         ret.setPreferredSize( SizeD.EMPTY );
      }

      if( SlotNode.isDisabled() ) {
         Guide.restoreScope( !wr );
      }

      return ret;
   }
}
