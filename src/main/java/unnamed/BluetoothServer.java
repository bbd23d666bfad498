/*
 * Server side of the same link. With receiving false, it makes the device discoverable and waits
 * for one L2CAP client on the shared service UUID. It then sends a freshly picked background index
 * as its first message and moves the game to screen state 5; any failure falls back to state 0.
 * With receiving true, it polls for one integer and, unlike the client, advances the screen state
 * itself: 2 to 3, 3 to 4, 4 to 6, and 6 to 7 when the value is 0.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

import com.tt.j2me.helper.framework.SoundManager;

public final class BluetoothServer implements Runnable
{
	private final RaceScreen game;
	private boolean running = true;
	private L2CAPConnection conn;
	private LocalDevice localDevice;
	private String fName;
	private boolean started;

	public int receivedValue;
	public boolean receiving;

	public BluetoothServer(RaceScreen game)
	{
		this.game = game;
	}

	public final void run()
	{
		if(!receiving)
		{

			try
			{
				localDevice = LocalDevice.getLocalDevice();

				DiscoveryAgent agent = localDevice.getDiscoveryAgent();

				// Limited discoverable mode matches the LIAC inquiry that the client runs.
				localDevice.setDiscoverable(DiscoveryAgent.LIAC);

				String uid = "00000000000010008000006057028A05";
				fName = localDevice.getFriendlyName();
				String url = "btl2cap://localhost:" + uid + ";name="+fName;

				L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open(url);
				try
				{
					// acceptAndOpen blocks until a client connects. The notifier is closed either
					// way, so only one client is accepted.
					conn = notifier.acceptAndOpen();
				}
				finally
				{
					notifier.close();
				}

				game.backgroundIndex = game.pickBackground();
				// The background index is sent first, so the client can treat its first received
				// value as that index.
				sendValue(game.backgroundIndex);

				receivedValue = -1;

				game.canConnect = true;
				game.canvas.suppressPause = false;

				SoundManager.getInstance().playBackground();

				game.screenState = 5;
				game.canvas.repaint();

				return;
			}
			catch (BluetoothStateException e)
			{

			}
			catch (SecurityException e)
			{

			}
			catch (IOException e)
			{

			}

			game.canConnect = true;
			game.canvas.suppressPause = false;
			game.canvas.setSelectedIndex(0);

			game.screenState = 0;

			SoundManager.getInstance().stopBackground();

			SoundManager.getInstance().playBackground();

			game.canvas.repaint();
		}
		else
		{
			started = false;
			running = true;

			while(running && conn != null)
			{
				try
				{
					if(conn.ready())
					{
						byte[] buffer = new byte[10];
						conn.receive(buffer);
						// Parsing matches the client: a 10-byte buffer, trimmed text, and
						// non-numeric data ignored.
						String text = new String(buffer, 0, buffer.length);
						try
						{
							receivedValue = Integer.parseInt(text.trim());

							running = false;
						}
						catch(NumberFormatException e) {}

					}
				}
				catch(IOException e)
				{
					running = false;
				}
			}

			switch(game.screenState)
			{
				case 2:
					// A negative value means nothing usable arrived, so the method returns and
					// skips the repaint, leaving receiving true.
					if(receivedValue < 0) return;

					game.linkClass = receivedValue;
					game.screenState = 3;
					game.tabSprite.setPosition(5, 67);

					if(game.secondPage)  game.secondPage = false;

					game.selectionSent = true;

					receivedValue = -1;

				break;

				case 3:
					if(receivedValue < 0) return;

					game.linkCar = receivedValue;
					game.screenState = 4;
					game.tabSprite.setPosition(5, 67);

					if(game.secondPage)  game.secondPage = false;

					game.selectionSent = true;

					receivedValue = -1;
				break;

				case 4:
					if(receivedValue < 0) return;

					game.linkColor = receivedValue;
					game.screenState = 6;
					game.tabSprite.setPosition(5, 67);

					game.selectionSent = true;

					receivedValue = -1;
				break;

				case 6:
					if (receivedValue < 0) return;
					if(receivedValue == 0)
					{
						game.screenState = 7;
						SoundManager.getInstance().stopBackground();

						game.selectionSent = true;
						receivedValue = -1;
					}
				break;
			}

			game.canvas.repaint();
			receiving = false;
		}
	}

	public final void sendValue(int value)
	{
		String message = "" + value;
		byte[] buffer = message.trim().getBytes();

		try
		{
			conn.send(buffer);
		}
		catch(IOException e)
		{
			System.out.println("IOException = " + e.toString());
		}
	}


}
