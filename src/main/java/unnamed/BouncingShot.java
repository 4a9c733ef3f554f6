/*
 * An animated shot that hits a Hero2 on its own tile once, at a tick set per kind, and can then
 * spawn a copy one tile further along offset index power. Each copy carries one bounce fewer, so a
 * chain stops at a blocked tile, at the map edge or when the count reaches zero. The shot finishes
 * when its tick reaches the kind's frame delay.
 */
package unnamed;

public class BouncingShot extends Animated {
    public static final byte[] FRAME_COUNTS = new byte[]{4, 4, 9, 7, 8, 9, 17, 18, 8, 14};
    public static final byte[] FRAME_DELAYS = new byte[]{5, 6, 3, 6, 9, 9, 13, 22, 3, 7};
    public static final byte[] HIT_TICKS = new byte[]{1, 1, 1, 1, -1, 3, -1, -1, -1, 3};
    public Creature owner;
    private byte bouncesLeft;
    public byte colorIndex = 0;

    public BouncingShot(Creature owner, byte direction, byte x, byte y, byte kind, byte bounces, boolean spawned) {
        // The shot starts one tile past (x, y) in the given direction, not on (x, y) itself.
        super(kind, direction, (byte) (x + Tables.offsetsX[direction]), (byte) (y + Tables.offsetsY[direction]), spawned);
        this.owner = owner;
        this.bouncesLeft = bounces;
        this.duration = (short) FRAME_DELAYS[this.kind];
        // Kinds 8 and 9 always draw with color 0; other kinds take the owner's profile slot.
        this.colorIndex = this.owner.profile.slot;
        if (this.kind >= 8) {
            this.colorIndex = 0;
        }
    }

    public void checkFinished() {
        // Hits and spreads exactly once, at the tick given by HIT_TICKS, one tick earlier
        // when power is 1.
        if (this.tick == HIT_TICKS[this.kind] + (this.power == 1 ? -1 : 0)) {
            Entity target = GameManager.worldMap.occupancy[this.tileY][this.tileX];
            if (target != null && target instanceof Hero2) {
                ((Hero2) target).takeHit(this.owner, this.owner.attackDamage, this.power);
            }

            byte nextX = (byte) (this.tileX + Tables.offsetsX[this.power]);
            byte nextY = (byte) (this.tileY + Tables.offsetsY[this.power]);
            // The bounds check comes before isBlocked, so the map is never queried off its edges.
            if (this.bouncesLeft > 0 && nextX >= 0 && nextX < Level.MAP_W && nextY >= 0 && nextY < Level.MAP_H) {
                if (GameManager.worldMap.isBlocked((int) nextX, (int) nextY)) {
                    this.bouncesLeft = 0;
                } else {
                    --this.bouncesLeft;
                    // The copy gets the already decremented count. With bounces 3, the shots spawn
                    // with 2, 1 and 0, so three extra shots follow at most.
                    GameManager.worldMap.insertEntity(new BouncingShot(this.owner, this.power, this.tileX, this.tileY, this.kind, this.bouncesLeft, true));
                }
            }
        }

        // For example, kind 5 hits at tick 3 and finishes at tick 9.
        if (this.tick == FRAME_DELAYS[this.kind]) {
            this.finished = true;
        }

    }

    public void draw2(int x, int y) {
        // The frame index wraps on the kind's frame delay.
        GameCanvas.drawFrame(this.colorIndex, FRAME_COUNTS[this.kind], (byte) (this.tick % FRAME_DELAYS[this.kind]), (byte) 1, x, y);
    }
}
