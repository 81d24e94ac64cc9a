package engine.core;

import game.actions.GameState;
import game.org.GameAssets;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The sound bank: player 0 is the music, the others are effects. Media failures are ignored. */
public class Settings {
    private String[] paths;
    private Player[] players;

    /** Loads the bank from paths (unless loaded already) and starts the music looping. */
    public void play(String[] paths) {
        load(paths);
        start(0, -1);
    }

    /** Plays player index of the bank loops times. */
    public void play(int index, int loops) {
        if (players == null) {
            load(GameAssets.soundPaths);
        }
        start(index, loops);
    }

    public void stop() {
        for (int i = 0; players != null && i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    /** True while the music is playing. */
    public boolean isPlaying() {
        return players != null && players[0] != null && players[0].getState() == Player.STARTED;
    }

    /** True while the Sound option is on. */
    public boolean isEnabled() {
        return GameState.soundOption != null && "0N".equals(GameState.soundOption.value);
    }

    private void load(String[] paths) {
        if (paths == this.paths) {
            return;
        }
        this.paths = paths;
        players = new Player[paths.length];
        for (int i = 0; i < paths.length; i++) {
            try {
                Player p = Manager.createPlayer(getClass().getResourceAsStream(paths[i]), "audio/x-wav");
                p.realize();
                p.prefetch();
                players[i] = p;
            } catch (Exception e) {
            }
        }
    }

    private void start(int index, int loops) {
        Player p = players[index];
        try {
            if (p != null) {
                p.stop();
                p.setMediaTime(0);
                p.setLoopCount(loops);
                p.start();
            }
        } catch (Exception e) {
        }
    }
}
