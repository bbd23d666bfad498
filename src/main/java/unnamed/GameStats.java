/*
 * Plain holder for a chosen car class, car and color, each an int starting at 0 with a getter and
 * a setter.
 */
package unnamed;

public final class GameStats
{

  private int carClass = 0;
  private int car = 0;
  private int color = 0;

  public GameStats() {}

  public final int getCar()
  {
    return car;
  }

  public final void setCar(int car)
  {
    this.car = car;
  }

  public final int getCarClass()
  {
    return carClass;
  }

  public final void setCarClass(int carClass)
  {
    this.carClass = carClass;
  }

  public final int getColor()
  {
    return color;
  }

  public final void setColor(int color)
  {
    this.color = color;
  }
}
