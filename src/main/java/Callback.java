/**
 * Transport events of the Bluetooth server and client.
 */
public interface Callback {
  void handleMessage(Message message);

  void messageSent(Message message);

  /**
   * connectionIndex tells which of several links dropped.
   */
  void connectionLost(int connectionIndex);

  /**
   * The client reports its single lost link here.
   */
  void linkLost();

  void sendHello();
}
