package unnamed;

import com.skt.m.KeyMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas: key dispatch and painting per screen, the field HUD,
 * sprite drawing helpers, state loading and the ending and staff-roll
 * screens.
 */
public class GameCanvas extends BaseCanvas implements Runnable, Tables {

	/** text table for the ending and the staff roll. */
    public DataFile textData;
    /** singleton instance. */
    public static GameCanvas instance = null;

    // ----- HUD layout -----
    /** screen width cached at construction. */
    public static int screenWidth2;
    /** top y of the HUD panel. */
    public static int panelTop;
    /** left x that centres a 16-pixel-wide item. */
    public static int barX;
    /** vertical centre of the area above the panel. */
    public static int barY;
    /** forces a full HUD redraw when true. */
    public static boolean needRedraw;
    /** requests a redraw of the exp bar. */
    public static boolean redrawExpBar;
    /** requests a redraw of the item slot. */
    public static boolean redrawItem;
    /** requests a redraw of the hp bar. */
    public boolean redrawHp;
    /** requests a redraw of the mp bar. */
    public boolean redrawMp;

    private static final int[] colorPalette = new int[] {
        0, 0x3F7FFF, 0xFF0000, 0xFF00, 0xFFFFFF, 0xBFBFBF,
    };

    // ----- HUD buffers / counters -----
    /** set when the screen needs a full repaint on its next frame. */
    private boolean needsInit;
    /** HUD icon blink counter. */
    private byte blinkCounter;
    /** frames left for the target overlay; also the ending animation timer. */
    public int countdown;
    /** creature shown in the target overlay. */
    private Creature currentItem;
    /** overlay image of the current target. */
    private Image itemIcon;
    /** transient message image. */
    private Image messageImage;
    /** message display timer in frames. */
    private int messageTimer;
    /** skip the next message frame. */
    private boolean skipMessage;

    // ----- ending screen state -----
    /** frame counter for the intro, ending and staff scenes. */
    public int frame;
    /** ending sprite sheet. */
    private SpriteSheet endAnimation;
    /** ending text line / staff roll page index. */
    private int stage;
    /** 100 once the ending text has run out. */
    private int endProgress;
    /** confirm key pressed since the last frame. */
    private boolean confirmPressed;

    /** Returns the shared instance, creating it on first use. */
    public static GameCanvas getInstance() {
        // Created lazily on first call; later calls return the same object.
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    public GameCanvas() {
        // initialize layout / HUD positioning from the screen size
        screenWidth2 = BaseCanvas.screenWidth;
        // The HUD panel is 26 pixels high at the bottom. On a 240x320 screen this gives panelTop
        // 294, barX 112 and barY 147.
        panelTop = BaseCanvas.screenHeight - 26;
        barX = (screenWidth2 - 16) >> 1;
        barY = panelTop >> 1;
        countdown = 0;
    }

    /**
     * Loads the requested state while the loading screen is shown.
     */
    public void run() {
        // Loads only while the loading screen is still current; changeState clears the pending
        // state afterwards.
        if (GameManager.screenId == 1) {
            changeState(super.state);
        }
    }

    /**
     * Releases the held key and forces a full redraw of the screen.
     */
    public void onInit() {
        if (GameManager.screenId == 2) {
            SoundManager.updateBgm();
        }
        // Sends a release of the '5' key so that a key still held from the previous screen takes
        // its release path.
        keyReleased(Canvas.KEY_NUM5);
        needRedraw = true;
        needsInit = true;
        BaseCanvas.loadStep = 3;
    }

    /**
     * Key-press dispatch by screen.
     * @param keyCode raw key code
     */
    public void keyPressed(int keyCode) {
        // The gift list gets the raw key first, and a consumed key goes nowhere else.
        if (Hero2GiftList.handleKeyCode(keyCode)) {
            return;
        }
        int action = KeyMap.map(keyCode);
        // Keys are ignored while the game loop does not exist yet or is paused.
        if (GameLoop.instance != null && !GameLoop.paused) {
            super.keyHeld = true;
            int keyAction = Hero2TextPatch.safeGameAction(this, action);
            switch (GameManager.screenId) {
            case 2: // title menu
                TitleMenu.instance.onKey(keyAction, action);
                break;
            case 3: // field
                handleKey(keyAction, action);
                break;
            case 9:
                // No break here: shop keys are also passed on to the event script.
                CompanionScreen.getInstance().onKey(keyAction, action);
				//$FALL-THROUGH$
            case 4:
                EventScript.onKey(keyAction, action);
                break;
            case 5:
                ItemMenu.getInstance().onKey(keyAction, action);
                break;
            case 6:
                ItemUpgradeScreen.getInstance().onKey(keyAction, action);
                break;
            case 7:
                ShopScreen.getInstance().onKey(keyAction, action);
                break;
            case 8:
                ForgeScreen.getInstance().onKey(keyAction, action);
                break;
            // Any key on this screen leaves it.
            case 11:
                GameManager.setPendingMode((byte) 3, (byte) 3, (byte) 1);
                GameCanvas.needRedraw = true;
                break;
            case 12: // ending
                confirmPressed = true;
                break;
            case 14: // end title
                // Only fire or the '5' key leaves the end title.
                if (keyAction == Canvas.FIRE || action == Canvas.KEY_NUM5) {
                    GameManager.setPendingCommand((byte) 9, (byte) 2);
                }
                break;
            }
            return;
        }
    }

    /**
     * Key-release handling on the field.
     * @param keyCode raw key code
     */
    public void keyReleased(int keyCode) {
        int action = KeyMap.map(keyCode);
        if (GameManager.screenId != 3) {
            return;
        }
        // While a key is marked held, a release only records the action; a hero move is queued
        // only when no key is held and the hero is in state 2.
        if (super.keyHeld) {
            super.heldKey = action;
            return;
        }
        if (GameManager.hero.state == 2) {
            GameManager.queueHeroMove();
        }
    }

    /**
     * In-field key dispatch.
     * @param gameAction game action
     * @param key mapped key code
     */
    private void handleKey(int gameAction, int key) {
        // Game actions are checked first; the number-key switch below runs only when the action is
        // none of these five.
        switch (gameAction) {
        case Canvas.UP:
            GameManager.onDirectionKey((byte) 1);
            return;
        case Canvas.LEFT:
            GameManager.onDirectionKey((byte) 3);
            return;
        case Canvas.RIGHT:
            GameManager.onDirectionKey((byte) 4);
            return;
        case Canvas.DOWN:
            GameManager.onDirectionKey((byte) 2);
            return;
        case Canvas.FIRE:
            openMainMenu();
            return;
        }
        switch (key) {
        case 48: // '0'
            // Hero states 6 and 7 block the '0' key, item cycling and fire.
            if (GameManager.hero.state == 7 || GameManager.hero.state == 6) {
                break; // nothing to do
            }
            GameManager.hero.useCurrentItem();
            GameCanvas.needRedraw = true;
            return;
        case 42: // '*'
            // The '*' screen opens only in hero state 1 and on tilesets below 7.
            if (GameManager.hero.state == 1 && GameManager.worldMap.tileset < 7) {
                GameManager.setPendingMode((byte) 3, (byte) 11, (byte) 3);
                return;
            }
            break;
        case 35: // '#': next item in the bag
            if (GameManager.hero.state != 7 && GameManager.hero.state != 6) {
                GameManager.mainBag.advanceCursor();
                GameCanvas.redrawItem = true;
                return;
            }
            break;
        case 8:
            if (GameManager.hero.state == 1) {
                GameManager.queueCommand((byte) 6);
                return;
            }
            break;
        case 50: // 2 up
            GameManager.onDirectionKey((byte) 1);
            return;
        // The keys 1, 3, 7 and 9 use slots 0, 1, 2 and 3. These match the key numbers that
        // drawSlot prints.
        case 49: // 1: slot 0
            useItem(0);
            return;
        case 52: // 4 left
            GameManager.onDirectionKey((byte) 3);
            return;
        case 53: // 5: same as fire
            openMainMenu();
            return;
        case 54: // 6 right
            GameManager.onDirectionKey((byte) 4);
            return;
        case 51: // 3: slot 1
            useItem(1);
            return;
        case 56: // 8 down
            GameManager.onDirectionKey((byte) 2);
            return;
        case 57: // 9: slot 3
            useItem(3);
            return;
        case 55: // 7: slot 2
            useItem(2);
            return;
        default:
            break;
        }
    }

    /**
     * Handles the fire key on the field: a tile event or a script step
     * first, otherwise the default action.
     */
    private void openMainMenu() {
        if (GameManager.hero.state == 7 || GameManager.hero.state == 6) {
            return; // nothing to do
        }
        // A tile event takes precedence over a script step, and both take precedence over the
        // default fire action.
        if (GameManager.triggerTileEvent()) {
            return;
        }
        if (EventScript.instance.tryStep()) {
            return;
        }
        GameManager.onFireKey((byte) 0);
    }

    /**
     * Uses the entry of an active slot; values of 10 and above are items.
     * @param slotIndex active slot index
     */
    private void useItem(int slotIndex) {
        byte itemId = GameManager.activeSlots[slotIndex];
        // A negative slot entry marks an empty slot.
        if (itemId < 0) {
            return;
        }
        // A positive timer means the slot is still cooling down, and the key does nothing.
        if (GameManager.slotTimers[slotIndex] > 0) {
            return; // waiting for cool down
        }
        // Entries of 10 and above are items, and the last digit is the item index, so 13 places
        // item 3. Entries 0 to 9 go to onFireKey unchanged.
        boolean isItem = (itemId / 10 > 0);
        if (isItem) {
            GameManager.hero.placeItem((byte) (itemId % 10));
        } else {
            GameManager.onFireKey(itemId);
        }
    }

    /**
     * Render by screen id.
     * @param g graphics context
     */
    public void paint(Graphics g) {
        BaseCanvas.currentGraphics = g;
        GameManager.instance.handlePendingAction();
        switch (GameManager.screenId) {
        case 1: // loading
            drawLoading(BaseCanvas.currentGraphics, BaseCanvas.centerY, true);
            break;
        case 2: // title
            if (needsInit) {
                TitleMenu.instance.redrawAll();
                needsInit = false;
            }
            TitleMenu.instance.update();
            break;
        case 10: // intro
            drawIntro();
            break;
        case 3: // field
            // With effects on, camera targets are reset before the turn runs and the camera then
            // follows the hero; with effects off, they are reset after the turn and there is no
            // follow.
            if (GameLoop.fxOn) {
                GameManager.resetCameraTargets();
                GameManager.processTurn();
            } else {
                GameManager.processTurn();
                GameManager.resetCameraTargets();
            }
            if (GameLoop.fxOn) {
                GameManager.followHero(true, true);
            }
            GameManager.worldMap.render();
            drawHud();
            break;
        case 4:
            EventScript.instance.update();
            EventScript.instance.moveCamera();
            EventScript.instance.render(BaseCanvas.currentGraphics);
            break;
        case 12: // ending screen
            drawEndScreen();
            break;
        case 13: // staff roll
            drawCredits();
            break;
        case 11:
            refreshPanel(null);
            GameManager.worldMap.drawMinimap();
            break;
        case 14: // end title
            drawTitle();
            break;
        case 9:
        	refreshPanel(CompanionScreen.getInstance());
        	CompanionScreen.getInstance().updateLayout();
        	break;
		case 6:
			refreshPanel(ItemUpgradeScreen.getInstance());
			ItemUpgradeScreen.getInstance().draw();
			break;
		case 8:
			refreshPanel(ForgeScreen.getInstance());
			ForgeScreen.getInstance().paintAtOrigin();
			break;
		case 5:
			refreshPanel(ItemMenu.getInstance());
			ItemMenu.getInstance().paintPanel();
			break;
		case 7:
			refreshPanel(ShopScreen.getInstance());
			ShopScreen.getInstance().centerMenu();
			break;
        }
        // Every screen ends its paint by waiting for the frame pace.
        GameLoop.instance.waitForFrame();
    }

    // ----- image list / sprite drawing helpers -----

    /**
     * Draws a character sprite frame.
     * @param alt frame table index
     * @param spriteId frame group
     * @param mirror frame within the group
     * @param x screen x
     * @param y screen y
     */
    public static void drawSprite(byte alt, byte spriteId, byte mirror,
        int x, int y) {
        // frameOffsets[alt] is where this character's table starts inside the shared frameBytes;
        // the mirrored images sit 8 slots after the plain ones.
        drawImageSet(GameAssets.frameBytes, GameAssets.frameOffsets[alt],
            (byte) 8, (byte) 0, GameAssets.imageSlots, true, spriteId,
            mirror, x, y);
    }

    /**
     * Draws an enemy frame.
     * @param enemyType enemy type
     * @param spriteId sprite id
     * @param group frame group
     * @param frame frame within the group
     * @param x screen x
     * @param y screen y
     */
    public static void drawFrame(byte enemyType, byte spriteId,
        byte group, byte frame, int x, int y) {
        drawImageSet((byte[]) GameAssets.enemyFrames[enemyType][spriteId],
            0, (byte) 6, enemyType, GameAssets.enemyImageSlots, true,
            group, frame, x, y);
    }

    /**
     * Draws an NPC frame.
     * @param type image type
     * @param imgIndex image index
     * @param group frame group
     * @param frame frame within the group
     * @param x screen x
     * @param y screen y
     * @return number of groups in the table
     */
    public static byte drawImageIndex(byte type, byte imgIndex, byte group,
        byte frame, int x, int y) {
        return drawImageSet((byte[]) GameAssets.npcFrames[type][imgIndex],
            0, (byte) 4, type, GameAssets.npcImageSlots, true, group,
            frame, x, y);
    }

    /**
     * Draws an entry of the background table.
     * @param reset true to use the first table, false to skip past it
     * @param listIndex entry index
     * @param x screen x
     * @param y screen y
     * @return false if the entry index is out of range
     */
    public static boolean drawListItem(boolean reset, byte listIndex,
        int x, int y) {
        // A negative index counts as success and draws nothing, so callers need no separate check
        // for an empty entry.
        if (listIndex < 0) {
            return true;
        }
        byte[] data = GameAssets.backgroundData;
        int offset = 0;
        // The first table is animCount groups of four counted part runs; walking over it finds the
        // start of the second table.
        if (!reset) {
            byte animCount = data[offset++];
            for (int i = 0; i < animCount; i++) {
                for (int t = 0; t < 4; t++) {
                    int fileCount = 4 * data[offset++];
                    offset += fileCount;
                }
            }
        }
        // The byte at the table start is its entry count; indexes at or past it report false
        // without drawing.
        if (listIndex >= data[offset]) {
            return false;
        }
        drawImageSet(GameAssets.backgroundData, offset, (byte) 33,
            (byte) 0, GameAssets.effectImages, false, listIndex,
            (byte) 1, x, y);
        return true;
    }

    /**
     * Draws an entry of the body table.
     * @param imgIndex entry index
     * @param x screen x
     * @param y screen y
     */
    public static void drawIcon(byte imgIndex, int x, int y) {
        drawImageSet(GameAssets.bodyData, 0, (byte) 4, (byte) 0,
            GameAssets.bodyImages, false, imgIndex, (byte) 1, x, y);
    }

    /**
     * Draws an animation frame.
     * @param listIndex animation table index
     * @param animIndex animation index
     * @param fileIndex frame index
     * @param x screen x
     * @param y screen y
     * @return number of frames in the table
     */
    public static byte drawSequence(int listIndex, byte animIndex,
        int fileIndex, int x, int y) {
        // A negative table index returns 0 groups and draws nothing.
        if (listIndex < 0) {
            return 0;
        }
        byte[] data = GameAssets.npcData[listIndex];
        int offset = 0;
        // Each animation is a file count followed by that many entries. Each entry is a part
        // count, four bytes per part and three trailing bytes, all skipped to reach animIndex.
        for (int i = 0; i < animIndex; i++) {
            byte fileCount = data[offset++];
            for (int t = 0; t < fileCount; t++) {
                int fx = 4 * data[offset++];
                offset += fx;
                offset += 3;
            }
        }
        return drawImageSet(data, offset, (byte) 33, (byte) 0,
            GameAssets.effectImages, false, (byte) fileIndex,
            (byte) 1, x, y);
    }

    /**
     * Draws one frame of an image index table. Each part has four bytes:
     * image number (high bit selects the mirrored set), image offset,
     * x and y.
     * @param data image index data
     * @param pos table position
     * @param xMirror offset of the mirrored image set
     * @param imageSet image set selector
     * @param imgArr image array
     * @param perSet imgArr holds one image array per set
     * @param group frame group
     * @param frame frame within the group
     * @param x screen x
     * @param y screen y
     * @return number of groups in the table
     */
    public static byte drawImageSet(byte[] data, int pos, byte xMirror,
        byte imageSet, Object[] imgArr, boolean perSet, byte group,
        byte frame, int x, int y) {
        if (data == null) {
            return (byte) 0;
        }
        int offset = pos;
        // The first byte at pos is the group count; an out-of-range group draws nothing and
        // returns that count, so callers can use an oversized group to query it.
        if (group >= data[offset]) {
            return data[offset];
        }
        int i = 0;
        offset = pos + 1;
        // Each group holds four frames, and each frame is a part count followed by four bytes per
        // part, so skipping a group means skipping four counted runs.
        for (i = 0; i < group; i++) {
            for (int t = 0; t < 4; t++) {
                int skip = 4 * data[offset++];
                offset += skip;
            }
        }
        // frame is 1-based: a value of 1 skips nothing and draws the first frame of the group.
        for (i = 0; i < frame - 1; i++) {
            int skip = 4 * data[offset++];
            offset += skip;
        }
        byte count = data[offset++];
        i = 0;
        Image img = null;
        for (i = 0; i < count; i++) {
            // The low seven bits give the image number, and a set high bit adds xMirror. imageSet
            // adds two whole sets. For example, byte 0x83 with xMirror 8 and imageSet 0 gives 3 + 8
            // = 11.
            int imageNo = (data[offset] & 0x7F)
                + (data[offset] >> 7 == 0 ? (byte) 0 : xMirror)
                + imageSet * xMirror * 2;
            Image[] arr;
            int idx;
            // With perSet, imageNo picks the image array and the second byte is the index inside it;
            // otherwise both add up to an index into one flat array.
            if (perSet) {
                arr = (Image[]) imgArr[imageNo];
                idx = data[offset + 1];
            } else {
                arr = (Image[]) imgArr;
                idx = imageNo + data[offset + 1];
            }
            // An index of -1 or a missing image skips only that part; the other parts of the frame
            // are still drawn.
            if (idx != -1 && arr != null && arr[idx] != null) {
                img = arr[idx];
                // Anchor 20 is TOP|LEFT, so the part offsets are measured from the top-left
                // corner.
                BaseCanvas.currentGraphics.drawImage(img,
                    x + data[offset + 2], y + data[offset + 3], 20);
            }
            offset += 4;
            img = null;
        }
        return data[pos];
    }

    /**
     * Switches to the loading screen and loads the given state on a new
     * thread.
     * @param state state id
     * @param keepProgress true keeps the progress and skips the screen wipe
     */
    public final void startLoading(byte state, boolean keepProgress) {
        setLoading(keepProgress);
        // The state is stored before the thread starts so that run sees it. screenId is set to 1,
        // or run would not load anything.
        super.state = state;
        GameManager.screenId = (byte) 1;
        new Thread(instance).start();
        GameLoop.instance.useSlowFps();
    }

    /**
     * Requests a full redraw on the next frame.
     */
    public final void requestRedraw() {
        needsInit = true;
        needRedraw = true;
    }

    /**
     * Once after a redraw request, draws the map, the HUD and the given
     * panel.
     * @param scr panel to redraw, or null
     */
    private void refreshPanel(BasePanel scr) {
        // Repaints the map, HUD and panel only once per redraw request, then clears the request.
        if (needsInit) {
            GameManager.worldMap.render();
            drawHud();
            if (scr != null) {
                scr.invalidateChild();
            }
            needsInit = false;
        }
    }

    /**
     * Draws one 12x12 icon from the icon strip.
     * @param type icon index
     * @param x screen x
     * @param y screen y
     */
    public final void drawHeartIcon(byte type, int x, int y) {
        BaseCanvas.currentGraphics.setClip(x, y, 12, 12);
        BaseCanvas.currentGraphics.drawImage(
            GameAssets.instance.guiIcon0, x - 12 * type, y, 20);
        clearClip();
    }

    /**
     * Draws a 12x12 icon image.
     * @param index image index
     * @param x screen x
     * @param y screen y
     */
    public final void drawBadge(byte index, int x, int y) {
        BaseCanvas.currentGraphics.setClip(x, y, 12, 12);
        BaseCanvas.currentGraphics.drawImage(
            GameAssets.instance.bicoImages[index], x, y, 20);
        clearClip();
    }

    /**
     * Resets the clip to the area above the HUD panel.
     */
    public final void clearClip() {
        BaseCanvas.currentGraphics.setClip(0, 0, screenWidth2, panelTop);
    }

    /**
     * Draws a 12x12 item icon from the vertical item strip.
     * @param x x
     * @param y y
     * @param idx item index
     */
    public static final void drawArrow(int x, int y, byte idx) {
        BaseCanvas.currentGraphics.setClip(x, y, 12, 12);
        // Indexes from 8 up move one row back in the strip, so 8 and 7 show the same row and 9 is
        // drawn 96 pixels up.
        int offsetIdx = idx < 8 ? idx : (idx - 1);
        BaseCanvas.currentGraphics.drawImage(
            GameAssets.globalIcon17, x, y - offsetIdx * 12, 20);
        // This resets the clip to the whole screen, not to the area above the panel.
        BaseCanvas.currentGraphics.setClip(-0, -0, BaseCanvas.screenWidth,
            BaseCanvas.screenHeight);
    }

    // ---- HUD ----

    /**
     * Draws the HUD.
     */
    public void drawHud() {
        int hudWidth = 120;
        // The HUD is 120 pixels wide, centred horizontally and placed in the bottom 26 pixels.
        int x0 = (BaseCanvas.screenWidth - hudWidth) >> 1;
        int y0 = BaseCanvas.screenHeight - 26;
        Hero2 hero = GameManager.hero;
        if (hero.strength > 0 || hero.vitality > 0) {
            // The counter runs 1 to 8 and then resets. The icons show on counts 1 to 4 and are
            // hidden on 5 to 8, which is half of each 8-frame cycle.
            blinkCounter++;
            if (blinkCounter < 5) {
                BaseCanvas.currentGraphics.setClip(0, 0,
                    BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                int half = 0;
                if (hero.strength > 0) {
                    // Anchor 36 is BOTTOM|LEFT, so the icons sit just above the panel.
                    BaseCanvas.currentGraphics.drawImage(
                        GameAssets.globalIconPair[0], x0 + 2, y0 - 2,
                        36);
                    half = 1;
                }
                if (hero.vitality > 0) {
                    BaseCanvas.currentGraphics.drawImage(
                        GameAssets.globalIconPair[1], x0 + 2 + 12 * half,
                        y0 - 2, 36);
                }
            }
            if (blinkCounter >= 8) {
                blinkCounter = 0;
            }
        }
        if ((countdown > 0) && (currentItem != null)
            && (currentItem.state != 7)) {
            int overlayX = BaseCanvas.screenWidth - 66;
            int overlayY = 0;
            BaseCanvas.currentGraphics.drawImage(itemIcon, overlayX, overlayY, 20);
            BaseCanvas.currentGraphics.setColor(16727855);
            // The bar width is 28 * (hp - 1) / maxHp minus 1. For example, 51 of 100 hp gives 14,
            // so 13 pixels are filled.
            int total = currentItem.hitPoints - 1;
            int rangeResult = (28 * total) / currentItem.maxHitPoints;
            BaseCanvas.currentGraphics.fillRect(overlayX + 27 + 2,
                overlayY + 18 + 2, rangeResult - 1, 2);
            // The overlay stays while countdown is positive and the target is not in state 7;
            // otherwise it is dropped.
            countdown--;
        } else {
            clearTarget();
        }
        // After a message is replaced, one frame is skipped before the new one is drawn.
        if (skipMessage) {
            skipMessage = false;
        } else if (messageTimer > 0) {
            int messageX = BaseCanvas.centerX;
            int messageY = y0 - 16;
            BaseCanvas.currentGraphics.setClip(0, 0,
                BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            // Anchor 17 is TOP|HCENTER, which centres the message on the screen.
            BaseCanvas.currentGraphics.drawImage(messageImage, messageX,
                messageY, 17);
            messageTimer--;
        } else {
            messageImage = null;
        }
        if (needRedraw) {
            drawFrameBackground(x0, y0);
        }
        if (needRedraw || redrawHp) {
            // The hp bar is 41 pixels wide, so 30 of 60 hp fills 20. The clip limits the full-bar
            // image to the filled part, and drawBar blanks the rest.
            int fill = (41 * hero.hp) / hero.maxHp;
            BaseCanvas.currentGraphics.setClip(x0 + 17, y0 + 2, fill, 3);
            BaseCanvas.currentGraphics.drawImage(
                GameAssets.instance.etcFive[0], x0, y0, 20);
            drawBar(fill, x0 + 17, y0 + 2);
            redrawHp = false;
        }
        if (needRedraw || redrawMp) {
            int fill = (41 * hero.mp) / hero.maxMp;
            BaseCanvas.currentGraphics.setClip(x0 + 62, y0 + 2, fill, 3);
            BaseCanvas.currentGraphics.drawImage(
                GameAssets.instance.etcFive[4], x0 + 60, y0, 20);
            drawBar(fill, x0 + 62, y0 + 2);
            redrawMp = false;
        }
        if (needRedraw || redrawItem) {
            // If nothing is selected, a selection is tried first; if the bag is still empty, the
            // slot is blanked black.
            if (GameManager.mainBag.currentIndex < 0) {
                GameManager.mainBag.advanceCursor();
            }
            if (GameManager.mainBag.currentIndex > -1) {
                Item item = GameManager.mainBag.getCurrentItem();
                if (item != null) {
                    drawArrow(x0 + 96, y0 + 9, item.typeCode);
                    // An item count is printed only for stacks of two or more.
                    if (item.count > 1) {
                        GameUtils.drawNumber(BaseCanvas.currentGraphics, item.count,
                            x0 + 108, y0 + 14, 8, 0);
                    }
                }
            } else {
                BaseCanvas.currentGraphics.setClip(x0 + 97, y0 + 9, 12, 12);
                BaseCanvas.currentGraphics.setColor(0);
                BaseCanvas.currentGraphics.fillRect(x0 + 97, y0 + 9, 12, 12);
            }
            redrawItem = false;
        }
        if (needRedraw || redrawExpBar) {
            // The exp bar is 116 pixels wide and never shorter than 1, so 50 of 200 exp draws 29
            // pixels.
            int expWidth = (hero.exp * 116) / hero.expToNext;
            if (expWidth < 1) {
                expWidth = 1;
            }
            BaseCanvas.currentGraphics.setClip(x0 + 1, y0 + 26 - 2,
                hudWidth, 2);
            BaseCanvas.currentGraphics.setColor(0);
            BaseCanvas.currentGraphics.fillRect(x0 + 1, y0 + 26 - 2,
                hudWidth - 2, 2);
            BaseCanvas.currentGraphics.setColor(7258047);
            BaseCanvas.currentGraphics.fillRect(x0 + 2, y0 + 26 - 1,
                expWidth, 1);
            redrawExpBar = false;
        }
        for (byte slot = 0; slot < 4; slot++) {
            drawSlot(slot, x0 + 8 + 22 * slot, y0 + 9);
        }
        clearClip();
        // needRedraw is cleared only after every part has been drawn, so one request repaints all
        // parts once.
        needRedraw = false;
    }

    /**
     * Shows the overlay of the given target for 24 frames.
     * @param currentItem target
     * @param bool keep an already shown target
     */
    public final void showTarget(Creature currentItem, boolean bool) {
        boolean shouldKeepCurrent = bool;
        // The 24-frame timer restarts even when the shown target is kept.
        this.countdown = 24;
        if ((shouldKeepCurrent) && (this.currentItem != null)) {
            return;
        }
        // The overlay image is rebuilt only when the target changes.
        if (this.currentItem == currentItem) {
            return;
        }
        this.currentItem = currentItem;
        itemIcon = Image.createImage(66, 28);
        Graphics g = itemIcon.getGraphics();
        int hpMaxWidth = itemIcon.getWidth();
        int hpMaxHeight = itemIcon.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, hpMaxWidth, hpMaxHeight);
        g.setColor(16777215);
        TextRenderer.drawTextAligned(g, hpMaxWidth >> 1, 5,
            this.currentItem.profile.skills, 0, 1);
        // colorIndex selects one of the six palette entries, so it must be 0 to 5.
        g.setColor(colorPalette[this.currentItem.profile.flags]);
        g.fillRect(59, 19, 3, 4);
        g.setColor(14467940);
        g.drawRect(1, 1, hpMaxWidth - 3, hpMaxHeight - 3);
        // This outlines the hp bar that drawHud fills at 29,20 inside the overlay.
        g.drawRect(27, 18, 29, 5);
        g.drawImage(GameAssets.globalIcon1, 4, 17, 20);
        GameUtils.drawNumber(g, this.currentItem.attackPower, 25, 17, 8, 0);
    }

    /**
     * Shows a message above the HUD.
     * @param message message text
     * @param time display time in frames
     * @param y text y inside the message image
     */
    public final void showMessage(byte[] message, int time, int y) {
        boolean isAlreadyShowing = false;
        // Replacing a message that is still showing makes drawHud skip its next message frame.
        if (this.messageTimer > 0) {
            isAlreadyShowing = true;
        }
        if (isAlreadyShowing) {
            skipMessage = true;
        }
        this.messageTimer = time;
        this.messageImage = Image.createImage(96, 16);
        BasePanel.drawNamedPanel(messageImage.getGraphics(), 0, y, 96, 16, message, 0, 1,
            0, 16777215);
    }

    /**
     * Clears the target overlay.
     */
    public void clearTarget() {
        currentItem = null;
        itemIcon = null;
    }

    // ---- item slot drawing ----

    /**
     * Draws an active slot with its cool down or key number.
     * @param slotIndex slot index
     * @param x screen x
     * @param y screen y
     */
    private void drawSlot(byte slotIndex, int x, int y) {
        byte entry = GameManager.activeSlots[slotIndex];
        // Empty slots draw nothing.
        if (entry < 0) {
            return;
        }
        boolean isItem = (entry / 10 > 0);
        byte index = -1;
        if (isItem) {
            index = (byte) (entry % 10);
        } else {
            // Non-item entries are 1-based here, while item entries use their last digit directly.
            index = (byte) (entry - 1);
        }
        int count = GameManager.slotTimers[slotIndex];
        // A slot with a negative timer is redrawn only during a full HUD redraw.
        if (count < 0 && !needRedraw) {
            return;
        }
        int cooltime = 0;
        if (isItem) {
            drawBadge(
                GameManager.hero.currentItem.typeIds[index], x, y);
            cooltime = GameManager.hero.currentItem.capacities[index];
        } else {
            drawHeartIcon(index, x, y);
            cooltime = GameManager.hero.costFor(index);
        }
        if (count > 0) {
            BaseCanvas.currentGraphics.setClip(x - 5, y + 2, 5, 7);
            BaseCanvas.currentGraphics.setColor(0);
            BaseCanvas.currentGraphics.fillRect(x - 5, y + 2, 5, 7);
            BaseCanvas.currentGraphics.setClip(x, y, 12,
                (12 * count) / cooltime);
            BaseCanvas.currentGraphics.drawImage(GameAssets.etcNine, x, y, 20);
        } else {
            // This gives 1, 3, 7 and 9 for slots 0 to 3, the keys that use them.
            GameUtils.drawNumber(BaseCanvas.currentGraphics, 1 + (slotIndex >> 1) * 2
                + slotIndex * 2, x - 5, y + 2, 4, 0);
        }
        clearClip();
    }

    /**
     * Blanks the empty part of a 41-pixel hp/mp bar.
     * @param value filled width
     * @param x bar x position
     * @param y bar y position
     */
    private void drawBar(int value, int x, int y) {
        // A full bar has no empty part to blank.
        if (value >= 41) {
            return;
        }
        int emptyWidth = 41 - value;
        // A negative value would give an empty part wider than the bar, so it is capped at 41.
        if (emptyWidth > 41) {
            emptyWidth = 41;
        }
        BaseCanvas.currentGraphics.setClip(x + value, y,
            emptyWidth, 3);
        BaseCanvas.currentGraphics.setColor(0);
        BaseCanvas.currentGraphics.fillRect(x + value, y,
            emptyWidth, 3);
        clearClip();
    }

    /**
     * Draws the background of the HUD.
     * @param x x position
     * @param y y position
     */
    private void drawFrameBackground(int x, int y) {
        Image[] etcFive = GameAssets.instance.etcFive;
        BaseCanvas.currentGraphics.setClip(0, 0, BaseCanvas.screenWidth,
            BaseCanvas.screenHeight);
        BaseCanvas.currentGraphics.setColor(0);
        BaseCanvas.currentGraphics.fillRect(0, y,
            BaseCanvas.screenWidth, 26);
        BaseCanvas.currentGraphics.drawImage(etcFive[0], x, y, 20);
        BaseCanvas.currentGraphics.drawImage(etcFive[4], x + 60, y, 20);
        BaseCanvas.currentGraphics.drawImage(etcFive[1], x, y + 7, 20);
        BaseCanvas.currentGraphics.drawImage(etcFive[1], x + 119, y + 7, 20);
        for (int i = 0; i < 4; i++) {
            BaseCanvas.currentGraphics.drawImage(etcFive[2], x + 1 + 22 * i,
                y + 7, 20);
        }
        BaseCanvas.currentGraphics.drawImage(etcFive[3], x + 89, y + 7, 20);
        // On screens wider than the HUD, the panel image is drawn on both sides: anchor 24
        // (TOP|RIGHT) ends it at x, and the second copy starts at x + 120.
        if (BaseCanvas.screenWidth > 120) {
            BaseCanvas.currentGraphics.drawImage(GameAssets.panelImage, x,
                y, 24);
            BaseCanvas.currentGraphics.drawImage(GameAssets.panelImage,
                x + 120, y, 20);
        }
    }

    /**
     * Loads the requested state.
     * @param state state id
     */
    private void changeState(byte state) {
        switch (state) {
        case 1: // title
            GameAssets.instance.loadSuiImages();
            SoundManager.clearBgmIfCurrent();
            // The title music is cached before it is read back from slot 1 as the fallback tune.
            SoundManager.cacheBgm((byte) 1);
            SoundManager.bgmFallback = (byte[]) SoundManager.bgmCache[1];
            SoundManager.updateBgm();
            GameManager.instance.runIntroScene();
            break;
        case 2: // leaving the title
            // The title assets and music are released before the common and game images are
            // loaded.
            TitleMenu.release();
            GameAssets.instance.clearSuiImages();
            SoundManager.uncacheBgm((byte) 1);
            GameAssets.instance.startGame();
            GameAssets.instance.loadHeroFrames();
            GameManager.setStartupState(GameManager.mapId, GameManager.stageVariant,
                GameManager.subMode, GameManager.savedParam);
            break;
        case 3: // field
            GameAssets.instance.changeMap();
            GameManager.instance.placeHero((int) GameManager.stageVariant,
                (int) GameManager.subMode, (int) GameManager.savedParam);
            GameManager.worldMap.processSpawnsNow();
            GameManager.queueCommand((byte) 2);
            break;
        default:
            break;
        }
        // Marks that no state is pending any more.
        super.state = -1;
    }

    /**
     * Intro screen: a fade, then the title text typed out with a shadow
     * above the hero; afterwards state 1 is loaded.
     */
    private void drawIntro() {
        BaseCanvas.currentGraphics.setClip(0, 0, BaseCanvas.screenWidth,
            BaseCanvas.screenHeight);
        BaseCanvas.currentGraphics.setColor(0);
        if (frame < 5) {
            // fade animation
            int screenUnit = BaseCanvas.screenHeight / 5;
            int smallUnit = screenUnit / 5;
            for (int i = 0; i < 5; i++) {
                BaseCanvas.currentGraphics.fillRect(0, screenUnit * i,
                    BaseCanvas.screenWidth, smallUnit * frame);
            }
        } else if (frame < 43) {
            // text
            BaseCanvas.currentGraphics.fillRect(0, 0, BaseCanvas.screenWidth,
                BaseCanvas.screenHeight);
            byte[] title = GameAssets.heroText.getRecord(37);
            int titleWidth = TextRenderer.textWidth(title);
            // shadow
            BaseCanvas.currentGraphics.setColor(6242111);
            // The shadow is drawn first, one pixel down and to the right. Both passes show two
            // more characters per frame, from frame 5 to 42.
            TextRenderer.drawTextRange(BaseCanvas.currentGraphics,
                BaseCanvas.centerX - titleWidth / 2 + 1, BaseCanvas.centerY - 20
                + 1,
                200, 1, title, 0, 0, (frame - 5) * 2);
            // text
            BaseCanvas.currentGraphics.setColor(16727871);
            TextRenderer.drawTextRange(BaseCanvas.currentGraphics,
                BaseCanvas.centerX - titleWidth / 2, BaseCanvas.centerY - 20, 200, 1, title,
                0, 0, (frame - 5) * 2);
            GameManager.hero.drawShadow(BaseCanvas.centerX, BaseCanvas.centerY + 20);
        } else {
            // From frame 43 the intro assets and music are released and the title is loaded. frame
            // keeps counting until the screen changes.
            GameAssets.instance.resetGame();
            GameAssets.instance.clearEtcFives();
            SoundManager.uncacheBgm((byte) 16);
            GameCanvas.instance.startLoading((byte) 1, false);
        }
        frame++;
    }

    /**
     * Ending screen: the ending animation and the /t/ed dialog text,
     * closing into the staff roll.
     */
    private void drawEndScreen() {
        BaseCanvas.currentGraphics.setColor(0);
        BaseCanvas.currentGraphics.fillRect(0, 0, BaseCanvas.screenWidth,
            BaseCanvas.screenHeight);

        // countdown runs from 11 down to -96 and then restarts at 11. Animation 1 shows for the 12
        // frames at 0 and above, and animation 0 for the other 96.
        int animIdx = (countdown < 0) ? 0 : 1;
        endAnimation.drawFrame(
            BaseCanvas.currentGraphics, (byte) animIdx, (byte) 1, BaseCanvas.centerX,
            27 + ((BaseCanvas.screenHeight > 270) ? 29
                : 0));
        if (countdown > -96) {
            countdown--;
        } else {
            countdown = 11;
        }

        // A stage of -1 advances the text once without a key press. After that, each confirm press
        // advances it until the text has run out.
        if (endProgress != 100 && confirmPressed || stage == -1) {
            confirmPressed = false;
            if (EventScript.advanceText()) {
                stage++;
            }
        }
        // Once every line is used, frame starts at -6 for the closing bars and endProgress locks
        // at 100.
        if (stage >= textData.getCount() && endProgress != 100) {
            frame = -6;
            endProgress = 100;
        }

        int side = 0;
        // A leading '\'' or '|' byte in the dialog text selects the side of the dialog box.
        switch (EventScript.dialogText[0]) {
        case 39:
            side = -2;
            break;
        case 124:
            side = 1;
            break;
        default:
            break;
        }
        // draw dialog
        EventScript.drawDialogBox(
            BaseCanvas.currentGraphics, (byte) side);

        if (endProgress == 100) {
            int boxHeight = BaseCanvas.screenHeight / 10;
            if (frame < 1) {
                BaseCanvas.currentGraphics.setColor(0);
                // Frames -6 to 0 close bars from the top and bottom, one tenth of the screen per
                // step. At frame 0 each side covers six tenths.
                for (int i = 0; i < 7 + frame; i++) {
                    BaseCanvas.currentGraphics.fillRect(0, 0, BaseCanvas.screenWidth,
                        boxHeight * i);
                    BaseCanvas.currentGraphics.fillRect(0, BaseCanvas.screenHeight - boxHeight
                        * i,
                        BaseCanvas.screenWidth, boxHeight * i);
                }
                frame++;
            }
            // When frame reaches 1, the ending data is dropped and the staff roll starts.
            if (frame > 0) {
                textData = null;
                GameAssets.faceImages = null;
                loadStaff();
                GameManager.setPendingMode((byte) 3,
                    (byte) 13, (byte) 1);
            }
        }
    }

    /**
     * Initializes the ending screen.
     */
    public final void initEnd() {
        countdown = 11;
        frame = 0;
        // A stage of -1 makes the first ending frame load the first text line by itself.
        stage = -1;
        endProgress = -1;
        textData = new DataFile("/t/ed");
        endAnimation = new SpriteSheet("/img/endspr", "/img/end");
    }

    /**
     * Staff roll: eight pages of ten lines, each faded in and out.
     */
    private void drawCredits() {
        BaseCanvas.currentGraphics.setColor(0);
        BaseCanvas.currentGraphics.fillRect(0, 0, BaseCanvas.screenWidth,
            BaseCanvas.screenHeight);
        // Pages 0 to 7 are shown; the page after them ends the roll.
        if (stage >= 8) {
            finishEnd();
            return;
        }
        int recordIdx = stage * 10;
        // Each page lasts 21 frames. The grey steps through 50, 100 and 150, stays white for
        // frames 3 to 14, then steps through 205, 155 and 105, and is black for frames 18 to 20.
        if (frame < 3) {
            BaseCanvas.currentGraphics.setColor(50 + 50 * frame, 50 + 50 * frame,
                50 + 50 * frame);
        } else if (frame < 15) {
            BaseCanvas.currentGraphics.setColor(255, 255, 255);
        } else if (frame < 18) {
            BaseCanvas.currentGraphics.setColor(255 - 50 * (frame - 14),
                255 - 50 * (frame - 14),
                255 - 50 * (frame - 14));
        } else {
            BaseCanvas.currentGraphics.setColor(0);
        }
        int lineHeight = 13;
        int y = BaseCanvas.centerY - 60;
        for (int i = 0; i < 10; i++) {
            // Each page shows records page * 10 to page * 10 + 9, and missing records leave their
            // line blank.
            byte[] record = textData.getRecord(recordIdx + i);
            if (record != null) {
                TextRenderer.drawTextAligned(
                    BaseCanvas.currentGraphics, BaseCanvas.centerX, y + lineHeight * i,
                    record, 0, 1);
            }
        }
        if (frame < 20) {
            frame++;
        } else if (stage < 8) {
            stage++;
            frame = 0;
        }
    }

    /**
     * Loads the staff roll text.
     */
    private void loadStaff() {
        textData = new DataFile("/t/stf");
        frame = 0;
        stage = 0;
    }

    /**
     * Releases the ending data and switches to the end title screen.
     */
    private void finishEnd() {
        endAnimation = null;
        textData = null;
        EventScript.tableImg = null;
        EventScript.dialogText = null;
        SoundManager.clearBgmData();
        SoundManager.uncacheBgm((byte) 17);
        GameManager.setPendingMode((byte) 3, (byte) 14, (byte) 1);
    }

    /**
     * End title screen with two messages.
     */
    private void drawTitle() {
        BaseCanvas.currentGraphics.setColor(0);
        BaseCanvas.currentGraphics.fillRect(0, 0, BaseCanvas.screenWidth,
            BaseCanvas.screenHeight);
        BaseCanvas.currentGraphics.setColor(16777215);
        TextRenderer.drawTextAligned(
            BaseCanvas.currentGraphics, BaseCanvas.centerX, BaseCanvas.centerY - 20,
            GameAssets.heroText.getRecord(((GameManager.bonusTier > 0) ? 57
                : 56)),
            0, 1);
        TextRenderer.drawTextAligned(
            BaseCanvas.currentGraphics, BaseCanvas.centerX, BaseCanvas.centerY + 10,
            GameAssets.heroText.getRecord(41), 0, 1);
    }
}
