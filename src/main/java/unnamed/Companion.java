/*
 * Runs a four-slot skill companion. The packed slot value selects a record in "/b/b.bdf" that
 * gives each slot a skill type, and each slot also has a level, an mp cost and a capacity. A skill
 * runs in stages. activate pays the cost and enters phase 1. Each update while screenId is 3
 * advances the counters, and once tickCount passes tickLimit the companion switches to phase 2 and
 * calls fire exactly once. draw renders each phase and returns to phase 0 when the closing list
 * item finishes. Slots, levels, experience and level persist through a 15-byte saveState/loadState
 * pair.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Skill slots, their levels and the active skill effect
public class Companion extends Entity implements Tables {
    
    // Slots packed into one value, and the record data loaded for it
    public short packedSlots; 
    /**
     * Copied out of the selected record in loadSprite, whose length is given by the single byte
     * before it.
     */
    public byte[] spriteData;
    
    // Per slot: type, level and base value
    public byte[] typeIds, levels, baseValues;
    
    // Per slot values
    public short[] capacities, costs;
    
    /**
     * Each entry takes two bits of packedSlots starting at bit 2*i; setSlot changes only this
     * array, and the packed value catches up on the next refresh.
     */
    public byte[] slots = new byte[]{0, 0, 0, 0};
    /**
     * Starts at 1, and levelUp stops raising it at 99.
     */
    public short level;
    
    // Current experience and experience needed for the next level
    public int experience, expThreshold;
    /**
     * 0 is idle, 1 is casting and 2 is the effect playing out; setState(3) is reached when the
     * casting list item ends early in draw.
     */
    public byte phase;
    
    /**
     * Persisted as the last byte (index 14) of saveState.
     */
    public boolean autoRepeat = false;
    
    // Active slot and animation counters
    public byte activeSlot, frameCounter, timer, tickCount, tickLimit, facing;
    
    /**
     * Set in draw once timer reaches 3 in phase 1 and cleared at timer 3 of phase 2; update only
     * counts frames and ticks while it is true.
     */
    public boolean animating = false;

    /**
     * The per-slot arrays must exist before refresh, because loadSprite writes typeIds and
     * baseValues and updateCosts writes costs; capacities is only created by a deep refresh.
     */
    public Companion(boolean refresh) {
        super((short)0, (short)0, (byte)8, (byte)8);
        this.slots = new byte[4];
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = 0;
        } 
        this.typeIds = new byte[4];
        this.levels = new byte[4];
        this.baseValues = new byte[4];
        this.costs = new short[4];
        // At level 1, recalcThreshold gives 1*1*0 + 80 = 80 experience for the next level.
        this.level = 1;
        this.experience = 1;
        this.resetTimers();
        this.deactivate();
        this.refresh(refresh);
        this.recalcThreshold();
    }

    
    // Reset tick variables
    private void resetTimers() {
        this.animating = false;
        this.timer = 0;
        this.frameCounter = 0;
        this.tickLimit = 0;
        this.tickCount = 0;
    }

    
    // Clears the phase and the active slot
    public final void deactivate() {
        this.phase = 0;
        this.activeSlot = (byte)-1;
    }

    
    // Activates the skill in a slot at a tile, paying its cost from the hero's mp
    public final void activate(byte slot, byte facing, byte tileX, byte tileY) {
        // A slot below level 1 is not learned, so the call does nothing and no mp is spent.
        if (this.levels[slot] < 1) {
            return;
        }
        Hero2 hero = GameManager.hero;
        // When mp falls short, the hero only gets a status icon and no timer or phase starts.
        if (hero.mp < this.costs[slot]) {
            hero.addListener(new StatusIcon((byte)-6, (byte)2, 2));
            return;
        }
        hero.mp -= this.costs[slot];
        GameManager.startSlotTimer(slot, true);
        GameCanvas.instance.redrawMp = true;
        this.tileX = tileX;
        this.tileY = tileY;
        this.alignedX = false;
        this.alignedY = false;
        this.facing = facing;
        // Tile to pixel is a factor of 16, so tile (3, 5) is placed at (48, 80).
        this.setPosition((short)(this.tileX * 16), 
                (short)(this.tileY * 16));
        this.resetTimers();
        this.phase = 1; // Initial phase
        this.activeSlot = slot;
        // With a limit of 4, update fires the skill on the fifth tick counted while animating.
        this.tickLimit = 4;
    }

    
    // Draws the active skill effect
    public void draw(int x, int y) {
        if (this.phase == 0) {
            return;
        }
        Graphics graphics = BaseCanvas.currentGraphics;
        // The anchor is the entity position plus the view offset plus its own width and height.
        int xi = super.posX + x + width;
        int yi = super.posY + y + height;
        graphics.drawImage((!this.animating) ? GameAssets.snowB : GameAssets.snowA, xi, 4 + yi, Graphics.BOTTOM | Graphics.HCENTER);
        if (this.animating) {
            // update and setState(3) leave -1 here to restart the cycle, and -1 is drawn as frame
            // 0.
            if (this.frameCounter < 0) 
                this.frameCounter  = 0;
            GameCanvas.drawIcon(this.frameCounter, xi, yi);
        } 
        switch (this.phase) {
            case 1:
                // If the casting item ends early, the phase becomes 3; update keeps counting ticks
                // there, so the skill still fires and moves to phase 2.
                if (!GameCanvas.drawListItem(true,this.timer, xi, yi)) {
                    this.setState((byte) 3);
                }
                // Animation starts on the fourth drawn frame of phase 1, and this is what lets
                // update begin counting ticks toward firing.
                if (this.timer == 3) {
                    this.animating = true;
                }
                break;
            case 2:
                // setState(2) leaves timer at -1 and update raises it to 0 in the same tick, so
                // type 7 shows overlay frames 0 and 1 and hides the overlay at 2.
                if (this.typeIds[this.activeSlot] == 7) {
                    if (this.timer < 2) {
                        Level.showOverlay(this.timer);
                    } else if (this.timer == 2) {
                        Level.hideOverlay();
                    } 
                }
                if (this.timer == 3) {
                    this.animating = false;
                }
                // When the closing item ends, the companion goes idle and all counters are cleared
                // for the next activation.
                if (!GameCanvas.drawListItem(false,this.timer, xi, yi)) {
                    this.phase = 0;
                    this.resetTimers();
                }
                break;
        } 
    }

    
    // Advances the animation and fires the skill once the tick limit is passed
    public final void update() {
        // Nothing advances outside screen 3, which pauses a skill that is in progress.
        if(GameManager.screenId != 3) return;
        if (this.phase == 0) 
            return;
        if (this.animating) {
            ++this.frameCounter;
            // The frame wraps to -1 once it reaches the count in bodyData[0], and draw clamps that
            // back to 0.
            if (this.frameCounter >= GameAssets.bodyData[0]) {
                this.frameCounter = -1;
            }
            // Ticks are not counted in phase 2, so fire runs only once per activation.
            if (this.phase != 2) {
                ++this.tickCount;
                if (this.tickCount > this.tickLimit) {
                    this.setState((byte) 2);
                    this.fire();
                }
            } 
        } 
        // Each phase starts from -1 via setState, so the first counted value after a switch is 0.
        ++this.timer;
    }

    
    // Applies the effect of the active slot's skill
    private void fire() {
        Hero2 hero = GameManager.hero;
        // Types 0, 2, 4 and 6 break out and also get the status effect at the end, as do unlisted
        // type ids; every other listed case returns before it.
        switch (this.typeIds[this.activeSlot]) {
            case 0:
                // Heals 150 plus a share of max hp that grows with slot level; with maxHp 600 at
                // slot level 1, the heal is 150 + 600/6 = 250.
                hero.addHp(150 + hero.maxHp / (7 - this.levels[this.activeSlot]));
                SoundManager.playSfx((byte)2);
                break;
            case 1:
                // The buff is not stacked, so a cast while it is active does nothing, although
                // activate has already taken the mp.
                if (hero.buffed) 
                    return;
                hero.buffed = true;
                hero.recalcStats();
                hero.addListener(new Modifier((byte)1, this.activeSlot, 1, (byte) 1));
                this.notifyCast((byte)1);
                SoundManager.playSfx((byte)2);
                return;
            case 2:
                // Trades a fifth of max hp for three fifths of max mp; with maxHp 500 and maxMp
                // 200, that is -100 hp and +120 mp.
                hero.addHp(-(hero.maxHp / 5));
                hero.addMp(hero.maxMp * 3 / 5);
                SoundManager.playSfx((byte)2);
                break;
            case 3:
                this.fireAll();
                return;
            case 4:
                SoundManager.playSfx((byte)2);
                break;
            case 5:
                hero.armored = true;
                this.notifyCast((byte)5);
                SoundManager.playSfx((byte)2);
                return;
            case 6:
                hero.clearTimers();
                SoundManager.playSfx((byte)2);
                break;
            case 7:
                this.fireArea((byte)0);
                return;
            case 8:
                this.fireArea((byte)1);
                return;
            case 9:
                this.fireArea((byte)2);
                return;
            case 10:
            case 11:
            case 12:
                // Types 10, 11 and 12 map to shot types 3, 5 and 7. At level 10 with luck 10 and
                // no bonus the base is 25+20+10 = 55, which gives 55 at slot level 1 and 55*5/3 =
                // 91 at slot level 3.
                this.spawnShot((byte)(3 + (this.typeIds[this.activeSlot] - 10) * 2), 
                        (this.level * 5 / 2 + 20 + hero.baseLuck + hero.bonuses[4]) 
                        * (this.levels[this.activeSlot] + 2) / 3, this.facing, 1);
                return;
        } 
        // The slot's type id doubles as the status effect id.
        hero.addStatusEffect(this.typeIds[this.activeSlot], 
                this.activeSlot, this.baseValueFor(this.activeSlot));
    }

    
    // Skill uses facing direction at offset
    private void castAt(byte effectId, byte base, byte dir, int dist) {
        
        // Get neighboring tile
        Entity entity = this.getNeighborAt(base, dir, (byte)dist);
        
        // Check if the entity is a creature
        if (entity != null && (entity instanceof Creature)) {
            ((Creature)entity).addStatusEffect(effectId, this.activeSlot, 
                this.baseValueFor(this.activeSlot));
        } 
    }
    
    
    // Apply skill effects to the player
    private void notifyCast(byte effectId) {
        // Uses the active slot's base value, so it must be called while activeSlot is set.
        GameManager.hero.addStatusEffect(effectId, this.activeSlot,this.baseValueFor(this.activeSlot));
    }
    
    
    // Adds a skill entity on the neighbouring tile in the given direction
    private void spawnShot(byte skillType, int value, byte facing, int effectMode) {
        // The direction only picks the target tile from the Tables offsets; the Skill itself is
        // given the companion's own facing field.
        int offsetX = this.tileX + offsetsX[facing];
        int offsetY = this.tileY + offsetsY[facing];
        // Tiles left of or above the map origin are skipped silently.
        if (offsetX < 0 || offsetY < 0) {
            return;
        }
        GameManager.worldMap.insertEntity(new Skill(skillType, this.activeSlot, value, 
                (byte)offsetX, (byte)offsetY, this.facing, effectMode));
    }
    
    
    // Casts on all eight surrounding directions
    private void fireAll() {
        // Effect 3 goes to any creature one tile away in directions 1 to 8.
        for (byte x = 1; x <= 8; ++x) {
            this.castAt((byte) 3, (byte) 0, x, 1);
        } 
    }
    
    
    // Spawns shots in more directions as the slot level rises
    private void fireArea(byte skillType) {
        Hero2 hero = GameManager.hero;
        // At level 10 with luck 10 and no bonus, slot level 1 gives (10+30+10)*4/3 = 66.
        int strength = (this.level + 30 + hero.baseLuck + hero.bonuses[4])
                * (this.levels[this.activeSlot] + 3) / 3;
        // Slot level 1 covers directions 1-4, level 2 adds 5-8 and level 3 adds 9-12; activate
        // only runs learned slots, so the first ring is always cast.
        if (this.levels[this.activeSlot] >= 1) {
            for (byte i = 1; i <= 4; ++i) {
                this.spawnShot(skillType, strength, i, -1);
            } 
        }
        if (this.levels[this.activeSlot] >= 2) {
            for (byte i = 5; i <= 8; ++i) {
                this.spawnShot(skillType, strength, i, -1);
            } 
        }
        if (this.levels[this.activeSlot] >= 3) {
            for (byte i = 9; i <= 12; ++i) {
                this.spawnShot(skillType, strength, i, -1);
            } 
        }
    }
    
    
    // Sets the phase and restarts its counter
    private void setState(byte state) {
        this.phase = state;
        // Phase 3 restarts only the frame counter and the other phases restart only the timer;
        // both use -1 because update increments them before the next draw.
        if (this.phase == 3) {
            this.frameCounter = -1;
        } else {
            this.timer = -1;
        } 
    }
    
    
    // 3 for skill types below 10, otherwise 5
    public final byte getRange(byte skillType) {
        return (byte) (skillType < 10 ? 3 : 5);
    }
    
    
    // Stage derived from the filled slots
    public final int getStage() {
        // Checks run in order: nothing packed gives -1, an empty second slot gives 0, a filled
        // fourth slot gives 2, and anything else gives 1. packedSlots must be current, so refresh
        // is needed after setSlot.
        if (this.packedSlots == 0) {
            return -1;
        }
        if (this.slots[1] == 0) {
            return 0;
        }
        if (this.slots[3] > 0) {
            return 2;
        }
        return 1;
    }
    
    
    // Set the slot of an item byte index
    public final void setSlot(byte stone, int index) {
        this.slots[index] = stone;
    }
    
    
    // Reloads the slot data
    public final void refresh(boolean deep) {
        // A shallow refresh reloads only spriteData and typeIds. A deep one also loads body data,
        // base values, skill slices, capacities and costs.
        this.packedSlots = this.packSlots();
        this.loadSprite(this.packedSlots, deep);
        if (deep) {
            this.loadSprites();
            this.updateCapacities();
            this.updateCosts();
        } 
        this.recalcThreshold();
    }
    
    
    // Pack slots into a word
    private short packSlots() {
        // For slots {1, 2, 0, 3} the result is 1 + (2<<2) + (0<<4) + (3<<6) = 1 + 8 + 0 + 192 =
        // 201.
        int packed = this.slots[0];
        for (int i = 1; i < 4; ++i) {
            packed += this.slots[i] << (i << 1);
        } 
        return (short)packed;
    }
    
    
    // Moves all slot levels to the hero and clears them
    public final void harvestLevels() {
        int value = 0;
        for (int i = 0; i < this.levels.length; ++i) {
            // Only positive levels are added, but every slot is zeroed; levels {2, 0, 3, -1} add 5
            // vitality. Costs and capacities are not recomputed here.
            if (this.levels[i] > 0) {
                value += this.levels[i];
            }
            this.levels[i] = 0;
        } 
        GameManager.hero.vitality += value;
    }
    
    
    // Update slotted capacity
    public final void updateCapacity(byte index) {
        // Requires capacities to exist, which happens only after a deep refresh.
        this.capacities[index] = (short)this.capacityFor(index);
    }
    
    
    // Update specific slotted cost
    public final void updateCost(byte index) {
        this.costs[index] = (short)this.costFor(index);
    }
    
    
    // Update all slotted capacities
    private void updateCapacities() {
        this.capacities = new short[4];
        for (byte i = 0; i < 4; ++i) {
            
            // A negative type id marks an empty slot; costs have no such mark, since costFor
            // returns 0 for unknown types.
            if (this.typeIds[i] < 0) {
                this.capacities[i] = -1; // Empty slot

            } else {
                this.capacities[i] = (short)this.capacityFor(i);
            }
        } 
    }
    
    
    // Update the cost of all slots
    private void updateCosts() {
        for (byte i = 0; i < 4; ++i) {
            this.costs[i] = (short)this.costFor(i);
        } 
    }
    
    
    // Capacity of the slot's skill type at its level
    private int capacityFor(byte index) {
        byte value = this.levels[index];
        switch (this.typeIds[index]) {
            case 0:
                // Type 0 at level 2 gives 150. Types 7-9 at level 3 give 110, types 10-12 at level
                // 3 give 180, and an unknown type gives 0.
                return 160 - value * 5;
            case 1:
                return 245;
            case 2:
                return 140 - value * 20;
            case 3:
                return 80;
            case 4:
                return 260;
            case 5:
                return 230;
            case 6:
                return 60;
            case 7:
            case 8:
            case 9:
                return (14 - value) * 10;
            case 10:
            case 11:
            case 12:
                return (21 - value) * 10;
        } 
        return 0;
    }
    
    
    // Mp cost of the slot's skill type at its level
    private int costFor(byte index) {
        byte value = this.levels[index];
        switch (this.typeIds[index]) {
            case 0:
                // Type 0 at level 3 costs 50 and types 10-12 at level 2 cost 168; type 2 is free.
                return 80 - value * 10;
            case 1:
                return 40;
            case 2:
                return 0;
            case 3:
                return 70;
            case 4:
                return 160 - value * 15;
            case 5:
                return (14 - value) * 10;
            case 6:
                return (7 - value) * 10;
            case 7:
            case 8:
            case 9:
                return (14 - value) * 10;
            case 10:
            case 11:
            case 12:
                return 180 - value * 6;
        } 
        return 0;
    }
    
    
    // Find base values as a byte
    private byte baseValueFor(byte index) {
        
        // Store current slots and levels depending on type 
        byte value = this.levels[index];
        byte type = this.typeIds[index];
        byte base = this.baseValues[index];
        
        // Compute values based on its type 
        int computed = 0;
        // Types 1 and 4 add 10 per level and type 5 adds 15*level/9 (5 at level 3); other types
        // use the base alone. The sum is narrowed to a byte when returned.
        switch(type) {
            case 1:
            case 4:
                computed = 10 * value;
                break;
            case 5:
                computed = 15 * value / 9;
                break;
        }
        
        // Return byte (base = offset)
        return (byte)(base + computed);
    }
    
    
    // Loads the record for the packed slots from the data file
    private void loadSprite(int packed, boolean deep) {
        byte[] data = GameAssets.readResource("/b/b.bdf");
        int index = 0;
        // The key table holds 35 big-endian shorts from offset 13; with no match, index stays 0
        // and the first record is used.
        for (int i = 0; i < 35; ++i) {
            if (packed == GameUtils.readShortBE(data, 13 + i * 2)) {
                index = i;
                break;
            } 
        } 
        // The offset table follows the 70 key bytes, and each entry is the absolute position of a
        // record in the file.
        int z = 13 + 70 + index * 2;
        z = GameUtils.readShortBE(data, z);
        int length = data[z++];
        this.spriteData = new byte[length];
        System.arraycopy(data, z, this.spriteData, 0, length);
        z += length;
        if (deep) {
            GameAssets.instance.loadBodyData(data, z);
        }
        // Seven bytes after the sprite data are skipped in both cases; on a deep load,
        // loadBodyData is pointed at them.
        z += 7;
        for (int j = 0; j < 4; ++j) {
            this.typeIds[j] = data[z++];
            if (deep && this.typeIds[j] >= 0) {
                // The base value is the file byte at the type id's position, which lies in the 13
                // bytes before the key table for type ids 0 to 12.
                this.baseValues[j] = data[this.typeIds[j]];
                GameAssets.instance.loadSliceByIndex("/b/bk.s", this.typeIds[j]);
            } 
        } 
    }
    
    
    /**
     * Fills GameAssets.npcData with one row per filled slot. Row i holds slot i's slice, and i
     * only runs up to the number of filled slots.
     */
    private void loadSprites() {
        int length = 0;
        for (int i = 0; i < 4; ++i) {
            if (this.typeIds[i] > -1) {
                ++length;
            }
        } 
        GameAssets.npcData = new byte[length][];
        for (int i = 0; i < length; ++i) {
            if (this.typeIds[i] >= 0) {
                GameAssets.npcData[i] = GameAssets.instance.loadSliceByIndex("/b/bk.s", this.typeIds[i]);
            } 
        } 
    }
    
    
    // Save the current state into an array
    public final byte[] saveState() {
        // Layout: bytes 0-7 are slot/level pairs, 8-11 are experience (big-endian), 12-13 are
        // level, and 14 is autoRepeat.
        byte[] data = new byte[15];
        int y = 0;
        for (int x = 0; x < 4; ++x) {
            data[y++] = this.slots[x];
            data[y++] = this.levels[x];
        } 
        GameUtils.writeIntBE(this.experience, data, y);
        y += 4;
        GameUtils.writeShortBE(this.level, data, y);
        y += 2;
        data[y++] = (byte)((this.autoRepeat) ? 1 : 0);
        return data;
    }
    
    
    // Restores the state written by saveState
    public final void loadState(byte[] data) {
        int z = 0;
        // Fresh arrays replace the old ones, so references held elsewhere keep the previous
        // values.
        this.slots = new byte[4];
        this.levels = new byte[4];
        for (int x = 0; x < 4; ++x) {
            this.slots[x] = data[z++];
            this.levels[x] = data[z++];
        } 
        this.experience = GameUtils.readIntBE(data, z);
        z += 4;
        this.level = GameUtils.readShortBE(data, z);
        z += 2;
        this.autoRepeat = (data[z++] == 1);
        // The refresh is shallow, so costs, capacities and base values are not recomputed from the
        // loaded levels.
        this.refresh(false);
    }
    
    
    // Adds experience, levelling up while the threshold is reached
    public final void addExperience(int extra) {
        // Each pass subtracts the current threshold and then levels up. From level 1 with 1
        // experience, adding 200 gives 201-80 = 121 at level 2, whose threshold of 168 stops the
        // loop.
        for (this.experience += extra;this.experience >= this.expThreshold;this.experience -= this.expThreshold,this.levelUp()) {}
        // A negative amount that drives experience below zero is clamped to 0.
        if (this.experience < 0) {
            this.experience = 0;
        }
    }
    
    
    /**
     * At level 99 the threshold stays the same, so addExperience keeps subtracting it without
     * raising the level.
     */
    private void levelUp() {
        if (this.level < 99) {
            ++this.level;
            this.recalcThreshold();
        } 
    }
    
    
    /**
     * level²*(level-1) + 80*level, so level 1 needs 80, level 2 needs 168 and level 10 needs 1700.
     */
    private void recalcThreshold() {
        this.expThreshold = (this.level * this.level * (this.level - 1) + 80 * this.level);
    }
}
