/*
 * Converts between text and scalar values of one target type that is fixed at construction.
 * deserialize first maps the literals NaN, -Infinity and Infinity to their special values when the
 * target is Double, boxed or primitive, or boxed Float. It then falls through to a parse chosen by
 * the target type. serialize turns values back into text and writes booleans as True or False.
 * accepts admits strings and non-null values whose class ClassNames.isSimpleType reports as
 * simple, while acceptsString admits any text.
 */
package A.A.A.properties;

import java.lang.reflect.Type;

import app.util.Marker;
import app.util.ClassNames;

@Deprecated
@Marker
@ConverterMarker
public class ScalarValueConverter extends ValueConverter2 {
   /**
    * The class that deserialize produces. For each supported type, both the boxed and the
    * primitive class are checked.
    */
   private final Class targetType;
   private final BeanIntrospector context;

   public ScalarValueConverter(Class targetType, BeanIntrospector context) {
      this.targetType = targetType;
      this.context = context;
   }

   @Override
   public boolean acceptsString(String value, ConversionContext context) {
      // Any text is accepted here. Unparsable text only fails later, inside deserialize.
      return true;
   }

   @Override
   public boolean accepts(Object value, ConversionContext context) {
      if(value == null) {
         // A null value is always refused.
         return false;
      } else {
         Class type = value.getClass();
         return ClassNames.isSimpleType(type) || type == String.class;
      }
   }

   @Override
   public Object deserialize(String value, ConversionContext context) {
      if(this.targetType == Double.TYPE || this.targetType == Double.class) {
         if(value != null) {
            byte special = -1;
            String text = value;
            // The hash code narrows the choice and equals confirms the match. Together they pick
            // out exactly the three special literals; any other text leaves special at -1.
            switch(text.hashCode()) {
            case 78043:
               if(text.equals("NaN")) {
                  special = 0;
               }
               break;
            case 506745205:
               if(text.equals("-Infinity")) {
                  special = 1;
               }
               break;
            case 237817416:
               if(text.equals("Infinity")) {
                  special = 2;
               }
            }

            // When special is -1, no case returns, and control continues to the general parse
            // below. For example, "1.5" reaches Double.parseDouble.
            switch(special) {
            case 0:
               return Double.valueOf(Double.NaN);
            case 1:
               return Double.valueOf(Double.NEGATIVE_INFINITY);
            case 2:
               return Double.valueOf(Double.POSITIVE_INFINITY);
            }
         }
      } else if(this.targetType == Float.class && value != null) {
         byte special = -1;
         String text = value;
         switch(text.hashCode()) {
         case 78043:
            if(text.equals("NaN")) {
               special = 0;
            }
            break;
         case 506745205:
            if(text.equals("-Infinity")) {
               special = 1;
            }
            break;
         case 237817416:
            if(text.equals("Infinity")) {
               special = 2;
            }
         }

         switch(special) {
         case 0:
            return Float.valueOf(Float.NaN);
         case 1:
            return Float.valueOf(Float.NEGATIVE_INFINITY);
         case 2:
            return Float.valueOf(Float.POSITIVE_INFINITY);
         }
      }

      // no special floating point literal: convert by target type
      if(this.targetType == value.getClass()) {
         return value;
      } else if(this.targetType != Double.class && this.targetType != Double.TYPE) {
         if(this.targetType != Float.class && this.targetType != Float.TYPE) {
            if(this.targetType != Integer.class && this.targetType != Integer.TYPE) {
               if(this.targetType != Byte.class && this.targetType != Byte.TYPE) {
                  if(this.targetType != Long.class && this.targetType != Long.TYPE) {
                     if(this.targetType != Short.class && this.targetType != Short.TYPE) {
                        if(this.targetType != Boolean.class && this.targetType != Boolean.TYPE) {
                           if(this.targetType != Character.class && this.targetType != Character.TYPE) {
                              if(this.targetType == String.class) {
                                 return value.toString();
                              } else {
                                 throw new UnsupportedOperationException();
                              }
                           } else {
                              // Only the first character is kept. For example, "abc" becomes 'a'.
                              return Character.valueOf(value.toString().charAt(0));
                           }
                        } else {
                           // Comparison ignores case, so "True" and "TRUE" give true. Any other
                           // text, such as "yes", gives false.
                           return Boolean.valueOf(value.toString().equalsIgnoreCase("true"));
                        }
                     } else {
                        // The numeric parse methods throw NumberFormatException for text that is
                        // not a valid number in the target type's range. For example, "300" fails
                        // for Byte.
                        return Short.parseShort(value);
                     }
                  } else {
                     return Long.parseLong(value);
                  }
               } else {
                  return Byte.parseByte(value);
               }
            } else {
               return Integer.parseInt(value);
            }
         } else {
            return Float.parseFloat(value);
         }
      } else {
         return Double.parseDouble(value);
      }
   }

   @Override
   public String serialize(Object value, ConversionContext context) {
      // Booleans are written capitalized. Because deserialize compares without case, "True" reads
      // back as true. Strings are returned as they are, and other values use toString.
      return value instanceof Boolean?(((Boolean)value).booleanValue()?"True":"False"):(value instanceof String?(String)value:value.toString());
   }
}
