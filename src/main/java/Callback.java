/**
 * Transport events of the Bluetooth server and client.
 */
public interface Callback {
  void handleMessage(Message message);

  void handleReply(Message message);

  void requestConnect(int connectionIndex);

  void poll();

  void sendHello();
}
