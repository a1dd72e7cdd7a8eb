/**
 * Exposes Display's debug flag as a constant for the rest of the program.
 */
public final class Config {
  public static final boolean debugEnabled = Display.debugFlag;
}
