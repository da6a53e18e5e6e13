/*
 * Converts arrays of one fixed element type to comma separated text and back, handing each element
 * to the converter that resolveType finds for that type. serialize converts each element, escapes
 * backslashes and commas in its text and joins the parts. deserialize splits on unescaped commas,
 * unescapes each part and converts it. It then builds a typed object array, or a primitive array
 * through toPrimitiveArray. The escaping in escape and the split rule in deserialize have to
 * agree, or element text holding commas or backslashes will not come back unchanged.
 */
package A.A.A.properties;

import java.lang.reflect.Array;
import java.util.ArrayList;

import javax.annotation.Nonnull;

import app.util.Marker;
import app.util.DefaultValues;
import app.util.Strings;

/**
 * Serializes array values into text or deserializes array instances from text.
 * The format is comma separated values.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Deprecated
@Marker
@ConverterMarker
public class ArraySerializer<T> extends ValueConverter2 {

    /**
     * Initializes a new ArraySerializer.
     * @param elementType Type of the array element that are serialized/deserialized.
     */
    public ArraySerializer(Class<T> elementType)
    {
        this.elementType = elementType;
    }

    // Fixed to ',' by defaultSeparator; escape, unescape and the split in deserialize all use this
    // same character.
    private static final char separator=defaultSeparator();

    // The component type that accepts requires exactly; it also decides whether deserialize builds
    // a primitive or an object array.
    private final Class<T> elementType;


    /**
     * @see ValueConverter2#accepts(Object, ConversionContext)
     */
    @Override
    public boolean accepts(Object value, ConversionContext namespaceContext)
    {

        if (value == null)
        {
            return false;
        }
        if (value.getClass().isArray())
        {

            Class arrayElementType = value.getClass().getComponentType();
            // Identity comparison, so an Integer[] is rejected by a serializer for int and the
            // other way round, and an array of a subclass is rejected too.
            if(arrayElementType != elementType)
            {
                return false;
            }

            // Primitive and enum element types are accepted without looking for a converter; any
            // other element type needs a non-null converter from resolveType.
            if(arrayElementType.isPrimitive())
            {
                return true;
            }

            if(arrayElementType.isEnum())
            {
                return true;
            } else {
                ValueConverter2 serializer = resolveType(this.elementType,namespaceContext);
                return serializer!=null;
            }

        } else {
            return false;
        }
    }

    /**
     * @see ValueConverter2#serialize(Object, ConversionContext)
     */
    @Override
    public String serialize(Object obj, ConversionContext namespaceContext)
    {
        // Array.getLength works for primitive and object arrays alike, so obj only has to be some
        // array.
        int count = Array.getLength(obj);
        if(count==0)
        {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++)
        {

            T element = (T) Array.get(obj,i);
            String raw = "";
            raw = this.serializeElement(element,namespaceContext);
            // Every element, the last one included, is followed by a separator, so the final
            // character is cut off below. Example: elements a,b and c give a\,b, then a\,b,c, and
            // finally a\,b,c.
            builder.append(ArraySerializer.escape(raw,separator)).append(separator);
        }



        if(builder.length()<1)
        {
            throw new IllegalArgumentException("Empty string result from ArrayValueSerializer when writing non empty array "+ obj);
        }

        return Strings.substring(builder.toString(),0,builder.length()-1);

    }

    /**
     * @see ValueConverter2#deserialize(String, ConversionContext)
     */
    @Override
    public Object deserialize(@Nonnull String value, ConversionContext namespaceContext)
    {
       
        char separator = ArraySerializer.separator;

        int length = value.length();
        int start = 0;

        // escape marks that the current position follows at least one backslash, and escapeIndex
        // is where that run of backslashes began, so i - escapeIndex is the run length once a
        // non-backslash character is reached.
        boolean escape = false;
        int escapeIndex = -1;
        ArrayList list = new ArrayList();

        for (int i = 0; i < length; i++)
        {
            char ch = value.charAt(i);

            if ((ch == '\\' ))
            {

                // Only the first backslash of a run records its position; later backslashes just
                // extend the run.
                if (!escape)
                {
                    escape = true;
                    escapeIndex = i;
                }
                continue;
            }

            // a separator after an odd run of backslashes is escaped
            if ((ch == separator) && (!escape || (i - escapeIndex) % 2 == 0))
            {
                // For the text a\\,b the run starts at index 1 and the comma sits at 3; 3 - 1 = 2
                // is even, so it splits into a\\ (unescaped to a\) and b. For a\,b the difference
                // is 1, so no split happens there.
                T item = deserializeElement(unescape(Strings.substring(value,start,i - start), separator),namespaceContext);
                list.add(item);
                start = i + 1;
            }
            // Any non-backslash character ends the current run, so each later comma is judged only
            // by the backslashes directly before it.
            escape = false;
        }

        // The text after the last separator becomes the final element. A trailing separator adds
        // an empty element, and empty input yields an empty array.
        if (length > 0)
        {
            T item = deserializeElement(unescape(Strings.substring(value,start,length - start), separator),namespaceContext);
            list.add(item);

        }
        if (elementType.isPrimitive())
        {
            return toPrimitiveArray(list);
        } else {

            // Array.newInstance gives the result the runtime component type elementType, so the
            // returned array passes the exact type check in accepts.
            return list.toArray((Object[]) Array.newInstance(elementType,list.size()));
        }
    }

    // Unboxes each deserialized element into a new array of the matching primitive type; each
    // branch's cast requires that the element converter returned the wrapper class for
    // elementType, otherwise a ClassCastException is thrown.
    private Object toPrimitiveArray(ArrayList<T> list)
    {
        if (elementType==float.class)
        {
            float[] result = new float[list.size()];
           int index = 0;
           for (T item : list)
           {
                result[index++] = (Float)item;
            }
            return result;
        } else if (elementType==double.class)
        {
            double[] result = new double[list.size()];
           int index = 0;
           for (T item : list )
           {
                result[index++] = (Double)item;
            }
            return result;

       }
        else if (elementType==byte.class) {

            byte[] result = new byte[list.size()];
            int index = 0;
           for (T item: list )
           {
                result[index++] = (Byte)item;
            }
            return result;

       }
        else if (elementType==short.class)
        {
            short[] result = new short[list.size()];
           int index = 0;
            for (T item : list)
            {
                result[index++] = (Short)item;
            }
            return result;


       } else if (elementType==int.class)
        {

            int[] result = new int[list.size()];
                int index = 0;
                for (T item : list)
                {
                    result[index++] = (Integer)item;
                }
                return result;


           } else if (elementType==long.class)
        {
            long[] result = new long[list.size()];
            int index = 0;
            for (T item : list)
            {
                result[index++] = (Long)item;
            }
            return result;

           } else   if (elementType==boolean.class)
        {

            boolean[] result = new boolean[list.size()];
            int index = 0;
            for (T item : list)
            {
                result[index++] = (Boolean)item;
            }

            return result;
           }
        else if (elementType==char.class)
        {

            char[] result = new char[list.size()];
            int index = 0;
            for (T item : list)
            {
                result[index++] = (Character)item;
            }

            return result;
        }

        // The eight branches cover every primitive type except void, so a void element type ends
        // up here.
        throw new RuntimeException("Method can only be used to convert primitive arrays");
    }


    @Override
    public boolean acceptsString(String text, ConversionContext namespaceContext)
    {
       // Any text is accepted here; an element whose text its converter rejects falls back to a
       // default value in deserializeElement.
       return true;
    }


    private static char defaultSeparator(){
        return  ',';
    }

    @Nonnull
    private static String escape(@Nonnull String value, char separator)
    {
        if((value.indexOf(separator) >= 0) || (value.indexOf("\\") >= 0))
        {


            // Backslashes are doubled before separators are prefixed, because the reverse order
            // would also double the backslash just put in front of each separator. Example: a\b,c
            // becomes a\\b\,c.
            return value.replace("\\", "\\\\").replace("" + separator, "\\"+separator);
        } else{
            return value;
        }
    }

    @Nonnull
    private static String unescape(@Nonnull String value, char separator)
    {
        if(value.indexOf("\\")>=0){
            // Turns \, back into , and then \\ into \, undoing the escaping for one part after the
            // split.
            return value.replace("\\" +separator,""+separator).replace("\\\\", "\\");
        } else {
            return value;
        }
    }

    protected T deserializeElement(@Nonnull String input, @Nonnull ConversionContext namespaceContext)
    {
        // The converter is looked up again for every element; if none is found or it rejects the
        // text, DefaultValues.defaultValue(elementType) is returned instead of failing.
        ValueConverter2 serializer = resolveType(elementType,namespaceContext);

        if (serializer != null && serializer.acceptsString(input,namespaceContext))
        {
            Object value = serializer.deserialize(input,namespaceContext);
            return (T) value;
        }

        return DefaultValues.defaultValue(elementType);
    }

    protected String serializeElement(@Nonnull T input, @Nonnull ConversionContext namespaceContext)

    {
        ValueConverter2 serializer = resolveType(elementType,namespaceContext);
        // toString is kept as the result when no converter is found or the converter does not
        // accept the element.
        String result = input.toString();

        if(serializer!=null && serializer.accepts(input,namespaceContext))
        {
            result = serializer.serialize(input,namespaceContext);
        }

        return result;
    }
}
