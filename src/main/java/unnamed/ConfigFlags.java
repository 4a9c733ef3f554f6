package unnamed;

/**
 * Start settings of a new game.
 */
public final class ConfigFlags {
    /** Start map, tile x, tile y and direction of a new game. */
    public static final byte[] defaults = {0, 7, 22, 2};
    /** Starts a new game with the most gold; off for normal play. */
    public static boolean unlimitedGold = false;

    private ConfigFlags() {
    }
}
