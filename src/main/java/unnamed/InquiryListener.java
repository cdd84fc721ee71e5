/*
 * Collects the devices reported during a Bluetooth inquiry and wakes the thread waiting on this
 * object when the inquiry ends.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class InquiryListener implements DiscoveryListener {
  public Vector devices = new Vector();
  
  public InquiryListener(ClientThread clientThread) {
  }

  public final void deviceDiscovered(RemoteDevice remoteDevice,DeviceClass deviceClass) {
    int majorDeviceClass = deviceClass.getMajorDeviceClass();
    // only accept phones (major device class 0x200)
    if (majorDeviceClass == 512) {
      // A device can be reported more than once in one inquiry; this check keeps each device in
      // the list only once.
      if (!devices.contains(remoteDevice)) {
	devices.addElement(remoteDevice);
      }
    }
  }

  public final void inquiryCompleted(int discType) {
    // Wakes the client thread blocked in wait on this listener.
    synchronized (this) {
      notify();
    }
  }

  public final void servicesDiscovered(int transID,ServiceRecord[] serviceRecord) {
  }

  public final void serviceSearchCompleted(int transID,int respCode) {
  }
}
