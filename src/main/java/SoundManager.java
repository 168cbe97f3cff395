/*
 * Plays sound effects and music described by the byte tables in SoundData, using MMAPI players
 * built from resource bytes. At most one effect player and one music player exist at a time;
 * starting either one stops and closes the previous one first. The enable flags and volumes are
 * static. setSoundEnabled switches them together, and the volume setters switch each channel
 * separately, where zero or less turns it off. Failures to create or start a player are caught;
 * for effects they are printed and for music they are dropped.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import font.tables.SoundData;

public final class SoundManager
implements SoundData,
PlayerListener {
    private static int musicVolume;
    public static int effectVolume;
    private static boolean musicEnabled;
    private static boolean effectsEnabled;
    private static boolean vibrationEnabled;
    private static Player musicPlayer;
    private static Player effectPlayer;

    /**
     * Disabling zeroes both volumes, so enabling afterwards sets each back to 50 unless a volume
     * setter ran in between.
     */
    public static final void setSoundEnabled(boolean enabled) {
        musicEnabled = enabled;
        effectsEnabled = enabled;
        if (!enabled) {
            musicVolume = 0;
            effectVolume = 0;
        } else {
            if (musicVolume <= 0) {
                musicVolume = 50;
            }
            if (effectVolume <= 0) {
                effectVolume = 50;
            }
        }
    }

    /**
     * Sets only the volumes. The enable flags stay false until setSoundEnabled or a volume setter
     * runs.
     */
    public static final void init() {
        effectVolume = 50;
        musicVolume = 50;
    }

    public static final void preloadAll() {
        // Loads nothing. It only steps the progress bar once per table entry, which matches the
        // total passed to startProgress.
        GameEngine.startProgress(SoundData.effectTable.length + SoundData.musicTable.length);
        int n = 0;
        while (n < SoundData.effectTable.length) {
            GameEngine.updateProgress(1);
            ++n;
        }
        n = 0;
        while (n < SoundData.musicTable.length) {
            GameEngine.updateProgress(1);
            ++n;
        }
    }

    /**
     * Column 0 of a table row is a resource id, where -1 means none. Column 1 is the format, where
     * 1 means MIDI and anything else WAV.
     */
    public static final void playEffect(int index) {
        if (SoundData.effectTable[index][0] == -1) {
            return;
        }
        // an effect does not interrupt music that is still playing
        if (SoundData.effectTable[index][0] != -1 && effectsEnabled && (musicPlayer == null || musicPlayer.getState() != Player.STARTED)) {
            if (effectPlayer != null) {
                try {
                    SoundManager.stopEffect();
                }
                catch (Exception exception) {
                    }
            }
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ResourceLoader.getResourceById(SoundData.effectTable[index][0]));
                effectPlayer = Manager.createPlayer(byteArrayInputStream, SoundData.effectTable[index][1] == 1 ? "audio/midi" : "audio/x-wav");
                byteArrayInputStream.close();
                effectPlayer.start();
            }
            catch (Exception exception) {
                // Any failure is printed and the effect is skipped.
                exception.printStackTrace();
            }
        }
    }

    public static final void playMusic(int index, int ignored) {
        if (SoundData.musicTable[index][0] == -1) {
            return;
        }
        if (musicEnabled) {
            if (musicPlayer != null) {
                try {
                    SoundManager.stopMusic();
                }
                catch (Exception exception) {
                    }
            }
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ResourceLoader.getResourceById(SoundData.musicTable[index][0]));
                musicPlayer = Manager.createPlayer(byteArrayInputStream, SoundData.musicTable[index][1] == 1 ? "audio/midi" : "audio/x-wav");
                byteArrayInputStream.close();
                // Loop count 1 plays the piece once, and any failure is dropped without output.
                musicPlayer.setLoopCount(1);
                musicPlayer.start();
            }
            catch (Exception exception) {
            }
        }
    }

    private static void stopEffect() {
        if (effectPlayer != null) {
            // stop and close share one try block, so if either one throws, the field keeps its
            // player.
            try {
                effectPlayer.stop();
                effectPlayer.close();
                effectPlayer = null;
            }
            catch (Exception exception) {
            }
        }
    }

    private static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
            catch (Exception exception) {
            }
        }
    }

    public static final void stopAll() {
        SoundManager.stopEffect();
        SoundManager.stopMusic();
    }

    public static void setEffectVolume(byte volume) {
        effectVolume = volume;
        // Zero or a negative value disables effects, and any positive value enables them.
        if (volume <= 0) {
            effectsEnabled = false;
        } else {
            effectsEnabled = true;
        }
    }

    public static void setMusicVolume(byte volume) {
        musicVolume = volume;
        if (volume <= 0) {
            musicEnabled = false;
        } else {
            musicEnabled = true;
        }
    }

    /**
     * The argument is ignored, so vibration stays off and vibrate does nothing.
     */
    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = false;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    public static boolean isEffectPlaying() {
        // True only while the current effect player reports STARTED.
        if (effectPlayer != null) {
            if (effectPlayer.getState() == Player.STARTED) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final void vibrate(int duration) {
        if (vibrationEnabled) {
            Display.getDisplay(GameMIDlet.instance).vibrate(200);
        }
    }

    static {
        new SoundManager();
    }
}
