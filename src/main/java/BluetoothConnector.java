/*
 * Runs the join step of a Bluetooth game once a target device has been picked, and also holds a
 * few static array, easing and shuffle helpers. The constructor registers itself as the discovery
 * listener and starts a service search. servicesDiscovered then takes the first record, opens a
 * client through Overlay into GameController.overlay and chooses a dialog state. onSelect drives
 * joining or cancelling from key input. cancelJoin tears down the search and connection and passes
 * the remembered devices back to the device list.
 */
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class BluetoothConnector implements BluetoothListener {

    // ----- remote connection -----
    private BluetoothDiscovery discovery; // device discovery transport
    /**
     * First record returned by the service search; the client connection is built from it.
     */
    private ServiceRecord serviceRecord;  // found BT service
    /**
     * Devices handed back to the device list when joining is cancelled; if it is empty, the canvas
     * goes to state 5 instead.
     */
    private Vector devices;               // discovered remote devices

    /**
     * Dialog state last passed to setState; onSelect only joins while it is 8 or 9.
     */
    private int currentState;
    /**
     * Dialog currently shown; it is hidden before each replacement.
     */
    private Menu currentMenu;

    /**
     * Creates a new connector and starts a service search on the given device.
     */
    public BluetoothConnector(RemoteDevice targetDevice, BluetoothDiscovery discoveryAgent) {
        devices = new Vector();
        discovery = discoveryAgent;
        // The listener is registered before the search starts, so the result reaches
        // servicesDiscovered.
        discovery.setListener(this);
        discovery.startServiceSearch(targetDevice, Overlay.GAME_UUID);
    }

    /**
     * Sets the devices list
     */
    public final void setDevices(Vector devices) {
        this.devices = devices;
    }

    /**
     * Device inquiry callbacks need no action here; only service results matter.
     */
    public final void deviceDiscovered() {
    }

    public final void inquiryCompleted() {
    }

    public final void servicesDiscovered() {
        ServiceRecord[] records = discovery.getServiceRecords();
        // A missing or empty result goes to state 3 and no connection is attempted.
        if (records == null || records.length < 1) {
            setState(3);
            return;
        }
        serviceRecord = records[0];

        // Connect to the service via Overlay
        GameController.overlay = Overlay.createClient(PinEntryScreen.getSavedName(),
                serviceRecord, PinEntryScreen.getSavedValue());

        // A null client goes to state 10.
        if (GameController.overlay == null) {
            setState(10);
            return;
        }

        // State 8 is chosen when the client is already connected and state 9 otherwise; both allow
        // a join through onSelect.
        boolean alreadyConnected = GameController.overlay.isConnected();
        if (alreadyConnected) {
            setState(8);
        } else {
            setState(9);
        }
    }

    // =============================================================
    //  UI
    // =============================================================

    public final void setState(int state) {
        // The old dialog is hidden first so that only one is ever on screen.
        if (currentMenu != null) {
            currentMenu.hide();
        }
        this.currentState = state;

        String title = null;
        String body = null;

        // A state with no case leaves title and body null, yet a dialog is still created from
        // them.
        switch (currentState) {
            case 0:
                title = Strings.get(66);
                body = Strings.get(67);
                CatanCanvas.setSelection(-1, 1);
                break;
            case 3:
                title = Strings.get(26);
                body = Strings.get(68);
                CatanCanvas.setSelection(-1, 3);
                break;
            case 4:
                title = Strings.get(69);
                body = Strings.get(70);
                CatanCanvas.setSelection(-1, 1);
                break;
            case 5:
                title = Strings.get(71);
                body = Strings.get(72);
                CatanCanvas.setSelection(-1, 1);
                break;
            case 8:
                title = Strings.get(73);
                body = Strings.get(74);
                CatanCanvas.setSelection(0, 1);
                break;
            case 9:
                title = Strings.get(26);
                body = Strings.get(75);
                CatanCanvas.setSelection(0, 1);
                break;
            case 10:
                title = Strings.get(3);
                body = Strings.get(76);
                CatanCanvas.setSelection(-1, 1);
                break;
        }

        currentMenu = DialogFactory.create(title, body, 3);
        currentMenu.show();
    }

    public final void onSelect() {
        // While the overlay shows its own dialog, every key goes to that dialog and none of the
        // keys below is checked.
        if (GameController.overlay != null && Overlay.isDialogShown()) {
            Overlay.handleDialogInput();
        } else if (Capabilities.isPressed(10)) {
            currentMenu.hide();
            cancelJoin();
        } else if (Capabilities.isPressed(9)) {
            // State 4 is shown before join runs, so its dialog is up during the call; a failed
            // join returns to state 9. In any other state key 9 does nothing.
            if (currentState == 8 || currentState == 9) {
                setState(4);
                if (!GameController.overlay.join()) {
                    setState(9);
                    return;
                }
            }
        } else {
            currentMenu.handleInput();
        }
    }

    /**
     * Dismiss and clean up the menu
     */
    public final void dismiss() {
        currentMenu.hide();
    }

    /**
     * Stops pending searches, closes the connection and goes back to the
     * device list (or the screen before it when no devices are known).
     */
    private void cancelJoin() {
        if (discovery != null) {
            discovery.setListener(null);
            // Cancelling repeats until no search is pending, and the listener is removed first so
            // that no callback arrives during teardown.
            while (discovery.isServiceSearchPending()) {
                discovery.cancelServiceSearch();
            }
        }
        if (GameController.overlay != null) {
            // The quit message is sent and awaited before disconnecting.
            GameController.overlay.sendQuitAndWait();
            GameController.overlay.disconnect();
        }
        if (devices.isEmpty()) {
            CatanCanvas.setState(5);
        } else {
            CatanCanvas.setState(20);
            CatanCanvas.checkList.startDeviceLoad(devices);
        }
    }

    /**
     * Registers no listener, starts no search and leaves the device list unset.
     */
    public BluetoothConnector() {
    }

    /**
     * Sums all elements in an integer array.
     */
    public static int sumArray(int[] array) {
        int sum = 0;
        // The int sum wraps on overflow; an empty array returns 0.
        for (int i = 0; i < array.length; i++) {
            sum += array[i];
        }
        return sum;
    }

    /**
     * Creates a shallow copy of an integer array.
     */
    public static int[] copyArray(int[] src) {
        int[] dst = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i];
        }
        return dst;
    }

    /**
     * Copies elements from source array to destination array.
     */
    public static void copyArrayInto(int[] src, int[] dst) {
        // dst must be at least as long as src, or an ArrayIndexOutOfBoundsException is thrown;
        // extra elements of dst are left unchanged.
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i];
        }
    }

    /**
     * Cubic ease-in/ease-out: maps t from 0..max onto 0..max, slow at both
     * ends and fastest around the midpoint.
     *
     * @param t current time/progress
     * @param max maximum value
     */
    public static long interpolate(long t, long max) {
        // max must be at least 2, because half is used as a divisor. Example with max 100: t=25
        // gives 15625/50/50 = 6, t=50 gives 100-50 = 50, and t=75 gives 100-6 = 94.
        long half = max >> 1;

        if (t < half) {
            return (t * t * t / half / half);
        } else {
            // inv mirrors t about the midpoint, so the second half is the first half's curve
            // reflected.
            long inv = half - (t - half);
            return (max - (inv * inv * inv / half / half));
        }
    }

    // ---------------------------------------------------------------
    // In-place random shuffle
    // ---------------------------------------------------------------
    public static void shuffle(Vector vec) {
        int size = vec.size();
        int remaining = size;

        // Each pass moves a random element from the first `remaining` slots to the end. The moved
        // elements collect at the tail and are not picked again. An empty vector is left as it is.
        for (int i = 0; i < size; i++) {
            int idx = Game.random.nextInt(remaining);
            Object swap = vec.elementAt(idx);
            vec.removeElementAt(idx);
            vec.addElement(swap);
            remaining--;
        }
    }

    // ---------------------------------------------------------------
    // Build a Vector of Integer objects from an int array
    // ---------------------------------------------------------------
    public static Vector toVector(int[] values) {
        Vector vec = new Vector(values.length);
        for (int i = 0; i < values.length; i++) {
            vec.addElement(new Integer(values[i]));
        }
        return vec;
    }
}
