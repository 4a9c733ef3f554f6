/*
 * Item that also carries a level, a grade and three stat id and value pairs, read after the base
 * fields.
 */
package unnamed;

public class StatItem extends Item {

    public byte level;
    public byte grade;
    public byte[] statIds = new byte[3];

    public byte[] statValues = new byte[3];

    public StatItem(int tileType, int itemIndex) {
        super(tileType, itemIndex);
    }

    /**
     * Reads 8 bytes after the base fields (level, grade, then id and value three times) and
     * returns the offset just past them.
     */
    public int readFields(byte[] src, int position, boolean skipFlag, boolean skipList) {
        int i = super.readFields(src, position, skipFlag, skipList);

        level = src[i++];
        grade = src[i++];

        for (int j = 0; j < 3; j++) {
            statIds[j] = src[i++];
            statValues[j] = src[i++];
        }

        return i;
    }

}
