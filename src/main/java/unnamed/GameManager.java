/*
 * Holds the game's session state in static fields and drives it. Key handlers turn input into hero
 * commands that run at once or wait, processTurn applies waiting commands and updates the map, and
 * one pending action, set through setPendingAll, is consumed by handlePendingAction to switch
 * screens, start, continue or advance a game, or change frame pacing. Progress lives in packed bit
 * arrays (one-bit visited flags and two-bit states), item tallies, active slots and bonus
 * counters. Each save slot has a five-section game file and a three-section checkpoint file, each
 * section a big-endian 2-byte length followed by encoded bytes, and loading reads them back in the
 * same order. readSlotFile builds per-slot summaries for a slot picker, but it also overwrites the
 * shared progress fields as it parses.
 */
package unnamed;

import com.braberex.io.XFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One shared instance is kept in instance; almost all state is static, so static and instance
 * methods read and write the same fields.
 */
public class GameManager implements Tables {
    public static final byte[] stepValues = {1, 4, 7};
    /**
     * Per-tier factor for computeBonusGain, indexed by bonusTier; advanceBonus caps the tier at 2,
     * so the index stays within 0..2.
     */
    private static final byte[] decayRates = {50, 30, 20};
    /**
     * Game file per save slot, indexed by saveSlot 0..2; backupFilePaths holds the checkpoint file
     * for the same index.
     */
    public static final String[] gameFilePaths = {"/g1", "/g2", "/g3"};
    public static final String[] backupFilePaths = {"/n1", "/n2", "/n3"};
    /**
     * CipherUtil keys by section: A for the world section, the side bag and the checkpoint main
     * bag; B for the hero, companions and small bag; C for progress and the checkpoint gold block.
     * Each section must be decoded with the key it was encoded with.
     */
    private static final byte[] cipherKeyA = {0, 0, 0, 0, 0, 0}; // placeholder
    private static final byte[] cipherKeyB = {0, 0, 0, 0, 0, 0}; // placeholder
    private static final byte[] cipherKeyC = {0, 0, 0, 0, 0, 0}; // placeholder
    /**
     * Indexed by hero.startDir; followHero eases only the axis along the heading, X for the true
     * entries and Y for the rest.
     */
    private static final boolean[] horizontalDirs = {false, false, false, true, true};

    public static byte currentLevel = 1;
    /**
     * Filled by loadAllSlots with three entries, each a byte[5] summary from readSlotFile or null
     * when that slot could not be read.
     */
    public static Object[] loadedSlots = null;
    public static byte loadedCount = 0;
    public static byte saveSlot = 0;
    public static int screenId = 0;

    public static Level worldMap;
    public static Hero2 hero;

    public static byte subMode;
    public static byte bonusTier;
    public static byte bonusPoints;
    public static byte savedParam;

    /**
     * Countdown per active slot, parallel to activeSlots; tickSlotTimers stops at -1, and
     * loadLevel sets every timer to -1.
     */
    public static int[] slotTimers = new int[4];

    public static byte[] cachedBlob = new byte[16];
    /**
     * Set to -1 by startNewGame and stored masked in the checkpoint gold block.
     */
    public static int saveToken;

    public static ItemStorage mainBag, sideBag, smallBag;
    public static Vector companionList;
    /**
     * Map id followed by two bytes that a restart with stage variant 2 passes to setStartupState
     * as stage variant and sub mode; resetLastSpawn restores these defaults.
     */
    private static byte[] lastSpawn = {0, 7, 22};

    public static GameManager instance = new GameManager();

    /**
     * Sets all four pending fields under the class lock; handlePendingAction later takes the
     * action and reads the other three as its arguments.
     */
    public static final synchronized void setPendingAll(byte action, byte variant, byte mode, byte param) {
        stageVariant = variant;
        subMode = mode;
        savedParam = param;
        pendingAction = action;
    }

    public static final synchronized void setPendingMode(byte i, byte j, byte k) {
        setPendingAll(i, j, k, (byte) 0);
    }

    public static final synchronized void setPendingCommand(byte i, byte j) {
        setPendingAll(i, j, (byte) 0, (byte) 0);
    }

    public static final synchronized void queueCommand(byte i) {
        // Nothing is queued when ConnectScreen.kmWhGiftCancelKey returns true for the command.
        if (ConnectScreen.kmWhGiftCancelKey(i)) return;
        setPendingAll(i, (byte) 0, (byte) 0, (byte) 0);
    }

    public static final void clearPending() {
        setPendingAll((byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    private static byte pendingCmd = 0;
    private static byte pendingArg = 0;

    /**
     * A hero in state 1 switches at once to state 2 facing dir, and any deferred command is
     * dropped; in state 2 the turn waits for processTurn; other states ignore the key.
     */
    public static final void onDirectionKey(byte dir) {
        if (ConnectScreen.kmWhGiftDirection(dir)) return;
        if (hero.state == 1) {
            applyHeroCommand((byte) 2, dir);
            setDeferredCommand((byte) 0, (byte) 0);
        } else if (hero.state == 2) {
            setDeferredCommand((byte) 2, dir);
        }
    }

    public static final void queueHeroMove() {
        setDeferredCommand((byte) 1, hero.startDir);
    }

    /**
     * Does nothing unless the map has spawns and the hero can extend in that direction; a guarding
     * hero first loses event 35.
     */
    public static final void onFireKey(byte b) {
        if (Hero2GiftList.fireKey(b)) return;
        if (!Level.SPAWN_ACTIVE) return;
        if (!hero.canExtend(b)) return;
        if (hero.guarding) hero.removeEvent((byte) 35);
        // In state 2 the fire command waits with the current heading; in state 1 it runs at once
        // toward hero.pickBestDir().
        if (hero.state == 2) {
            setDeferredCommand((byte) 3, hero.startDir);
        } else if (hero.state == 1) {
            applyHeroCommand((byte) 3, hero.pickBestDir());
        }
    }

    /**
     * Sets the state before the direction; b is a state code and b2 a direction, as
     * onDirectionKey, onFireKey and processTurn pass them.
     */
    private static final void applyHeroCommand(byte b, byte b2) {
        hero.setState(b);
        hero.setDirection(b2);
    }

    /**
     * Only one deferred command is held: a later call overwrites one not yet applied, and (0, 0)
     * means none.
     */
    public static final void setDeferredCommand(byte b, byte b2) {
        pendingCmd = b;
        pendingArg = b2;
    }

    public final void placeHero(int tx, int ty, int dir) {
        // Tile coordinates are scaled by 16 pixels, so tile (3, 2) puts the hero at (48, 32); a
        // dir of -1 keeps the current heading.
        hero.setPosition((short) (tx * 16), (short) (ty * 16));
        if (dir > -1) hero.setDirection((byte) dir);
        // Tile coordinates are recomputed after the pixel move and before the hero is placed on
        // the board.
        hero.updateTileCoords();
        hero.placeOnBoard();
    }

    /**
     * A deferred command stays queued across turns until the hero stands on a whole tile.
     */
    public static final void processTurn() {
        // The deferred command runs only when hero.alignedX and hero.alignedY are both false, and
        // it is cleared right after, so it runs once.
        if (pendingCmd != 0 && !hero.alignedX && !hero.alignedY) {
            applyHeroCommand(pendingCmd, pendingArg);
            setDeferredCommand((byte) 0, (byte) 0);
        }
        // The hero and its item are updated and re-sorted before the map runs its own update.
        refreshView();
        worldMap.update();
    }

    public static final void refreshView() {
        hero.update();
        worldMap.sortEntity(hero);
        // The hero's current item is a Companion; when one is present it is updated and sorted
        // into the map like the hero.
        Companion c = hero.currentItem;
        if (c != null) {
            c.update();
            worldMap.sortEntity(c);
        }
    }

    public final void enterMode(int i) {
        // Queues action 9 with stage variant i: handlePendingAction treats 0 as a new game, 1 as a
        // continue from saveSlot, and 2 as a bonus-tier advance that keeps the current hero.
        setPendingCommand((byte) 9, (byte) i);
    }

    public final void runIntroScene() {
        TitleMenu.getInstance();
        // Becomes action 3, so applySubMode sets screenId to 2 and, with sub mode 3, calls
        // useFastFps.
        setPendingMode((byte) 3, (byte) 2, (byte) 3);
    }

    public static final void setStartupState(byte b, byte b2, byte b3, byte b4) {
        // mapId is set at once; action 1 starts loading step 3, while the other bytes wait in
        // stageVariant, subMode and savedParam.
        mapId = b;
        setPendingAll((byte) 1, b2, b3, b4);
    }

    /**
     * Runs for action 2: it adds and resets the hero, snaps the camera straight to its target with
     * no easing, clears pending input, sets mapId to -1 and queues action 3. With variant 3 and
     * sub mode 1, action 3 sets screenId to 3 and calls applyFrameDelay.
     */
    private void enterNewLevel() {
        worldMap.addEntity(hero);
        hero.reset();
        resetCameraTargets();
        cameraX = targetX;
        cameraY = targetY;
        GameCanvas.instance.clearTarget();
        // clearPending has to come before setPendingMode, because it zeroes the same fields.
        clearPending();
        mapId = -1;
        setPendingMode((byte) 3, (byte) 3, (byte) 1);
        GameCanvas.needRedraw = true;
    }

    /**
     * Camera offset that draws the hero at GameCanvas.barX and GameCanvas.barY.
     */
    public static final void resetCameraTargets() {
        targetX = GameCanvas.barX - hero.posX;
        targetY = GameCanvas.barY - hero.posY;
    }

    /**
     * Moves the camera about halfway to the target on each call: from camera 0 to target 10 the
     * step is (10 + 1) / 2 - 1 = 4, and toward -10 it is (-9) / 2 - 1 = -5. With smoothOnlyAxis
     * only the axis of the hero's heading moves. leadAhead shifts the target as if the hero stood
     * 15 offset units further along its heading, and that shift adds up on every call until
     * resetCameraTargets recomputes the target.
     */
    public static final void followHero(boolean leadAhead, boolean smoothOnlyAxis) {
        if (smoothOnlyAxis) {
            byte d = hero.startDir;
            if (leadAhead) {
                targetY -= 15 * offsetsY[d];
                targetX -= 15 * offsetsX[d];
            }
            if (!horizontalDirs[d] && cameraY != targetY) {
                cameraY += (targetY - cameraY + 1) / 2 - 1;
            }
            if (horizontalDirs[d] && cameraX != targetX) {
                cameraX += (targetX - cameraX + 1) / 2 - 1;
            }
        } else {
            cameraX += (targetX - cameraX + 1) / 2 - 1;
            cameraY += (targetY - cameraY + 1) / 2 - 1;
        }
    }

    private void applySubMode() {
        // The stage variant serves as the screen id here. The sub mode picks frame pacing, and
        // savedParam is the fps value only for sub mode 0; other sub modes leave pacing unchanged.
        screenId = stageVariant;
        if (subMode == 0) GameLoop.instance.setFps(savedParam);
        else if (subMode == 1) GameLoop.instance.applyFrameDelay();
        else if (subMode == 2) GameLoop.instance.useSlowFps();
        else if (subMode == 3) GameLoop.instance.useFastFps();
    }

    private void createHero() {
        // The hero is built for currentLevel, so readSaveSlot sets currentLevel before calling
        // this; hp and mp start full after the stats are recalculated.
        hero = Hero.create(currentLevel, (short) 0, (short) 0);
        hero.reset();
        hero.recalcStats();
        hero.hp = hero.maxHp;
        hero.mp = hero.maxMp;
    }

    private void createBags() {
        // The main and side bags are built with 28 and the small bag with 15.
        mainBag = new ItemStorage((byte) 28);
        sideBag = new ItemStorage((byte) 28);
        smallBag = new ItemStorage((byte) 15);
    }

    private void initCurrency() {
        // Gold starts at the 999999999 cap when ConfigFlags.unlimitedGold is set, otherwise at 0;
        // mainBag must already exist for initDefaults.
        gold = ConfigFlags.unlimitedGold ? 999999999 : 0x0;
        mainBag.initDefaults();
    }

    /**
     * Any exception while loading falls back to wiping progress and starting a new game, the same
     * steps as action 9 with variant 0.
     */
    private void loadSaveWithFallback() {
        try {
            loadLevel(true);
        } catch (Exception e) {
            clearAllVisited();
            markVisited(0);
            initItemCounts();
            clearAllStates();
            startNewGame();
        }
    }

    public static byte stageVariant;
    public static byte pendingAction;

    public final void handlePendingAction() {
        if (pendingAction == 0) return;
        // pendingAction is cleared before the dispatch, so an action queued by the handlers below
        // is kept for the next call instead of being erased.
        byte action = pendingAction;
        pendingAction = 0;
        switch (action) {
            case 10:
                GameAssets.instance.loadFaceImages();
                setScreenId(12);
                break;
            case 8:
                if (GameLoop.soundOn) {
                    SoundManager.cacheBgm((byte) 16);
                    SoundManager.playBgm((byte) 16, false);
                }
                GameCanvas.instance.frame = 0;
                setScreenId(10);
                break;
            case 6:
                screenId = 5;
                ItemMenu.getInstance().loadImages();
                break;
            case 7:
                screenId = 3;
                // Variant 1 resets the game assets and starts loading step 1; the other variants
                // only reset the item menu.
                if (stageVariant == 1) {
                    ItemMenu.getInstance().reset(false);
                    GameAssets.instance.resetGame();
                    GameAssets.instance.clearEtcFives();
                    GameCanvas.instance.startLoading((byte) 1, false);
                } else ItemMenu.getInstance().reset(true);
                // Variant 2 restarts from lastSpawn: mapId becomes lastSpawn[0], and action 1 is
                // queued with lastSpawn[1], lastSpawn[2] and 2 as variant, sub mode and param.
                if (stageVariant == 2) {
                    BaseCanvas.progress = 0;
                    BaseCanvas.loadStep = 3;
                    setStartupState(lastSpawn[0], lastSpawn[1], lastSpawn[2], (byte) 2);
                }
                break;
            case 9:
                // advanceBonus must run before the state bits are cleared, because
                // computeBonusGain counts entries in state 2. Variant 2 then keeps the existing
                // hero, bags and companions, with progress emptied.
                if (stageVariant == 2) advanceBonus();
                clearAllVisited();
                markVisited(0);
                initItemCounts();
                clearAllStates();
                if (stageVariant == 0) startNewGame();
                else if (stageVariant == 1) loadSaveWithFallback();
                GameCanvas.instance.startLoading((byte) 2, false);
                break;
            case 4:
                // Each variant opens one screen and loads its resources; values outside 0..3 leave
                // the screen as it was.
                switch (stageVariant) {
                    case 0:
                        setScreenId(7);
                        ShopScreen.getInstance().loadMenu();
                        break;
                    case 1:
                        setScreenId(8);
                        ForgeScreen.getInstance().loadResources();
                        break;
                    case 3:
                        setScreenId(9);
                        CompanionScreen.getInstance().loadResources();
                        break;
                    case 2:
                        setScreenId(6);
                        ItemUpgradeScreen.getInstance().loadResources();
                        break;
                }
                break;
            case 1:
                GameCanvas.instance.startLoading((byte) 3, true);
                break;
            case 2:
                enterNewLevel();
                break;
            case 3:
                // Action 3 only changes screenId and frame pacing, using the stored variant, sub
                // mode and param.
                applySubMode();
        }
    }

    public static int targetX, targetY;
    public static int cameraX, cameraY;
    public static byte mapId;

    // one bit per entry
    private static byte[] visitedBits = new byte[32];

    /**
     * 32 bytes hold 256 flags; flag i is bit i % 8 of byte i / 8, so flag 13 is bit 5 of byte 1.
     * Indexes above 255 throw ArrayIndexOutOfBoundsException.
     */
    public final boolean isVisited(int i) {
        return (visitedBits[i / 8] >> i % 8 & 1) == 1;
    }

    public final void markVisited(int i) {
        byte b = visitedBits[i / 8];
        visitedBits[i / 8] = (byte) (b | 1 << i % 8);
    }

    public final void clearVisitedBit(int i) {
        byte b = visitedBits[i / 8];
        visitedBits[i / 8] = (byte) (b & ~(1 << i % 8));
    }

    // two bits per entry
    private static byte[] stateBits = new byte[32];

    /**
     * 32 bytes hold 128 two-bit states; state i is at bit offset (i % 4) * 2 of byte i / 4, so
     * state 6 is bits 4 and 5 of byte 1. The & 3 drops the sign bits that the shift of a signed
     * byte brings in.
     */
    public static final byte getState(int i) {
        return (byte) (stateBits[i / 4] >> (i % 4 << 1) & 3);
    }

    /**
     * Sets only the low bit of the pair without clearing it first, so a state of 0 becomes 1 and a
     * state of 2 becomes 3.
     */
    public static final void setStateOne(int i) {
        byte b = stateBits[i / 4];
        stateBits[i / 4] = (byte) (b | 1 << (i % 4 << 1));
    }

    /**
     * Clears the pair by masking out its current value, then ORs in 2; for state 6 moving from 1,
     * byte 1 loses 0x10 and gains 0x20.
     */
    public final void setStateTwo(int i) {
        byte b = stateBits[i / 4];
        byte s = getState(i);
        stateBits[i / 4] = (byte) (b & ~(s << (i % 4 << 1)));
        b = stateBits[i / 4];
        stateBits[i / 4] = (byte) (b | 2 << (i % 4 << 1));
    }

    /**
     * The value 3 fills both bits, so the result is 3 whatever the state was before.
     */
    public final void setStateThree(int i) {
        byte b = stateBits[i / 4];
        byte s = getState(i);
        stateBits[i / 4] = (byte) (b & ~(s << (i % 4 << 1)));
        b = stateBits[i / 4];
        stateBits[i / 4] = (byte) (b | 3 << (i % 4 << 1));
    }

    private void clearAllVisited() {
        for (int i = 0; i < 32; i++) {
            visitedBits[i] = 0;
        }
    }

    private void clearAllStates() {
        for (int i = 0; i < 32; i++) {
            stateBits[i] = 0;
        }
    }

    public final void setLastSpawn(byte b, byte b2) {
        // The level id comes from worldMap, not from the caller; b and b2 fill the other two
        // entries.
        lastSpawn[0] = worldMap.levelId;
        lastSpawn[1] = b;
        lastSpawn[2] = b2;
    }

    private void resetLastSpawn() {
        lastSpawn[0] = 0;
        lastSpawn[1] = 7;
        lastSpawn[2] = 22;
    }

    public static byte[] activeSlots = new byte[4];

    public void setActiveSlot(int slot, int item, boolean flag) {
        // Transient entries are stored as item + 10, so item 3 with the flag set is stored as 13,
        // and clearTransientSlots (values of 10 or more) removes only these.
        byte v = (byte) (flag ? item + 10 : item);

        // Empties the first slot already holding this value, so the value ends up only at slot; if
        // that slot is slot itself, it is set again just below.
        for (int i = 0; i < activeSlots.length; i++) {
            if (activeSlots[i] == v) {
                activeSlots[i] = -1;
                break;
            }
        }
        activeSlots[slot] = v;
        // The timer is started on the first slot found holding the value just stored.
        startSlotTimer(item, flag);
    }

    private final void clearActiveSlots() {
        for (int i = 0; i < activeSlots.length; i++) {
            activeSlots[i] = -1;
        }
    }

    public final void clearTransientSlots() {
        for (int i = 0; i < activeSlots.length; i++) {
            // Empty slots hold -1, which is below 10, so they stay empty.
            if (activeSlots[i] >= 10) activeSlots[i] = -1;
        }
    }

    public static final void tickSlotTimers() {
        for (byte i = 0; i < 4; i++) {
            // A timer counts down to -1 and then stays there, idle.
            if (slotTimers[i] >= 0) slotTimers[i]--;
        }
    }

    public static void startSlotTimer(int item, boolean flag) {
        int v = flag ? item + 10 : item;

        for (int i = 0; i < activeSlots.length; i++) {
            if (activeSlots[i] == v) {
                // Transient entries take their length from hero.currentItem.capacities[item], so a
                // current item must be present; others take hero.costFor(item - 1). If no slot
                // holds the value, no timer starts.
                slotTimers[i] = flag ? hero.currentItem.capacities[v - 10] : hero.costFor(v - 1);
                break;
            }
        }
    }

    public static final boolean triggerTileEvent() {
        byte[] data = worldMap.pickUpDrop(hero.tileX, hero.tileY);
        if (data == null) {
            // When no drop was picked up but one remains on the tile, text 7 of itemTypeText is
            // shown and false is returned.
            if (worldMap.hasDrop(hero.tileX, hero.tileY)) {
                GameCanvas.instance.showMessage(GameAssets.itemTypeText.getText(7), 16, 0);
            }
            return false;
        }

        if (data[2] == -1) { // gold coins
            // Gold is stored as hundreds plus remainder: data[3] = 5 and data[4] = 20 add 520 and
            // show "520G".
            int amount = data[3] * 100 + data[4];
            addGold(amount);
            byte[] numBytes = Hero2TextPatch.bytes(String.valueOf(amount));
            GameCanvas.instance.showMessage(GameUtils.concat(numBytes, Hero2TextPatch.bytes("G")), 16, -1);
        } else if (data[2] == 34) { // small bag item
            smallBag.fill(Item.create(data[2], data[3], true, true), data[4]);
            GameCanvas.instance.showMessage(GameAssets.itemTypeText.getText(data[2]), 16, 0);
        } else if (ItemStorage.isQuickUseType(data[2])) { // side bag item
            sideBag.fill(Item.create(data[2], data[3], true, true), data[4]);
            GameCanvas.instance.showMessage(GameAssets.itemTypeText.getText(data[2]), 16, 0);
        } else { // main bag item
            Item item = Item.create(data[2], data[3], true, true);
            mainBag.fill(item, data[4]);
            GameCanvas.instance.showMessage(GameAssets.itemTypeText.getText(data[2]), 16, 0);
            // Picking up type 24, 25 or 26 also marks the canvas for a redraw.
            if (data[2] == 24 || data[2] == 25 || data[2] == 26) {
                GameCanvas.needRedraw = true;
            }
        }
        return true;
    }

    public static int gold;

    public static final void addGold(int i) {
        // The result is clamped to 0..999999999, so spending more than the balance leaves 0
        // instead of a negative amount.
        gold += i;
        if (gold < 0) {
            gold = 0;
        } else if (gold > 999999999) {
            gold = 999999999;
        }
    }

    /**
     * Each element is a byte[2] {item id, count}, with one element per id.
     */
    public static Vector itemCounts;

    private void initItemCounts() {
        itemCounts = new Vector(1);
    }

    /**
     * A new id starts at count 1; an existing count stops rising at 99.
     */
    public static final void addItemCount(byte itemId) {
        int idx = indexOfItem(itemId);
        if (idx < 0) {
            byte[] b = new byte[2];
            b[0] = itemId;
            b[1] = 1;
            itemCounts.addElement(b);
        } else {
            byte[] b = (byte[]) itemCounts.elementAt(idx);
            if (b[1] < 99) b[1]++;
        }
    }

    public static final void pruneItems() {
        byte[] b = new byte[2];
        // Only entries whose id is in state 1 are kept; i-- checks again the element that shifted
        // into position i after a removal.
        for (int i = 0; i < itemCounts.size(); i++) {
            b = (byte[]) itemCounts.elementAt(i);
            if (getState(b[0]) != 1) {
                itemCounts.removeElementAt(i);
                i--;
            }
        }
    }

    public static final int indexOfItem(byte itemId) {
        for (int i = 0; i < itemCounts.size(); i++) {
            byte[] b = (byte[]) itemCounts.elementAt(i);
            if (b == null) {
                continue;
            }
            if (b[0] == itemId) {
                return i;
            }
        }
        return -1;
    }

    public static final void collectItem(byte itemId) {
        // Ids below 1 are ignored, and an id is counted only while its two-bit state is 1, the
        // same test pruneItems uses to keep it.
        if (itemId < 1) return;
        if (getState(itemId) == 1) addItemCount(itemId);
    }

    /**
     * An id with no entry counts as zero, so hasItemAtLeast(id, 0) still returns false for it.
     */
    public static final boolean hasItemAtLeast(byte itemId, int count) {
        int idx = indexOfItem(itemId);
        if (idx > -1) {
            byte[] b = (byte[]) itemCounts.elementAt(idx);
            if (b[1] >= count) return true;
        }
        return false;
    }

    public static final void setScreenId(int i) {
        screenId = i;
    }

    public static boolean hasLoadedSlot(byte slot) {
        // loadAllSlots must run first; slot must be 0..2.
        return loadedSlots[slot] != null;
    }

    public final void loadAllSlots() {
        loadedCount = 0;
        loadedSlots = new Object[3];
        for (byte i = 0; i < 3; i++) {
            loadedSlots[i] = readSlotFile(i);
            // Each slot adds 15 to the loading progress, 45 for all three.
            BaseCanvas.progress += 15;
            if (loadedSlots[i] != null) loadedCount++;
        }
    }

    /**
     * Builds the 5-byte summary {slot, world byte 4, hero byte 0, bonus progress capped at 100,
     * bonus tier} from the first three sections of the slot's game file, and returns null on any
     * exception. Parsing the progress section writes into the shared bit arrays, lastSpawn,
     * activeSlots, bonus fields and itemCounts, so these hold the last parsed slot's data
     * afterward.
     */
    private byte[] readSlotFile(byte slot) {
        byte[] b = new byte[5];
        byte[] header = new byte[2];
        int typeId = 0;
        XFile file = null;
        try {
            file = new XFile(gameFilePaths[slot], 1);
            b[typeId++] = slot;

            file.read(header, 0, header.length);
            // Section lengths are unsigned big-endian 16-bit values: header bytes {0x01, 0x2C}
            // give 300.
            byte[] blob = new byte[(header[0] & 255) << 8 | header[1] & 255];
            file.read(blob, 0, blob.length);
            blob = CipherUtil.decode(blob, cipherKeyA);
            // readSaveSlot loads this same byte into currentLevel.
            b[typeId++] = blob[4];

            file.read(header, 0, header.length);
            blob = new byte[(header[0] & 255) << 8 | header[1] & 255];
            file.read(blob, 0, blob.length);
            blob = CipherUtil.decode(blob, cipherKeyB);
            b[typeId++] = blob[0];

            file.read(header, 0, header.length);
            blob = new byte[(header[0] & 255) << 8 | header[1] & 255];
            file.read(blob, 0, blob.length);
            blob = CipherUtil.decode(blob, cipherKeyC);
            deserializeProgress(blob);

            // For example, bonusPoints 40 plus a gain of 15 reports 55; anything above 100 reports
            // 100.
            byte progress = (byte) (bonusPoints + computeBonusGain());
            b[typeId++] = progress > 100 ? (byte) 100 : progress;
            b[typeId++] = bonusTier;
            return b;
        } catch (Exception ex) {
            return null;
        } finally {
            // Runs on success and failure alike; file is still null if the XFile constructor
            // threw.
            GameUtils.closeQuietly(file);
        }
    }

    /**
     * Creates the bags before the hero and the currency, because initCurrency fills mainBag.
     * Active slots start empty except slot 0, which holds 1, and one default companion is added
     * before the equipment and stats are set.
     */
    private final void startNewGame() {
        bonusTier = 0;
        bonusPoints = 0;
        saveToken = -1;
        resetLastSpawn();
        clearActiveSlots();
        activeSlots[0] = 1;
        createBags();
        createHero();
        initCurrency();
        companionList = new Vector(0);
        companionList.addElement(new Companion(false));
        hero.selectEquip((byte) 0);
        hero.activateEquip();
        hero.canMove();
        hero.recalcStats();
        resetFlagsFromConfig();
    }

    /**
     * Layout: 32 visited bytes, 32 state bytes, 3 lastSpawn bytes, 4 activeSlots bytes, tier,
     * points, entry count, then 2 bytes per itemCounts entry; 5 entries give 74 + 10 = 84 bytes.
     * Returns null on IOException.
     */
    private final byte[] serializeProgress() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.write(visitedBits);
            dos.write(stateBits);
            dos.write(lastSpawn);
            dos.write(activeSlots);
            dos.writeByte(bonusTier);
            dos.writeByte(bonusPoints);
            byte n = (byte) itemCounts.size();
            dos.writeByte(n);

            for (int i = 0; i < n; i++) {
                byte[] b = (byte[]) itemCounts.elementAt(i);
                if (b != null) dos.write(b);
            }
            return baos.toByteArray();
        } catch (IOException ioe) {
            return null;
        } finally {
            try {
                if (dos != null) dos.close();
                if (baos != null) baos.close();
            } catch (IOException ex) {}
        }
    }

    /**
     * Reads the serializeProgress layout in the same order, writing into the shared arrays in
     * place; an IOException stops the read and keeps the fields already filled.
     */
    private void deserializeProgress(byte[] data) {
        InputStream bais = null;
        DataInputStream dis = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            dis.read(visitedBits);
            dis.read(stateBits);
            dis.read(lastSpawn);
            dis.read(activeSlots);
            bonusTier = dis.readByte();
            bonusPoints = dis.readByte();
            byte count = dis.readByte();
            // itemCounts is replaced even when the count is 0.
            itemCounts = new Vector(1);

            for (int i = 0; i < count; i++) {
                byte[] b = new byte[2];
                dis.read(b);
                if (b != null) itemCounts.addElement(b);
            }
        } catch (IOException ignored) {} finally {
            try {
                if (dis != null) dis.close();
                if (bais != null) bais.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Each companion is written as a length byte followed by its saveState bytes, and a null entry
     * is written as length 0. The length is read back as a signed byte, so a companion record must
     * stay at 127 bytes or fewer.
     */
    private final byte[] serializeCompanions() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            byte size = (byte) companionList.size();
            dos.writeByte(size);

            for (int i = 0; i < size; i++) {
                Companion c = (Companion) companionList.elementAt(i);
                if (c == null) {
                    dos.writeByte(0);
                    continue;
                }

                byte[] compData = c.saveState();
                dos.writeByte(compData.length);
                dos.write(compData);
            }
            return baos.toByteArray();
        } catch (IOException ioe) {
            return null;
        } finally {
            try {
                if (dos != null) dos.close();
                if (baos != null) baos.close();
            } catch (IOException ex1) {}
        }
    }

    private void deserializeCompanions(byte[] data) {
        InputStream bais = null;
        DataInputStream dis = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            byte size = dis.readByte();
            companionList = new Vector(1);

            for (int i = 0; i < size; i++) {
                byte len = dis.readByte();
                // Zero-length records, written for null entries, are skipped, so the loaded list
                // has no nulls and can be shorter than size.
                if (len != 0) {
                    byte[] b = new byte[len];
                    dis.read(b);

                    Companion c = new Companion(false);
                    c.loadState(b);
                    companionList.addElement(c);
                }
            }
        } catch (IOException ex) {} finally {
            try {
                if (dis != null) dis.close();
                if (bais != null) bais.close();
            } catch (IOException ex) {}
        }
    }

    public final void saveGame() throws IOException {
        // loadLevel reads both of these files for the same slot, the game file first and then the
        // checkpoint.
        writeSaveSlot(saveSlot);
        writeCheckpoint(saveSlot);
    }

    /**
     * Clears the active slots first, so a load that skips progress starts with them empty.
     * readSaveSlot rebuilds the bags and hero that readCheckpoint then fills, so the two reads
     * must stay in this order. Every slot timer ends at -1.
     */
    public final void loadLevel(boolean isContinue) throws IOException {
        clearActiveSlots();
        readSaveSlot(saveSlot, isContinue);
        readCheckpoint(saveSlot);
        hero.loadEquipment();
        hero.canMove();
        hero.recalcStats();
        hero.selectEquip(hero.equipIndex);
        hero.activateEquip();
        for (int slot = 0; slot < activeSlots.length; slot++) {
            slotTimers[slot] = -1;
        }
    }

    /**
     * Writes five sections in the order world, hero, progress, side bag, companions, each as a
     * 2-byte big-endian length followed by encoded bytes. The 14 extra bytes cover the five
     * headers (10) and leave 4 zero bytes at the end, which readSaveSlot never reads.
     */
    private final void writeSaveSlot(byte b) throws IOException {
        byte[] worldData = worldMap.saveState();
        byte[] heroData = hero.serializeState();
        byte[] stateData = serializeProgress();
        byte[] bagData = sideBag.serialize();
        byte[] compData = serializeCompanions();
        int idx = 0;

        worldData = CipherUtil.encode(worldData, cipherKeyA);
        heroData = CipherUtil.encode(heroData, cipherKeyB);
        stateData = CipherUtil.encode(stateData, cipherKeyC);
        bagData = CipherUtil.encode(bagData, cipherKeyA);
        compData = CipherUtil.encode(compData, cipherKeyB);
        byte[] outData = new byte[worldData.length + heroData.length + stateData.length + bagData.length + compData.length + (3 * 2 + 8)];

        GameUtils.writeShortBE((short) worldData.length, outData, idx);
        idx += 2;
        System.arraycopy(worldData, 0, outData, idx, worldData.length);
        idx += worldData.length;
        GameUtils.writeShortBE((short) heroData.length, outData, idx);
        idx += 2;
        System.arraycopy(heroData, 0, outData, idx, heroData.length);
        idx += heroData.length;
        GameUtils.writeShortBE((short) stateData.length, outData, idx);
        idx += 2;
        System.arraycopy(stateData, 0, outData, idx, stateData.length);
        idx += stateData.length;
        GameUtils.writeShortBE((short) bagData.length, outData, idx);
        idx += 2;
        System.arraycopy(bagData, 0, outData, idx, bagData.length);
        idx += bagData.length;
        GameUtils.writeShortBE((short) compData.length, outData, idx);
        idx += 2;
        System.arraycopy(compData, 0, outData, idx, compData.length);
        idx += compData.length;

        XFile dos = new XFile(gameFilePaths[b], 2);
        try {
            dos.write(outData, 0, outData.length);
        } finally {
            dos.close();
        }
    }

    /**
     * Reads the five sections in the order they were written; each one is read even when its data
     * is not used, so the next header is found. On a continue, world bytes 0..3 restore mapId,
     * stageVariant, subMode and savedParam, and byte 4 always sets currentLevel before the hero is
     * rebuilt.
     */
    private final void readSaveSlot(byte b, boolean isContinue) throws IOException {
        byte[] header = new byte[2];
        XFile file = new XFile(gameFilePaths[b], 1);
        try {
            file.read(header, 0, header.length);
            byte[] blob = new byte[(header[0] & 255) << 8 | header[1] & 255];
            file.read(blob, 0, blob.length);
            blob = CipherUtil.decode(blob, cipherKeyA);

            if (isContinue) {
                mapId = blob[0];
                stageVariant = blob[1];
                subMode = blob[2];
                savedParam = blob[3];
            }

            currentLevel = blob[4];
            // Replaces the current bags and hero, building the hero for the level just read,
            // before hero.restoreState fills it.
            createBags();
            createHero();
            file.read(header, 0, header.length);
            blob = new byte[(header[0] & 255) << 8 | header[1] & 255];
            file.read(blob, 0, blob.length);
            blob = CipherUtil.decode(blob, cipherKeyB);
            hero.restoreState(blob);

            file.read(header, 0, header.length);
            blob = new byte[(header[0] & 255) << 8 | header[1] & 255];
            file.read(blob, 0, blob.length);
            blob = CipherUtil.decode(blob, cipherKeyC);
            if (isContinue) {
                deserializeProgress(blob);
            }

            file.read(header, 0, header.length);
            blob = new byte[(header[0] & 255) << 8 | header[1] & 255];
            file.read(blob, 0, blob.length);
            blob = CipherUtil.decode(blob, cipherKeyA);
            if (isContinue) {
                sideBag.deserialize(blob);
            }
            file.read(header, 0, header.length);
            blob = new byte[(header[0] & 255) << 8 | header[1] & 255];
            file.read(blob, 0, blob.length);
            blob = CipherUtil.decode(blob, cipherKeyB);
            // Companions are restored on every load, continue or not.
            deserializeCompanions(blob);
        } finally {
            file.close();
        }
    }

    /**
     * Writes three sections: the masked gold block, the main bag and the small bag; the 6 extra
     * bytes are their three 2-byte length headers.
     */
    public static final void writeCheckpoint(byte b) throws IOException {
        byte[] heroData = serializeHero();
        byte[] mainBagData = mainBag.serialize();
        byte[] smallBagData = smallBag.serialize();
        int idx = 0;

        heroData = CipherUtil.encode(heroData, cipherKeyC);
        mainBagData = CipherUtil.encode(mainBagData, cipherKeyA);
        smallBagData = CipherUtil.encode(smallBagData, cipherKeyB);
        byte[] outData = new byte[heroData.length + mainBagData.length + smallBagData.length + 6];

        GameUtils.writeShortBE((short) heroData.length, outData, idx);
        idx += 2;
        System.arraycopy(heroData, 0, outData, idx, heroData.length);
        idx += heroData.length;
        GameUtils.writeShortBE((short) mainBagData.length, outData, idx);
        idx += 2;
        System.arraycopy(mainBagData, 0, outData, idx, mainBagData.length);
        idx += mainBagData.length;
        GameUtils.writeShortBE((short) smallBagData.length, outData, idx);
        idx += 2;
        System.arraycopy(smallBagData, 0, outData, idx, smallBagData.length);
        idx += smallBagData.length;

        XFile dos = new XFile(backupFilePaths[b], 2);
        try {
            dos.write(outData, 0, outData.length);
        } finally {
            dos.close();
        }
    }

    /**
     * Reads the three writeCheckpoint sections in order and compacts the main bag after loading
     * it.
     */
    private final void readCheckpoint(byte b) throws IOException {
        byte[] header = new byte[2];
        XFile file = new XFile(backupFilePaths[b], 1);
        try {
            file.read(header, 0, header.length);
            byte[] blob = new byte[(header[0] & 255) << 8 | header[1] & 255];
            file.read(blob, 0, blob.length);
            blob = CipherUtil.decode(blob, cipherKeyC);
            restoreHeroState(blob);

            file.read(header, 0, header.length);
            blob = new byte[(header[0] & 255) << 8 | header[1] & 255];
            file.read(blob, 0, blob.length);
            blob = CipherUtil.decode(blob, cipherKeyA);
            mainBag.deserialize(blob);
            mainBag.compact();

            file.read(header, 0, header.length);
            blob = new byte[(header[0] & 255) << 8 | header[1] & 255];
            file.read(blob, 0, blob.length);
            blob = CipherUtil.decode(blob, cipherKeyB);
            smallBag.deserialize(blob);
        } finally {
            file.close();
        }
    }

    /**
     * 13 bytes: gold under one mask, saveToken under a second mask, hero.phase, then gold again
     * under the second mask as the copy that restoreHeroState checks.
     */
    public static byte[] serializeHero() {
        byte[] b = new byte[13];
        int i = 0;
        GameUtils.writeIntBE(gold ^ 0xd9a4f1b8, b, i);
        i += 4;
        GameUtils.writeIntBE(saveToken ^ 0xa1f084de, b, i);
        i += 4;
        b[i++] = hero.phase;
        GameUtils.writeIntBE(gold ^ 0xa1f084de, b, i);
        return b;
    }

    private void restoreHeroState(byte[] b) {
        int i = 0;
        gold = GameUtils.readIntBE(b, i) ^ 0xd9a4f1b8;
        i += 4;
        saveToken = GameUtils.readIntBE(b, i) ^ 0xa1f084de;
        i += 4;
        hero.phase = b[i++];
        // the second copy of the gold value must match, otherwise gold is reset
        if ((GameUtils.readIntBE(b, i) ^ 0xa1f084de) != gold) {
            gold = 0;
        }
    }

    /**
     * The gain is computed with the tier from before the increment; the tier stops at 2 and the
     * points at 100. Hp and mp are refilled, the startup flags and spawn are reset, and the
     * equipment is applied again.
     */
    private final void advanceBonus() {
        bonusPoints += computeBonusGain();
        if (bonusTier < 2) {
            bonusTier++;
        }
        if (bonusPoints > 100) {
            bonusPoints = 100;
        }
        mainBag.purgeSpecial();
        hero.hp = hero.maxHp;
        hero.mp = hero.maxMp;
        resetFlagsFromConfig();
        resetLastSpawn();
        hero.selectEquip(hero.equipIndex);
        hero.activateEquip();
    }

    /**
     * Counts entries 0..50 in state 2 and scales by the tier's rate over 51: at tier 0 (rate 50),
     * 51 entries give 50 and 20 entries give 20 * 50 / 51 = 19. A negative tier gives 0.
     */
    private final byte computeBonusGain() {
        if (bonusTier < 0) return 0;
        byte progress = 0;
        for (int i = 0; i < 51; i++) if (getState(i) == 2) progress++;
        return (byte) (progress * decayRates[bonusTier] / 51);
    }

    /**
     * Restores the same four fields that setStartupState fills, in the same order, from
     * ConfigFlags.defaults.
     */
    private void resetFlagsFromConfig() {
        mapId = ConfigFlags.defaults[0];
        stageVariant = ConfigFlags.defaults[1];
        subMode = ConfigFlags.defaults[2];
        savedParam = ConfigFlags.defaults[3];
    }
}
