/*
 * Declares an annotation carrying eight boolean flags for types, fields, methods, annotation
 * types, constructors and parameters; only required defaults to true.
 */
package app.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Annotates a declaration with a set of boolean flags.
 */
@Target(value = { ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.ANNOTATION_TYPE, ElementType.CONSTRUCTOR, ElementType.PARAMETER })
public @interface Attributes
{
    // Without a @Retention, class retention applies, so reflection cannot read these flags at run
    // time.
    public boolean nullable() default false;
    public boolean required() default true;
    public boolean deprecated() default false;
    public boolean cascade() default false;
    public boolean inherited() default false;
    public boolean retained() default false;
    public boolean strict() default false;
    public boolean exposed() default false;
}
