package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Map NPC placed by the level file. slot is the NPC type slot whose frames GameAssets loaded, and
 * npcId the type id. Level.updateNpcs drives it only while an event script runs; draw animates it
 * on every frame.
 * States: 1 stands, 2 walks in startDir, 8 px per update, until blocked or set back to 1 (script
 * commands 9 and 52, as commands 3 and 51 do for the hero).
 * mode is the movement pattern (level opcode 10, script command 7): 0 moves only when a script
 * says so; above 0 (read unsigned) the NPC wanders like Creature.wander, one tile per step and
 * resting mode updates between steps. A script walk of a wandering NPC also ends after one tile.
 * Status markers (level opcode 13, script command 5) go to effects and stay until clearStatus.
 */
public class Npc extends MovingActor {
    public boolean active = true;

    public byte mode;

    public byte npcId;

    public byte slot;

    private int restTimer;

    private int animTick;

    public Npc(short x, short y, byte npcId, byte slot) {
        // Same anchor as Creature: 8, 8 puts the draw point at the tile centre. Level puts the NPC
        // on the board after building it.
        super(x, y, (byte) 8, (byte) 8);
        this.npcId = npcId;
        this.slot = slot;
        // New creatures and the hero at a new game also face down.
        setDirection((byte) 2);
    }

    public void update() {
        if (!this.active) {
            return;
        }
        boolean onTile = !this.alignedX && !this.alignedY;
        if (this.mode != 0 && onTile) {
            if (this.state == 2 && this.waitCount > 0) {
                // A step has reached the next tile.
                rest();
            } else if (this.state == 1 && --this.restTimer < 0) {
                wander();
            }
        }
        // waitCount counts the updates of the current state; setState rearms it at -1.
        this.waitCount++;
        advance();
        // A script turn (EventScript.setActorState) takes the NPC off the board; it claims its
        // tiles again here.
        placeOnBoard();
    }

    /**
     * As Creature.wander: a random direction 1 to 4, then a step on a positive random number when
     * the tile ahead is free, otherwise another rest.
     */
    public void wander() {
        setDirection((byte) ((rand.nextInt() & 255) % 4 + 1));
        if (rand.nextInt() > 0 && !isBlocked()) {
            setState((byte) 2);
        } else {
            rest();
        }
    }

    /**
     * Called by advance when the tile ahead is taken; isBlocked has already set state 1.
     */
    public void onStep() {
        rest();
    }

    /** Stands for mode updates before the next step. */
    private void rest() {
        setState((byte) 1);
        this.restTimer = this.mode & 255;
    }

    /**
     * Leaves the old tiles and, while active, claims the new ones, so a hidden NPC shown again at
     * its own position (script command 10) is back on the board.
     */
    public void setPosition(short x, short y) {
        removeFromBoard();
        super.setPosition(x, y);
        if (this.active) {
            placeOnBoard();
        }
    }

    /**
     * Clears the tiles only while the NPC holds its own tile, so cells another actor took while
     * the NPC was off the board (hidden or turned by a script) are left alone.
     */
    public void removeFromBoard() {
        if (GameManager.worldMap.isInBounds(this.tileX, this.tileY)
                && GameManager.worldMap.occupancy[this.tileY][this.tileX] == this) {
            super.removeFromBoard();
        }
    }

    public void placeOnBoard() {
        if (this.active) {
            super.placeOnBoard();
        }
    }

    public void draw(int offsetX, int offsetY) {
        if (!this.active) {
            return;
        }
        int x = offsetX + this.posX + this.width;
        int y = offsetY + this.posY + this.height;
        // Same screen margins as Creature.draw.
        if (x >= -16 && y >= 0 && x <= GameCanvas.screenWidth2 + 16 && y <= GameCanvas.panelTop + 32) {
            BaseCanvas.currentGraphics.drawImage(GameAssets.snowA, x, y + 6, Graphics.BOTTOM | Graphics.HCENTER);
            // Animation 0 stands, 1 walks, as for creatures. A group past the end draws nothing
            // and returns the group count, which sets the cycle length.
            byte anim = (byte) (this.state == 2 ? 1 : 0);
            byte frames = GameCanvas.drawImageIndex(this.slot, anim, Byte.MAX_VALUE, this.startDir, x, y);
            if (frames > 0) {
                GameCanvas.drawImageIndex(this.slot, anim, (byte) (this.animTick % frames), this.startDir, x, y);
            }
            this.animTick = (this.animTick + 1) & 0x7FFF;
        }
        updateEffects(x, y);
        notifyListeners(x, y);
    }

    public void addStatus(AnimationBase status) {
        this.effects.addElement(status);
    }

    public void clearStatus() {
        this.effects.removeAllElements();
    }
}
