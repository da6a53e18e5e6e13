/*
 * Copies the six properties of an app.binding.StripeDefaults into a new
 * app.graph.labeling.StripeDefaults; the fully qualified name tells the two same-named classes
 * apart.
 */
package app.graph.labeling;

import A.A.A.properties.ViewContext;
import app.util.Marker;
import app.binding.StripeDefaults;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;

@Deprecated
@Marker
public class ModelParameterConverter implements Validator {
   @Override
   @Marker
   public final ValueConverter createValue( ViewContext context, Object value ) {
      // The cast assumes accepts returned true for this value; a value of any other type throws
      // ClassCastException here.
      StripeDefaults sd = (StripeDefaults)value;
      app.graph.labeling.StripeDefaults dv = new app.graph.labeling.StripeDefaults();
      dv.setInsets( sd.getInsets() );
      dv.setSize( sd.getSize() );
      dv.setMinimumSize( sd.getMinimumSize() );
      dv.setLabels( sd.getLabels() );
      dv.setShareStyleInstance( sd.isShareStyleInstance() );
      dv.setStyle( sd.getStyle() );
      return dv;
   }

   @Override
   public final boolean accepts( ViewContext context, Object valueType ) {
      return valueType instanceof StripeDefaults;
   }
}
