/*
 * Wraps the local discovery agent. startSearch collects the devices found by a general inquiry,
 * startServiceSearch looks for one UUID on a chosen device, and each finished step is passed on to
 * the BluetoothListener. When a service search returns records, that device moves to the front of
 * a static known-device list, which is saved to and loaded from storage through Server under a
 * name. The agent calls back on its own thread, so listener is copied to a local before each null
 * check.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Device inquiry and service search, plus the devices that offered a game
 * before (kept in a record store).
 */
public final class BluetoothDiscovery implements DiscoveryListener {
  /**
   * Static and shared by every instance, most recent first; load replaces it as a whole.
   */
  private static Vector knownDevices = new Vector();
  private final DiscoveryAgent agent;
  private final Vector foundDevices = new Vector();
  private BluetoothListener listener;
  private boolean inquiring;
  /**
   * -1 means no service search is pending, which is what isServiceSearchPending tests.
   */
  private int transId = -1;
  private RemoteDevice target;
  private ServiceRecord[] records;

  public BluetoothDiscovery() throws Exception {
    agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
  }

  public static boolean isActive() {
    try {
      // getLocalDevice throws when the radio cannot be used; catching Throwable also counts a
      // missing Bluetooth API as inactive.
      return LocalDevice.getLocalDevice() != null;
    } catch (Throwable t) {
      return false;
    }
  }

  public static int getLimit() {
    try {
      // Falls back to one link when the property is missing or not a number.
      return Integer.parseInt(LocalDevice.getProperty("bluetooth.connected.devices.max"));
    } catch (Throwable t) {
      return 1;
    }
  }

  public final void setListener(BluetoothListener listener) {
    this.listener = listener;
  }

  public final void startSearch() {
    foundDevices.removeAllElements();
    try {
      inquiring = agent.startInquiry(DiscoveryAgent.GIAC, this);
    } catch (Exception e) {
      // A failed start reports completion with INQUIRY_ERROR at once, so the listener is not left
      // waiting.
      inquiryCompleted(INQUIRY_ERROR);
    }
  }

  public final void stopSearch() {
    agent.cancelInquiry(this);
    inquiring = false;
  }

  public final boolean isInquiring() {
    return inquiring;
  }

  public final Vector getFoundDevices() {
    return foundDevices;
  }

  public final void startServiceSearch(RemoteDevice device, UUID uuid) {
    target = device;
    records = null;
    try {
      // Besides the default attributes, attribute 0x100 is requested; the returned transaction id
      // marks the search as pending.
      transId = agent.searchServices(new int[] {0x100}, new UUID[] {uuid}, device, this);
    } catch (Exception e) {
      // A failed start reports completion at once with SERVICE_SEARCH_ERROR, which also resets
      // transId.
      serviceSearchCompleted(-1, SERVICE_SEARCH_ERROR);
    }
  }

  public final ServiceRecord[] getServiceRecords() {
    return records;
  }

  public final boolean isServiceSearchPending() {
    return transId != -1;
  }

  public final void cancelServiceSearch() {
    agent.cancelServiceSearch(transId);
    transId = -1;
  }

  public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
    // The contains check keeps each device once in the list; the listener is told of every report.
    if (!foundDevices.contains(device)) {
      foundDevices.addElement(device);
    }
    BluetoothListener l = listener;
    if (l != null) {
      l.deviceDiscovered();
    }
  }

  public void inquiryCompleted(int discType) {
    inquiring = false;
    BluetoothListener l = listener;
    if (l != null) {
      l.inquiryCompleted();
    }
  }

  public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
    // Only the last batch of records is kept.
    records = serviceRecords;
  }

  public void serviceSearchCompleted(int transID, int respCode) {
    transId = -1;
    if (records != null && records.length > 0) {
      String address = target.getBluetoothAddress();
      String name = null;
      try {
        name = target.getFriendlyName(false);
      } catch (Exception e) {
      }
      // Walks back to front so removals do not skip entries; every entry with this address is
      // dropped, and its stored name is kept when the device cannot be asked for one.
      for (int i = knownDevices.size() - 1; i >= 0; i--) {
        KnownDevice known = (KnownDevice) knownDevices.elementAt(i);
        if (known.getBluetoothAddress().equals(address)) {
          if (name == null) {
            name = known.getName();
          }
          knownDevices.removeElementAt(i);
        }
      }
      // The device goes to index 0, labelled with its name, or its address when no name is known.
      knownDevices.insertElementAt(new KnownDevice(address, name != null ? name : address), 0);
      save("CATAN2_BLUETOOTH_CACHE");
    }
    BluetoothListener l = listener;
    if (l != null) {
      l.servicesDiscovered();
    }
  }

  public static Vector getKnownDevices() {
    return knownDevices;
  }

  public static void load(String name) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Server.read(name)));
      Vector devices = new Vector();
      // Reads the count byte and UTF pairs that save writes; an entry whose KnownDevice cannot be
      // built is skipped.
      for (int n = in.readByte(); n > 0; n--) {
        String address = in.readUTF();
        String label = in.readUTF();
        try {
          devices.addElement(new KnownDevice(address, label));
        } catch (RuntimeException e) {
        }
      }
      // The list is replaced only when the whole read succeeds; any failure keeps the current
      // list.
      knownDevices = devices;
    } catch (Exception e) {
    }
  }

  public static void save(String name) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Layout: a count byte, then address and name as UTF for each device, in list order.
      out.writeByte(knownDevices.size());
      for (int i = 0; i < knownDevices.size(); i++) {
        KnownDevice known = (KnownDevice) knownDevices.elementAt(i);
        out.writeUTF(known.getBluetoothAddress());
        out.writeUTF(known.getName());
      }
      Server.write(name, bytes.toByteArray());
    } catch (Exception e) {
    }
  }
}
