/*
 * An enemy actor whose id picks a path of animation frames. isReady checks, for the current frame,
 * whether the hero is within that attack's reach. updateAttack applies the attack's effect on
 * specific waitCount ticks. findTarget calls isReady and, while cooldown remains or the attack
 * isn't ready, steers toward the hero and resets waitCount. Frame 8 is a sleep frame in which hit
 * points recover.
 */
package unnamed;

public class Enemy extends Actor {
	public Enemy(short x, short y, byte id, byte slot) {
		super(x, y, id, slot, (byte) 1);
		// maxCount is 60% of max hit points, for example 250 gives 150; id 90 overrides it with 0.
		maxCount = (maxHitPoints * 3) / 5;
		switch (id) {
		case 89:
			// Each path entry is a frame number; ids 91 and 92 get identical paths, while 89 has
			// no frame 7 and a pathLength of 3.
			path = new byte[7];
			path[0] = 2;
			path[1] = 4;
			path[2] = 6;
			path[3] = 5;
			path[4] = 8;
			path[5] = 8;
			path[6] = 8;
			pathLength = 3;
			break;
		case 90:
			path = new byte[2];
			path[0] = 2;
			path[1] = 5;
			maxCount = 0;
			pathLength = 2;
			break;
		case 91:
			path = new byte[8];
			path[0] = 2;
			path[1] = 4;
			path[2] = 6;
			path[3] = 7;
			path[4] = 5;
			path[5] = 8;
			path[6] = 8;
			path[7] = 8;
			pathLength = 4;
			break;
		case 92:
			path = new byte[8];
			path[0] = 2;
			path[1] = 4;
			path[2] = 6;
			path[3] = 7;
			path[4] = 5;
			path[5] = 8;
			path[6] = 8;
			path[7] = 8;
			pathLength = 4;
			break;
		default:
			break;
		}
		setFrame(path[pathIndex]);
	}

	/**
	 * Decides per animation frame whether the enemy may act. Frames 2 and 4 need one of
	 * heroDistX and heroDistY to be zero and neither to exceed 1.
	 */
	public boolean isReady() {
		switch (animFrame) {
			case 2:
			case 4:
				if ((heroDistX * heroDistY) == 0 && heroDistX <= 1 && heroDistY <= 1)
					return true;
				break;
			// The sum of distances must be under 3, so (1,1) or (2,0) qualify but (2,1) does not.
			case 5:
				if ((heroDistX + heroDistY) < 3)
					return true;
				break;
			// Only the axis that matches the facing is tested: directions 1 and 2 check heroDistX,
			// and directions 3 and 4 check heroDistY.
			case 6:
			case 7:
				if (heroDistX <= 1 && (direction == 1 || direction == 2))
					return true;
				if (heroDistY <= 1 && (direction == 3 || direction == 4))
					return true;
				break;
			case 8:
				// A hit wakes the sleeper: pathIndex becomes 1 when heroDistX is at most 1,
				// otherwise 2, and that frame is loaded while this call reports not ready.
				if (attacked) {
					pathIndex = (byte) (heroDistX <= 1 ? 1 : 2);
					setFrame(path[pathIndex]);
				} else {
					return true;
				}
				return false;
			default:
				break;
		}
		// attacked is reset after every failed check; frame 8 returns before reaching here.
		attacked = false;
		return false;
	}

	public void findTarget() {
		if (cooldown < 1 && isReady()) {

		} else {
			steerToward(GameManager.hero, (byte) 7);
			setState((byte) 2);
			waitCount = 0;
		}
	}

	public void updateAttack() {
		// The hit strength comes from profile.defense.
		short damage = profile.defense;

		switch (animFrame) {
			case 2:
				// Damage lands only on the listed odd frames, so each attack hits a fixed number
				// of times per animation.
				if (waitCount == 1 || waitCount == 3 || waitCount == 5) {
					if ((heroDistX * heroDistY) == 0 && heroDistX <= 1 && heroDistY <= 1) {
						GameManager.hero.takeHit(this, damage, direction);
					}
				}
				break;
			case 4:
				if (waitCount == 1 || waitCount == 3 || waitCount == 5 || waitCount == 7) {
					if ((heroDistX * heroDistY) == 0 && heroDistX <= 1 && heroDistY <= 1) {
						GameManager.hero.takeHit(this, damage, direction);
					}
				}
				break;
			case 5:
				// On tick 4 the hero is pushed 16 in this enemy's direction before taking the hit.
				if (waitCount == 4 && (heroDistX + heroDistY) < 3) {
					GameManager.hero.moveBy(direction, (byte) 16);
					GameManager.hero.takeHit(this, damage, direction);
				}
				break;
			case 6:// shoot
				// The three shots on ticks 1, 3 and 5 sweep from the clockwise diagonal, to
				// straight ahead, to the counter-clockwise diagonal.
				if (waitCount == 1)
					shoot((byte) 2, Tables.diagonalClockwise[direction], direction, 5);
				else if (waitCount == 3)
					shoot((byte) 2, (byte) 0, direction, 5);
				else if (waitCount == 5)
					shoot((byte) 2, Tables.diagonalCounterClockwise[direction], direction, 5);
				break;
			case 7:// breath
				// On tick 3 the breath fires one projectile plus two shots angled to either side.
				if (waitCount == 3) {
					fireProjectile((byte) 2, (byte) 5);
					shoot((byte) 2, direction, Tables.diagonalClockwise[direction], 5);
					shoot((byte) 2, direction, Tables.diagonalCounterClockwise[direction], 5);
				}
				break;
			case 8:// sleep
				if (state > 0) {
					// Recovery is 1% of max hit points, or 2 when that rounds to zero: max 150
					// heals 1, max 80 heals 2. The result is capped at the maximum.
					int recoveryInc = maxHitPoints / 100;
					hitPoints += recoveryInc > 0 ? recoveryInc : 2;
					if (hitPoints > maxHitPoints)
						hitPoints = maxHitPoints;
				}
				break;
			default:
				break;
		}
	}// void updateAttack
}
