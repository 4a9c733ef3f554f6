/*
 * Loads images and a packed frame table, then draws one sprite group per call. loadData walks the
 * resource once to find each frame's start and step count, and keeps only the frame section.
 * drawFrame walks the kept bytes from that start to the current step and part. frameCursor is one
 * counter for all frames: every draw advances it, and it wraps at the drawn frame's step count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet implements Tables
{
    public Image[] images;
    public byte[] data;
    public byte[] frameCounts;
    public int[] frameOffsets;
    public byte frameCursor;

    public SpriteSheet(String dataPath, String imagePath)
    {
        this.loadImages(imagePath);
        this.loadData(dataPath);
        this.frameCursor = 0;
    }

    public final void loadImages(String imagePath)
    {
        this.images = (new ImageBank(imagePath)).getImages();
        System.gc();
    }

    public final void loadData(String dataPath)
    {
        byte[] raw = GameAssets.readResource(dataPath);
        int pos = 0;
        byte count = raw[pos++];
        // p also starts past the count single bytes that follow the count byte.
        int p = pos + count;
        // skip the leading header entries
        for (int k = 0; k < count; k++)
        {
            // The length is the sum of two signed bytes, so bytes 3 and 5 skip 8.
            int len = raw[p++] + raw[p++];
            p += len;
        }

        byte frames = raw[p++];
        this.frameOffsets = new int[frames];
        this.frameCounts = new byte[frames];
        int start = p;
        for (int f = 0; f < frames; f++)
        {
            this.frameOffsets[f] = p - start;
            this.frameCounts[f] = raw[p++];
            for (int s = 0; s < this.frameCounts[f]; s++)
            {
                for (int part = 0; part < 4; part++)
                {
                    // Each part is a sprite count followed by 4 bytes per sprite.
                    int len = 4 * raw[p++];
                    p += len;
                }
            }
        }
        int size = p - start;
        this.data = new byte[size];
        System.arraycopy(raw, start, this.data, 0, size);
    }

    public final void drawFrame(Graphics graphics, byte frame, byte part, int x, int y)
    {
        int idx = this.frameOffsets[frame];
        idx++;
        if (this.frameCursor >= this.frameCounts[frame])
        {
            this.frameCursor = 0;
        }
        for (int n = 0; n < this.frameCursor; n++)
        {
            for (int part2 = 0; part2 < 4; part2++)
            {
                int skip = this.data[idx++] * 4;
                idx += skip;
            }
        }
        // part is 1-based: part 1 skips nothing and part 3 skips two part blocks.
        for (int n = 0; n < part - 1; n++)
        {
            int skip = this.data[idx++] * 4;
            idx += skip;
        }
        byte spriteCount = this.data[idx++];
        for (int sp = 0; sp < spriteCount; sp++)
        {
            // Byte 0 of a record is not read, and a negative image index leaves that sprite
            // undrawn.
            byte imageIndex = this.data[idx + 1];
            if (imageIndex > -1)
            {
                graphics.drawImage(this.images[imageIndex], x + this.data[idx + 2], y + this.data[idx + 3], Graphics.TOP | Graphics.LEFT);
            }
            idx += 4;

        }
        this.frameCursor++;
    }
}
