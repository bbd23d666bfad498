/*
 * Keeps a service record reported by a service search and wakes the thread waiting on this object
 * when the search completes.
 */
package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class ServiceSearchListener implements DiscoveryListener
{

  public ServiceRecord serviceRecord;

  public final void servicesDiscovered(int transId, ServiceRecord[] records)
  {
    // Only the first record of each callback is kept, and it replaces any earlier record.
    serviceRecord = records[0];
  }

  public final void serviceSearchCompleted(int transId, int reason)
  {
    synchronized(this)
    {
      this.notify();
    }
  }

  public final void deviceDiscovered(RemoteDevice device, DeviceClass cod){}

  public final void inquiryCompleted(int discType){}
}
