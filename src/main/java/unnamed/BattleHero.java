package unnamed;

/**
 * Hero of job 2 (Hero2.create type 2): weapon types 2 and 3, and a type 3 weapon in the shield
 * slot as off-hand (EquipScreen, GameAssets). Skill ids: 0..4 base strikes (slotCounts 5), 5..10
 * active skills (altSlotCounts 6), 11..14 passives. The unlock levels of 5..10 in
 * levelThresholds (1, 8, 12, 99, 25, 99) follow Hero's 3..8 (1, 8, 12, 99, 20, 99), so those
 * skills take the shapes of Hero's; the passives unlock at Hero3's levels (5, 99, 40, 28) and act
 * as Hero3's. Skill 10 (99, like Hero3's 10) is Hero3's area blow. Sound slot 9 is the one
 * GameAssets.showStartHints maps for this job.
 */
public class BattleHero extends Hero2 {
    /**
     * Slot timers returned by costFor for skills 5..10: Hero's for its skills 3..7, then Hero3's
     * for skill 10.
     */
    public static final short[] skillTimers = new short[] {60, 50, 70, 90, 180, 160};

    public BattleHero(short x, short y, byte width, byte height) {
        super(x, y, width, height);
        reset2();
    }

    public void reset2() {
        super.reset2();
        // Midway between Hero3 (13, 12, 9, 11, 10) and Hero (10, 11, 8, 12, 12), rounded down.
        this.weaponId = 11;
        this.baseAttack = 11;
        this.baseDefense = 8;
        this.baseSpeed = 11;
        this.baseLuck = 11;
    }

    /**
     * Base skill k caps at k + 1 as in Hero and Hero3, the passives at Hero3's caps (13 at 1, the
     * others at 3), the active skills at 5.
     */
    public byte maxSkillLevel(int skill) {
        if (skill < slotCounts[GameManager.currentLevel]) {
            return (byte) (skill + 1);
        }
        if (skill == 13) {
            return 1;
        }
        if (skill >= 11) {
            return 3;
        }
        return 5;
    }

    /**
     * Animation group of a skill minus 4. Skills 0..10 use groups 4..14; group 15 is effect 36
     * (AnimatedEffect) and group 16 the death group (itemIds).
     */
    public byte tileOf(byte skill) {
        return skill;
    }

    // Acts on the current frame of the queued skill; false when a blow that must land misses
    public boolean canAct() {
        byte skill = this.slotStates[this.cursor];
        switch (skill) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (this.waitCount == 2) {
                    return tryStrike(skill);
                }
                break;
            case 4:
                // The last base strike jumps first, like Hero3's.
                if (this.waitCount == 2) {
                    this.frameFlip = true;
                } else if (this.waitCount == 3) {
                    return tryStrike(skill);
                }
                break;
            case 5:
                // Heal, as Hero's skill 3: level 3 with maxHp 150 gives 30.
                if (this.waitCount == 1) {
                    addHp(this.maxHp * this.skillLevels[5] / 15);
                    SoundManager.playSfx((byte) 9);
                }
                break;
            case 6:
                // Arrow, as Hero's skill 4; the level caps at 5, so the divisor stays 3..8.
                if (this.waitCount == 5) {
                    int power = calcWeaponPower();
                    GameManager.worldMap.insertEntity(new HeroShot(this, power + power / (8 - this.skillLevels[6])));
                    SoundManager.playSfx((byte) 9);
                }
                break;
            case 7:
                // Heavy blow with a shaking view, as Hero's skill 5.
                if (this.waitCount == 3) {
                    this.frameFlip = true;
                } else if (this.waitCount > 3) {
                    GameManager.worldMap.setShakeX(4, this.waitCount);
                    GameManager.worldMap.setShakeY(4, this.waitCount);
                    if (this.waitCount == 4) {
                        return tryStrike(skill);
                    }
                }
                break;
            case 8:
                // Off-hand blow that freezes, as Hero's shield skill 6; its power is the off-hand
                // weapon's (calcPower takes any weapon).
                if (this.waitCount > 2) {
                    GameManager.worldMap.setShakeX(4, this.waitCount);
                    GameManager.worldMap.setShakeY(4, this.waitCount);
                    if (this.waitCount == 3) {
                        Creature target = findTargetHere();
                        if (tryAttack(target, skill, calcPower((Weapon) getShield()), this.hitBonus, this.critBonus)) {
                            target.applyFreeze(20 + this.skillLevels[8] * 5);
                            SoundManager.playSfx((byte) 9);
                            return true;
                        }
                        return false;
                    }
                }
                break;
            case 9:
                // Buff, as Hero's skill 7: effect 36 ends it through Hero2.canRemove, which clears
                // hpBoost and recalculates.
                if (this.waitCount == 0) {
                    this.hpBoost = true;
                    recalcStats();
                    addDelayEffect((byte) 36, 70 + this.skillLevels[9] * 10);
                    SoundManager.playSfx((byte) 9);
                }
                break;
            case 10:
                // Blow on every creature around, as Hero3's skill 10.
                if (this.waitCount == 1) {
                    SoundManager.playSfx((byte) 9);
                } else if (this.waitCount == 9) {
                    attackArea(skill);
                }
                break;
            default:
                break;
        }
        // Frames without a blow count as success.
        return true;
    }

    public void recalcExtras() {
        int attack = this.weaponId + this.bonuses[0];
        // Hero3's attack and defence shares; each level of skill 14 adds 10 percent of attack.
        this.bonusAttack = attack + (this.skillLevels[14] > 0 ? attack * this.skillLevels[14] / 10 : 0);
        this.defensePower += attack >> 2;
        // The off-hand item counts for defence as Hero's shield does.
        this.defensePower += (getShield() != null) ? getShield().getTotalSize() : 0;
        if (this.skillLevels[11] > 0) {
            this.evasion -= this.skillLevels[11] * 3;
        }
        this.hitChance = 8 + (this.baseDefense + this.bonuses[2] >> 3);
        // Skill 12 lowers the base skills' MP cost.
        this.baseSkillCost -= this.skillLevels[12] > 0 ? this.skillLevels[12] * 7 : 0;
        this.maxHp = (this.baseAttack + this.bonuses[1] + this.level) * 12;
        if (this.hpBoost) {
            // Skill 9's buff raises maxHp as Hero's skill 7 does: 10 percent, plus 5 per two
            // levels.
            this.maxHp = this.maxHp * (11 + (this.skillLevels[9] >> 1)) / 10;
        }
    }

    /**
     * MP cost of the active skills above the first; skill 5 pays the base cost (Hero2 asks only
     * for ids above slotCounts). Hero's costs for its skills 4..7, Hero3's for skill 10.
     */
    public int damageFor(int skill) {
        switch (skill) {
            case 6:
            case 7:
                return this.rangeBounds[Hero2.minIndex];
            case 8:
                return this.maxMp >> 3;
            case 9:
                return this.maxMp / 6;
            case 10:
                return (this.maxMp << 2) / 5;
            default:
                return 0;
        }
    }

    /**
     * Slot timer of active skill 5 + index.
     */
    public short costFor(int index) {
        return skillTimers[index];
    }

    public int computeDamage(byte skill, int amount, Creature target) {
        switch (skill) {
            case 6:
                // As Hero's skill 4: level 2 doubles the damage.
                return amount * (this.skillLevels[6] + 4) / 3;
            case 7:
                // As Hero's skill 5.
                return amount * (this.skillLevels[7] + 7) / 3;
            case 10:
                // As Hero3's skill 10: on a roll rising with level and luck and falling with the
                // target's attackPower, actors take (3 + level) thirds, other creatures all their
                // hit points.
                if (GameUtils.randomRange(0, 100) < 50 + this.level - target.attackPower + this.baseLuck + this.bonuses[4]) {
                    if (target instanceof Actor) {
                        return amount * (3 + this.skillLevels[10]) / 3;
                    }
                    return target.maxHitPoints;
                }
                return amount;
            default:
                return amount;
        }
    }

    /**
     * Skill 6 needs a type 2 weapon and skill 7 a type 3 weapon (the job's two types), skill 8 an
     * off-hand; heal and buff need nothing, every other skill a weapon.
     */
    public boolean canUseSlot(byte skill) {
        Weapon weapon = getWeapon();
        switch (skill) {
            case 6:
                return weapon != null && weapon.typeCode == 2;
            case 7:
                return weapon != null && weapon.typeCode == 3;
            case 8:
                return getShield() != null;
            case 5:
            case 9:
                return true;
            default:
                return weapon != null;
        }
    }

    // Sets and returns whether no weapon is equipped, as in Hero and Hero3
    public boolean canMove() {
        this.unarmed = getWeapon() == null;
        return this.unarmed;
    }
}
