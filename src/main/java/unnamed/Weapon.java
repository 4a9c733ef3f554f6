package unnamed;

/**
 * Stats record with an attack base, a kind and level3; its saved state adds four bytes after the
 * parent's.
 */
public class Weapon extends StatsRecord {
    
    public byte level3, kind;
    // Attack base value
    private short attackBase;

    
    public Weapon(byte level2, byte kind) {
        super(level2, kind);
    }

    
    // Reads the record fields starting at index
    public int readFields(byte[] data, int index, boolean deep, boolean noStat) {
        index = super.readFields(data, index, deep, noStat);
        if (deep) {
            // Record data holds a 4-byte little-endian int, while saved state uses a 2-byte
            // big-endian short.
            this.attackBase = (short) GameUtils.readIntLE(data, index);
            index += 4;
            this.kind = data[index++];
            // The flag byte is always there, but only noStat reads it; flag 1 rolls a random level3.
            if (noStat) {
                this.level3 = (data[index] == 1) ? (byte) GameUtils.randomRange(1, 6) : 0;
            }
            index++;
            // Must follow the reads, since computeChecksum uses hp, attackBase and level3.
            this.checksum = computeChecksum();
        } else {
            index += 6;
        }
        return index;
    }
    
    
    // Reads saved state
    public int readFrom(byte[] data, int z) throws Exception {
        z = super.readFrom(data, z);
        // Order must mirror toBytes.
        this.attackBase = GameUtils.readShortBE(data, z);
        z += 2;
        this.kind = data[z++];
        this.level3 = data[z++];
        return z;
    }
    
    
    // Save state
    public byte[] toBytes() {
        byte[] data = super.toBytes();
        byte[] data2 = new byte[4];
        int z = 0;
        GameUtils.writeShortBE(this.attackBase, data2, z);
        z += 2;
        data2[z++] = this.kind;
        data2[z++] = this.level3;
        return this.concat(data, data2);
    }
    
    
    // Attack base plus half again the base stat
    public final short getAttackPower() {
        return (short) ((this.level * 3 >> 1) + this.attackBase);
    }
    
    
    // Hp plus half again the base stat
    public final short getDefensePower() {
        return (short) ((this.level * 3 >> 1) + this.hp);
    }
    
    
    // Attack power, scaled down while the hero's phase is below this record's level
    public final short getAdjustedAttack() {
        short attack = this.getAttackPower();
        // Phase 3 against level 5 keeps 80 percent; a gap of 10 or more gives 0 or less.
        return (short) ((GameManager.hero.phase >= this.level2) ? attack : (attack * (10 - this.level2 + GameManager.hero.phase) / 10));
    }

    
    // Defense power, scaled down while the hero's phase is below this record's level
    public final short getAdjustedDefense() {
        short def = this.getDefensePower();
        return (short) ((GameManager.hero.phase >= this.level2) ? def : (def * (10 - this.level2 + GameManager.hero.phase) / 10));
    }
    
    
    // Override computeChecksum
    public byte computeChecksum() {
        // Java's remainder keeps the sign, so the result runs from -99 to 99.
        return (byte) ((super.computeChecksum() + ((this.hp - this.attackBase) << 1) + this.attackBase + (this.level3 << 1)) % 100);
    }
}
