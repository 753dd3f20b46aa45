/*
 * Keeps one stream link to the host's service URL and a single reader thread on it. join opens the
 * link if needed, starts the reader and sends the hello through the callback. The reader stores
 * type -1 frames as the slot and four-byte session code and hands every other message to the
 * callback; when its stream fails it shuts the link and reports linkLost. reconnect shuts the link
 * and reruns run, which retries the open every two seconds and then sends the stored code as a
 * type -6 message before the hello. Setting closed stops the retries.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Bluetooth client: one SPP link to the host, a reader thread, and a
 * reconnect (sending the session code, type -6) when the link is lost.
 */
public final class BluetoothClient implements Runnable {
  /**
   * Resolved once from the service record without authentication or encryption, so every reconnect
   * dials the same address.
   */
  private final String url;
  private Callback callback;
  private StreamConnection connection;
  private DataInputStream input;
  private OutputStream output;
  private boolean started;
  private boolean closed;
  private int slot = -1;
  private byte[] code = new byte[4];

  public BluetoothClient(ServiceRecord record, String name, UUID uuid, Callback callback) {
    url = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    this.callback = callback;
    // A failed open is silent here: connection stays null and join or run tries again.
    open();
  }

  private boolean open() {
    try {
      StreamConnection c = (StreamConnection) Connector.open(url);
      input = c.openDataInputStream();
      output = c.openOutputStream();
      connection = c;
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public final boolean isConnected() {
    return connection != null;
  }

  public final boolean isOpen() {
    return connection != null && !closed;
  }

  /** Connects if needed, starts reading and sends the hello. */
  public final boolean join() {
    if (connection == null && !open()) {
      return false;
    }
    if (!started) {
      started = true;
      // started keeps repeated join calls from starting a second reader thread.
      new Thread(this).start();
    }
    callback.sendHello();
    return true;
  }

  public final int getSlot() {
    return slot;
  }

  public final void send(Message message) {
    try {
      // The lock keeps frames written from different threads from interleaving; messageSent is
      // called only after a write and flush that did not throw.
      synchronized (this) {
        output.write(message.toFrame());
        output.flush();
      }
      callback.messageSent(message);
    } catch (Exception e) {
    }
  }

  public void run() {
    if (connection == null) {
      // Eleven opens are tried with a two-second wait after each of the first ten; when the
      // eleventh also fails, dialog 4 is shown and the thread ends.
      for (int n = 0; !open(); n++) {
        if (closed) {
          return;
        }
        if (n == 10) {
          Overlay.showDialog(4);
          return;
        }
        try {
          Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
      }
      if (closed) {
        shut();
        return;
      }
      // Sends back the session code taken from the last type -1 frame, then the hello.
      send(new Message(code, -6));
      callback.sendHello();
    }
    // Remembers which connection this thread reads, so a stale reader whose link was already
    // replaced by reconnect does not shut the new one.
    StreamConnection c = connection;
    try {
      while (true) {
        Message message = Message.read(input, -1);
        if (message.getType() == -1) {
          // Payload byte 0 is the slot and bytes 1 to 4 the session code.
          slot = message.getData()[0];
          System.arraycopy(message.getData(), 1, code, 0, 4);
        } else {
          try {
            callback.handleMessage(message);
          } catch (RuntimeException e) {
            // A handler error is recorded and the read loop goes on.
            AppCanvas.recordError(e);
          }
        }
      }
    } catch (IOException e) {
    }
    // Reports the loss only for its own connection and only when the link was not closed on
    // purpose.
    if (connection == c && !closed) {
      shut();
      callback.linkLost();
    }
  }

  /** Reconnects in the background to the same service. */
  public final void reconnect() {
    shut();
    new Thread(this).start();
  }

  /**
   * Clears connection first so isConnected turns false at once; errors while closing are ignored.
   */
  private void shut() {
    StreamConnection c = connection;
    connection = null;
    try {
      input.close();
      output.close();
      c.close();
    } catch (Exception e) {
    }
  }

  public final void disconnect() {
    closed = true;
    shut();
  }

  /**
   * Only marks the client closed and leaves the link open; a later read failure is then not
   * reported as lost.
   */
  public final void cleanup() {
    closed = true;
  }

  public final void close() {
    disconnect();
  }

  public final void setCallback(Callback callback) {
    this.callback = callback;
  }
}
