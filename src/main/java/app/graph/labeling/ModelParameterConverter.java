package app.graph.labeling;

import app.binding.StripeDefaults;
import app.properties.BOMConverter;
import app.properties.PropertyValidationContext;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import app.util.Marker;

/**
 * Copies the six settings of a StripeDefaults into a new StripeDefaultsValue.
 */
@Deprecated
@Marker
@BOMConverter
public class ModelParameterConverter implements Validator {
   @Override
   @BOMConverter
   public final ValueConverter createValue( PropertyValidationContext context, Object value ) {
      // The cast relies on accepts having been checked first, because accepts admits only
      // StripeDefaults; any other type throws ClassCastException here.
      StripeDefaults sd = (StripeDefaults)value;
      StripeDefaultsValue dv = new StripeDefaultsValue();
      dv.setInsets( sd.getInsets() );
      dv.setSize( sd.getSize() );
      dv.setMinimumSize( sd.getMinimumSize() );
      dv.setLabels( sd.getLabels() );
      dv.setShareStyleInstance( sd.isShareStyleInstance() );
      dv.setStyle( sd.getStyle() );
      return dv;
   }

   @Override
   public final boolean accepts( PropertyValidationContext context, Object valueType ) {
      return valueType instanceof StripeDefaults;
   }
}
