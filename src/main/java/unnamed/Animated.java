/*
 * Base for short-lived map effects that animate and then remove themselves. Each draw call
 * advances tick, checkFinished sets finished once tick reaches duration, and draw then destroys
 * the entity instead of calling the subclass's draw2.
 */
package unnamed;

public abstract class Animated extends Entity {
	public static byte defaultOffset;
	public static byte defaultTrim;
	public byte kind;
	public short duration;
	public short tick;
	public byte power;
	public boolean finished;
	public boolean flipped;

	static {
		Animated.defaultOffset = 2;
		Animated.defaultTrim = -5;
	}

	public abstract void draw2(final int p0, final int p1);

	public Animated(final byte kind, final byte power, final byte b, final byte b2, final boolean flipped) {
		// b and b2 are multiplied by 16 (shift left 4) to give the position. flipped picks
		// defaultOffset (2) or defaultTrim (-5) for the height, and draw subtracts the same value
		// again.
		super((short) (b << 4), (short) (b2 << 4), (byte) 8, (byte) (8 + (flipped ? Animated.defaultOffset : Animated.defaultTrim)));
		this.flipped = flipped;
		this.kind = kind;
		this.power = power;
		// Starting at -1 makes the first advance produce tick 0.
		this.tick = -1;
		this.finished = false;
	}

	@Override
	public void draw(final int n, final int n2) {
		this.advance();
		if (this.finished) {
			GameManager.worldMap.destroyEntity(this);
			return;
		}
		this.draw2(n + this.posX + this.width, n2 + this.posY + this.height - (this.flipped ? Animated.defaultOffset : Animated.defaultTrim));
	}

	public void advance() {
		++this.tick;
		this.checkFinished();
	}

	public void checkFinished() {
		if (this.tick >= this.duration) {
			this.finished = true;
		}
	}
}
