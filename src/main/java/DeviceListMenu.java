/*
 * Drives the screen where a Bluetooth device is chosen, acting as the discovery listener. The
 * state selects one of four menus: main, searching, found-device list and known-device list.
 * setState rebuilds the menu for each state, and handleInput reacts to keys per state. A new
 * search shows a live count through deviceDiscovered, and inquiryCompleted hands the found devices
 * to a DeviceLoader. Picking a device stores it in selectedDevice, detaches the listener and moves
 * the canvas to state 21.
 */
import java.util.Vector;

import javax.bluetooth.RemoteDevice;

/**
 * Menu for choosing the device to connect to, either from a new inquiry or
 * from the known devices.
 */
public final class DeviceListMenu implements BluetoothListener {

    // ----- fields -----
    protected int state = 0;
    /**
     * Shared discovery agent whose listener is this menu until a device is chosen or the menu is
     * disposed.
     */
    public final BluetoothDiscovery discovery;
    private Menu menu;
    /**
     * Menu items for the device list. State 2 shows the vector as it is; within this class only
     * state 3 assigns it. Item order must match the device vector that the selection index reads.
     */
    Vector deviceItems;
    private MenuItem searchItem;
    /**
     * Device chosen in state 2 or 3, set just before the canvas moves on.
     */
    public RemoteDevice selectedDevice;
    private MenuItem knownDevicesItem;

    /**
     * False when state 2 shows only the unselectable placeholder, so a selection there is ignored.
     */
    private boolean hasItems; // whether the device list has selectable entries

    public DeviceListMenu(BluetoothDiscovery discovery) {
        this.discovery = discovery;
        discovery.setListener(this);
        setState(0);
    }

    /**
     * Sets the UI state and rebuilds the menu accordingly.
     */
    protected final void setState(int state) {
        if (menu != null) {
            menu.hide();
        }
        this.state = state;

        switch (this.state) {
            case 0: // main menu
                menu = new Menu(Strings.get(77),
                        AppCanvas.centerX, AppCanvas.centerY, 3, CatanCanvas.menuStyle);
                searchItem = MenuItem.create(null, Strings.get(78));
                menu.addItem(searchItem);
                // only offered when known devices exist
                if (!BluetoothDiscovery.getKnownDevices().isEmpty()) {
                    knownDevicesItem = MenuItem.create(null, Strings.get(79));
                    menu.addItem(knownDevicesItem);
                }
                CatanCanvas.setSelection(0, 3);
                break;

            case 1: // SEARCHING_FOR_DEVICES
                // The dialog starts with the number of devices already found; deviceDiscovered
                // keeps the count current.
                String count = String.valueOf(discovery.getFoundDevices().size());
                menu = DialogFactory.create(Strings.get(80),
                        Strings.get(23, count), 3);
                CatanCanvas.setSelection(-1, 1);
                break;

            case 2: { // DEVICE_LIST
                menu = new Menu(Strings.get(81),
                        AppCanvas.centerX, AppCanvas.centerY, 3, CatanCanvas.menuStyle);
                if (deviceItems.size() > 0) {
                    for (int i = 0; i < deviceItems.size(); i++) {
                        menu.addItem((MenuItem) deviceItems.elementAt(i));
                    }
                    hasItems = true;
                    CatanCanvas.setSelection(0, 3);
                } else {
                    hasItems = false;
                    // With no devices, a placeholder reading the count "0" is shown and cannot be
                    // selected.
                    MenuItem none = MenuItem.create(null, Strings.get(23, "0"));
                    none.selectable = false;
                    menu.addItem(none);
                    CatanCanvas.setSelection(-1, 3);
                }
                break;
            }

            case 3: { // REMOTE_DEVICES (cached)
                menu = new Menu(Strings.get(79),
                        AppCanvas.centerX, AppCanvas.centerY, 3, CatanCanvas.menuStyle);
                Vector rvec = BluetoothDiscovery.getKnownDevices();
                // Items are built in the order of getKnownDevices, so a menu index maps back to
                // the same known device.
                deviceItems = new Vector(rvec.size());
                for (int i = 0; i < rvec.size(); i++) {
                    KnownDevice remote = (KnownDevice) rvec.elementAt(i);
                    MenuItem item = MenuItem.create(null, remote.getName());
                    deviceItems.addElement(item);
                    menu.addItem(item);
                }
                hasItems = true;
                CatanCanvas.setSelection(0, 3);
                break;
            }
        }

        menu.show();
    }

    public final void deviceDiscovered() {
        // Updates only while the search dialog is shown, by relabelling its first item with the
        // new count.
        if (state == 1) {
            String count = String.valueOf(discovery.getFoundDevices().size());
            menu.getItem(0).label = Strings.get(23, count);
            menu.refresh();
            CatanCanvas.setSelection(-1, 1);
        }
    }

    /**
     * Called when the inquiry completes. If the search dialog is showing,
     * loads the found devices.
     */
    public final void inquiryCompleted() {
        // The found devices are loaded only when the canvas is in state 20 and this menu is still
        // searching; otherwise the result is ignored.
        if (CatanCanvas.getCurrentState() == 20 && state == 1) {
            startDeviceLoad(discovery.getFoundDevices());
        }
    }

    protected final void startDeviceLoad(Vector remoteDevices) {
        // Passes this menu and the devices to a DeviceLoader and starts it.
        DeviceLoader scenarioLoader = new DeviceLoader(this, remoteDevices);
        scenarioLoader.start();
    }

    public final void servicesDiscovered() {
    }

    /**
     * Hides the menu, detaches the listener and stops any inquiry or service search still running.
     */
    public final void dispose() {
        if (menu != null) {
            menu.hide();
        }
        if (discovery != null) {
            discovery.setListener(null);
            if (discovery.isInquiring()) {
                discovery.stopSearch();
            }
            if (discovery.isServiceSearchPending()) {
                discovery.cancelServiceSearch();
            }
        }
    }

    public final void handleInput() {
        switch (state) {
            case 0: // main menu
                if (Capabilities.isPressed(10)) {
                    menu.hide();
                    // Back from the main menu leaves for canvas state 7.
                    CatanCanvas.setState(7);
                } else if (menu.handleInput()) {
                    MenuItem selected = menu.getSelected();

                    if (selected == knownDevicesItem) {
                        // list the known devices
                        setState(3);
                    } else if (selected == searchItem) {
                        // start a new inquiry
                        setState(1);
                        // The search dialog is set up before the inquiry starts, so the first
                        // deviceDiscovered callback finds state 1.
                        discovery.startSearch();
                    }
                }
                break;

            case 1: // SEARCHING_FOR_DEVICES
                if (Capabilities.isPressed(10)) {
                    // Cancel scan
                    if (discovery.isInquiring()) {
                        discovery.stopSearch();
                        // The listener is reattached in every case, so it remains this menu after
                        // the cancel.
                        discovery.setListener(null);
                    }
                    discovery.setListener(this);
                    setState(0);
                } else {
                    menu.handleInput();
                }
                break;

            case 2: // DEVICE_LIST
            case 3: { // REMOTE_DEVICES
                if (Capabilities.isPressed(10)) {
                    setState(0);
                    break;
                }
                // Back returns to the main menu. A choice counts only when hasItems is set; the
                // chosen index then selects from the known or the found devices, depending on the
                // state.
                if (menu.handleInput() && hasItems) {
                    int idx = menu.getSelectedIndex();
                    DeviceListMenu self = this;
                    if (state == 3) {
                        self.selectedDevice = (RemoteDevice) BluetoothDiscovery.getKnownDevices().elementAt(idx);
                    } else if (self.state == 2) {
                        self.selectedDevice = (RemoteDevice) self.discovery.getFoundDevices().elementAt(idx);
                    }
                    self.deviceItems.elementAt(idx);
                    // The listener is detached before leaving so that later discovery callbacks do
                    // not touch this menu.
                    self.discovery.setListener(null);
                    self.menu.hide();
                    CatanCanvas.setState(21);
                }
                break;
            }
        }
    }
}
