/*
 * Collects the devices found during an inquiry without duplicates. When the inquiry completes, it
 * wakes the thread waiting on this object; the service callbacks do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class DeviceInquiryListener implements DiscoveryListener
{

  public Vector devices = new Vector();

  public final void deviceDiscovered(RemoteDevice device, DeviceClass cod)
  {
    cod.getMajorDeviceClass();
    if(!devices.contains(device))
    {
      devices.addElement(device);
    }
  }

  public final void inquiryCompleted(int discType)
  {
    synchronized(this)
    {
      // notify must run while holding this object's lock, the same lock the waiting client holds
      // around wait.
      this.notify();
    }

  }

  public final void servicesDiscovered(int transId, ServiceRecord[] records) {}

  public final void serviceSearchCompleted(int transId, int respCode) {}
}
