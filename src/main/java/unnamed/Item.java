/*
 * Items with a factory that picks a subclass from typeCode, plus two byte layouts. readFields
 * parses item resource records: a little-endian result, a data block and an optional dataset.
 * toBytes and readFrom write and read the saved form using big-endian ints. fromBytes rebuilds a
 * saved item, returning null when parsing throws or an Equipment's stored checksum differs from
 * getSlotWeight. loadShopLists sorts the shop resource's items into 13 lists by type.
 */
package unnamed;

import java.util.Vector;

public class Item implements Tables {

	public byte typeCode, tabId;

	public int count;
	public int dataUnused = 0;

	public int uid;
	public byte[] data;
	public byte[] dataset;
	public int result;

	public Item(int ty, int id) {
		typeCode = (byte) ty;
		tabId = (byte) id;
		count = 1;
	}

	public static final Item create(
			byte typeCode,
			byte tabId,
			boolean needGenId,
			boolean empty) {
		Item newTemp = null;
		// Types 0-4 build Weapon, 5, 6 and 8-10 build StatsRecord, 11-12 build Charm, and 21, 23
		// and 34 have their own classes; any other type, 7 included, builds a plain Item.
		switch (typeCode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				newTemp = new Weapon(typeCode, tabId);
				break;
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
				newTemp = new StatsRecord(typeCode, tabId);
				break;
			case 11:
			case 12:
				newTemp = new Charm(typeCode, tabId);
				break;
			case 23:
				newTemp = new StatItem(typeCode, tabId);
				break;
			case 21:
				newTemp = new Consumable(typeCode, tabId);
				break;
			case 34:
				newTemp = new PaddedItem(typeCode, tabId);
				break;
			default:
				newTemp = new Item(typeCode, tabId);
				break;
		}
		// needGenId also reaches load as isDefault, so new items read result and data from the
		// resource as well as getting a fresh uid.
		if (needGenId)
			newTemp.randomizeUid();
		newTemp.load(needGenId, empty);
		return newTemp;
	}

	/**
	 * Builds the shop item lists from the /itm/forshop resource.
	 **/
	public static final Vector[] loadShopLists() {
		final int skip = 13;
		Vector shopItems[] = new Vector[skip];
		for (int i = 0; i < skip; i++) {
			shopItems[i] = new Vector();
		}

		int readIndex = 0;
		BaseCanvas.progress++;
		byte[] resource = GameAssets.readResource("/itm/forshop");

		// Each record begins with a length byte, then the type and tab bytes; the length counts
		// from the type byte, so a length of 2 puts the next record 3 bytes later.
		while (readIndex < resource.length) {
			int dataLength = resource[readIndex++];
			Item currentTemplate = Item.create(resource[readIndex], resource[readIndex + 1], true, false);
			readIndex += dataLength;
			// Types 0-6 keep their own list index, 8-10 shift down one (8 goes to 7), and 11 and
			// 12 keep theirs; list 10 gathers every other type.
			switch (currentTemplate.typeCode) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					shopItems[currentTemplate.typeCode].addElement(currentTemplate);
					break;
				case 8:
				case 9:
				case 10:
					shopItems[currentTemplate.typeCode - 1].addElement(currentTemplate);
					break;
				case 11:
					shopItems[11].addElement(currentTemplate);
					break;
				case 12:
					shopItems[12].addElement(currentTemplate);
					break;
				default:
					shopItems[10].addElement(currentTemplate);
					break;
			}
			BaseCanvas.progress++;
		}
		for (int x = 0; x < skip; x++)
			shopItems[x].trimToSize();
		return shopItems;
	}

	public void load(boolean isDefault, boolean emptyMode) {
		readFields(GameAssets.readItemResource(typeCode, tabId), 0, isDefault, emptyMode);
	}

	public int readFields(byte[] binary, int offset, boolean isDefault, boolean emptyMode) {
		int bodyLength = 0, dataLength = 0;
		// result is stored only for defaults, but its four bytes are always skipped.
		if (isDefault) {
			result = GameUtils.readIntLE(binary, offset);
		}
		offset += 4;
		bodyLength = binary[offset++];
		if (isDefault) {
			data = new byte[bodyLength];
			System.arraycopy(binary, offset, data, 0, bodyLength);
		}
		offset += bodyLength;
		dataLength = binary[offset++];
		// With a zero dataset length, dataset keeps its old value and parsing stops just past the
		// length byte.
		if (dataLength == 0)
			return offset;
		dataset = new byte[dataLength];
		System.arraycopy(binary, offset, dataset, 0, dataLength);
		return offset + dataLength;
	}

	public byte[] toBytes() {
		int dataLength = 0;
		byte[] binary = null;

		dataLength = data.length;
		// 11 bytes cover two tag bytes, count, uid and the data length byte; 8 more hold result
		// and dataUnused. Five data bytes give 24 in total.
		binary = new byte[11 + dataLength + 4 + 4];

		byte[] applyTable = binary;
		int offset = 0;
		// data tagId
		applyTable[offset++] = typeCode;
		applyTable[offset++] = tabId;
		// count
		GameUtils.writeIntBE(count, applyTable, offset);
		offset += 4;
		// uid
		GameUtils.writeIntBE(uid, applyTable, offset);
		offset += 4;
		// data
		applyTable[offset++] = (byte) dataLength;
		System.arraycopy(data, 0, applyTable, offset, dataLength);
		offset += dataLength;
		// result+dataUnused
		GameUtils.writeIntBE(result, applyTable, offset);
		offset += 4;
		GameUtils.writeIntBE(dataUnused, applyTable, offset);
		return binary;
	}

	/** construct Item from basic data like count+uid+data+dataUnused */
	public static final synchronized Item fromBytes(byte[] itemData) {
		int offset = 0;
		// read datatag
		Item resource = Item.create(
				itemData[offset++],
				itemData[offset++],
				false,
				false);
		try {
			resource.readFrom(itemData, offset);
			if (resource instanceof Equipment) {
				// An Equipment is rejected when its stored checksum no longer matches the one
				// computed from its fields.
				if (((Equipment) resource).checksum != getSlotWeight(resource)) {
					return null;
				}
			}
		} catch (Exception e) {
			// Any parse failure also yields null, so callers must check for it.
			resource = null;
			e.printStackTrace();
		}
		return resource;
	}

	/** read count,uid,data,dataUnused for object */
	public int readFrom(byte[] binary, int offset) throws Exception {
		int dataLength = 0;
		// count
		count = GameUtils.readIntBE(binary, offset);
		offset += 4;
		// uid
		uid = GameUtils.readIntBE(binary, offset);
		offset += 4;
		// data
		dataLength = binary[offset++];
		// A zero length byte gives empty data, which toBytes writes back the same way.
		data = new byte[dataLength];
		System.arraycopy(binary, offset, data, 0, dataLength);
		offset += dataLength;
		// result+dataUnused
		result = GameUtils.readIntBE(binary, offset);
		offset += 4;
		dataUnused = GameUtils.readIntBE(binary, offset);
		offset += 4;
		return offset;
	}

	public final void addCount(byte add) {
		count += add;
	}

	public final void subCount(int sub) {
		count -= sub;
	}

	private void randomizeUid() {
		uid = GameUtils.randomRange(1000, 2000000000);
	}

	public final byte[] concat(byte[] stat, byte[] dyn) {
		byte[] combined = new byte[stat.length + dyn.length];
		System.arraycopy(stat, 0, combined, 0, stat.length);
		System.arraycopy(dyn, 0, combined, stat.length, dyn.length);
		return combined;
	}

	public static byte getSlotWeight(Item p1) {
		// Types 0-12 except 7 return their subclass checksum, and all other types return 0; the
		// casts rely on create having built the matching subclass.
		byte ret = 0;
		switch (p1.typeCode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				ret = ((Weapon) p1).computeChecksum();
				break;
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
				ret = ((StatsRecord) p1).computeChecksum();
				break;
			case 11:
			case 12:
				ret = ((Charm) p1).computeChecksum();
				break;
			default:
				break;
		}
		return ret;
	}
}
