/*
 * Abstract base for a timed animation that subclasses draw through render(). drawAndAdvance()
 * renders the current frame and then calls advance(). advance() counts frames in elapsed and sets
 * finished once elapsed reaches frameDuration times repeatCount. applyType() maps a small type
 * code to a fixed offset.
 */
package unnamed;

public abstract class AnimationBase implements Tables
{
    public byte type;
    
    public short frameDuration;
    
    public short elapsed;
    
    public int repeatCount;
    
    public byte offset;
    
    public boolean finished;
    
    public AnimationBase(final byte b) {
        this.type = b;
        this.frameDuration = 1;
        this.repeatCount = 1;
        this.offset = 0;
        this.elapsed = 0;
    }
    
    public AnimationBase(final byte type, final byte b) {
        this.type = type;
        this.frameDuration = 1;
        this.repeatCount = 1;
        this.elapsed = 0;
        // The offset comes from the second code through applyType() instead of starting at 0.
        this.applyType(b);
    }
    
    public abstract void render(final int p0, final int p1);
    
    public void drawAndAdvance(final int n, final int n2) {
        this.render(n, n2);
        this.advance();
    }
    
    public void advance() {
        ++this.elapsed;
        // A repeat count of -1 loops forever
        if (this.repeatCount != -1 && this.elapsed >= this.frameDuration * this.repeatCount) {
            this.finished = true;
        }
    }
    
    public void applyType(final byte b) {
        // Codes 1 to 4 share -6. Any code not listed, such as 6, 8 or 9, sets 0.
        switch (b) {
            case 1:
            case 2:
            case 3:
            case 4:
                this.offset = -6;
                break;
            case 5:
                this.offset = -11;
                break;
            case 7:
                this.offset = 8;
                break;
            case 10:
                this.offset = 6;
                break;
            default:
                this.offset = 0;
                break;
        }
    }
}
