package A.A.A.properties;

// creates a new conversion context.
interface SerializerFactory {
  /**
   * Returns a new context on each call, used to serialize default values.
   */
  ConversionContext create();
}
