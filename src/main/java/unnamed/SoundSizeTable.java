/*
 * Holds fourteen short constants, inherited by ResourceLoader through its interfaces.
 */
package unnamed;

public interface SoundSizeTable {
    public static final short[] soundSizes = {18, 3, 5, 1, 4, 7, 8, 9, 17, 13, 11, 12, 14, 15};
}
