/**
 * Waits for a client on one connection slot of the server.
 */
public final class ConnectThread extends Thread {
  private final Overlay overlay;
  private final int connectionIndex;
  private final boolean awaiting;

  public ConnectThread(Overlay overlay, int connectionIndex, boolean awaiting) {
    this.overlay = overlay;
    this.connectionIndex = connectionIndex;
    this.awaiting = awaiting;
  }

  public void run() {
    Server server = overlay.server;
    if (server != null) {
      server.accept(connectionIndex, awaiting);
    }
  }
}
