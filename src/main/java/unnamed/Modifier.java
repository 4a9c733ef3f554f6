/*
 * An animation whose render draws sequence kind at level, picks the frame from elapsed modulo
 * frameDuration, and stores what drawSequence returns as the next frameDuration.
 */
package unnamed;

public class Modifier extends AnimationBase {
   
   public byte kind;
   
   public byte level;
   
    public Modifier(byte type, byte kind, int mode, byte level) {
        this(type, kind, mode);
        this.level = level;
    }
    
    public Modifier(byte type, byte kind, int mode) {
        super(type);
        this.kind = kind;
        // mode becomes the base class repeat count.
        super.repeatCount = (byte)mode;
        this.level = 0;
    }
    
    public void render(int x, int y) {
        super.frameDuration = (short)GameCanvas.drawSequence(this.kind, this.level, this.elapsed % super.frameDuration, x, y);
    }
}
