package unnamed;

/**
 * Tower beside the TowerBoss boss (Level.spawnEntity types 98-101). x and y are tiles; slot is the
 * enemy slot of its profile and drawLayer the number of columns it holds. Slot 1 is the boss's
 * topTower and slot 2 its bottomTower: while both stand the boss stays stunned, and the boss
 * spawns a dead one again (TowerBoss.tickTimers). The tower never walks: it turns to the hero and
 * shoots along the row or column the hero stands on. It dies through states 6 and 7 like any
 * creature, and Level.update then drops it.
 */
public class BattleUnit extends Actor {
    // Same shot as Enemy's ranged attacks: kind 2 carried on by 5 more tiles, so it reaches the
    // first 6 tiles ahead.
    public static final byte SHOT_KIND = 2;
    public static final byte SHOT_BOUNCES = 5;

    public BattleUnit(short x, short y, byte type, byte slot, byte drawLayer) {
        super(x, y, type, slot, drawLayer);
        // A spawn replaces the dead tower TowerBoss still holds.
        if (slot == 1) {
            TowerBoss.topTower = this;
        } else if (slot == 2) {
            TowerBoss.bottomTower = this;
        }
        // A single path entry, enemy animation 2 (attack). maxCount 0 keeps wrapIndex on it.
        this.path = new byte[] {2};
        this.pathLength = 1;
        this.maxCount = 0;
        setFrame(this.path[this.pathIndex]);
    }

    /**
     * Ready when the hero is on the tower's column or row within reach of a shot; Actor.tryAttack
     * has just turned the tower to the hero.
     */
    public boolean isReady() {
        return (this.heroDistX == 0 && this.heroDistY <= SHOT_BOUNCES + 1)
                || (this.heroDistY == 0 && this.heroDistX <= SHOT_BOUNCES + 1);
    }

    /**
     * Instead of walking toward the hero, only turns to it.
     */
    public void findTarget() {
        faceTarget();
    }

    /**
     * Fires on the last frame of the attack animation, as ranged creatures do.
     */
    public void updateAttack() {
        if (this.waitCount == this.frameDelay - 1) {
            shoot(SHOT_KIND, this.startDir, this.startDir, SHOT_BOUNCES);
        }
    }
}
