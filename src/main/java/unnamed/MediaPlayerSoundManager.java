/*
 * Plays sounds through the MIDP media API on top of SoundManager's cache of players. The
 * constructor records whether audio/x-wav is supported, and createPlayer builds a Player from raw
 * bytes using a type chosen by the first byte. startSound, stopSound and isPlaying drive the
 * cached Player for a sound id while keeping currentSound in step. Media API exceptions are caught
 * rather than passed to callers.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayerSoundManager extends SoundManager {

    MediaPlayerSoundManager() {
        String[] supportedTypes = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < supportedTypes.length; i++) {
            if (supportedTypes[i].equals("audio/x-wav")) {
                wavSupported = true;
                return;
            }
        }
    }

    protected final Object createPlayer(byte[] soundData) {
        String mediaType = null;
        // The first byte picks the type: 77 for MIDI, 82 for WAV, 35 for AMR. Any other value
        // returns null without creating a player.
        switch (soundData[0]) {
            case 77:
                mediaType = "audio/midi";
                break;
            case 82:
                if (wavSupported) {
                    mediaType = "audio/x-wav";
                } else {
                    // Falls back to audio/wav when the device did not list audio/x-wav.
                    mediaType = "audio/wav";
                }
                break;
            case 35:
                mediaType = "audio/amr";
                break;
        }

        if (mediaType == null) {
            return null;
        }

        Player player = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(soundData);
            player = Manager.createPlayer(bais, mediaType);
            bais.close();
        } catch (Exception ex) {
        }
        return player;
    }

    public final void loadSound(int soundId) {
        super.loadSound(soundId);

        try {
            getPlayer(soundId);
        } catch (Exception ex) {
        }
    }

    protected final void startSound(int soundId) {
        Player player = (Player) getPlayer(soundId);
        if (player == null) {
            return;
        }

        try {
            // Rewinds and applies loopCount before starting; a failure here still lets start run.
            player.setLoopCount(loopCount);
            player.setMediaTime(0L);
        } catch (Exception ex) {
        }

        try {
            player.start();
            // currentSound is set only after start succeeds. Volume is applied afterwards from
            // getVolume, as a 0 to 100 level.
            currentSound = soundId;

            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(getVolume());
        } catch (Exception ex) {
        }
    }

    protected final void stopSound(int soundId) {
        // Returns early whenever nothing is current, whatever soundId is passed.
        if (currentSound == -1) {
            return;
        }

        Player player = (Player) getPlayer(soundId);
        if (player == null) {
            return;
        }

        try {
            // stop leaves a started player PREFETCHED, so the second check then releases it with
            // deallocate. If either call throws, currentSound stays set.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }

            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
        } catch (Exception ex) {
            return;
        }

        currentSound = -1;
    }

    public final void vibrate(int durationMs) {
        Display display = Display.getDisplay(Bootstrap.midlet);
        display.vibrate(durationMs);
    }

    protected final boolean isPlaying() {
        if (currentSound == -1) {
            return false;
        }
        Player player = (Player) getPlayer(currentSound);
        if (player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }
}
