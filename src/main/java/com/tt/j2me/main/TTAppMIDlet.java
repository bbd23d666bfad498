package com.tt.j2me.main;

import com.tt.j2me.helper.framework.TTMIDlet;

import unnamed.MainMenuCanvas;

public final class TTAppMIDlet extends TTMIDlet
{
	// set by init(), which TTMIDlet's constructor calls before field initializers run
	private MainMenuCanvas canvas;

	public void init()
	{
		canvas = new MainMenuCanvas(this);
	}

	public void startApp()
	{
		getDisplay().setCurrent(canvas);
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}
}
