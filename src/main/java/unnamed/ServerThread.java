/*
 * Advertises the game service over Bluetooth, accepts one client and exchanges five-byte packets
 * with it until a game-over packet (first byte -5) is read or sent. Each packet read goes to the
 * board, with a repaint when accepted, and any pending canvas command is written out. The
 * notifier, connection and streams are all closed at the end.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class ServerThread extends BaseThread {

  public ServerThread(BoardCanvas canvas,Board board) {
    super(canvas,board);
  }

  public final void run() {
    LocalDevice localDevice = null;
    String url = null;
    StreamConnection streamConnection = null;
    StreamConnectionNotifier streamConnectionNotifier = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;

    // make computer discoverable
    try {
      localDevice = LocalDevice.getLocalDevice();
      // Makes this device visible to a general inquiry, which the client runs.
      localDevice.setDiscoverable(DiscoveryAgent.GIAC);
    } catch (BluetoothStateException bse) {
      System.err.println("Can't initialize bluetooth: " + bse.getMessage());
    }

    // try to make connection to client requesting acknowledgment
    url = "btspp://localhost:" + "f1716f6d754245ab8fc82233f311a65b";
    try {
      // Opening this localhost URL registers the service under the UUID the client searches for.
      streamConnectionNotifier = (StreamConnectionNotifier)Connector.open(url);
      canvas.showInfoAlertNoTimeout("Wait for connection");
      // Blocks until a client connects.
      streamConnection = streamConnectionNotifier.acceptAndOpen();
      inputStream = streamConnection.openInputStream();
      outputStream = streamConnection.openOutputStream();
      // Runs only once the link and both streams are open.
      canvas.endOpeningTurn();

      // Listen for Messages
      byte[] message = new byte[5];
      // message starts zero-filled, so the loop runs at least once; polls with an empty read
      // return zeros, which applyMessage rejects, so no repaint happens.
      while (!(message[0] == -5)) {
	message = readPacket(inputStream);
	if (board.applyMessage(message)) {
	  canvas.repaint();
	  canvas.serviceRepaints();
	}
	byte[] out = canvas.commandBytes;
	if (out[0] != 0) {
	  writePacket(outputStream,out);
	  // After sending -5 the loop exits before clearCommandBytes, so the game-over packet stays
	  // pending.
	  if (out[0] == -5) {
	    break;
	  }
	  canvas.clearCommandBytes();
	}
      }
    } catch (IOException e) {
      System.err.println("IOException: " + e.getMessage());
    } finally {
      // Also after a failed read or write, so that the service does not stay registered.
      closeLink(inputStream,outputStream,streamConnection,streamConnectionNotifier);
    }
  }
}
