package unnamed;

public class Animation {
	public byte count;
	public byte[] xs;
	public byte[] ys;
	public byte[] frames;

	/**
	 * array holds count triples of image, y and frame, so it needs at least 3*count bytes. The
	 * first byte of each triple goes through objectIndex.
	 */
	public Animation(final byte count, final byte[] array) {
		this.count = count;
		this.xs = new byte[this.count];
		this.ys = new byte[this.count];
		this.frames = new byte[this.count];
		int n = 0;
		for (int i = 0; i < this.count; ++i) {
			this.xs[i] = GameManager.worldMap.objectIndex(array[n++]);
			this.ys[i] = array[n++];
			this.frames[i] = array[n++];
		}
	}
}
