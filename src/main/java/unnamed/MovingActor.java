/*
 * Base for actors that move over the tile grid of GameManager.worldMap, keeping its occupancy
 * array in step with their position. Calling advance moves the actor 8 units in startDir while its
 * state is 2 or 5, and it hands control to onStep once the way is blocked. steerToward picks a
 * direction and state toward a target entity. Two vectors of AnimationBase objects are kept:
 * listeners, which are dropped once finished, and effects, which hold at most one entry per type
 * and are pruned by processEffects.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public abstract class MovingActor extends Entity {
  public Vector listeners;

  public Vector effects;

  public byte state;

  /**
   * setDirection writes both startDir and dir, but reset restores only dir from startDir; movement
   * and blocking checks use startDir.
   */
  public byte startDir;

  public byte dir;

  /**
   * setDirection and reset leave this at -1; resetWait sets it to 0 only when it equals the given
   * boundary.
   */
  public byte waitCount;

  public boolean frozen = false;

  public boolean burning = false;

  public boolean chilled = false;

  public boolean weakened = false;

  public static Random rand = new Random();

  public MovingActor(short x, short y, byte w, byte h) {
    super(x, y, w, h);
    // The null checks let reset be called again later without discarding the existing listener and
    // effect vectors.
    reset();
  }

  public void reset() {
    if (this.listeners == null)
      initListeners(); 
    if (this.effects == null)
      this.effects = new Vector(3); 
    this.state = 1;
    this.dir = this.startDir;
    this.waitCount = -1;
  }

  public void initListeners() {
    this.listeners = new Vector(3);
  }

  public void setState(byte value) {
    this.state = value;
    this.waitCount = -1;
  }

  public void setDirection(byte value) {
    this.dir = this.startDir = value;
  }

  public final boolean advance() {
    // Returns true only when the actor actually moved this call.
    if (this.state == 2 || this.state == 5) {
      if (!isBlocked()) {
        moveBy(8);
        return true;
      } 
      // isBlocked has already set state 1 here, so onStep sees the stopped state.
      onStep();
    } 
    return false;
  }

  public abstract void onStep();

  /**
   * While alignedX or alignedY is set, the check is skipped and movement continues. Otherwise a
   * failed canMove for startDir switches the actor to state 1 as a side effect.
   */
  public boolean isBlocked() {
    if (this.alignedX || this.alignedY)
      return false; 
    if (!GameManager.worldMap.canMove(this, this.startDir)) {
      setState((byte)1);
      return true;
    } 
    return false;
  }

  /**
   * Marks drawLayer consecutive columns from tileX. It also marks the row below when alignedY is
   * set, or else the next column right of each when alignedX is set. Example: drawLayer 2 with
   * alignedX at tileX 5 fills columns 5, 6 and 7.
   */
  public void placeOnBoard() {
    int i;
    Level m = GameManager.worldMap;
    for (i = 0; i < this.drawLayer; i++) {
      m.occupancy[this.tileY][this.tileX + i] = this;
      if (this.alignedY) {
        m.occupancy[this.tileY + 1][this.tileX + i] = this;
      } else if (this.alignedX) {
        m.occupancy[this.tileY][this.tileX + 1 + i] = this;
      } 
    } 
  }

  /**
   * Must run with the same tile coordinates and flags used by placeOnBoard, which is why moveBy
   * calls it before changing position.
   */
  public void removeFromBoard() {
    int i;
    Level m = GameManager.worldMap;
    for (i = 0; i < this.drawLayer; i++) {
      m.occupancy[this.tileY][this.tileX + i] = null;
      if (this.alignedY) {
        m.occupancy[this.tileY + 1][this.tileX + i] = null;
      } else if (this.alignedX) {
        m.occupancy[this.tileY][this.tileX + 1 + i] = null;
      } 
    } 
  }

  public void moveBy(int amount) {
    removeFromBoard();
    // Tables.offsetsX and offsetsY give the unit step for startDir, scaled by amount.
    this.posX = (short)(this.posX + Tables.offsetsX[this.startDir] * amount);
    this.posY = (short)(this.posY + Tables.offsetsY[this.startDir] * amount);
    updateTileCoords();
    placeOnBoard();
  }

  public void resetWait(byte boundary) {
    if (this.waitCount == boundary)
      this.waitCount = 0; 
  }

  /**
   * Looks one step in dir from each of the actor's drawLayer columns and skips tiles the actor
   * itself occupies. With a null target it returns the first occupant found; otherwise it returns
   * only target. Reaching the map edge stops the scan for the remaining columns.
   */
  public Entity findAdjacent(byte dir, Entity target) {
    Level m = GameManager.worldMap;
    for (int i = 0; i < this.drawLayer; i++) {
      int xx = this.tileX + Tables.offsetsX[dir] + i;
      int yy = this.tileY + Tables.offsetsY[dir];
      if (yy < 0 || xx < 0 || yy >= Level.MAP_H || xx >= Level.MAP_W)
        break; 
      Entity f = m.occupancy[yy][xx];
      if (f == this)
        continue; 
      if (target == null && f != null)
        return f; 
      if (target != null && f == target)
        return f; 
    } 
    return null;
  }

  // Chooses a direction toward the target; faces it when close, otherwise
  // walks, sidestepping obstacles or picking a random direction.
  public void steerToward(Entity item, byte mode) {
    byte dx = item.tileX;
    byte dy = item.tileY;
    Level m = GameManager.worldMap;
    int diffX = 100;
    int i;
    // Keeps the smallest horizontal gap over all the actor's columns. Example: columns 4 and 5
    // with the target at 6 give gaps 2 and 1, so diffX is 1.
    for (i = 0; i < this.drawLayer; i++) {
      if (Math.abs(diffX) > Math.abs(dx - (this.tileX + i)))
        diffX = dx - (this.tileX + i); 
    } 
    int diffY = dy - this.tileY;
    int absX = Math.abs(diffX);
    int absY = Math.abs(diffY);
    int randVal = rand.nextInt();
    // The actor only turns to face the target when the target lies within mode tiles on a straight
    // line, or is already adjacent in dir. Vertical facing wins when diffY is non-zero. Example:
    // diffX 0, diffY -2 and mode 2 give direction 1.
    if ((absX + absY <= mode && absX * absY == 0) || item == findAdjacent(this.dir, item)) {
      if (diffY != 0) {
        if (diffY < 0) {
          i = 1;
        } else {
          i = 2;
        } 
      } else if (diffX < 0) {
        i = 3;
      } else {
        i = 4;
      } 
      setDirection((byte)i);
      return;
    } 
    int perpendicular = 0;
    // On an exact diagonal, the code chooses among the passable horizontal and vertical options,
    // at random when both are open. It falls back to the vertical one when neither is.
    if (absX == absY) {
      int d1 = (diffX > 0) ? 4 : 3;
      int d2 = (diffY > 0) ? 2 : 1;
      boolean c1 = m.canMove(this, (byte)d1);
      boolean c2 = m.canMove(this, (byte)d2);
      if (c1 && c2) {
        perpendicular = (rand.nextInt() > 0) ? d1 : d2;
      } else if (c1) {
        perpendicular = d1;
      } else {
        perpendicular = d2;
      } 
    } else if (absY > absX) {
      if (diffY > 0) {
        perpendicular = 2;
      } else {
        perpendicular = 1;
      } 
    } else if (diffX > 0) {
      perpendicular = 4;
    } else {
      perpendicular = 3;
    } 
    // When one gap is within mode and the other gap is smaller, the code first tries to close the
    // smaller gap. Example: mode 3, diffX 3 and diffY 1 change the default 4 into 2 if the actor
    // can move there.
    if ((absX <= mode || absY <= mode) && absX != absY)
      if (absX <= mode && absY < absX) {
        if (diffY > 0 && m.canMove(this, (byte)2)) {
          perpendicular = 2;
        } else if (diffY < 0 && m.canMove(this, (byte)1)) {
          perpendicular = 1;
        } 
      } else if (absY <= mode && absY > absX) {
        if (diffX > 0 && m.canMove(this, (byte)4)) {
          perpendicular = 4;
        } else if (diffX < 0 && m.canMove(this, (byte)3)) {
          perpendicular = 3;
        } 
      }  
    byte result;
    boolean isValid = false;
    if (m.canMove(this, (byte)perpendicular)) {
      result = (byte)perpendicular;
      isValid = true;
    } else {
      // This flag chooses which rotation table pickDirection tries first; the second call tries
      // the other table.
      boolean horizontalPreferred = true;
      if ((perpendicular == 1 && diffX > 0) || (perpendicular == 2 && diffX < 0) || (perpendicular == 3 && diffY < 0) || (perpendicular == 4 && diffY > 0))
        horizontalPreferred = false; 
      result = pickDirection(item, (byte)perpendicular, horizontalPreferred);
      if (result != 0) {
        isValid = true;
      } else {
        result = pickDirection(item, (byte)perpendicular, !horizontalPreferred);
        if (result != 0) {
          isValid = true;
        } else if (horizontalPreferred && m.canMove(this, Tables.counterClockwise[perpendicular])) {
          result = Tables.counterClockwise[perpendicular];
          isValid = true;
        } else if (!horizontalPreferred && m.canMove(this, Tables.clockwise[perpendicular])) {
          result = Tables.clockwise[perpendicular];
          isValid = true;
        } 
      } 
    } 
    // This random fallback maps randVal, which was drawn at entry, onto directions 1 to 4.
    if (!isValid)
      result = (byte)((randVal & 0xFF) % 4 + 1); 
    setState((byte)2);
    setDirection(result);
  }

  private final byte pickDirection(Entity e, byte startDir, boolean preferHorizontal) {
    Level m = GameManager.worldMap;
    // Vertical start directions test every column offset across drawLayer, and horizontal ones
    // test only offset 0. Each test needs the tile in the rotated direction to be placeable, and
    // the diagonal tile to be placeable or to hold e. The method returns the rotated direction, or
    // 0 when no offset passes.
    byte range = (startDir == 1 || startDir == 2) ? this.drawLayer : 1;
    byte[] primary = preferHorizontal ? Tables.counterClockwise : Tables.clockwise;
    byte[] secondary = preferHorizontal ? Tables.diagonalCounterClockwise : Tables.diagonalClockwise;
    for (int i = -range + 1; i < range; i++) {
      if (m.canPlace(this, this.tileX + i + Tables.offsetsX[primary[startDir]], this.tileY + Tables.offsetsY[primary[startDir]]) && (m.canPlace(this, this.tileX + i + Tables.offsetsX[secondary[startDir]], this.tileY + Tables.offsetsY[secondary[startDir]]) || e == m.occupancy[this.tileY + Tables.offsetsY[secondary[startDir]]][this.tileX + i + Tables.offsetsX[secondary[startDir]]]))
        return primary[startDir]; 
    } 
    return 0;
  }

  public void addListener(AnimationBase r) {
    this.listeners.addElement(r);
  }

  /**
   * Scans from the end and returns false as soon as an effect of the given type is found.
   */
  public boolean hasNoEffect(byte type) {
    AnimationBase effect = null;
    int i = this.effects.size() - 1;
    while (true) {
      if (i >= 0) {
        effect = (AnimationBase)this.effects.elementAt(i);
        if (effect.type == type)
          break; 
        i--;
        continue;
      } 
      return true;
    } 
    return false;
  }

  /**
   * Each add method ignores a type already present, so repeated calls neither stack nor restart an
   * effect.
   */
  public void addValueEffect(byte animId, byte param2, byte param3) {
    if (hasNoEffect(animId)) {
      StatusIcon e = new StatusIcon(animId, param2, param3);
      this.effects.addElement(e);
    } 
  }

  public void addDelayEffect(byte animId, int frames) {
    if (hasNoEffect(animId)) {
      AnimatedEffect e = new AnimatedEffect(animId, frames);
      this.effects.addElement(e);
    } 
  }

  public void addPairEffect(byte animId, byte amount, int duration) {
    if (hasNoEffect(animId)) {
      TimedAction e = new TimedAction(animId, amount, duration);
      this.effects.addElement(e);
    } 
  }

  public void addStatusEffect(byte animId, byte statType, int duration) {
    if (hasNoEffect(animId)) {
      Modifier e = new Modifier(animId, statType, duration);
      this.effects.addElement(e);
    } 
  }

  /**
   * Iterating backwards keeps removeElementAt from skipping the next entry.
   */
  public final void notifyListeners(int offsetX, int offsetY) {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      AnimationBase l = (AnimationBase)this.listeners.elementAt(i);
      l.drawAndAdvance(offsetX, offsetY);
      if (l.finished)
        this.listeners.removeElementAt(i); 
    } 
  }

  /**
   * Only draws and advances the effects; removal happens in processEffects.
   */
  public final void updateEffects(int offsetX, int offsetY) {
    for (int i = this.effects.size() - 1; i >= 0; i--) {
      AnimationBase e = (AnimationBase)this.effects.elementAt(i);
      e.drawAndAdvance(offsetX, offsetY);
    } 
  }

  /**
   * Finished effects go to canRemove and are then removed whatever it returns. Every other effect
   * gets onEffectTick.
   */
  public void processEffects() {
    for (int i = this.effects.size() - 1; i >= 0; i--) {
      AnimationBase e = (AnimationBase)this.effects.elementAt(i);
      if (e.finished) {
        canRemove(e);
        this.effects.removeElementAt(i);
        continue;
      } 
      onEffectTick(e);
    } 
  }

  public void onEffectTick(AnimationBase fx) {}

  public boolean canRemove(AnimationBase fx) {
    return true;
  }
}
