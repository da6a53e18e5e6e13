/*
 * Turns a Binding or a PropertyBinding into a LabelTemplate for writing. accepts tells the caller
 * which values qualify, and createValue copies style, layout parameter, text, tag and preferred
 * size from whichever of the two was given. The writer settings in the ViewContext can switch off
 * styles, user tags and geometry for the binding's element type. A size predicate decides whether
 * the real size is written.
 */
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
 * Builds a LabelTemplate from a Binding or a PropertyBinding; for a PropertyBinding, its view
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
      boolean entered = Guide.enterBlock();

      LabelTemplate ret = new LabelTemplate();
      // createValue relies on accepts having passed: for any other value both label and
      // propertyBinding are null, and the first propertyBinding call dereferences null.
      Binding label = valueType instanceof Binding ? (Binding)valueType : null;
      PropertyBinding propertyBinding = valueType instanceof PropertyBinding ? ( PropertyBinding )valueType : null;
      Binding item = label != null ? label : ( propertyBinding != null ? propertyBinding.getView() : null );
      boolean disableStyles = context.lookupKey( WriterProperties.disableStyles ).containsAny( GraphElementType.forItem( item ) );
      boolean disableUserTags = context.lookupKey( WriterProperties.disableUserTags ).containsAny( GraphElementType.forItem( item ) );
      boolean disableGeometry = context.lookupKey( WriterProperties.disableGeometry ).containsAny( GraphElementType.forItem( item ) );
      if( !disableStyles ) {
         ret.setStyle( label != null ? label.getStyle() : propertyBinding.getFallbackRef() );
      }

      if( !disableGeometry ) {
         ret.setLayoutParameter( label != null ? label.getLayoutParameter() : propertyBinding.getValueType() );
      }

      // Text is the one property with no disable switch, so it is written in every case.
      ret.setText( label != null ? label.getName() : propertyBinding.getLabel() );
      if( !disableUserTags ) {
         ret.setTag( label != null ? label.getValue() : propertyBinding.getValue() );
      }

      SizeD placement = label != null ? label.getPreferredSize() : propertyBinding.getHandle();
      // With no size predicate the size is written; a predicate that rejects the binding writes
      // SizeD.EMPTY instead. When entered is true the size also ends up EMPTY.
      Predicate sizePredicate = context.lookupKey( WriterProperties.writeLabelSizePredicate );
      if( sizePredicate == null || sizePredicate.test( label != null ? label : propertyBinding.getView() ) ) {
         // A new SizeD is built from the width and height, so the template does not hold the
         // source's size instance.
         ret.setPreferredSize( new SizeD( placement.width, placement.height ) );
         if( entered ) {
            ret.setPreferredSize( SizeD.EMPTY );
         }
      } else {
         ret.setPreferredSize( SizeD.EMPTY );
      }

      if( SlotNode.isDisabled() ) {
         Guide.restoreScope( !entered );
      }

      return ret;
   }
}
