/*
 * The constructor makes the device discoverable, opens the service notifier and starts one thread
 * per slot. Each thread takes the next slot number, blocks in accept until a client connects, then
 * reads frames and hands each one to the callback. Any thread can send through sendImmediate,
 * which writes a whole frame under a lock on that slot's connection. The closed flag, set by
 * close, stops reconnect retries and loss reports.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.rms.RecordStore;

/**
 * Bluetooth host: accepts up to max clients on an SPP service, one slot each.
 * Also keeps the record store helpers (one record per store).
 */
public final class Server implements Runnable {
  private final StreamConnectionNotifier notifier;
  private Callback callback;
  private final StreamConnection[] connections;
  private final DataInputStream[] inputs;
  private final OutputStream[] outputs;
  private String[] names;
  /**
   * One random session code per server; it is sent to each new client and returned for any slot.
   */
  private final int code = new Random().nextInt();
  private int started;
  private boolean closed;

  public Server(String name, UUID uuid, Callback callback, int max) {
    this.callback = callback;
    connections = new StreamConnection[max];
    inputs = new DataInputStream[max];
    outputs = new OutputStream[max];
    names = new String[max];
    try {
      LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
      notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + uuid
          + ";name=" + name + ";authenticate=false;encrypt=false");
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    for (int i = 0; i < max; i++) {
      new Thread(this).start();
    }
  }

  public void run() {
    int slot;
    synchronized (this) {
      // The lock keeps two threads from taking the same slot; with max threads the slots run from
      // 0 to max-1.
      slot = started++;
    }
    accept(slot, false);
  }

  /**
   * Waits for a client on the slot and reads its messages until the link
   * ends. A new client (not awaiting a reconnect) gets its slot and the
   * session code in a frame of type -1.
   */
  final void accept(int slot, boolean awaiting) {
    StreamConnection c = null;
    try {
      c = notifier.acceptAndOpen();
      try {
        names[slot] = RemoteDevice.getRemoteDevice(c).getFriendlyName(false);
      } catch (IOException e) {
        names[slot] = "";
      }
      inputs[slot] = c.openDataInputStream();
      outputs[slot] = c.openOutputStream();
      // The connection is stored last, so isConnected and sendImmediate see the slot only once
      // both streams are open.
      connections[slot] = c;
    } catch (IOException e) {
      if (c != null) {
        // the link came but its streams did not: drop it and wait on the slot again
        close(c, inputs[slot], outputs[slot]);
        if (!closed) {
          accept(slot, awaiting);
        }
      }
      // If acceptAndOpen itself failed, c is null and the thread ends without waiting on the slot
      // again.
      return;
    }
    if (!awaiting) {
      // The slot byte comes first, then the code from high byte to low: slot 2 with code
      // 0x01020304 sends bytes 2, 1, 2, 3, 4.
      sendImmediate(new Message(new byte[] {(byte) slot, (byte) (code >> 24), (byte) (code >> 16),
          (byte) (code >> 8), (byte) code}, -1), slot);
    }
    try {
      while (true) {
        Message message = Message.read(inputs[slot], slot);
        try {
          // A handler error is recorded and reading goes on; only an IOException ends the link.
          callback.handleMessage(message);
        } catch (RuntimeException e) {
          AppCanvas.recordError(e);
        }
      }
    } catch (IOException e) {
    }
    // Cleans up only if the slot still holds this link. If closeConnection already cleared it, or
    // a later accept reused it, nothing is closed or reported a second time.
    if (connections[slot] == c) {
      closeConnection(slot);
      if (!closed) {
        callback.connectionLost(slot);
      }
    }
  }

  /** Sends to every connected client except the one on slot except (-1: all). */
  public final void sendToOthers(Message message, int except) {
    for (int i = 0; i < connections.length; i++) {
      if (i != except) {
        sendImmediate(message, i);
      }
    }
  }

  public final void sendImmediate(Message message, int slot) {
    StreamConnection c = connections[slot];
    if (c != null) {
      try {
        // Locking on the connection keeps frames from concurrent senders from interleaving;
        // messageSent fires only after a successful flush.
        synchronized (c) {
          outputs[slot].write(message.toFrame());
          outputs[slot].flush();
        }
        callback.messageSent(message.copyFor(slot));
      } catch (IOException e) {
        close(null, inputs[slot], outputs[slot]);
      }
    }
  }

  public final void sendEmpty(int type, int slot) {
    sendImmediate(new Message(type), slot);
  }

  /**
   * Each sendImmediate already flushes its own frame, so nothing is left buffered here.
   */
  public final void flush() {
  }

  public final int getSessionCode(int slot) {
    return code;
  }

  public final void dropConnection(int slot) {
    closeConnection(slot);
    callback.connectionLost(slot);
  }

  public final void closeConnection(int slot) {
    StreamConnection c = connections[slot];
    // Clearing the entry first makes the reader loop in accept see a different connection, so it
    // skips its own loss report.
    connections[slot] = null;
    if (c != null) {
      close(c, inputs[slot], outputs[slot]);
    }
  }

  private static void close(StreamConnection c, DataInputStream in, OutputStream out) {
    // Each close has its own guard, so one failure does not skip the rest. A null c, as
    // sendImmediate passes, just throws into the catch.
    try {
      in.close();
    } catch (Exception e) {
    }
    try {
      out.close();
    } catch (Exception e) {
    }
    try {
      c.close();
    } catch (Exception e) {
    }
  }

  public final boolean isConnected(int slot) {
    return connections[slot] != null;
  }

  public final boolean hasConnections() {
    for (int i = 0; i < connections.length; i++) {
      if (connections[i] != null) {
        return true;
      }
    }
    return false;
  }

  public final int getConnectionCount() {
    // Returns the capacity, counting empty slots, not the number of live connections.
    return connections.length;
  }

  public final String[] getNames() {
    return names;
  }

  public final void setNames(String[] names) {
    this.names = names;
  }

  public final void setCallback(Callback callback) {
    this.callback = callback;
  }

  public final void close() {
    closed = true;
    try {
      notifier.close();
    } catch (IOException e) {
    }
    for (int i = 0; i < connections.length; i++) {
      closeConnection(i);
    }
  }

  public static byte[] read(String name) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(name, false);
      // Opens the store without creating it, so a missing store, an empty store or any error
      // yields null.
      return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
    } catch (Exception e) {
      return null;
    } finally {
      close(rs);
    }
  }

  public static boolean write(String name, byte[] data) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(name, true);
      // Record 1 is overwritten, or added as the first record of a new or empty store; any
      // failure, such as null data, returns false.
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      close(rs);
    }
  }

  private static void close(RecordStore rs) {
    try {
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }
}
