/*
 * Drives a boss fought alongside two tower units. It cycles through a short list of attack frames,
 * is stunned in mode 1, and switches to mode 2 while both towers are in state 7. It also spawns
 * helper units from each active tower on a countdown. Control runs from findTarget and tryAttack,
 * which use isReady and checkModeChange to choose the frame, through updateAttack, which acts on
 * set waitCount ticks, to draw, which renders and ticks the spawn timers. placeOnBoard and
 * removeFromBoard keep the shared occupancy grid matched to the boss's footprint, and strikeArea
 * reads that grid to find the hero.
 */
package unnamed;

public class TowerBoss extends Actor {

    public static TowerBoss instance;
    /**
     * Shared by all instances; bothLinked and tickTimers read both towers without null checks, so
     * they must be assigned before the boss is updated or drawn.
     */
    public static BattleUnit topTower;
    public static BattleUnit bottomTower;
    /**
     * Mode 1 goes with stunned set and mode 2 with it cleared; only toggleState flips it, and draw
     * passes it to drawEffect.
     */
    public byte mode = 1;
    /**
     * Countdowns, in draw calls, to the next spawn from the top and bottom tower.
     */
    public int upTimer = 0;
    public int downTimer = 0;

    public TowerBoss(short startX, short startY, byte type, byte slot) {
        super(startX, startY, type, slot, (byte) 1);
        this.mode = 1;
        // Type 96 cycles only frames 5, 2 and 4. Other types add frames 9, 10 and 11 and set
        // maxCount to half their hitPoints, e.g. 200 gives 100, for the health check in wrapIndex.
        if(type == 96) {
            this.path = new byte[3];
            this.path[0] = 5;
            this.path[1] = 2;
            this.path[2] = 4;
            this.maxCount = 0;
        } else {
            this.path = new byte[6];
            this.path[0] = 5;
            this.path[1] = 2;
            this.path[2] = 4;
            this.path[3] = 9;
            this.path[4] = 10;
            this.path[5] = 11;
            this.maxCount = this.hitPoints >> 1;
        }

        super.pathLength = (byte)this.path.length;
        // The boss starts at index 1, frame 2, stunned in mode 1.
        this.pathIndex = 1;
        this.setFrame(this.path[this.pathIndex]);
        this.stunned = true;
        this.resetTimers();
    }

    public void wrapIndex() {
        // Path indices map to frames 0:5, 1:2, 2:4, 3:9, 4:10, 5:11. In mode 1 the index comes
        // from GameUtils.randomRange(1, 3). In mode 2 at or above maxCount, indices 4 and 5 go
        // back to 2. Below maxCount, index 5 goes back to 2 and index 3 is skipped to 4.
        if(this.profile.team == 97) {
            if(this.mode == 1) {
                this.pathIndex = (byte)GameUtils.randomRange(1, 3);
            } else if(this.hitPoints >= this.maxCount) {
                if(this.pathIndex >= 4) {
                    this.pathIndex = 2;
                }
            } else if(this.pathIndex >= 5) {
                this.pathIndex = 2;
            } else if(this.pathIndex == 3) {
                ++this.pathIndex;
            }
        }

        // Any index past the end wraps to 0, which is frame 5.
        if(this.pathIndex >= this.path.length) {
            this.pathIndex = 0;
        }

    }

    public boolean isReady() {
        // Each attack frame has its own heroDistX and heroDistY limits; frame 5 instead asks
        // whether the mode must change.
        switch(this.animFrame) {
            case 2:
            case 4:
                if(super.heroDistX < 3 && super.heroDistY < 5) {
                    return true;
                }
                break;
            case 5:
                return this.checkModeChange();
            case 9:
                if(super.heroDistX < 2 && super.heroDistY < 15) {
                    return true;
                }
                break;
            case 10:
            case 11:
                if(super.heroDistX < 3 && super.heroDistY < 15) {
                    return true;
                }
        }

        return false;
    }

    public void findTarget() {

        // A due mode change starts the cooldown at once; otherwise the boss moves while cooling
        // down or out of range, and does nothing here when ready with no cooldown.
        if(this.checkModeChange()) {
            this.startCooldown();
        } else if(this.cooldown >= 1 || !this.isReady()) {
            // Walk toward the middle of the map, or face the hero once near it
            int centerX = Level.MAP_W >> 1;
            // The middle band is the 9 columns from centerX-4 to centerX+4, e.g. MAP_W 30 gives
            // columns 11 to 19.
            if(this.tileX > centerX - 5 && this.tileX < centerX + 5) {
                this.faceTarget();
            } else if(this.tileX < centerX) {
                // Direction 4 points toward higher x, as in faceTarget.
                this.direction = 4;
            } else {
                this.direction = 3;
            }

            this.setState((byte)2);
            this.waitCount = 0;
        }
    }

    public boolean tryAttack(Entity target) {
        // When the boss is not ready, no attack is used; for team 97 the path index is re-checked
        // instead.
        if(this.isReady()) {

            this.startCooldown();
            return true;
        } else {
            if(this.profile.team == 97) {
                this.wrapIndex();
            }

            return false;
        }
    }

    public void updateAttack() {
        byte currentAnim = this.animFrame;
        this.faceTarget();
        // Frames act on set waitCount ticks: frame 2 hits at tick 2, frame 4 at ticks 2, 4 and 7,
        // and frame 5 switches mode at tick 7.
        switch(currentAnim) {
            case 2:
                if(this.waitCount == 2) {
                    this.strikeArea(3, 3);
                }
                break;
            case 4:
                if(this.waitCount == 2 || this.waitCount == 4 || this.waitCount == 7) {
                    this.strikeArea(3, 3);
                }
                break;
            case 5:
                if(this.waitCount == 7) {
                    this.toggleState();
                }
                break;
            case 9:
                if(this.waitCount == 0) {
                    // Tick 0 launches one shot per row, from tileY to tileY+9; spawnAt skips rows
                    // that fall off the map.
                    for(byte row = 0; row < 10; ++row) {
                        this.spawnAt((byte)6, row);
                    }
                } else if((this.waitCount == 6 || this.waitCount == 8) && super.heroDistX < 2) {
                    GameManager.hero.moveBy((byte)2, (byte)16);
                    this.attackTarget();
                }

                if(this.waitCount > 5) {
                    GameManager.worldMap.setShakeY(4, this.waitCount);
                }
                break;
            case 10:
                if(this.waitCount == 0) {
                    byte row;
                    // Frame 10 launches type 7 shots over 8 rows instead of type 6 over 10.
                    for(row = 0; row < 8; ++row) {
                        this.spawnAt((byte)7, row);
                    }
                } else if(this.waitCount > 9) {
                    // Hits land on odd frames from 11 on, and only while heroDistX is below 3.
                    if(this.waitCount % 2 == 1 && super.heroDistX < 3) {
                        GameManager.hero.moveBy((byte)2, (byte)16);
                        this.attackTarget();
                    }

                    GameManager.worldMap.setShakeY(4, this.waitCount);
                }
                break;
            case 11:
                if(this.waitCount > 2) {
                    if(this.waitCount % 2 == 1 && super.heroDistX < 3) {
                        if(super.heroDistX < 3) {
                            Hero2 hero = GameManager.hero;
                            // The hero is pushed away from the boss: direction 4 when it is level
                            // with or right of the boss, 3 when it is left of it.
                            hero.moveBy(((Entity)hero).tileX - ((Entity)this).tileX >= 0?(byte)4:(byte)3, (byte)16);
                        }

                        this.attackTarget();
                    }

                    GameManager.worldMap.setShakeY(4, this.waitCount);
                }
        }

    }

    public void draw(int offsetX, int offsetY) {
        // Each drawLayer above 1 shifts the sprite 8 px right.
        int baseX = offsetX + super.posX + super.width + (this.drawLayer - 1) * 8;
        int baseY = offsetY + super.posY + super.height;
        this.onScreen = true;
        int drawX = baseX;
        int drawY = baseY;
        // Shake the sprite while hurt
        if(this.hurtTimer == 3 || this.hurtTimer == 1) {
            // The jitter is 3 times the direction table step, only on hurtTimer 3 and 1.
            drawX = baseX + Tables.offsetsX[this.direction] * 3;
            drawY = baseY + Tables.offsetsY[this.direction] * 3;
        }

        // Only state 3 shows the current attack frame; every other state shows frame 0 in the
        // current mode.
        switch(this.state) {
            case 0:
            case 1:
            case 2:
            case 4:
            default:
                this.drawEffect((byte)0, this.mode, drawX, drawY);
                break;
            case 3:
                this.drawEffect(this.animFrame, this.mode, drawX, drawY);
        }

        this.updateEffects(baseX, baseY);
        this.notifyListeners(baseX, baseY);
        // Spawn timers advance once per draw call, so they only run while the boss is being drawn.
        this.tickTimers();
    }

    public void spawnAt(byte shotType, int rowOffset) {
        // The row is cast to byte, and rows outside 0 to MAP_H-1 are skipped.
        byte row = (byte)(this.tileY + rowOffset);
        if(row < 0 || row >= Level.MAP_H) {
            return;
        }

        GameManager.worldMap.insertEntity(new BouncingShot(this, (byte)2, this.tileX, row, shotType, (byte)1, true));
    }

    public void attackTarget() {
        GameManager.hero.takeHit(this, super.attackDamage, this.direction);
    }

    public void faceTarget() {
        this.direction = (byte)(((Entity)GameManager.hero).tileX - ((Entity)this).tileX > 0?4:3);
    }

    public void wander() {
        this.faceTarget();
    }

    public boolean isBlocked() {
        return false;
    }

    // Marks the tiles around the unit as occupied by it
    public final void placeOnBoard() {
        Level level = GameManager.worldMap;
        int x = 0;
        int y = 0;

        // The footprint is 3 columns by 5 rows around the tile. With alignedY set, each cell also
        // covers the row below it; otherwise, with alignedX set, the column to its right.
        // removeFromBoard clears the same cells, so it must run before tileX, tileY or these flags
        // change.
        for(int dx = -1; dx <= 1; ++dx) {
            for(int dy = -2; dy <= 2; ++dy) {
                x = this.tileX + dx;
                y = this.tileY + dy;
                if(x >= 0 && y >= 0 && x < Level.MAP_W && y < Level.MAP_H) {
                    level.occupancy[y][x] = this;
                    if(super.alignedY) {
                        if(y + 1 < Level.MAP_H) level.occupancy[y + 1][x] = this;
                    } else if(super.alignedX) {
                        if(x + 1 < Level.MAP_W) level.occupancy[y][x + 1] = this;
                    }
                }
            }
        }

    }

    // Clears the tiles that placeOnBoard marked
    public final void removeFromBoard() {
        Level level = GameManager.worldMap;
        int x = 0;
        int y = 0;

        for(int dx = -1; dx <= 1; ++dx) {
            for(int dy = -2; dy <= 2; ++dy) {
                x = this.tileX + dx;
                y = this.tileY + dy;
                if(x >= 0 && y >= 0 && x < Level.MAP_W && y < Level.MAP_H) {
                    level.occupancy[y][x] = null;
                    if(super.alignedY) {
                        if(y + 1 < Level.MAP_H) level.occupancy[y + 1][x] = null;
                    } else if(super.alignedX) {
                        if(x + 1 < Level.MAP_W) level.occupancy[y][x + 1] = null;
                    }
                }
            }
        }

    }

    // Knocks back and damages the hero if it stands inside the strike area
    public void strikeArea(int rangeX, int rangeY) {
        Hero2 hero = GameManager.hero;
        Level level = GameManager.worldMap;
        // The sign of rangeY is dropped, so -3 and 3 cover the same rows.
        if(rangeY < 0) {
            rangeY *= -1;
        }

        int x = 0;
        int y = 0;

        // With rangeX 3 and rangeY 3, the box spans dx -4 to 4 and dy -3 to 4, 9 by 8 tiles. break
        // leaves only the row loop, so each column that holds the hero applies its own knockback
        // and hit.
        for(int dx = -1 - rangeX; dx <= 1 + rangeX; ++dx) {
            for(int dy = -3; dy < 2 + rangeY; ++dy) {
                x = this.tileX + dx;
                y = this.tileY + dy;
                if(x >= 0 && y >= 0 && x < Level.MAP_W && y < Level.MAP_H && level.occupancy[y][x] == hero) {
                    hero.moveBy((byte)2, (byte)16);
                    hero.takeHit(this, super.attackDamage, (byte)2);
                    GameManager.worldMap.setShakeY(4, this.waitCount);
                    break;
                }
            }
        }

    }

    public boolean checkModeChange() {
        // Both towers in state 7 require mode 2; any other tower state requires mode 1.
        boolean linked = this.bothLinked();
        if(linked && this.mode == 1 || !linked && this.mode == 2) {
            // A due change jumps to index 0, frame 5, whose tick 7 in updateAttack calls
            // toggleState.
            if(this.animFrame != 5) {
                this.pathIndex = 0;
                this.setFrame(this.path[this.pathIndex]);
            }

            return true;
        } else {
            // If the boss is still on frame 5 with no change due, it steps to the next path entry.
            if(this.animFrame == 5) {
                ++this.pathIndex;
                this.setFrame(this.path[this.pathIndex]);
            }

            return false;
        }
    }

    public void toggleState() {
        if(this.mode == 1) {
            this.mode = 2;
            this.stunned = false;
        } else {
            this.mode = 1;
            this.stunned = true;
        }

    }

    public boolean bothLinked() {
        return bottomTower.state == 7 && topTower.state == 7;
    }

    public void resetTimers() {
        this.upTimer = 350;
        this.downTimer = 350;
    }

    public void tickTimers() {
        // Each tower in state 7 spawns after 351 calls, counting 350 down to -1, then restarts at
        // 350; a timer pauses, and keeps its count, while its tower is out of state 7.
        if(topTower.state == 7) {
            --this.upTimer;
            if(this.upTimer < 0) {
                this.spawnLeft();
                this.upTimer = 350;
            }
        }

        if(bottomTower.state == 7) {
            --this.downTimer;
            if(this.downTimer < 0) {
                this.spawnRight();
                this.downTimer = 350;
            }
        }

    }

    public void spawnLeft() {
        // Team 97 spawns types 100 and 101, others 98 and 99; left units go to column 7 and right
        // units to column 11.
        this.spawnUnit((byte)(this.profile.team == 97?100:98), 7);
    }

    public void spawnRight() {
        this.spawnUnit((byte)(this.profile.team == 97?101:99), 11);
    }

    // Spawns a unit in the given column at the first free row from row 3 on
    public void spawnUnit(byte unitType, int column) {
        // If every row from 3 down is blocked, row stays 3 and the unit is spawned there anyway.
        int row = 3;

        for(int candidate = 3; candidate < Level.MAP_H; ++candidate) {
            if(!GameManager.worldMap.isBlocked(column, candidate)) {
                row = candidate;
                break;
            }
        }

        GameManager.worldMap.spawnEntity(unitType, column, row);
    }
}
