/*
 * Client side of a two-device link, run on a thread in one of two modes chosen by the public
 * receiving flag. With receiving false, it searches for nearby devices, checks each one for the
 * service and connects over L2CAP to the last service record found. It then moves the game to
 * screen state 5, or to state 0 on any failure. With receiving true, it polls the open connection
 * until one integer arrives and applies it to the game according to the current screen state.
 * sendValue writes integers as decimal text over the same connection.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import com.tt.j2me.helper.framework.SoundManager;

public final class BluetoothClient implements Runnable
{
	private boolean reading = true;
	private final RaceScreen game;
	private L2CAPConnection conn;
	private DeviceInquiryListener inquiryListener;
	private ServiceSearchListener serviceListener;
	private boolean firstPass = true;

	public int receivedValue;
	public boolean receiving;

	public BluetoothClient(RaceScreen game)
	{
		this.game = game;
	}

	public final void run()
	{
		if(!receiving)
		{

		try
		{
			LocalDevice device = LocalDevice.getLocalDevice();
			DiscoveryAgent agent = device.getDiscoveryAgent();
			device.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);

			inquiryListener = new DeviceInquiryListener();

			// The lock is taken before startInquiry, so the notify from inquiryCompleted cannot
			// happen before this thread is waiting.
			synchronized(inquiryListener)
			{
				agent.startInquiry(DiscoveryAgent.LIAC, inquiryListener);

				try
				{
					inquiryListener.wait();
				}
				catch(InterruptedException e) {}
			}

			Enumeration devices = inquiryListener.devices.elements();

			UUID[] uuids = new UUID[1];
			uuids[0] = new UUID("00000000000010008000006057028A05", false);
			int[] attributeIDS = {0x0100};
			serviceListener = new ServiceSearchListener();
			// Service searches run one device at a time, and each waits for serviceSearchCompleted
			// to notify.
			while(devices.hasMoreElements())
			{
				synchronized(serviceListener)
				{
					agent.searchServices(attributeIDS, uuids, (RemoteDevice) devices.nextElement(), serviceListener);
					try
					{
						serviceListener.wait();
					}
					catch(InterruptedException e) {}
				}
			}
		}
		catch (BluetoothStateException e){}
		catch (SecurityException e){}
		catch (IOException e){}

		if(serviceListener != null && serviceListener.serviceRecord != null)
		{
			try
			{

				String URLServer = serviceListener.serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				LocalDevice device = LocalDevice.getLocalDevice();
				String fName = device.getFriendlyName();
				conn = (L2CAPConnection) Connector.open(URLServer);

				game.canConnect = true;
				game.canvas.suppressPause = false;

				SoundManager.getInstance().playBackground();

				game.screenState = 5;
				game.canvas.repaint();

				if(!receiving) game.startNetworkTask();

				return;
			}
			catch (IOException e)
			{
				System.out.println(e);
			}
			catch (SecurityException e)
			{
				System.out.println(e);
			}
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
			reading = true;
			while(reading && conn != null)
			{
				try
				{
					if(conn.ready())
					{
						// Each message goes into a 10-byte buffer and is trimmed before parsing,
						// which strips unused zero bytes. Text that does not parse as an integer
						// is ignored, and polling goes on.
						byte[] buffer = new byte[10];
						conn.receive(buffer);
						String text = new String(buffer, 0, buffer.length);
						try
						{
							receivedValue = Integer.parseInt(text.trim());
							reading = false;
						}
						catch(NumberFormatException e) {}
					}
				}
				catch(IOException e)
				{
					reading = false;
				}
			}

			// The first value received after connecting is the background index the server sends,
			// not a selection.
			if(firstPass)
			{
				game.backgroundIndex = receivedValue;
				receivedValue = -1;
				firstPass = false;
			}

			switch(game.screenState)
			{
				case 2:
					// A negative value means nothing usable arrived, so the method returns without
					// repainting and leaves receiving true.
					if(receivedValue < 0) return;

					game.linkClass = receivedValue;
					game.remoteReady = true;
					receivedValue = -1;
				break;

				case 3:
					if(receivedValue < 0) return;

					game.linkCar = receivedValue;
					game.remoteReady = true;
					receivedValue = -1;
				break;

				case 4:
					if(receivedValue < 0) return;

					game.linkColor = receivedValue;
					game.remoteReady = true;
					receivedValue = -1;
				break;

				case 6:
					if(receivedValue < 0) return;
					// In state 6, only a value of 0 marks the remote side as ready.
					if(receivedValue == 0)
					{
						game.remoteReady = true;
					}
				break;
			}

			game.canvas.repaint();
			receiving = false;
		}
	}

	/**
	 * @param value - send message to server
	 */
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
