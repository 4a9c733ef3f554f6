/*
 * Drives an enemy whose animation frames follow a per-type path array that acts as its attack
 * script. The constructor picks the path and how much of it is used, and wrapIndex loops either
 * that prefix or the whole path depending on hit points. findTarget asks isReady whether to keep
 * the current frame's action, or else moves and resets the wait. updateAttack fires shots or
 * bouncing missiles, or vanishes and relocates, for the current frame, timed by waitCount.
 */
package unnamed;

public class Monster extends Actor
{

    public Monster(final short x, final short y, final byte type, final byte slot) {
        super(x, y, type, slot, (byte)1);
        // Half the maximum hit points marks where the full path unlocks.
        this.maxCount = super.maxHitPoints >> 1;
        // path holds frame numbers and pathLength is the prefix used while healthy: type 93 loops
        // frame 2 and type 94 loops frames 2 and 4, and each adds the rest of its path once
        // wounded.
        switch (type) {
            case 93: {
                (this.path = new byte[2])[0] = 2;
                this.path[1] = 4;
                super.pathLength = 1;
                break;
            }
            case 94: {
                (this.path = new byte[4])[0] = 2;
                this.path[1] = 4;
                this.path[2] = 5;
                this.path[3] = 6;
                super.pathLength = 2;
                break;
            }
            case 95: {
                (this.path = new byte[6])[0] = 5;
                this.path[1] = 6;
                this.path[2] = 2;
                this.path[3] = 5;
                this.path[4] = 6;
                this.path[5] = 4;
                super.pathLength = 6;
                // pathLength equals path.length and maxCount is 0, so type 95 always runs its
                // full six-step cycle.
                this.maxCount = 0;
                break;
            }
        }
        super.setFrame(this.path[super.pathIndex]);
    }

    /**
     * While hit points are above maxCount and the monster is visible, only the first pathLength
     * frames loop; at or below that, or while vanished, the whole path loops. E.g. type 94 at 40
     * of 100 HP runs 2, 4, 5, 6.
     */
    public final void wrapIndex() {
        if (super.hitPoints > this.maxCount && !super.vanished) {
            if (super.pathIndex >= super.pathLength) {
                super.pathIndex = 0;
            }
        }
        else if (super.pathIndex >= this.path.length) {
            super.pathIndex = 0;
        }
    }

    public boolean isReady()
    {
        // Tells whether the current frame's action may go on instead of re-aiming.
        switch (this.animFrame)
        {
            case 2:
                // Frame 2 goes on when the hero lines up on a row or column (the product of the
                // distances is zero) and both distances are under 5.
                if (super.heroDistX * super.heroDistY == 0 && super.heroDistX < 5 && super.heroDistY < 5)
                {
                    return true;
                }
                else
                {
                    // Otherwise a unit whose profile team is 95 jumps to path index 5, which is
                    // frame 4 in the type-95 path, and goes on.
                    if (super.profile.team == 95)
                    {
                        super.pathIndex = 5;
                        super.setFrame(this.path[super.pathIndex]);
                        return true;
                    }
                    break;
                }
            case 4:
            case 5:
                // Next to the hero, frames 4 and 5 go on only when the roll from the 1–10 range is
                // below 6; farther away they always go on.
                if (super.heroDistX <= 1 && super.heroDistY <= 1)
                {
                    if (GameUtils.randomRange(1, 10) < 6)
                        return true;
                    break;
                }
                else
                {
                    return true;
                }
            case 6:
                return true;
        }

        return false;
    }

    public void updateAttack() {
        switch (this.animFrame) {
            case 2: {
                // Fires once per attack, on waitCount 1, with b running from 1 to 4.
                if (super.waitCount == 1) {
                    for (byte b = 1; b <= 4; ++b) {
                        super.shoot((byte)3, (byte)0, b, 5);
                    }
                    return;
                }
                return;
            }
            case 4: {
                // Every even waitCount drops a missile pair on the hero's current tile.
                if (super.waitCount % 2 == 0) {
                    this.addMissiles(GameManager.hero.tileX, GameManager.hero.tileY, (byte)0, (byte)0);
                    return;
                }
                return;
            }
            case 5: {
                // From the 8th wait on, the monster hides, is stunned and jumps to a new tile;
                // frame 6 brings it back.
                if (super.waitCount >= 8) {
                    super.vanished = true;
                    super.stunned = true;
                    this.relocate();
                    return;
                }
                return;
            }
            case 6: {
                super.vanished = false;
                super.stunned = false;
                return;
            }
        }
    }

    public void findTarget() {
        // Frame 6 ends the cycle, so a cooldown starts instead of a new move.
        if (this.animFrame == 6) {
            super.startCooldown();
            return;
        }
        // isReady is consulted only when no cooldown is left; if it agrees, the monster keeps its
        // current action.
        if (super.cooldown < 1 && this.isReady()) {
            return;
        }
        // Close to the hero it turns around, otherwise it steers toward the hero; either way state
        // 2 starts with waitCount reset to 0.
        if (super.heroDistX <= 3 && super.heroDistY <= 3) {
            super.turnAround();
        }
        else {
            super.steerToward(GameManager.hero, (byte)10);
        }
        super.setState((byte)2);
        super.waitCount = 0;
    }

    /**
     * Draws tiles within three of the current one until the map reports one free, then moves
     * there; tiles are 16 pixels, so tile 5 becomes 80.
     */
    public void relocate() {
        byte x;
        byte y;
        do {
            x = (byte)(GameUtils.randomRange(-3, 3) + super.tileX);
            y = (byte)(GameUtils.randomRange(-3, 3) + super.tileY);
        } while (!GameManager.worldMap.isFree(x, y));
        super.setPosition((short)(x << 4), (short)(y << 4));
    }

    public void addMissiles(final byte x, final byte y, final byte offset, final byte shotDir) {
        // Targets on the outer ring of the map are ignored.
        if (x < 1 || y < 1 || x >= Level.MAP_W - 1 || y >= Level.MAP_H - 1) {
            return;
        }
        // Two shots land on the same offset tile, differing in their fifth argument (4 or 5) and
        // their final flag.
        GameManager.worldMap.insertEntity(new BouncingShot(this, shotDir, (byte)(x + Tables.offsetsX[offset]), (byte)(y + Tables.offsetsY[offset]), (byte)4, (byte)0, false));
        GameManager.worldMap.insertEntity(new BouncingShot(this, shotDir, (byte)(x + Tables.offsetsX[offset]), (byte)(y + Tables.offsetsY[offset]), (byte)5, (byte)0, true));
    }
}
