/*
 * Holds the stats of one unit type, plus the shared table all indexed by slot. load parses one
 * binary record into a new instance, passes its frame data to GameAssets, applies the bonus-tier
 * scaling and stores the result in all[slot], replacing any earlier entry.
 */
package unnamed;

public class UnitStats
{


    public static UnitStats[] all;
    public byte type, team, rarity, rank, flags;
    public byte level;
    public short attack, defense;
    public short power;
    public byte cost;
    public short gold;
    public byte hpMax, mpMax;
    public short exp;
    public short speed;
    public short luck;
    public boolean canEquip;
    public boolean canHeal;
    public boolean canCapture;
    public byte[] extraData;
    public byte group;
    public byte tier;
    public byte[] skills;
    // index into all[]
    public byte slot;


    /**
     * The first four bytes are skipped. Then come a skill count with its skills, single-byte and
     * little-endian 16-bit stat fields, and three flag bytes that are true only when equal to 1.
     * Ten frame bytes, an extra-data count with five bytes per entry, and group and tier follow.
     * all must already be long enough for slot.
     */
    public static final void load(final byte[] array, byte slot, final byte team) {
        int n = 4;
        final UnitStats stats = new UnitStats();
        stats.team = team;
        stats.slot = slot;
        final byte b = array[n++];
        stats.skills = new byte[b];
        System.arraycopy(array, n, stats.skills, 0, b);
        n += b;
        stats.type = array[n++];
        stats.rarity = array[n++];
        stats.rank = array[n++];
        stats.flags = array[n++];
        stats.level = array[n++];
        stats.attack = GameUtils.readShortLE(array, n);
        n += 2;
        stats.defense = GameUtils.readShortLE(array, n);
        n += 2;
        stats.power = (short)array[n++];
        stats.cost = array[n++];
        stats.gold = GameUtils.readShortLE(array, n);
        n += 2;
        stats.hpMax = array[n++];
        stats.mpMax = array[n++];
        stats.exp = GameUtils.readShortLE(array, n);
        n += 2;
        stats.speed = (short)array[n++];
        stats.luck = GameUtils.readShortLE(array, n);
        n += 2;
        stats.canEquip = array[n++] == 1;
        stats.canHeal = array[n++] == 1;
        stats.canCapture = array[n++] == 1;
        GameAssets.instance.loadEnemyFrames(array, n, stats.type, stats.rank, slot, team);
        // The ten frame bytes are stepped over here whatever loadEnemyFrames reads.
        n += 10;
        final byte b2 = array[n++];
        if (b2 > 0) {
            final int n2 = 5 * b2;
            System.arraycopy(array, n, stats.extraData = new byte[n2], 0, n2);
            n += n2;
        }
        stats.group = array[n++];
        stats.tier = array[n++];
        stats.applyLevelScaling();
        UnitStats.all[slot] = stats;
    }

    /**
     * Does nothing unless bonusTier is at least 1; tier 1 uses n=1 and higher tiers n=2. The old
     * level is kept because each stat is rescaled by the ratio of new to old level. E.g. tier 1
     * turns level 10 into 44, so attack 30 becomes (20×3×44/10)>>1 = 132 and speed 5 becomes
     * 6×44/10 = 26.
     */
    public final void applyLevelScaling() {
        if (GameManager.bonusTier < 1) {
            return;
        }
        final int n = (GameManager.bonusTier > 1) ? 2 : 1;
        final byte level = this.level;
        // The new level is 20 + 20n plus two fifths of the old level, capped at 99.
        this.level = (byte)(20 + n * 20 + 2 * this.level / 5);
        if (this.level > 99) {
            this.level = 99;
        }
        this.attack = (short)((this.attack - 10) * (2 + n) * this.level / level >> 1);
        this.power = (short)((this.power - 4) * this.level * (2 + n) / level >> 1);
        this.defense = (short)((this.defense - 4) * this.level * (2 + n) / level >> 1);
        this.speed = (short)((this.speed + 1) * this.level / level);
        this.luck = (short)((this.luck + 1) * this.level / level);
    }
}
