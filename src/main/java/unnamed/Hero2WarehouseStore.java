/*
 * Keeps a warehouse record of gold and up to 15 item payloads in one XFile store. Every public
 * call reloads the store: the reads return null or 0 instead of throwing when the data is missing,
 * short or carries the wrong magic. removeItem and receiveItem rebuild the whole item block
 * through the private removeItem or appendItem and buildItems, then save it with the gold value
 * loaded fresh. Entries of length zero are skipped when counting, reading and indexing, and are
 * dropped whenever the block is rebuilt.
 */
package unnamed;

import com.braberex.io.XFile;

// Record layout: magic (4 bytes), gold (4 bytes), item block length (2 bytes), item block.
// Item block: entry count byte, then each entry as a length byte followed by its payload.
final class Hero2WarehouseStore {
    private static final String STORE = "/wh";
    /**
     * Written big-endian in the first four bytes; both loaders reject a record that does not start
     * with it.
     */
    private static final int MAGIC = 0x48325748;

    private Hero2WarehouseStore() {
    }

    static byte[] loadItems() {
        byte[] data = load();
        if (data == null) {
            return null;
        }

        try {
            // Ten bytes is the fixed header, so a shorter record cannot hold the length field.
            if (data.length < 10 || readInt(data, 0) != MAGIC) {
                return null;
            }
            int length = readUShort(data, 8);
            // readUShort never returns a negative value, so only the second test can reject here.
            // Bytes after the block are ignored.
            if (length < 0 || data.length < 10 + length) {
                return null;
            }
            byte[] items = new byte[length];
            System.arraycopy(data, 10, items, 0, length);
            return items;
        } catch (Exception ex) {
            return null;
        }
    }

    static int loadGold() {
        byte[] data = load();
        if (data == null) {
            return 0;
        }

        try {
            if (data.length < 10 || readInt(data, 0) != MAGIC) {
                return 0;
            }
            int gold = readInt(data, 4);
            // A stored negative value reads back as 0 gold.
            return gold < 0 ? 0 : gold;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns false when nothing could be written.
     */
    static boolean save(byte[] items, int gold) {
        if (items == null) {
            // A block holding only a zero count byte means an empty warehouse.
            items = new byte[]{0};
        }
        if (gold < 0) {
            gold = 0;
        }
        // The block length is stored in two bytes, so it cannot exceed 65535.
        if (items.length > 0xffff) {
            return false;
        }

        XFile xfile = null;
        try {
            byte[] data = new byte[10 + items.length];
            writeInt(data, 0, MAGIC);
            writeInt(data, 4, gold);
            writeShort(data, 8, items.length);
            System.arraycopy(items, 0, data, 10, items.length);

            xfile = new XFile(STORE, 2);
            xfile.write(data, 0, data.length);
            xfile.close();
            return true;
        } catch (Exception ex) {
            GameUtils.closeQuietly(xfile);
            return false;
        }
    }

    static int itemCount() {
        return countItems(loadItems());
    }

    /**
     * The payload needs at least 6 bytes: two unsigned bytes, then a big-endian int at offset 2.
     * For example, {3, 7, 0, 0, 0, 2} at index 0 gives "Slot 1  3-7 x2".
     */
    static String itemSummary(int index) {
        byte[] payload = itemPayload(index);
        if (payload == null || payload.length < 6) {
            return "No item";
        }
        return new StringBuffer()
                .append("Slot ")
                .append(index + 1)
                .append("  ")
                .append(payload[0] & 0xff)
                .append("-")
                .append(payload[1] & 0xff)
                .append(" x")
                .append(readInt(payload, 2))
                .toString();
    }

    static byte[] itemPayload(int index) {
        return readItem(loadItems(), index);
    }

    /**
     * Reads the first non-empty entry of a block the caller passes in, not of the stored record.
     */
    static byte[] firstItemPayload(byte[] data) {
        return readItem(data, 0);
    }

    /**
     * Returns false when the load fails or no entry has that index; gold is reread so the save
     * keeps it.
     */
    static boolean removeItem(int index) {
        byte[] items = loadItems();
        byte[] updated = removeItem(items, index);
        if (updated == null) {
            return false;
        }
        return save(updated, loadGold());
    }

    static boolean receiveItem(byte[] payload) {
        // Each entry's length is a single byte, so a payload must be 1 to 255 bytes.
        if (payload == null || payload.length == 0 || payload.length > 255) {
            return false;
        }
        byte[] updated = appendItem(loadItems(), payload);
        if (updated == null) {
            return false;
        }
        return save(updated, loadGold());
    }

    /**
     * Walks at most the number of entries in the header and stops at the first entry that runs
     * past the data. For example, {2, 0, 3, a, b, c} counts 1, because the empty first entry is
     * skipped.
     */
    private static int countItems(byte[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        int total = data[0] & 0xff;
        int count = 0;
        int pos = 1;
        for (int i = 0; i < total && pos < data.length; i++) {
            int size = data[pos++] & 0xff;
            if (pos + size > data.length) {
                break;
            }
            if (size > 0) {
                count++;
            }
            pos += size;
        }
        return count;
    }

    /**
     * The index counts only non-empty entries, and a truncated entry yields null rather than a
     * partial payload.
     */
    private static byte[] readItem(byte[] data, int index) {
        if (data == null || data.length == 0 || index < 0) {
            return null;
        }
        int total = data[0] & 0xff;
        int pos = 1;
        int found = 0;
        for (int i = 0; i < total && pos < data.length; i++) {
            int size = data[pos++] & 0xff;
            if (pos + size > data.length) {
                return null;
            }
            if (size > 0) {
                if (found == index) {
                    byte[] item = new byte[size];
                    System.arraycopy(data, pos, item, 0, size);
                    return item;
                }
                found++;
            }
            pos += size;
        }
        return null;
    }

    /**
     * Returns null when the block is truncated or the index is never reached. Otherwise at most 15
     * of the remaining entries are copied into the rebuilt block.
     */
    private static byte[] removeItem(byte[] data, int index) {
        if (data == null || data.length == 0 || index < 0) {
            return null;
        }
        int total = data[0] & 0xff;
        int pos = 1;
        int found = 0;
        byte[][] items = new byte[15][];
        int count = 0;
        boolean removed = false;
        for (int i = 0; i < total && pos < data.length; i++) {
            int size = data[pos++] & 0xff;
            if (pos + size > data.length) {
                return null;
            }
            if (size > 0) {
                if (found == index) {
                    removed = true;
                } else if (count < items.length) {
                    items[count] = new byte[size];
                    System.arraycopy(data, pos, items[count++], 0, size);
                }
                found++;
            }
            pos += size;
        }
        if (!removed) {
            return null;
        }
        return buildItems(items, count);
    }

    /**
     * Refuses when 15 non-empty entries already exist. The copy loop stops at 14 so slot count
     * always has room for the new payload. A null or empty block is treated as holding no entries,
     * giving {1, len, payload...}.
     */
    private static byte[] appendItem(byte[] data, byte[] payload) {
        if (countItems(data) >= 15) {
            return null;
        }
        byte[][] items = new byte[15][];
        int count = 0;
        int total = data == null || data.length == 0 ? 0 : data[0] & 0xff;
        int pos = 1;
        for (int i = 0; i < total && data != null && pos < data.length && count < items.length - 1; i++) {
            int size = data[pos++] & 0xff;
            if (pos + size > data.length) {
                return null;
            }
            if (size > 0) {
                items[count] = new byte[size];
                System.arraycopy(data, pos, items[count++], 0, size);
            }
            pos += size;
        }
        items[count] = new byte[payload.length];
        System.arraycopy(payload, 0, items[count++], 0, payload.length);
        return buildItems(items, count);
    }

    /**
     * The size is one count byte plus a length byte and the payload for each entry. For example,
     * items of 3 and 5 bytes give 1 + 4 + 6 = 11 bytes.
     */
    private static byte[] buildItems(byte[][] items, int count) {
        int size = 1;
        for (int i = 0; i < count; i++) {
            size += 1 + items[i].length;
        }
        byte[] updated = new byte[size];
        updated[0] = (byte) count;
        int pos = 1;
        for (int i = 0; i < count; i++) {
            updated[pos++] = (byte) items[i].length;
            System.arraycopy(items[i], 0, updated, pos, items[i].length);
            pos += items[i].length;
        }
        return updated;
    }

    /**
     * Reads available() bytes with a single read call; any exception gives null and the store is
     * closed quietly.
     */
    private static byte[] load() {
        XFile xfile = null;
        try {
            xfile = new XFile(STORE, 1);
            byte[] data = new byte[xfile.available()];
            xfile.read(data, 0, data.length);
            xfile.close();
            return data;
        } catch (Exception ex) {
            GameUtils.closeQuietly(xfile);
            return null;
        }
    }

    private static int readInt(byte[] data, int offset) {
        // Big-endian; each byte is masked so sign extension cannot smear into the higher bits.
        return ((data[offset] & 0xff) << 24)
                | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8)
                | (data[offset + 3] & 0xff);
    }

    private static int readUShort(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private static void writeInt(byte[] data, int offset, int value) {
        // Mirror of readInt; the unsigned shifts keep the top byte exact for negative values.
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    private static void writeShort(byte[] data, int offset, int value) {
        // Only the low 16 bits of value are stored.
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }
}
