/*
 * Holds two mutable static values: timeout, set to 3000, and interval, set to 300.
 */
package unnamed;

public final class GameConstants
{

  public static int timeout = 3 * 1000;
  public static int interval = 300;

  private GameConstants()
  {

  }

}
