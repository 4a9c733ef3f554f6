package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Popup above an actor. Types: -1 hero evaded, -2 creature dodged, -3 blow blocked, -4 damage
 * taken by the hero, -5 damage dealt to a creature or hp healed, -6 emote or status icon.
 * The icon picks the AnimationBase offset for numbers (a creature's profile.type, -1 on the hero)
 * and the emoteImages entry for -6. A showing lasts LIFE frames: the popup rises 1 px per frame,
 * then holds. A -6 icon shows value times (value 20 on a slowed hero lasts 160 frames), after which
 * canRemove clears the status it stands for; numbers and the other popups show once.
 */
public class StatusIcon extends AnimationBase {
    public static final byte LIFE = 8;

    public byte icon;

    public int value;

    public StatusIcon(byte type) {
        super(type);
        this.frameDuration = LIFE;
    }

    /**
     * Used for emotes and NPC markers; shows twice, like the short -6 popups in Hero2 and
     * Creature. An NPC keeps its markers in effects, which it never prunes, so they stay drawn.
     */
    public StatusIcon(byte type, byte icon) {
        this(type, icon, 2);
    }

    public StatusIcon(byte type, byte icon, int value) {
        super(type, icon);
        this.icon = icon;
        this.value = value;
        this.frameDuration = LIFE;
        if (type == -6) {
            this.repeatCount = value < 1 ? 1 : value;
        }
    }

    /**
     * (x, y) is the actor's draw anchor, the centre of its tile; the popup sits a tile above it.
     */
    public void render(int x, int y) {
        // Elapsed keeps counting while an NPC marker stays drawn; past LIFE (or wrapped) it holds.
        int rise = this.elapsed >= 0 && this.elapsed < LIFE ? this.elapsed : LIFE;
        int bottom = y - 16 - this.offset - rise;
        Graphics g = BaseCanvas.currentGraphics;
        switch (this.type) {
            case -4:
                // Damage on the hero is shown negative, so it reads apart from a -5 heal.
                GameUtils.drawNumber(g, -this.value, x, bottom - 7, Graphics.HCENTER, 0);
                break;
            case -5:
                GameUtils.drawNumber(g, this.value, x, bottom - 7, Graphics.HCENTER, 0);
                break;
            default:
                // -6 draws its icon; -1, -2 and -3 share image 0, which no -6 caller uses (scripts
                // attach ids above 0, the code uses 1, 2, 3, 6 and 10).
                g.drawImage(GameAssets.instance.emoteImages[this.type == -6 ? this.icon : 0], x, bottom,
                        Graphics.HCENTER | Graphics.BOTTOM);
                break;
        }
        // drawNumber leaves the whole screen as clip; the field's clip comes back, so the actors
        // drawn after this popup stay above the HUD.
        GameCanvas.instance.clearClip();
    }
}
