/*
 * A timed map effect that strikes creatures on a repeating frame schedule and can spawn copies of
 * itself. On each tick, checkFinished hits either its own tile or five tiles from the Tables
 * offsets whenever the tick lands on the kind's frame offset. It then applies kind-specific shake
 * or child spawning and ends the effect at duration. Children made through spawnAt inherit school,
 * owner and power, and use the random start delay.
 */
package unnamed;

public class Skill extends Animated {
	public static final byte[] frameTicks;
	public static final byte[] baseDurations;
	public static final byte[] frameOffsets;
	public byte school;
	public byte variant;
	public int owner;
	public byte element;

	static {
		// Per kind: frameTicks is the cycle length, frameOffsets is the tick in each cycle where a
		// hit lands, and baseDurations is the base duration.
		frameTicks = new byte[] { 9, 6, 9, 13, 3, 16, 6, 14, 7 };
		baseDurations = new byte[] { 40, 40, 9, 13, 3, 16, 6, 14, 7 };
		frameOffsets = new byte[] { 1, 2, 3, 1, 2, 1, 1, 1, 1 };
	}

	public Skill(final byte kind, final byte school, final int owner, final byte x, final byte y, final byte power, final int scale) {
		super(kind, power, x, y, true);
		this.school = 0;
		this.variant = 0;
		this.owner = 0;
		this.element = 0;
		this.school = school;
		this.variant = 0;
		this.owner = owner;
		// The base duration is multiplied by a scale of 0 or more. A negative scale keeps the base
		// duration and delays the start by a random offset from randomRange(0, 4).
		super.duration = Skill.baseDurations[kind];
		// element is read from Tables.levelTable, indexed by the hero's current item type id for
		// this school.
		this.element = Tables.levelTable[GameManager.hero.currentItem.typeIds[this.school]];
		if (scale < 0) {
			this.tick -= (short) GameUtils.randomRange(0, 4);
		} else {
			super.duration *= scale;
		}
	}

	public Skill(final byte kind, final byte school, final byte variant, final int owner, final byte x, final byte y, final byte power) {
		// Passes -1 as the scale, so these effects get the random start delay.
		this(kind, school, owner, x, y, power, -1);
		this.variant = variant;
	}

	@Override
	public void checkFinished() {
		// A negative tick is the random start delay, so nothing hits until it reaches 0.
		if (this.tick < 0) {
			return;
		}
		// For example, kind 0 has a cycle of 9 and an offset of 1, so with duration 40 hits land
		// at ticks 1, 10, 19, 28 and 37.
		if (this.tick % Skill.frameTicks[this.kind] == Skill.frameOffsets[this.kind]) {
			switch (this.kind) {
				case 4:
				case 6:
				case 8: {
					for (byte b = 0; b <= 4; ++b) {
						this.hitTarget(this.tileX + Tables.offsetsX[b], this.tileY + Tables.offsetsY[b], this.element);
					}
					break;
				}
				default: {
					this.hitTarget(this.tileX, this.tileY, this.element);
					break;
				}
			}
			SoundManager.playSfx((byte) 3);
		}
		if (this.kind == 2) {
			GameManager.worldMap.setShakeX(5, this.tick);
		} else if (this.kind == 3) {
			this.applyFrameHits((byte) 4);
		} else if (this.kind == 5) {
			this.applyFrameHits((byte) 6);
		} else if (this.kind == 7) {
			this.applyFrameHits((byte) 8);
		}
		if (this.tick >= this.duration) {
			this.finished = true;
			// These kinds show an overlay through updateHud, so ending them hides it.
			if (this.kind == 3 || this.kind == 5 || this.kind == 7) {
				Level.hideOverlay();
			}
		}
	}

	public void hitTarget(final int n, final int n2, final byte b) {
		if (!GameManager.worldMap.isInBounds(n, n2)) {
			return;
		}
		final Entity entity = GameManager.worldMap.occupancy[n2][n];
		if (entity != null && entity instanceof Creature) {
			((Creature) entity).resolveRangedHit(this.owner, this.power, b);
		}
	}

	@Override
	public void draw2(final int n, final int n2) {
		// Nothing is drawn during the start delay. After that, the sprite frame is tick modulo the
		// kind's cycle length.
		if (this.tick < 0) {
			return;
		}
		GameCanvas.drawSprite(this.school, this.variant, (byte) (this.tick % Skill.frameTicks[this.kind]), n, n2);
	}

	// spawns child effects at fixed tile offsets on successive frames
	public void applyFrameHits(final byte b) {
		// n is the position within duration. Children spawn at 5 to 10 and the overlay hides at
		// 12, which is reached only if duration exceeds 12.
		final int n = this.tick % this.duration;
		switch (n) {
			case 5: {
				this.spawnChild(b, -2, 0);
				this.spawnChild(b, 1, -1);
				this.spawnChild(b, 4, -4);
				SoundManager.playSfx((byte) 3);
				break;
			}
			case 6: {
				this.spawnChild(b, -4, -1);
				this.spawnChild(b, 2, 2);
				this.spawnChild(b, 3, 0);
				break;
			}
			case 7: {
				this.spawnChild(b, -3, 2);
				this.spawnChild(b, -1, -2);
				break;
			}
			case 8: {
				this.spawnChild(b, 0, 1);
				this.spawnChild(b, 2, -3);
				this.spawnChild(b, 4, 2);
				break;
			}
			case 9: {
				this.spawnChild(b, -3, -3);
				this.spawnChild(b, -2, 4);
				this.spawnChild(b, 1, 4);
				break;
			}
			case 10: {
				this.spawnChild(b, -4, 1);
				this.spawnChild(b, -1, 3);
				this.spawnChild(b, 0, -4);
				break;
			}
			case 12: {
				Level.hideOverlay();
				break;
			}
			default: {
				break;
			}
		}
		// The map shakes vertically during positions 5 to 11, with strength 5 for kind 7 and 2 for
		// the other kinds.
		if (n > 4 && n < 12) {
			GameManager.worldMap.setShakeY((this.kind == 7) ? 5 : 2, n);
		}
		this.updateHud();
	}

	public void updateHud() {
		final int n = this.tick % this.duration;
		switch (this.kind) {
			case 3: {
				// Kind 3 shows overlay 0 before position 12 and overlay 1 from then on.
				Level.showOverlay((n < 12) ? 0 : 1);
				break;
			}
			case 5: {
				Level.showOverlay((n == 5) ? 1 : 0);
				break;
			}
			case 7: {
				// Kind 7 shows overlay 1 at position 13 and overlay 0 from position 2 on, and
				// leaves positions 0 and 1 unchanged.
				if (n == 13) {
					Level.showOverlay(1);
					break;
				}
				if (n > 1) {
					Level.showOverlay(0);
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	public void spawnChild(final byte b, final int n, final int n2) {
		this.spawnAt(b, n, n2, (byte) 1);
	}

	public void spawnAt(final byte b, final int n, final int n2, final byte b2) {
		final int n3 = this.tileX + n;
		final int n4 = this.tileY + n2;
		// Only negative tiles are skipped here; this method checks no upper bound.
		if (n3 < 0 || n4 < 0) {
			return;
		}
		GameManager.worldMap.insertEntity(new Skill(b, this.school, b2, this.owner, (byte) n3, (byte) n4, this.power));
	}
}
