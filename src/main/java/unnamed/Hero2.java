/*
 * Abstract player character built on MovingActor. It holds level, base stats, seven equipment
 * slots, fifteen skill levels and a queued combo of attack slots, and update drives it each frame
 * through cooldown and regeneration, effects, a small state machine (walking, attacking through
 * tickAttack, dying), level-ups and EventScript checks. recalcStats rebuilds every derived combat
 * value from base stats, gear bonuses and status flags, so it must run after gear, level or flags
 * such as weakened change. Subclasses chosen by create supply skill costs, damage and per-skill
 * limits. serializeState and restoreState use the same field order, and restoreState needs
 * skillLevels already allocated, as reset2 does.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Hero2 extends MovingActor {

    public byte level;
    public byte phase;
    public short strength;
    public short vitality;
    public int hp;
    public int mp;
    public int exp;
    public int maxHp;
    public int maxMp;
    public int expToNext;
    public short weaponId;
    public short baseAttack;
    public short baseDefense;
    public short baseSpeed;
    public short baseLuck;
    /**
     * Five stat channels summed from gear by recalcStats. Channel 1 feeds HP regen, 3 feeds MP
     * regen and maxMp, 2 feeds evasion and accuracy, and 4 feeds evasion.
     */
    public short[] bonuses = new short[5];
    public int attackPower;
    public int bonusAttack;
    public int defensePower;
    /**
     * Number of leading base skills with a level above zero, set by recountFilled. Together with
     * offset it limits how far canExtend lets the combo queue grow.
     */
    public byte filledSlots;
    /**
     * Combo queue. -1 marks an empty entry; values below slotCounts[currentLevel] are base skill
     * ids and higher values are extra skill ids. reset sizes it to slotCounts plus one.
     */
    public byte[] slotStates;
    /**
     * Index of the queue entry being executed, or -1 when the queue is empty, as clearSlots leaves
     * it.
     */
    public byte cursor;
    /**
     * Frames left before regeneration and slot timers tick again. startCooldown sets it to 2 or 4,
     * and canExtend refuses new entries while it is positive.
     */
    public byte cooldown;
    public int baseSkillCost;
    public int evasion;
    public int hitChance;
    public byte critRate;
    public int accuracy;
    public int dodgeBase;
    public boolean unarmed;
    public byte hitBonus;
    public byte critBonus;
    /**
     * Indexes into rangeBounds. The min entry holds the weapon's adjusted defense and the max
     * entry its adjusted attack.
     */
    public static byte minIndex = 0, maxIndex = 1;
    public short[] rangeBounds;
    public short[] rangeValues;
    public byte facing;
    private byte pendingDir;
    public byte direction;
    public boolean frameFlip;
    /**
     * Shift between the cursor and the base skill id. canExtend stores cursor+1-offset as the id,
     * hasRoom compares against slotCounts+offset, and calcPower reads skillLevels at
     * cursor-offset. clearSlots resets it to 0.
     */
    public int offset;
    public boolean active;
    public boolean weakened;
    public boolean slowed;
    public boolean enraged;
    public boolean taunted;
    public boolean burning;
    public int combo;
    public boolean maxBoost;
    public boolean guarding;
    public int blockChance;
    public boolean hpBoost;
    public boolean armored;
    public boolean buffed;
    public Equipment[] equipSlots;
    public byte equipIndex;
    public Companion currentItem;
    /**
     * One entry per skill, 15 in all. -1 means locked and 0 means unlocked with no level. Base
     * skills take the first slotCounts[currentLevel] entries and extra skills take the rest. It
     * stays null until reset2 allocates it.
     */
    public byte[] skillLevels;
    /**
     * Countdown for periodic HP regeneration in updateAnim. It is reloaded to 100 after each gain.
     */
    private byte hpRegenTimer;
    /**
     * Countdown for periodic MP regeneration in updateAnim. It is reloaded to 26 after each gain.
     */
    private byte mpRegenTimer;
    /**
     * Set to 1 by takeHit. The next draw then shifts the sprite three pixels toward lastDir once
     * and clears it.
     */
    private byte flashTimer;
    /**
     * Direction index taken from takeHit's effectType. It indexes Tables.offsetsX and offsetsY for
     * the hit shake.
     */
    private byte lastDir;
    public boolean needsRefresh;
    /**
     * Base skill count for each currentLevel, 0 to 2. It is also the index of the first extra
     * skill in skillLevels and the first extra id in slotStates.
     */
    public static final byte[] slotCounts = {4, 3, 5};
    public static final byte[] altSlotCounts = {7, 7, 6};
    /**
     * Gear slots that must share gear slot 1's non-zero secondByte for the set bonus in
     * recalcStats.
     */
    public static final byte[] keySlots = {3, 4};
    /**
     * Hero level needed to unlock base skill i. unlockSlots reads at most slotCounts entries, and
     * the largest count is 5.
     */
    public static final byte[] thresholds = {1, 99, 18, 30, 35};
    /**
     * For each currentLevel, the hero level needed for extra skill i - baseCount. Each row's
     * length equals 15 minus that level's base count (11, 12 and 10).
     */
    public static final byte[][] levelThresholds = {
        {1, 8, 99, 18, 20, 25, 99, 5, 99, 40, 28},
        {1, 8, 12, 99, 20, 99, 33, 1, 5, 28, 40, 99},
        {1, 8, 12, 99, 25, 99, 5, 99, 40, 28}};
    /**
     * Sprite entry for each currentLevel, drawn while dying (state 6) and as the shadow in state
     * 7.
     */
    public static final byte[] itemIds = {17, 18, 16};
    /**
     * Frames each slot id runs before tickAttack moves to the next queue entry, indexed by slot
     * id.
     */
    public static byte[] cooldowns;

    public abstract boolean canAct();

    /**
     * draw adds 4 to the result to pick the sprite entry for the slot being executed in state 3.
     */
    public abstract byte tileOf(byte index);

    /**
     * Runs inside recalcStats after evasion and accuracy and before maxMp and the charm bonuses
     * are applied.
     */
    public abstract void recalcExtras();

    /**
     * Upper limit that upgradeSkill checks before raising a skill.
     */
    public abstract byte maxSkillLevel(int skill);

    /**
     * attemptAttack uses the result as the MP cost of any slot id at or above the base count.
     */
    public abstract int damageFor(int category);

    public abstract short costFor(int category);

    public abstract int computeDamage(byte damageType, int category, Creature target);

    /**
     * tickAttack checks this on the first frame of each queue entry; false cancels the combo with
     * a cooldown.
     */
    public abstract boolean canUseSlot(byte skillId);

    public abstract boolean canMove();

    /**
     * Sets status flags to their defaults. Stats, skills and equipment are filled later by reset2
     * or restoreState.
     */
    public Hero2(short x, short y, byte width, byte height) {
        super(x, y, width, height);
        unarmed = false;
        rangeBounds = new short[2];
        rangeValues = new short[2];
        pendingDir = 0;
        frameFlip = false;
        offset = 0;
        active = true;
        weakened = false;
        slowed = false;
        enraged = false;
        taunted = false;
        burning = false;
        combo = 0;
        maxBoost = false;
        guarding = false;
        blockChance = 0;
        hpBoost = false;
        armored = false;
        buffed = false;
        equipIndex = 0;
        currentItem = null;
        skillLevels = null;
        flashTimer = 0;
    }

    /**
     * Base skills unlock in order and stop at the first locked one whose threshold is above the
     * level. Example for currentLevel 0 at level 18: skill 1 needs 99, so skill 2 stays locked
     * even though it needs only 18. Extra skills unlock on their own. At level 20 the extras
     * needing 1, 8, 18 and 20 open and the one needing 99 does not.
     */
    public void unlockSlots() {

        byte baseCount = slotCounts[GameManager.currentLevel];

        for (int i = 0; i < baseCount; i++) {
            if (skillLevels[i] == -1) {
                if (this.level < thresholds[i]) break;
                skillLevels[i] = 0;
            }
        }

        for (int i = baseCount; i < 15; i++) {
            if (skillLevels[i] == -1
                    && this.level >= levelThresholds[GameManager.currentLevel][i - baseCount]) {
                skillLevels[i] = 0;
            }
        }

        recountFilled();
    }

    /**
     * Type 0, 1 or 2 picks a subclass, each 8 by 9 in size. Any other type returns null.
     */
    public static Hero2 create(byte type, short x, short y) {
        Hero2 result = null;
        switch (type) {
        case 0:
            result = new Hero3(x, y, (byte) 8, (byte) 9);
            break;
        case 1:
            result = new Hero(x, y, (byte) 8, (byte) 9);
            break;
        case 2:
            result = new BattleHero(x, y, (byte) 8, (byte) 9);
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Starts a new character. It allocates skillLevels, unlocks base skill 0 and the first extra
     * skill at level 1, then loads gear from the main bag before initialising effect arrays.
     * Logger flags can start at level 99, unlock every skill at level 0, or set high strength and
     * vitality.
     */
    public void reset2() {
        GameAssets.imageSlots = new Object[16];
        this.active = true;
        this.level = 1;
        this.phase = 0;
        if (Logger.maxLevel) {
            this.level = 99;
        }

        this.skillLevels = new byte[15];

        for (int i = 0; i < 15; i++) {
            this.skillLevels[i] = (byte) (Logger.allSkills ? 0 : -1);
        }

        this.skillLevels[0] = 1;
        // slotCounts[currentLevel] is the first extra skill, so index 4, 3 or 5 depending on the
        // level.
        this.skillLevels[slotCounts[GameManager.currentLevel]] = 1;
        this.filledSlots = 1;
        recountFilled();
        this.vitality = 0;
        this.strength = 0;
        this.exp = 0;
        loadEquipment();
        GameAssets.instance.initEffectArrays();

        this.frozen = false;
        this.burning = false;
        this.chilled = false;
        this.weakened = false;
        this.burning = false;
        this.taunted = false;
        this.enraged = false;
        this.combo = 0;
        this.guarding = false;
        this.maxBoost = false;
        this.blockChance = 0;
        this.hpBoost = false;
        this.armored = false;
        this.buffed = false;
        this.unarmed = false;
        if (Logger.strongStart) {
            this.strength = 294;
            this.vitality = 49;
        }
    }

    /**
     * Clears autoRepeat on every companion first so that only the chosen one carries it.
     * findSelectedEquip relies on that to recover the index.
     */
    public void selectEquip(byte index) {
        for (int i = 0; i < GameManager.companionList.size(); i++) {
            ((Companion) GameManager.companionList.elementAt(i)).autoRepeat = false;
        }

        this.equipIndex = index;
        // index must be a valid position in companionList, or elementAt throws.
        this.currentItem = (Companion) GameManager.companionList.elementAt(this.equipIndex);
        this.currentItem.autoRepeat = true;
    }

    public void syncEquip() {
        this.equipIndex = findSelectedEquip();
    }

    /**
     * Returns the first companion with autoRepeat set, or -1 if none has it. syncEquip can store
     * that -1, which activateEquip would then pass to elementAt.
     */
    public byte findSelectedEquip() {

        for (byte i = 0; i < GameManager.companionList.size(); i++) {
            if (((Companion) GameManager.companionList.elementAt(i)).autoRepeat) {
                return i;
            }
        }
        return -1;

    }

    public void activateEquip() {
        this.currentItem = (Companion) GameManager.companionList.elementAt(this.equipIndex);
        this.currentItem.refresh(true);
    }

    /**
     * slotStates is reallocated here for the current level's base count, so reset must run before
     * any combo call after the level changes.
     */
    public final void reset() {
        super.reset();
        this.slotStates = new byte[slotCounts[GameManager.currentLevel] + 1];
        clearSlots();
        if (this.currentItem != null) {
            this.currentItem.deactivate();
        }
        this.needsRefresh = false;
    }

    /**
     * The order matters. prevState is captured after updateState and checkLevelUp but before
     * advance, so checkEnd sees only the transition advance makes, for example from moving (2) to
     * standing (1).
     */
    public void update() {
        this.waitCount++;

        // Regeneration and slot timers tick only once the cooldown has run out, and only on screen
        // 3.
        if (this.cooldown > 0) {
            this.cooldown--;
        } else if (GameManager.screenId == 3) {
            GameManager.tickSlotTimers();
            updateAnim();
        }

        processEffects();
        updateState();
        checkLevelUp();

        byte prevState = this.state;
        // A completed advance clears the needsRefresh latch, so checkEnd asks EventScript about
        // the new position once.
        if (advance()) {
            this.needsRefresh = false;
        }

        checkEnd(prevState);

    }

    /**
     * Type 4 regenerates HP when elapsed is 1, 31, 61 and so on, and MP every 10 ticks from 1.
     * Type 26 burns maxHp/30 every 10 ticks. With maxHp 300 that is 10 HP; below 30 maxHp it
     * rounds to 0.
     */
    public void onEffectTick(AnimationBase ev) {
        switch (ev.type) {
        case 4:
            if (ev.elapsed % 30 == 1) {
                addHp(this.baseAttack + this.bonuses[1]);
            }

            if (ev.elapsed % 10 == 1) {
                addMp(this.baseSpeed + this.bonuses[3]);
            }
            break;
        case 26:
            if (ev.elapsed % 10 == 0) {
                int amount = this.maxHp / 30;
                this.addHp(-amount);
                addListener(new StatusIcon((byte) -4, (byte) -1, amount));
                addListener(new TimedAction((byte) 21));
            }
            break;
        default:
            break;
        }

    }

    // Clears the flag tied to the effect; returns false when the effect type is handled here
    public boolean canRemove(AnimationBase ev) {
        switch (ev.type) {
        case -6:
            this.weakened = false;
            this.slowed = false;
            break;
        case 1:
            this.buffed = false;
            this.recalcStats();
            break;
        case 5:
            this.armored = false;
            break;
        case 25:
            this.chilled = false;
            break;
        case 26:
            this.burning = false;
            break;
        case 27:
            this.weakened = false;
            this.recalcStats();
            break;
        case 30:
            this.enraged = false;
            this.recalcStats();
            break;
        case 31:
            taunted = false;
            break;
        case 34:
            this.maxBoost = false;
            this.recalcStats();
            break;
        case 35:
            this.guarding = false;
            break;
        case 36:
            this.hpBoost = false;
            this.recalcStats();
            break;
        default:
            return true;
        }
        return false;
    }

    /**
     * Searches from the newest effect backwards and removes only the first match that canRemove
     * handles, which also clears its flag and may recalculate stats. Types that canRemove passes
     * to its default branch are never removed here.
     */
    public boolean removeEvent(byte type) {
        for (int i = effects.size() - 1; i >= 0; i--) {
            AnimationBase ev = (AnimationBase) effects.elementAt(i);
            if (ev.type == type && !canRemove(ev)) {
                effects.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Each flag mirrors an effect: burning 26, chilled 25, weakened 27.
     */
    public void clearTimers() {

        if (this.burning) {
            removeEvent((byte) 26);
        }

        if (this.chilled) {
            removeEvent((byte) 25);
        }

        if (this.weakened) {
            removeEvent((byte) 27);
        }

    }

    /**
     * State 2 is a move in progress, 3 is attacking, 6 is dying and 7 is after death.
     */
    private void updateState() {
        switch (this.state) {
        case 2:
            // A direction saved by onStep is restored only once the hero is off the grid on both
            // axes, that is mid-step around the corner.
            if (pendingDir != 0 && !this.alignedX && !this.alignedY) {
                this.setDirection(pendingDir);
                pendingDir = 0;
            }
            resetWait((byte) 4);
            break;
        case 3:
            // tickAttack indexes slotStates with cursor, so -1 is raised to 0 first.
            if (this.cursor < 0) {
                cursor = 0;
            }

            tickAttack();
            break;
        case 6:
            // The dying state lasts 9 frames of waitCount, which addHp resets to 0. It then
            // switches to state 7, queues command 8 and clears the music data.
            if (waitCount >= 9) {
                this.setState((byte) 7);
                GameManager.queueCommand((byte) 8);
                SoundManager.clearBgmData();
            }
            break;
        default:
            pendingDir = 0;
            this.resetWait((byte) 4);
            break;
        }
    }

    /**
     * Standing (state 1) counts down twice as fast as moving (state 2), and other states do not
     * count. HP regenerates every 50 standing frames or 100 moving frames; MP every 13 or 26.
     */
    private void updateAnim() {
        if (GameManager.screenId != 3) {
            return;
        }

        switch (this.state) {
        case 1:
            this.hpRegenTimer -= 2;
            this.mpRegenTimer -= 2;
            break;
        case 2:
            this.hpRegenTimer--;
            this.mpRegenTimer--;
            break;
        default:
            break;
        }

        if (this.hpRegenTimer <= 0) {
            addHp(this.baseAttack + this.bonuses[1]);
            this.hpRegenTimer = 100;
        }

        if (this.mpRegenTimer <= 0) {
            addMp(this.baseSpeed + this.bonuses[3]);
            this.mpRegenTimer = 26;
        }

    }

    /**
     * needsRefresh acts as a latch: interactWith runs once and then waits until advance clears the
     * latch or reset does. tryFacing runs only when this frame ended a move (2 to 1). A positive
     * result from either call stops the hero and drops any saved sidestep direction.
     */
    private void checkEnd(byte prevState) {
        if (GameManager.screenId == 4) {
            return;
        }

        boolean ended = false;

        if (this.state != 3 && !this.needsRefresh) {
            ended = EventScript.instance.interactWith(this);
            this.needsRefresh = true;
        }

        if (!ended && prevState == 2 && this.state == 1) {
            ended = EventScript.instance.tryFacing();
        }

        if (ended) {
            this.setState((byte) 1);
            pendingDir = 0;
            this.waitCount = 0;
        }
    }

    /**
     * px is the horizontal centre and py the bottom row of the actor, matching the BOTTOM|HCENTER
     * anchors below.
     */
    public void draw(int x, int y) {

        if (!active) {
            return;
        }
        int px = x + this.posX + width;
        int py = y + this.posY + height - 1;

        // Knock-back shake after being hit
        if (this.flashTimer == 1) {
            px += Tables.offsetsX[this.lastDir] * 3;
            py += Tables.offsetsY[this.lastDir] * 3;
            this.flashTimer--;
        }

        // frameFlip is cleared as soon as it is used, so snowB shows for one frame and snowA shows
        // otherwise.
        if (this.frameFlip) {
            this.frameFlip = !this.frameFlip;
            BaseCanvas.currentGraphics.drawImage(GameAssets.snowB, px, py + 4, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            BaseCanvas.currentGraphics.drawImage(GameAssets.snowA, px, py + 6, Graphics.BOTTOM | Graphics.HCENTER);
        }

        switch (this.state) {
        case 2: {
            drawAttack(px, py);
            break;
        }
        case 3: {
            byte slot = slotStates[cursor];
            // An empty queue entry skips the drawing of effects and listeners for this frame as
            // well.
            if (slot < 0) {
                return;
            }

            byte tile = (byte) (tileOf(slot) + 4);
            if (this.burning) {
                drawFlames(x, y);
            }

            drawCell(tile, this.startDir, px, py);
            break;
        }
        case 6:
            drawCell(itemIds[GameManager.currentLevel], (byte) 1, px, py);
            break;
        case 7:
            drawShadow(px, py);
            break;
        default:
            drawStep(px, py, this.startDir);
            break;
        }

        updateEffects(px, py);
        notifyListeners(px, py);
    }

    public void drawShadow(int px, int py) {
        GameCanvas.drawSprite(itemIds[GameManager.currentLevel], (byte) 9, (byte) 1, px, py);
    }

    public void drawCell(byte entryId, byte tileIndex, int screenX, int screenY) {
        GameCanvas.drawSprite(entryId, this.waitCount, tileIndex, screenX, screenY);
    }

    public void drawStep(int x, int y, byte dir) {
        // Sprite entry 0 is drawn when Level.SPAWN_ACTIVE is set and the hero is armed; otherwise
        // entry 1. drawFrame and drawAttack choose between their own pairs the same way.
        drawCell((Level.SPAWN_ACTIVE && (!this.unarmed)) ? (byte) 0 : 1, dir, x, y);
    }

    public void drawFrame(int x, int y, int frame) {
        GameCanvas.drawSprite((Level.SPAWN_ACTIVE && (!unarmed)) ? (byte) 0
                : (byte) 1, (byte) (frame % 4), (byte) 2, x, y);
    }

    public void drawAttack(int x, int y) {
        drawCell((Level.SPAWN_ACTIVE && (!unarmed)) ? (byte) 2 : (byte) 3, this.startDir, x, y);
    }

    /**
     * The actor leaves the occupancy board before its position changes and is placed again after
     * the tile coordinates are updated, so the board never holds it at a stale tile. The camera
     * then snaps to its new target with no easing.
     */
    public void moveBy(byte dir, byte step) {

        if (GameManager.worldMap.canMove(this, dir)) {
            removeFromBoard();
            this.posX += Tables.offsetsX[dir] * step;
            this.posY += Tables.offsetsY[dir] * step;
            updateTileCoords();
            placeOnBoard();
            GameManager.resetCameraTargets();
            GameManager.cameraX = GameManager.targetX;
            GameManager.cameraY = GameManager.targetY;
        }
    }

    // Slides around a blocked corner when both side tiles are free
    public void onStep() {
        byte dir = this.startDir;
        // Runs only when the tile ahead carries flag -128. collisionMap is indexed [y][x].
        if (GameManager.worldMap.collisionMap[this.tileY + Tables.offsetsY[dir]][this.tileX
        + Tables.offsetsX[dir]] != -128) {
            return;
        }

        // Each side direction is paired with its diagonal: counterClockwise with
        // diagonalCounterClockwise, and clockwise with diagonalClockwise.
        Level map = GameManager.worldMap;
        byte fallbackB = Tables.clockwise[dir];
        byte fallbackA = Tables.counterClockwise[dir];
        byte fallbackC = Tables.diagonalClockwise[dir];
        byte fallbackD = Tables.diagonalCounterClockwise[dir];

        // The counterclockwise side is tried first. The clockwise side is used only when the first
        // pair is not fully free, and nothing happens when neither pair is free.
        if (map.isFree(this.tileX + Tables.offsetsX[fallbackA],
                this.tileY + Tables.offsetsY[fallbackA])
                && map.isFree(this.tileX + Tables.offsetsX[fallbackD],
                this.tileY + Tables.offsetsY[fallbackD])) {
            // The original facing is saved so updateState can turn back to it once the sidestep is
            // mid-tile.
            this.pendingDir = this.startDir;
            setState((byte) 2);
            this.setDirection(fallbackA);
        } else {
            if (!map.isFree(this.tileX + Tables.offsetsX[fallbackB],
                    this.tileY + Tables.offsetsY[fallbackB])
                    || !map.isFree(this.tileX + Tables.offsetsX[fallbackC],
                    this.tileY + Tables.offsetsY[fallbackC])) {
                return;
            }
            this.pendingDir = this.startDir;
            setState((byte) 2);
            this.setDirection(fallbackB);
        }
        this.waitCount = 0;

        this.moveBy(8);
    }

    /**
     * Returns false once the entry under the cursor holds an id at or above slotCounts+offset,
     * meaning an extra skill. For currentLevel 0 with offset 0, ids 4 and up leave no room, so
     * calcPower then skips the skill-level multiplier.
     */
    public boolean hasRoom() {
        if ((this.cursor >= 0) && (slotStates[this.cursor] >= (slotCounts[GameManager.currentLevel] + this.offset))) {
            return false;
        }
        return true;
    }

    /**
     * Queues the entry after the cursor without moving the cursor, and returns true if that entry
     * is already filled. extraFlag above zero queues extra id extraFlag+slotCounts-1 (extraFlag 1
     * at currentLevel 0 gives 4) but refuses the same extra twice in a row. Otherwise it queues
     * base id cursor+1-offset, such as 0 from cursor -1.
     */
    public final boolean canExtend(byte extraFlag) {
        if (!Logger.freeCombo && !Level.SPAWN_ACTIVE) {
            return false;
        }

        // The queue stops at filledSlots+offset entries. With filledSlots 3 and offset 0, indexes
        // 0 to 2 can be queued.
        if (this.cursor + 1 >= this.filledSlots + this.offset) {
            return false;
        }

        if (this.cooldown > 0) {
            return false;
        }

        if (slotStates[this.cursor + 1] == -1) {
            if (extraFlag > 0) {
                if ((this.cursor >= 0) && (slotStates[this.cursor] == (byte) (extraFlag + slotCounts[GameManager.currentLevel] - 1))) {
                    return false;
                }

                slotStates[this.cursor + 1] = (byte) (extraFlag + slotCounts[GameManager.currentLevel] - 1);
                return true;
            } else if (this.hasRoom()) {
                slotStates[this.cursor + 1] = (byte) ((this.cursor + 1) - this.offset);
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Empties the whole combo. Every entry, the cursor and offset go back to their idle values.
     */
    public final void clearSlots() {
        for (int i = 0; i < slotStates.length; i++) {
            slotStates[i] = -1;
        }
        this.cursor = -1;
        this.offset = 0;
    }

    /**
     * skillId is a queue index. The cooldown is 4 frames when the combo reached its third entry or
     * the entry holds a non-zero id, and 2 frames only for id 0 in the first two positions. The
     * queue is then emptied and the hero returns to standing.
     */
    private final void startCooldown(int skillId) {
        if (skillId >= 2 || slotStates[skillId] > 0) {
            cooldown = 4;
        } else {
            cooldown = 2;
        }
        clearSlots();

        this.setState((byte) 1);
        this.waitCount = 0;
    }

    /**
     * On the first frame of each entry it checks usability and pays the cost, then turns toward a
     * target. When waitCount reaches that slot's duration, the combo ends if the next entry is
     * past the limit or empty; otherwise the cursor advances.
     */
    public final void tickAttack() {
        if (this.waitCount == 0) {
            if (!canUseSlot(this.slotStates[this.cursor])) {
                this.startCooldown(this.cursor);
                this.addListener(new StatusIcon((byte) -6, (byte) 3, 2));
                return;
            }

            if (!attemptAttack()) {
                return;
            }

            this.setDirection(pickBestDir());
        }

        if (waitCount == cooldowns[slotStates[cursor]]) {
            if ((this.cursor + 1 == this.filledSlots + this.offset)
                    || (slotStates[cursor + 1] == -1)) {
                this.startCooldown(this.cursor);
                return;
            }
            cursor++;
            // Set to -1 because update adds 1 before the next updateState, so the next entry
            // starts with waitCount 0 and runs its first-frame checks.
            this.waitCount = -1;
        }

        if (!this.canAct()) {
            SoundManager.playSfx((byte) 1);
        }
    }

    /**
     * A failed payment shows a status icon and cancels the combo through startCooldown, so the
     * caller only has to return.
     */
    private boolean attemptAttack() {
        int cost = baseSkillCost;
        byte baseCount = slotCounts[GameManager.currentLevel];
        // Base skills cost baseSkillCost and ids from the base count up use damageFor.
        if (slotStates[cursor] >= baseCount) {
            cost = damageFor(slotStates[cursor]);
        }

        // Skill 0 in the first position skips the MP check but still pays. With mp 2 and cost 5 it
        // goes ahead and addMp clamps mp to 0.
        if (mp < cost && (cursor != 0 || slotStates[cursor] != 0)) {
            this.addListener(new StatusIcon((byte) -6, (byte) 2, 2));
            startCooldown(this.cursor);
            return false;
        }

        if (this.slotStates[cursor] >= baseCount) {
            // Extra skills start their slot timer, numbered from 1. For example, id 4 at
            // currentLevel 0 starts timer 1.
            GameManager.startSlotTimer(slotStates[cursor] - baseCount + 1, false);
        }

        this.addMp(-cost);

        return true;
    }

    /**
     * Clamps mp to 0..maxMp and flags the MP display for redraw. Callers pass negative amounts to
     * spend.
     */
    public final void addMp(int amount) {
        this.mp += amount;
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        } else if (this.mp < 0) {
            this.mp = 0;
        }

        GameCanvas.instance.redrawMp = true;
    }

    public final void addHp(int amount) {
        this.hp += amount;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        } else if (this.hp < 0) {
            this.hp = 0;
        }
        GameCanvas.instance.redrawHp = true;

        // Reaching 0 HP enters the dying state unless Logger.immortal is set. waitCount restarts
        // so updateState's 9-frame count begins here.
        if ((!Logger.immortal) && this.hp == 0) {
            this.setState((byte) 6);
            this.waitCount = 0;
            return;
        }
    }

    /**
     * The current companion also receives the experience, so currentItem must be set before any
     * call.
     */
    public final void addExp(int amount) {
        this.exp += amount;
        this.currentItem.addExperience(amount);

        GameCanvas.redrawExpBar = true;
    }

    /**
     * Raises at most one level per call and carries the surplus forward, so a large gain spreads
     * over the following frames. At level 99 the threshold is still subtracted but no level is
     * gained. recalcStats runs first so expToNext reflects the new level. Strength grows by 3 per
     * level, and vitality by 1 on odd levels such as 3 and 5.
     */
    public final void checkLevelUp() {
        if (this.exp >= this.expToNext) {
            this.exp -= this.expToNext;

            if (this.level < 99) {
                this.level += 1;
                this.recalcStats();
                this.strength += 3;

                if (this.level % 2 == 1) {
                    this.vitality += 1;
                }

                unlockSlots();
                healHpPercent(100);
                healMpPercent(100);
                this.addListener(new TimedAction((byte) 24));
            }

            if (this.exp < 0) {
                this.exp = 0;
            }
            GameCanvas.redrawExpBar = true;
        }
    }

    public final void healHpPercent(int hpPercent) {
        this.addHp((this.maxHp * hpPercent) / 100);
    }

    public final void healMpPercent(int mpPercent) {
        this.addMp((this.maxMp * mpPercent) / 100);
    }

    public final void recalcStats() {
        // Gear slot layout: 0 body, 1 helmet, 2 charm, 3 weapon, 4 gloves, 5 shield, 6 amulet.
        Equipment[] gear = equipSlots;

        for (int i = 0; i < 5; i++) {
            this.bonuses[i] = 0;
        }

        for (int i = 0; i < 7; i++) {
            if (gear[i] != null) {
                for (int j = 0; j < 5; j++) {
                    this.bonuses[j] += gear[i].stats[j];
                }
            }
        }

        // Matching set bonus: slot 1 and the key slots share a non-zero channel
        boolean setMatch = false;
        byte type = 0;

        // The set bonus needs gear slot 1 to have a non-zero secondByte that gear slots 3 and 4
        // share. It then adds 2 to each of the five channels.
        if (gear[1] != null) {
            setMatch = true;
            type = gear[1].secondByte;

            for (int i = 0; i < keySlots.length; i++) {
                if ((type == 0) || (gear[keySlots[i]] == null)
                        || (type != gear[keySlots[i]].secondByte)) {
                    setMatch = false;
                    break;
                }
            }
        }

        if (setMatch) {
            for (int i = 0; i < 5; i++) {
                this.bonuses[i] += 2;
            }

        }

        Weapon monster = getWeapon();

        this.rangeBounds[minIndex] = monster != null ? monster
                .getAdjustedDefense() : 0;
        this.rangeBounds[maxIndex] = monster != null ? monster
                .getAdjustedAttack() : 0;

        // Average of the two weapon bounds. Defense 10 and attack 20 give 15, and the skill cost
        // is 10/5 = 2.
        this.attackPower = monster != null ? (this.rangeBounds[minIndex] + this.rangeBounds[maxIndex]) >> 1
                : 0;

        this.hitBonus = monster != null ? monster.speed : 0;

        this.critBonus = monster != null ? monster.level3 : 0;
        this.baseSkillCost = monster != null ? this.rangeBounds[minIndex] / 5 : 0;

        this.critRate = monster != null ? monster.kind : 0;

        this.defensePower = 0;

        // Defense is the total size of helmet, gloves, body and amulet, plus the charm's weighted
        // stat. The shield does not count here; takeHit uses it only for blocks.
        defensePower += (gear[1] != null ? (getHelmet()
                .getTotalSize()) : 0);
        defensePower += (gear[4] != null ? (getGloves()
                .getTotalSize()) : 0);
        defensePower += (gear[0] != null ? getBody().getTotalSize()
                : 0);
        defensePower += (gear[6] != null ? getAmulet()
                .getTotalSize() : 0);

        defensePower += (gear[2] != null ? getCharm().weightedShortStat : 0);

        this.dodgeBase = 13;

        this.facing = 0;

        // With level 5, defense 20 and luck 10 and no bonuses, evasion is 10-5-2-1 = 2 and
        // accuracy is 10+5+4 = 19.
        this.evasion = 10 - this.level
                - ((this.baseDefense + this.bonuses[2]) / 10)
                - ((this.baseLuck + this.bonuses[4]) / 10);

        this.accuracy = 10 + this.level + ((this.baseDefense + this.bonuses[2]) / 5);

        recalcExtras();

        // Speed 10 at level 5 gives (10+0+5)*6 = 90 MP. Charm values are then added with += to
        // whatever bonusAttack and maxHp hold after recalcExtras.
        this.maxMp = (this.baseSpeed + this.bonuses[3] + this.level) * 6;

        Charm charm = getCharm();
        if (charm != null) {
            this.bonusAttack += (charm.shortStat > 0 ? charm.shortStat : 0);
            this.maxMp += (charm.secondIntStat > 0 ? charm.secondIntStat : 0);
            this.maxHp += (charm.intStat > 0 ? charm.intStat : 0);
        }

        this.attackPower += this.bonusAttack;
        this.expToNext = 0;
        // Cubic curve L^3 - L^2 + 80L: 80 at level 1, 164 at level 2 and 1700 at level 10.
        this.expToNext = this.level * this.level * this.level - this.level * this.level + 80
        * this.level;

        // Integer scaling, so maxHp 300 becomes 210 and 15 attack becomes 10.
        if (this.weakened) {
            this.maxMp = 7 * this.maxMp / 10;
            this.maxHp = 7 * this.maxHp / 10;
            this.defensePower = 7 * this.defensePower / 10;
            this.attackPower = 7 * this.attackPower / 10;
        }

        if (this.enraged) {
            this.attackPower = this.attackPower << 1;
            this.defensePower = 3 * this.defensePower / 5;
        }

        if (this.buffed) {
            // The defense bonus grows with the companion's level. Companion level 6 gives 5 + 12/3
            // = 9, so currentItem must be set while buffed.
            this.defensePower += 5 + 2 * this.currentItem.level / 3;
        }

        // Lowering the maxima cuts hp and mp down to match, but raising them does not refill.
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }

        if (this.baseSkillCost < 1) {
            this.baseSkillCost = 1;
        }

        if (this.hitChance > 90) {
            this.hitChance = 90;
        } else if (this.hitChance < 8) {
            this.hitChance = 8;
        }

        if (this.baseSkillCost < 1) {
            this.baseSkillCost = 1;
        }

        GameCanvas.needRedraw = true;
    }

    public boolean rollHit(Creature monster) {
        // Chance is clamped to 8..90 and compared to a roll of 0..99. takeHit treats true as
        // the blow missing the hero.
        int chance = this.accuracy - monster.attackPower - monster.profile.power / 10;

        if (chance > 90) {
            chance = 90;
        } else if (chance < 8) {
            chance = 8;
        }
        // Example: accuracy 19 against attackPower 5 and power 40 gives 19-5-4 = 10, which is
        // raised to the floor of 8 only below 8, so 10 of 100 rolls count as a miss.
        return Math.abs(MovingActor.rand.nextInt() % 100) < chance;
    }

    public final Item getSlot(int index) {
        return this.equipSlots[index];
    }

    /**
     * Each typed getter casts its slot, so a slot holding the wrong Equipment subclass throws
     * ClassCastException.
     */
    public final Weapon getWeapon() {
        return (Weapon) this.equipSlots[3];
    }

    public final StatsRecord getShield() {
        return (StatsRecord) this.equipSlots[5];
    }

    public final StatsRecord getGloves() {
        return (StatsRecord) this.equipSlots[4];
    }

    public final StatsRecord getHelmet() {
        return (StatsRecord) this.equipSlots[1];
    }

    public final StatsRecord getBody() {
        return (StatsRecord) this.equipSlots[0];
    }

    public final StatsRecord getAmulet() {
        return (StatsRecord) this.equipSlots[6];
    }

    public final Charm getCharm() {
        return (Charm) this.equipSlots[2];
    }

    /**
     * Rebuilds the seven gear slots from bag items whose marker is a slot index. A later item with
     * the same marker replaces an earlier one, and the scan stops after seven matches.
     */
    public void loadEquipment() {
        ItemStorage bag = GameManager.mainBag;
        this.equipSlots = new Equipment[7];
        byte found = 0;
        for (byte i = 0; i < bag.slots.size(); i++) {
            Item item = (Item) bag.slots.elementAt(i);
            if (item instanceof Equipment && ((Equipment) item).marker > -1) {
                this.equipSlots[((Equipment) item).marker] = (Equipment) item;
                found++;
                if (found == 7) {
                    return;
                }
            }
        }
    }

    /**
     * Links the slot and the item's marker both ways; a null item is ignored. Neither equip nor
     * unequip recalculates stats, so recalcStats must follow.
     */
    public void equip(byte slot, Equipment item) {
        if (item != null) {
            this.equipSlots[slot] = item;
            item.marker = slot;
        }
    }

    /**
     * The slot is cleared only when the main bag finds an item by that slot key; otherwise it
     * returns false and leaves the slot as it was.
     */
    public final boolean unequip(byte slot) {
        Equipment item = (Equipment) GameManager.mainBag.findByKey(slot);
        if (item != null) {
            this.equipSlots[slot] = null;
            item.marker = -1;
            return true;
        }
        return false;
    }

    /**
     * Rolls between the weapon's adjusted attack and adjusted defense, the same pair that
     * recalcStats stores in rangeBounds.
     */
    public short weaponDamage(Weapon weapon) {
        return (short) GameUtils.randomRange(weapon.getAdjustedAttack(), weapon.getAdjustedDefense());
    }

    public final int calcWeaponPower() {
        return calcPower(getWeapon());
    }

    /**
     * Damage is bonusAttack plus a weapon roll, doubled when enraged. It is then scaled by (9 +
     * skill level)/10 while a base skill is running: level 1 keeps 100 percent, and level 3 turns
     * 50 into 60. An unarmed hero deals 0.
     */
    public final int calcPower(Weapon weapon) {
        if (weapon == null) {
            return 0;
        }

        int power = this.bonusAttack + weaponDamage(weapon);
        if (this.enraged) {
            power <<= 1;
        }

        if (this.hasRoom()) {
            int slotIdx = this.cursor - this.offset;
            if (slotIdx >= 0) {
                return power * (9 + this.skillLevels[slotIdx]) / 10;
            }
        }

        return power;
    }

    public byte pickBestDir() {
        // Keeps the current facing if a target is ahead, then checks counterClockwise, clockwise and opposite in
        // that order.
        if (findTargetHere() == null) {
            if (findTargetAt(Tables.counterClockwise[this.startDir]) != null) {
                return Tables.counterClockwise[this.startDir];
            } else if (findTargetAt(Tables.clockwise[this.startDir]) != null) {
                return Tables.clockwise[this.startDir];
            } else if (findTargetAt(Tables.opposite[this.startDir]) != null) {
                return Tables.opposite[this.startDir];
            }
        }

        return this.startDir;
    }

    /**
     * Only Creature occupants count; any other entity in the adjacent tile yields null.
     */
    public Creature findTargetHere() {
        Entity occupant = this.findAdjacent(this.startDir, null);
        if (occupant != null && occupant instanceof Creature) {
            return (Creature) occupant;
        }
        return null;
    }

    public Creature findTargetAt(byte dir) {
        Entity occupant = this.findAdjacent(dir, null);
        if (occupant != null && occupant instanceof Creature) {
            return (Creature) occupant;
        }
        return null;
    }

    public boolean tryAttack(Creature monster, byte slotId, int baseDamage,
            byte hitBonus2, byte critBonus2) {
        if (monster != null) {
            // Base skill ids hit with effect type 21 and extra ids with 22. The target's
            // resolveHit decides the outcome and its result is returned.
            int effectType = slotId < Hero2.slotCounts[GameManager.currentLevel] ? 21
                    : 22;
            return monster.resolveHit(this, slotId, baseDamage, false,
                    this.startDir, hitBonus2, critBonus2, (byte) effectType);
        }
        return false;
    }

    public boolean tryAttackDir(byte slotId, byte dirFlag, int baseDamage,
            byte hitBonus2, byte critBonus2) {
        return tryAttack(findTargetAt(dirFlag), slotId, baseDamage, hitBonus2,
                critBonus2);
    }

    public boolean attackDirection(byte slotId, byte mode) {
        byte primary;
        byte secondary;

        // Modes 0 and 3 sweep forward and counterclockwise; modes 1 and 4 sweep backward and
        // clockwise. Other modes do nothing.
        switch (mode) {
        case 0:
        case 3:
            primary = this.startDir;
            secondary = Tables.counterClockwise[this.startDir];
            break;
        case 1:
        case 4:
            primary = Tables.opposite[this.startDir];
            secondary = Tables.clockwise[this.startDir];
            break;
        default:
            return false;
        }

        int baseDamage = calcWeaponPower();
        // The non-short-circuit | makes both sweeps run even when the first already hit.
        return tryAttackTargets(slotId, primary, baseDamage)
                | tryAttackTargets(slotId, secondary, baseDamage);
    }

    public boolean tryStrike(byte slotId) {
        int baseDamage = calcWeaponPower();
        return tryAttackDir(slotId, this.startDir, baseDamage, this.hitBonus,
                this.critBonus);
    }

    public boolean tryAttackSide(byte slotId, byte dir, int baseDamage) {
        // Direction codes offset by 4, 8 and 12 are passed to findAdjacent to reach tiles around
        // the given direction.
        byte sideDir = (byte) (dir + 4);
        return tryAttackDir(slotId, sideDir, baseDamage, this.hitBonus,
                this.critBonus);
    }

    public boolean tryAttackBehind(byte slotId, byte dir, int baseDamage) {
        Creature behind = findTargetAt((byte) (dir + 8));
        if (behind != null) {
            Creature front = findTargetAt(dir);
            // The creature behind is skipped when it is the same object as the one in front, so it
            // is not struck twice in one sweep. tryAttackFar makes the same check against the
            // creature behind.
            if (front != behind) {
                return tryAttack(behind, slotId, baseDamage, this.hitBonus,
                        this.critBonus);
            }
        }
        return false;
    }

    public boolean tryAttackFar(byte slotId, byte dir, int baseDamage) {
        Creature far = findTargetAt((byte) (dir + 12));
        if (far != null) {
            Creature behind = findTargetAt((byte) (dir + 8));
            if (behind != far) {
                return tryAttack(far, slotId, baseDamage, this.hitBonus,
                        this.critBonus);
            }
        }
        return false;
    }

    /**
     * Each sweep deals full damage ahead, two thirds to the side and half behind, so a base of 30
     * gives 30, 20 and 15. It returns true if any part hit.
     */
    public boolean tryAttackTargets(byte slotId, byte dir, int baseDamage) {
        boolean hit = false;

        if (tryAttackDir(slotId, dir, baseDamage, this.hitBonus, this.critBonus)) {
            hit = true;
        }

        if (tryAttackSide(slotId, dir, baseDamage * 2 / 3)) {
            hit = true;
        }

        if (tryAttackBehind(slotId, dir, baseDamage >> 1)) {
            hit = true;
        }

        return hit;
    }

    /**
     * Strikes every creature inside a square of screenWidth2/16 tiles centred on the hero and
     * shifted to stay inside the map. A width of 176 gives 11 tiles starting 5 tiles left and
     * above. Each target is hit once per occupied tile, with full weapon power.
     */
    public void attackArea(byte slotId) {

        Level map = GameManager.worldMap;
        int areaW = GameCanvas.screenWidth2 / 16;
        int areaH = GameCanvas.screenWidth2 / 16;
        int startX = this.tileX - areaW / 2;
        int startY = this.tileY - areaH / 2;

        if (startX < 0) {
            startX = 0;
        } else if (startX > Level.MAP_W - areaW) {
            startX = Level.MAP_W - areaW;
        }

        if (startY < 0) {
            startY = 0;
        } else if (startY > Level.MAP_H - areaH) {
            startY = Level.MAP_H - areaH;
        }

        int baseDamage = calcWeaponPower();

        for (int dx = 0; dx < areaW; dx++) {
            for (int dy = 0; dy < areaH; dy++) {
                Entity occupant = map.occupancy[startY + dy][startX + dx];
                if (occupant != null && occupant instanceof Creature) {
                    tryAttack((Creature) occupant, slotId, baseDamage,
                            this.hitBonus, this.critBonus);
                }
            }
        }
    }

    /**
     * Targets that are dying or dead (states 6 and 7) are left alone. Effect 25 freezes, 26 burns,
     * and any other id has no effect.
     */
    public void applyEffect(Creature target, byte effectId, int strength2) {
        switch (target.state) {
        case 6:
        case 7:
            return;
        }

        if (effectId == 25) {
            target.applyFreeze(strength2);
        } else if (effectId == 26) {
            target.applyBurn(strength2);
        }

    }

    /**
     * The order of checks matters. A dying hero ignores hits. A taunted hero counters first with
     * slot 8 for zero base damage, then guarding, the miss roll, variance, shield block, critical
     * hits, caps and status infliction follow in turn.
     */
    public final void takeHit(Creature monster, short baseDamage, byte effectType) {
        switch (this.state) {
        case 7:
        case 6:
            return;
        }

        if (this.taunted) {
            monster.resolveHit(this, (byte) 8, 0, false, this.startDir, (byte) 0,
                    (byte) 0, (byte) 22);
        }

        // A guarding hero takes no damage from this blow.
        if (this.guarding) {
            this.addListener(new StatusIcon((byte) -3));
            return;
        }

        GameCanvas.instance.showTarget(monster, false);

        if (rollHit(monster)) {
            this.addListener(new StatusIcon((byte) -1));
            return;
        }

        // The base varies by up to a tenth either way before defense is taken off: base 50 with
        // defense 10 lands between 35 and 45.
        int damage = (int) (baseDamage
                + GameUtils.randomRange(0, baseDamage / 10)
                - GameUtils.randomRange(0, baseDamage / 10) - this.defensePower);

        // The shield block chance, blockChance percent, applies only when currentLevel is 1.
        if (GameManager.currentLevel == 1 && getShield() != null
                && GameUtils.randomRange(1, 100) > 100 - this.blockChance) {
            damage -= getShield().getTotalSize();
            this.addListener(new StatusIcon((byte) -3));
        }

        if (damage < 0) {
            damage = 0;
        }

        int attackDiff = monster.attackPower - this.level;
        // Critical chance is 20 plus the monster's attackPower minus the hero level, kept within
        // 8..50. A critical adds 150 percent, so 40 becomes 100.
        int critChance = 20 + attackDiff;

        if (critChance < 8) {
            critChance = 8;
        } else if (critChance > 50) {
            critChance = 50;
        }

        if (GameUtils.randomRange(0, 100 - 1) < critChance) {
            damage += (damage * 3 / 2);
        }

        // Armor caps damage at 3 and slowed halves it. The final floor means every hit that gets
        // this far costs at least 3 HP.
        if (this.armored && damage > 3) {
            damage = 3;
        }

        if (this.slowed) {
            damage = damage >> 1;
        }

        if (damage < 3) {
            damage = 3;
        }

        this.addHp(-damage);
        this.addListener(new StatusIcon((byte) -4, (byte) -1, damage));
        this.addListener(new TimedAction((byte) 23));

        // Status odds fall with dodgeBase: with equal attackPower and level, 70-13 gives 57
        // percent. Each status also needs a 30 percent roll and a monster able to cause it.
        // Burning lasts 60 and weakness 160, and weakness recalculates stats at once because it
        // scales them.
        int effectChance = 70 + attackDiff - this.dodgeBase;

        if (monster.profile.canHeal && GameUtils.randomRange(0, 99) < 30
                && !this.burning
                && GameUtils.randomRange(0, 100 - 1) < effectChance) {
            this.burning = true;
            this.addPairEffect((byte) 26, (byte) -1, 60);
        }

        if (monster.profile.canCapture && GameUtils.randomRange(0, 99) < 30
                && !this.weakened
                && GameUtils.randomRange(0, 100 - 1) < effectChance) {
            this.weakened = true;
            this.addPairEffect((byte) 27, (byte) -1, 160);
            this.recalcStats();
        }

        // The next draw shakes the sprite once toward this direction.
        this.flashTimer = 1;
        this.lastDir = effectType;
    }

    public Companion getCurrentItem() {
        return this.currentItem;
    }

    /**
     * The companion is sent out from the hero's tile and facing only while Level.SPAWN_ACTIVE is
     * set and the companion is idle (phase 0).
     */
    public final void placeItem(byte itemId) {
        if (!Level.SPAWN_ACTIVE) {
            return;
        }

        if (this.currentItem != null && this.currentItem.phase == 0) {
            this.currentItem.activate(itemId, this.startDir,
                    this.tileX, this.tileY);
        }
    }

    public final void addCompanionToMap() {
        GameManager.worldMap.insertEntity(this.currentItem);
    }

    /**
     * Type 24 restores 180 HP and type 25 restores 230 HP plus 20 percent of maxHp. Type 26
     * restores 40 percent of maxMp, and type 27 cures burning (tab 0) or weakness (tab 1). Unknown
     * types return without using up the item; known ones consume one unit even if nothing changed.
     */
    public final void useItem(byte slotIndex) {
        if (slotIndex < 0) {
            return;
        }

        Item item = GameManager.mainBag.getAt((int) slotIndex);

        switch (item.typeCode) {
        case 24:
            addHp(180);
            break;
        case 25:
            addHp(230);
            healHpPercent(20);
            break;
        case 26:
            healMpPercent(40);
            break;
        case 27:
            if (item.tabId == 0) {
                this.removeEvent((byte) 26);
            } else if (item.tabId == 1) {
                this.removeEvent((byte) 27);
            }
            break;
        default:
            return;
        }

        GameManager.mainBag.reduceAt(slotIndex, 1);
    }

    /**
     * Only unlocks a locked skill by moving it from -1 to 0; a skill already at 0 or above keeps
     * its level.
     */
    public void raiseSkill(byte skillId) {
        if (this.skillLevels[skillId] < 0) {
            this.skillLevels[skillId] = 0;
        }

        recountFilled();
    }

    /**
     * Counts base skills from index 0 until the first with level 0 or below. Levels {1, 2, 0, 3}
     * give 2, so a learned skill after a gap does not count.
     */
    public void recountFilled() {
        byte count = 0;
        byte baseCount = slotCounts[GameManager.currentLevel];

        for (int i = 0; i < baseCount; i++) {
            if (this.skillLevels[i] <= 0) {
                break;
            }

            count = (byte) (count + 1);
        }

        this.filledSlots = count;
    }

    /**
     * Raises by one while below maxSkillLevel, so a locked -1 becomes 0 on the first call.
     */
    public boolean upgradeSkill(byte skillId) {
        if (this.skillLevels[skillId] < maxSkillLevel(skillId)) {
            this.skillLevels[skillId] = (byte) (this.skillLevels[skillId] + 1);
            recountFilled();
            return true;
        }

        return false;
    }

    /**
     * Ids past the end of skillLevels report -1, the same value as a locked skill.
     */
    public byte getSkillLevel(byte skillId) {
        if (skillId < this.skillLevels.length) {
            return this.skillLevels[skillId];
        }

        return -1;
    }

    /**
     * Layout: save slot, currentLevel and level as bytes, then weaponId and four base stats as
     * shorts. Next come the seven gear slots, each a length byte followed by its bytes, or a
     * single 0 when empty. Then the companion's packed slots and level, the 15 skill levels, 13
     * companion levels ordered by type id, and byte 3 of the loaded save record or 0. It returns
     * null on an IOException.
     */
    public final byte[] serializeEquip() {
        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;

        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeByte(GameManager.saveSlot);
            dos.writeByte(GameManager.currentLevel);
            dos.writeByte(this.level);
            dos.writeShort(this.weaponId);
            dos.writeShort(this.baseAttack);
            dos.writeShort(this.baseDefense);
            dos.writeShort(this.baseSpeed);
            dos.writeShort(this.baseLuck);

            for (int i = 0; i < 7; i++) {
                if (this.equipSlots[i] == null) {
                    dos.writeByte(0);
                } else {
                    byte[] data = this.equipSlots[i].toBytes();
                    dos.writeByte(data.length);
                    dos.write(data);
                }
            }

            dos.writeShort(this.currentItem.packedSlots);
            dos.writeByte(this.currentItem.level);
            dos.write(this.skillLevels);

            byte[] orderLevels = new byte[13];
            // Companion levels are placed at their type id, so the order is fixed whatever order
            // typeIds uses. Negative type ids are skipped and their positions stay 0.
            for (int i = 0; i < this.currentItem.typeIds.length; i++) {
                byte typeValue = this.currentItem.typeIds[i];
                if (typeValue >= 0) {
                    orderLevels[typeValue] = this.currentItem.levels[i];
                }
            }
            dos.write(orderLevels);
            dos.writeByte(GameManager.loadedSlots[GameManager.saveSlot] != null ? ((byte[]) GameManager.loadedSlots[GameManager.saveSlot])[3] : 0);
            return bos.toByteArray();
        } catch (IOException ioe) {
            return null;
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }

                if (bos != null) {
                    bos.close();
                }

            } catch (IOException ioe) {
            }

        }
    }

    /**
     * Writes 44 bytes: level 1, strength and vitality 4, hp, mp and exp 12, five shorts 10, two
     * bytes 2 and the 15 skill levels. restoreState reads them back in the same order.
     */
    public final byte[] serializeState() {
        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeByte(this.level);
            dos.writeShort(this.strength);
            dos.writeShort(this.vitality);
            dos.writeInt(this.hp);
            dos.writeInt(this.mp);
            dos.writeInt(this.exp);
            dos.writeShort(this.weaponId);
            dos.writeShort(this.baseAttack);
            dos.writeShort(this.baseDefense);
            dos.writeShort(this.baseSpeed);
            dos.writeShort(this.baseLuck);
            dos.writeByte(this.filledSlots);
            dos.writeByte(this.equipIndex);
            dos.write(this.skillLevels);
            return bos.toByteArray();
        } catch (IOException ioe) {
            return null;
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }

                if (bos != null) {
                    bos.close();
                }

            } catch (IOException ioe) {
            }

        }
    }

    /**
     * skillLevels must already be allocated with the saved length, since read fills it in place.
     * An IOException keeps whatever fields were read before it. recalcStats then runs in every
     * case to rebuild the derived values.
     */
    public final void restoreState(byte[] data) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = new ByteArrayInputStream(data);
            dis = new DataInputStream(is);
            this.level = dis.readByte();
            this.strength = dis.readShort();
            this.vitality = dis.readShort();
            this.hp = dis.readInt();
            this.mp = dis.readInt();
            this.exp = dis.readInt();
            this.weaponId = dis.readShort();
            this.baseAttack = dis.readShort();
            this.baseDefense = dis.readShort();
            this.baseSpeed = dis.readShort();
            this.baseLuck = dis.readShort();
            this.filledSlots = dis.readByte();
            this.equipIndex = dis.readByte();
            dis.read(this.skillLevels, 0, this.skillLevels.length);
        } catch (IOException ioe) {
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }

                if (is != null) {
                    is.close();
                }

            } catch (IOException ioe) {
            }

        }
        recalcStats();
    }

    /**
     * Skips the frame where waitCount is 9. It draws one-pixel-high, 40-pixel-wide clipped strips
     * from the top of the screen down to py+2, alternating images 31 and 32 by waitCount parity.
     * The images come from imageSlots[4], so that slot must hold an Image array, and the clip is
     * reset to a screenWidth2 square afterwards.
     */
    public void drawFlames(int x, int y) {

        Graphics g = BaseCanvas.currentGraphics;
        if (this.waitCount == 9) {
            return;
        }

        int px = x + this.posX + width;
        int py = y + this.posY + height;

        Image[] effectsTex = null;

        effectsTex = (Image[]) GameAssets.imageSlots[4];

        for (int i = 0; i < py + 3; i++) {
            g.setClip(px - 20, i, 40, 1);
            g.drawImage(effectsTex[31 + (waitCount + 1) % 2], px, i, Graphics.TOP | Graphics.HCENTER);
        }

        g.setClip(0, 0, GameCanvas.screenWidth2, GameCanvas.screenWidth2);
    }

    /**
     * Ignored with no bag selection or while dying. item.count is read after useItem reduces the
     * same item, so an emptied stack moves the bag cursor on.
     */
    public final void useCurrentItem() {
        if (GameManager.mainBag.currentIndex < 0) {
            return;
        }

        if (this.state == 7 || this.state == 6) {
            return;
        }

        Item item = GameManager.mainBag.getCurrentItem();
        if (item != null) {
            useItem(GameManager.mainBag.currentIndex);

            if (item.count < 1) {
                GameManager.mainBag.advanceCursor();
            }
        }

        GameCanvas.redrawItem = true;
    }
}
