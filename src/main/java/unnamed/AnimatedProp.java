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
   * Nothing is drawn and the frame does not advance while Level.IS_TITLE_OVERLAY is set.
   */
  public void draw(int offsetX, int offsetY) {
    if (Level.IS_TITLE_OVERLAY) return; 
    Graphics g = BaseCanvas.currentGraphics;
    int xx = offsetX + this.posX + this.animation.ys[this.frame];
    int yy = offsetY + this.posY + this.animation.frames[this.frame];
    // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM.
    g.drawImage(GameAssets.menuImages[this.animation.xs[this.frame]], xx, yy, 33);
    // Advances one frame per draw call, wrapping to 0 at count.
    this.frame = (byte)(this.frame + 1);
    if (this.frame >= this.animation.count)
      this.frame = 0; 
  }
}
