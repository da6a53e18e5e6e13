package app.properties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import A.A.A.properties.AccessMode;

/**
 * Configures how a type or a property is serialized to GraphML: its XML name and namespace,
 * how it is accessed, and the converter and validator that handle its values.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface Binding {

  /** The XML name; empty means the name of the type or member. */
  String name() default "";

  /** The XML namespace of a type; empty means the default namespace. */
  String namespace() default "";

  /** How the property or the type's properties are written. */
  AccessMode access() default AccessMode.AUTO;

  /** A ValueConverter2 class that converts the values; any other class is ignored. */
  Class converter() default Object.class;

  /** A Validator class that handles the values; any other class is ignored. */
  Class mapper() default Object.class;

  /** The argument types of a type's creation; a single Object.class means none in particular. */
  Class[] types() default {Object.class};

  /** The name of the property of a type that holds its content. */
  String contentProperty() default "";
}
