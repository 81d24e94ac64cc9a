/*
 * Finds a free port by opening and closing a ServerSocket, then boots the game online against it
 * while nothing listens there, so the settings request fails and the retry screen appears. A
 * GameServer is then started on that port, a key closes the message, and Retry reaches the lobby.
 * The second test stops that server and checks that Play shows the generic error over the lobby
 * with the race screen back at state 0. Tests run in name order because b_ needs the server a_
 * started.
 */
package game.actions;

import engine.ui.ClipState;
import game.org.RaceConfig;
import game.screens.RetryScreen;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.GameServer;

import java.net.ServerSocket;

import static org.junit.Assert.*;

/** The server is down at the start; the retry screen gets through once it is up. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerDownTest {
    static int port;
    static GameServer server;

    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Game.start("Offline: 0", "Settings: 1", "BaseUrl: http://localhost:" + port + "/");
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void a_connectionErrorThenRetrySucceeds() throws Exception {
        Game.waitFor("the retry screen", () -> ClipState.current instanceof RetryScreen);
        // The message box must be up before the server starts, so the first attempt surely failed.
        Game.box();
        server = new GameServer(port);
        Game.key(Game.FIRE);
        assertEquals("a key closes the message", 0, RaceConfig.dialogOpen);
        // The left soft key on the retry screen sends the request again, now answered.
        Game.key(Game.LEFT_SOFT);
        Game.lobby();
    }

    @Test
    public void b_raceScreenConnectionErrorShowsMessage() {
        server.stop();
        Game.pick(0);
        Game.action(Game.FIRE);
        Game.waitFor("the error over the lobby", () -> RaceConfig.dialogOpen != 0 && ClipState.current == ClipState.listeners[2], 10000);
        assertEquals(0, RaceScreen.screenState);
        int[] shown = Game.box();
        RaceConfig.closeDialog();
        assertArrayEquals(Game.boxOf(() -> GameState.showError(RaceConfig.errorMessage, "")), shown);
    }
}
