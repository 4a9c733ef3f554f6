package unnamed;

public class Consumable extends Item {
    
    public Consumable(int keyId, int data) {
        super(keyId, data);
    }

    // Appends one zero byte to the parent's data
    public byte[] toBytes() {
        // This zero byte must stay paired with the byte readFrom skips.
        return concat(super.toBytes(), new byte[]{0x0});
    }

    // Skips the extra byte after the parent's fields
    public int readFrom(byte[] data, int z) throws Exception {
        return super.readFrom(data, z) + 1;
    }
}
