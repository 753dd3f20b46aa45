/*
 * Turns game events into compact byte packets and turns received packets back into changes to the
 * shared Game model, plus queued screens, notices and labels. The static encode methods write a
 * command byte, usually followed by the acting item's id and then the command's fields.
 * processMessage reads the same fields back in the same order, so each encoder and its case must
 * change together. In multiplayer, dispatch first passes a packet to the Overlay connection, then
 * either processes it at once or appends it to pendingMessages for dequeueAndProcess. The static
 * phase and waiting fields are shared across handlers: phase decides whether chat packets are
 * forwarded, and waiting is the countdown screen that sendReinforcements creates and
 * promptCommander decrements.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

  public final class GameMessageHandler
  {
    /**
     * Model whose player list is indexed by the one-byte item ids carried in the packets; every id
     * read from a packet goes through itemAt against its player count.
     */
    private final Game model;

    /**
     * Holds, for each kind-0 item, how many kind-0 items share its connection, counting itself;
     * entries of other kinds stay 0. Only isMovable reads it.
     */
    private final int[] groupSizes;
    /**
     * Set once in the constructor: true when the Bluetooth player selection over the model's
     * players is not empty. Every network path and the turn field depend on it.
     */
    private boolean multiplayer = false;
    /**
     * Item whose speech line from a road-or-ship packet was shown last, so repeats from the same
     * item are skipped; command 8 clears it at turn end.
     */
    private Item activePlayer = null;
    /**
     * Connection used for sending and for the server check; it is assigned only when multiplayer
     * is true, so every use must sit behind that test.
     */
    private Overlay turn;
    /**
     * FIFO of packets dispatched with direct set to false; dequeueAndProcess removes and handles
     * them one at a time, oldest first.
     */
    private Vector pendingMessages = new Vector();
    /** The screen in the action queue that waits for the other phones' picks. */
    private static MenuScreen waiting;
    /**
     * Static, so shared by every handler. dispatch forwards chat commands 29 and 30 only while it
     * equals 3. It starts at 1 and is changed by setPhase and, on the server, by command 21.
     */
    private static int phase = 1;

    public GameMessageHandler(Game model)
    {
      this.model = model;
      // Sized to the player count so that groupSizes can be indexed by item id; Java starts every
      // entry at 0.
      groupSizes = new int[model.getPlayerCount()];
      int[] arrGroupID = new int[model.getPlayerCount()];
      // Multiplayer is inferred from the player list itself rather than passed in, so the handler
      // must be built after the players are set up.
      multiplayer = !PinEntryScreen.selectBluetoothPlayers(model.getPlayers()).isEmpty();
      if (multiplayer)
      {
        this.turn = GameController.overlay;
        // A client seats the first player whose connection matches its own overlay slot; the
        // server does not seat itself here.
        if (!turn.isServer()) seatPlayer(this.turn.getSlot());
      }

      for (int x = 0; x < model.getPlayerCount(); x++)
      {
        arrGroupID[x] = model.getPlayer(x).getConnection();
      }

      // count, for each neutral item, the neutral items sharing its group
      for (int x = 0; x < model.getPlayerCount(); x++)
      {
        if (model.getPlayer(x).getKind() == 0)
        {
          // Example: with kind-0 items on connections 4, 4 and 7, the inner loop gives counts 2, 2
          // and 1, while a kind-1 item keeps 0.
          for (int y = 0; y < model.getPlayerCount(); y++)
          {
            if (model.getPlayer(y).getKind() == 0
              && arrGroupID[x] == arrGroupID[y]) groupSizes[x]++;
          }
        }
      }
    }

    /**
     * Hands the director the first player whose connection equals groupId, then stops; if no
     * player matches, nothing is assigned.
     */
    private void seatPlayer(int groupId)
    {
      Item template;
      for (int x = 0; x < model.getPlayerCount(); x++)
      {
        if ((template = model.getPlayer(x)).getConnection() == groupId)
        {
          GameController.getDirector().assignSeat(template);
          return;
        }
      }
    }

    /**
     * Reads the overlay's server flag directly, so it may only be called in multiplayer, where
     * turn is set.
     */
    public final boolean hasTurn()
    {
        return turn.isServer();
    }

    /**
     * Static setter for the chat-forwarding level; it affects every handler, because phase is
     * static.
     */
    public static void setPhase(byte newPhase)
    {
      phase = newPhase;
    }

    /**
     * Bounds-checks an id taken from a packet before the model is indexed. A bad id raises
     * IOException, which processMessage's catch records, and the rest of that packet is abandoned.
     */
    private Item itemAt(int id) throws IOException
    {
      if (id < 0 || id >= model.getPlayerCount())
      {
        throw new IOException("item id out of range: " + id);
      }
      return model.getPlayer(id);
    }

    /**
     * Array lookup that reports an out-of-range index, such as a corrupt type byte from the wire,
     * as IOException instead of an unchecked exception.
     */
    private static String entry(String[] values, int index) throws IOException
    {
      if (index < 0 || index >= values.length)
      {
        throw new IOException("index out of range: " + index);
      }
      return values[index];
    }

    /**
     * Writes a presence flag and, when it is set, the item's next line from its own text set;
     * readCycledText must consume exactly these fields or every later field in the packet is
     * misread.
     */
    private static void writeCycledText(DataOutputStream dos, Item item, String[][] texts) throws IOException
    {
      // Because && binds tighter than ||, this is true for any kind-1 item, or for a kind-2 item
      // that is a remote computer.
      boolean s = item.getKind() == 1 || item.getKind() == 2 && item.isRemoteComputer();
      dos.writeBoolean(s);
      if (s)
      {
        String[] texts1 = texts[item.getIndex()];
        item.cycle = (item.cycle + 1) % texts1.length;
        dos.writeUTF(texts1[item.cycle]);
      }
    }

    /**
     * Mirror of writeCycledText: reads the flag and, only when it is set, the UTF line, which is
     * passed to sendSpeech with the given heading.
     */
    private static void readCycledText(DataInputStream dataInputStream, Item item, String theirMessage,
                                       boolean force) throws IOException
    {
      if (dataInputStream.readBoolean())
      {
        GameController.sendSpeech(item, theirMessage, dataInputStream.readUTF(), force);
      }
    }

    /**
     * Settlement packet, command 5: item id, the move, the focus flag and an optional cycled line
     * from text set 0; case 5 decodes it.
     */
    public static byte[] encodeSettlement(Move currentMove, Item currentItem, boolean fromSpeech)
    {
      byte[] enc;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);

      enc = null;
      try
      {
        out.writeByte(5);
        out.writeByte(currentItem.getId());
        currentMove.write(out);
        out.writeBoolean(fromSpeech);
        writeCycledText(out, currentItem, Strings.getCycledTexts(0));
        // The array is taken before close; DataOutputStream writes straight into the byte stream,
        // so nothing is still pending at that point.
        enc = baos.toByteArray();
        out.close();
      } catch (IOException e)
      {
      }
      return enc;
    }

    /**
     * City packet, command 7, with the same layout as the settlement packet but text set 1; case 7
     * decodes it.
     */
    public static byte[] encodeCity(Move currentMove, Item currentItem, boolean fromSceen)
    {
      byte[] enc;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);

      enc = null;
      try
      {
        out.writeByte(7);
        out.writeByte(currentItem.getId());
        currentMove.write(out);
        out.writeBoolean(fromSceen);
        writeCycledText(out, currentItem, Strings.getCycledTexts(1));
        enc = baos.toByteArray();
        out.close();
      } catch (IOException e)
      {
      }
      return enc;
    }

    /**
     * Trade packet: command 12 when replyNow is set (a reply that case 12 collects), otherwise
     * command 11 (an offer that receiveTradeOffer applies); either way the sender id comes next,
     * then the choice.
     */
    public static byte[] encodeTrade(Item sender, Choice choice, boolean replyNow)
    {
      byte[] encodedResult;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);

      encodedResult = null;
      try
      {
        out.writeByte(replyNow ? 12 : 11);
        out.writeByte(sender.getId());
        choice.write(out);
        encodedResult = baos.toByteArray();
        out.close();
      } catch (IOException e)
      {
      }
      return encodedResult;
    }

    /**
     * Applies a trade choice by role. A client updates only its first kind-0 item. The server
     * applies the choice to every kind-0 item, then to every kind-1 item, and then settles the
     * target. A single-device game applies it only when the sender is the target.
     */
    private void receiveTradeOffer(DataInputStream dataInputStream, int senderCode) throws IOException
    {
      final Choice choice = Choice.read(dataInputStream);
      if (multiplayer)
      {
        // Client path: when the choice targets someone other than the local kind-0 item, that item
        // applies it and the current player's view and the screen are refreshed.
        if (!turn.isServer())
        {
          final Item neutral = findFirstNeutral();
          if (choice.target != neutral)
          {
            // The current player is cast to BlankItem; this branch relies on it being one.
            final BlankItem current = (BlankItem) model.getCurrentPlayer();
            neutral.applyChoice(choice);
            current.refresh();
            GameController.getCurrentScreen().refresh();
          }
          return;
        }

        Vector items = model.getPlayers();
        int neutralCnt = 0;
        // Counts kind-0 items first, so progress notices are shown only when more than one kind-0
        // item shares this device.
        for (int x = 0; x < model.getPlayerCount(); x++)
        {
          if (model.getPlayer(x).getKind() == 0)
          {
            neutralCnt++;
          }
        }

        for (int x = 0; x < items.size(); x++)
        {
          Item item = (Item) items.elementAt(x);
          if (item.getKind() == 0)
          {
            if (neutralCnt > 1 && item != choice.target)
            {
              String message = Strings.get(3, new String[]{item.getName(), choice.target.getName()});
              GameController.enqueueAction(new ProgressNotice(item, message));
            }
            // Every kind-0 item applies the choice, including the target itself; only the notice
            // skips the target.
            item.applyChoice(choice);
          }
        }

        for (int x = 0; x < items.size(); x++)
        {
          Item item = (Item) items.elementAt(x);
          if (item.getKind() == 1)
          {
            item.applyChoice(choice);
          }
        }

        // Finishes by the target's kind: kind 0 re-shows the saved selection screen, kinds 1 and 2
        // mark the target done, and kind 2 also refreshes the current screen.
        if (choice.target.getKind() == 0)
        {
          // Relies on SelectScreen2.activeScreen being set; it is cleared right after, so a second
          // trade resolved this way needs a new screen.
          GameController.queueScreen(SelectScreen2.activeScreen);
          SelectScreen2.activeScreen.refresh();
          SelectScreen2.activeScreen = null;
        } else if (choice.target.getKind() == 1)
        {
          choice.target.markDone();
        } else if (choice.target.getKind() == 2)
        {
          choice.target.markDone();
          GameController.getCurrentScreen().refresh();
        }
      } else if (itemAt(senderCode) == choice.target)
      {
        Vector items = model.getPlayers();
        for (int x = 0; x < items.size(); x++)
        {
          Item item = (Item) items.elementAt(x);
          // isMovable is true for every item that is not the only kind-0 item on its connection,
          // so the notice depends on the grouping counted in the constructor.
          if (isMovable(item.getId()) && item.getKind() == 0 && item != choice.target)
          {
            String message = Strings.get(3, new String[]{item.getName(), choice.target.getName()});
            GameController.enqueueAction(new ProgressNotice(item, message));
          }
          item.applyChoice(choice);
        }
        if (choice.target.getKind() == 0)
        {
          GameController.queueScreen(SelectScreen2.activeScreen);
          SelectScreen2.activeScreen.refresh();
          SelectScreen2.activeScreen = null;
        } else if (choice.target.getKind() == 1)
        {
          choice.target.markDone();
        }
      }
    }

    /**
     * Road-or-ship packet, command 6: item id, text flag, both moves of the battle, the outcome
     * byte, a freshly rolled outcome and a cycled line. Case 6 reads them in this order.
     */
    public static byte[] encodeRoadOrShip(Battle battle, int battleOutcome, Item item,
                                           boolean includeText)
    {
      byte[] enc;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);

      enc = null;
      try
      {
        out.writeByte(6);
        out.writeByte(item.getId());
        out.writeBoolean(includeText);
        battle.getMove(0).write(out);
        battle.getMove(1).write(out);
        out.writeByte(battleOutcome);
        // The roll is made while encoding, so every receiver applies the same value, not a local
        // roll.
        out.writeByte(GameController.getGame().rollOutcome(item));
        // The outcome picks the text set: exactly 1 uses set 2, and any other value uses set 3.
        if (battleOutcome == 1)
        {
          writeCycledText(out, item, Strings.getCycledTexts(2));
        } else
        {
          writeCycledText(out, item, Strings.getCycledTexts(3));
        }
        enc = baos.toByteArray();
        out.close();
      } catch (IOException e)
      {
      }
      return enc;
    }

    /**
     * Battle-end packet, command 31: item id and both battle moves; case 31 reads the pair back.
     */
    public static byte[] encodeBattleEnd(Battle battle, Item item)
    {
      byte[] encodedResult;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);

      encodedResult = null;
      try
      {
        out.writeByte(31);
        out.writeByte(item.getId());
        battle.getMove(0).write(out);
        battle.getMove(1).write(out);
        encodedResult = baos.toByteArray();
        out.close();
      } catch (IOException e)
      {
      }
      return encodedResult;
    }

    /**
     * Fixed six-byte packet, command 32, moving a number from one cell to another; coordinates are
     * cast to byte, so a value such as 200 would arrive as -56.
     */
    public static byte[] encodeMove(Item originator, Card item, Card target)
    {
      return new byte[]
        {
          32,
          (byte) originator.getId(),
          (byte) item.x,
          (byte) item.y,
          (byte) target.x,
          (byte) target.y,
        };
    }

    /**
     * Public transfer packet, command 13. A missing attacker or defender is sent as -1, which
     * receivePublicTransfer treats as absent, followed by a switch flag and five counts.
     */
    public static byte[] encodeCombat(Item receiver, int[] counts, Item attacker, Item defender, boolean controlSwitch)
    {
      return new byte[]
        {
          13,
          (byte) receiver.getId(),
          (byte)(attacker != null ? attacker.getId() : -1),
          (byte)(defender != null ? defender.getId() : -1),
          (byte)(controlSwitch ? 1 : 0),
          (byte) counts[0],
          (byte) counts[1],
          (byte) counts[2],
          (byte) counts[3],
          (byte) counts[4],
        };
    }

    private void receivePublicTransfer(DataInputStream swap, int owner) throws IOException
    {
      // Called only to validate the owner id; an invalid id aborts the packet before any animation
      // is queued.
      itemAt(owner);
      Item attacker = null;
      Item defender = null;
      byte id;

      if ((id = swap.readByte()) != -1)
      {
        attacker = itemAt(id);
      }
      if ((id = swap.readByte()) != -1)
      {
        defender = itemAt(id);
      }

      // Any byte other than 1 means no switch; the five signed counts follow in the order
      // encodeCombat wrote them.
      final boolean controlSwitch = swap.readByte() == 1;
      final int[] counts = new int[5];
      for (int x = 0; x < counts.length; x++)
      {
        counts[x] = swap.readByte();
      }

      GameController.enqueueAction(new RewardFlyAnimation(counts, attacker, defender,
        true, false));
      // A control switch marks the attacker done and needs the attacker id to have been present in
      // the packet.
      if (controlSwitch)
      {
        GameController.getGame().setItemDone(attacker.getId());
        if (defender != null)
        {
          GameController.setLabelExcept(Strings.get(4,
            new String[]
              {
                attacker.getName(),
                defender.getName()
              }), null);
        } else
        {
          GameController.setLabelExcept(Strings.get(11, attacker.getName()), null);
        }
      }
      if (multiplayer && attacker == null)
      {
        System.out.println("receivePublicTransfer - change to wait state?");
      }
    }

    /**
     * Transfer-detail packet, command 14: item id, optional subject and defender ids (-1 when
     * absent), five counts and a flag. When the flag is set, a cycled line from the subject's text
     * set 4 follows.
     */
    public static byte[] encodeCombatResult(Item item, Item option, int[] counts,
                                            Item cards, boolean flag)
    {
      byte[] encodedResult;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);

      encodedResult = null;
      try
      {
        out.writeByte(14);
        out.writeByte(item.getId());
        out.writeByte(option != null ? option.getId() : -1);
        out.writeByte(cards != null ? cards.getId() : -1);
        out.writeByte(counts[0]);
        out.writeByte(counts[1]);
        out.writeByte(counts[2]);
        out.writeByte(counts[3]);
        out.writeByte(counts[4]);
        out.writeBoolean(flag);
        if (flag)
        {
          writeCycledText(out, option, Strings.getCycledTexts(4));
        }
        encodedResult = baos.toByteArray();
        out.close();
      } catch (IOException e)
      {
      }
      return encodedResult;
    }

    /**
     * Decodes command 14 after processMessage has already consumed the command and item bytes;
     * reading therefore starts at the optional subject id.
     */
    private void receiveTransferDetails(DataInputStream swap) throws IOException
    {
      byte id;
      Item subject = null;
      Item current = GameController.getDirector().getCurrentItem();
      Item defender = null;

      if ((id = swap.readByte()) != -1) subject = itemAt(id);
      if ((id = swap.readByte()) != -1) defender = itemAt(id);
      final int[] reward = new int[5];
      for (int x = 0; x < reward.length; x++)
      {
        reward[x] = swap.readByte();
      }
      // Labels and counts are updated only when the flag is set; the fly animation below is queued
      // in both cases.
      if (swap.readBoolean())
      {
        readCycledText(swap, subject, Strings.get(61), true);
        model.setCounts(subject.getId(), reward);
        // Finds the last resource index with a count of at least 1; for counts {0,2,0,1,0} that is
        // 3. All zeros leave -1, and entry then throws after setCounts has already run.
        int highest = -1;
        for (int x = 0; x < reward.length; x++)
        {
          if (reward[x] >= 1)
          {
            highest = x;
          }
        }
        final String highestName = entry(Strings.getArray(44), highest);

        // Subject and defender get their own labels, so they are passed as the exclusion list for
        // the label everyone else sees.
        Vector items = new Vector(2);
        items.addElement(defender);
        items.addElement(subject);

        defender.setLabel(Strings.get(5,
          new String[]
            {
              highestName,
              subject.getName()
            }));
        subject.setLabel(Strings.get(6,
          new String[]
            {
              defender.getName(),
              highestName
            }));
        GameController.setLabelExcept(Strings.get(7,
          new String[]
            {
              defender.getName(),
              subject.getName()
            }), items);
      }

      // The animation is flagged as involving this device only when the current local item is the
      // subject or the defender.
      final boolean ok = subject == current || defender == current;
      GameController.enqueueAction(new RewardFlyAnimation(reward,
        subject, defender, ok, false));
    }

    /**
     * Discard packet, command 15: item id and five counts, each cast to byte.
     */
    public static byte[] encodeDiscard(Item item, int[] counts)
    {
      return new byte[]
        {
          15,
          (byte) item.getId(),
          (byte) counts[0],
          (byte) counts[1],
          (byte) counts[2],
          (byte) counts[3],
          (byte) counts[4],
        };
    }

    /**
     * Decodes a discard: animates the five counts and stores them as the item's counts; in
     * multiplayer a kind-2 item's discard may count down the waiting screen.
     */
    private void receiveDiscard(DataInputStream dos, int origin) throws IOException
    {
      Item subject = itemAt(origin);
      int[] reward = new int[5];
      for (int x = 0; x < reward.length; x++)
      {
        reward[x] = dos.readByte();
      }

      // The animation is marked as involving this device only when the discarding item is the
      // current local item.
      boolean involved = (subject == GameController.getDirector().getCurrentItem());
      GameController.enqueueAction(new RewardFlyAnimation(reward, subject, null,
        involved, true));
      model.setCounts(subject.getId(), reward);
      if (multiplayer)
      {
        promptCommander(subject);
      }
    }

    /**
     * Upgrade packet, command 34; unlike the other count packets, it carries six counts, and
     * receiveUpgrade reads six.
     */
    public static byte[] encodeUpgrade(Item item, int[] counts)
    {
      return new byte[]
        {
          34,
          (byte) item.getId(),
          (byte) counts[0],
          (byte) counts[1],
          (byte) counts[2],
          (byte) counts[3],
          (byte) counts[4],
          (byte) counts[5],
        };
    }

    /**
     * Animates six counts for the item and, in multiplayer, lets a kind-2 item count down the
     * waiting screen that applyTurnBonus set up.
     */
    private void receiveUpgrade(DataInputStream dataInputStream, int origin) throws IOException
    {
      Item subject = itemAt(origin);
      int[] reward = new int[6];
      for (int x = 0; x < reward.length; x++)
      {
        reward[x] = dataInputStream.readByte();
      }

      GameController.enqueueAction(new RewardFlyAnimation(reward,
        subject, null, true, false));
      if (multiplayer)
      {
        promptCommander(subject);
      }
    }

    /**
     * Special packet, command 33: item id and five counts.
     */
    public static byte[] encodeSpecial(Item subject, int[] counts)
    {
      return new byte[]
        {
          33,
          (byte) subject.getId(),
          (byte) counts[0],
          (byte) counts[1],
          (byte) counts[2],
          (byte) counts[3],
          (byte) counts[4],
        };
    }

    private void receiveSpecial(DataInputStream swap, int owner) throws IOException
    {
      final Item subject = itemAt(owner);
      final int[] reward = new int[5];
      for (int x = 0; x < reward.length; x++)
      {
        reward[x] = swap.readByte();
      }

      // The subject is passed in the second item position, with none in the first;
      // receivePublicTransfer uses these positions for attacker and defender.
      GameController.enqueueAction(new RewardFlyAnimation(reward, null, subject,
        true, false));
    }

    /**
     * A multiplayer client cannot roll, so it sends a command 9 request that the server answers
     * with a command 10 result. The server and a single-device game roll here at once.
     */
    public final byte[] encodeRoll(Item subject)
    {
      if (multiplayer && !turn.isServer())
      {
        return new byte[] {9, (byte) subject.getId()};
      }
      return buildStatusMessage(subject.getId());
    }

    /**
     * Flag packet, command 16: item id, the card type and the drag flag as 1 or 0; case 16 reads
     * them back as type and flag.
     */
    public static byte[] encodeFlag(Item itemHere, int note, boolean drag)
    {
      return new byte[]
        {
          16,
          (byte) itemHere.getId(),
          (byte) note,
          (byte)(drag ? 1 : 0),
        };
    }

    /**
     * Rolls the model's dice now and packs both dice as command 10; case 10 rebuilds the status
     * from these two bytes.
     */
    private byte[] buildStatusMessage(int itemId)
    {
      final Status status;
      status = model.rollDice();
      return new byte[] {10, (byte) itemId,
        (byte) status.first,
        (byte) status.second,};
    }

    /**
     * Two-byte start-robber packet, command 17, which case 17 uses to apply the item's delta.
     */
    public static byte[] encodeStartRobber(Item subject)
    {
      return new byte[]{17, (byte) subject.getId()};
    }

    /**
     * Robber packet, command 18: the card's y is written before its x, and case 18 swaps them back
     * when it looks up the cell.
     */
    public static byte[] encodePlaceRobber(Item item, Card card, boolean b)
    {
      return new byte[]
        {18,
          (byte) item.getId(),
          (byte) card.y,
          (byte) card.x,
          (byte)(b ? 1 : 0),
        };
    }

    /**
     * Chat packet, command 29: destination id, origin id, two UTF strings and two flags. Case 29
     * reads them back in this order, under its own names.
     */
    public static byte[] encodeChat(Item destination, Item origin, String senderName,
                                    String textContent, boolean styled, boolean bold)
    {
      byte[] enc;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);

      enc = null;
      try
      {
        out.writeByte(29);
        out.writeByte(destination.getId());
        out.writeByte(origin.getId());
        out.writeUTF(senderName);
        out.writeUTF(textContent);
        out.writeBoolean(styled);
        out.writeBoolean(bold);
        enc = baos.toByteArray();
        out.close();
      } catch (IOException e)
      {
      }
      return enc;
    }

    /**
     * Sends and then handles a packet straight away, without going through pendingMessages.
     */
    public final void deliver(byte[] message)
    {
      dispatch(message, true);
    }

    /**
     * Routes one packet. The server sends dice results to everyone. It sends other packets to
     * every connection except the one of the item in byte 1, and it holds chat back until phase is
     * 3. A client sends everything to the server, except chat while phase is not 3.
     */
    public final void dispatch(byte[] packet, boolean direct)
    {
      if (multiplayer)
      {
        if (turn.isServer())
        {
          if (packet[0] == 10)
          {
            turn.sendToAll(wrapMessage(packet));
          } else if (packet[0] != 29 && packet[0] != 30 || phase == 3)
          {
            // The item id in byte 1 is checked before use, so a packet with a bad id is simply not
            // forwarded on the server.
            if (packet[1] >= 0 && packet[1] < model.getPlayerCount())
            {
              turn.sendToOthers(wrapMessage(packet), model.getPlayer(packet[1]).getConnection());
            }
          }
        } else if ((packet[0] == 29 || packet[0] == 30) &&
          phase != 3)
        {
          // On a client, chat commands 29 and 30 are dropped from sending before phase 3, but they
          // are still processed locally below.
          ;
        } else
        {
          turn.sendMessage(wrapMessage(packet));
        }
      }
      // processed after it is sent: the moves it starts go out after it
      if (direct)
      {
        processMessage(packet);
      } else
      {
        enqueue(packet);
      }
    }

    /**
     * Appends the packet for later; nothing is sent here, so packets that must reach other devices
     * should go through dispatch.
     */
    public final void enqueue(byte[] data)
    {
      pendingMessages.addElement(data);
    }

    /**
     * Takes the oldest pending packet and processes it; returns false when the queue is empty, so
     * a caller can loop until false.
     */
    public final boolean dequeueAndProcess()
    {
      if (!pendingMessages.isEmpty())
      {
        byte[] data = (byte[]) pendingMessages.firstElement();
        pendingMessages.removeElementAt(0);
        processMessage(data);
        return true;
      }
      return false;
    }

    /**
     * Decodes one packet: byte 0 selects the command and byte 1 is read into localId for every
     * command, even where a case ignores it. An IOException in any case is recorded, and the rest
     * of that packet is skipped.
     */
    private void processMessage(byte[] encType)
    {
      DataInputStream swap;
      byte cmd;
      byte localId;
      try
      {
        swap = new DataInputStream(new ByteArrayInputStream(encType));
        cmd = swap.readByte();
        localId = swap.readByte();

        switch (cmd)
        {
          default:
          {
            // An unknown command byte throws GameException, which this method does not catch
            // unless it is an IOException.
            throw new GameException(
              "GameServer.evaluateMessage() unknown command (" + cmd + ") found!");
          }
          case 11:
          {
            receiveTradeOffer(swap, localId);
            break;
          }
          case 12:
          {
            // Collects one trade reply; once there are replies from all players but one, for
            // example 3 of 4, the current player's countdown advances.
            final Choice choice = Choice.read(swap);
            GameController.addChoice(choice);
            if (GameController.getPendingChoices().size()
              == model.getPlayerCount() - 1)
            {
              model.getCurrentPlayer().countDown();
            }
            break;
          }
          case 19:
          {
            final Item item = itemAt(localId);
            final byte ratio = swap.readByte();
            // entry validates the card index before the model is touched, so a bad index aborts
            // the packet before any card is played.
            final String message = Strings.get(11, new String[]{item.getName(),
              entry(Strings.getArray(45), ratio)});
            if (item.getKind() != 0)
            {
              GameController.enqueueAction(new Notice(Strings.get(62), message));
            }
            GameController.setLabelExcept(message, null);
            final int turnBefore = model.getLargestArmy();
            model.playDevelopmentCard(item, ratio);
            // Index 4 can change the largest army: announcements and the victory check happen only
            // when the holder differs after the play and is not -1.
            if (ratio == 4)
            {
              final int turnAfterwards;
              if ((turnAfterwards = model.getLargestArmy()) != turnBefore)
              {
                if (turnAfterwards != -1)
                {
                  if (item.getKind() == 1 && SettingsScreen.isSpeechEnabled())
                  {
                    GameController.sendRandomSpeech(item, Strings.get(63),
                      Strings.getCycledTexts(5), false);
                  } else
                  {
                    GameController.enqueueAction(new Notice(item, Strings.get(63),
                      Strings.get(16, item.getName()), false));
                  }
                  GameController.checkVictory(item);
                }
              }
            }
            break;
          }
          case 18:
          {
            // The first byte is the cell's y and the second its x, matching encodePlaceRobber, so
            // getCell receives x then y.
            final byte first = swap.readByte();
            final byte second = swap.readByte();
            final boolean shift;
            shift = swap.readByte() == 1;

            final Item item = itemAt(localId);
            final Card card = model.getDeck().getCell(second, first);
            final TargetSelection screen = new TargetSelection(item);
            // A set shift byte adds the card to the selection screen; otherwise the robber is
            // moved onto it.
            if (shift)
            {
              screen.addCard(card);
            } else
            {
              screen.moveRobber(card);
            }
            GameController.enqueueAction(screen);
            GameController.setLabelExcept(Strings.get(17,
              item.getName()), null);
            break;
          }
          case 17:
          {
            final Item item;
            // Kind-2 items skip the delta here.
            if ((item = itemAt(localId)).getKind() != 2)
            {
              item.applyDelta();
            }
            break;
          }
          case 16:
          {
            final byte type = swap.readByte();
            final boolean flag = swap.readByte() == 1;
            final Item itm = itemAt(localId);
            // Checked before any notice or label, so an invalid type aborts the packet without
            // partial output.
            final String typeName = entry(Strings.getArray(45), type);
            // A remote kind-2 item's card is drawn into the model here; for other kinds this case
            // only announces the card.
            if (multiplayer && itm.getKind() == 2)
            {
              model.drawDevelopmentCard(itm, flag);
            }
            final Notice notice;
            if (itm.getKind() == 0)
            {
              String message;
              if (flag)
              {
                message = Strings.get(12,
                  typeName);
              } else
              {
                message = Strings.get(13,
                  typeName);
              }
              notice = new Notice(Strings.get(62), message);
            } else
            {
              String message;
              if (flag)
              {
                message = Strings.get(14, itm.getName());
              } else
              {
                message = Strings.get(15, itm.getName());
              }
              notice = new Notice(Strings.get(62), message);
            }
            GameController.enqueueAction(notice);

            Vector items = new Vector();
            items.addElement(itm);

            String[] params = new String[]
              {
                itm.getName(),
                typeName
              };
            if (flag)
            {
              GameController.setLabelExcept(Strings.get(14, itm.getName()), items);
              itm.setLabel(Strings.get(8, params));
            } else
            {
              GameController.setLabelExcept(Strings.get(15, itm.getName()), items);
              itm.setLabel(Strings.get(9, params));
            }
            // Type 3 is followed by a victory check for the item.
            if (type == 3)
            {
              GameController.checkVictory(itm);
            }
            break;
          }
          case 13:
          {
            receivePublicTransfer(swap, localId);
            break;
          }
          case 14:
          {
            receiveTransferDetails(swap);
            break;
          }
          case 15:
          {
            receiveDiscard(swap, localId);
            break;
          }
          case 33:
          {
            receiveSpecial(swap, localId);
            break;
          }
          case 34:
          {
            receiveUpgrade(swap, localId);
            break;
          }
          case 9:
          {
            // A roll request is answered only by the server: it rolls for the requesting item and
            // dispatches the result, which is sent to all and processed here too.
            if (multiplayer && turn.isServer())
            {
              final byte[] statusCheck = buildStatusMessage(localId);
              dispatch(statusCheck, true);
            }
            break;
          }
          case 10:
          {
            final byte first = swap.readByte();
            final byte second = swap.readByte();
            final Status status = new Status(first, second);

            final Item itm = model.getCurrentPlayer();
            // Marks the turn as rolled before any outcome is handled, whichever branch follows.
            model.rolled = true;

            GameController.enqueueAction(new StatusView(status));

            // A total of 7 follows the hand-discard branches below, split into server, client and
            // single-device cases; any other total goes to the normal turn results.
            if (status.code != 7)
            {
              GameController.setLabelExcept(Strings.get(10, new String[]
                {
                  itm.getName(),
                  String.valueOf(status.code)
                }), null);
              GameController.processTurnResults(status.code);
            } else if (multiplayer)
            {
              if (turn.isServer())
              {
                // The server treats the roller as the one to announce; waiting screens are set up
                // only when the roller is not kind 2.
                final Item winner = itemAt(localId);
                final String message;
                GameController.setLabelExcept(message = Strings.get(21, winner.getName()), null);
                GameController.enqueueAction(new Notice(Strings.get(61), message));
                final boolean response = winner.getKind() != 2;
                if (response)
                {
                  sendReinforcements(countStrongOwners());
                }

                int modCnt = 0;
                for (int x = 0; x < model.getPlayerCount(); x++)
                {
                  final Item item;
                  // Every hand of more than 7 cards loses half, rounded down: 9 cards discard 4.
                  // Kind-0 items are counted for the follow-up notice, and kind-1 notices go on
                  // the screen queue.
                  if ((item = model.getPlayer(x)).getHandSize() > 7)
                  {
                    if (item.getKind() == 0)
                    {
                      modCnt++;
                      final String text = Strings.get(22, item.getName());
                      GameController.enqueueAction(new ProgressNotice(item, text));
                    } else
                    {
                      final Notice notice = new Notice(Strings.get(61),
                        Strings.get(22,
                          item.getName()));
                      if (item.getKind() == 1)
                      {
                        GameController.queueScreen(notice);
                      } else
                      {
                        GameController.enqueueAction(notice);
                      }
                    }
                    GameController.setLabelExcept(Strings.get(12,
                      new String[]{item.getName(), String.valueOf(item.getHandSize() / 2)}), null);
                    item.discard(item.getHandSize() / 2);
                  }
                }
                // The follow-up notice is shown only when at least one kind-0 item discarded and
                // the roller is itself kind 0.
                if (modCnt > 0 && winner.getKind() == 0)
                {
                  final String text = Strings.get(17, winner.getName());
                  GameController.enqueueAction(new ProgressNotice(winner, text));
                }
                model.getCurrentPlayer().applyDelta();
              } else
              {
                // A client changes only its first kind-0 item's hand; for other players it just
                // shows notices and labels, because their discards arrive from their own devices.
                final Item reward = findFirstNeutral();
                final boolean emulate = model.getCurrentPlayer().getKind() == 0;

                final String message = Strings.get(21, itemAt(localId).getName());
                GameController.enqueueAction(new Notice(Strings.get(61), message));
                GameController.setLabelExcept(message, null);

                // Only when the current player is kind 0 does the client set up the waiting screen
                // and apply the delta for its local item.
                if (emulate)
                {
                  sendReinforcements(countStrongOwners());
                }
                for (int x = 0; x < model.getPlayerCount(); x++)
                {
                  final Item item;
                  if ((item = model.getPlayer(x)).getHandSize() > 7)
                  {
                    final String counter = Strings.get(22,
                      model.getPlayer(x).getName());
                    GameController.enqueueAction(new Notice(Strings.get(61), counter));
                    GameController.setLabelExcept(Strings.get(12,
                      new String[]{item.getName(), String.valueOf(item.getHandSize() / 2)}), null);
                  }
                }
                if (reward.getHandSize() > 7)
                {
                  reward.discard(reward.getHandSize() / 2);
                }
                if (emulate)
                {
                  reward.applyDelta();
                }
              }
            } else
            {
              final Item winner = itemAt(localId);

              final String reply;
              reply = Strings.get(21, winner.getName());
              if (winner.getKind() != 0)
              {
                GameController.enqueueAction(new Notice(Strings.get(61),
                  reply));
              }
              GameController.setLabelExcept(reply, null);

              int novelty = 0;
              final int total = model.getPlayerCount();
              // Visits every player once, starting at the roller and wrapping: with 4 players and
              // roller 2, the order is 2, 3, 0, 1.
              for (int z = localId; z < localId + total; z++)
              {
                final Item item;
                final int strength;
                if ((strength = (item = model.getPlayer(z % total)).getHandSize()) > 7)
                {
                  if (item.getKind() == 0)
                  {
                    novelty++;
                    final String text = Strings.get(22, item.getName());
                    GameController.enqueueAction(new ProgressNotice(item, text));
                  }
                  // The hand size is read before discarding, so the label shows the amount taken,
                  // for example 4 of 9.
                  final int halved = strength / 2;
                  item.discard(halved);
                  GameController.setLabelExcept(Strings.get(12,
                    new String[]{item.getName(), String.valueOf(halved)}), null);
                }
              }
              if (novelty > 0)
              {
                final String message = Strings.get(17, winner.getName());
                if (winner.getKind() == 0)
                {
                  GameController.enqueueAction(new ProgressNotice(winner, message));
                } else
                {
                  GameController.queueScreen(new Notice(winner, Strings.get(61), message, false));
                }
              }
              winner.applyDelta();
            }
            // Whichever branch ran, the current player is marked done; the screen is refreshed
            // only for kinds other than 1, and only if a screen exists.
            itm.markDone();
            if (itm.getKind() != 1)
            {
              if (GameController.getCurrentScreen() != null)
              {
                GameController.getCurrentScreen().refresh();
              }
            }
            break;
          }
          case 6:
          {
            final Item item = itemAt(localId);
            final boolean ok = swap.readBoolean();

            // Java evaluates the receiver before the argument, so the first move in the stream is
            // read before the second, matching the write order.
            final Battle battle = model.getDeck().read(swap).read(model.getDeck().read(swap));
            // Both bytes are read in the order encodeRoadOrShip wrote the outcome and the roll;
            // the first goes to the screen, the second to resolveDiscovery.
            final byte id = swap.readByte();
            final int outcome = swap.readByte();

            final TargetSelection selection = new TargetSelection(item);
            selection.buildRoadOrShip(battle, id, ok);
            GameController.enqueueAction(selection);

            GameController.applyCardEffect(battle, item);
            GameController.useCard(battle, item);
            GameController.resolveDiscovery(battle, item, outcome);

            if (swap.readBoolean())
            {
              final String message = swap.readUTF();
              // Shows a speech line only when the item differs from the last speaker, so one
              // item's consecutive builds speak once.
              if (activePlayer != item)
              {
                activePlayer = item;
                GameController.sendSpeech(item, Strings.get(60), message, false);
              }
            }
            break;
          }
          case 31:
          {
            final Item item = itemAt(localId);
            final Battle battle = model.getDeck().read(swap).read(model.getDeck().read(swap));
            final Game game = GameController.getGame();
            // Kind-0 items resolve the battle immediately; other kinds get a selection screen
            // queued with the battle.
            if (item.getKind() == 0)
            {
              game.resolveBattle(battle, item);
            } else
            {
              TargetSelection screen = new TargetSelection(item);
              screen.setBattle(battle);
              GameController.enqueueAction(screen);
            }
            break;
          }
          case 7:
          {
            final Item item = itemAt(localId);
            final Move move = model.getDeck().read(swap);
            final boolean focusRequired = swap.readBoolean();

            final TargetSelection screen = new TargetSelection(item);
            screen.buildCity(move, focusRequired);
            GameController.enqueueAction(screen);
            // During stage 1, a city grants its surrounding cards with weight 2, but only when the
            // model also allows a retreat.
            if (model.getStage() == 1 && model.canRetreat())
            {
              applyCardEffects(item, move, 2);
            }
            readCycledText(swap, item, Strings.get(59), false);
            break;
          }
          case 5:
          {
            final Item item = itemAt(localId);
            final Move move = model.getDeck().read(swap);
            final boolean isFocused = swap.readBoolean();

            final TargetSelection screen = new TargetSelection(item);
            screen.buildSettlement(move, isFocused);
            GameController.enqueueAction(screen);
            // During stage 1, a settlement grants its surrounding cards with weight 1.
            if (model.getStage() == 1)
            {
              applyCardEffects(item, move, 1);
            }
            readCycledText(swap, item, Strings.get(58), false);
            break;
          }
          case 32:
          {
            final Item item = itemAt(localId);
            // Arguments are evaluated left to right, so each cell is looked up as x then y,
            // matching encodeMove.
            final Card sFrom = model.getDeck().getCell(swap.readByte(), swap.readByte());
            final Card dTo = model.getDeck().getCell(swap.readByte(), swap.readByte());

            // The source number is saved before it is cleared, and the screen then places that
            // saved amount on the target cell.
            final int startAmount = sFrom.getNumber();
            sFrom.setNumber(0);
            final TargetSelection screen = new TargetSelection(item);
            screen.moveNumber(dTo, startAmount);
            GameController.enqueueAction(screen);
            break;
          }
          case 8:
          {
            // Ends the turn: clears the request flag, resets the model's turn and clears the last
            // speaker, so the next turn's speech is shown again.
            GameController.requestSent = false;
            final Item item = model.getCurrentPlayer();
            model.resetTurn();
            GameController.finishAction(GameController.getCurrentPlayer(), item);
            activePlayer = null;
            break;
          }
          case 26:
          {
            final Notice message = new Notice(Strings.get(64),
              Strings.get(18, itemAt(localId).getName()));
            GameController.enqueueAction(message);
            break;
          }
          case 27:
          {
            final Notice message = new Notice(Strings.get(64),
              Strings.get(19, itemAt(localId).getName()));
            GameController.enqueueAction(message);
            break;
          }
          case 20:
          {
            // Command 20 has no effect beyond consuming its two header bytes.
            break;
          }
          case 29:
          {
            // Fields in encodeChat order: origin id, sender name, text, and then the styled and
            // bold flags, which this case uses as stamp choice and style.
            final Item itm = itemAt(swap.readByte());
            final String message = swap.readUTF();
            final String stampedMessage = swap.readUTF();
            final boolean hasStamp = swap.readBoolean();
            final boolean styled = swap.readBoolean();
            final Notice notice;
            if (hasStamp)
            {
              notice = new Notice(itm, message, stampedMessage, styled);
            } else
            {
              notice = new Notice(message, stampedMessage);
            }
            GameController.enqueueAction(notice);
            break;
          }
          case 30:
          {
            // Layout: origin id, text, style flag, second text, stamp flag, then an optional
            // speech line. When the speech line is absent, nothing is shown.
            final Item itm = itemAt(swap.readByte());
            final String message = swap.readUTF();
            final boolean styled = swap.readBoolean();
            final String stampedMessage = swap.readUTF();
            final boolean hasStamp = swap.readBoolean();
            if (swap.readBoolean())
            {
              final String speech = swap.readUTF();
              if (SettingsScreen.isSpeechEnabled())
              {
                GameController.sendSpeech(itm, message, speech, styled);
                // With speech enabled, the line is spoken and the case ends, so no notice is
                // queued.
                break;
              }
              final Notice notice;
              if (hasStamp)
              {
                notice = new Notice(itm, message, stampedMessage, styled);
              } else
              {
                notice = new Notice(message, stampedMessage);
              }
              GameController.enqueueAction(notice);
            }
            break;
          }
          case 21:
          {
            if (multiplayer)
            {
              final boolean all;
              // A byte of 1 means all; otherwise a notice names the current player.
              all = swap.readByte() == 1;
              GameController.getCurrentScreen().refresh();

              if (!all)
              {
                final String message = Strings.get(8, model.getCurrentPlayer().getName());
                GameController.enqueueAction(new Notice(Strings.get(51), message));
              }

              if (turn.isServer())
              {
                // chat forwarding is limited by the lowest level among the remote items
                phase = 3;
                // Lowers phase to the smallest status of any kind-2 item; statuses 3 and 2 give
                // phase 2, which stops chat forwarding.
                for (int x = 0; x < model.getPlayerCount(); x++)
                {
                  final Item item;
                  if ((item = model.getPlayer(x)).getKind() == 2)
                  {
                    if (item.status < phase)
                    {
                      phase = item.status;
                    }
                  }
                }
              }
            }
            break;
          }
        }
      } catch (IOException e)
      {
        // Any IOException from a short packet or a bad id or index is recorded; actions already
        // queued by the case stay queued.
        AppCanvas.recordError(e);
      }
    }

    /**
     * Counts kind-2 items holding more than 7 cards: the number of remote discards the waiting
     * screen must see.
     */
    private int countStrongOwners()
    {
      int total = 0;
      for (int x = 0; x < model.getPlayerCount(); x++)
      {
        final Item item;
        if ((item = model.getPlayer(x)).getKind() == 2 && item.getHandSize() > 7) total++;
      }
      return total;
    }

    /**
     * For a positive step, creates the countdown screen, stores it in the static waiting field for
     * promptCommander, and queues it; zero or less does nothing and keeps the old screen.
     */
    public static void sendReinforcements(int step)
    {
      if (step > 0)
      {
        final MenuScreen screen;
        (screen = waiting = new MenuScreen(5)).setCount(step);
        GameController.enqueueAction(screen);
      }
    }

    /**
     * Counts down the waiting screen for a kind-2 subject, relying on sendReinforcements having
     * set it. A client does so when the current player is kind 0, the server when the current
     * player is not kind 2.
     */
    private void promptCommander(Item subject)
    {
      if (subject.getKind() == 2)
      {
        final boolean active;
        if (!turn.isServer())
        {
          active = (model.getCurrentPlayer().getKind() == 0);
        } else
        {
          active = model.getCurrentPlayer().getKind() != 2;
        }
        if (active)
        {
          final MenuScreen screen;
          (screen = waiting).countDown();
        }
      }
    }

    /**
     * True for an id in range whose group count is not 1, so kind-0 items that share a connection
     * and all non-kind-0 items (count 0) qualify; ids out of range give false.
     */
    public final boolean isMovable(int id)
    {
      if (id >= 0 && id < model.getPlayerCount())
      {
        if (groupSizes[id] != 1)
        {
          return true;
        }
      }
      return false;
    }

    public final boolean isMultiplayer()
    {
      return multiplayer;
    }

    /**
     * True only in multiplayer when the overlay is not the server; checking multiplayer first
     * keeps the null overlay of a single-device game from being read.
     */
    public final boolean isClient()
    {
      return multiplayer && !turn.isServer();
    }

    /**
     * Returns the lowest-indexed kind-0 player, or null when there is none.
     */
    private Item findFirstNeutral()
    {
      for (int id = 0; id < model.getPlayerCount(); id++)
      {
        final Item item;
        if ((item = model.getPlayer(id)).getKind() == 0)
        {
          return item;
        }
      }
      return null;
    }

    /**
     * Wraps a packet for the overlay, tagging it with its command byte.
     */
    public static Message wrapMessage(byte[] data)
    {
      return new Message(data, data[0]);
    }

    /**
     * Handles players owning five of something. In multiplayer, when the given player is not kind
     * 2, a waiting screen is set up for each kind-2 owner. Then every owner, visited from id
     * onward with wraparound, is announced, gets a delta of 1 and is stored back in the model.
     */
    public final void applyTurnBonus(int id)
    {
      if (multiplayer && model.getPlayer(id).getKind() != 2)
      {
        int armySize = 0;
        for (int index = 0; index < model.getPlayerCount(); index++)
        {
          final Item item;
          if ((item = model.getPlayer(index)).getKind() == 2
            && model.countOwned(item) == 5) armySize++;
        }
        sendReinforcements(armySize);
      }
      String text;
      for (int count = id; count < id + model.getPlayerCount(); count++)
      {
        final Item item = model.getPlayer(count % model.getPlayerCount());
        // Only an exact count of 5 qualifies.
        if (model.countOwned(item) == 5)
        {
          text = Strings.get(20, item.getName());
          if (item.getKind() == 0)
          {
            GameController.enqueueAction(new ProgressNotice(item, text));
          } else
          {
            final Notice message = new Notice(item,
              Strings.get(52), text, false);
            if (item.getKind() == 1)
            {
              GameController.queueScreen(message);
            } else
            {
              GameController.enqueueAction(message);
            }
          }
          // Applies the bonus delta before storing the item back into the model.
          item.applyDelta(1, false);
          model.setItem(item);
        }
      }
    }

    /**
     * Grants the effects of up to three cards around a placed move. Level 5 applies a delta to the
     * subject directly. Levels 0 to 4 queue a card action and add the weight to that resource in
     * the model's counts array. Null cards and any other levels are skipped.
     */
    private void applyCardEffects(Item subject, Move move, int weight)
    {
      Card element;
      final int[] counts = model.getCounts();
      for (int index = 0; index < 3; index++)
      {
        if ((element = move.getCard(index)) != null)
        {
          if (element.level == 5)
          {
            subject.applyDelta(weight, true);
          } else if (element.level >= 0 && element.level < 5)
          {
            GameController.enqueueAction(new CardAction(element,
              move, subject, weight, false));
            // With weight 2 for a city, a level-1 card raises counts[1] by 2.
            counts[element.level] += weight;
          }
        }
      }
    }
  }
