package app.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Tells the obfuscation of the library whether to leave a declaration, and with applyToMembers its
 * members, as they are, and whether to strip this annotation afterwards.
 */
@Target(value = { ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface Obfuscation
{
    // Without @Retention the annotation stays in class files but is not visible through reflection
    // at run time.
    public boolean exclude() default true;
    public boolean strip() default true;
    public boolean applyToMembers() default true;
}
