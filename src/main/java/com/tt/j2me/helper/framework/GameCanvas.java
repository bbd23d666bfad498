/*
 * Abstract full-screen MIDP canvas that passes key repeats and key releases to subclass hooks. Key
 * presses, pointer events, painting and run are left as empty defaults.
 */
package com.tt.j2me.helper.framework;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas implements Runnable
{
  private Thread thread;
  private boolean fullScreen = true;

  public GameCanvas()
  {
    // The thread is bound to this Runnable but is not started here.
    thread=new Thread(this);

    setFullScreenMode(fullScreen);
  }

  public abstract void handleKeyRepeat(int keyCode);

  public abstract void handleKeyRelease(int keyCode);

  protected void paint(Graphics graphicsContext) {}

  protected void keyPressed(int keyCode) {}

  protected void keyRepeated(int keyCode)
  {
    handleKeyRepeat(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    handleKeyRelease(keyCode);
  }

  protected void pointerPressed(int x, int y) {}

  protected void pointerReleased(int x, int y) {}

  protected void pointerDragged(int x, int y) {}

  public void run() {}
}
