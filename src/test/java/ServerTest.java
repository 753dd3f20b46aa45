/*
 * Routes MicroEmulator's record-store access to a single in-memory manager, so persistence code
 * runs under JUnit with no device. It then checks that the known-device list survives a save and
 * load through a named record store. Other test classes call setUpRecordStores from their own
 * setup.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.*;

public class ServerTest {
  @BeforeClass
  public static void setUpRecordStores() throws Exception {
    // BlueCove is switched to its emulated stack with an RMI registry on a fixed port.
    System.setProperty("bluecove.stack", "emulator");
    System.setProperty("bluecove.emu.rmiRegistry", "true");
    System.setProperty("bluecove.emu.rmiRegistryPort", "8097");
    Class emulator = Class.forName("org.microemu.MicroEmulator");
    final Object manager = Class.forName("org.microemu.util.MemoryRecordStoreManager").newInstance();
    // The proxy answers getRecordStoreManager with the shared manager and returns null for every
    // other method.
    Object proxy = Proxy.newProxyInstance(emulator.getClassLoader(), new Class[] {emulator},
        new InvocationHandler() {
          public Object invoke(Object p, Method m, Object[] args) {
            return m.getName().equals("getRecordStoreManager") ? manager : null;
          }
        });
    // MIDletBridge.setMicroEmulator is looked up and called by reflection, installing the proxy as
    // the emulator.
    Class.forName("org.microemu.MIDletBridge").getMethod("setMicroEmulator", emulator).invoke(null, proxy);
  }

  @Test
  public void knownDevicesSurviveSaveAndLoad() {
    // Clearing first means elementAt(0) after the load can only be the device written here.
    BluetoothDiscovery.getKnownDevices().removeAllElements();
    BluetoothDiscovery.getKnownDevices().addElement(new KnownDevice("0B10000000FF", "Host"));
    BluetoothDiscovery.save("TEST_CACHE");
    // Emptying the list between save and load shows that the entry came back from the store, not
    // from memory.
    BluetoothDiscovery.getKnownDevices().removeAllElements();
    BluetoothDiscovery.load("TEST_CACHE");
    KnownDevice known = (KnownDevice) BluetoothDiscovery.getKnownDevices().elementAt(0);
    Assert.assertEquals("0B10000000FF", known.getBluetoothAddress());
    Assert.assertEquals("Host", known.getName());
  }
}
