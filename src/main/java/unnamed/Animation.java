package unnamed;

public class Animation {
	public byte count;
	public byte[] imageIndexes;
	public byte[] xOffsets;
	public byte[] yOffsets;

	/**
	 * array holds count triples of image, x and y, so it needs at least 3*count bytes. The
	 * first byte of each triple goes through objectIndex.
	 */
	public Animation(final byte count, final byte[] array) {
		this.count = count;
		this.imageIndexes = new byte[this.count];
		this.xOffsets = new byte[this.count];
		this.yOffsets = new byte[this.count];
		int n = 0;
		for (int i = 0; i < this.count; ++i) {
			this.imageIndexes[i] = GameManager.worldMap.objectIndex(array[n++]);
			this.xOffsets[i] = array[n++];
			this.yOffsets[i] = array[n++];
		}
	}
}
