package unnamed;

/**
 * Debug and cheat switches read by the game. All are off for normal play.
 */
public final class Logger {
    /** Fixed damage and armour values replace the computed ones. */
    public static boolean enabled = false;
    public static int fixedDamage = 0;
    public static int overrideValue = 0;
    /** A new hero starts at the highest level. */
    public static boolean maxLevel = false;
    /** A new hero starts with every skill learned. */
    public static boolean allSkills = false;
    /** A new hero starts with raised stats. */
    public static boolean strongStart = false;
    /** Attacks are allowed on maps without monsters. */
    public static boolean freeCombo = false;
    /** The hero cannot die. */
    public static boolean immortal = false;
    /** The online storage connection is encrypted. */
    public static boolean secure = false;

    private Logger() {
    }
}
