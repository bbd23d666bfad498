/*
 * Mutable holder for two ints, both starting at 0, read and written through getters and setters.
 */
package unnamed;

public final class IntPair
{

  private int first;
  private int second;

  public final int getSecond()
  {
    return second;
  }

  public final void setSecond(int second)
  {
    this.second = second;
  }

  public final int getFirst()
  {
    return first;
  }

  public final void setFirst(int first)
  {
    this.first = first;
  }

}
