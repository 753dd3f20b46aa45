/*
 * Puts one object over either a Bluetooth server or a Bluetooth client, chosen once by the two
 * factories, and routes messages and link events between that link and the game canvas. The link
 * layer calls back into connectionLost, linkLost, handleMessage and messageSent, and handleMessage
 * acts on the message type: link and lobby types are handled here and the rest go to the game's
 * message handler. One static dialog and its id are shared by every instance, so showDialog and
 * closeDialog replace or clear whatever is open. The closing flag silences later loss callbacks
 * once a disconnect starts, and pendingCount lets sendQuitAndWait wait until messageSent reports
 * the disconnects as sent.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Network overlay that wraps either the Bluetooth server (Server) or the
 * Bluetooth client (BluetoothClient) and gives the rest of the game a small,
 * limited interface to work with.
 */
public final class Overlay implements Callback {
  /**
   * Service UUID the server registers under; the false argument makes the UUID constructor read
   * the string as a full 128-bit value rather than a short one.
   */
  public static final UUID GAME_UUID = new UUID("720e0b6691cd11dc83140800200c9a66", false);
  private static UUID CLIENT_UUID = new UUID("2077331091ce11dc83140800200c9a66", false);
  private final String playerName;
  private final int portrait;
  /**
   * Shared by all instances; null means no dialog is up, and closeDialog requires it to be
   * non-null.
   */
  static Menu dialog;
  private final boolean isServer;
  private BluetoothClient client;
  Server server;

  /* Used during client shutdown and server shutdown to keep track
   * of how many disconnect replies are still outstanding.
   */
  private volatile int pendingCount = 0;
   
  /**
   * Once set, connectionLost() and linkLost() do nothing.
   */
  private volatile boolean closing = false;

  /**
   * Set instead of showing the disconnect dialog when the canvas is hidden.
   */
  private boolean deferred = false;
  /**
   * Player slot list supplied by setItems; handleClientOnline and allRemotePlayersConnected read
   * it, so setItems must run before a client announces itself.
   */
  private Vector items;

  /**
   * Holds the state last passed to showDialog, or -1 when none, so handlers close only the dialog
   * they opened, e.g. message 23 closes only dialog 7.
   */
  private static int dialogId = -1;
  
  /**
   * The version argument is not used, and the server's own portrait stays 0 because the server
   * never sends a hello.
   */
  private Overlay(String playerName, int version, int maxConnections) {
    isServer = true;
    this.playerName = playerName;
    portrait = 0;
    server = new Server("CATAN SERVER", GAME_UUID, this, maxConnections);
    client = null;
  }

  /**
   * Building the BluetoothClient may throw; createClient turns that into a null result.
   */
  private Overlay(ServiceRecord record, String clientName, int portrait) {
    isServer = false;
    this.playerName = clientName;
    this.portrait = portrait;
    server = null;

    client = new BluetoothClient(record, clientName, CLIENT_UUID, this);
  }

  /**
   * Creates the server side of the overlay.
   */
  public static Overlay createServer(String playerName, int maxConnections) {
    return new Overlay(playerName, 0, maxConnections);
  }

  /**
   * Creates the client side of the overlay for the given remote service.
   * Returns null if creating the connection fails.
   */
  public static Overlay createClient(
      String clientName, ServiceRecord remoteServiceRecord, int portrait) {
    try {
      return new Overlay(remoteServiceRecord, clientName, portrait);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Closes the open dialog, if any, and then the server or the client.
   */
  public final void disconnect() {
    // Closing the dialog first also pops the canvas selection that showDialog pushed.
    if (dialog != null) {
      closeDialog();
    }
    // At most one of server and client is set; nulling it makes a repeated disconnect do nothing.
    if (server != null) {
      server.close();
      server = null;
    }
    else if (client != null) {
      client.close();
      client = null;
    }
  }

  /**
   * Client side only, and only in canvas state 21: sends a type 0 hello holding the name as UTF,
   * the portrait byte and a status byte of 3, in the order handleClientOnline reads them back.
   * Status 3 makes the server answer with a type 28 phase message.
   */
  public final void sendHello() {
    if (client != null) {
      if (dialog != null) {
        closeDialog();
      }
      if (CatanCanvas.getCurrentState() == 21) {
        CatanCanvas.lineUp.setState(0);
        byte[] data = null;
        try {
          ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
          DataOutputStream outputStream = new DataOutputStream(arrayStream);
          outputStream.writeUTF(playerName);
          outputStream.writeByte(portrait);
          outputStream.writeByte(3);
          data = arrayStream.toByteArray();
          outputStream.close();
        }
        catch (Exception e) {
        }
        client.send(new Message(data, 0));
      }
    }
  }

  /**
   * Server callback for one dropped connection. In state 19 the slot name is cleared and listening
   * restarts at once; in state 22 it restarts only when no dialog is up; in state 15 the others
   * get a type 22 notice (clients show dialog 7), the reconnect dialog opens and listening
   * restarts.
   */
  public final void connectionLost(int connectionIndex) {
    if (closing) {
      return;
    }
    
    if (CatanCanvas.getCurrentState() == 19) {
      CatanCanvas.driverList.setSlotName(null, connectionIndex);
      acceptAgain(connectionIndex, false);
    }
    else if (CatanCanvas.getCurrentState() == 22) {
      if (dialog == null) {
        acceptAgain(connectionIndex, true);
      }
    }
    else if (CatanCanvas.getCurrentState() == 15) {
      if (dialog == null && !GameController.isUnitLost()) {
        sendToOthers(new Message(22), connectionIndex);
        showDialog(0);
        acceptAgain(connectionIndex, true);
      }
    }
  }

  /**
   * ConnectThread runs on its own thread, so the link callback returns without waiting for the new
   * connection.
   */
  private void acceptAgain(int connectionIndex, boolean awaiting) {
    ConnectThread connectThread = new ConnectThread(this, connectionIndex, awaiting);
    connectThread.start();
  }

  /**
   * Client callback for a lost link: the reconnect dialog appears only in states 21 and 15, but
   * reconnect is requested in any state unless closing is set.
   */
  public final void linkLost() {
    if (closing) {
      return;
    }

    if (CatanCanvas.getCurrentState() == 21) {
      if (dialog == null) {
        showDialog(0);
      }
    }
    else if (CatanCanvas.getCurrentState() == 15) {
      if (dialog == null && !GameController.isUnitLost()) {
        showDialog(0);
      }
    }

    client.reconnect();
  }

  public final void handleMessage(Message message) {
    switch (message.getType()) {
      // Reads the session code a reconnecting client sent; a failed read leaves it at -1. A
      // mismatch broadcasts type 24 (clients show dialog 2) and shows dialog 1 here; a match
      // broadcasts type 23 (clients close dialog 7) and closes this side's reconnect dialog 0.
      case -6:
        {
          // Compare the code sent by the client with the one kept for its connection.
          int code = -1;
          try {
            ByteArrayInputStream arrayStream =
                new ByteArrayInputStream(message.getData());
            DataInputStream inputStream = new DataInputStream(arrayStream);
            code = inputStream.readInt();
            inputStream.close();
          }
          catch (IOException e) {
          }
          if (server.getSessionCode(message.getConnection()) != code) {
            sendToAll(new Message(24));
            showDialog(1);
            return;
          }
          sendToAll(new Message(23));
          if (dialog != null && dialogId == 0) {
            closeDialog();
          }
        }
        return;
      case -5:
        Debug.check(!isServer);
        showDialog(5);
        return;
      case -2:
        return;
      case 0:
        handleClientOnline(message);
        return;
      // The break leaves the switch at its end, which has the same effect as the returns used by
      // the other cases.
      case 1:
        CatanCanvas.lineUp.setState(0);
        break;
      // Disconnect notice. On the server the result depends on the canvas state; on a client it
      // ends the session, and the dialog waits behind the deferred flag when the canvas is hidden.
      case 2:
        if (isServer) {
          if (CatanCanvas.getCurrentState() == 19) {
            CatanCanvas.driverList.setSlotName(null, message.getConnection());
            server.dropConnection(message.getConnection());
            // Dialog 6 opens only if this was the last connection.
            showIfAllLeft();
          }
          else if (CatanCanvas.getCurrentState() == 22) {
            CatanCanvas.tournament.hideStatus();
            if (!AppCanvas.hidden) {
              showDialog(1);
            } else {
              deferred = true;
            }
            // The leaver is excluded from the relay, and closing is set afterwards so the
            // connectionLost calls caused by the others leaving are ignored.
            sendToOthers(new Message(2), message.getConnection());
            closing = true;
          }
          else if (CatanCanvas.getCurrentState() == 15) {
            if (!GameController.isUnitLost()) {
              // Locking this keeps the close, flag and dialog steps together against other code
              // that synchronizes on this overlay.
              synchronized (this) {
                if (dialog != null) {
                  closeDialog();
                }
                closing = true;
                showDialog(1);
                sendToOthers(new Message(2), message.getConnection());
              }
            }
          }
        }
        else {
          if (CatanCanvas.getCurrentState() == 21) {
            if (!AppCanvas.hidden) {
              showDialog(2);
            } else {
              deferred = true;
            }
            closing = true;
            client.disconnect();
          }
          else if (CatanCanvas.getCurrentState() == 15) {
            if (!GameController.isUnitLost()) {
              if (dialog != null) {
                closeDialog();
              }
              closing = true;
              client.disconnect();
              showDialog(2);
            }
          }
        }
        return;
      // Only the server in state 22 reacts; everything else ignores type 3.
      case 3:
        if (isServer && CatanCanvas.getCurrentState() == 22) {
          CatanCanvas.tournament.onItemLoaded();
        }
        return;
      case 4:
        CatanCanvas.handleUpdate(message);
        return;
      // Type 22 arrives from a server whose other connection dropped; an already open dialog is
      // left in place.
      case 22:
        Debug.check(!isServer);
        if (dialog == null) {
          showDialog(7);
        }
        return;
      case 23:
        Debug.check(!isServer);
        if (dialog != null && dialogId == 7) {
          closeDialog();
        }
        return;
      case 24:
        showDialog(2);
        return;
      case 25:
        Debug.check(!isServer);
        showDialog(5);
        return;
      // The single data byte is the phase, e.g. the value 3 sent by handleClientOnline.
      case 28:
        Debug.check(!isServer);
        try {
          ByteArrayInputStream arrayStream =
              new ByteArrayInputStream(message.getData());
          DataInputStream inputStream = new DataInputStream(arrayStream);
          byte phase = inputStream.readByte();
          inputStream.close();
          GameMessageHandler.setPhase(phase);
        }
        catch (IOException e) {
        }
        return;
      // Spins, yielding the thread, until the game controller has a handler or closing is set; if
      // closing wins, the message is dropped. Clients queue the payload while the server
      // dispatches it directly.
      default:
        {
          GameMessageHandler handler;
          while ((handler = GameController.getSender()) == null && !closing) {
            Thread.yield();
          }
          if (handler == null) {
            return;
          }
          if (!isServer) {
            handler.enqueue(message.getData());
          } else {
            handler.dispatch(message.getData(), false);
          }
        }
        return;  
    }
  }

  /**
   * Acts only in state 19. Parses name, portrait byte and an optional status byte; with no byte
   * after the portrait the status is 1, and a parse failure keeps the defaults. Kind-2 slots are
   * checked in list order, so the first one that is unassigned (-10) or already bound to this
   * connection is updated.
   */
  private void handleClientOnline(Message message) {
    if (CatanCanvas.getCurrentState() == 19) {
      String name = null;
      byte sex = -1;
      byte status = 0;
      try {
        ByteArrayInputStream arrayStream =
            new ByteArrayInputStream(message.getData());
        DataInputStream inputStream = new DataInputStream(arrayStream);
        name = inputStream.readUTF();
        sex = inputStream.readByte();
        int bytes = inputStream.available();
        if (bytes == 0) {
          status = 1;
        } else {
          status = inputStream.readByte();
        }
      }
      catch (Exception e) {
      }

      boolean found = false;
      for (int i = 0; i < items.size(); i++) {
        Item item = (Item) items.elementAt(i);
        if (item.getKind() == 2) {
          if (item.getConnection() == -10) {
            String[] names = server.getNames();
            int connectionIndex = message.getConnection();
            found = true;
            item.setConnection(connectionIndex);
            // The server's name table is indexed by connection index, the same index stored in the
            // slot.
            item.setConnectionName(names[connectionIndex]);
            item.status = status;
            item.setName(name);
            item.setPortrait(sex);
            CatanCanvas.driverList.setSlotName(name, connectionIndex);
            // A type 1 reply makes the client set its lineUp state to 0.
            server.sendEmpty(1, connectionIndex);
            if (status == 3) {
              server.sendImmediate(
                  new Message(
                      new byte[] {
                          3
                      },
                      28),
                  connectionIndex);
            }
            break;
          }
          else if (item.getConnection() == message.getConnection()) {
            found = true;
            item.status = status;
            CatanCanvas.driverList.setSlotName(name, message.getConnection());
            server.sendEmpty(1, message.getConnection());
            if (status == 3) {
              server.sendImmediate(
                  new Message(
                      new byte[] {
                          3
                      },
                      28),
                  message.getConnection());
            }
            break;
          }
        }
      }

      // No free or matching slot: type 25 makes the client show dialog 5, and once it is sent
      // messageSent drops the connection.
      if (!found) {
        server.sendEmpty(25, message.getConnection());
      }

      // Start is enabled only when every kind-2 slot is bound and its connection is still up; with
      // no kind-2 slots it is enabled.
      CatanCanvas.driverList.setStartEnabled(allRemotePlayersConnected());
    }
  }

  /**
   * Sends a disconnect to every open connection and waits up to 15 seconds
   * for the replies.
   */
  public final void sendQuitAndWait() {
    // The server counts its live connections before broadcasting, and messageSent lowers the count
    // by one as each type 2 goes out. A client counts 1 if its link is open, and messageSent
    // clears it.
    if (isServer) {
      pendingCount = 0;
      for (int i = 0; i < server.getConnectionCount(); i++) {
        if (server.isConnected(i)) {
          pendingCount++;
        }
      }
        
      if (pendingCount > 0) {
        sendToAll(new Message(2));
      }
    }
    else {
      if (client == null) {
        return;
      }

      pendingCount = client.isOpen() ? 1 : 0;
      if (client.isOpen()) {
        sendEmpty(2);
      }
    }

    if (pendingCount == 0) {
      return;
    }

    // Busy-waits with yields for at most 15000 ms. With three live connections the count starts at
    // 3 and the loop ends after the third sent notice or when the time runs out.
    long start = System.currentTimeMillis();
    while (pendingCount > 0) {
      Thread.yield();
      long now = System.currentTimeMillis();
      if (now - start > 15000L) {
        break;
      }
    }
  }
    
  /**
   * When the server has no connections left, hides the current dialog and shows dialog 6 instead.
   */
  final void showIfAllLeft() {
    boolean hasConnections = this.server.hasConnections();
    if (!hasConnections) {
      if (dialog != null) {
        dialog.hide();
      }
      showDialog(6);
    }
  }

  public final void messageSent(Message message) {
    if (isServer) {
      // Type 2 is counted only while pendingCount is positive, so a disconnect relayed outside
      // sendQuitAndWait does not close its connection here.
      if (message.getType() == 2 && pendingCount > 0) {
        pendingCount--;
        closing = true;
        if (server != null) {
          server.closeConnection(message.getSource());
        }
      }
      else if (message.getType() == 25) {
        server.dropConnection(message.getSource());
      }
    }
    else {
      // Once the client's own disconnect is out, the wait in sendQuitAndWait ends and the link is
      // shut.
      if (message.getType() == 2) {
        pendingCount = 0;
        closing = true;
        client.disconnect();
        client.cleanup();
      }
    }
  }

  public final void sendToOthers(Message message, int connectionIndex) {
    server.sendToOthers(message, connectionIndex);
  }

  public final void sendToAll(Message message) {
    // An excluded index of -1 matches no connection, so every connection receives the message.
    server.sendToOthers(message, -1);
  }

  public final void flush() {
    server.flush();
  }

  /**
   * Client-side helpers; on a server overlay client is null.
   */
  public final boolean join() {
    return client.join();
  }

  public final void sendMessage(Message message) {
    client.send(message);
  }

  public final void sendEmpty(int code) {
    client.send(new Message(code));
  }
    
  public final boolean isConnected() {
    return client.isConnected();
  }

  public static boolean isDialogShown() {
    if (dialog != null) {
      return true;
    }
    return false;
  }

  /**
   * Index 0 of the list is skipped. Each kind-2 slot that already has a connection name writes it
   * into the server's name table at its connection index, so a slot bound to connection 2 fills
   * names[2].
   */
  public final void setItems(Vector items) {
    this.items = items;

    /* Copy the names of human players that already have one into the
     * server's name table.
     */
    Vector assigned = new Vector();
    for (int i = 1; i < this.items.size(); i++) {
      Item item = (Item) this.items.elementAt(i);
      if (item.getKind() == 2 && item.getConnectionName() != null) {
        assigned.addElement(item);
      }
    }

    if (!assigned.isEmpty()) {
      String[] names = server.getNames();
      for (int i = 0; i < assigned.size(); i++) {
        Item item = (Item) assigned.elementAt(i);
        names[item.getConnection()] = item.getConnectionName();
      }
      server.setNames(names);
    }
  }

  public final int getSlot() {
    return client.getSlot();
  }
    
  private boolean allRemotePlayersConnected() {
    boolean allDone = true;
    for (int i = 0; i < items.size(); i++) {
      Item item = (Item) items.elementAt(i);
      if (item.getKind() == 2) {
        // The -10 test comes first inside the &&, so isConnected is never asked about an
        // unassigned slot.
        allDone = allDone &
                  (item.getConnection() != -10 &&
                   server.isConnected(item.getConnection()));
      }
    }
    return allDone;
  }

  public final boolean isServer() {
    return isServer;
  }

  public final boolean isDeferred() {
    return deferred;
  }

  /**
   * Hands later link events to another callback, replacing this overlay in that role.
   */
  public final void setListener(Callback callback) {
    if (isServer) {
      server.setCallback(callback);
    }
    else {
      client.setCallback(callback);
    }
  }

  public static void closeDialog() {
    dialog.hide();
    dialog = null;
    dialogId = -1;
    CatanCanvas.popSelection();
  }

  /**
   * Any open dialog is closed first, so only one exists at a time. States with no case, such as 3,
   * leave title and message null. The selection pushed here is popped by closeDialog; dialogs 0
   * and 7 use a different selection than the rest.
   */
  public static void showDialog(int state) {
    if (dialog != null) {
      closeDialog();
    }

    Overlay.dialogId = state;
    String title = null;
    String message = null;
    switch (state) {
      case 0:
        title = Strings.get(38);
        message = Strings.get(39);
        break;
      case 1:
        title = Strings.get(40);
        message = Strings.get(41);
        // The extra save text is added only in state 15 when the game can be saved.
        if ((CatanCanvas.getCurrentState() == 15 &&
            GameController.canSave())) {
          message += Strings.get(42);
        }
        break;
      case 2:
        title = Strings.get(40);
        message = Strings.get(43);
        break;
      case 4:
        title = Strings.get(40);
        message = Strings.get(44);
        break;
      case 5:
        title = Strings.get(45);
        message = Strings.get(46);
        break;
      case 6:
        title = Strings.get(26);
        message = Strings.get(47);
        break;
      case 7:
        title = Strings.get(48);
        message = Strings.get(49);
        break;
      case 8:
        title = Strings.get(26);
        message = Strings.get(27);
        break;
    }

    CatanCanvas.pushSelection();
    if (state == 0 || state == 7) {
      CatanCanvas.setSelection(-1, 1);
    } else {
      CatanCanvas.setSelection(0, -1);
    }

    dialog = DialogFactory.create(title, message, 3);
    dialog.show();
  }

  /**
   * For dialogs 0 and 7, key 10 returns to the menu unless the game's sender is a client, in which
   * case input goes to the dialog. For other dialogs key 9 leaves: dialog 1 with a savable game
   * opens a main menu screen that returns to the main menu, and anything else resets to the menu.
   */
  public static void handleDialogInput() {
    if (dialogId == 0 || dialogId == 7) {
      if (GameController.getSender() == null ||
          !GameController.getSender().isClient()) {
        if (Capabilities.isPressed(10)) {
          resetToMenu();
        } else {
          dialog.handleInput();
        }
      } else {
        dialog.handleInput();
      }
    }
    else {
      if (Capabilities.isPressed(9)) {
        if (dialogId == 1 &&
            GameController.canSave()) {
          closeDialog();
          if (GameController.getCurrentScreen() instanceof MainMenuScreen) {
            ((MainMenuScreen) GameController.getCurrentScreen()).leaveState();
          }
          if (GameController.turnController != null) {
            GameController.turnController.close();
            GameController.endTurnPhase();
          }
          MainMenuScreen screen = new MainMenuScreen(GameController.getCurrentPlayer(), null, false, 7, false);
          screen.returnToMain = true;
          GameController.setScreen(screen);
          GameController.getCurrentScreen().refresh();
        } else {
          resetToMenu();
        }
      } else {
        dialog.handleInput();
      }
    }
  }

  /**
   * Inside state 15 the game controller is reset; elsewhere the canvas moves to state 5.
   */
  private static void resetToMenu() {
    closeDialog();
    if (CatanCanvas.getCurrentState() == 15) {
      GameController.resetState(false);
    } else {
      CatanCanvas.setState(5);
    }
  }

  /**
   * Serializes the flag and the whole game into one type 4 message and sends it at once to the
   * connection of each kind-2 player; clients pass it to CatanCanvas.handleUpdate.
   */
  public final void writeState(Game game, boolean forServer)
      throws IOException {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(byteStream);
    stream.writeBoolean(forServer);
    Game.write(game, stream);
    // The byte array is taken before the stream is closed, so the message already holds every
    // written byte.
    Message update = new Message(byteStream.toByteArray(), 4);
    stream.close();
    
    for (int i = 0; i < game.getPlayerCount(); i++) {
      if (game.getPlayer(i).getKind() == 2) {
        server.sendImmediate(update, game.getPlayer(i).getConnection());
      }
    }
  }
}
