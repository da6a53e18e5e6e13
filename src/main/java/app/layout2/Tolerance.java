package app.layout2;

/**
 * Holds numeric constants and has no instances.
 */
final class Tolerance
{
   // lower bound for distances in force computations
   public static final double EPSILON = 1e-3;

   private Tolerance()
   {
   }
}
