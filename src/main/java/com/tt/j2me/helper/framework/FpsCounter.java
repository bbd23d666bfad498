/*
 * Measures the milliseconds between successive tick calls and keeps a running total that wraps
 * each time it reaches 1000 ms. Only the latest gap between ticks is exposed.
 */
package com.tt.j2me.helper.framework;

public final class FpsCounter
{
  private int frameDelta = 0;
  private long now = 0;
  private long lastTime = System.currentTimeMillis();
  private int frameCount = 0;
  private int accumulated = 0;

  public final void tick()
  {
    now = System.currentTimeMillis();
    frameDelta = (int) (now - lastTime);
    lastTime = now;

    accumulated += frameDelta;
    frameCount ++;

    if(accumulated >= 1000)
    {
        // Subtracting instead of zeroing keeps the overshoot, so a total of 1040 leaves 40.
        accumulated = accumulated-1000;
        frameCount = 0;
    }
  }

  public final int getFrameDelta()
  {
    return frameDelta;
  }
}
