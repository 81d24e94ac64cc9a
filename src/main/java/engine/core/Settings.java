package engine.core;

import game.actions.GameState;
import game.org.GameAssets;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** The sound bank: player 0 is the music, the others are effects. Media failures are ignored. */
public class Settings implements PlayerListener {
    private String[] paths;
    /** The player of each sound while it plays, null once it has ended or stopped. */
    private Player[] players;
    private boolean music;

    /** Takes the bank from paths and starts the music looping. */
    public void play(String[] paths) {
        load(paths);
        music = true;
        start(0, -1);
    }

    /** Plays sound index of the bank loops times, unless it is still playing. */
    public void play(int index, int loops) {
        if (players == null) {
            load(GameAssets.soundPaths);
        }
        start(index, loops);
    }

    public void stop() {
        music = false;
        for (int i = 0; players != null && i < players.length; i++) {
            release(i);
        }
    }

    /** True from play(paths) until stop() or the music's end. */
    public boolean isPlaying() {
        return music;
    }

    /** True while the Sound option is on. */
    public boolean isEnabled() {
        return GameState.soundOption != null && "0N".equals(GameState.soundOption.value);
    }

    /** A sound that has ended frees its slot, to be played again by a fresh player. */
    public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            for (int i = 0; players != null && i < players.length; i++) {
                if (players[i] == player) {
                    release(i);
                    if (i == 0) {
                        music = false;
                    }
                }
            }
        }
    }

    /** Closes the player of sound i, if any, and frees its slot. */
    private void release(int i) {
        Player p = players[i];
        players[i] = null;
        try {
            if (p != null) {
                p.close();
            }
        } catch (Exception e) {
        }
    }

    private void load(String[] paths) {
        if (paths != this.paths) {
            stop();
            this.paths = paths;
            players = new Player[paths.length];
        }
    }

    private void start(int index, int loops) {
        if (players[index] != null) {
            return;
        }
        try {
            Player p = Manager.createPlayer(getClass().getResourceAsStream(paths[index]), "audio/x-wav");
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            if (loops != 1) {
                // one play is the default count
                p.setLoopCount(loops);
            }
            players[index] = p;
            p.start();
        } catch (Exception e) {
        }
    }
}
