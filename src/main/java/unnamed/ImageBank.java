package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A bank of frames kept in one resource: repeated {BE16 length; PNG bytes}, one entry a frame.
 * Colour replacements apply to every frame made after they are set. With retainData on, each
 * frame is decoded once and kept, so later calls (for example a flipped copy) reuse it.
 */
public class ImageBank {
    private final byte[] data;
    private final int[] offsets;
    private final Image[] cache;
    private int[] fromColors = new int[0];
    private int[] toColors = new int[0];
    private boolean retainData;

    public ImageBank(String path) {
        this.data = GameAssets.readResource(path);
        int count = 0;
        for (int pos = 0; pos + 2 <= this.data.length; pos += 2 + (GameUtils.readShortBE(this.data, pos) & 0xFFFF)) {
            count++;
        }
        this.offsets = new int[count];
        for (int i = 0, pos = 0; i < count; i++, pos += 2 + (GameUtils.readShortBE(this.data, pos) & 0xFFFF)) {
            this.offsets[i] = pos;
        }
        this.cache = new Image[count];
    }

    public int getFrameCount() {
        return this.offsets.length;
    }

    public void setRetainData(boolean retain) {
        this.retainData = retain;
    }

    /** Frames made from now on draw toRgb wherever the PNG has fromRgb. */
    public void replaceColor(int fromRgb, int toRgb) {
        int n = this.fromColors.length;
        int[] from = new int[n + 1];
        int[] to = new int[n + 1];
        System.arraycopy(this.fromColors, 0, from, 0, n);
        System.arraycopy(this.toColors, 0, to, 0, n);
        from[n] = fromRgb & 0xFFFFFF;
        to[n] = toRgb & 0xFFFFFF;
        this.fromColors = from;
        this.toColors = to;
        for (int i = 0; i < this.cache.length; i++) {
            this.cache[i] = null;
        }
    }

    public Image getImage(int index) {
        if (this.cache[index] != null) {
            return this.cache[index];
        }
        int pos = this.offsets[index];
        Image image = Image.createImage(this.data, pos + 2, GameUtils.readShortBE(this.data, pos) & 0xFFFF);
        if (this.fromColors.length > 0) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                for (int c = 0; c < this.fromColors.length; c++) {
                    if ((rgb[i] & 0xFFFFFF) == this.fromColors[c]) {
                        rgb[i] = (rgb[i] & 0xFF000000) | this.toColors[c];
                        break;
                    }
                }
            }
            image = Image.createRGBImage(rgb, w, h, true);
        }
        if (this.retainData) {
            this.cache[index] = image;
        }
        return image;
    }

    public Image[] getImages() {
        Image[] images = new Image[this.offsets.length];
        for (int i = 0; i < images.length; i++) {
            images[i] = getImage(i);
        }
        return images;
    }

    /** The frame mirrored left to right. */
    public Image getFlippedImage(int index) {
        Image image = getImage(index);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0, row = y * w; x < w / 2; x++) {
                int t = rgb[row + x];
                rgb[row + x] = rgb[row + w - 1 - x];
                rgb[row + w - 1 - x] = t;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }
}
