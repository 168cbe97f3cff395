import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import font.tables.SoundData;

/**
 * A static holder for one music player and one effect player. Starting either one closes the
 * previous player of the same kind.
 */
public final class SoundManager
implements SoundData,
PlayerListener {
    private static int sfxVolume;
    public static int musicVolume;
    private static boolean sfxEnabled;
    private static boolean musicEnabled;
    private static boolean vibrationEnabled;
    private static Player sfxPlayer;
    private static Player musicPlayer;

    /**
     * Turning sound on brings a volume of 0 up to 50 and keeps any earlier level.
     */
    public static final void setSoundEnabled(boolean bl) {
        sfxEnabled = bl;
        musicEnabled = bl;
        if (!bl) {
            sfxVolume = 0;
            musicVolume = 0;
        } else {
            if (sfxVolume <= 0) {
                sfxVolume = 50;
            }
            if (musicVolume <= 0) {
                musicVolume = 50;
            }
        }
    }

    public static final void init() {
        musicVolume = 50;
        sfxVolume = 50;
    }

    /**
     * Only moves the load bar forward by one step per table entry; no audio is decoded here.
     */
    public static final void preloadAll() {
        GameEngine.startProgress(SoundData.musicTable.length + SoundData.sfxTable.length);
        int n = 0;
        while (n < SoundData.musicTable.length) {
            GameEngine.updateProgress(1);
            ++n;
        }
        n = 0;
        while (n < SoundData.sfxTable.length) {
            GameEngine.updateProgress(1);
            ++n;
        }
    }

    /**
     * Column 0 of a table row is a resource id, where -1 means none. Column 1 is the format, where
     * 1 means MIDI and anything else WAV. State 400 is Player.STARTED.
     */
    public static final void playMusic(int n) {
        if (SoundData.musicTable[n][0] == -1) {
            return;
        }
        // music does not interrupt a sound effect that is still playing
        if (SoundData.musicTable[n][0] != -1 && musicEnabled && (sfxPlayer == null || sfxPlayer.getState() != 400)) {
            if (musicPlayer != null) {
                try {
                    SoundManager.stopMusic();
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ResourceLoader.getResourceById(SoundData.musicTable[n][0]));
                musicPlayer = Manager.createPlayer(byteArrayInputStream, SoundData.musicTable[n][1] == 1 ? "audio/midi" : "audio/x-wav");
                byteArrayInputStream.close();
                musicPlayer.start();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public static final void playSfx(int n, int n2) {
        if (SoundData.sfxTable[n][0] == -1) {
            return;
        }
        if (sfxEnabled) {
            if (sfxPlayer != null) {
                try {
                    SoundManager.stopSfx();
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ResourceLoader.getResourceById(SoundData.sfxTable[n][0]));
                sfxPlayer = Manager.createPlayer(byteArrayInputStream, SoundData.sfxTable[n][1] == 1 ? "audio/midi" : "audio/x-wav");
                byteArrayInputStream.close();
                sfxPlayer.setLoopCount(1);
                sfxPlayer.start();
            }
            catch (Exception exception) {
                // empty catch block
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
                // empty catch block
            }
        }
    }

    private static void stopSfx() {
        if (sfxPlayer != null) {
            try {
                sfxPlayer.stop();
                sfxPlayer.close();
                sfxPlayer = null;
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    public static final void stopAll() {
        SoundManager.stopMusic();
        SoundManager.stopSfx();
    }

    /**
     * A volume of 0 or below also disables the channel. Values are only stored and are not applied
     * to the players.
     */
    public static void setMusicVolume(byte by) {
        musicVolume = by;
        if (by <= 0) {
            musicEnabled = false;
        } else {
            musicEnabled = true;
        }
    }

    public static void setSfxVolume(byte by) {
        sfxVolume = by;
        if (by <= 0) {
            sfxEnabled = false;
        } else {
            sfxEnabled = true;
        }
    }

    /**
     * The argument is ignored, so vibration stays off and vibrate2 does nothing.
     */
    public static void setVibrationEnabled(boolean bl) {
        vibrationEnabled = false;
    }

    public final void playerUpdate(Player player, String string, Object object) {
    }

    public static boolean isMusicPlaying() {
        if (musicPlayer != null) {
            if (musicPlayer.getState() == 400) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final void vibrate2(int n) {
        if (vibrationEnabled) {
            // Always vibrates for 200 ms, whatever the argument.
            Display.getDisplay(GameMIDlet.instance).vibrate(200);
        }
    }

    static {
        SoundManager soundManager = new SoundManager();
    }
}
