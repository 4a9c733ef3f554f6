/*
 * Base for full-screen canvases. Each constructor stores the display size and centre in static
 * fields that the drawing code reads. drawLoading() is meant to be called once per frame and
 * advances the static loadStep counter. Steps 0 to 2 wipe the screen with black stripes, step 3
 * draws the label and bar frame, and later steps animate dots and the progress bar. setLoading()
 * either restarts this sequence from the wipe or jumps past it.
 */
package unnamed;

import com.braberex.lcdui.XDisplay;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas
{
    public static int screenWidth;
    
    public static int screenHeight;
    
    public static int centerX;
    
    public static int centerY;
    
    /**
     * Percent loaded; values over 100 are drawn as 100.
     */
    public static int progress;
    
    /**
     * Phase counter for drawLoading(): below 3 is the wipe, 3 draws the frame, and above 3 is the
     * animated bar.
     */
    public static int loadStep;
    
    public static Graphics currentGraphics;
    
    public static int frameCounter;
    
    public boolean keyHeld;
    
    public int heldKey;
    
    public byte state;
    
    public BaseCanvas() {
        super.setFullScreenMode(true);
        ((Canvas)this).setFullScreenMode(true);
        this.keyHeld = false;
        this.heldKey = 0;
        this.state = -1;
        screenWidth = XDisplay.width;
        screenHeight = XDisplay.height2;
        // A shift halves the size, so a width of 240 gives centerX 120.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }
    
    public void onInit() {
    }
    
    public void onShow() {
    }
    
    /**
     * The stored key is passed to keyReleased() once and then zeroed, so a second call only clears
     * keyHeld.
     */
    public final void releaseKey() {
        this.keyHeld = false;
        if (this.heldKey != 0) {
            this.keyReleased(this.heldKey);
            this.heldKey = 0;
        }
    }
    
    public final void drawTitle(final Graphics graphics) {
        // When the patch has drawn the title itself it returns true and the default screen is
        // skipped.
        if (Hero2TextPatch.drawTitleBase(graphics)) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        // Anchor 33 is HCENTER|BOTTOM; the 20 and 17 below are TOP|LEFT and HCENTER|TOP.
        graphics.drawImage(GameAssets.suiImages[1], BaseCanvas.centerX, BaseCanvas.centerY + 3, 33);
        graphics.setColor(16777215);
        TextRenderer.drawTextAligned(graphics, BaseCanvas.centerX, BaseCanvas.centerY + 2 + 3, Hero2TextPatch.bytes("V.1.0.2"), 0, 1);
        graphics.drawImage(GameAssets.suiImages[2], 5, 5, 20);
        graphics.drawImage(GameAssets.suiImages[0], BaseCanvas.centerX, BaseCanvas.screenHeight - 10 - 16, 17);
    }
    
    public final void drawLoading(final Graphics graphics, final int n, final boolean b) {
        // Step 3 draws the static label and the double line framing the bar. With b set it first
        // clears the whole screen.
        if (BaseCanvas.loadStep == 3) {
            if (b) {
                graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
            graphics.setColor(14663551);
            TextRenderer.drawText(graphics, BaseCanvas.centerX - 48, n - 12, GameAssets.heroText.getText(38), 0);
            graphics.drawLine(BaseCanvas.centerX - 50, n, BaseCanvas.centerX + 48, n);
            graphics.fillRect(BaseCanvas.centerX - 51, n + 1, 2, 2);
            graphics.fillRect(BaseCanvas.centerX + 48, n + 1, 2, 2);
            graphics.setColor(10452799);
            graphics.drawLine(BaseCanvas.centerX - 50, n + 5, BaseCanvas.centerX + 48, n + 5);
            graphics.fillRect(BaseCanvas.centerX - 51, n + 3, 2, 2);
            graphics.fillRect(BaseCanvas.centerX + 48, n + 3, 2, 2);
        }
        if (BaseCanvas.loadStep > 3) {
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            graphics.setColor(0);
            // The black rectangle erases the previous dots before redrawing them.
            graphics.fillRect(BaseCanvas.centerX + 20, n - 12, 18, 10);
            graphics.setColor(14663551);
            // The dot count is loadStep % 4: step 5 shows one dot, step 7 three, and step 8 none.
            TextRenderer.drawText(graphics, BaseCanvas.centerX + 20, n - 12, Hero2TextPatch.bytes("...".substring(0, BaseCanvas.loadStep % 4)), 0);
            graphics.setColor(14655295);
            // The bar is up to 95 pixels wide; progress 50 gives 95*50/100 = 47.
            graphics.fillRect(BaseCanvas.centerX - 48, n + 2, 95 * ((BaseCanvas.progress < 100) ? BaseCanvas.progress : 100) / 100, 1);
            graphics.setColor(16777087);
            graphics.fillRect(BaseCanvas.centerX - 48, n + 3, 95 * ((BaseCanvas.progress < 100) ? BaseCanvas.progress : 100) / 100, 1);
        }
        else if (BaseCanvas.loadStep < 3) {
            graphics.setColor(0);
            // Rows sit 12 pixels apart and are 4 tall, shifted by loadStep*4. Steps 0, 1 and 2
            // therefore fill all three bands of each row. A height of 320 gives 27 rows.
            for (int n2 = (BaseCanvas.screenHeight + 11) / 12, i = 0; i < n2; ++i) {
                graphics.fillRect(0, i * 12 + BaseCanvas.loadStep * 4, BaseCanvas.screenWidth, 4);
            }
        }
        // After 100 the counter wraps to 4 rather than 0, so the dots keep cycling without
        // replaying the wipe or the step-3 frame.
        if (BaseCanvas.loadStep < 100) {
            ++BaseCanvas.loadStep;
        }
        else {
            BaseCanvas.loadStep = 4;
        }
    }
    
    public final void setLoading(final boolean keepProgress) {
        // Loading always drops the main loop to the slow frame rate.
        GameLoop.instance.useSlowFps();
        // true keeps the current progress and only skips the wipe if it has not finished. false
        // resets progress and restarts from the first stripe.
        if (keepProgress) {
            if (BaseCanvas.loadStep < 3) {
                BaseCanvas.loadStep = 3;
            }
        }
        else {
            BaseCanvas.progress = 0;
            BaseCanvas.loadStep = 0;
        }
    }
}
