/*
 * Singleton canvas for the start-up sequence: splash, title, and a loading screen that loads
 * assets on its own thread. The constructor loads text data, applies network defaults, caches
 * background music and enters the splash. The splash leaves after more than 100 painted frames, or
 * on a key after 30; any key on the title starts loading. setState does the setup for each state,
 * and startGame hands work to run through the inherited state field.
 */
package unnamed;

import com.skt.m.KeyMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * screenState is the screen state: 2 splash, 1 title, 3 loading.
 */
public class TitleScreen extends BaseCanvas implements Runnable, Tables {
    /**
     * Only getInstance sets this; the constructor does not assign it.
     */
    public static TitleScreen instance;
    private byte screenState = 0;
    public Image[] images;
    public int frameTick;

    public static TitleScreen getInstance() {
        if (TitleScreen.instance == null) {
            TitleScreen.instance = new TitleScreen();
        }

        return TitleScreen.instance;
    }

    public TitleScreen() {
        TextRenderer.init();
        GameAssets.heroText = new DataFile("/t/com");
        GameLoop.instance.loadSettings();
        if (!GameLoop.musicOn) {
            GameAssets.petText = new DataFile("/t/try");
        }

        NetworkClient.applyDefaults();
        SoundManager.cacheBgm((byte) 1);
        this.frameTick = 0;
        this.setState((byte) 2);
    }

    public void onInit() {
        if (this.screenState == 1) {
            SoundManager.updateBgm();
        }

        BaseCanvas.loadStep = 3;
    }

    public void run() {
        // Works only while loading with state 1. Case 1 has no break, so state drops to 0 after
        // the loads and showMenu.
        if (this.screenState == 3) {
            switch (super.state) {
                case 1:
                    GameAssets.instance.loadGlobalImages();
                    GameAssets.instance.loadSuiImages();
                    GameLoop.instance.showMenu();
                default:
                    super.state = 0;
            }
        }

    }

    public void keyPressed(int keyCode) {
        KeyMap.map(keyCode);
        // KeyMap.map runs first, but keys are ignored until GameLoop exists and while it is
        // paused.
        if (GameLoop.instance == null || GameLoop.paused) {
            return;
        }
        switch (this.screenState) {
            case 1:
                this.startGame();
                break;
            case 2:
                // The splash can be skipped only after more than 30 painted frames.
                if (this.frameTick > 30) {
                    this.setState((byte) 1);
                }
                break;
            default:
                break;
        }
    }

    public void paint(Graphics graphics) {
        BaseCanvas.currentGraphics = graphics;
        switch (this.screenState) {
            case 1:
                this.drawTitleScreen(BaseCanvas.currentGraphics);
                break;
            case 2:
                this.drawSplash(BaseCanvas.currentGraphics);
                break;
            case 3:
                super.drawLoading(BaseCanvas.currentGraphics, BaseCanvas.centerY, true);
        }

        // Every paint, in any state, ends by waiting on the game loop's frame pacing.
        GameLoop.instance.waitForFrame();
    }

    private final void setState(byte state) {
        switch (state) {
            case 1:
                // Entering the title makes cached entry 1 the fallback music before updating.
                SoundManager.bgmFallback = (byte[]) SoundManager.bgmCache[1];
                SoundManager.updateBgm();
                break;
            case 2:
                // drawSplash reads images 0 to 5, so this bank must hold at least six images.
                this.loadImages("/img/logo");
                GameAssets.instance.loadSuiImages();
                GameLoop.instance.setFps(20);
                break;
            case 3:
                GameLoop.instance.useSlowFps();
        }

        // screenState changes only after the setup for the new state, so paint and keys see the old
        // state until then.
        this.screenState = state;
    }

    public final void loadImages(String path) {
        // The old array is dropped before the new bank is read.
        this.releaseImages();
        this.images = (new ImageBank(path)).getImages();
    }

    public final void releaseImages() {
        if (this.images != null) {
            this.images = null;
        }

    }

    private void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        ++this.frameTick;
        // When drawTitleSplash returns true, images[5] and suiImages[0] are not drawn here. The
        // bottom row and the move to the title after 100 frames are the same in both branches.
        if (!Hero2TextPatch.drawTitleSplash(graphics, this.images[5])) {
            graphics.drawImage(this.images[5], BaseCanvas.centerX, BaseCanvas.centerY - 20, 3);
            graphics.drawImage(GameAssets.suiImages[0], BaseCanvas.centerX, BaseCanvas.centerY + 30, 3);
            graphics.drawImage(this.images[0], BaseCanvas.centerX, BaseCanvas.screenHeight - 22, 17);
            // Five small images sit 12 pixels apart from centerX - 43, each given a vertical
            // offset from randomRange(0, 1) per frame.
            graphics.drawImage(this.images[1], BaseCanvas.centerX - 43, BaseCanvas.screenHeight - 12 + GameUtils.randomRange(0, 1), 20);
            graphics.drawImage(this.images[1], BaseCanvas.centerX - 43 + 12, BaseCanvas.screenHeight - 12 + GameUtils.randomRange(0, 1), 20);
            graphics.drawImage(this.images[2], BaseCanvas.centerX - 43 + 24, BaseCanvas.screenHeight - 12 + GameUtils.randomRange(0, 1), 20);
            graphics.drawImage(this.images[2], BaseCanvas.centerX - 43 + 36, BaseCanvas.screenHeight - 12 + GameUtils.randomRange(0, 1), 20);
            graphics.drawImage(this.images[2], BaseCanvas.centerX - 43 + 48, BaseCanvas.screenHeight - 12 + GameUtils.randomRange(0, 1), 20);
            graphics.drawImage(this.images[3], BaseCanvas.centerX - 43 + 60, BaseCanvas.screenHeight - 8, 20);
            graphics.drawImage(this.images[4], BaseCanvas.centerX - 43 + 60 + 7, BaseCanvas.screenHeight - 12, 20);
            // frameTick is not reset, so the title starts counting from above 100.
            if (this.frameTick > 100) {
                this.setState((byte) 1);
            }

        } else {
            graphics.drawImage(this.images[0], BaseCanvas.centerX, BaseCanvas.screenHeight - 22, 17);
            graphics.drawImage(this.images[1], BaseCanvas.centerX - 43, BaseCanvas.screenHeight - 12 + GameUtils.randomRange(0, 1), 20);
            graphics.drawImage(this.images[1], BaseCanvas.centerX - 43 + 12, BaseCanvas.screenHeight - 12 + GameUtils.randomRange(0, 1), 20);
            graphics.drawImage(this.images[2], BaseCanvas.centerX - 43 + 24, BaseCanvas.screenHeight - 12 + GameUtils.randomRange(0, 1), 20);
            graphics.drawImage(this.images[2], BaseCanvas.centerX - 43 + 36, BaseCanvas.screenHeight - 12 + GameUtils.randomRange(0, 1), 20);
            graphics.drawImage(this.images[2], BaseCanvas.centerX - 43 + 48, BaseCanvas.screenHeight - 12 + GameUtils.randomRange(0, 1), 20);
            graphics.drawImage(this.images[3], BaseCanvas.centerX - 43 + 60, BaseCanvas.screenHeight - 8, 20);
            graphics.drawImage(this.images[4], BaseCanvas.centerX - 43 + 60 + 7, BaseCanvas.screenHeight - 12, 20);
            if (this.frameTick > 100) {
                this.setState((byte) 1);
            }
        }
    }

    private void drawTitleScreen(Graphics graphics) {
        super.drawTitle(graphics);
        if (!Hero2TextPatch.drawTitlePrompt(graphics, this.frameTick)) {
            // The prompt shows in 8 of every 10 frames; ticks ending in 8 or 9 leave it out.
            if (this.frameTick % 10 < 8) {
                TextRenderer.drawTextAligned(graphics, BaseCanvas.centerX, BaseCanvas.centerY + (BaseCanvas.centerY >> 1) - 14 + 3, Hero2TextPatch.bytes("VH SYKEO99"), 0, 1);
            }
        }

        ++this.frameTick;
        // The counter wraps from 125 to 3, so it stays within 3 to 124.
        if (this.frameTick > 124) {
            this.frameTick = 3;
        }

    }

    private void startGame() {
        // Sets state 1 and switches screenState to 3 before starting the thread, because run acts only
        // when both are set.
        super.setLoading(false);
        super.state = 1;
        this.setState((byte) 3);
        (new Thread(this)).start();
    }
}
