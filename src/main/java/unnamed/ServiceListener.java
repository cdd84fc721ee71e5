/*
 * Gathers service records from one service search and wakes the thread waiting on this object when
 * the search ends.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class ServiceListener implements DiscoveryListener {
  private Vector services = new Vector();

  public ServiceListener(ClientThread clientThread) {
  }

  public final void deviceDiscovered(RemoteDevice remoteDevice,DeviceClass deviceClass) {
  }

  public final void servicesDiscovered(int transID,ServiceRecord[] serviceRecord) {
    // Only the first record of each reported batch is kept.
    services.addElement(serviceRecord[0]);
  }

  public final void serviceSearchCompleted(int transID,int respCode) {
    // Releases the client thread waiting for this search, letting it search the next device.
    synchronized (this) {
      notify();
    }
  }

  public final void inquiryCompleted(int discType) {
  }

  public final Vector getServices() {
    return services;
  }
}
