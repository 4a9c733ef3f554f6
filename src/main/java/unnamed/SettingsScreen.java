/*
 * Settings panel with five rows: volume, sound, vibration, speed and effects. Left and right
 * change the selected row's value and apply it at once. All other non-exit keys go to
 * handleVertical for row movement. The confirm, select and back keys save settings and return
 * control to the parent. paint draws a framed overlay when opened from the game, and a full
 * background with a title otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SettingsScreen extends BasePanel {
   
   /**
    * Picks the framed in-game drawing or the full-screen one in paint.
    */
   public boolean fromGame;
   
    public SettingsScreen(BasePanel parentPanel, boolean inGame) {
        super(parentPanel, (byte)5);
        this.animated = true;
        this.fromGame = inGame;
    }
    
    /**
     * With sound on, background music is refreshed; with sound off, sfxCache entry 2 is played
     * through the music player and bgmLockUntil is set 3000 ms ahead.
     */
    public void applySetting() {
        if(GameLoop.soundOn)
            SoundManager.updateBgm();
        else {
            SoundManager.playBgmData(
                    (byte[])SoundManager.sfxCache[2], false);
            SoundManager.bgmLockUntil = System.currentTimeMillis() + 3000L;
        }
    }
    
    public boolean onKey(int action, int keyCode) {
        if(this.dispatchKey(action, keyCode))
            return true;
        // keyCode 53, action 8 and keyCode 8 all take the exit branch; every other key falls here.
        if(keyCode != 53 && action != 8 && keyCode != 8) {
            if(keyCode == 52 || action == 2 || keyCode == 54 || action == 5)
                switch(this.selected) {
                case 0:
                    // Volume wraps within 0 to maxVolume - 1.
                    // Adding maxVolume - 1 steps down without going negative, e.g. with maxVolume
                    // 5, 0 becomes 4.
                    if(keyCode == 52 || action == 2)
                        GameLoop.volume = (byte)((GameLoop.volume
                                        + SoundManager.maxVolume - 1)
                                        % SoundManager.maxVolume);
                    else if(keyCode == 54 || action == 5)
                        GameLoop.volume = (byte)((GameLoop.volume + 1)
                                        % SoundManager.maxVolume);
                    // The new volume is applied before the checks; volume 0 stops music instead of
                    // going through applySetting.
                    SoundManager.setVolume(GameLoop.volume);
                    if(GameLoop.volume == 0)
                        SoundManager.stopBgm();
                    else
                        this.applySetting();
                    break;
                case 1:
                    // Switching sound back on does not restart music here; only switching off
                    // stops it.
                    GameLoop.soundOn = !GameLoop.soundOn;
                    if(!GameLoop.soundOn)
                        SoundManager.stopBgm();
                    break;
                case 2:
                    GameLoop.vibrateOn = !GameLoop.vibrateOn;
                    // Turning vibration on plays sound effect 2 at once.
                    if(GameLoop.vibrateOn)
                        SoundManager.playSfx((byte)2);
                    break;
                case 3:
                    // Four speed levels, 0 to 3; adding 3 mod 4 steps down, so 0 becomes 3.
                    if(keyCode == 52 || action == 2)
                        GameLoop.speedLevel = (byte)((GameLoop.speedLevel + 3)
                                        % 4);
                    else if(keyCode == 54 || action == 5)
                        GameLoop.speedLevel = (byte)((GameLoop.speedLevel + 1)
                                        % 4);
                    GameLoop.instance.setSpeedLevel(GameLoop.speedLevel);
                    break;
                case 4:
                    GameLoop.fxOn = !GameLoop.fxOn;
                    break;
                } 
            // Left and right keys also reach handleVertical, and its result is returned.
            return this.handleVertical(action, keyCode);
        } else {
            // With effects on, the camera snaps to its target when leaving.
            if(GameLoop.fxOn) {
                GameManager.cameraX = GameManager.targetX;
                GameManager.cameraY = GameManager.targetY;
            } 
            // A failed save is ignored and the panel still closes.
            try {
                GameLoop.instance.saveSettings();
            } catch (Exception ignored) {
            } 
            this.parent.selected = this.fromGame ? (byte)2 : (byte)2;
            this.parent.closeSubMenu(this.parent.selected);
            return true;
        } 
    }
    
    public void paint(int x, int y) {
        Graphics graphics = BaseCanvas.currentGraphics;
        if(this.fromGame) {
            drawFrame(graphics, x, y, false, true);
            graphics.setColor(0);
            graphics.fillRect(x + 5, y + 15, 110, 97);
        } else {
            this.drawBackground(graphics);
            graphics.setColor(14467940);
            TextRenderer.drawText(graphics, BaseCanvas.centerX - 20,
                    BaseCanvas.centerY - 60,
                    GameAssets.heroText.getRecord(2), 0);
        } 
        int top = BaseCanvas.centerY - 36;
        graphics.setColor(14134162);
        // Labels are records 26 to 30, 18 px apart, starting at top.
        for(int row = 0; row < 5; row++)
            TextRenderer.drawText(graphics, BaseCanvas.centerX - 45,
                    top + 18 * row,
                    GameAssets.heroText.getRecord(26 + row), 0);
        this.paintVolume(graphics, BaseCanvas.centerX + 5, top,
                GameLoop.volume);
        // The selected row is drawn white and the others grey; paintVolume sets its own colour.
        graphics.setColor(this.selected == 1 ? 16777215 : 8355711);
        this.paintToggle(graphics, BaseCanvas.centerX + 24, top + 18,
                GameLoop.soundOn);
        graphics.setColor(this.selected == 2 ? 16777215 : 8355711);
        this.paintToggle(graphics, BaseCanvas.centerX + 24, top + 36,
                GameLoop.vibrateOn);
        graphics.setColor(this.selected == 3 ? 16777215 : 8355711);
        // The speed label is record 32 + speedLevel, so records 32 to 35.
        TextRenderer.drawTextAligned(graphics, BaseCanvas.centerX + 24,
                top + 3 * 18 - 2,
                GameAssets.heroText.getRecord(32 + GameLoop.speedLevel),
                0, 1);
        graphics.setColor(this.selected == 4 ? 16777215 : 8355711);
        this.paintToggle(graphics, BaseCanvas.centerX + 24, top + 4 * 18,
                GameLoop.fxOn);
    }
    
    /**
     * Record 24 is shown when enabled and 25 when not; the caller sets the colour.
     */
    public void paintToggle(Graphics graphics, int x, int y,
            boolean enabled) {
        TextRenderer.drawTextAligned(graphics, x, y - 2,
                GameAssets.heroText.getRecord(enabled ? 24 : 25), 0, 1);
    }
    
    public void paintVolume(Graphics graphics, int x, int y,
            int volume) {
        // At zero the bar is replaced by the same record 25 text used for disabled toggles.
        if(volume == 0) {
            graphics.setColor(this.selected == 0 ? 16777215 : 8355711);
            TextRenderer.drawText(graphics, BaseCanvas.centerX + 15, y - 1,
                    GameAssets.heroText.getRecord(25), 0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(x + 1, y + 1, 35, 8);
            graphics.setColor(this.selected == 0 ? 16777215 : 8355711);
            graphics.drawRect(x, y, 36, 9);
            // The top level fills the full 33 px; lower levels use 32 * volume / maxVolume, for
            // example 32 * 2 / 5 = 12 px.
            if(volume == SoundManager.maxVolume - 1)
                graphics.fillRect(x + 2, y + 2, 33, 6);
            else
                graphics.fillRect(x + 2, y + 2,
                        32 * volume / SoundManager.maxVolume, 6);
        } 
    }
    
    public void paintCursor(int x, int y) {
        // Places the brackets at centerY + 4 + 18 * (selected - 2); for example, selected 0 gives
        // centerY - 32, 4 px below the first label's top.
        drawBrackets(BaseCanvas.currentGraphics, BaseCanvas.centerX,
                BaseCanvas.centerY + 4 + 18 * (this.selected - 2), 46,
                14134162, false);
    }
}
