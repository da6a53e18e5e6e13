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
 * Builds a PortLabelDescriptor from either an Endpoint2 or an AbstractOwnedStyle; for a style, its port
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
      boolean entered = Guide.enterBlock();

      PortLabelDescriptor ret = new PortLabelDescriptor();
      Endpoint2 endpoint = valueType instanceof Endpoint2 ? (Endpoint2)valueType : null;
      AbstractOwnedStyle ownedStyle = valueType instanceof AbstractOwnedStyle ? ( AbstractOwnedStyle )valueType : null;
      // The four WriterProperties predicates are tested against this endpoint, so a style is
      // filtered by its port.
      Endpoint2 bindable = endpoint != null ? endpoint : ( ownedStyle != null ? ownedStyle.getPort() : null );
      boolean disableStyles = context.lookupKey( WriterProperties.disableStyles ).containsAny( GraphElementType.forItem( bindable ) );
      boolean disableUserTags = context.lookupKey( WriterProperties.disableUserTags ).containsAny( GraphElementType.forItem( bindable ) );
      boolean disableGeometry = context.lookupKey( WriterProperties.disableGeometry ).containsAny( GraphElementType.forItem( bindable ) );
      boolean disableItems = context.lookupKey( WriterProperties.disableItems ).containsAny( GraphElementType.forItem( bindable ) );
      // When endpoint is null the value must be an AbstractOwnedStyle, which accepts guarantees; the
      // same holds for the lookups further down.
      Overlay lp = (endpoint != null ? endpoint.getLocationParameter() : ownedStyle.getOwnerStyle());
      if( !disableGeometry ) {
         // Identity checks against the shared sentinels NoOpStep.PUBLIC_INSTANCE,
         // OffsetAssigner.DEFAULT and FilterResult.NOT_SET keep placeholder values out of the graph.
         if( lp != NoOpStep.PUBLIC_INSTANCE ) {
            ret.setLocationParameter( lp );
         }
      }

      ShapeHolder style = endpoint != null ? endpoint.getStyle() : ownedStyle.getOwner();
      if( !disableStyles ) {
         if( style != OffsetAssigner.DEFAULT ) {
            ret.setStyle( style );
         }
      }

      Object userTag = endpoint != null ? endpoint.getValue() : ownedStyle.getValue();
      if( !disableUserTags ) {
         if( userTag != FilterResult.NOT_SET ) {
            ret.setTag( userTag );
         }
      }

      // Items are added only while entered is true; with entered false the method returns without adding any
      // item.
      ListEnumerable items = endpoint != null ? endpoint.getItems() : ownedStyle.getPort().getItems();
      if( !disableItems ) {
         Iterator localIterator = items.iterator();
         do {
            if( !localIterator.hasNext() ) {
               return ret;
            }
            Binding item = ( Binding )localIterator.next();
            if( !entered ) {
               return ret;
            }

            ret.getLabels().add( item );
         } while( entered );
         SlotNode.setEnabled( SlotNode.isDisabled() );
      }

      return ret;
   }
}
