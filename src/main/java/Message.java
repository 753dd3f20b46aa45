import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame of the Bluetooth link: a type and its data. Immutable.
 * On the wire: byte type, int length, data.
 */
public final class Message {
  private final int type;
  private final byte[] data;
  private final int connection;

  public Message(int type) {
    this(new byte[0], type);
  }

  public Message(byte[] data, int type) {
    this(data, type, -1);
  }

  private Message(byte[] data, int type, int connection) {
    this.data = data;
    this.type = type;
    this.connection = connection;
  }

  public final int getType() {
    return type;
  }

  public final byte[] getData() {
    return data;
  }

  /** The server slot the message came from or goes to; -1 on the client. */
  public final int getConnection() {
    return connection;
  }

  public final int getSource() {
    return connection;
  }

  final Message copyFor(int connection) {
    return new Message(data, type, connection);
  }

  final byte[] toFrame() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 5);
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(type);
    out.writeInt(data.length);
    out.write(data);
    out.close();
    return bytes.toByteArray();
  }

  static Message read(DataInputStream in, int connection) throws IOException {
    byte[] head = new byte[5];
    in.readFully(head);
    byte[] data = new byte[(head[1] & 255) << 24 | (head[2] & 255) << 16 | (head[3] & 255) << 8 | head[4] & 255];
    in.readFully(data);
    return new Message(data, head[0], connection);
  }
}
