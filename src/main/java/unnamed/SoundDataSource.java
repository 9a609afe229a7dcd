/*
 * Supplies raw sound bytes by sound id for SoundManager.loadSound.
 */
package unnamed;

public interface SoundDataSource {
    public abstract byte[] readSound(int soundId);
}
