/*
 * Runs as its own thread and builds one menu item per found device, labelled with its friendly
 * name or, when the lookup fails or returns nothing, with its Bluetooth address.
 */
import java.util.Vector;

import javax.bluetooth.RemoteDevice;

/**
 * Reads the names of the found devices and shows them in the device list.
 */
public final class DeviceLoader extends Thread {
  private final DeviceListMenu menu;
  private final Vector devices;

  public DeviceLoader(DeviceListMenu menu, Vector devices) {
    this.menu = menu;
    this.devices = devices;
  }

  public void run() {
    Vector items = new Vector(devices.size());
    for (int i = 0; i < devices.size(); i++) {
      RemoteDevice device = (RemoteDevice) devices.elementAt(i);
      String name = null;
      try {
        name = device.getFriendlyName(false);
      } catch (Exception e) {
      }
      if (name == null || name.length() == 0) {
        name = device.getBluetoothAddress();
      }
      items.addElement(MenuItem.create(null, name));
    }
    // The list is handed over complete before setState, so state 2 finds every device item.
    menu.deviceItems = items;
    menu.setState(2);
  }
}
