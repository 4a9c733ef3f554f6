/*
 * Enemy actor on the tile board, run by a numeric state machine. Each update processes effects and
 * may skip its work when off screen and far from the hero. It then counts hurtTimer down,
 * updateState branches on state, and advanceFrame ticks timers and loops the animation. cooldown
 * gates attacks and restTimer gates the target search, and both fall only in state 1. Hits go
 * through resolveHit or resolveRangedHit into takeDamage, which starts state 6; from there
 * updateDying ends in dropLoot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Actor whose stats come from UnitStats.all[slot]; profile.rarity picks melee (KIND_MELEE) or
 * ranged (KIND_RANGED) attacks.
 */
public class Creature extends MovingActor{
	public static byte KIND_MELEE=0;
	public static byte KIND_RANGED=1;
	/**
	 * Per profile.rank, the waitCount of the attack animation on which a melee hit lands.
	 */
	private static final byte[] attackFrames = {1,1,1,1,2,2,2,2,2,2,2,1,1,2,1,1,2,3,3,3,3,4,3};
	public UnitStats profile;
	public byte attackPower;
	public short maxHitPoints;
	public short hitPoints;
	public short attackDamage;
	/**
	 * Set to profile.mpMax + 1 by startCooldown; an attack can start only when this is 0.
	 */
	public byte cooldown;
	
	public byte deathTimer;
	/**
	 * Ticks until decideAction may search for a target; finishAction refills it.
	 */
	public byte restTimer;
	/**
	 * Set to 4 by takeDamage and lowered each update; draw shifts the sprite at 3 and 1.
	 */
	public byte hurtTimer;
	public byte direction;
	public boolean onScreen;
	public boolean attacked; 
	/**
	 * Hides the sprite and shadow; starts from profile.canEquip, is cleared by any landed hit and
	 * is set again at deathTimer 3.
	 */
	public boolean vanished;
	public byte kindId;
	public Entity target;
	
	private byte restBonus;
	private int startX;
	private int startY;

	public Creature(short x,short y,byte kind,byte slot){
		super(x, y,(byte) 8,(byte)8);
		kindId=slot;
		onScreen = true;
		direction = 0;
		hurtTimer = 0;
		profile=UnitStats.all[slot];
		startX=tileX;
		startY=tileY;
		// Only profiles with exp > 0 get the random bonus; each point adds 1 attackPower, 20
		// maxHitPoints and 3 attackDamage, e.g. level 5, attack 100, l=2 gives 7 and 140.
		byte l = profile.exp > 0 ? (byte)GameUtils.randomRange(0, 2) : 0;
		attackPower=(byte)(profile.level+l);
		maxHitPoints=(short)(profile.attack+l*20);
		attackDamage=(short)(profile.defense+l * 3);
		restTimer=profile.hpMax;
		cooldown=profile.mpMax;
		// Layer 2 for profile.group 1, else 1; draw moves the sprite 8 px right for each layer
		// above 1.
		drawLayer=(byte) (profile.group==1?2:1);
		hitPoints=maxHitPoints;
		this.attacked=false;
		frozen=false;
		burning=false;
		chilled=false;
		vanished=profile.canEquip;
		setPosition(x, y);
	}

	@Override
	public void setPosition(short x, short y) {
		// Leave the board cells of the old position before moving, then enter the board again at
		// the recomputed tile.
		removeFromBoard();
		super.setPosition(x, y);
		updateTileCoords();
		placeOnBoard();
	}
	@Override
	public void draw(int offsetX,int offsetY) {
		int x=offsetX+ posX+width+(drawLayer-1)*8;
		int y=offsetY+ posY+ height;
		// Uses a 16 px cull margin; off screen, effects and listeners still update, and onScreen
		// false turns on the distance check in update.
		if(x < -16||y < 0||x > GameCanvas.screenWidth2 + 16||y>GameCanvas.panelTop + 32) {
			updateEffects(x,y);
			notifyListeners(x,y);
			this.onScreen=false;
			return;
		}
		this.onScreen=true;
		if (vanished) {
			updateEffects(x,y);
			notifyListeners(x,y);
			return;
		}
		
		int x1 = x;
		int y1 = y;
		if (this.hurtTimer==3||this.hurtTimer==1) {
			x1 = x + Tables.offsetsX[this.direction] * 3;
			y1 = y + Tables.offsetsY[this.direction] * 3;
		}
		// Types 1 and 7 get two shadows 8 px apart; types 6, 9, 10 and 16 get a different, higher
		// shadow.
		switch( profile.type ) {
		default:
			BaseCanvas.currentGraphics.drawImage(GameAssets.snowA, x1, y1 + 6, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 1:
		case 7:
			BaseCanvas.currentGraphics.drawImage(GameAssets.snowA, x1 + 8 - 3, y1 + 6, Graphics.BOTTOM | Graphics.HCENTER);
			BaseCanvas.currentGraphics.drawImage(GameAssets.snowA, x1 - 3, y1 + 6, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 9:
		case 10:
		case 16:
		case 6:
			BaseCanvas.currentGraphics.drawImage(GameAssets.snowB, x1, y1 + 4, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		}
		switch( state ){
		default:
			this.drawEffect((byte) 0, this.startDir, x1, y1);
			break;
		case 3:
			this.drawEffect((byte) 2, this.startDir, x1, y1);
			break;
		case 2:
			this.drawEffect((byte) 1, this.startDir, x1, y1);
			break;
		case 4:
		case 6:
			this.drawEffect((byte) 3, this.startDir, x1, y1);
			break;
		}
		updateEffects(x,y);
		notifyListeners(x,y);
	}
	public void drawEffect(byte type, byte dir, int x, int y) {
		GameCanvas.drawFrame(this.kindId, type,this.waitCount, dir, x, y);
	}
	@Override
	public void onStep() {
		decideAction();
	}
	@Override
	public void update() {
		waitCount++;
		this.processEffects();
		// With no target, a creature beyond profile.cost tiles on either axis does nothing; beyond
		// 4 tiles it also drops its target. With cost 6 and the hero 5 tiles away, it passes the
		// first test but returns at the second.
		if(!onScreen){
			final Hero2 hero=GameManager.hero;
			final byte dx = distanceX(hero);
			final byte dy = distanceY(hero);
			if(dx>profile.cost || dy>profile.cost)
				if (target==null)return;
			if(dx>4||dy>4){
				target=null;
				return;
			}
		}
		if (this.hurtTimer > 0) {
			--this.hurtTimer;
		}
		this.updateState();
		advance();
		advanceFrame();
	}
	@Override
	public void onEffectTick(AnimationBase anim) {
		switch (anim.type) {
		default:break;
		case 3:
			if (anim.elapsed == 2 || anim.elapsed == 5) {
				final Companion item = GameManager.hero.getCurrentItem();
				final int damage=((20 + item.level * 27 / 10 + GameManager.hero.baseLuck + GameManager.hero.bonuses[4]))*item.levels[item.activeSlot]*2/3;
				this.resolveRangedHit(damage, this.startDir, Tables.levelTable[3]);
				SoundManager.playSfx((byte) 3);
			}
			break;
		case 7:
			if (anim.elapsed % 7 == 1) {
				final Companion currentItem = GameManager.hero.getCurrentItem();
				final int damage2=( (30 + currentItem.level + GameManager.hero.baseLuck + GameManager.hero.bonuses[4]))*currentItem.levels[currentItem.activeSlot]*2/3;
				this.resolveRangedHit(damage2, this.startDir, Tables.levelTable[7]);
			}
			break;
		case 26:
			// Every 10 ticks hero.facing comes straight off hitPoints rather than going through
			// takeDamage.
			if (anim.elapsed % 10 == 0) {
				this.hitPoints = (short) (this.hitPoints -GameManager.hero.facing);
				this.addListener(new StatusIcon((byte) -5, this.profile.type, GameManager.hero.facing + this.attackPower));
				this.addListener(new TimedAction((byte)21));
			}
			break;
		}
	}
	@Override
	public boolean canRemove(AnimationBase anim) {
		switch (anim.type) {
		default: return true;
		case 25:chilled = false;break;
		case 26:burning = false;break;
		case 32:frozen = false;break;
		}
		return false;
	}

	public void updateState() {
		final boolean alignedToTile = !this.alignedX && !this.alignedY;
		if (this.state == 6) {
			this.updateDying();
			return;
		}
		// chilled forces state 4 only at that moment; state 4 ends once waitCount reaches 2.
		if (this.chilled && alignedToTile) {
			this.setState((byte)4);
		}
		switch(this.state){
		case 4:	
			if(this.waitCount >=2)
				finishAction(false);
			break;
		case 1:
			decideAction();
			break;
		case 3:
			updateRecover();
			break;		
		case 2:
			if (alignedToTile)
			     rest();
			break;
		}
	}
	public void updateDying() {
		// Trace from 6: TimedAction 20 at 5, vanished at 3, and at 0 dropLoot sets state 7, which
		// updateState no longer handles.
		switch (this.deathTimer) {
		case 5:
			this.addListener(new TimedAction((byte)20));
			break;
		case 3:
			this.vanished = true;
			break;
		default:
			if (this.deathTimer < 1) {
				this.dropLoot();
			}
			break;
		}
		--this.deathTimer;
	}
	
	 public void fireProjectile(byte type,byte secondary) {
		 GameManager.worldMap.insertEntity(new BouncingShot(this,this.startDir,tileX,tileY,type,secondary,true));
	 }
	
	public void updateAttack() {
		final int frameCount=getFrameCount((byte)3);
		// A tick that lands the melee hit or fires a shot skips the finish test; ranged types
		// other than 0 and 9 fire nothing.
		if (this.profile.rarity == KIND_MELEE && this.waitCount == attackFrames[this.profile.rank]) {
			GameManager.hero .takeHit(this, this.attackDamage, this.startDir);
		}else if (this.profile.rarity == KIND_RANGED && this.waitCount == frameCount-1) {
			if (this.profile.type == 9) {
				fireProjectile((byte)1,(byte)3);
			}else if (this.profile.type==0){
				fireProjectile((byte)0,(byte)3);
			}
		}else if (this.waitCount >= frameCount) {
			finishAction(false);
			this.decideAction();
		}
	}
	public void updateRecover() {
		final int frameCount=getFrameCount((byte)3);
		if (this.waitCount >= frameCount) {
			finishAction(false);
			this.decideAction();
		}
	}
	
	public boolean tryAttack(final Entity entity) {
		if (this.profile.rarity == KIND_RANGED) {
			// ranged units reach up to three tiles ahead
			for(byte i=1;i<=3;++i){
				if(getNeighbor(this.startDir,i)==entity){
					startCooldown();
					return true;
				}
			}
		}else {
			if(findAdjacent(this.startDir, entity)==entity){
				startCooldown();
				return true;
			}
		}
		return false;
	}
	
	public void decideAction() {
		final Hero2 hero = GameManager.hero;
		// Attacking comes first; the search runs only once restTimer has reached 0.
		if (this.cooldown==0 &&  tryAttack(hero)) {
			return;
		}
		if (this.restTimer==0) {
			findTarget();
		}
	}
	
	public void findTarget() {
		final Hero2 hero = GameManager .hero;
		final Companion item = hero .getCurrentItem();
		// steerToward aims to stay 3 tiles off for ranged units and 1 for melee, matching
		// tryAttack's reach.
		final int targetTile = this.profile.rarity == KIND_RANGED ? 3 : 1;
		// Once locked on the hero, the chase skips the range check; only update's off-screen rule
		// clears target.
		if (this.target == hero) {
			this.steerToward(hero, (byte)targetTile);
		} else {
			final Entity pickedTarget = this.pickTargetInRange(hero, item);
			if (pickedTarget != null) {
				this.steerToward(pickedTarget, (byte)targetTile);
				this.target = pickedTarget;
			} else {
				this.wander();
			}
		}
	}
	
	public void rest() {
		// With about even odds, restBonus grows by hpMax / 2 and the search reruns at once; hpMax
		// 10 gives restBonus 5, 10, 15 and 20, after which growth stops and finishAction runs.
		if (this.restBonus < this.profile.hpMax *2 && MovingActor.rand.nextInt() > 0) {
			this.restBonus += this.profile.hpMax >> 1;
			this.restTimer=0;
		} else {
			finishAction(false);
		}
		this.decideAction();
	}
	/**
	 * States above 4 give -1, so advanceFrame resets waitCount on every tick in state 5.
	 */
	public int getFrameCount(byte aiState) {
		if(aiState>4){
			return -1;
		}
		return GameAssets.enemyIndexes[this.kindId][aiState-1];
	}
	public void advanceFrame() {
		if(state==1){
			if (this.cooldown > 0) {
				--this.cooldown;
			}
			if (this.restTimer > 0) {
				--this.restTimer;
			}
		}else if(state==3){
			updateAttack();
			return;
		}else if(state==6||state==7||state==8){
			return;
		}
		if(this.waitCount>=getFrameCount(this.state)||this.waitCount<0){
			this.waitCount = 0;
		}
	}
	public void wander() {
		// Random direction 1 to 4; masking to 0–255 keeps the remainder non-negative.
		this.setDirection((byte) ((rand.nextInt()& 255) % 4 + 1));
		// Moves with about even odds when not blocked; otherwise it rests in state 1.
		if (this.rand.nextInt() > 0 && !isBlocked()) {
			this.setState((byte) 2);
		} else {
			finishAction(true);
		}
	}
	public final void finishAction(boolean fullReset) {
		// hpMax 10 plus a restBonus of 15 gives 25 ticks of rest.
		this.restTimer =(byte)(this.profile.hpMax+this.restBonus);
		this.restBonus=0;
		this.setState((byte) 1);
		this.waitCount = 0;
	}
	public byte distanceX(final Entity entity) {
		final int d = entity.tileX - this.tileX;
		return (byte)(( d > 0) ? d : (-d));
	}
	public byte distanceY(final Entity entity) {
		final int d = entity.tileY - this.tileY;
		return (byte)(( d > 0) ? d : (-d));
	}
	public final Entity pickTargetInRange(final Hero2 hero, final Companion item) {
		final byte maxDistance=this.profile.cost;
		return (this.distanceX(hero) <= maxDistance && this.distanceY(hero) <= maxDistance) ? hero : null;
	}
	public final void startCooldown(){
		this.restBonus = 0;
		// The cooldown counts down only in state 1, so it runs from the end of this attack.
		this.cooldown =(byte)(this.profile.mpMax+1);
		this.setState((byte)3);
		this.waitCount=0;
	}
	public boolean resolveHit(final Hero2 hero, final byte attackType, final int attackPower, final boolean flag, final byte dir, final byte gridRow, final byte bonusType, final byte effectType) {
		if (this.state != 7 && this.state != 6) {
			GameCanvas.instance.showTarget(this, false);
			// Dodge chance is clamped to 8–90: evasion 10, attackPower 7 and power 40 give 25, so
			// rolls below 25 dodge.
			int percent = hero.evasion + this.attackPower + this.profile.power / 5;
			if(percent>90)
				percent=90;
			else if (percent<8)
				percent=8;
			if (GameUtils.randomRange(0, 99)<percent) {
				this.addListener(new StatusIcon((byte)-2));
				return false;
			}
			this.attacked = true;
			this.vanished = false;
			final short armor = this.profile.speed;
			int baseDamage;
			if (this.frozen) {
				baseDamage=attackPower-(armor>>1);
			} else {
				baseDamage=attackPower - armor;
			}
			if (baseDamage < 0) {
				baseDamage = 0;
			}
			if (Logger.enabled) {
				baseDamage = Logger.fixedDamage;
			}
			// gridTable entries are in tenths: 15 turns 40 damage into 60.
			int finalDamage = hero.computeDamage(attackType, baseDamage * Tables.gridTable[gridRow][this.profile.flags] / 10, this);
			boolean critical = false;
			// Critical chance is 20 + attackPower - hero.level, clamped to 8–50, and is tried only
			// after the hitChance roll passes and not while weakened; weakened hits always take
			// the critRate multiplier.
			if (!hero.weakened && GameUtils.randomRange(0, 99)< hero.hitChance) {
				percent = 20 + this.attackPower - hero.level;
				if(percent<8)
					percent=8;
				else if (percent > 50)
					percent = 50;
				critical = ( GameUtils.randomRange(0, 99)< percent);
			}
			if (critical || hero.weakened) {
				// critRate is also in tenths.
				finalDamage = finalDamage * hero.critRate / 10;
			}
			if (finalDamage <= 0) {
				finalDamage = 3;
			}
			if (bonusType > 0) {
				final int roll = GameUtils.randomRange(1, 100);
				// The luck bonus is an eighth of baseLuck plus bonuses[4]: with 16 luck, type 1
				// has chance 8, so rolls 1–7 succeed.
				final int luckBonus = (hero.baseLuck + hero.bonuses[4]) >> 3;
				int chance=10;
				switch(bonusType) {
				default:break;
				case 1:
					chance = 6 + luckBonus;
					if (roll < chance) {
						finalDamage = this.maxHitPoints;
						hero.addListener( new StatusIcon((byte) -6,(byte) 6, 2));
					}
					break;
				case 2:
					chance = 10 + luckBonus;
					if (roll < chance) {
						hero.addMp((finalDamage << 2) / 5);
					}
					break;
				case 3:
					chance = 10 + luckBonus;
					if (roll < chance) {
						int healAmount=finalDamage * 3 / 5;
						hero.addHp(healAmount);
						hero.addListener( new StatusIcon((byte) -5,(byte) -1, healAmount));
					}
					break;
				case 4:
					chance = 16 + luckBonus;
					if (roll < chance) {
						hero.slowed = true;
						hero.addValueEffect((byte) -6,(byte) 10,(byte) 20);
					}
					break;
				case 5:
					chance = 16 + luckBonus;
					if (roll < chance) {
						hero.weakened = true;
						hero.addValueEffect((byte) -6,(byte) 1,(byte) 20);
					}
					break;
				case 6:
					chance = 16 + luckBonus;
					if (roll < chance) {
						this.applyFreeze(40);
					}
					break;
				}
			}
			this.takeDamage(finalDamage, dir);
			if (critical) {
				this.addListener(new TimedAction((byte)22));
				if(GameLoop.vibrateOn){
					SoundManager.playSfx((byte)0);
				}
			}else {
				// Effect 33 plays as a 4-tick AnimatedEffect; other types play as TimedActions.
				if(effectType==33){
					this.addListener(new AnimatedEffect(effectType,4));
				}else{
					this.addListener(new TimedAction(effectType));
				}
				SoundManager.playSfx((byte)4);
			}
			return true;
		}
		return false;
	}
	public void resolveRangedHit(final int damage, final byte dir, final byte gridRow) {
		if (this.state != 7 && this.state != 6) {
			// Only profiles with team 96 or higher can evade, on a roll of 75 or more; ranged hits
			// have no critical.
			if (this.profile.team >= 96 && GameUtils.randomRange(1, 100) >= 75) {
				this.addListener(new StatusIcon((byte)-2));
				return;
			}
			this.attacked = true;
			this.vanished = false;
			final int luck=this.profile.luck;
			int baseDamage;
			if (this.frozen) {
				baseDamage=damage-(luck>>1);
			} else {
				baseDamage = damage - luck;
			}
			// Unlike resolveHit, negative damage becomes 3 before grid scaling.
			if (baseDamage < 0) {
				baseDamage = 3;
			}
			final int finalDamage = baseDamage * Tables.gridTable[gridRow][ this.profile.flags] / 10;
			this.addListener(new TimedAction((byte)21));
			this.takeDamage(finalDamage, dir);
		}
	}
	
	public void applyFreeze(final int cooldown) {
		// chilled makes updateState force state 4; canRemove clears it when effect 25 ends.
		this.chilled = true;
		this.addPairEffect((byte)25,this.profile.type,cooldown);
	}
	
	public void applyBurn(final int cooldown) {
		this.burning = true;
		this.addPairEffect((byte)26,this.profile.type,cooldown);
	}
	
	public final void takeDamage(final int damage, final byte dir) {
		this.hurtTimer = 4;
		this.direction = dir;
		this.hitPoints-=damage;
		// Death sets waitCount to -1 and deathTimer to 6; the damage icon still shows.
		if (this.hitPoints <= 0) {
			this.setState((byte)6);
			this.waitCount = -1;
			this.deathTimer = 6;
		}
		this.addListener(new StatusIcon((byte)-5,this.profile.type,damage));
	}
	
	public void dropLoot() {
		this.setState((byte)7);
		if(this.profile.exp!=0){
			GameManager.worldMap.queueSpawn(this.kindId, 100+ this.profile.exp, this.startX, this.startY);
			
			final int random=GameUtils.randomRange(1, Short.MAX_VALUE);
			byte dropType = -1;
			byte lootType2 = -1;
			// bonusTier above 0 checks entries 2–4, else 0–2; a roll matches an entry when it lies
			// strictly between the previous entry's threshold and its own, e.g. thresholds 1000
			// and 5000 match a roll of 3000.
			int startIdx = (GameManager.bonusTier> 0) ? 2 : 0;
			int min=0;
			int max=0;
			// drop table entries are 5 bytes: drop type, value range, cumulative roll threshold
			for (int i = startIdx; i < startIdx + 3; ++i) {
				final short prevDropRoll = i > 0 ? GameUtils.readShortLE(this.profile.extraData,(i-1)*5+3) : (short) 0;
				final short dropRoll = GameUtils.readShortLE(this.profile.extraData,i*5+3);
				if ( prevDropRoll < random && random < dropRoll) {
					dropType = this.profile.extraData[i * 5 ];
					if(dropType==29)
						dropType=23;
					lootType2 = (byte) GameUtils.randomRange(this.profile.extraData[i * 5 + 1], this.profile.extraData[i * 5 + 2]);
					break;
				}
			}
			if (dropType > -1&&dropType!=7) {
				GameManager.worldMap.addDrop(tileX, tileY,dropType,lootType2);
			}
			if (GameUtils.randomRange(1, 100) <= 65) {
				GameManager.worldMap.addMoneyDrop(tileX,tileY,(short)(20+attackPower*4));
			}
			// The chance is 20 minus the level gap, clamped to 8–40: hero level 10 and attackPower
			// 7 give 17.
			int k = 20 - (GameManager.hero.level -attackPower);
			if(k<8)
				k=8;
			else if (k>40)
				k=40;
			if (GameUtils.randomRange(1, 100)<=k) {
				GameManager.worldMap.addDrop(tileX,tileY,(byte)20,(byte)0);
			}
			if (GameUtils.randomRange(1, 100)<=10) {
				int type = (GameUtils.randomRange(1, 2)==1)?( ( attackPower < 25) ? 24 : 25):26;
				GameManager.worldMap.addDrop(tileX, tileY,(byte)type,(byte)0);
			}
			if (GameUtils.randomRange(1, 100)>= 90) {
				// The value is team / 3, less one when positive; values 11 and 12 drop nothing.
				byte l=(byte)(this.profile.team / 3);
				if(l>0)
					l--;
				if(l!=11&&l!=12)
					GameManager.worldMap.addDrop(tileX, tileY,(byte)34,l);
			}
			if (GameManager.bonusTier> 1&& GameUtils.randomRange(1, 100)>= 95) {
				GameManager.worldMap.addDrop(tileX, tileY,(byte)25,(byte)0);
			}
		}
		Hero2 hero=GameManager.hero;
		// Experience shrinks as the hero outlevels the creature: hero level 10 and attackPower 7
		// give mod2 17 and 17*17*7/20 = 101, while a gap over 20 gives 0.
		int mod2=20-(hero.level-attackPower);
		if(mod2<0)
			mod2=0;
		else if(mod2>28)
			mod2=28;
		int exp=17*mod2*attackPower/20;
		if(exp>0)
			hero.addExp(exp);
		// Gold and the tier event apply on every death, even when exp is 0.
		GameManager.collectItem( (byte) this.profile.gold);
		
		if(this.profile.tier>0){
			EventScript.instance.runEvent( this.profile.tier);
		}
	}
}
