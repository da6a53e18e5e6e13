/*
 * Stores the six coefficients of a 2D affine transform as separate double properties and rebuilds
 * a java.awt.geom.AffineTransform from them in convert. One constructor copies the coefficients
 * out of an existing transform, the other starts from the identity, and the setters change single
 * coefficients in between.
 */
package app.paint.wrap.types;

import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.util.Marker;
import app.util.Attributes;

import java.awt.geom.AffineTransform;

@ConverterMarker
@Deprecated
@Marker
@Attributes(deprecated=true, nullable=false, required=true)
public class AffineMatrix extends ValueConverter {

    private double scaleX;
    private double scaleY;
    private double shearX;
    private double shearY;
    private double translateX;
    private double translateY;

    /**
     * Reads all six coefficients from value, so the rebuilt transform maps points the same way;
     * value must not be null.
     */
    public AffineMatrix(AffineTransform value) {
        scaleX=value.getScaleX();
        shearX=value.getShearX();
        shearY=value.getShearY();
        scaleY=value.getScaleY();
        translateX=value.getTranslateX();
        translateY=value.getTranslateY();
    }
    
    /**
     * Identity coefficients: scales of 1, shears and translations of 0, matching the DefaultValue
     * on getScaleX and getScaleY.
     */
    public AffineMatrix() {
        this.scaleX=1.0;
        this.shearX=0.0;
        this.shearY=0.0;
        this.scaleY=1.0;
        this.translateX=0.0;
        this.translateY=0.0;
    }
    
    @Override
    public Object convert(Lookup resolver) {
        // AffineTransform takes m00, m10, m01, m11, m02, m12, which is why shearY comes before
        // shearX. With scaleX 2, shearX 0.5, shearY 0, scaleY 1 and translations 3 and 4, the
        // point (1,2) maps to (2*1+0.5*2+3, 0*1+1*2+4) = (6,6).
        return new AffineTransform(scaleX, shearY, shearX, scaleY, translateX, translateY);
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 1.0)
    public double getScaleX() {
        return scaleX;
    }
    
    public void setScaleX(double scaleX) {
        this.scaleX=scaleX;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE)
    public double getShearX() {
        return shearX;
    }
    
    public void setShearX(double shearX) {
        this.shearX=shearX;
    }
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE)
    public double getShearY() {
        return shearY;
    }
    
    public void setShearY(double shearY) {
        this.shearY=shearY;
    }
    
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 1.0)
    public double getScaleY() {
        return scaleY;
    }
    
    public void setScaleY(double scaleY) {
        this.scaleY=scaleY;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE)
    public double getTranslateX() {
        return translateX;
    }
    
    public void setTranslateX(double translateX) {
        this.translateX=translateX;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE)
    public double getTranslateY() {
        return translateY;
    }
    
    public void setTranslateY(double translateY) {
        this.translateY=translateY;
    }

}
