/*
 * Turns a resource read through GameAssets into byte records held in memory and serves them by
 * index, singly or in groups of two to six. The constructor makes two passes: one counts line
 * feeds to size the array, the second copies each span between them. Every group getter goes
 * through getRecord, so a bad index yields an empty array in that position, not an exception.
 */
package unnamed;

/**
 * A text table resource: records separated by line feeds, bytes kept as they are (';' is the
 * in-text line break, '@ | $ { } '' pick colours). A record past the end reads as empty.
 */
public class DataFile {
    private final byte[][] records;

    public DataFile(String path) {
        byte[] data = GameAssets.readResource(path);
        int count = 0;
        int end = data.length;
        // Drops one trailing line feed so it adds no empty last record: "a\nb\n" gives two
        // records.
        if (end > 0 && data[end - 1] == '\n') {
            end--;
        }
        for (int i = 0; i < end; i++) {
            if (data[i] == '\n') {
                count++;
            }
        }
        // Empty data, or data that is a single line feed, gives zero records.
        this.records = new byte[end > 0 ? count + 1 : 0][];
        for (int i = 0, start = 0, n = 0; i <= end && n < this.records.length; i++) {
            // i == end closes the last record, which has no line feed after it.
            if (i == end || data[i] == '\n') {
                byte[] record = new byte[i - start];
                System.arraycopy(data, start, record, 0, record.length);
                this.records[n++] = record;
                start = i + 1;
            }
        }
    }

    public int getCount() {
        return this.records.length;
    }

    public byte[] getRecord(int index) {
        return index >= 0 && index < this.records.length ? this.records[index] : new byte[0];
    }

    public byte[] get(int index) {
        return getRecord(index);
    }

    public byte[] getText(int index) {
        return getRecord(index);
    }

    public byte[][] getRecords2(int a, int b) {
        return new byte[][] {getRecord(a), getRecord(b)};
    }

    public byte[][] getRecords3(int a, int b, int c) {
        return new byte[][] {getRecord(a), getRecord(b), getRecord(c)};
    }

    public byte[][] getEntries(int a, int b, int c) {
        return getRecords3(a, b, c);
    }

    public byte[][] getRecords4(int a, int b, int c, int d) {
        return new byte[][] {getRecord(a), getRecord(b), getRecord(c), getRecord(d)};
    }

    public byte[][] getRecords5(int a, int b, int c, int d, int e) {
        return new byte[][] {getRecord(a), getRecord(b), getRecord(c), getRecord(d), getRecord(e)};
    }

    public byte[][] getRecords6(int a, int b, int c, int d, int e, int f) {
        return new byte[][] {getRecord(a), getRecord(b), getRecord(c), getRecord(d), getRecord(e), getRecord(f)};
    }
}
