import java.util.Vector;

import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.BlueCoveImpl;
import org.junit.*;

/** Host and clients as devices of BlueCove's emulated stack, in one JVM. */
public class LinkTest {
  static class Recorder implements Callback, BluetoothListener {
    final Vector messages = new Vector();
    boolean searched;
    BluetoothClient client;

    public synchronized void handleMessage(Message message) {
      messages.addElement(message);
      notifyAll();
    }

    public synchronized void requestConnect(int slot) {
      handleMessage(new Message(-100 - slot));
    }

    public synchronized void servicesDiscovered() {
      searched = true;
      notifyAll();
    }

    synchronized Message take() throws InterruptedException {
      for (int i = 0; messages.isEmpty() && i < 20; i++) {
        wait(500);
      }
      Message m = (Message) messages.firstElement();
      messages.removeElementAt(0);
      return m;
    }

    public void handleReply(Message message) {
    }

    public void poll() {
    }

    public void sendHello() {
    }

    public void deviceDiscovered() {
    }

    public void inquiryCompleted() {
    }
  }

  /** Joins the host from a new emulated device, as BluetoothConnector does. */
  static Recorder join(final String address) throws Exception {
    final Recorder r = new Recorder();
    Thread joiner = new Thread() {
      public void run() {
        try {
          BlueCoveImpl.setThreadBluetoothStackID(null);
          BlueCoveImpl.getThreadBluetoothStackID();
          BluetoothDiscovery discovery = new BluetoothDiscovery();
          discovery.setListener(r);
          synchronized (r) {
            discovery.connect(new KnownDevice(address, "Host"), Overlay.GAME_UUID);
            while (!r.searched) {
              r.wait();
            }
          }
          r.client = new BluetoothClient(discovery.getServiceRecords()[0], "Anna", null, r);
          r.client.isReady();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    joiner.start();
    joiner.join(20000);
    return r;
  }

  @Test
  public void hostForwardsToOthersAndNoticesALostClient() throws Exception {
    System.setProperty("bluecove.stack", "emulator");
    System.setProperty("bluecove.emu.rmiRegistry", "true");
    System.setProperty("bluecove.emu.rmiRegistryPort", "8097");
    BlueCoveImpl.useThreadLocalBluetoothStack();
    BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    Recorder host = new Recorder();
    Server server = new Server("CATAN SERVER", Overlay.GAME_UUID, host, 2);
    String address = LocalDevice.getLocalDevice().getBluetoothAddress();
    Recorder a = join(address);
    a.client.send(new Message(new byte[] {7, 9}, 0));
    Message hello = host.take();
    Assert.assertEquals(0, hello.getType());
    Assert.assertArrayEquals(new byte[] {7, 9}, hello.getData());
    Recorder b = join(address);
    b.client.send(new Message(0));
    Assert.assertEquals(1 - hello.getConnection(), host.take().getConnection());
    server.send(GameMessageHandler.wrapMessage(new byte[] {17, 0}), hello.getConnection());
    Assert.assertEquals(17, b.take().getType());
    Assert.assertTrue(a.messages.isEmpty());
    Assert.assertEquals(hello.getConnection(), a.client.getStatus());
    Assert.assertEquals(1 - hello.getConnection(), b.client.getStatus());
    a.client.disconnect();
    Assert.assertEquals(-100 - hello.getConnection(), host.take().getType());
    Assert.assertTrue(server.isConnected(b.client.getStatus()));
    server.close();
  }
}
