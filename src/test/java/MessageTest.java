import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.*;

public class MessageTest {
  @Test
  public void framesReadBackInOrder() throws Exception {
    Message game = GameMessageHandler.wrapMessage(new byte[] {17, 2});
    byte[] a = game.toFrame();
    byte[] b = new Message(-6).toFrame();
    byte[] both = new byte[a.length + b.length];
    System.arraycopy(a, 0, both, 0, a.length);
    System.arraycopy(b, 0, both, a.length, b.length);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(both));
    Message first = Message.read(in, 3);
    Message second = Message.read(in, 3);
    Assert.assertEquals(17, first.getType());
    Assert.assertArrayEquals(new byte[] {17, 2}, first.getData());
    Assert.assertEquals(3, first.getConnection());
    Assert.assertEquals(0, second.getData().length);
  }
}
