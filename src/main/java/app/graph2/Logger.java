package app.graph2;

/**
 * Debug output of the algorithms: lines go to the standard error stream.
 */
public final class Logger {

  private Logger() {
  }

  public static void log(Object message) {
    System.err.println(message);
  }

  /** Logs message with a level (0 is the most important). */
  public static void log(int level, Object message) {
    // The level comes first in brackets, for example "[2] message".
    System.err.println("[" + level + "] " + message);
  }
}
