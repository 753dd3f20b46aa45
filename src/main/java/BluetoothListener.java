/**
 * Device inquiry and service search events of BluetoothDiscovery.
 */
public interface BluetoothListener {
  void deviceDiscovered();

  void inquiryCompleted();

  void servicesDiscovered();
}
