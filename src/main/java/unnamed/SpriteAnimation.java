/*
 * Animation played once whose type, counted from 40, indexes two static tables: one for a frame
 * value passed to the drawing call and one for the duration. Only type 40 has entries.
 */
package unnamed;

public class SpriteAnimation extends AnimationBase
{
    public static final byte[] frames;
    
    public static final byte[] frameCounts;
    
    public byte spriteId;
    
    public SpriteAnimation(final byte b, final byte b2) {
        super(b);
        this.spriteId = 0;
        this.spriteId = b2;
        // Type 40 reads index 0, giving a duration of 9 frames.
        super.frameDuration = (short)SpriteAnimation.frameCounts[b - 40];
        super.repeatCount = 1;
    }
    
    @Override
    public void render(final int n, final int n2) {
        // The frame index is elapsed % frameDuration, cycling 0 to 8 for type 40.
        GameCanvas.drawFrame(this.spriteId, SpriteAnimation.frames[super.type - 40], (byte)(super.elapsed % super.frameDuration), (byte)1, n, n2);
    }
    
    static {
        frames = new byte[] { 16 };
        frameCounts = new byte[] { 9 };
    }
}
