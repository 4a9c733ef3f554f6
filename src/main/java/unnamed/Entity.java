package unnamed;

/**
 * Base of everything on the map. posX/posY are pixels (16 per tile); width/height are the draw
 * anchor offsets added to the position when drawing. tileX/tileY follow the position, and
 * alignedX/alignedY are set while the position lies between two tiles on that axis. drawLayer is
 * the width in tiles that the entity claims on the board. next/prev link the level's draw list.
 */
public abstract class Entity {
    public short posX;
    public short posY;
    public byte width;
    public byte height;
    public byte tileX;
    public byte tileY;
    public boolean alignedX;
    public boolean alignedY;
    public byte drawLayer = 1;
    public Entity next;
    public Entity prev;
    /** Set while the level's update walk must pass over this entity once. */
    public boolean skip;
    public boolean visible = true;

    public Entity(short x, short y, byte w, byte h) {
        this.width = w;
        this.height = h;
        this.posX = x;
        this.posY = y;
        updateTileCoords();
    }

    public void setPosition(short x, short y) {
        this.posX = x;
        this.posY = y;
        updateTileCoords();
    }

    public final void updateTileCoords() {
        this.tileX = (byte) (this.posX >> 4);
        this.tileY = (byte) (this.posY >> 4);
        this.alignedX = (this.posX & 15) != 0;
        this.alignedY = (this.posY & 15) != 0;
    }

    public abstract void draw(int offsetX, int offsetY);

    public void update() {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The entity on the tile dist steps in direction dir (Tables offsets) from the column base
     * tiles right of this one, or null off the map.
     */
    public Entity getNeighborAt(byte base, byte dir, byte dist) {
        int x = this.tileX + base + Tables.offsetsX[dir] * dist;
        int y = this.tileY + Tables.offsetsY[dir] * dist;
        if (x < 0 || y < 0 || x >= Level.MAP_W || y >= Level.MAP_H) {
            return null;
        }
        return GameManager.worldMap.occupancy[y][x];
    }

    public Entity getNeighbor(byte dir, byte dist) {
        return getNeighborAt((byte) 0, dir, dist);
    }
}
