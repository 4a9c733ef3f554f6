package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Arrow of the hero's ranged skill (Hero skill 4, BattleHero skill 6, both with weapon type 2).
 * kind is the skill id of the combo step that fired it, power the flight direction (as in
 * BouncingShot and Skill). It starts on the tile ahead of the hero and moves one tile per frame.
 * The first creature on its path takes the hit; a blocked tile, the map edge, any other occupant
 * or the end of its range ends the flight. The range is half the field width in tiles, so the
 * arrow stops about where it leaves the view.
 */
public class HeroShot extends Animated {
    public Hero2 hero;

    public int damage;

    public HeroShot(Hero2 hero, int damage) {
        super(hero.slotStates[hero.cursor], hero.startDir,
                (byte) (hero.tileX + Tables.offsetsX[hero.startDir]),
                (byte) (hero.tileY + Tables.offsetsY[hero.startDir]), false);
        this.hero = hero;
        this.damage = damage;
        this.duration = (short) (GameCanvas.screenWidth2 >> 5);
    }

    public void checkFinished() {
        // Tick 0 checks the starting tile; every later tick moves on one tile first.
        if (this.tick > 0) {
            setPosition((short) (this.posX + (Tables.offsetsX[this.power] << 4)),
                    (short) (this.posY + (Tables.offsetsY[this.power] << 4)));
        }
        Level map = GameManager.worldMap;
        if (this.tick >= this.duration || !map.isInBounds(this.tileX, this.tileY)
                || map.isBlocked(this.tileX, this.tileY)) {
            this.finished = true;
            return;
        }
        Entity target = map.occupancy[this.tileY][this.tileX];
        if (target == null || target == this.hero) {
            return;
        }
        if (target instanceof Creature) {
            // Effect 21 for base skills, 22 for extra skills, as in Hero2.tryAttack.
            byte effect = (byte) (this.kind < Hero2.slotCounts[GameManager.currentLevel] ? 21 : 22);
            ((Creature) target).resolveHit(this.hero, this.kind, this.damage, false, this.power,
                    this.hero.hitBonus, this.hero.critBonus, effect);
        }
        this.finished = true;
    }

    /**
     * The arrow is GameAssets.etcFour[direction - 1]: four etc images loaded and drawn nowhere
     * else, one per direction.
     */
    public void draw2(int x, int y) {
        BaseCanvas.currentGraphics.drawImage(GameAssets.etcFour[this.power - 1], x, y,
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
