import java.util.Vector;

import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.BlueCoveImpl;
import org.junit.*;

/** Host and clients as devices of BlueCove's emulated stack, in one JVM. */
public class LinkTest {
  /**
   * Takes both the host's and a client's callbacks; every method that changes state runs under the
   * recorder's lock and wakes waiters.
   */
  static class Recorder implements Callback, BluetoothListener {
    final Vector messages = new Vector();
    boolean searched;
    BluetoothClient client;
    Object stack;

    public synchronized void handleMessage(Message message) {
      messages.addElement(message);
      notifyAll();
    }

    public synchronized void connectionLost(int slot) {
      // A lost connection is recorded as a message of type -100 minus its slot: slot 0 gives -100,
      // slot 1 gives -101.
      handleMessage(new Message(-100 - slot));
    }

    public synchronized void servicesDiscovered() {
      searched = true;
      notifyAll();
    }

    synchronized Message take() throws InterruptedException {
      // Waits at most 20 times 500 ms; if nothing has come, firstElement throws and the test fails
      // instead of hanging.
      for (int i = 0; messages.isEmpty() && i < 20; i++) {
        wait(500);
      }
      Message m = (Message) messages.firstElement();
      messages.removeElementAt(0);
      return m;
    }

    public void messageSent(Message message) {
    }

    // reconnects as Overlay.linkLost does, on this emulated device's stack
    public void linkLost() {
      new Thread() {
        public void run() {
          try {
            // Stacks are thread-local, so the new thread must be put on this recorder's emulated
            // device before the client runs.
            BlueCoveImpl.setThreadBluetoothStackID(stack);
          } catch (Exception e) {
          }
          client.run();
        }
      }.start();
    }

    public void sendHello() {
    }

    public void deviceDiscovered() {
    }

    public void inquiryCompleted() {
    }
  }

  /** Joins the host from a new emulated device, as BluetoothConnector does. */
  static Recorder join(final String address) throws Exception {
    final Recorder r = new Recorder();
    Thread joiner = new Thread() {
      public void run() {
        try {
          BlueCoveImpl.setThreadBluetoothStackID(null);
          // Kept so threads started later, as in linkLost, can act as the same device.
          r.stack = BlueCoveImpl.getThreadBluetoothStackID();
          BluetoothDiscovery discovery = new BluetoothDiscovery();
          discovery.setListener(r);
          // The search starts inside the lock, so servicesDiscovered cannot set the flag and
          // notify before this thread waits.
          synchronized (r) {
            discovery.startServiceSearch(new KnownDevice(address, "Host"), Overlay.GAME_UUID);
            while (!r.searched) {
              r.wait();
            }
          }
          r.client = new BluetoothClient(discovery.getServiceRecords()[0], "Anna", null, r);
          r.client.join();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    joiner.start();
    // Bounded at 20 s; the recorder is returned even if joining failed, and later uses of its
    // client then fail.
    joiner.join(20000);
    return r;
  }

  @BeforeClass
  public static void stack() throws Exception {
    // The emulator's RMI registry lets several emulated devices share one JVM.
    System.setProperty("bluecove.stack", "emulator");
    System.setProperty("bluecove.emu.rmiRegistry", "true");
    System.setProperty("bluecove.emu.rmiRegistryPort", "8097");
    // Each thread gets its own stack; threads without one fall back to the main thread's.
    BlueCoveImpl.useThreadLocalBluetoothStack();
    BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    TurnTest.attach();
  }

  /** The host's game: the given players, then one on another phone (connection 0). */
  static Game hostGame(Item first, Item remote) {
    // One connection slot, so the remote player uses connection 0.
    GameController.overlay = Overlay.createServer("Host", 1);
    Game game = MatchFactory.create(1, null, true);
    game.addPlayer(first);
    remote.setName("Anna");
    remote.setConnection(0);
    game.addPlayer(remote);
    game.setupDeck();
    GameController.startGame(game, false, false, false);
    GameController.initialize(game);
    GameController.start();
    AppCanvas.timeStep = 5000;
    return game;
  }

  // the end of the turn reaches the other phone before the computer player's set-up moves it starts;
  // its gold picks are followed by their count, which a waiting phone counts down
  @Test
  public void hostSendsAMoveBeforeTheMovesItStarts() throws Exception {
    Game game = hostGame(PinEntryScreen.createComputerPlayer(1), new BlankItem());
    Recorder a = join(LocalDevice.getLocalDevice().getBluetoothAddress());
    // Up to 2 s for the client to be connected before anything is sent.
    for (int i = 0; i < 20 && !GameController.overlay.server.isConnected(0); i++) {
      Thread.sleep(100);
    }
    GameController.getSender().deliver(new byte[] {8, 0});
    Assert.assertEquals(8, a.take().getType());
    Assert.assertEquals(5, a.take().getType());
    Assert.assertEquals(6, a.take().getType());
    game.getPlayer(0).adjust(2, true);
    Assert.assertEquals(33, a.take().getType());
    Assert.assertEquals(34, a.take().getType());
    a.client.disconnect();
    GameController.overlay.disconnect();
  }

  // a 7 with 9 cards on the other phone: the host waits for its discard, then its own person moves the robber
  @Test
  public void hostWaitsForTheOtherPhonesDiscard() {
    Game game = hostGame(new Option("P", 0), new BlankItem());
    BuildRulesTest.toMainStage(game);
    Item remote = game.getPlayer(1);
    remote.add(new int[] {9, 0, 0, 0, 0});
    Card old = game.getDeck().robber;
    GameController.getSender().deliver(new byte[] {10, 0, 3, 4});
    TurnTest.run();
    // The remote's discard arrives as its own encoded message: 4 of its 9 cards.
    GameController.getSender().dispatch(GameMessageHandler.encodeDiscard(remote, new int[] {4, 0, 0, 0, 0}), false);
    TurnTest.run();
    // Fire confirms the robber's new hex for the host's own person.
    TurnTest.key(-5);
    Assert.assertNotSame(old, game.getDeck().robber);
    GameController.overlay.disconnect();
  }

  // in the game, a client whose link drops comes back with the session code (-6): the host's waiting dialog closes
  @Test
  public void clientComesBackWithTheSessionCode() throws Exception {
    hostGame(new Option("P", 0), new BlankItem());
    CatanCanvas.setState(15);
    Recorder a = join(LocalDevice.getLocalDevice().getBluetoothAddress());
    for (int i = 0; i < 20 && !GameController.overlay.server.isConnected(0); i++) {
      Thread.sleep(100);
    }
    GameController.overlay.server.dropConnection(0);
    Assert.assertTrue(Overlay.isDialogShown());
    Assert.assertEquals(23, a.take().getType());
    for (int i = 0; i < 20 && Overlay.isDialogShown(); i++) {
      Thread.sleep(100);
    }
    Assert.assertFalse(Overlay.isDialogShown());
    a.client.disconnect();
    GameController.overlay.disconnect();
  }

  // a special corner's discovery: the outcome the host acts on (seeded to 3, wool, grain and ore) reaches the other
  // phone in the move, as its byte before the closing no-speech flag
  @Test
  public void discoveryTravelsWithTheMove() throws Exception {
    Game game = hostGame(new Option("P", 0), new BlankItem());
    Recorder a = join(LocalDevice.getLocalDevice().getBluetoothAddress());
    for (int i = 0; i < 20 && !GameController.overlay.server.isConnected(0); i++) {
      Thread.sleep(100);
    }
    BuildRulesTest.toMainStage(game);
    Item p = game.getPlayer(0);
    game.getDeck().board.extras = new byte[][] {{2, 2, 0}};
    game.build(p, game.getDeck().getCell(2, 2).getMove(0), 2, false);
    // Seeded just before the road is sent, so the discovery comes out the same on every run.
    Game.random.setSeed(2);
    GameController.sendRoadOrShip((Battle) CardDeck.getCards(0, p).elementAt(0), 0, p, false);
    byte[] move = a.take().getData();
    TurnTest.run();
    Assert.assertArrayEquals(new int[] {0, 0, 1, 1, 1}, p.getCounts());
    Assert.assertEquals(3, move[move.length - 2]);
    a.client.disconnect();
    GameController.overlay.disconnect();
  }

  // a client that has left shuts the link its reconnect opens after: the host sees it go, not the session code
  @Test
  public void clientThatLeftShutsTheLinkItsReconnectOpens() throws Exception {
    Recorder host = new Recorder();
    final Server server = new Server("CATAN SERVER", Overlay.GAME_UUID, host, 1);
    Recorder a = join(LocalDevice.getLocalDevice().getBluetoothAddress());
    for (int i = 0; i < 20 && !server.isConnected(0); i++) {
      Thread.sleep(100);
    }
    a.client.disconnect();
    Assert.assertEquals(-100, host.take().getType());
    // accept runs on its own thread because it waits for the reconnect that linkLost starts.
    new Thread() {
      public void run() {
        server.accept(0, true);
      }
    }.start();
    a.linkLost();
    Assert.assertEquals(-100, host.take().getType());
    server.close();
  }

  @Test
  public void hostForwardsToOthersAndNoticesALostClient() throws Exception {
    Recorder host = new Recorder();
    Server server = new Server("CATAN SERVER", Overlay.GAME_UUID, host, 2);
    String address = LocalDevice.getLocalDevice().getBluetoothAddress();
    Recorder a = join(address);
    a.client.send(new Message(new byte[] {7, 9}, 0));
    Message hello = host.take();
    Assert.assertEquals(0, hello.getType());
    Assert.assertArrayEquals(new byte[] {7, 9}, hello.getData());
    Recorder b = join(address);
    b.client.send(new Message(0));
    // Two slots, so the second client takes the one the first did not: 1 minus the first's.
    Assert.assertEquals(1 - hello.getConnection(), host.take().getConnection());
    // The sender's connection is left out: b gets type 17 and a gets nothing.
    server.sendToOthers(GameMessageHandler.wrapMessage(new byte[] {17, 0}), hello.getConnection());
    Assert.assertEquals(17, b.take().getType());
    Assert.assertTrue(a.messages.isEmpty());
    Assert.assertEquals(hello.getConnection(), a.client.getSlot());
    Assert.assertEquals(1 - hello.getConnection(), b.client.getSlot());
    a.client.disconnect();
    Assert.assertEquals(-100 - hello.getConnection(), host.take().getType());
    // Losing a leaves b's connection open.
    Assert.assertTrue(server.isConnected(b.client.getSlot()));
    b.client.disconnect();
    server.close();
  }
}
