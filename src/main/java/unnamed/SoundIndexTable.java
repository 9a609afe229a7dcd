/*
 * Maps sound id to resource id; sound 0 reads resource 25.
 */
package unnamed;

public interface SoundIndexTable {
    public static final int[] soundIndices = {25, 19, 23, 21};
}
