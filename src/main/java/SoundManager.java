import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through MMAPI (tracks 0 won, 1 lost, 2 menu) and effects through vibration. A player
 * that cannot be created or started is dropped and the game goes on without sound.
 */
public final class SoundManager {
    /** Set while the menu track is meant to be playing. */
    public static boolean playing;
    private static Player player;
    private static long stopTime;

    /** Creates the menu track's player ahead of time, as a check that there is room for it. */
    public static void init() {
        // create returns null on failure, so player is then null and no sound plays.
        player = create(2);
    }

    public static void release() {
        close();
    }

    public static void setEnabled(boolean enabled) {
        MathUtil.musicEnabled = enabled;
        if (!enabled) {
            stopAll();
        }
    }

    /** Plays a track over and over while music is on. */
    public static void play(int track) {
        play(track, -1);
    }

    /** Plays a track once while music is on. */
    public static void playTrack(int track) {
        play(track, 1);
    }

    /** True when music is on and the last track stopped at least gap ms ago. */
    public static boolean canPlay(int track, int gap) {
        // The track is not used. stopTime starts at 0, so before any stop only the music setting
        // counts.
        return MathUtil.musicEnabled && System.currentTimeMillis() - stopTime >= gap;
    }

    public static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // A failed stop still resets the state below.
                e.printStackTrace();
            }
        }
        playing = false;
        // Noted for canPlay's gap.
        stopTime = System.currentTimeMillis();
    }

    public static void stopAll() {
        stop();
        // The player is released; the next play creates a new one.
        close();
    }

    /** Vibrates for duration ms while effects are on. */
    public static void playEffect(int duration) {
        // Car.self is null until the MIDlet has been constructed.
        if (MathUtil.fxEnabled && duration > 0 && Car.self != null) {
            Display.getDisplay(Car.self).vibrate(duration);
        }
    }

    /** Settings line 0: effects on or off. */
    public static void playOption() {
        MathUtil.fxEnabled = !MathUtil.fxEnabled;
    }

    /** Settings line 1: music on or off. */
    public static void toggleOption() {
        setEnabled(!MathUtil.musicEnabled);
    }

    private static void play(int track, int loops) {
        // Only one player is kept: the old one is released even when music is off.
        close();
        if (!MathUtil.musicEnabled || (player = create(track)) == null) {
            return;
        }
        try {
            // In MMAPI -1 loops forever, and the count must be set before start, since a started
            // player refuses it.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            System.out.println("No sound: " + e);
            // A player that will not start is released, so player stays null.
            close();
        }
    }

    private static Player create(int track) {
        try {
            InputStream in = SoundManager.class.getResourceAsStream("/s" + track + ".wav");
            Player created = Manager.createPlayer(in, "audio/x-wav");
            // Realized here, so a missing or unreadable resource fails now and not when it is
            // played.
            created.realize();
            return created;
        } catch (Exception e) {
            System.out.println("No sound: " + e);
            return null;
        }
    }

    private static void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
