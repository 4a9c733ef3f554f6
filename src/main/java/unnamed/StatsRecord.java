package unnamed;

public class StatsRecord extends Equipment {
	public byte level2;
	public byte rank;
	public short attack;
	public byte defense;
	public byte speed;
	public byte luck;
	public short hp;
	public byte level;
	public byte durability;

	public StatsRecord(final byte b, final byte b2) {
		super(b, b2);
	}

	@Override
	public int readFields(final byte[] array, int offset, final boolean b, final boolean b2) {
		offset = super.readFields(array, offset, b, b2);
		return readFields(array, offset, true);
	}

	/**
	 * When b is true, attack and hp are 4-byte little-endian, luck is read, level is forced to 0
	 * and durability starts at defense. When b is false, they are 2-byte big-endian, level and
	 * durability are read and luck is skipped. The false layout matches toBytes.
	 */
	private int readFields(final byte[] array, int offset, final boolean b) {
		this.level2 = array[offset++];
		this.rank = array[offset++];
		this.attack = (b ? ((short) GameUtils.readIntLE(array, offset)) : ((short) GameUtils.readShortBE(array, offset)));
		offset += (b ? 4 : 2);
		this.level = (b ? 0 : array[offset++]);
		this.defense = array[offset++];
		this.durability = (b ? this.defense : array[offset++]);
		this.speed = array[offset++];
		if (b) {
			this.luck = array[offset++];
		}
		this.hp = (b ? ((short) GameUtils.readIntLE(array, offset)) : ((short) GameUtils.readShortBE(array, offset)));
		offset += (b ? 4 : 2);
		if (b) {
			// Derived from speed and hp, so this must stay after both are read.
			this.checksum = computeChecksum();
		}
		return offset;
	}

	@Override
	public int readFrom(final byte[] array, int offset) throws Exception {
		offset = super.readFrom(array, offset);
		return readFields(array, offset, false);
	}

	@Override
	public byte[] toBytes() {
		final byte[] toBytes = super.toBytes();
		// 10 bytes: level2, rank, attack (2), level, defense, durability, speed, hp (2). Luck is
		// never written.
		final byte[] array = new byte[10];
		int n = 0;
		array[n++] = this.level2;
		array[n++] = this.rank;
		GameUtils.writeShortBE(this.attack, array, n);
		n += 2;
		array[n++] = this.level;
		array[n++] = this.defense;
		array[n++] = this.durability;
		array[n++] = this.speed;
		GameUtils.writeShortBE(this.hp, array, n);
		return concat(toBytes, array);
	}

	public final int getTotalSize() {
		// For example, hp 100 and level 7 give 100 + (21 >> 1) = 110.
		return this.hp + (this.level * 3 >> 1);
	}

	@Override
	public byte computeChecksum() {
		// % keeps the sign, so the result lies in -99..99 and fits a byte.
		return (byte) ((super.computeChecksum() + (this.speed << 3) + this.hp) % 100);
	}
}
