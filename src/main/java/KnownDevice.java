import javax.bluetooth.RemoteDevice;

/**
 * A device remembered from an earlier game, with its name.
 */
public final class KnownDevice extends RemoteDevice {
  private final String name;

  protected KnownDevice(String address, String name) {
    super(address);
    this.name = name;
  }

  public final String getName() {
    return name;
  }
}
