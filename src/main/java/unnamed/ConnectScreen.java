/*
 * Runs an item and gold storage screen that either talks to a server or, in local mode, works on a
 * storage box saved on the device. In network mode, requestAction queues one command and shows a
 * loading box. The worker thread started in state 1 sends the command through sendPendingCommand.
 * update, on the UI side, takes one server packet per frame and passes it to handleServerPacket,
 * which adjusts bags, gold and the item list and opens the next panel. The state, the queued
 * command, the selected slot and count, the gold amounts and itemList are static, so the worker
 * thread, the UI thread and the panels all read and write them. While kmWhLocal is set,
 * requestAction sends commands to the kmWh methods instead; these move items and gold between the
 * bags and a 15-slot ItemStorage kept by Hero2WarehouseStore, and in gift mode they send single
 * items through Hero2GiftLink.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public abstract class ConnectScreen extends BasePanel implements Runnable {
    /**
     * Set by changeState or directly: 1 and 2 make handleBusyKey swallow keys, 2 and 11 make
     * requestAction drop requests, 10 and 11 stop the worker loop and packet handling, and 3 is
     * where each handled reply leaves it.
     */
    public static byte state;

    /**
     * -1 means nothing is queued; requestAction writes it and sendPendingCommand takes and clears
     * it.
     */
    public static byte pendingCommand = -1;

    /**
     * Stored gold read from a command 17 or 20 reply, or copied from kmWhGold in local mode.
     */
    public static int gold = 0;

    /**
     * Amount sent with command 20; in local mode a positive value deposits and a negative value
     * withdraws.
     */
    public static int goldAmount;

    /**
     * Zero or more is a main bag slot (or an itemList index for command 11); a negative value n
     * means small bag slot -n-1, so -1 is slot 0.
     */
    public static byte itemIndex;
    public static byte itemCount;
    /**
     * Copy of the deposited item; its uid is also what command 11 sends, and a rejected deposit
     * puts it back into the bag.
     */
    public static Item pendingItem;
    /**
     * Set to true whenever itemList is replaced.
     */
    public static boolean dirty2;

    /**
     * Item list from the last server list reply, or in local mode the box's own slots Vector (the
     * same object, shared).
     */
    public static Vector itemList;

    /**
     * Message records looked up by id; clearState sets this to null, so showing any message after
     * that needs it loaded again.
     */
    public static DataFile texts;

    public static byte savedVolume;

    /**
     * update disconnects once more than 300000 ms (five minutes) have passed since this time.
     */
    public static long lastPacketTime;
    /**
     * The Runnable that the worker thread runs; set on entering state 1.
     */
    public static ConnectScreen instance;

    private Object lock = new Object();

    public boolean running;
    /**
     * When true, requestAction and update skip the network and the kmWh methods serve requests;
     * set by the two open methods and cleared by the two cancel methods.
     */
    private static boolean kmWhLocal;
    /**
     * Makes command 11 send through the gift link instead of withdrawing into the main bag, and
     * turns on the gift key handlers.
     */
    private static boolean kmWhGift;
    private static int kmWhGold;
    /**
     * Local 15-slot box, saved together with kmWhGold by kmWhSave.
     */
    private static ItemStorage kmWhBox;
    /**
     * List screen opened by kmWhShowItems; the gift key handlers act on it only while it is
     * non-null.
     */
    private static InventoryScreen kmWhGiftList;
    /**
     * Panel set by kmWhOpen; screens opened by kmWhShowGold and kmWhShowItems attach to it.
     */
    private static ConnectScreen kmWhSelf;

    public ConnectScreen(BasePanel parent, byte connectionId) {
        super(parent, connectionId);
        dirty2 = false;
    }


    /**
     * Returns false outside states 1 and 2, so normal key handling goes on; during them every key
     * counts as handled, and key 8 also closes the sub menu and leaves through exitToMenu.
     */
    public boolean handleBusyKey(int key) {
        if (state != 2 && state != 1)
            return false;
        if (key == 8) {
            closeSubMenu(0);
            exitToMenu();
        }
        return true;
    }


    /**
     * The volume is restored before disconnecting. Because the parent closes last, clearState has
     * already dropped the tables it would still reference.
     */
    public void exitToMenu() {
        GameLoop.volume = savedVolume;
        if (GameLoop.soundOn)
            SoundManager.playBgm((byte) 1, true);
        NetworkClient.disconnect();
        clearState();
        parent.closeSubMenu(0);
    }


    /**
     * Drops the menu icons, the texts and the item list, and clears the pending transfer.
     */
    public void clearState() {
        ItemMenu.menuIcons = null;
        texts = null;
        itemList = null;
        resetPending();
    }


    /**
     * State 1 stops background music, queues command 2 with loading text 0 and starts the worker
     * thread. States 10 and 11 drop any queued command, disconnect and show a failure box or menu,
     * and state 3 only drops the queued command. Other values just set state.
     */
    public void changeState(byte nextState) {
        state = nextState;
        switch (state) {
            case 1:
                instance = this;
                SoundManager.clearBgmIfCurrent();
                SoundManager.stopBgm();
                // requestAction runs before the thread starts, so the thread finds command 2
                // already queued and state already at 2.
                requestAction((byte) 2, 0);
                new Thread(instance).start();
                break;
            case 11:
                pendingCommand = -1;
                NetworkClient.disconnect();
                child = new MessageBox(this, texts.getRecord(22));
                break;
            case 10:
                pendingCommand = -1;
                NetworkClient.disconnect();
                openSubMenu((byte) 2, 2, texts.getRecords3(2,3,4));
                break;
            case 3:
                pendingCommand = -1;
                break;
        }
    }

    /**
     * Holds one request in flight: state stays 2 until a reply calls changeState(3). Example: a
     * command 2 reply sets state 3 first and only then calls requestAction(6, 6), which would
     * otherwise be dropped. In local mode loadingTextId is not used and no loading box appears.
     */
    public final void requestAction(byte command, int loadingTextId) {
        if (kmWhLocal) {
            kmWhRequest(this, command);
        } else {
            if (pendingCommand != -1 || state == 2 || state == 11) {
                return;
            }
            state = 2;
            pendingCommand = command;
            child = new MessageBox(this, texts.getRecord(loadingTextId), true);
        }
    }


    /**
     * The loop ends only by an exception: the inner wait throws when the client is logged out or
     * state is 10 or 11, and sending can throw too. Either way the thread falls through to
     * changeState(10) on this worker thread.
     */
    public void run() {
        running = true;
        try {
            while (running) {
                synchronized (lock) {
                    sendPendingCommand();
                    // Polls every 500 ms until requestAction queues the next command; the outer
                    // loop then sends it.
                    while (pendingCommand == -1) {
                        if (!NetworkClient.isLoggedIn() || state == 11 || state == 10) {
                            running = false;
                            throw new Exception();
                        }
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        changeState((byte) 10);
        running = false;
    }

    public final boolean sendPendingCommand() throws Exception {
        // The slot is cleared before sending, so a command queued while this send runs is kept for
        // the next pass.
        byte command = pendingCommand;
        pendingCommand = -1;
        byte[] packet = null;
        byte[] headerFrame = null;
        switch (command) {
            case 2:
                // The token is increased and the checkpoint written before the token goes into the
                // login packet below.
                GameManager.saveToken++;
                GameManager.writeCheckpoint(GameManager.saveSlot);
                NetworkClient.connectByMode("203.0.113.70", "30000", Logger.secure);
                // Connects, then waits in 200 ms steps while the client reports busy.
                while (NetworkClient.isBusy()) {
                    Thread.sleep(200L);
                }
                if (!NetworkClient.isLoggedIn()) {
                    // Failed login shows the error box and returns false; on its next check the
                    // wait loop in run sees state 11 and ends the thread.
                    changeState((byte) 11);
                    return false;
                }
                // After login, starts the reader and watchdog threads and swaps the loading box
                // for text 1.
                new PacketReader().start();
                new WatchdogThread().start();
                child = new MessageBox(this, texts.getRecord(1), true);

                // Layout: byte 0 is 1, cachedBlob starts at offset 1, the bytes of a fixed label
                // plus the decimal save slot start at 17, and the save token as a big-endian int
                // fills 37 to 40.
                packet = new byte[41];
                packet[0] = 1;
                System.arraycopy(GameManager.cachedBlob, 0, packet, 1, GameManager.cachedBlob.length);
                System.arraycopy(Hero2TextPatch.bytes("S_V.1.0.2" + GameManager.saveSlot), 0, packet, 17,
                        Hero2TextPatch.bytes("S_V.1.0.2" + GameManager.saveSlot).length);
                GameUtils.writeIntBE(GameManager.saveToken, packet, 37);

                headerFrame = NetworkClient.makePacket((byte) 2, packet);
                break;
            case 6:
                // Sends the equipment frame here; the bare frame 5 is the one sent at the end.
                headerFrame = NetworkClient.makePacket((byte) 6, GameManager.hero.serializeEquip());
                NetworkClient.sendPacket(headerFrame);
                headerFrame = NetworkClient.makePacket((byte) 5);
                break;
            case 11:
                // pendingItem must be set before command 11 is queued.
                headerFrame = NetworkClient.makePacket((byte) 11, pendingItem.uid);
                break;
            case 17:
                headerFrame = NetworkClient.makePacket((byte) 17);
                break;
            case 10:
                headerFrame = NetworkClient.makePacket((byte) 10, (byte) 0);
                break;
            case 19:
                Item sourceItem;
                if (itemIndex >= 0) {
                    sourceItem = GameManager.mainBag.getAt(itemIndex);
                } else {
                    sourceItem = GameManager.smallBag.getAt(- itemIndex - 1);
                }
                // Built from the serialized bytes, so a rejected deposit can put this item back
                // after the bag slot has been reduced.
                pendingItem = Item.fromBytes(sourceItem.toBytes());
                // A main bag deposit sends itemCount; a small bag deposit sends the whole stack.
                pendingItem.count = (itemIndex >= 0 ? itemCount : sourceItem.count);
                byte[] itemBytes = pendingItem.toBytes();
                // The frame body is one length byte followed by the item bytes.
                byte[] itemPacket = new byte[1 + itemBytes.length];
                itemPacket[0] = (byte) itemBytes.length;
                System.arraycopy(itemBytes, 0, itemPacket, 1, itemBytes.length);
                // The item leaves the bag and the checkpoint is written before the request goes
                // out; a nonzero status in the 19 reply puts it back.
                if (itemIndex >= 0) {
                    GameManager.mainBag.reduceAt(itemIndex, itemCount);
                } else {
                    GameManager.smallBag.removeAt((byte) (- itemIndex - 1));
                }
                dirty2 = true;
                GameManager.writeCheckpoint(GameManager.saveSlot);
                headerFrame = NetworkClient.makePacket((byte) 19, itemPacket);
                break;
            case 20:
                // Sends at once and takes the gold before any reply; a nonzero status in the 20
                // reply refunds it. Returns early, so the shared send at the end is skipped.
                byte[] goldInBag = new byte[4];
                GameUtils.writeIntBE(goldAmount, goldInBag, 0);
                NetworkClient.sendPacket(NetworkClient.makePacket((byte) 20, goldInBag));
                GameManager.addGold(-goldAmount);
                GameManager.writeCheckpoint(GameManager.saveSlot);
                return true;
            default:
                // Unknown commands, including -1, send nothing.
                return false;
        }

        NetworkClient.sendPacket(headerFrame);
        return true;

    }


    public boolean handleServerPacket(byte[] packet)
            throws IOException {
        // Returns false for a keep-alive or when ignored; returns true otherwise. Throws
        // IOException when a length field points past the packet, which update turns into a
        // disconnect.
        if ((packet == null) || (state == 10) || (state == 11)) {
            return false;
        }
        int i = 0;

        int i1 = -1;
        // Text shown after a transfer reply; a nonzero status replaces it with 17 or 20.
        int messageId = 9;
        switch (packet[i++]) {
            case 1:
                WatchdogThread.touch();
                return false;
            case 2:
                // Subtypes 1 and 2 carry a length-prefixed block, then a phase byte, then 16 bytes
                // that are skipped.
                switch (packet[i++]) {
                    case 1:
                    case 2:
                        i1 = packet[i++];
                        // Leaves room for the block and the phase byte. Example: length 10 with i
                        // at 3 allows a block of at most 6 bytes (3 to 8), with the phase byte at
                        // 9.
                        if (i1 < 0 || i1 > packet.length - i - 1) {
                            throw new IOException();
                        }
                        byte[] encS = new byte[i1];
                        System.arraycopy(packet, i, encS, 0, i1);
                        i += i1;
                        GameManager.hero.phase = packet[i++];
                        GameManager.writeCheckpoint(GameManager.saveSlot);
                        i += 8;

                        i += 4;


                        i += 4;

                }

                // State must be 3 first, because requestAction drops requests while state is 2.
                changeState((byte) 3);
                requestAction((byte) 6, 6);

                break;
            case 5:
                // Body: a type byte, a big-endian length, then that many text bytes for the
                // TextPanel; type 7 sets its flag.
                i1 = packet[i++];
                int graphicTextLen = GameUtils.readIntBE(packet, i);
                i += 4;
                if (graphicTextLen < 0 || graphicTextLen > packet.length - i) {
                    throw new IOException();
                }
                byte[] text = new byte[graphicTextLen];
                System.arraycopy(packet, i, text, 0, graphicTextLen);
                i += graphicTextLen;
                child = new TextPanel(this, text, i1 == 7);
                changeState((byte) 3);
                break;
            case 10:
                // The rest of the packet is the storage list, which the inventory screen then
                // shows.
                handleResponse(packet, i);
                changeState((byte) 3);
                child = new InventoryScreen(this);
                break;
            case 17:
                gold = GameUtils.readIntBE(packet, i);
                changeState((byte) 3);
                child = new WarehouseGoldScreen(this);
                break;
            case 19:
                // Status byte: nonzero puts the deposit back (main bag by itemCount, small bag by
                // the whole stack) and shows 20 for status 1, else 17.
                i1 = packet[i++];
                // Read before resetPending sets itemIndex back to 0.
                boolean fromSmallBag = itemIndex < 0;
                if (i1 != 0) {
                    if (itemIndex >= 0) {
                        GameManager.mainBag.fill(pendingItem, itemCount);
                    } else {
                        GameManager.smallBag.addItem(pendingItem, pendingItem.count);
                    }
                    GameManager.writeCheckpoint(GameManager.saveSlot);
                    messageId = (i1 == 1 ? 20 : 17);
                }
                if (!fromSmallBag) {
                    // Only main bag deposit replies carry a new list.
                    handleResponse(packet, i);
                }
                resetPending();
                showMessage(messageId);
                break;
            case 11:
                // Status 0 adds itemCount copies of the chosen entry to the main bag, read from
                // the old list before handleResponse below replaces it.
                if (packet[i++] == 0) {
                    if (itemCount > 0) {
                        Item src = (Item) itemList.elementAt(itemIndex);
                        GameManager
                                .mainBag.fill(Item.fromBytes(src.toBytes()), itemCount);
                        GameManager.writeCheckpoint(GameManager.saveSlot);
                    }
                } else {
                    messageId = 17;
                }
                handleResponse(packet, i);
                resetPending();
                showMessage(messageId);
                break;
            case 20:
                // Status byte, then stored gold; a nonzero status refunds the goldAmount taken
                // when the request was sent.
                i1 = packet[i++];
                gold = GameUtils.readIntBE(packet, i);
                if (i1 != 0) {
                    GameManager.gold += goldAmount;
                    GameManager.writeCheckpoint(GameManager.saveSlot);

                    messageId = 17;
                }
                resetPending();
                showMessage(messageId);
                break;
            default:
                return true;
        }

        return true;
    }


    public void resetPending() {
        goldAmount = 0;
        // 0 is also a valid main bag slot, so after a reset itemIndex does not mean "no
        // selection".
        itemCount = (itemIndex = 0);
        pendingItem = null;
    }


    public void showMessage(int textId) {
        // child must be the panel opened earlier; the message box goes on top of it, and state 3
        // then allows new requests.
        child.child = new MessageBox(child, texts.getRecord(textId));
        changeState((byte) 3);
    }


    public void update(int msElapsed, int col) {
        // Local mode skips the login, timeout and packet checks.
        if (kmWhLocal) {
            super.update(msElapsed, col);
            return;
        }
        if (!NetworkClient.isLoggedIn()) {
            // While logged out, only state 3 is moved to 10 here; other states are left to the
            // worker thread.
            if (state == 3)
                changeState((byte) 10);
        } else if ((state != 10) && (state != 11)) {
            if (System.currentTimeMillis() - lastPacketTime > 300000L) {
                NetworkClient.disconnect();
                changeState((byte) 10);
            } else if (NetworkClient.hasPendingPackets()) {
                // At most one packet is handled per frame.
                byte[] packet = NetworkClient.dequeuePacket();
                try {

                    handleServerPacket(packet);
                } catch (IOException e) {
                    NetworkClient.disconnect();
                    changeState((byte) 10);
                }
            }
        }
        super.update(msElapsed, col);
    }


    public final void handleResponse(byte[] packet, int i) {
        // Copies from i to the end; Math.max gives an empty array when i is past the end. Example:
        // length 5 and i 2 copy 3 bytes.
        byte[] decPacket = new byte[Math.max(0, packet.length - i)];
        System.arraycopy(packet, i, decPacket, 0, decPacket.length);
        readItemList(decPacket);
        dirty2 = true;
    }


    // Byte 1 holds the item count, followed by length-prefixed item records.
    public void readItemList(byte[] innerPacket) {
        // Byte 0 is skipped. The result is null when there are fewer than two bytes or the count
        // is 0 or less. A truncated record stops parsing, and records of length 0 or ones
        // Item.fromBytes returns null for are skipped. Example: {x, 2, 3, a, b, c, 0} gives at
        // most one item.
        int i = 1;

        itemList = null;
        if (innerPacket.length <= i) {
            return;
        }
        // This local itemCount hides the static field, which is left untouched.
        int itemCount = innerPacket[i++];
        if (itemCount > 0) {
            itemList = new Vector(itemCount);

            for (int j = 0; j < itemCount; j++) {
                if (i >= innerPacket.length) {
                    break;
                }
                byte packetSize = innerPacket[i++];
                if (packetSize > 0) {
                    if (packetSize > innerPacket.length - i) {
                        break;
                    }
                    byte[] itemBuf = new byte[packetSize];
                    System.arraycopy(innerPacket, i, itemBuf, 0, packetSize);
                    i += packetSize;
                    Item item = Item.fromBytes(itemBuf);
                    if (item != null) {
                        itemList.addElement(item);
                    }
                }
            }

        }
    }

    /**
     * Turns on local mode with owner as the panel that later screens attach to. Loads gold and the
     * box (empty if nothing is saved), shares the box Vector as itemList and rests at state 3.
     */
    static void kmWhOpen(ConnectScreen owner) {
        kmWhLocal = true;
        kmWhSelf = owner;
        kmWhGold = Hero2WarehouseStore.loadGold();
        kmWhBox = new ItemStorage((byte) 15);
        byte[] saved = Hero2WarehouseStore.loadItems();
        if (saved != null) {
            kmWhBox.deserialize(saved);
        }
        kmWhSyncVector();
        state = 3;
        pendingCommand = -1;
    }

    /**
     * Same loading as kmWhOpen, but keeps kmWhSelf from an earlier open and forgets the gift list;
     * kmWhGift is set separately by kmWhSetGift.
     */
    static void kmWhOpenGift() {
        kmWhLocal = true;
        kmWhGiftList = null;
        kmWhGold = Hero2WarehouseStore.loadGold();
        kmWhBox = new ItemStorage((byte) 15);
        byte[] saved = Hero2WarehouseStore.loadItems();
        if (saved != null) {
            kmWhBox.deserialize(saved);
        }
        kmWhSyncVector();
        state = 3;
        pendingCommand = -1;
    }

    static void kmWhSyncVector() {
        // Shares the reference instead of copying, so changes to the box show in itemList.
        itemList = kmWhBox.slots;
    }

    /**
     * Commands other than 10, 17, 19, 20 and 11 are ignored; state never becomes 2 here, so no
     * loading box appears.
     */
    static void kmWhRequest(ConnectScreen owner, byte command) {
        switch (command) {
            case 10:
                kmWhShowItems(owner);
                break;
            case 17:
                kmWhShowGold(owner);
                break;
            case 20:
                kmWhDepositGold(owner);
                break;
            case 19:
                kmWhDepositItem(owner);
                break;
            case 11:
                if (kmWhGift) {
                    kmWhGiftItem(owner);
                } else {
                    kmWhWithdrawItem(owner);
                }
                break;
            default:
                break;
        }
    }

    static void kmWhShowGold(ConnectScreen owner) {
        gold = kmWhGold;
        state = 3;
        kmWhSelf.child = new WarehouseGoldScreen(kmWhSelf);
    }

    /**
     * Each call opens a new InventoryScreen on kmWhSelf and keeps it for the gift key handlers.
     */
    static void kmWhShowItems(ConnectScreen owner) {
        kmWhSyncVector();
        dirty2 = true;
        state = 3;
        kmWhGiftList = new InventoryScreen(kmWhSelf);
        kmWhSelf.child = kmWhGiftList;
    }

    /**
     * Example: goldAmount -50 with 80 in the box leaves 30 there and gives the player 50; with 30
     * in the box nothing moves. Zero or too little gold still reopens the gold screen.
     */
    static void kmWhDepositGold(ConnectScreen owner) {
        int op = goldAmount;
        if (op >= 0) {
            if (op != 0 && GameManager.gold >= op) {
                GameManager.gold -= op;
                kmWhGold += op;
                kmWhSave();
            }
        } else {
            op = -op;
            if (kmWhGold >= op) {
                kmWhGold -= op;
                GameManager.gold += op;
                kmWhSave();
            }
        }
        kmWhShowGold(owner);
    }

    /**
     * The sign of itemCount is ignored. Only the amount that fitted is taken from the bag, so a
     * full box leaves the rest behind. A negative itemIndex is small bag slot -itemIndex-1, whose
     * whole stack is sent, as in the network request.
     */
    static void kmWhDepositItem(ConnectScreen owner) {
        byte slot = itemIndex;
        int count = itemCount;
        if (count < 0) {
            count = -count;
        }
        ItemStorage bag = slot < 0 ? GameManager.smallBag : GameManager.mainBag;
        if (slot < 0) {
            slot = (byte) (-slot - 1);
            count = bag.getAt(slot).count;
        }
        if (slot >= 0 && count > 0) {
            Item src = bag.getAt(slot);
            if (src != null) {
                Item copy = Item.fromBytes(src.toBytes());
                // fill reports how many fitted. Example: count 10 with room for 4 moves 4, and 6
                // stay in the bag.
                int moved = kmWhBox.fill(copy, (byte) count);
                if (moved > 0) {
                    bag.reduceAt(slot, moved);
                    kmWhSave();
                }
            }
        }
        kmWhShowItems(owner);
    }

    /**
     * Mirrors kmWhDepositItem: the box loses only what fitted in the main bag. A negative
     * itemCount (sellItem, the discard) drops that many from the box and adds nothing to the bag.
     */
    static void kmWhWithdrawItem(ConnectScreen owner) {
        byte slot = itemIndex;
        int count = itemCount;
        if (count < 0) {
            count = -count;
        }
        // Negative slots do nothing here, unlike in deposits.
        if (slot >= 0 && count > 0) {
            Item src = kmWhBox.getAt(slot);
            if (src != null) {
                Item copy = Item.fromBytes(src.toBytes());
                int moved = itemCount < 0 ? count : GameManager.mainBag.fill(copy, (byte) count);
                if (moved > 0) {
                    kmWhBox.reduceAt(slot, moved);
                    kmWhSave();
                }
            }
        }
        kmWhShowItems(owner);
    }

    static boolean kmWhIsGift() {
        return kmWhGift;
    }

    /**
     * Turning gift mode off forgets the list, so the gift key handlers stop acting.
     */
    static void kmWhSetGift(boolean gift) {
        kmWhGift = gift;
        if (!gift) {
            kmWhGiftList = null;
        }
    }

    /**
     * Points the list at the current itemList (0 entries when null) and clamps the selection into
     * 0 to count-1 before redrawing. An empty list sets the selection to 0 without a redraw.
     */
    static void kmWhGiftPrepare(InventoryScreen list) {
        Vector items = itemList;
        list.items = items;
        list.tabIndex = 0;
        list.needsRefresh = false;
        int count = (items != null) ? items.size() : 0;
        list.itemCount2 = count;
        if (count <= 0) {
            list.selected = 0;
            return;
        }
        if (list.selected < 0) {
            list.selected = 0;
        }
        if (list.selected >= count) {
            list.selected = (byte) (count - 1);
        }
        list.invalidate();
    }

    static void kmWhGiftMove(InventoryScreen list, int delta) {
        kmWhGiftPrepare(list);
        int count = list.itemCount2;
        if (count > 0) {
            // Java's % keeps the sign, so a negative result is moved up by count. Example: 5
            // items, selected 2, delta -6 gives -4, then 1.
            int next = (list.selected + delta) % count;
            if (next < 0) {
                next += count;
            }
            list.selected = (byte) next;
            list.invalidate();
        }
    }

    /**
     * Works only in gift mode with a list open. Key 8 cancels; 5 or FIRE selects and sends; the
     * digit keys, raw codes -1 to -4 and the arrow actions move by 1 or 6; other keys return
     * false.
     */
    static boolean kmWhGiftKey(int gameAction, int keyCode) {
        if (!kmWhGift || kmWhGiftList == null) {
            return false;
        }
        if (keyCode == 8) {
            kmWhGiftCancel(kmWhGiftList);
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            // Re-syncs and clamps the list first, so selectItem works on a current entry.
            kmWhGiftPrepare(kmWhGiftList);
            kmWhGiftList.selectItem();
            kmWhGiftItem(kmWhGiftList);
        } else if (keyCode == Canvas.KEY_NUM2 || keyCode == -1 || gameAction == Canvas.UP) {
            kmWhGiftMove(kmWhGiftList, -1);
        } else if (keyCode == Canvas.KEY_NUM8 || keyCode == -2 || gameAction == Canvas.DOWN) {
            kmWhGiftMove(kmWhGiftList, 1);
        } else if (keyCode == Canvas.KEY_NUM4 || keyCode == -3 || gameAction == Canvas.LEFT) {
            kmWhGiftMove(kmWhGiftList, -6);
        } else if (keyCode == Canvas.KEY_NUM6 || keyCode == -4 || gameAction == Canvas.RIGHT) {
            kmWhGiftMove(kmWhGiftList, 6);
        } else {
            return false;
        }
        return true;
    }

    static boolean kmWhGiftDirection(byte direction) {
        // Hero2GiftList gets the first chance; directions 1 to 4 then move by -1, +1, -6 and +6.
        if (Hero2GiftList.moveDirection(direction)) {
            return true;
        }
        if (!kmWhGift || kmWhGiftList == null) {
            return false;
        }
        if (direction == 1) {
            kmWhGiftMove(kmWhGiftList, -1);
        } else if (direction == 2) {
            kmWhGiftMove(kmWhGiftList, 1);
        } else if (direction == 3) {
            kmWhGiftMove(kmWhGiftList, -6);
        } else if (direction == 4) {
            kmWhGiftMove(kmWhGiftList, 6);
        } else {
            return false;
        }
        return true;
    }

    static boolean kmWhGiftCancelKey(byte direction) {
        // Hero2GiftList gets the first chance; direction 6 cancels gift mode.
        if (Hero2GiftList.cancelKey(direction)) {
            return true;
        }
        if (kmWhGift && kmWhGiftList != null && direction == 6) {
            kmWhGiftCancel(kmWhGiftList);
            return true;
        }
        return false;
    }

    /**
     * Stops the link and leaves gift and local modes, then closes the sub menu of the farthest
     * panel that exists, up to three levels above list.
     */
    static void kmWhGiftCancel(InventoryScreen list) {
        Hero2GiftLink.stop();
        kmWhGift = false;
        kmWhLocal = false;
        kmWhGiftList = null;
        BasePanel selectMenu = list.parent;
        if (selectMenu != null && selectMenu.parent != null && selectMenu.parent.parent != null) {
            selectMenu.parent.parent.closeSubMenu(0);
        } else if (selectMenu != null && selectMenu.parent != null) {
            selectMenu.parent.closeSubMenu(0);
        } else if (selectMenu != null) {
            selectMenu.closeSubMenu(0);
        } else {
            list.closeSubMenu(0);
        }
    }

    /**
     * The box is reduced only when a payload was built and the gift link reports the send as done.
     * Outside gift mode the list screen reopens; in gift mode the list is refreshed in place. An
     * invalid slot or count sends nothing but still refreshes.
     */
    static void kmWhGiftItem(ConnectScreen owner) {
        byte slot = itemIndex;
        int count = itemCount;
        if (count < 0) {
            count = -count;
        }
        if (slot < 0 || count <= 0) {
            if (!kmWhGift) {
                kmWhShowItems(owner);
            } else {
                kmWhSyncVector();
                dirty2 = true;
                owner.invalidate();
            }
            return;
        }
        Item src = kmWhBox.getAt(slot);
        if (src != null) {
            Item copy = Item.fromBytes(src.toBytes());
            ItemStorage packet = new ItemStorage((byte) 1);
            // Only as many as fitted into the one-slot storage leave the box.
            int moved = packet.fill(copy, (byte) count);
            if (moved > 0) {
                packet.mergeStacks();
                byte[] payload = Hero2WarehouseStore.firstItemPayload(packet.serialize());
                if (payload != null && Hero2GiftLink.sendItemPayload(payload)) {
                    kmWhBox.reduceAt(slot, moved);
                    kmWhSave();
                }
            }
        }
        if (!kmWhGift) {
            kmWhShowItems(owner);
        } else {
            kmWhSyncVector();
            dirty2 = true;
            owner.invalidate();
        }
    }

    static int kmWhGiftCount() {
        return (itemList != null) ? itemList.size() : 0;
    }

    /**
     * Falls back to Hero2TextPatch.bytes("") for a bad index or an item without data.
     */
    static byte[] kmWhGiftName(int index) {
        if (index >= 0 && itemList != null && index < itemList.size()) {
            Item item = (Item) itemList.elementAt(index);
            if (item != null && item.data != null) {
                return item.data;
            }
        }
        return Hero2TextPatch.bytes("");
    }

    static int kmWhGiftStack(int index) {
        if (index >= 0 && itemList != null && index < itemList.size()) {
            Item item = (Item) itemList.elementAt(index);
            if (item != null) {
                return item.count;
            }
        }
        return 0;
    }

    /**
     * Sends the whole stack at index and returns true only after the box was reduced and saved.
     * The bound uses itemList's size, which is the box's own slot Vector.
     */
    static boolean kmWhGiftSendIndex(int index) {
        if (index < 0 || kmWhBox == null || index >= kmWhGiftCount()) {
            return false;
        }
        Item src = kmWhBox.getAt(index);
        if (src == null) {
            return false;
        }
        Item copy = Item.fromBytes(src.toBytes());
        int count = copy.count;
        if (count <= 0) {
            return false;
        }
        ItemStorage packet = new ItemStorage((byte) 1);
        int moved = packet.fill(copy, (byte) count);
        if (moved <= 0) {
            return false;
        }
        packet.mergeStacks();
        byte[] payload = Hero2WarehouseStore.firstItemPayload(packet.serialize());
        if (payload == null || !Hero2GiftLink.sendItemPayload(payload)) {
            return false;
        }
        kmWhBox.reduceAt((byte) index, moved);
        kmWhSave();
        return true;
    }

    /**
     * Leaves both modes and closes the sub menu of the topmost ancestor of current.
     */
    static void kmWhGiftCancelMenu(BasePanel current) {
        Hero2GiftLink.stop();
        kmWhGift = false;
        kmWhLocal = false;
        kmWhGiftList = null;
        BasePanel top = current;
        while (top != null && top.parent != null) {
            top = top.parent;
        }
        if (top != null) {
            top.closeSubMenu(0);
        }
    }

    /**
     * Merges stacks, re-shares the Vector, saves box and gold, then writes the checkpoint; an
     * exception from the checkpoint is swallowed, so the store save still stands.
     */
    static void kmWhSave() {
        kmWhBox.mergeStacks();
        kmWhSyncVector();
        Hero2WarehouseStore.save(kmWhBox.serialize(), kmWhGold);
        try {
            GameManager.writeCheckpoint(GameManager.saveSlot);
        } catch (Exception ex) {
        }
    }
}
