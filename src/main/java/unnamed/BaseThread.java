package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public abstract class BaseThread extends Thread {
  public BoardCanvas canvas;
  public Board board;

  public BaseThread(BoardCanvas canvas,Board board) {
    this.canvas = canvas;
    this.board = board;
  }

  public abstract void run();

  // read incoming bluetooth message
  public final byte[] readPacket(InputStream inputStream) throws IOException {
    // Five bytes is the fixed packet size used by every opcode.
    byte[] buffer = new byte[5];
    // Reading only when bytes are available keeps the polling loop from blocking; otherwise a
    // zeroed packet is returned.
    if (inputStream.available() > 0) {
      // A packet can arrive in pieces, so the rest of its five bytes is waited for.
      new DataInputStream(inputStream).readFully(buffer);
    }
    return buffer;
  }

  // write our outgoing message to the other device
  public final void writePacket(OutputStream stream,byte[] buffer) throws IOException {
    stream.write(buffer);
    // Flushed at once so the peer sees the move on its next poll.
    stream.flush();
  }

  // close the link, streams before the connection and the connection before the notifier; also
  // run after a failed read or write, so what was not opened is null
  public final void closeLink(InputStream inputStream,OutputStream outputStream,Connection connection,
			      Connection notifier) {
    try {
      if (inputStream != null) {
	inputStream.close();
      }
      if (outputStream != null) {
	outputStream.close();
      }
      if (connection != null) {
	connection.close();
      }
      if (notifier != null) {
	notifier.close();
      }
    } catch (IOException e) {
      System.err.println("IOException: " + e.getMessage());
    }
  }
}
