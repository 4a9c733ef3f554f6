/*
 * Holds a bounded list of Item slots, with lookup by type code and tab, stacks of up to 99 per
 * slot, and a cursor that cycles through three type codes. fill adds items by topping up matching
 * stacks before adding new slots. consume removes units across stacks, and mergeStacks and compact
 * then repack the list. serialize and deserialize turn the list into a count byte followed by one
 * length-prefixed record per slot. Equipment items carry a marker that binds them to one of seven
 * equip slots, read through findByKey, slotIndexMap and isBound.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ItemStorage implements Tables {

    /**
     * Type codes that a type 33 item may pair with in isAllowed.
     */
    private static final byte[] SPECIAL_CODES = {7, 8, 9, 12, 15, 16, 23, 24, 29};

    /**
     * Type codes the cursor cycles through, matched only as tab 0 items.
     */
    private static final byte[] CURSOR_CODES = {24, 25, 26};
    public Vector slots = new Vector(1);
    private byte capacity;
    public byte currentIndex;

    /**
     * Index into CURSOR_CODES; starts at 0 and stays within 0 to 2.
     */
    private byte cursor;

    public ItemStorage(byte b) {
        this.capacity = b;
    }

    public void reset() {
        this.currentIndex = -1;
        // Setting the cursor to -1 makes the first step of advanceCursor land on code 24.
        this.cursor = -1;
        advanceCursor();
    }

    public final void advanceCursor() {
        // Tries each of the three codes at most once, starting after the current one and wrapping.
        // For example, from cursor 0, if code 25 is absent and 26 is present, the cursor stops at
        // 2. If none is held, currentIndex is -1 and the cursor is back where it started.
        int i = 0;
        while (true) {
            if (i >= 3) {
                break;
            }
            this.cursor = (byte) (this.cursor + 1);
            if (this.cursor >= CURSOR_CODES.length) {
                this.cursor = 0;
            }
            this.currentIndex = indexOf(CURSOR_CODES[this.cursor], (byte) 0);
            if (this.currentIndex > -1) {
                return;
            }
            i++;
        }
        this.currentIndex = -1;
    }

    public final Item getCurrentItem() {
        // The index is looked up again because removals may have moved the item since
        // advanceCursor.
        this.currentIndex = indexOf(CURSOR_CODES[this.cursor], (byte) 0);
        if (this.currentIndex < 0) {
            return null;
        }
        return (Item) this.slots.elementAt(this.currentIndex);
    }

    public final Item getAt(int i) {
        if (i >= this.slots.size() || i < 0) {
            return null;
        }
        return (Item) this.slots.elementAt(i);
    }

    public boolean addItem(Item item, int i) {
        // The check is size > capacity, so with the size equal to capacity the add still goes
        // through. The given count replaces whatever count the item had.
        if (this.slots.size() > this.capacity) {
            return false;
        }
        item.count = i;
        this.slots.addElement(item);
        return true;
    }

    private final byte findFreeSlot(int i) {
        byte b = (byte) i;
        while (true) {
            // Returns the first null slot from index i; otherwise a positive value while there is
            // room, or -1. Callers here only compare the result with -1.
            if (b >= this.slots.size()) {
                break;
            } else if (this.slots.elementAt(b) == null) {
                return b;
            } else {
                b = (byte) (b + 1);
            }
        }
        if (this.slots.size() + 1 <= this.capacity) {
            return (byte) (this.slots.size() + 1);
        }
        return -1;
    }

    public final boolean matchesAt(byte b, byte b2, byte b3) {
        Item item = (Item) this.slots.elementAt(b3);
        if (item == null || item.typeCode != b || item.tabId != b2) {
            return false;
        }
        return true;
    }

    public final boolean canAdd(byte b, byte b2, int i) {
        byte b3 = 0;
        // With any free slot or room the answer is true at once. Otherwise only a stackable item
        // fits, in a matching stack that stays at or below 99: 95 + 4 fits but 95 + 5 does not.
        if (this.findFreeSlot(0) != -1) {
            return true;
        }
        if (!isStackable(b)) {
            return false;
        }
        while (b3 < this.slots.size()) {
            if (matchesAt(b, b2, b3) && ((Item) this.slots.elementAt(b3)).count + i <= 99) {
                return true;
            }
            b3 = (byte) (b3 + 1);
        }
        return false;
    }

    public final int fill(Item item, byte amount) {
        int i = 0;
        int i2 = 0;
        // Returns how many units were placed, or 0 when canAdd refuses.
        if (!canAdd(item.typeCode, item.tabId, (int) amount)) {
            return 0;
        }
        if (!isStackable(item.typeCode)) {
            // Non-stackable items take one slot per unit: the given item first, then new copies
            // from Item.create while space remains.
            addItem(item, 1);
            int result = 1;
            for (byte nByte = (byte) (amount - 1); nByte > 0 && this.findFreeSlot(0) != -1; nByte = (byte) (nByte - 1)) {
                addItem(Item.create(item.typeCode, item.tabId, true, false), 1);
                result++;
            }
            return result;
        }
        byte[] indices = indicesOf(item.typeCode, item.tabId);
        // Stackable items top up the matching stacks in list order. With stacks of 97 and 50 and
        // an amount of 10, the first goes to 99, 8 remain, and the second reaches 58.
        int remaining = amount;
        if (indices != null) {
            int iterateIdx = 0;
            while (iterateIdx < indices.length) {
                Item existing = (Item) this.slots.elementAt(indices[iterateIdx]);
                int total = existing.count + remaining;
                if (total > 99) {
                    existing.count = 99;
                } else {
                    existing.count = (byte) total;
                }
                remaining = total - existing.count;
                if (remaining < 1) {
                    return amount;
                }
                iterateIdx++;
            }
        }
        // A remainder goes into a new slot holding the given item object itself; if that is
        // refused, only the units already stacked are counted.
        if (addItem(item, remaining)) {
            return amount;
        }
        return amount - remaining;
    }

    public final void consume(byte b, byte b2, byte b3) {
        byte indexOf = indexOf(b, b2);
        byte consumeAmt = b3;
        byte slotIdx = indexOf;
        // Takes from the first matching stack each time, emptying it before moving on. With stacks
        // of 3 and 5, consuming 4 removes the first slot and leaves 4 in the other. If matches run
        // out, the rest of the amount is dropped without error.
        while (consumeAmt > 0 && slotIdx > -1) {
            Item item = (Item) this.slots.elementAt(slotIdx);
            int count = item.count < consumeAmt ? item.count : consumeAmt;
            reduceAt(slotIdx, count);
            consumeAmt = (byte) (consumeAmt - count);
            if (consumeAmt > 0) {
                slotIdx = indexOf(b, b2);
            }
        }
        // Merging afterwards refills partly used stacks from later ones.
        mergeStacks();
    }

    public final void reduceAt(byte index, int amount) {
        Item item = getAt((int) index);
        applyCount(item, amount);
        // A stack at zero or below is removed, which shifts later slots down by one.
        if (item.count < 1) {
            removeAt(index);
        }
    }

    public final void applyCount(Item item, int amount) {
        item.subCount(amount);
    }

    public final void removeSlot(byte b) {
        // Index 0 and negative indices are ignored here, unlike removeAt.
        if (b > 0) {
            this.slots.removeElementAt(b);
        }
    }

    public final void removeAt(byte b) {
        this.slots.removeElementAt(b);
    }

    public void purgeSpecial() {
        for (int i = 0; i < this.slots.size(); i++) {
            if (((Item) this.slots.elementAt(i)).typeCode == 33) {
                // Stepping i back rechecks the slot that moved into the removed position.
                this.slots.removeElementAt(i--);
            }
        }
    }

    public final byte[] indicesOf(byte b, byte b2) {
        // Scratch space sized by capacity; the result is trimmed to the matches found, in
        // ascending order, or is null when there are none.
        byte[] buffer = new byte[this.capacity];
        int count = 0;
        byte b3 = 0;
        while (b3 < this.slots.size()) {
            Item item2 = (Item) this.slots.elementAt(b3);
            if (!(item2 == null || item2.typeCode != b || item2.tabId != b2)) {
                buffer[count] = b3;
                count++;
            }
            b3 = (byte) (b3 + 1);
        }
        byte[] result = new byte[count];
        System.arraycopy(buffer, 0, result, 0, count);
        if (count == 0) {
            return null;
        }
        return result;
    }

    public final void deserialize(byte[] data) {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(inputStream);
            byte slotCount = dataInputStream.readByte();
            for (int i = 0; i < slotCount; i++) {
                // Each record is a signed length byte followed by that many bytes. A length of 0
                // marks an empty slot and adds nothing. A length above 127 reads as negative, so
                // the array allocation throws and the Throwable branch rethrows it.
                byte length = dataInputStream.readByte();
                if (length != 0) {
                    byte[] bytes = new byte[length];
                    dataInputStream.read(bytes);
                    // Records are appended to the existing slots, which are not cleared first.
                    this.slots.addElement(Item.fromBytes(bytes));
                }
            }
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        } catch (IOException e2) {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e3) {
            }
        } catch (Throwable t) {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e4) {
            }
            throw t;
        }
        // reset runs after both a normal read and an IOException, so the cursor is recomputed from
        // whatever loaded.
        reset();
    }

    public final byte[] indicesOfEither(byte b, byte b2) {
        int count = 0;
        // Unlike indicesOf, this matches either type code on any tab.
        byte[] buffer = new byte[this.slots.size()];
        byte b3 = 0;
        while (b3 < this.slots.size()) {
            Item item2 = (Item) this.slots.elementAt(b3);
            if (item2 != null && (item2.typeCode == b || item2.typeCode == b2)) {
                buffer[count] = b3;
                count++;
            }
            b3 = (byte) (b3 + 1);
        }
        if (count == 0) {
            return null;
        }
        byte[] result = new byte[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    private final boolean isStackable(byte b) {
        // Types below 13 and type 29 hold one unit per slot; all others stack to 99.
        if (b == 29 || b < 13) {
            return false;
        }
        return true;
    }

    public static final boolean isQuickUseType(byte b) {
        if (b == 23 || b == 30 || b == 31 || b == 32) {
            return true;
        }
        return false;
    }

    public final boolean isCursorType(byte b) {
        // Includes 27, which is not among CURSOR_CODES.
        if (b == 24 || b == 25 || b == 26 || b == 27) {
            return true;
        }
        return false;
    }

    public final boolean isAllowed(byte b, byte b2) {
        // Only type 33 is restricted; every other type is allowed with any second code.
        if (b == 33) {
            for (int i = 0; i < SPECIAL_CODES.length; i++) {
                if (b2 == SPECIAL_CODES[i]) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final boolean isBasicType(byte b) {
        if (b == 18 || b == 20 || b <= 12) {
            return true;
        }
        return false;
    }

    public boolean hasCount(byte b, byte b2, byte b3) {
        int count = 0;
        for (int i = 0; i < this.slots.size(); i++) {
            Item item2 = (Item) this.slots.elementAt(i);
            if (item2 != null && item2.typeCode == b && item2.tabId == b2) {
                count += item2.count;
                // Stops as soon as the summed counts reach the target; with no matching item it
                // returns false even for a target of 0 or less.
                if (count >= b3) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int countOf(byte b, byte b2) {
        int i = 0;
        for (int i2 = 0; i2 < this.slots.size(); i2++) {
            Item item2 = (Item) this.slots.elementAt(i2);
            if (item2 != null && item2.typeCode == b && item2.tabId == b2) {
                i += item2.count;
            }
        }
        return i;
    }

    public final byte indexOf(byte b, byte b2) {
        byte b3 = 0;
        while (b3 < this.slots.size()) {
            Item item2 = (Item) this.slots.elementAt(b3);
            if (item2 == null || item2.typeCode != b || item2.tabId != b2) {
                b3 = (byte) (b3 + 1);
            } else {
                return b3;
            }
        }
        return -1;
    }

    public final byte indexOfFree(byte b, byte b2) {
        byte b3 = 0;
        while (b3 < this.slots.size()) {
            Item item2 = (Item) this.slots.elementAt(b3);
            // Skips an Equipment that is bound to an equip slot, so only an unbound copy is returned.
            if (item2 == null || item2.typeCode != b || item2.tabId != b2 || ((item2 instanceof Equipment) && ((Equipment) item2).marker > -1)) {
                b3 = (byte) (b3 + 1);
            } else {
                return b3;
            }
        }
        return -1;
    }

    public final byte[] serialize() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.slots.size());
            for (int i = 0; i < this.slots.size(); i++) {
                Item slotItem = (Item) this.slots.elementAt(i);
                // An empty slot is written as length 0, which deserialize skips, so empty slots do
                // not survive a round trip.
                if (slotItem == null) {
                    dataOutputStream.writeByte(0);
                } else {
                    byte[] bytes = slotItem.toBytes();
                    // writeByte keeps only the low 8 bits of the length.
                    dataOutputStream.writeByte(bytes.length);
                    dataOutputStream.write(bytes);
                }
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                return byteArray;
            } catch (IOException e) {
                return byteArray;
            }
        } catch (IOException e2) {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                // An IOException yields null rather than a partial array.
                return null;
            } catch (IOException e3) {
                return null;
            }
        } catch (Throwable t) {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (IOException e4) {
            }
            throw t;
        }
    }

    /**
     * Returns the Equipment bound to equip slot key, or null.
     */
    public final Item findByKey(byte key) {
        for (byte i = 0; i < this.slots.size(); i = (byte) (i + 1)) {
            Item slotItem = (Item) this.slots.elementAt(i);
            if ((slotItem instanceof Equipment) && ((Equipment) slotItem).marker == key) {
                return slotItem;
            }
        }
        return null;
    }

    public final byte[] slotIndexMap() {
        // One entry per equip slot 0 to 6, set to -1 when nothing is bound. A marker of 7 or more
        // would index past the array, and when two items share a marker the later slot wins.
        byte[] indices = new byte[7];
        for (byte b = 0; b < 7; b = (byte) (b + 1)) {
            indices[b] = -1;
        }
        for (byte i = 0; i < this.slots.size(); i = (byte) (i + 1)) {
            Item slotItem = (Item) this.slots.elementAt(i);
            if ((slotItem instanceof Equipment) && ((Equipment) slotItem).marker > -1) {
                indices[((Equipment) slotItem).marker] = i;
            }
        }
        return indices;
    }

    public final boolean isBound(Item item) {
        if ((item instanceof Equipment) && ((Equipment) item).marker > -1) {
            return true;
        }
        return false;
    }

    public void initDefaults() {
        Item item;
        // Type 29 is not stackable, so this adds one slot unless the storage refuses it.
        fill(Item.create((byte) 29, (byte) 0, true, true), (byte) 1);
        Hero2 hero2 = GameManager.hero;
        switch (GameManager.currentLevel) {
            case 0:
                item = Item.create((byte) 1, (byte) 0, true, false);
                break;
            case 1:
                item = Item.create((byte) 2, (byte) 0, true, false);
                break;
            default:
                item = Item.create((byte) 3, (byte) 0, true, false);
                break;
        }
        // The cast relies on Item.create returning an Equipment for types 1 to 3.
        Equipment weapon = (Equipment) item;
        // The starting weapon goes into the main bag, not into this storage, and is then equipped
        // in slot 3.
        GameManager.mainBag.fill(weapon, (byte) 1);
        hero2.equip((byte) 3, weapon);
    }

    public final void mergeStacks() {
        for (int i = 0; i < this.slots.size() - 1; i++) {
            Item first = (Item) this.slots.elementAt(i);
            // Only stackable stacks below 99 take units from later matching slots.
            if (first != null && isStackable(first.typeCode) && first.count < 99) {
                for (int i2 = i + 1; i2 < this.slots.size(); i2++) {
                    Item second = (Item) this.slots.elementAt(i2);
                    if (second != null && second.typeCode == first.typeCode && second.tabId == first.tabId) {
                        int i3 = first.count;
                        int i4 = second.count;
                        if (i3 + i4 <= 99) {
                            first.addCount((byte) i4);
                            // A fully absorbed stack is removed, and i2 steps back to recheck the
                            // shifted slot.
                            removeAt((byte) i2--);
                        } else {
                            // Otherwise the first stack is filled to 99 and the second keeps the
                            // rest, so 60 and 50 become 99 and 11.
                            byte b = (byte) (99 - i3);
                            first.addCount(b);
                            second.subCount((int) b);
                        }
                    }
                }
            }
        }
        compact();
    }

    public int compact() {
        int count = 0;
        // Walking from the end keeps removals from shifting slots not yet checked. The return
        // value is the number of non-null slots, which WarehouseMenu uses to test for an empty
        // bag.
        for (int size = this.slots.size() - 1; size >= 0; size--) {
            if (((Item) this.slots.elementAt(size)) == null) {
                this.slots.removeElementAt(size);
            } else {
                count++;
            }
        }
        return count;
    }
}
