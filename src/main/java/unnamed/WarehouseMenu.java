/*
 * A ConnectScreen panel that offers three options and handles their results. init loads text
 * files, saves and mutes the volume, and stops the music. It then reloads the level ignoring
 * failures, switches to the fast frame rate and registers the screen through kmWhOpen. Each key
 * press refreshes the activity time before the open child, the state-11 handling or handleBusyKey
 * get a chance to take it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class WarehouseMenu extends ConnectScreen {
    public WarehouseMenu(BasePanel parent) {
        super(parent, (byte) 3);
        init();
    }

    public void init() {
        ConnectScreen.kmWhSetGift(false);
        if (ConnectScreen.texts == null) {
            ConnectScreen.texts = new DataFile("/t/nt");
        }
        if (ItemMenu.menuIcons == null) {
            ItemMenu.menuIcons = new DataFile("/t/gm");
        }
        // The volume is kept in savedVolume and zeroed while this
        // screen is open.
        ConnectScreen.savedVolume = GameLoop.volume;
        GameLoop.volume = 0;
        SoundManager.stopBgm();
        try {
            // Any exception from loading is ignored so the screen still opens.
            GameManager.instance.loadLevel(false);
        } catch (Exception e) {
        }
        if (GameLoop.instance != null) {
            GameLoop.instance.useFastFps();
        }
        ConnectScreen.kmWhOpen(this);
        this.dirty = true;
    }

    public final void updateActivityTime() {
        ConnectScreen.lastPacketTime = System.currentTimeMillis();
    }

    public boolean onKey(int gameAction, int keyCode) {
        updateActivityTime();
        if (dispatchKey(gameAction, keyCode)) {
            return true;
        }
        // In state 11 only 5, fire or keyCode 8 act, and each leaves to the menu; other keys are
        // swallowed.
        if (ConnectScreen.state == 11) {
            if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || keyCode == 8) {
                closeSubMenu(0);
                exitToMenu();
            }
            return true;
        } else if (handleBusyKey(keyCode)) {
            return true;
        } else {
            if (keyCode == 8) {
                closeSubMenu(0);
                exitToMenu();
                return true;
            }
            if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                switch (this.selected) {
                    case 0:
                        requestAction((byte) 17, 5);
                        break;
                    case 1:
                        requestAction((byte) 10, 5);
                        break;
                    case 2:
                        // compact also drops empty slots; the small bag screen opens only if at
                        // least one item remains, otherwise text record 10 is shown in a message
                        // box.
                        if (GameManager.smallBag.compact() >= 1) {
                            this.child = new SmallBagScreen(this, true);
                            break;
                        } else {
                            this.child = new MessageBox(this, ConnectScreen.texts.getRecord(10));
                            break;
                        }
                }
            } else {
                handleVertical(gameAction, keyCode);
            }
            return true;
        }
    }

    public void onSelect(byte b, byte b2) {
        closeSubMenu(b2);
        // closeSubMenu runs first. Then, for b of 2 or 12, a b2 of 0 moves to state 1 or 3
        // respectively, and any other b2 leaves to the menu.
        if (b == 2) {
            if (b2 == 0) {
                changeState((byte) 1);
            } else {
                exitToMenu();
            }
        } else if (b == 12) {
            if (b2 == 0) {
                changeState((byte) 3);
            } else {
                exitToMenu();
            }
        }
    }

    public void paint(int i, int i2) {
        Graphics graphics = BaseCanvas.currentGraphics;
        drawBackground(graphics);
        drawOptionList(graphics, 60, 61, i, i2, false);
    }
}
