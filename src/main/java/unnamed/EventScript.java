package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * EventScript - story / event / scene controller
 *
 * Runs event scripts: dialogue, choice prompts, warps, camera control,
 * screen effects, item handling and actor movement.
 */
public class EventScript implements Tables {

    public static EventScript instance = new EventScript();

    /** Current mode: 0 = idle, 1 = running, 2 = dialog, 3 = choice, 4 = confirm, 5 = shake */
    private static byte matchMode = (byte) 0;

    /** Event script slot selected by the last matching card */
    private static byte cutsceneSlot = (byte) 0;
    /**
     * Saved main-script position used by restoreScript.
     */
    private static int mainScriptPc = 0;

    /** True while a sub-script is running (letterbox bars are drawn) */
    private boolean subScriptActive = false;

    /**
     * Sub-script slot and its saved position used by switchScript.
     */
    private static byte subScriptIndex = (byte) 0;
    private static int subScriptPc = 0;

    private static byte[][] script;
    private static int pc = 0;

    /** Wait counter (ticks remaining) */
    private static int waitFrames = 0;
    /** Processing animation frame, wraps after 100 */
    public static byte loadingTick = (byte) 0;

    /** Set by the skip key; fast-forwards dialog and shows the processing box */
    public static boolean waiting = false;

    /** Set once the event has changed a state or visited flag */
    public static boolean hasEventFlag = false;

    // -- Dialog / choice state --

    /** Selected option of a choice prompt: true = first option */
    private static boolean firstOption = true;

    /** True if the user pressed a confirm key */
    private static boolean confirmPressed = false;

    /** True when a dialog advance key has been pressed */
    private static boolean dialogAdvance = false;

    /** Current message text buffer */
    public static byte[] dialogText = null;

    /** Byte offset into dialogText for current chunk */
    private static int textOffset = 0;
    /** Number of bytes to display for current chunk */
    private static int visibleLength = 0;
    /** Number of bytes to process from offset for current chunk */
    private static int displayedLength = 0;
    /** Bytes already rendered in current chunk */
    private static int lastDisplayed = 0;

    /** Cached dialog box image */
    public static Image tableImg = null;

    /** Overlay mode: 0 = none, 1 = black fill, 2 = white fill */
    private static byte overlayMode = (byte) 0;

    // -- Camera state --

    /** True = camera follows the hero */
    private static boolean cameraFollow = true;
    /** Current camera direction index (for scale-based movement) */
    private static byte cameraDir = (byte) -1;
    /** Camera direction vector index (into offsetsX / offsetsY) */
    private static byte cameraDirIdx = (byte) 0;
    /** Camera movement speed */
    private static byte cameraSpeed = (byte) 0;

    // -- Screen shake state --

    /** Shake displacement values (pairs of x/y offsets) */
    private static byte[] shakeOffsets;
    /** Shake white/black toggle counter */
    private static byte shakeCount = (byte) 0;

    // -- Message overlay state --

    private static String title = null;
    private static String subtitle = null;
    /** Flag set when user confirms the message */
    private static boolean confirmed = false;

    /**
     * Reset all runtime flags and return to idle state.
     * Called when an event ends or a warp triggers mid-event.
     */
    private void resetState() {
        matchMode = (byte) 0;
        script = null;
        overlayMode = (byte) 0;
        subScriptPc = 0;
        mainScriptPc = 0;
        pc = 0;
        hasEventFlag = false;
        waiting = false;
        subScriptActive = false;
        resetCamera();
        // Must come after resetCamera, which turns following off.
        cameraFollow = true;
        GameManager.setDeferredCommand((byte) 0, (byte) 0);
    }

    /** Reset state, load the matched event script and switch to screen 4. */
    private final void finishEvent() {
        // resetState zeroes mainScriptPc and nulls script, so the event is loaded afterwards and
        // starts at command 0.
        resetState();
        restoreScript(false);
        GameManager.screenId = 4;
    }

    /** Load the event script of the current slot and optionally save the current PC. */
    private void restoreScript(boolean ex) {
        // mainScriptPc holds the main script's resume point and subScriptPc holds the sub-script's.
        // This loads the main script of cutsceneSlot and resumes at mainScriptPc. With ex set, the
        // position being left is first kept in subScriptPc.
        script       = (byte[][]) Level.mainScripts[cutsceneSlot];
        if (ex) {
            subScriptPc = pc;
        }
        pc = mainScriptPc;
    }

    /** Switch to the sub-script slot and optionally save the current PC. */
    private void switchScript(boolean ex) {
        // Mirror of restoreScript: this loads sub-script subScriptIndex and resumes at
        // subScriptPc. With ex set, the main script's position is first kept in mainScriptPc.
        script       = (byte[][]) Level.subScripts[subScriptIndex];
        if (ex) {
            mainScriptPc = pc;
        }
        pc = subScriptPc;
    }

    /** Reset the event state and request a full redraw. */
    private final void exitToMap() {
        resetState();
        GameCanvas.needRedraw = true;
    }

    /**
     * Main render method, should be called each frame.
     * Renders the world map, overlays, HUD, and current mode UI.
     *
     * @param g graphics context
     */
    final public void render(Graphics g) {
        // Nothing is drawn while idle.
        if (matchMode == 0) {
            return;
        }

        GameManager.followHero(false, false);

        // Processing animation (not in choice mode 3)
        if (matchMode != 3 && waiting) {
            // loadingTick % 4 picks 0 to 3 dots; e.g. tick 6 shows two. Resetting after 100 keeps
            // the byte below 127, so it never wraps negative and gives substring a negative
            // length.
            EventScript.loadingTick += (byte) 1;

            int cx = BaseCanvas.centerX - 28;
            int cy = BaseCanvas.centerY - 10;

            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            g.setColor(0x000000);
            g.fillRect(cx, cy, 56, 20);
            g.setColor(0xDFBF7F);
            g.drawRect(cx, cy, 56, 20);
            TextRenderer.drawText(g, cx + 8, cy + 6, Hero2TextPatch.bytes("처리중" + "..."
                            .substring(0, EventScript.loadingTick % 4)), 0);

            if (EventScript.loadingTick > 100) {
                EventScript.loadingTick = (byte) 0;
            }
            // While skipping, only the processing box is drawn this frame.
            return;
        }

        // Map or solid-color overlay
        if (overlayMode == 0) {
            GameManager.worldMap.render();
        } else {
            GameCanvas.instance.clearClip();
            if (overlayMode == 1) {
                g.setColor(0x000000);
            } else if (overlayMode == 2) {
                g.setColor(0xFFFFFF);
            }
            // The fill stops at panelTop, leaving the HUD area below.
            g.fillRect(0, 0, GameCanvas.screenWidth2, GameCanvas.panelTop);
        }

        if (subScriptActive) {
            drawOverlay(g);
        } else {
            GameCanvas.instance.drawHud();
        }

        // Mode-specific UI
        switch (matchMode) {
            case 2:
                drawDialogBox(g, (byte)script[pc][2]);
                break;
            case 3:
                drawTitleBar(g);
                break;
            case 4:
                drawCaption(g, (BaseCanvas.screenWidth >> 1) - 60, (BaseCanvas.screenHeight >> 1) - 25);
                break;
            default:
                break;
        }

        int skipX = BaseCanvas.screenWidth - 30;
        int skipY = BaseCanvas.screenHeight - 7;
        // Same tall-screen threshold as the dialog box, which is raised on such screens.
        int skipLift = BaseCanvas.screenHeight > 250 ? 27 : 0;
        Hero2TextPatch.drawSkipIcon(g, GameAssets.globalIcon13, skipX, skipY - skipLift, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Set the active mode and reset the wait counter.
     *
     * @param b mode to activate (0=idle, 1=run, 2=dialog, 3=choice, 4=confirm, 5=shake)
     */
    private static final void setMode(byte b) {
        // Any mode change drops a pending wait count.
        waitFrames = 0;
        matchMode = b;
    }

    /**
     * Start an event script by ID.
     *
     * @param mode event script index
     */
    public final void runEvent(byte mode) {
        matchRule((byte) 0, mode);
    }

    /**
     * Check for an interaction event on the tile the hero stands on.
     *
     * @param hero the player character
     * @return true if an interaction was triggered
     */
    final public boolean interactWith(Hero2 hero) {
        // Checks run only when both alignedX and alignedY are false.
        if (hero.alignedX || hero.alignedY) {
            return false;
        }

        byte tileFlag = GameManager.worldMap.collisionMap[((Entity) hero).tileY][((Entity) hero).tileX];
        // matchRule rejects values below 1, so only positive flags can start an interaction.
        // Negative flags act only through tryStep and tryFacing.
        if (tileFlag == 0) {
            return false;
        }
        return matchRule((byte) 0, tileFlag);
    }

    /**
     * Check for step events on the tiles the player is standing on or walking to.
     *
     * @return true if an event was triggered
     */
    final public boolean tryStep() {
        Hero2 hero = GameManager.hero;

        if (hero.alignedX || hero.alignedY) {
            return false;
        }

        // Current tile flag -> check cardData category 1
        byte tileFlag = (byte) Math.abs(GameManager.worldMap.collisionMap[((Entity) hero).tileY][((Entity) hero).tileX]);
        // Math.abs lets flags of either sign trigger. (byte) Math.abs(-128) is 128, which casts
        // back to -128 and falls outside 1..127, so -128 never triggers.
        if (tileFlag >= 1 && tileFlag <= 127) {
            if (matchRule((byte) 1, tileFlag)) {
                return true;
            }
        }

        // Next tile flag -> check cardData category 2
        byte nextFlag = (byte) Math.abs(GameManager.worldMap.collisionMap[((Entity) hero).tileY + Tables.offsetsY[hero.startDir]][((Entity) hero).tileX + Tables.offsetsX[hero.startDir]]);
        if (nextFlag >= 1 && nextFlag <= 127) {
            if (matchRule((byte) 2, nextFlag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Try to trigger the next-tile card event when the player faces a tile.
     * Uses category 3 card data.
     *
     * @return true if an event was triggered
     */
    final public boolean tryFacing() {
        Hero2 hero = GameManager.hero;

        if (hero.alignedX || hero.alignedY) {
            return false;
        }

        // Tile in the direction the player is facing
        byte nextFlag = (byte) Math.abs(GameManager.worldMap.collisionMap[((Entity) hero).tileY + Tables.offsetsY[hero.startDir]][((Entity) hero).tileX + Tables.offsetsX[hero.startDir]]);
        // Same tile as the second check in tryStep, but card category 3.
        return nextFlag < 1 || nextFlag > 127 ? false : matchRule((byte) 3, nextFlag);
    }

    /**
     * Find a matching event card and execute it if conditions are met.
     *
     * @param b     event category (0=interact, 1=currentTile, 2=nextTile, 3=facingTile)
     * @param mode       card group index (1-based)
     * @return true if a matching event was found and triggered
     */
    private final boolean matchRule(byte b, byte mode) {
        // Groups are 1-based; values below 1 never match.
        if (mode < 1) {
            return false;
        }

        byte[][] cardData =(byte[][]) Level.eventCards[mode - 1];
        byte[] card = null;

        for(int i=0; i < cardData.length; i++) {
            card = cardData[i];

            if(card[2] == b && EventScript.checkConditions(card)) {
                break;
            } else {
                card = null;
            }
        }
        // The first card in array order whose category and conditions both pass wins. A negative
        // slot means the card matched but starts nothing, and the call reports no trigger.
        if (card == null || EventScript.cutsceneSlot < 0) {
            return false;
        }

        finishEvent();
        return true;
    }

    /**
     * Check whether a card's conditions are satisfied.
     * Verifies level, variables, switches, items, and gold requirements.
     *
     * @return true if all conditions are met
     */
    private static final boolean checkConditions(byte[] b) {
        Hero2 hero = GameManager.hero;
        // Card layout, at least 31 bytes: 0 map id, 1 level, 2 category, 3–8 three variable pairs,
        // 9–14 three switch pairs, 15–20 two item triples, 21–24 two count pairs, 25 unused, 26–29
        // big-endian gold, 30 event slot.
        int offset = 0;

        // Level check
        if (hero.level < b[offset + 1]) {
            return false;
        }

        // b[1] is both the minimum hero level and, when positive, the switch that also requires
        // GameManager.currentLevel to equal b[0]. With b[1] zero or negative the card applies on
        // any map.
        byte mapId = b[offset];
        if (b[offset + 1] > 0 && mapId != GameManager.currentLevel) {
            return false;
        }

        offset += 2; // Skip mapId and level

        offset++; // Skip category byte

        int j;

        // 3 variable checks
        for (j = 0; j < 3; j++) {
            // A zero variable index marks an unused slot and skips the check.
            if (b[offset] != 0 && !checkVar(b[offset], b[offset + 1])) {
                return false;
            }
            offset += 2;
        }

        // 3 switch checks
        for (j = 0; j < 3; j++) {
            // A zero switch index marks an unused slot and skips the check.
            if (b[offset] != 0 && !checkSwitch((int)b[offset], b[offset + 1])) {
                return false;
            }
            offset += 2;
        }

        // 2 item storage checks
        for (j = 0; j < 2; j++) {
            // The first byte of each triple is the required count, and zero or less skips the
            // check. hasCount receives the triple's bytes in reverse order.
            if (b[offset] > 0 && !GameManager.mainBag.hasCount(b[offset + 2], b[offset + 1], b[offset])) {
                return false;
            }
            offset += 3;
        }

        // 2 item count checks
        for (j = 0; j < 2; j++) {
            byte count = b[offset];
            // Each pair is count first, item second. A count of zero or less skips the check.
            if (count > 0 && !GameManager.hasItemAtLeast(b[offset + 1], (int)count)) {
                return false;
            }
            offset += 2;
        }

        offset++; // Skip unused byte
        // Gold comes from bytes 26–29; e.g. 00 00 01 F4 requires 500.
        int requiredGold = GameUtils.readIntBE(b, offset);
        offset += 4;

        // Gold check
        if (GameManager.gold < requiredGold) {
            return false;
        }

        // Event script slot to run
        EventScript.cutsceneSlot = (byte) b[offset++];
        // cutsceneSlot is written only when every check passed, so matchRule reads the slot of the
        // card it found. canTrigger writes it too.
        return true;
    }

    /**
     * Check a switch condition (param1=1: must be visited, param1=0: must not be visited).
     *
     * @param tileId   the switch index (masked to byte)
     * @param param1 1 = must be visited, anything else = must not be visited
     * @return true if the switch condition is satisfied
     */
    private static boolean checkSwitch(int tileId, byte param1) {
        boolean isVisited = GameManager.instance.isVisited((tileId & 0xFF));
        return param1 == 1 ? isVisited : !isVisited;
    }

    /**
     * Check a quest variable condition (state must equal param1).
     *
     * @param index      the quest ID
     * @param param1 required state value
     * @return true if the quest variable matches
     */
    private static boolean checkVar(byte index, byte param1) {
        return GameManager.getState(index) == (int)param1;
    }

    /**
     * Check all cards of a card group and return true if any card is satisfied.
     *
     * @param b card group index (1-based)
     * @return true if any matching card is satisfied
     */
    final public static boolean canTrigger(byte b) {
        // Ignores the category byte and needs b of at least 1. A passing card also sets
        // cutsceneSlot.
        byte[][] cardData = (byte[][]) Level.eventCards[b - 1];

        for (int i = 0; i < cardData.length; i++) {
            if (checkConditions(cardData[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Warp command handler: start the warp using the following command's target.
     * Does nothing if the next command is not 58.
     */
    private static final void jumpOnWarp() {
        // The warp needs command 58 directly after 57, whose two arguments supply the rest of the
        // target. The facing passed on is the third argument plus one.
        if (script[pc + 1][0] != 58) {
            return;
        }
        BaseCanvas.progress = 0;
        BaseCanvas.loadStep = 3;
        GameManager.setStartupState(script[pc][1], script[pc + 1][1], script[pc + 1][2], (byte) (script[pc][2] + 1));
    }

    /**
     * Remove hero from board, reposition, advance PC.
     */
    private static final void placeActor() {
        GameManager.hero.removeFromBoard();
        GameManager.instance.placeHero(script[pc][1], script[pc][2], -1);
        pc++;
    }

    // -------------------------------------------------------------------------
    // Dialog rendering
    // -------------------------------------------------------------------------

    /**
     * Draw the message window with optional face image.
     *
     * @param g       graphics context
     * @param convPos face index; positive draws it on the right, negative on the left
     */
    public static final void drawDialogBox(Graphics g, byte convPos) {
        int boxW = BaseCanvas.screenWidth;
        int boxH = 37;
        int boxX = BaseCanvas.centerX - (boxW >> 1);
        // Tall screens (over 250) raise the box by 29 pixels instead of 2; e.g. height 320 gives
        // boxY 254, height 208 gives 169.
        int boxY = (BaseCanvas.screenHeight - boxH) - (BaseCanvas.screenHeight > 250 ? 29 : 2);

        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

        Graphics boxGraphics;

        // The frame is drawn only when the image is created. Clearing tableImg elsewhere forces a
        // blank box.
        if (EventScript.tableImg == null) {
            EventScript.tableImg = Image.createImage((int) boxW, (int) boxH);
            boxGraphics = EventScript.tableImg.getGraphics();
            EventScript.drawFrame(boxGraphics, boxW, boxH);
        } else {
            boxGraphics = EventScript.tableImg.getGraphics();
        }

        boxGraphics.setColor(0xFFFFFF);
        Hero2TextPatch.drawDialog(boxGraphics, 12, 7, boxW - 20, 1, EventScript.dialogText, EventScript.textOffset,
                EventScript.lastDisplayed, EventScript.displayedLength);
        // Text accumulates on the cached image: each frame adds only the bytes from lastDisplayed
        // to displayedLength.
        EventScript.lastDisplayed = EventScript.displayedLength;

        g.drawImage(EventScript.tableImg, boxX, boxY, Graphics.TOP | Graphics.LEFT);

        // Faces use BOTTOM|RIGHT (40) or BOTTOM|LEFT (36) at boxY, so they stand above the box
        // against its right or left edge.
        if (convPos > 0) {
            Image image = GameAssets.faceImages[convPos - 1];
            g.drawImage(image, boxX + boxW, boxY, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (convPos < 0) {
            Image image = GameAssets.faceImages[-convPos - 1];
            g.drawImage(image, boxX, boxY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Draw a message box frame (dark background with decorative borders).
     *
     * @param g  graphics context
     * @param w  box width
     * @param h  box height
     */
    public static void drawFrame(Graphics g, int w, int h) {
        g.setColor(0);
        g.fillRect(3, 3, w - 6, h - 6);
        g.setColor(0x3F3F3F);
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawRect(2, 2, w - 5, h - 5);
        g.setColor(0x9F7F3F);
        g.drawRect(1, 1, w - 3, h - 3);
        g.setClip(2, 2, 7, 7);
        g.drawImage(GameAssets.instance.etcFive[0], 2, 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(w - 9, 2, 7, 7);
        // The clip exposes a 7×7 corner. Drawing the image at w-62 shows its columns 53 to 59
        // there.
        g.drawImage(GameAssets.instance.etcFive[4], w - 62, 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, w, h);
    }

    /**
     * Draw the choice prompt (question text and two options).
     *
     * @param g graphics context
     */
    public static final void drawTitleBar(Graphics g) {
        // Draw background box
        BasePanel.drawCenteredBox(g, 54 + EventScript.visibleLength * 6, 0x6A5B44);

        // Draw text
        g.setColor(0xFFFFFF);
        int y2 = BaseCanvas.centerY - 15;
        if (EventScript.visibleLength > 0) {
            // With the two-line flag the box grows by 6, the text moves up 7 and the buttons down
            // 3.
            TextRenderer.drawTextWrapped(g, BaseCanvas.centerX - 46, y2 - EventScript.visibleLength * 7, 100, (int) 1, EventScript.dialogText);
        } else {
            TextRenderer.drawTextAligned(g, BaseCanvas.centerX, y2, EventScript.dialogText, 1, 1);
        }

        // Draw option buttons
        PopupMenu.drawSideButtons(g, (y2 + 20) + EventScript.visibleLength * 3, firstOption);
    }

    /**
     * Draw a caption box with one or two lines of text.
     *
     * @param g   graphics context
     * @param x the screen x position
     * @param y the screen y position
     */
    public static final void drawCaption(Graphics g, int x, int y) {
        BasePanel.drawCenteredBox(g, 45, 0);
        TextRenderer.drawText(g, x + 17, y + 11, Hero2TextPatch.bytes(EventScript.title), 1);
        if (EventScript.subtitle != null) {
            TextRenderer.drawText(g, x + 17, y + 27, Hero2TextPatch.bytes(EventScript.subtitle), 1);
        }
    }

    // -------------------------------------------------------------------------
    // Input / event handling
    // -------------------------------------------------------------------------

    /**
     * Update dialog mode: reveal text, page to the next chunk or finish
     * the dialog when the advance key has been pressed.
     */
    public final void updateDialog() {
        // The first advance press fast-forwards the chunk. dialogAdvance is cleared each frame, so
        // a second press is needed to page or finish.
        if (EventScript.displayedLength < EventScript.visibleLength) {
            if (EventScript.dialogAdvance || GameLoop.speedLevel > 2) {
                // Fast-forward: show all remaining bytes
                EventScript.displayedLength = EventScript.visibleLength;
            } else {
                EventScript.displayedLength = TextRenderer.tokenLength(EventScript.dialogText, EventScript.textOffset, EventScript.displayedLength);
                if (EventScript.displayedLength > EventScript.visibleLength) {
                    EventScript.displayedLength = EventScript.visibleLength;
                }
            }
        } else if (EventScript.textOffset + EventScript.visibleLength >= EventScript.dialogText.length
                && EventScript.dialogAdvance) {
            // All text displayed -> return to mode 0
            EventScript.dialogText = null;
            EventScript.tableImg = null;
            // Steps past the speech command, which stayed at pc while the dialog was shown.
            pc++;
            GameCanvas.needRedraw = true;
            setMode((byte) 0);
        } else if (EventScript.dialogAdvance) {
            // Advance to next chunk
            EventScript.tableImg = null;
            EventScript.textOffset += EventScript.visibleLength;
            EventScript.visibleLength = Hero2TextPatch.visibleDialog(EventScript.dialogText, EventScript.textOffset,
                    BaseCanvas.screenWidth - (BaseCanvas.screenWidth > 176 ? 84 : 28), 2);
            EventScript.displayedLength = 0;
            EventScript.lastDisplayed = 0;
        }

        EventScript.dialogAdvance = false;
    }

    /**
     * Advance past a choice prompt selection.
     * Only executes when a confirm key has been pressed.
     */
    private final void advanceAfterChoice() {
        if (EventScript.confirmPressed) {
            // The question's text is released, as a speech releases its own when it ends.
            EventScript.dialogText = null;
            if (EventScript.firstOption) {
                pc++;
            } else {
                // The second option jumps by the command's third byte, counted from the choice
                // command; e.g. 5 lands five commands further on. The first option takes the next
                // command.
                pc += script[pc][2];
            }
            EventScript.setMode((byte) 0);
        }
    }

    /**
     * Process wait state and run commands.
     * Counts down waitFrames; when it reaches 0, advances PC.
     * Then runs commands until a wait command (48) sets waitFrames or the mode changes.
     */
    private void updateWait() {
        if (waitFrames > 0) {
            waitFrames--;
            // The wait command is stepped over only once its count reaches zero. With argument 3,
            // the next command runs on the third frame after the one that read it.
            if (waitFrames != 0) {
                return;
            }
            pc++;
        }

        // Executes commands back to back within one frame. A command that sets another mode, such
        // as dialog, choice, shake or prompt, ends the batch.
        while (matchMode == 1 && pc < script.length) {
            if (script[pc][0] == 48) {
                waitFrames = (int) script[pc][1];
                break;
            }
            executeCommand();
        }
    }

    /**
     * Handle key press input for event modes.
     * Converts raw keyCode/gameAction to game events.
     *
     * @param gameAction the game action of the key
     * @param keyCode the key code
     */
    final public static void onKey(int gameAction, int keyCode) {
        // KEY_POUND starts skipping in any mode; choice and confirm modes clear it again below.
        if (keyCode == Canvas.KEY_POUND) {
            EventScript.waiting = true;
        }

        switch (matchMode) {
            case 2:
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    EventScript.dialogAdvance = true;
                }
                break;

            case 3:
                // The player must answer here. LEFT or RIGHT game actions, or keys 4 and 6, toggle
                // the option; FIRE or key 5 confirms.
                EventScript.waiting = false;
                if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6) {
                    EventScript.firstOption = !EventScript.firstOption;
                } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    EventScript.confirmPressed = true;
                }
                break;

            case 4:
                EventScript.waiting = false;
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    EventScript.confirmed = true;
                }
                break;
            default:
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Update loop
    // -------------------------------------------------------------------------

    /**
     * Main update method, should be called each frame.
     * Processes script commands, the current mode and the world map.
     */
    final public void update() {
        // While skipping, every frame outside choice mode counts as an advance press, so dialogs
        // reveal fully and page on their own.
        if (matchMode != 3 && waiting) {
            dialogAdvance = true;
        }

        // If idle, read and process next command
        if (matchMode == 0) {
            switch (script[pc][0]) {
                case 3:
                case 8:
                case 9:
                case 10:
                case 18:
                case 48:
                case 51:
                case 52:
                    // These commands run through updateWait in this same frame. They are batched
                    // with the commands that follow until a 48 wait or a mode change.
                    setMode((byte) 1);
                    break;
                case 19:
                    subScriptActive = true;
                    subScriptPc = 0;
                    subScriptIndex = (byte) script[pc][1];
                    // pc moves past command 19 before switchScript saves it, so the main script
                    // resumes after the call. The sub-script always starts at command 0.
                    pc++;
                    switchScript(true);
                    setMode((byte) 1);
                    break;
                case 28:
                    GameManager.setPendingCommand((byte) 4, (byte) 0);
                    exitToMap();
                    break;
                case 29:
                    GameManager.setPendingCommand((byte) 4, (byte) 1);
                    exitToMap();
                    break;
                case 30:
                    GameManager.setPendingCommand((byte) 4, (byte) 3);
                    exitToMap();
                    break;
                case 31:
                    GameManager.setPendingCommand((byte) 4, (byte) 2);
                    exitToMap();
                    break;
                case 45:
                    if (subScriptActive) {
                        subScriptActive = false;
                        // Returning this way resumes the main script at mainScriptPc without saving
                        // the sub-script's position.
                        restoreScript(false);
                    } else {
                        exitToMap();
                        GameManager.setScreenId(3);
                    }
                    break;
                case 53:
                    GameManager.instance.setLastSpawn(script[pc][1], script[pc][2]);
                    pc++;
                    break;
                case 57:
                    jumpOnWarp();
                    exitToMap();
                    // Returns at once, so the mode handlers, view refresh and unit updates are
                    // skipped this frame; exitToMap has already cleared script.
                    return;
                case 58:
                    placeActor();
                    break;
                default:
                    // Other commands run one per frame while idle.
                    executeCommand();
                    break;
            }
        }

        // Runs after the idle dispatch, so a mode set above is handled in the same frame.
        switch (matchMode) {
            case 1:
                updateWait();
                break;
            case 2:
                updateDialog();
                break;
            case 3:
                advanceAfterChoice();
                break;
            case 4:
                checkMenuDone();
                break;
            case 5:
                updateShake();
                break;
        }

        GameManager.refreshView();
        GameManager.worldMap.updateNpcs();
        if (Level.SPAWN_ACTIVE) {
            GameManager.worldMap.advanceMonsters();
        }
    }

    /**
     * Speech command handler: if waiting (skipping), advance PC; otherwise load dialog text.
     */
    private void loadSpeech() {
        // When skipping, the speech is stepped over without loading text.
        if (waiting) {
            pc++;
        } else {
            EventScript.dialogText = (byte[]) Level.scriptTexts[script[pc][1]];
            EventScript.textOffset = 0;
            EventScript.visibleLength = Hero2TextPatch.visibleDialog(EventScript.dialogText, EventScript.textOffset, BaseCanvas.screenWidth - 28, 2);
            EventScript.displayedLength = 0;
            EventScript.lastDisplayed = 0;
            EventScript.setMode((byte) 2);
        }
    }

    /**
     * Process the current command and advance PC.
     * Handles all visual, gameplay, and event commands.
     */
    private void executeCommand() {
        Hero2 hero = GameManager.hero;
        byte track;

        switch (script[pc][0]) {
            case 0:
                showMessageWindow(script[pc][1]);
                break;
            case 1:
                hero.removeFromBoard();
                hero.setPosition((short)(script[pc][1] * 16), (short)(script[pc][2] * 16));
                hero.placeOnBoard();
                break;
            case 2:
                // Script directions are 0-based; setDirection receives them plus one.
                hero.setDirection((byte)(script[pc][1] + 1));
                break;
            case 3:
                hero.setDirection((byte)(script[pc][1] + 1));
                hero.setState((byte) 2);
                break;
            case 4:
                // Argument 0 activates the hero; any other value deactivates it.
                if (script[pc][1] == 0) {
                    hero.active = true;
                } else {
                    hero.active = false;
                }
                break;
            case 5:
                GameManager.worldMap.setNpcStatus(script[pc][2], (byte)script[pc][1]);
                break;
            case 6:
                GameManager.worldMap.setNpcStatus((byte) 0, (byte)script[pc][1]);
                break;
            case 7:
                GameManager.worldMap.setNpcMode(script[pc][1], script[pc][2]);
                break;
            case 8:
                setActorState(script[pc][1], (byte) (script[pc][2] + 1), (byte) 0);
                break;
            case 9:
                setActorState(script[pc][1], (byte) (script[pc][2] + 1), (byte) 2);
                break;
            case 10:
                Npc creature = GameManager.worldMap.npcs[script[pc][1]];
                if (script[pc][2] == 0) {
                    creature.active = true;
                    // Reactivated units are re-placed at their own position.
                    creature.setPosition(((Entity) creature).posX, creature.posY);
                } else {
                    creature.active = false;
                    creature.removeFromBoard();
                }
                break;
            case 11:
                GameManager.worldMap.setPropFrame(script[pc][1], script[pc][2]);
                break;
            case 12:
                GameManager.worldMap.props[script[pc][1]].setVisible(script[pc][2] == 0);
                break;
            case 13:
                byte tileX = script[pc][1];
                byte tileY = script[pc][2];
                // Command 13 carries the tile and the following command (14 for type, 50 for flag)
                // carries the value. The pc++ here plus the one at the end steps over both.
                if (script[pc + 1][0] == 14) {
                    GameManager.worldMap.setTileType(tileX, tileY, script[pc + 1][1]);
                } else if (script[pc + 1][0] == 50) {
                    GameManager.worldMap.setCollision(tileX, tileY, script[pc + 1][1]);
                }
                pc++;
                break;
            case 15:
                // After a state or visited change, skipping stops so this speech is shown.
                if (hasEventFlag) {
                    waiting = false;
                }
                loadSpeech();
                // loadSpeech moves pc itself: at once when skipping, otherwise when the dialog
                // closes.
                return;
            case 16:
                confirmPressed = false;
                firstOption = true;
                waiting = false;
                EventScript.dialogText = (byte[]) Level.scriptTexts[script[pc][1]];
                // visibleLength serves as a 0/1 two-line flag for drawTitleBar; texts over 26
                // bytes get the taller box.
                if (EventScript.dialogText.length > 26) {
                    EventScript.visibleLength = 1;
                } else {
                    EventScript.visibleLength = 0;
                }
                EventScript.setMode((byte) 3);
                // pc stays on the choice command so advanceAfterChoice can read its jump byte.
                return;
            case 17:
                hasEventFlag = true;
                byte questId = script[pc][1];
                switch (script[pc][2]) {
                    case 0:
                        GameManager.setStateOne((int) questId);
                        pc++;
                        return;
                    case 1:
                        GameManager.instance.setStateTwo((int) questId);
                        pc++;
                        return;
                    case 2:
                        GameManager.instance.setStateThree((int) questId);
                        pc++;
                        return;
                    default:
                        pc++;
                        return;
                }
            case 18:
                hasEventFlag = true;
                // Masked to 0..255 so indices above 127 are reachable from a signed byte. Argument
                // 1 clears the bit; any other value marks it.
                int index = (int) (script[pc][1] & 0xFF);
                if (script[pc][2] == 1) {
                    GameManager.instance.clearVisitedBit(index);
                } else {
                    GameManager.instance.markVisited(index);
                }
                break;
            case 20:
                track = script[pc][1];
                // Each track is cached on first use. Track 0 starts playing at once when
                // GameLoop.vibrateOn is set; others only become bgmPrimary.
                if (SoundManager.bgmCache[track] == null) {
                    SoundManager.cacheBgm(track);
                }

                if (track == 0) {
                    if (GameLoop.vibrateOn) {
                        SoundManager.playBgm((byte) 0, false);
                    }
                } else {
                    SoundManager.bgmPrimary = (byte[])SoundManager.bgmCache[track];
                }
                break;
            case 21:
                track = script[pc][1];
                if (GameLoop.vibrateOn) {
                    SoundManager.playBgm(track, false);
                }
                break;
            case 23:
                hero.addHp(readShort());
                break;
            case 24:
                GameManager.addGold(readShort());
                break;
            case 25:
                // The amount is scaled by stepValues[bonusTier]; e.g. 50 with a step value of 3
                // adds 150.
                int exp = (int)readShort() * GameManager.stepValues[GameManager.bonusTier];
                hero.addExp(exp);
                break;
            case 26:
                hero.raiseSkill(script[pc][1]);
                break;
            case 34:
                // Three x/y pairs. updateShake applies one pair per frame and ends the command on
                // the fourth frame, when the array is empty.
                shakeOffsets = new byte[6];
                for (byte i = 0; i < 6; i++) {
                    shakeOffsets[i] = (byte)GameUtils.randomRange(-5, 5);
                }
                setMode((byte) 5);
                // No pc++ here: updateShake picks the effect from script[pc][0] and advances pc
                // when done.
                return;
            case 35:
                overlayMode = 1;
                break;
            case 36:
                overlayMode = 0;
                break;
            case 37:
                // Counts 5, 3 and 1 fill white, 4 and 2 show no fill; the overlay is cleared
                // afterwards.
                shakeCount = 5;
                setMode((byte) 5);
                return;
            case 38:
                // Argument 0 turns following on; any other value turns it off.
                cameraFollow = script[pc][1] == 0 ? true : false;
                setFollowCamera(cameraFollow);
                break;
            case 40:
                // Following stops before the target is set, so moveCamera does not pull the view
                // back to the hero.
                resetCamera();
                scrollTo((int) script[pc][1], (int) script[pc][2]);
                break;
            case 46:
                exitToMap();
                GameManager.setPendingMode((byte) 10, (byte) 12, (byte) 1);
                break;
            case 49:
                // handleItem consumes the 49 and its 22 companion: it advances once and this
                // method once more.
                handleItem();
                break;
            case 51:
                hero.setState((byte) 1);
                break;
            case 52:
                setActorState(script[pc][1], (byte) 0, (byte) 1);
                break;
            default:
                // Any unlisted command id ends the run. A running sub-script hands control back to
                // the main script, keeping its own position in subScriptPc. Mode 0 is set and pc
                // is not advanced.
                if (subScriptActive) {
                    subScriptActive = false;
                    restoreScript(true);
                }
                setMode((byte) 0);
                return;
        }

        pc++;
    }

    /**
     * Read a 2-byte big-endian value from the current command args.
     *
     * @return the assembled short value
     */
    public short readShort() {
        // Argument 1 is the high byte and argument 2 the low byte. 01 F4 gives 500 and FF FF gives
        // -1, so scripts can also subtract.
        int b0 = (int) (script[pc][2] & 0xFF);
        int b1 = (int) (script[pc][1] & 0xFF);
        return (short) (b1 << 8 | b0);
    }

    // -------------------------------------------------------------------------
    // Camera scroll
    // -------------------------------------------------------------------------

    /**
     * Instantly scroll camera to center on the given tile.
     *
     * @param tileX tile column
     * @param tileY the tile row
     */
    public void scrollTo(int tileX, int tileY) {
        // Centers on the tile; e.g. tile 10 with centerX 88 gives targetX -72. The camera itself
        // is not moved here.
        GameManager.targetX = -(tileX * 16) + BaseCanvas.centerX;
        GameManager.targetY = -(tileY * 16) + BaseCanvas.centerY;
    }

    /**
     * Enable or disable camera following the hero.
     * Updates the camera target and snaps the camera to it.
     *
     * @param follow true to follow hero, false to use manual scrolling
     */
    public void setFollowCamera(boolean follow) {
        cameraFollow = follow;
        moveCamera();
        // Snaps the camera to the new target instead of scrolling toward it.
        GameManager.cameraX = GameManager.targetX;
        GameManager.cameraY = GameManager.targetY;
    }

    /**
     * Change a creature's facing direction and movement mode.
     *
     * @param unitIndex the unit index (0-based)
     * @param direction   the agent direction byte
     * @param moveType  the movement pattern adjustment
     */
    private void setActorState(byte unitIndex, byte direction, byte moveType) {
        Npc creature = GameManager.worldMap.npcs[unitIndex];
        creature.removeFromBoard();
        // A direction of 0 keeps the current direction and a moveType of 0 keeps the state. Commands
        // 8 and 9 pass the script value plus one, so a script value of 0 still applies.
        if (direction > 0) {
            creature.setDirection(direction);
        }
        if (moveType != 0) {
            creature.setState(moveType);
        }
    }

    /**
     * Reset the hero and, for a positive id, attach a status icon with that id.
     *
     * @param iconId icon id; 0 or less attaches nothing
     */
    public void showMessageWindow(byte iconId) {
        Hero2 actor = GameManager.hero;
        actor.reset();

        if (iconId > 0) {
            StatusIcon icon = new StatusIcon((byte) -6, iconId);
            actor.addListener(icon);
        }
    }

    /**
     * Reset camera state: stop following the hero and clear the scroll direction.
     */
    private static void resetCamera() {
        cameraFollow = false;
        cameraDir = (byte) -1;
        cameraDirIdx = (byte) 0;
        cameraSpeed = (byte) 0;
    }

    /**
     * Show a message and enter mode 4 (wait for the player to confirm).
     *
     * @param title  first line
     * @param subtitle second line, may be null
     */
    private static final void showPrompt(String title, String subtitle) {
        EventScript.title = title;
        EventScript.subtitle = subtitle;
        confirmed = false;
        setMode((byte) 4);
    }

    /**
     * Update camera position each frame.
     * If cameraFollow is true, centers on the hero. Otherwise scrolls in the set direction.
     */
    public void moveCamera() {
        if (cameraFollow) {
            GameManager.resetCameraTargets();
        } else if (cameraDir == (byte) -1) {
            // Direction index 0 means no scroll. Otherwise the target moves cameraSpeed pixels per
            // call against the offset direction.
            if (cameraDirIdx != (byte) 0) {
                GameManager.targetX -= (int) cameraSpeed * (int) Tables.offsetsX[cameraDirIdx];
                GameManager.targetY -= (int) cameraSpeed * (int) Tables.offsetsY[cameraDirIdx];
            }
        }
    }

    // -------------------------------------------------------------------------
    // Screen shake
    // -------------------------------------------------------------------------

    /**
     * Update screen shake effect each frame.
     * mode 0x22: map shake using shakeOffsets array.
     * mode 0x25: white/black overlay flash toggle.
     */
    private final void updateShake() {
        switch (script[pc][0]) {
            case 34:
                if (shakeOffsets != null && shakeOffsets.length > 0) {
                    GameManager.worldMap.shakeX = shakeOffsets[0];
                    GameManager.worldMap.shakeY = shakeOffsets[1];
                    // Level.render adds the pair to the camera for one frame and clears it, so the
                    // map is back in place once the pairs run out. Drops the pair just applied.
                    byte[] newOffsets = new byte[shakeOffsets.length - 2];
                    System.arraycopy(shakeOffsets, 2, newOffsets, 0, newOffsets.length);
                    shakeOffsets = newOffsets;
                } else {
                    setMode((byte) 0);
                    pc++;
                }
                break;
            case 37:
                if (shakeCount > 0) {
                    if (shakeCount % 2 == 1) {
                        overlayMode = 2;
                    } else {
                        overlayMode = 0;
                    }
                    shakeCount--;
                } else {
                    setMode((byte) 0);
                    pc++;
                    overlayMode = 0;
                }
                break;
        }
    }

    /**
     * When the message has been confirmed, clear it, leave the event
     * and switch to screen 3.
     */
    private final void checkMenuDone() {
        // exitToMap clears script, so the event does not resume after the prompt.
        if (confirmed) {
            EventScript.subtitle = null;
            title = null;
            exitToMap();
            GameManager.setScreenId(3);
        }
    }

    /**
     * Give or remove an item based on the next CMD_HANDLE_ITEM_NUM value.
     * Reads itemId, specialItem, and quantity, then routes to mainBag or sideBag.
     */
    private static final void handleItem() {
        byte itemId = (byte) script[pc][1];
        byte specialItem = (byte) script[pc][2];
        pc++;

        // The quantity must come from a command 22 directly after.
        if (script[pc][0] != 22) {
            System.out.println("[ERROR:EventScript] No CMD_HANDLE_ITEM_NUM after CMD_HANDLE_ITEM.");
            return;
        }

        byte quantity = (byte) script[pc][1];
        ItemStorage storage;
        // Special item types go to sideBag, all others to mainBag.
        if (ItemStorage.isQuickUseType(itemId)) {
            storage = GameManager.sideBag;
        } else {
            storage = GameManager.mainBag;
        }

        if (quantity > 0) {
            Item item = Item.create(itemId, specialItem, true, true);
            // A result below 1 counts as no room.
            if (storage.fill(item, quantity) < 1) {
                // Skipping is cleared so the prompt is seen. Its mode 4 ends the command batch,
                // and confirming it leaves the event for screen 3.
                waiting = false;
                showPrompt("아이템 소지 공간이", "부족합니다.");
            }
        } else if (quantity < 0) {
            byte needed = (byte) (-quantity);
            // Removal is all or nothing: with too few items nothing is taken.
            if (storage.countOf(itemId, specialItem) >= needed) {
                storage.consume(itemId, specialItem, needed);
            } else {
                waiting = false;
                showPrompt("아이템이 부족합니다.", null);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Screen layout overlays
    // -------------------------------------------------------------------------

    /** Draw black letterbox bars at the top and bottom of the screen. */
    public void drawOverlay(Graphics g) {
        int topH;
        int bottomH;
        // Panels taller than 150 get 32-pixel bars at both edges; otherwise 16 on top and 26 at
        // the bottom.
        topH = GameCanvas.panelTop > 150 ? 32 : 16;
        bottomH = GameCanvas.panelTop > 150 ? topH : 26;

        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, BaseCanvas.screenWidth, topH);
        g.fillRect(0, BaseCanvas.screenHeight - bottomH, BaseCanvas.screenWidth, bottomH);
    }

    // -------------------------------------------------------------------------
    // Text pagination
    // -------------------------------------------------------------------------

    /**
     * Load the next text record into dialogText.
     * Reads records sequentially from the canvas text data.
     */
    public static void loadNextDialog() {
        if (EventScript.dialogText == null) {
            // pc doubles as the record index here; with no text loaded, paging restarts at record
            // 0. Past the last record, dialogText stays as it was.
            pc = 0;
        }

        if (pc < GameCanvas.instance.textData.getCount()) {
            EventScript.dialogText = GameCanvas.instance.textData.getRecord(pc);
            pc++;
            if (EventScript.dialogText.length > 26) {
                EventScript.visibleLength = 1;
            } else {
                EventScript.visibleLength = 0;
            }
        }
    }

    /**
     * Advance to the next chunk of paged text.
     * If more bytes remain in the current buffer, take the next chunk.
     * Otherwise loads the next text record.
     *
     * @return true if a new record was loaded
     */
    public static boolean advanceText() {
        EventScript.tableImg = null;
        if (EventScript.dialogText == null || EventScript.textOffset + EventScript.visibleLength >= EventScript.dialogText.length) {
            loadNextDialog();
            EventScript.textOffset = 0;
            // Width is screenWidth minus 28, minus 64 more when wider than 200; e.g. 240 and 176
            // both give 148.
            EventScript.visibleLength = Hero2TextPatch.visibleDialog(EventScript.dialogText, EventScript.textOffset,
                    BaseCanvas.screenWidth - 28 - (BaseCanvas.screenWidth > 200 ? 64 : 0), 2);
            // The whole chunk is shown at once, without the reveal used by updateDialog.
            EventScript.displayedLength = EventScript.visibleLength;
            EventScript.lastDisplayed = 0;
            return true;
        }

        EventScript.textOffset += EventScript.visibleLength;
        EventScript.visibleLength = Hero2TextPatch.visibleDialog(EventScript.dialogText, EventScript.textOffset,
                BaseCanvas.screenWidth - 28 - (BaseCanvas.screenWidth > 200 ? 64 : 0), 2);
        EventScript.displayedLength = EventScript.visibleLength;
        EventScript.lastDisplayed = 0;
        return false;
    }
}
