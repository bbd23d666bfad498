/*
 * Base MIDlet that caches its Display and calls the subclass init from the constructor. It also
 * keeps a vibration flag that gates a fixed 200 ms vibration.
 */
package com.tt.j2me.helper.framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class TTMIDlet extends MIDlet
{
	private Display display;

	//Vibration Status
	private boolean vibrationOn=true;

	public TTMIDlet()
	{
		// display is assigned before init runs, so init can already use getDisplay.
		display=Display.getDisplay(this);
		/* Initialize */
		init();
	}

	public abstract void init();

	/*Return Display*/
	public Display getDisplay()
	{
		return display;
	}


	/*Exit App*/
	public void exitApp()
	{
		try
		{
			destroyApp(false);
			notifyDestroyed();
		}
		catch(Exception e)
		{
		}
	}

	public void changeVibrationStatus()
	{
		vibrationOn=!vibrationOn;
	}

	public boolean getVibrationStatus()
	{
		return vibrationOn;
	}

	public void vibration()
	{
		if (vibrationOn)
		{
			display.vibrate(200);
		}
	}
}
