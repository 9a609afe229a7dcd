/*
 * Keeps one process-wide sound player, whose single instance is a MediaPlayerSoundManager. It
 * caches up to 10 loaded sounds as Integer id and player pairs in insertion order. loadSound reads
 * bytes from dataSource and asks createPlayer for a player; play stops the current sound, loads
 * the new one, then starts it. The protected hooks do nothing here and are overridden by the
 * subclass.
 */
package unnamed;

import java.util.Vector;

public class SoundManager {
    private static int volumeScale = 100;

    private static final SoundManager instance = new MediaPlayerSoundManager();

    private int volume = volumeScale;

    protected boolean wavSupported = false;

    protected int currentSound = -1;

    protected int loopCount = 1;

    private boolean enabled = true;

    private Vector sounds = new Vector();

    private SoundDataSource dataSource = null;

    public static final SoundManager getInstance() {
        return instance;
    }

    public final int getVolume() {
        // Returns volume as a percentage of volumeScale; both start at 100, giving 100.
        return volume * 100 / volumeScale;
    }

    public void loadSound(int soundId) {
        // Skips ids already cached or currently playing. Otherwise setDataSource must have been
        // called, since dataSource is used without a null check.
        if (indexOf(soundId) != -1) {
            return;
        }

        if (currentSound == soundId) {
            return;
        }

        byte[] soundData = dataSource.readSound(soundId);
        Object[] soundEntry = {new Integer(soundId), createPlayer(soundData)};

        // At 10 entries, the oldest added entry is evicted first.
        if (sounds.size() == 10) {
            sounds.removeElementAt(0);
        }
        sounds.addElement(soundEntry);
    }

    public final void play(int soundId) {
        // Does nothing while disabled; stopping the current sound first keeps only one playing.
        if (enabled) {
            isPlaying();
            stopSound(currentSound);
            loadSound(soundId);
            startSound(soundId);
        }
    }

    public final void stop() {
        if (currentSound == -1) {
            return;
        }

        stopSound(currentSound);
    }

    public void vibrate(int durationMs) {
    }

    public final void setEnabled(boolean value) {
        enabled = value;
        if (!value) {
            stop();
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setDataSource(SoundDataSource source) {
        dataSource = source;
    }

    protected SoundManager() {
    }

    protected Object createPlayer(byte[] soundData) {
        return null;
    }

    private int indexOf(int soundKey) {
        int size = sounds.size();
        for (int i = 0; i < size; i++) {
            if (((Integer) ((Object[]) sounds.elementAt(i))[0]).intValue() == soundKey) {
                return i;
            }
        }
        return -1;
    }

    protected boolean isPlaying() {
        return false;
    }

    protected void startSound(int soundId) {
    }

    /**
     * Returns the cached player for soundId, or null when it is not cached.
     */
    protected final Object getPlayer(int soundId) {
        int idx = indexOf(soundId);
        if (idx == -1) {
            StringBuffer sb = new StringBuffer();
            sb.append("SDKSound Attempt to manipulate a sound which is not loaded - ID: ");
            sb.append(soundId);
            sb.append(". The request will be ignored. Please load the sound before attempting to start/stop it.");
            return null;
        }
        return ((Object[]) sounds.elementAt(idx))[1];
    }

    protected void stopSound(int soundId) {
    }
}
