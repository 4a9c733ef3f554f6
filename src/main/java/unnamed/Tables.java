/*
 * Holds shared constant tables: three RGB colours, tile offsets, and direction lookups indexed by
 * the direction codes 1 to 4.
 */
package unnamed;

public interface Tables {
    static final int[] colors = {16776960, 16729600, 16711680};
    /**
     * Index 0 is no move; 1–4 are one tile up, down, left and right; 5–8 are the diagonals; 9–12
     * are two tiles and 13–16 three tiles, in the same order as 1–4.
     */
    static final byte[] offsetsX = new byte[] { 0, 0, 0, -1, 1, -1, 1, -1, 1, 0, 0, -2, 2, 0, 0, -3, 3 };
    static final byte[] offsetsY = new byte[] { 0, -1, 1, 0, 0, -1, -1, 1, 1, -2, 2, 0, 0, -3, 3, 0, 0 };
    /**
     * Turns a straight direction 45 degrees into a diagonal: e.g. up (1) becomes up-right (6)
     * clockwise and up-left (5) counter-clockwise.
     */
    static final byte[] diagonalClockwise = new byte[] { 0, 6, 7, 5, 8 };
    static final byte[] diagonalCounterClockwise = new byte[] { 0, 5, 8, 7, 6 };
    /**
     * Quarter turns on codes 1–4, e.g. clockwise up→right→down→left; opposite swaps up with down
     * and left with right.
     */
    static final byte[] clockwise = new byte[] { 0, 4, 3, 1, 2 };
    static final byte[] counterClockwise = new byte[] { 0, 3, 4, 2, 1 };
    static final byte[] opposite = new byte[] { 0, 2, 1, 4, 3 };
    static final byte[][] gridTable = new byte[][] { 
                                                {10, 10, 10, 10, 10, 10}, 
                                                {10, 10, 10, 14, 12, 12}, 
                                                {10, 14, 10, 10, 12, 12}, 
                                                {10, 10, 14, 10, 12, 12}, 
                                                {10, 12, 12, 12, 10, 15}, 
                                                {10, 12, 12, 12, 15, 10} 
                                                };
    static final byte[] levelTable = new byte[] { 1, 4, 5, 5, 4, 1, 1, 4, 5, 3, 4, 2, 5 };
}
