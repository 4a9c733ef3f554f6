/*
 * Adds three header bytes, a checksum, a marker and five stat slots to Item. readFields consumes
 * 14 template bytes after Item's. In combat mode with bNot it reads the header and rolls the slots
 * from five min/max pairs; otherwise it skips the bytes it does not use. toBytes writes a fixed
 * 10-byte tail and readFrom reads the same tail back, so both must keep one order. computeChecksum
 * mixes the slots, modifier and a digit of uid.
 */
package unnamed;

public class Equipment extends Item {
    public byte firstByte;
    public byte secondByte;
    public byte requiredLevel;
    public byte modifier;
    public byte checksum;
    public byte marker;
    public byte[] stats = new byte[5];

    public Equipment(byte a, byte b) {
        super(a, b);
        // marker starts at -1 until readFrom replaces it with a stored byte.
        this.marker = -1;
    }

    public int readFields(byte[] bytes, int offset, boolean isCombat, boolean bNot) {
        offset = super.readFields(bytes, offset, isCombat, bNot);
        if (isCombat) {
            this.firstByte = bytes[offset];
            offset++;
            this.secondByte = bytes[offset];
            offset++;
            this.requiredLevel = bytes[offset];
            offset++;
            if (bNot) {
                int n;
                // For type codes 11 and 12 the count byte is read, but the loop below fills all
                // five slots anyway. Other types roll how many slots to fill, between 0 and that
                // byte.
                if (this.typeCode == 11 || this.typeCode == 12) {
                    n = bytes[offset];
                    offset++;
                } else {
                    n = GameUtils.randomRange(0, bytes[offset]);
                    offset++;
                }
                // Five min/max pairs, where slot i uses ranges[2*i] and ranges[2*i+1].
                byte[] ranges = new byte[10];
                System.arraycopy(bytes, offset, ranges, 0, 10);
                offset += 10;
                if (this.typeCode == 11 || this.typeCode == 12) {
                    for (int slotIndex = 0; slotIndex < 5; slotIndex++) {
                        this.stats[slotIndex] = (byte) GameUtils.randomRange(ranges[slotIndex * 2], ranges[(slotIndex * 2) + 1]);
                    }
                } else if (n > 0) {
                    for (int rollIndex = 0; rollIndex < n; rollIndex++) {
                        // look for an empty slot with a non-empty range, giving up after ten attempts
                        int attempts = 0;
                        int slot;
                        do {
                            slot = GameUtils.randomRange(0, 4);
                        } while (++attempts <= 10 && (this.stats[slot] != 0 || ranges[slot * 2] == 0 && ranges[(slot * 2) + 1] == 0));
                        this.stats[slot] = (byte) GameUtils.randomRange(ranges[slot * 2], ranges[(slot * 2) + 1]);
                    }
                }
            } else {
                // Skips the count byte and the ten range bytes.
                offset += 11;
            }
        } else {
            // Skips the three header bytes plus the eleven roll bytes.
            offset += 14;
        }
        return offset;
    }

    public byte[] toBytes() {
        byte[] result = super.toBytes();
        // modifier is not part of this layout; only these ten bytes follow the Item bytes.
        byte[] realResult = new byte[10];
        int offset = 0;
        realResult[offset] = this.firstByte;
        offset++;
        realResult[offset] = this.secondByte;
        offset++;
        realResult[offset] = this.requiredLevel;
        offset++;
        realResult[offset] = this.checksum;
        offset++;
        realResult[offset] = this.marker;
        offset++;
        System.arraycopy(this.stats, 0, realResult, offset, 5);
        return concat(result, realResult);
    }

    public int readFrom(byte[] bytes, int offset) throws Exception {
        offset = super.readFrom(bytes, offset);
        this.firstByte = bytes[offset];
        offset++;
        this.secondByte = bytes[offset];
        offset++;
        this.requiredLevel = bytes[offset];
        offset++;
        this.checksum = bytes[offset];
        offset++;
        this.marker = bytes[offset];
        offset++;
        // A fresh array replaces stats, so the result does not share storage with bytes.
        this.stats = new byte[5];
        System.arraycopy(bytes, offset, this.stats, 0, this.stats.length);
        return offset + this.stats.length;
    }

    public byte computeChecksum() {
        // Slot weights are 2, 4, 4, 2 and 2, and modifier counts four times. Example: all stats 1,
        // modifier 0 and uid 12345 give 2+4+4+2+2+0+2=16.
        return (byte) ((((((((this.stats[0] << 1) + (this.stats[1] << 2)) + (this.stats[2] << 2)) + (this.stats[3] << 1)) + (this.stats[4] << 1)) + (this.modifier << 2)) + digitAt(this.uid, 1000)) % 100);
    }

    private final int digitAt(int i, int i2) {
        // Returns the decimal digit selected by i2; for example, i=12345 and i2=1000 give 12 % 10
        // = 2. A negative i yields a negative digit.
        return (i / i2) % 10;
    }
}
