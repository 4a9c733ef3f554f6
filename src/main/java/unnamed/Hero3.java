/*
 * Specialises Hero2 with its own default stats and skill tables. canAct is driven by waitCount,
 * the current frame of the skill held in slotStates[cursor]: on set frames it strikes, moves,
 * shakes the map, shows overlays or applies buffs, and it returns false when a required hit
 * misses. The other methods supply per-skill damage, costs and damage adjustments, derived stats
 * from equipment and skill levels, and checks that the weapon fits a slot.
 */
package unnamed;

public class Hero3 extends Hero2 {
    
    // Per-index values returned by costFor
    public static final short[] skillTimers = new short[]{80, 60, 120, 260, 260, 120, 160};
    
    public Hero3(short x, short y, byte width, byte height) {
        super(x, y, width, height);
        reset2();
    }
    

    // Reset defaults
    public void reset2() {
        // The parent's defaults are applied first and then overwritten by these values.
        super.reset2();
        weaponId = 13;
        baseAttack = 12;
        baseDefense = 9;
        baseSpeed = 11;
        baseLuck = 10;
    }
    
    
    // Get maximum skill level of skill at index
    public byte maxSkillLevel(int k) {
        // The checks run in order: 0-3 give k+1, 13 gives 1, 11, 12 and 14 and up give 3, and 4-10
        // give 5.
        if(k < 4)
            return (byte)(k + 1);
        if(k == 13)
            return 1;
        if(k >= 11)
            return 3;
        return (byte)5;
    }
    
    
    // 9 maps to 4 and 10 to 9; other values are returned unchanged
    public byte tileOf(byte k) {
        if (k == 9) return 4;
        if (k == 10) return (byte) (k - 1);
        return k;
    }
    
    
    // Handles the current action frame of the selected skill; false when a required hit misses
    public boolean canAct() {
        byte slot = slotStates[cursor];
        switch (slot) {
            case 0:
            case 1:
            case 2:
                // Slots 0 to 2 attempt their hits on frame 2 only.
                if (waitCount == 2) {
                    return tryStrikeAndAttack(slot);
                }
                break;
            case 3:
                if (waitCount == 2) {
                    frameFlip = true;
                }
                else if (waitCount == 3) {
                    return tryStrikeAndAttack(slot);
                }
                break;
            case 5:
                // Slot 5 plays a sound on frame 1. On frame 2 it strikes, then dashes one or two
                // tiles at 16 px per tile, and a far attack is tried only on the two-tile dash.
                if (waitCount == 1) {
                    SoundManager.playSfx((byte)5);
                } else if (waitCount == 2) {
                    boolean tried = false;
                    // attemptAttack sets direction only on success, so clearing it first keeps a
                    // failed check from moving the hero.
                    direction = 0;
                    if (tryStrike(slot)) {
                        tried = true;
                    }
                    if (attemptAttack()) {
                        int damage = calcWeaponPower();
                        if (direction == 2 && tryAttackFar(slot, startDir, damage)) {
                            tried = true;
                        }
                        moveBy(16 * direction);
                    }
                    direction = 0;
                    return tried;
                } 
                // After the dash frame the map shakes each frame: directions 1 and 2 shake
                // vertically by ±5, and 3 and 4 shake horizontally.
                if (waitCount > 2) {
                    switch (startDir) {
                        case 1:
                            GameManager.worldMap.setShake(0, 5);
                            break;
                        case 2:
                            GameManager.worldMap.setShake(0, -5);
                            break;
                        case 3:
                            GameManager.worldMap.setShake(5, 0);
                            break;
                        case 4:
                            GameManager.worldMap.setShake(-5, 0);
                            break;
                    } 
                }
                break;
            case 4:
            case 9:
                GameManager.worldMap.setShakeX(4, waitCount);
                // Frames 2 to 5 attack direction indices 0 to 3 in turn, and the first miss ends
                // the action with false.
                if (waitCount >= 2 && waitCount <= 5) {
                    if (attackDirection(slot, (byte)(waitCount - 2))) {
                        SoundManager.playSfx((byte)0);
                    } else {
                        return false;
                    }
                }
                break;
            case 6:
                // Slot 6 flips on frame 3. Frame 4 needs a hit on the target here; the frame 5 hit
                // further along startDir+8 is optional.
                if (waitCount == 3) {
                    frameFlip = true;
                } else if (waitCount > 3) {
                    GameManager.worldMap.setShakeX(4, waitCount);
                    GameManager.worldMap.setShakeY(4, waitCount);
                    if (waitCount == 4) {
                        if (tryTargetedSkill(slot, 0)) {
                            SoundManager.playSfx((byte)0);
                        } else {
                            return false;
                        }
                    } else if (waitCount == 5) {
                        tryTargetedSkill(slot, 1);
                    }
                }
                break;
            case 7:
                if (waitCount == 0) {
                    enraged = true;
                    recalcStats();
                    addDelayEffect((byte)30, 140);
                    SoundManager.playSfx((byte)5);
                }
                break;
            case 8:
                if (waitCount == 10) {
                    taunted = true;
                    // At skill level 2 the combo starts at 2*14 + 20 = 48.
                    combo = skillLevels[8] * 14 + 20;
                    addDelayEffect((byte)31, 120);
                    SoundManager.playSfx((byte)5);
                }
                break;
            case 10:
                if (waitCount == 1) {
                    SoundManager.playSfx((byte)5);
                } else if (waitCount == 9) {
                    attackArea(slot);
                }
                // Frames 3 to 9 keep overlay 0 and burning on; frame 9 switches to overlay 1 and
                // clears burning, and every other frame hides the overlay.
                if (waitCount > 2 && waitCount < 10) {
                    burning = true;
                    Level.showOverlay(0);
                    if (waitCount == 9) {
                        Level.showOverlay(1);
                        burning = false;
                    } 
                    break;
                } 
                Level.hideOverlay();
                break;
        } 
        // Frames that require no hit count as success.
        return true;
    }
    
    
    // Tries a strike and a follow-up attack; true if either hit
    private boolean tryStrikeAndAttack(byte slot) {
        boolean hit = false;
        int damage = calcWeaponPower();
        // Both attempts always run, even when the first one hits.
        if (tryStrike(slot)) 
            hit = true;
        if (tryAttackBehind(slot, startDir, damage)) 
            hit = true;
        return hit;
    }
    
    
    // Attempting to strike by target at position
    private boolean tryTargetedSkill(byte skill, int mode) {
        Creature creature = null;
        switch (mode) {
            case 0:
                creature = findTargetHere();
                break;
            case 1:
                // startDir plus 8 selects the far tile in the same direction, so direction 1 looks
                // up index 9.
                creature = findTargetAt((byte)(this.startDir + 8));
                break;
        } 
        if (creature != null 
                && tryAttack(creature, skill, calcWeaponPower(), hitBonus, critBonus)) {
            // Only a landed hit freezes the creature, with delay effect 32 for 200 ticks.
            creature.frozen = true;
            creature.addDelayEffect((byte)32, 200);
            return true;
        } 
        return false;
    }
    
    
    // Checks the tiles ahead: direction becomes 2 when two steps are possible, 1 for one
    public boolean attemptAttack() {
        Level map = GameManager.worldMap;
        byte dx = Tables.offsetsX[startDir];
        byte dy = Tables.offsetsY[startDir];
        // Two steps need the tile two ahead to be free and the tile between to have a non-negative
        // collision value; collisionMap is indexed row first.
        if (map.isFree(this.tileX + dx + dx, this.tileY + dy + dy)
                && map.collisionMap[this.tileY + dy][this.tileX + dx] >= 0) {
            direction = 2;
            return true;
        }
        if (map.isFree(this.tileX + dx, this.tileY + dy)) {
            direction = 1;
            return true;
        }
        return false;
    }
    
    
    // Recalculates derived stats
    public void recalcExtras() {
        int attack = this.weaponId + this.bonuses[0];
        // With weaponId 13 and bonus 3 the attack is 16, and skill 14 at level 2 raises it to 16 +
        // 32/10 = 19.
        this.bonusAttack = attack + attack * this.skillLevels[14] / 10;
        // + binds tighter than >>, so a quarter of the weapon sum is added (16 >> 2 = 4).
        this.defensePower += this.weaponId + this.bonuses[0] >> 2;
        
        if (this.skillLevels[11] > 0) {
            this.evasion -= this.skillLevels[11] * 3;
        }

        // With base defense 9 and bonus 7, the hit chance is 8 + (16 >> 3) = 10.
        this.hitChance = 8 + (this.baseDefense + this.bonuses[2] >> 3);
        this.baseSkillCost -= this.skillLevels[12] > 0 ? this.skillLevels[12] * 7 : 0;
        // With base attack 12, no bonus and level 5, max hp is 17*12 = 204.
        this.maxHp = (this.baseAttack + this.bonuses[1] + this.level) * 12;
    }
    
    
    // Skill damage
    public int damageFor(int index) {
        switch (index) {
            case 4:
            case 5:
                return this.rangeBounds[Hero2.minIndex];
            case 6:
                return this.rangeBounds[Hero2.minIndex] - this.skillLevels[6] * 5;
            case 7:
                return this.maxMp / 6 - this.skillLevels[index] * 5;
            case 8:
                return this.maxMp / 6;
            case 9:
                // One and a half times the lower bound, so 40 gives 60; slot 10 gives four fifths
                // of max mp, so 100 gives 80.
                return (this.rangeBounds[Hero2.minIndex] * 3 >> 1);
            case 10:
                return (this.maxMp << 2) / 5;
        } 
        
        return 0;
    }
    
    
    // Value from skillTimers at index
    public short costFor(int index) {
        return skillTimers[index];
    }
    
    
    // Adjusts an amount for the given skill type
    public int computeDamage(byte type, int amount, Creature creature) {
        int value = amount;
        switch (type) {
            case 6:
            case 4:
                // Types 4 and 6 add amount/(8-level); an amount of 70 at level 3 becomes 70 + 14 =
                // 84.
                value += amount / (8 - this.skillLevels[type]);
                break;
            case 5:
                // Type 5 costs the hero level/3+3 hp and then falls through to type 9's bonus of
                // amount/(6-level).
                addHp(-(this.level / 3 + 3));
            case 9:
                value += amount / (6 - this.skillLevels[type]);
                break;
            case 8:
                // Type 8 ignores the incoming amount.
                value = 20 + this.skillLevels[type] * 14;
                break;
            case 10:
                // The roll succeeds more often with higher hero level and luck and with lower
                // creature attack. On success an Actor takes amount*(3+level)/3 and any other
                // creature takes its full max hit points; on failure the amount is unchanged.
                if (GameUtils.randomRange(0, 100) < 50 
                        + this.level - creature.attackPower + this.baseLuck + this.bonuses[4]) {
                    if (creature instanceof Actor) {
                        value = amount * (3 + this.skillLevels[10]) / 3;
                        break;
                    } 
                    value = creature.maxHitPoints;
                } 
                break;
        } 
        return value;
    }
    
    
    // Checks whether the equipped weapon fits the given slot
    public boolean canUseSlot(byte slot) {
        Item weapon = getWeapon();
        // Without a weapon no slot is usable; otherwise slot 4 needs type code 1, slot 6 needs
        // type code 0, and every other slot accepts any weapon.
        if (weapon == null) {
            return false;
        }
        switch (slot) {
            case 4:
                if (weapon != null && weapon.typeCode == 1) {
                    break;
                }
                return false;
            case 6:
                if (weapon != null && weapon.typeCode == 0) {
                    break;
                }
                return false;
        } 
        return true;
    }
    
    
    // Sets and returns whether no weapon is equipped
    public boolean canMove() {
        // Has the side effect of refreshing the unarmed flag, and returns true when no weapon is
        // equipped.
        if (getWeapon() == null) {
            this.unarmed = true;
        } else {
            this.unarmed = false;
        } 
        return this.unarmed;
    }
}
