/*
 * Converts AffineTransform values to and from six comma-separated matrix entries, written by
 * serialize in the order deserialize reads them, so output parses back to the same matrix.
 */
package A.A.A.properties;

import java.awt.geom.AffineTransform;

import app.util.Marker;

/**
 * A value converter that supports parsing a Java affine transform value
 * from a string value. This format looks as follows:
 *
 * <code>scaleX,shearY,shearX,scaleY,translateX,translateY</code>
 */

@Deprecated @Marker @ConverterMarker
public class AffineTransformConverter extends ValueConverter2 {

    @Override
    public boolean acceptsString(String mappedType, ConversionContext context)
    {
        // Claims every mapped type name, whatever its value.
        return true;
    }

    @Override
    public boolean accepts(Object value, ConversionContext context)
    {
        return value instanceof AffineTransform;
    }

    @Override
    public Object deserialize(String value, ConversionContext context)
    {
        String[] parts = value.split(",");

        // Any other count, such as "1,2", yields the identity transform; with six parts,
        // "2,0,0,2,10,5" gives a scale of 2 and a translation of (10, 5).
        if (parts.length == 6)
        {
            //
            //  Parse and unpack individual parts
            //
            return new AffineTransform(
                toDouble(" " + parts[0]),
                toDouble(parts[1]),

                toDouble(parts[2]),
                toDouble(parts[3]),

                toDouble(parts[4]),
                toDouble(parts[5]));
        }


        //
        // Standard identity
        return new AffineTransform();
    }

    @Override
    public String serialize(Object object, ConversionContext context)
    {
        // A value that is not an AffineTransform fails this cast with ClassCastException.
        AffineTransform tx = (AffineTransform) object;

        //
        //  @see #parse
        return tx.getScaleX() + "," + tx.getShearY() + "," +

            tx.getShearX() + "," + tx.getScaleY() + "," +

            tx.getTranslateX() + "," + tx.getTranslateY();
    }

    /**
     * @see #parse
     */
    private static double toDouble(String value)
    {
        // The parser ignores surrounding whitespace; non-numeric text throws
        // NumberFormatException.
        return Double.parseDouble(value);
    }
}
