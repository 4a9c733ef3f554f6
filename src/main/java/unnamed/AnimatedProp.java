/*
 * Draws a prop fixed at one position that plays an animation taken from Level.ANIMATIONS. It
 * advances one frame per draw call and loops back to frame 0 after the last frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimatedProp extends Entity {
  public byte frame;

  public Animation animation;

  public AnimatedProp(byte type, short x, short y) {
    super(x, y, (byte)8, (byte)8);
    this.animation = Level.ANIMATIONS[type];
    this.frame = 0;
  }

  /**
   * Nothing is drawn and the frame does not advance while Level.overlayActive is set.
   */
  public void draw(int offsetX, int offsetY) {
    if (Level.overlayActive) return; 
    Graphics g = BaseCanvas.currentGraphics;
    // Each frame's x and y offsets shift the sprite from the prop position, and the image is
    // anchored at its bottom centre.
    int drawX = offsetX + this.posX + this.animation.xOffsets[this.frame];
    int drawY = offsetY + this.posY + this.animation.yOffsets[this.frame];
    g.drawImage(GameAssets.menuImages[this.animation.imageIndexes[this.frame]], drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
    this.frame = (byte)(this.frame + 1);
    if (this.frame >= this.animation.count)
      this.frame = 0; 
  }
}
