package app.graph.labeling;

import app.binding.Binding;
import A.A.A.properties.ViewContext;
import app.util.Marker;
import app.binding.AbstractOwnedStyle;
import app.binding.Endpoint2;
import app.binding.GraphElementType;
import app.diagram.ports.location.Overlay;
import app.graph.style.node.ShapeHolder;
import app.graph2.SlotNode;
import A.A.A.properties.FilterResult;
import A.A.A.properties.NoOpStep;
import A.A.A.properties.OffsetAssigner;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.WriterProperties;
import app.util.ListEnumerable;

import java.util.Iterator;

/**
 * Builds a Graph value from either an Endpoint2 or an AbstractOwnedStyle; for a style, its port
 * takes the place of the endpoint.
 */
@Deprecated
@Marker
public final class PathPropertiesFactory implements Validator {
   @Override
   @Marker
   public final boolean accepts( ViewContext context, Object valueType ) {
      return valueType instanceof Endpoint2 || valueType instanceof AbstractOwnedStyle;
   }

   @Override
	@Marker
	public final ValueConverter createValue( ViewContext context, Object valueType ) {
      // This result is read once and later decides whether any items are copied.
      boolean wr = Guide.enterBlock();

      PortLabelDescriptor ret = new PortLabelDescriptor();
      Endpoint2 va = valueType instanceof Endpoint2 ? (Endpoint2)valueType : null;
      AbstractOwnedStyle ns = valueType instanceof AbstractOwnedStyle ? ( AbstractOwnedStyle )valueType : null;
      // The four WriterProperties predicates are tested against this endpoint, so a style is
      // filtered by its port.
      Endpoint2 bindable = va != null ? va : ( ns != null ? ns.getPort() : null );
      boolean disableStyles = context.lookupKey( WriterProperties.disableStyles ).containsAny( GraphElementType.forItem( bindable ) );
      boolean disableUserTags = context.lookupKey( WriterProperties.disableUserTags ).containsAny( GraphElementType.forItem( bindable ) );
      boolean disableGeometry = context.lookupKey( WriterProperties.disableGeometry ).containsAny( GraphElementType.forItem( bindable ) );
      boolean disableItems = context.lookupKey( WriterProperties.disableItems ).containsAny( GraphElementType.forItem( bindable ) );
      // When va is null the value must be an AbstractOwnedStyle, which accepts guarantees; the
      // same holds for the lookups further down.
      Overlay lp = (va != null ? va.getLocationParameter() : ns.getOwnerStyle());
      if( !disableGeometry ) {
         // Identity checks against the shared sentinels NoOpStep.PUBLIC_INSTANCE,
         // OffsetAssigner.DEFAULT and FilterResult.NOT_SET keep placeholder values out of the graph.
         if( lp != NoOpStep.PUBLIC_INSTANCE ) {
            ret.setLocationParameter( lp );
         }
      }

      ShapeHolder style = va != null ? va.getStyle() : ns.getOwner();
      if( !disableStyles ) {
         if( style != OffsetAssigner.DEFAULT ) {
            ret.setStyle( style );
         }
      }

      Object userTag = va != null ? va.getValue() : ns.getValue();
      if( !disableUserTags ) {
         if( userTag != FilterResult.NOT_SET ) {
            ret.setTag( userTag );
         }
      }

      // Items are added only while wr is true; with wr false the method returns without adding any
      // item.
      ListEnumerable items = va != null ? va.getItems() : ns.getPort().getItems();
      if( !disableItems ) {
         Iterator localIterator = items.iterator();
         do {
            if( !localIterator.hasNext() ) {
               return ret;
            }
            Binding item = ( Binding )localIterator.next();
            if( !wr ) {
               return ret;
            }

            ret.getLabels().add( item );
         } while( wr );
         SlotNode.setEnabled( SlotNode.isDisabled() );
      }

      return ret;
   }
}
