/*
 * Extends the equipment record with two short stats and two int stats. When bNot is set,
 * readFields rolls each stat from a min/max pair in a template buffer; otherwise it skips those 20
 * bytes. It then recomputes the checksum in combat mode. toBytes and readFrom write and read the
 * four stats big-endian after the Equipment bytes, so the two must keep the same field order.
 */
package unnamed;

public class Charm extends Equipment {
    public short shortStat;
    public short weightedShortStat;
    public int intStat;
    public int secondIntStat;

    public Charm(byte a, byte b) {
        super(a, b);
    }

    public int readFields(byte[] bytes, int offset, boolean isCombat, boolean bNot) {
        offset = super.readFields(bytes, offset, isCombat, bNot);
        if (bNot) {
            // Four bytes hold min/max pairs for the two short stats: entries 0 and 1 for
            // shortStat, entries 2 and 3 for weightedShortStat.
            byte[] shortRanges = new byte[4];
            System.arraycopy(bytes, offset, shortRanges, 0, shortRanges.length);
            offset += shortRanges.length;
            int[] intRanges = new int[4];
            int index = 0;
            while (index < 4) {
                // The template stores these four ints little-endian, unlike the big-endian layout
                // that toBytes and readFrom use.
                intRanges[index] = GameUtils.readIntLE(bytes, offset);
                index++;
                offset += 4;
            }
            // The (byte) cast keeps only the low eight bits before widening, so a roll of 200
            // becomes -56.
            this.shortStat = (short) (byte) GameUtils.randomRange(shortRanges[0], shortRanges[1]);
            this.weightedShortStat = (short) (byte) GameUtils.randomRange(shortRanges[2], shortRanges[3]);
            this.intStat = GameUtils.randomRange(intRanges[0], intRanges[1]);
            this.secondIntStat = GameUtils.randomRange(intRanges[2], intRanges[3]);
        } else {
            // Skips the 4 short-range bytes and the 16 bytes of int ranges without rolling
            // anything.
            offset += 20;
        }
        // The checksum is taken only after every stat is set, because this class's computeChecksum
        // includes them.
        if (isCombat) {
            this.checksum = computeChecksum();
        }
        return offset;
    }

    public byte[] toBytes() {
        byte[] result = super.toBytes();
        // Twelve bytes hold two shorts and then two ints, big-endian, in the same order readFrom
        // reads them.
        byte[] realResult = new byte[12];
        int i = 0;
        GameUtils.writeShortBE(this.shortStat, realResult, i);
        i += 2;
        GameUtils.writeShortBE(this.weightedShortStat, realResult, i);
        i += 2;
        GameUtils.writeIntBE(this.intStat, realResult, i);
        i += 4;
        GameUtils.writeIntBE(this.secondIntStat, realResult, i);
        return concat(result, realResult);
    }

    public int readFrom(byte[] bytes, int offset) throws Exception {
        offset = super.readFrom(bytes, offset);
        this.shortStat = GameUtils.readShortBE(bytes, offset);
        offset += 2;
        this.weightedShortStat = GameUtils.readShortBE(bytes, offset);
        offset += 2;
        this.intStat = GameUtils.readIntBE(bytes, offset);
        offset += 4;
        this.secondIntStat = GameUtils.readIntBE(bytes, offset);
        // Adds the 4 bytes of secondIntStat so the caller gets the offset just past this record.
        return offset + 4;
    }

    public byte computeChecksum() {
        // Example: super 10, shortStat 3, weightedShortStat 5, intStat 100 and secondIntStat 7 sum
        // to 10+6+20+100+7=143, stored as 43. A negative sum keeps its sign under Java's %.
        return (byte) (((((super.computeChecksum() + (this.shortStat << 1)) + (this.weightedShortStat << 2)) + this.intStat) + this.secondIntStat) % 100);
    }
}
