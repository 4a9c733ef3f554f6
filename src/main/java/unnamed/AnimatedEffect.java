/*
 * Timed sprite effect: type 30 to 36 picks a sprite from frameTable, render loops its frames and
 * advance ends it after repeatCount ticks.
 */
package unnamed;

public class AnimatedEffect extends AnimationBase{
	public static final byte[] frameTable = { 14, 15, 16, 14, 15, 16, 15 };
	public int frameIndex;
	public AnimatedEffect(final byte type, final int repeatCount) {
		super(type);
		this.frameIndex = 0;
		this.frameIndex=type-30;
		// Type 30 gives sprite 14, so the duration is Hero.cooldowns[10], or [11] on level 0.
		this.frameDuration=(short) Hero.cooldowns[frameTable[this.frameIndex]-4+(GameManager.currentLevel==0?1:0)];
		this.repeatCount = repeatCount;
		if ( this.repeatCount < 1) {
			this.repeatCount = 1;
		}
	}

	public void render(int x,int y) {
		GameCanvas.drawSprite(frameTable[this.frameIndex], (byte)( this.elapsed % this.frameDuration), (byte)1, x, y);
	}

	public void advance() {
		++this.elapsed;
		if ( this.elapsed >= this.repeatCount) {
			this.finished = true;
		}
	}
}
