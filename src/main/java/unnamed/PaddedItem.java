/*
 * Item variant whose serialized form adds two zero bytes after the base record, skipped again when
 * reading.
 */
package unnamed;

public class PaddedItem extends Item {

    public  PaddedItem(int type, int id) {
        super(type, id);
    }

    public byte[] toBytes() {
        return concat(super.toBytes(), new byte[2]);
    }
    public int readFrom(byte[] data, int offset) throws Exception {
        return super.readFrom(data, offset) + 2;
    }
}
