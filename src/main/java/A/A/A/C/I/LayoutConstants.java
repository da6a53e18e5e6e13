/*
 * Holds one package-wide tolerance constant, EPSILON = 0.01, in a class whose private constructor
 * prevents instances.
 */
package A.A.A.C.I;

final class LayoutConstants {
  //~ Constructors -------------------------------------------------------------------------

  private LayoutConstants() {
    // ensure not instantiable
  }

  //~ Static fields/initializers -----------------------------------------------------------

  public static final double EPSILON = 0.01;
}
