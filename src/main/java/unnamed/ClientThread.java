/*
 * Finds the other phone over Bluetooth, connects to it and then exchanges five-byte game packets
 * until a game-over packet (first byte -5) is read or sent. It first runs an inquiry and waits on
 * the InquiryListener until it completes, then runs one service search per found device, waiting
 * on the ServiceListener each time. It connects to the first service record collected. In the
 * loop, each packet read is handed to the board, and any pending canvas command is written back.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ClientThread extends BaseThread {

  public ClientThread(BoardCanvas canvas,Board board) {
    super(canvas,board);
  }

  public final void run() {
    LocalDevice localDevice = null;
    DiscoveryAgent discoveryAgent = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    StreamConnection streamConnection = null;
    ServiceListener serviceListener = null;
    InquiryListener inquiryListener = null;

    try {
      localDevice = LocalDevice.getLocalDevice();
      discoveryAgent = localDevice.getDiscoveryAgent();
      // Only this side searches, so it does not need to be found itself.
      localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
      inquiryListener = new InquiryListener(this);

      // The inquiry starts while holding the listener's lock, and inquiryCompleted must take that
      // lock before it can notify, so completion cannot arrive before wait begins and be missed.
      synchronized (inquiryListener) {
	discoveryAgent.startInquiry(DiscoveryAgent.GIAC,inquiryListener);
	canvas.showInfoAlertNoTimeout("Searching for Devices.");
	inquiryListener.wait();
      }

      UUID[] uuidSet = new UUID[1];
      uuidSet[0] = new UUID("f1716f6d754245ab8fc82233f311a65b",false);
      int[] attrIDs = new int[] { 0x0100 };

      // try to discover other stations with same resources
      Enumeration devices = inquiryListener.devices.elements();
      if (inquiryListener.devices.size() == 0) {
	canvas.showErrorAlert("No Devices Found!");
	return;
      } else {
	serviceListener = new ServiceListener(this);
	while (devices.hasMoreElements()) {
	  // Searches run one at a time: each wait returns only when serviceSearchCompleted notifies
	  // for the current device.
	  synchronized (serviceListener) {
	    discoveryAgent.searchServices(
					  attrIDs,uuidSet,(RemoteDevice)devices.nextElement(),serviceListener);
	    serviceListener.wait();
	  }
	}
      }
    } catch (BluetoothStateException bse) {
      System.err.println("Can't initialize bluetooth: " + bse.getMessage());
    } catch (InterruptedException e) {
    }
    if (serviceListener.getServices().size() == 0) {
      canvas.showErrorAlert("No Services Found!");
    } else {
      // Only the first record found is used, with no authentication or encryption and no master
      // role required.
      String connectionURL = ((ServiceRecord)serviceListener.getServices().elementAt(0)).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,false);
      try {
	streamConnection = (StreamConnection)Connector.open(connectionURL);
	inputStream = streamConnection.openInputStream();
	outputStream = streamConnection.openOutputStream();
	// Listen to Server
	byte[] message = new byte[5];
	// message starts zero-filled, so the loop runs at least once; when nothing is waiting,
	// readPacket also returns zeros, which applyMessage rejects, so no repaint occurs and only the
	// outgoing command is checked.
	while (!(message[0] == -5)) {
	  message = readPacket(inputStream);
	  if (board.applyMessage(message)) {
	    canvas.repaint();
	    canvas.serviceRepaints();
	  }
	  byte[] out = canvas.commandBytes;
	  // A first byte of 0 means no command is pending.
	  if (out[0] != 0) {
	    writePacket(outputStream,out);
	    // Breaks before clearCommandBytes, so -5 stays pending after it is sent.
	    if (out[0] == -5) {
	      break;
	    }
	    canvas.clearCommandBytes();
	  }
	}
      } catch (IOException e) {
	System.err.println("IOException: " + e.getMessage());
      } finally {
	// Closed also after a failed read or write.
	closeLink(inputStream,outputStream,streamConnection,null);
      }
    }
  }
}
