/*
 * A player character built on Hero2 that defines its own stats and skill rules. reset2 sets the
 * base stats, and recalcExtras derives maxHp, attack, hit, block and dodge values from them and
 * from skill levels. canAct runs the effect of the skill in the current slot, with each effect
 * tied to one waitCount frame. canUseSlot gates skills by weapon typeCode or shield, costFor reads
 * the per-skill timer table, and damageFor gives a per-skill amount mostly derived from maxMp.
 */
package unnamed;

public class Hero extends Hero2 {
	public static final short[] skillTimers;

	static {
		// Read by costFor, so only indices 0 to 5 are valid there; a larger index throws
		// ArrayIndexOutOfBoundsException.
		skillTimers = new short[] { 60, 50, 70, 90, 180, 180 };
	}

	public Hero(final short x, final short y, final byte width, final byte height) {
		super(x, y, width, height);
		// Runs after the super constructor has finished, so the values set by this class's reset2
		// are the ones that hold.
		reset2();
	}

	@Override
	public void reset2() {
		super.reset2();
		this.weaponId = 10;
		this.baseAttack = 11;
		this.baseDefense = 8;
		this.baseSpeed = 12;
		this.baseLuck = 12;
		this.guarding = false;
		// Skill 10 starts at level 1, which maxSkillLevel also reports as its cap.
		this.skillLevels[10] = 1;
	}

	@Override
	public byte maxSkillLevel(final int skill) {
		// Skills 0 to 2 cap at their index plus one, so skill 0 caps at 1 and skill 2 at 3;
		// negative values also fall into this branch.
		if (skill <= 2) {
			return (byte) (skill + 1);
		}
		if (skill == 10) {
			return 1;
		}
		if (skill == 12) {
			return 3;
		}
		return 5;
	}

	@Override
	public boolean canAct() {
		// The skill comes from the slot at cursor. Each case acts only on one particular
		// waitCount, so its effect fires once per use while the other frames just return true.
		final byte skill = this.slotStates[this.cursor];
		switch (skill) {
			default: {
				return true;
			}

			case 0:
			case 1:
			case 2: {
				if (this.waitCount == 2) {
					return tryStrike(skill);
				}
				return true;
			}

			case 3: {
				if (this.waitCount == 1) {
					// Heals maxHp times the skill 3 level over 15, plus 10 per skill 14 level. For
					// example, maxHp 150 at level 3 heals 30, and skill 14 at level 2 adds 20
					// more.
					this.addHp(this.maxHp * this.skillLevels[3] / 15 + ((this.skillLevels[14] > 0) ? (this.skillLevels[14] * 10) : 0));
					SoundManager.playSfx((byte) 6);
				}
				return true;
			}

			case 4: {
				if (this.waitCount == 5) {
					final int power = this.calcWeaponPower();
					// The shot adds power / (8 - level) on top of the weapon power. At level 4
					// with power 40 this gives 40 + 10 = 50.
					GameManager.worldMap.insertEntity(new HeroShot(this, power + power / (8 - this.skillLevels[4])));
					SoundManager.playSfx((byte) 7);
					return true;
				}
				return true;
			}

			case 5: {
				if (this.waitCount == 3) {
					// At frame 3 only the frame flag is set. From frame 4 on the map shakes, and
					// the strike happens only at frame 4.
					this.frameFlip = true;
					return true;
				}
				if (this.waitCount > 3) {
					GameManager.worldMap.setShakeX(4, this.waitCount);
					GameManager.worldMap.setShakeY(4, this.waitCount);
					if (this.waitCount == 4) {
						return tryStrike(skill);
					}
				}
				return true;
			}

			case 6: {
				if (this.waitCount > 2) {
					GameManager.worldMap.setShakeX(4, this.waitCount);
					GameManager.worldMap.setShakeY(4, this.waitCount);
					if (this.waitCount == 3) {
						// The sound plays only when the attack lands, and a miss returns false.
						if (tryAttack(skill)) {
							SoundManager.playSfx((byte) 8);
							return true;
						}
						return false;
					}
				}
				return true;
			}

			case 7: {
				if (this.waitCount == 0) {
					// maxBoost must be set before recalcStats so that recalcExtras applies the
					// boost. Effect 34 lasts 70 plus 10 per skill 7 level.
					this.maxBoost = true;
					this.recalcStats();
					this.addDelayEffect((byte) 34, 70 + this.skillLevels[7] * 10);
					SoundManager.playSfx((byte) 6);
				}
				return true;
			}

			case 8: {
				if (this.waitCount == 0) {
					this.guarding = true;
					if (this.guarding) {
						// The guard effect lasts 30 plus 8 per skill 8 level, for example 54 at
						// level 3.
						this.addDelayEffect((byte) 35, 30 + (this.skillLevels[8] << 3));
						SoundManager.playSfx((byte) 6);
					}
				}
				return true;
			}
		}
	}

	public boolean tryAttack(final byte skill) {
		final Creature target = this.findTargetHere();
		// Needs a creature from findTargetHere. Only when resolveHit reports a hit is the target
		// frozen, for 20 plus 5 per skill 6 level.
		if (target != null && target.resolveHit(this, skill, this.calcWeaponPower(), false, this.startDir, this.hitBonus, this.critBonus, (byte) 33)) {
			target.applyFreeze(20 + this.skillLevels[6] * 5);
			return true;
		}
		return false;
	}

	@Override
	public byte tileOf(final byte skill) {
		return skill;
	}

	@Override
	public void drawStep(final int x, final int y, final byte dir) {
		if (this.guarding) {
			drawCell((byte) 12, dir, x, y);
			return;
		}
		super.drawStep(x, y, dir);
	}

	@Override
	public void drawAttack(final int x, final int y) {
		if (this.guarding) {
			drawCell((byte) 13, this.startDir, x, y);
			return;
		}
		super.drawAttack(x, y);
	}

	@Override
	public void recalcExtras() {
		// For example, baseAttack 11 with no bonus at level 5 gives 16 * 13 = 208, and skill 13 at
		// 0 leaves it unchanged.
		this.maxHp = (this.baseAttack + this.bonuses[1] + this.level) * 13 * (13 + this.skillLevels[13]) / 13;
		this.bonusAttack = (this.weaponId + this.bonuses[0]) * 7 / 10;
		this.hitChance = 8 + (this.baseDefense + this.bonuses[2] >> 3);
		// defensePower is added to here, not assigned.
		this.defensePower += ((this.getShield() != null) ? this.getShield().getTotalSize() : 0);
		this.defensePower += (this.weaponId + this.bonuses[0]) / 3;
		// For example, baseLuck 12 with no bonus at level 5 gives 3 - 1 + 8 + 0 = 10.
		if ((this.blockChance = ((this.baseLuck + this.bonuses[4] >> 2) - this.level / 5 + 8 + this.skillLevels[11])) < 8) {
			// The block chance is clamped to 8..90.
			this.blockChance = 8;
		} else if (this.blockChance > 90) {
			this.blockChance = 90;
		}
		if (this.skillLevels[12] > 0) {
			this.dodgeBase += this.skillLevels[12];
		}
		if (this.maxBoost) {
			// The boost raises both maxima by 10%, plus 5% for every two levels of skill 7. For
			// example, level 4 gives *13/10.
			this.maxHp = this.maxHp * (11 + (this.skillLevels[7] >> 1)) / 10;
			this.maxMp = this.maxMp * (11 + (this.skillLevels[7] >> 1)) / 10;
		}
	}

	@Override
	public short costFor(final int index) {
		return Hero.skillTimers[index];
	}

	@Override
	public int damageFor(final int skill) {
		switch (skill) {
			default: {
				return 0;
			}
			case 3: {
				return this.maxMp / 5;
			}
			case 7: {
				return this.maxMp / 6;
			}
			case 8: {
				return this.maxMp / 10;
			}
			case 6: {
				return this.maxMp >> 3;
			}
			case 4:
			case 5: {
				return rangeBounds[Hero2.minIndex];
			}
		}
	}

	@Override
	public int computeDamage(final byte skill, final int amount, final Creature creature) {
		int value = amount;
		switch (skill) {
			case 4: {
				// Skill 4 scales the amount by (level + 4) / 3 and skill 5 by (level + 7) / 3. At
				// level 2, an amount of 30 becomes 60 and 90.
				value = amount * (this.skillLevels[skill] + 4) / 3;
				break;
			}
			case 5: {
				value = amount * (this.skillLevels[skill] + 7) / 3;
				break;
			}
		}
		return value;
	}

	@Override
	public boolean canUseSlot(final byte skill) {
		final Item weapon = this.getWeapon();
		switch (skill) {
			case 4: {
				return weapon != null && weapon.typeCode == 2;
			}
			case 5: {
				return weapon != null && weapon.typeCode == 4;
			}
			case 6:
			case 8: {
				return this.getShield() != null;
			}
			case 0:
			case 1:
			case 2: {
				return weapon != null;
			}
			default: {
				return true;
			}
		}
	}

	@Override
	public boolean canMove() {
		// Returns true only with no weapon equipped, and sets unarmed to match.
		if (this.getWeapon() == null) {
			this.unarmed = true;
		} else {
			this.unarmed = false;
		}
		return this.unarmed;
	}
}
