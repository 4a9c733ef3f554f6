/*
 * Scenery entity that draws one image from GameAssets.menuImages, anchored at its bottom centre.
 * It is not drawn while Level.overlayActive is set or visible is false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Prop extends Entity
{
    public byte frame;

    public Prop(byte frame, short x, short y)
    {
        super(x, y, (byte)0, (byte)0);
        this.frame = frame;
    }

    public void draw(int x, int y)
    {
        if (Level.overlayActive || !super.visible)
        {
            return;
        }
        Graphics graphics = BaseCanvas.currentGraphics;
        // Draw point is position plus width and height.
        int drawX = x + super.posX + super.width;
        int drawY = y + super.posY + super.height;
        graphics.drawImage(GameAssets.menuImages[this.frame], drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void setFrame(byte frame)
    {
        // The constructor stores frame as given, but setFrame maps it through
        // worldMap.objectIndex.
        this.frame = GameManager.worldMap.objectIndex(frame);
    }
}
