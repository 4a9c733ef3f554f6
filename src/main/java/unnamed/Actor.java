/*
 * Keeps an animated enemy on the tile board: each update refreshes its distance to the hero, runs
 * effects, state logic, movement and animation, and draw culls it to the screen, shakes it while
 * hurt and picks a sprite frame from its state. Attack pacing walks the path array of frame
 * indices, and each frame's wait time comes from a per-kind table. resolveHit turns a hero's
 * attack into a dodge, armor, grid multiplier, critical and bonus-effect calculation before
 * applying damage and feedback. Subclasses supply isReady, which gates tryAttack.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

//Interactive entity type
public abstract class Actor extends Creature {
    /**
     * Recomputed at the start of every update, before state logic runs, so decisions use the
     * hero's current position.
     */
    public int heroDistX;
    public int heroDistY;

    public byte animFrame;
    /**
     * Number of waitCount ticks the current frame lasts before updateRecover moves on; set only
     * through setFrame.
     */
    public byte frameDelay;
    /**
     * Position in path; pathLength bounds the cycle while hit points are above maxCount (see
     * wrapIndex).
     */
    public byte pathIndex;
    public byte pathLength;
    public int maxCount;
    public byte[] path;
    public boolean stunned = false;

    public Actor(short tileX, short tileY, byte kind, byte slot, byte sprite) {
        // Tile coordinates are shifted left by 4 to get pixels, so tile (3, 5) starts at (48, 80).
        super((short)(tileX << 4), (short)(tileY << 4), kind, slot);

        drawLayer = sprite;
        this.animFrame = 0;
        pathIndex = 0;
        maxCount = 0;

        stunned = false;
        // Runs last, after every field is initialised.
        placeOnBoard();
    }

    public void draw(int offsetX, int offsetY) {
        // drawLayer shifts the sprite by 8 pixels per step above 1, so drawLayer 3 adds 16 pixels.
        int posX = (offsetX + super.posX + width) + ((drawLayer - 1) << 3);
        int posY = offsetY + super.posY + super.height;

        // Visible window with a 16-pixel margin left and right and 32 pixels below panelTop.
        if (posX >= -16 && posY >= 0 &&
            posX <= GameCanvas.screenWidth2 + 16 &&
            posY <= GameCanvas.panelTop + 32) {
            onScreen = true;
            // A vanished actor counts as on screen and keeps its effects and listeners running,
            // but draws no sprite.
            if (vanished) {
                updateEffects(posX, posY);
                notifyListeners(posX, posY);
                return;
            }
            Graphics g = BaseCanvas.currentGraphics;

            int xd = posX;
            int yd = posY;
            // shake the sprite while hurt
            if (hurtTimer == 3 || hurtTimer == 1) {
                xd += Tables.offsetsX[direction] * 3;
                yd += Tables.offsetsY[direction] * 3;
            }
            // Drawn before the sprite and 6 pixels lower, so it sits underneath.
            g.drawImage(GameAssets.snowA, xd, yd + 6, Graphics.HCENTER | Graphics.BOTTOM);

            // State 3 plays the current path frame, states 4 and 6 frame 3, state 2 frame 1, and
            // the rest frame 0, always facing startDir.
            switch (state) {
            case 3:
                drawEffect(animFrame, startDir, xd, yd);
                break;
            case 4:
            case 6:
                drawEffect((byte) 3, startDir, xd, yd);
                break;
            case 2:
                drawEffect((byte) 1, startDir, xd, yd);
                break;
            default:
                drawEffect((byte) 0, startDir, xd, yd);
                break;
            }
            updateEffects(posX, posY);
            notifyListeners(posX, posY);
            return;
        }
        // Off screen, effects and listeners still advance so their timers don't stall.
        updateEffects(posX, posY);
        notifyListeners(posX, posY);
        onScreen = false;
    }

    public void update() {
        // Incremented first so updateState and updateRecover compare frameDelay against this tick.
        waitCount++;
        heroDistX = distanceX(GameManager.hero);
        heroDistY = distanceY(GameManager.hero);
        processEffects();
        updateState();
        advance();
        advanceFrame();
    }

    public void updateRecover() {
        // When the wait runs out, the current action ends, the next path entry is loaded with its
        // own delay, and decideAction picks what follows.
        if (waitCount >= frameDelay) {
            finishAction(false);
            pathIndex++;
            // Must run before path is read, or pathIndex could run past the array.
            wrapIndex();
            setFrame(path[pathIndex]);
            decideAction();
            attacked = false;
        }
    }

    // above maxCount hit points only the first pathLength steps are cycled
    public void wrapIndex() {
        // Example: path of 6 entries, pathLength 4, maxCount 50: at 80 hit points indexes 0 to 3
        // repeat; at 40 all six are used.
        if (hitPoints > maxCount) {
            if (pathIndex >= pathLength) {
                pathIndex = 0;
            }
        } else if (pathIndex >= path.length) {
            pathIndex = 0;
        }
    }

    public boolean tryAttack(Entity target) {
        // The actor turns toward the hero even when isReady refuses the attack.
        faceTarget();
        if (isReady()) {
            startCooldown();
            return true;
        }
        return false;
    }

    public void setFrame(byte frame) {
        animFrame = frame;
        // Delay is looked up by row kindId and column frame.
        frameDelay = GameAssets.enemyIndexes[kindId][frame];
    }

    public void faceTarget() {
        Entity hero = GameManager.hero;
        // Codes 1 and 2 are up and down (2 when the hero has a larger tileY), 3 and 4 are left and
        // right (4 when the hero has a larger tileX); equal distances pick horizontal, so (3, -3)
        // gives 4, and standing on the hero gives 1.
        int distX = hero.tileX - tileX;
        int distY = hero.tileY - tileY;
        if (distX == 0) {
            startDir = distY > 0 ? (byte) 2 : (byte) 1;
        } else if (distY == 0) {
            startDir = distX > 0 ? (byte) 4 : (byte) 3;
        } else if (Math.abs(distX) < Math.abs(distY)) {
            startDir = distY > 0 ? (byte) 2 : (byte) 1;
        } else {
            startDir = distX > 0 ? (byte) 4 : (byte) 3;
        }
    }

public void turnAround() {
    // Within two tiles of a map edge the actor wanders instead.
    if (tileX < 2 || tileY < 2 ||
        tileX >= Level.MAP_W - 2 || tileY >= Level.MAP_H - 2) {
        wander();
        return;
    }
    faceTarget();
    // After facing the hero, 1 and 2 swap and 3 and 4 swap, so the actor faces away; a blocked
    // move in that direction falls back to wander.
    if (startDir == 1 || startDir == 3) {
        startDir++;
    } else {
        startDir--;
    }
    if (!GameManager.worldMap.canMove(this, startDir)) {
        wander();
    }
}

    public void shoot(byte kind, byte offset, byte shotDir, int bounces) {
        // The shot starts on the neighbouring tile in direction offset; off the map, nothing is
        // spawned.
        byte x = (byte) (tileX + Tables.offsetsX[offset]);
        byte y = (byte) (tileY + Tables.offsetsY[offset]);
        if (x < 0 || y < 0 || x >= Level.MAP_W || y >= Level.MAP_H) {
            return;
        }
        GameManager.worldMap.insertEntity(new BouncingShot(this, shotDir, x, y, kind, (byte) bounces, true));
    }

    public boolean resolveHit(Hero2 hero, byte damageType, int baseDamage, boolean isMagic, byte dir, byte gridRow, byte bonusType, byte durationType) {
        // Returns false when no damage is dealt: states 6 and 7, a stunned actor, or a dodge.
        if (state == 7 || state == 6) {
            return false;
        }
        GameCanvas.instance.showTarget(this, false);
        if (stunned) {
            if (!vanished) {
                addListener(new StatusIcon((byte) -2));
            }
            return false;
        }
        // Clamped to 8 to 90 percent. Example: evasion 10, attackPower 5, power 50 gives 10 + 5 +
        // 10 = 25, so a roll below 25 misses.
        int dodgeChance = hero.evasion + attackPower + profile.power / 5;
        if (dodgeChance > 90) {
            dodgeChance = 90;
        } else if (dodgeChance < 8) {
            dodgeChance = 8;
        }
        if (GameUtils.randomRange(0, 99) < dodgeChance) {
            addListener(new StatusIcon((byte) -2));
            return false;
        }
        attacked = true;
        vanished = false;
        short defense = profile.speed;
        // While frozen only half the defense is subtracted. Damage never goes below 0 at this
        // stage.
        int afterArmor = frozen ? (baseDamage - (defense >> 1)) : (baseDamage - defense);
        if (afterArmor < 0) {
            afterArmor = 0;
        }
        // With Logger enabled the armor result is replaced by overrideValue.
        if (Logger.enabled) {
            afterArmor = Logger.overrideValue;
        }
        // The grid table value acts in tenths: 40 after armor with a table entry of 15 gives 600 /
        // 10 = 60 before computeDamage.
        int finalDamage = hero.computeDamage(damageType, (afterArmor * Tables.gridTable[gridRow][profile.flags]) / 10, this);
        boolean isCritical = false;
        // A critical is rolled only when the hero isn't weakened and a first roll falls below
        // hitChance; its chance is 20 + attackPower - level, clamped to 8 to 50.
        if (!hero.weakened && GameUtils.randomRange(0, 99) < hero.hitChance) {
            int critChance = 20 + attackPower - hero.level;
            if (critChance < 8) {
                critChance = 8;
            } else if (critChance > 50) {
                critChance = 50;
            }
            isCritical = GameUtils.randomRange(0, 99) < critChance;
        }
        if (isCritical || hero.weakened) {
            // Integer division: hitChance 25 multiplies by 2, and any hitChance below 10
            // multiplies by 0.
            finalDamage *= hero.hitChance / 10;
        }
        if (finalDamage < 0) {
            finalDamage = 3;
        }
        // Each bonus rolls 1 to 100 against a threshold plus (baseLuck + bonuses[4]) / 8; luck 24
        // adds 3, so type 2 needs a roll below 13.
        if (bonusType > 0) {
            int roll = GameUtils.randomRange(1, 100);
            int luckBonus = (hero.baseLuck + hero.bonuses[4]) >> 3;
            switch (bonusType) {
                case 2:
                    if (roll < 10 + luckBonus) {
                        // Two fifths of the damage: 25 damage restores 10 MP.
                        hero.addMp((finalDamage << 1) / 5);
                    }
                    break;
                case 3:
                    if (roll < 10 + luckBonus) {
                        int drain = finalDamage >> 1;
                        hero.addHp(drain);
                        hero.addListener(new StatusIcon((byte) -5, (byte) -1, drain));
                    }
                    break;
                case 4:
                    if (roll < 16 + luckBonus) {
                        hero.slowed = true;
                        hero.addValueEffect((byte) -6, (byte) 10, (byte) 20);
                    }
                    break;
                case 5:
                    if (roll < 16 + luckBonus) {
                        hero.weakened = true;
                        hero.addValueEffect((byte) -6, (byte) 1, (byte) 20);
                    }
                    break;
            }
        }
        takeDamage(finalDamage, dir);
        // A critical plays its own effect, plus sound 0 when vibrateOn is set, and returns before
        // the durationType effect and sound 4.
        if (isCritical) {
            addListener(new TimedAction((byte) 22));
            if (GameLoop.vibrateOn) {
                SoundManager.playSfx((byte) 0);
            }
            return true;
        }
        if (durationType == 33) {
            addListener(new AnimatedEffect(durationType, 4));
        } else {
            addListener(new TimedAction(durationType));
        }
        SoundManager.playSfx((byte) 4);
        return true;
    }

    public abstract boolean isReady();
}
