import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sounds as MMAPI players. A sound that cannot be loaded or played is skipped, so
 * sound never stops the game.
 */
public class SoundPlayer {
    // Format 0 is MIDI, 1 is WAV.
    private static final String[] TYPES = {"audio/midi", "audio/x-wav"};
    private static final String[] ENDINGS = {".mid", ".wav"};

    private byte[] formats;
    private byte[] ids;
    private byte[] channels;
    private byte[] loops;
    private byte[] volumes;
    private Player[] players;
    /**
     * Full level until setLevel is called.
     */
    private int level = 100;

    /** Sets up the sounds: sound i is the resource /sound/ids[i] in formats[i], played loops[i] times (-1 for ever). */
    public void init(byte[] formats, byte[] ids, byte[] channels, byte[] loops) {
        this.formats = formats;
        this.ids = ids;
        this.channels = channels;
        this.loops = loops;
        this.players = new Player[ids.length];
    }

    /** Each sound's own volume, 0 to 100. */
    public void setVolumes(byte[] volumes) {
        this.volumes = volumes;
    }

    /** The volume level of all sounds, 0 to 100. */
    public void setLevel(byte level) {
        this.level = level;
        // Reaches only the players loaded now; prefetch applies the level to later ones.
        for (int i = 0; i < players.length; ++i) {
            applyVolume(i);
        }
    }

    /** Loads a sound so that it starts without delay. */
    public void prefetch(byte id) {
        if (players[id] != null) {
            return;
        }
        try {
            // Sound 3 in format 0 opens "/sound/3.mid".
            InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(ids[id]).append(ENDINGS[formats[id]]).toString());
            Player player = Manager.createPlayer(in, TYPES[formats[id]]);
            player.realize();
            // Set before prefetch. A count of -1 plays for ever.
            player.setLoopCount(loops[id]);
            player.prefetch();
            players[id] = player;
            applyVolume(id);
        } catch (Throwable e) {
            // Any failure leaves the slot empty, and play of that sound then does nothing.
            players[id] = null;
        }
    }

    /** Starts a sound; a sound playing on the same channel stops first. */
    public void play(byte id) {
        prefetch(id);
        for (int i = 0; i < players.length; ++i) {
            // Sounds with equal channel values exclude each other, so each channel plays one sound
            // at a time.
            if (i != id && channels[i] == channels[id]) {
                stop(i);
            }
        }
        try {
            // A sound that is still playing is left to go on, not restarted.
            if (players[id] != null && players[id].getState() != Player.STARTED) {
                players[id].start();
            }
        } catch (Throwable e) {
            stop(id);
        }
    }

    public void stopAll() {
        for (int i = 0; i < players.length; ++i) {
            stop(i);
        }
    }

    /** Runs each frame: releases the sounds that have finished playing. */
    public void update() {
        for (int i = 0; i < players.length; ++i) {
            // Any player that is not STARTED is closed. A sound prefetched but not yet played is
            // therefore loaded again when it is played.
            if (players[i] != null && players[i].getState() != Player.STARTED) {
                stop(i);
            }
        }
    }

    private void stop(int id) {
        Player player = players[id];
        // The slot is cleared first, so it ends up empty even if stop or close fails.
        players[id] = null;
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
                // The player is closed below all the same.
            }
            player.close();
        }
    }

    private void applyVolume(int id) {
        if (players[id] == null) {
            return;
        }
        VolumeControl control = (VolumeControl) players[id].getControl("VolumeControl");
        if (control != null) {
            // Integer math: a sound volume of 80 at level 50 gives 40. Without per-sound volumes
            // the level alone is used.
            control.setLevel(volumes == null ? level : volumes[id] * level / 100);
        }
    }
}
