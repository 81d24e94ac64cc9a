/*
 * Stand-in for the game server (settings.aspx, royalderby.aspx, prq.aspx), which is not rebuilt.
 * Answers in the reply layouts RaceScreen.onResponse reads. Run from the project root: java stubs/GameServer.java [port] [credits]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class GameServer {
    static final String[] WEATHER = {"Sunny", "Raining"};
    static final String[] GOING = {"Soft", "Firm"};
    static final String[] RACES = {"Kerry's Finale", "Excitement Seekers", "Tomorrow's the Night", "Tender Bingo", "Slip Knot Trot", "Freezing Radio", "Speedy Debutante", "Calling Eighties", "Trial by Bright", "Uncle Will", "Walking Bishop", "Samurai Samson"};
    static final String[] JOCKEYS = {"Mickey Douglas", "Johnny Markos", "Danny Devreaux", "Sammy Durrant", "Michael Maholligan", "Jimmy Dougan", "Tom Michaels", "Charlie Sandon", "Mick Lucas", "Davey Spaniel", "Tommy Lukas", "Stu Tindale", "Danny Lewis", "Ruben Martell", "Jo Munrow", "Chris Burgan", "Sam Shnieden", "Tony Luigi", "Phil Hendrickson", "Andy Fenwick", "Christian Hellis", "Joseph Tendrin", "Luke Helios", "Danny Penrose", "Pete Lewis", "Kenny Martin", "Pedro Marcos", "Marco Fernandez", "Liam Martell", "Blake Cantor", "Tim Dudaes", "Stefan Astell", "Tony Gerranti", "Sammy Tilfer", "Jo Esteban", "Felix Moritz", "Fabio Deritzio", "Robby Del Rosa", "Tyler Montrose", "Kent Tiralez", "Nelson Darley", "Tod Ardell", "Joe Ramez", "Manuel Elleson", "Eddie Martinez", "Jonny Torquet", "Matt Trades", "Luke Dalletto", "Tony Protea", "Tony Bardello"};
    static final int[] PAYOUTS = {50, 100, 200, 300, 400, 500, 1000, 1500, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000};
    static final int MIN_STAKE = 50, MAX_STAKE = 10000;

    /** Per session key: credits and the odds of the current game (null before the first game). */
    static class Session {
        int credits;
        int[][] odds;
        Map<String, String[]> chunks = new HashMap<>();
    }

    private final HttpServer server;
    private final int startCredits;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Random random = new Random();

    /** Starts the server on the port (0 = a free port); every new session starts with 10000 credits. */
    public GameServer(int port) throws IOException {
        this(port, 10000);
    }

    public GameServer(int port, int startCredits) throws IOException {
        this.startCredits = startCredits;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String reply = reply(ex.getRequestURI().getPath(), String.valueOf(ex.getRequestURI().getRawQuery()));
            byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    /** The bound port. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int credits = args.length > 1 ? Integer.parseInt(args[1]) : 10000;
        GameServer s = new GameServer(port, credits);
        System.out.println("Game server stand-in on http://localhost:" + s.getPort() + "/");
    }

    /** The reply body for a path and raw query, null for an unknown path. */
    private String reply(String path, String query) {
        try {
            query = URLDecoder.decode(query, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            // keep the raw text
        }
        if (path.endsWith("/settings.aspx")) {
            return "settings-ok~";
        }
        if (path.endsWith("/royalderby.aspx")) {
            String[] f = query.split("~", -1);
            return f.length < 4 || !f[0].equals("spin6") ? error("royalderby", "Malformed request.")
                    : game(f[1], query.substring(f[0].length() + f[1].length() + 2));
        }
        return path.endsWith("/prq.aspx") ? parted(query.split("~", 7)) : null;
    }

    private static String error(String command, String text) {
        return command + "error~Request refused~" + text + "~";
    }

    /** prq.aspx: spin6~clientId~sessionKey~requestKey~count~number~data ('^' for '~'). */
    private String parted(String[] f) {
        if (f.length < 7 || !f[0].equals("spin6")) {
            return error("partedrequest", "Malformed request part.");
        }
        int count, no;
        try {
            count = Integer.parseInt(f[4]);
            no = Integer.parseInt(f[5]);
        } catch (NumberFormatException e) {
            return error("partedrequest", "Malformed request part.");
        }
        Session s = session(f[2]);
        String[] parts = s.chunks.get(f[3]);
        if (no == 1 || parts == null || parts.length != count) {
            parts = new String[Math.max(count, 0)];
            s.chunks.put(f[3], parts);
        }
        if (count < 1 || no < 1 || no > count) {
            s.chunks.remove(f[3]);
            return error("partedrequest", "Bad request part number.");
        }
        parts[no - 1] = f[6].replace('^', '~');
        if (no < count) {
            return "partedrequest-ok~" + no + "~";
        }
        s.chunks.remove(f[3]);
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null) {
                return error("partedrequest", "A request part is missing.");
            }
            sb.append(p);
        }
        return game(f[2], sb.toString());
    }

    private Session session(String key) {
        Session s = sessions.get(key);
        if (s == null) {
            s = new Session();
            s.credits = startCredits;
            sessions.put(key, s);
        }
        return s;
    }

    /** The game request after the session key: tableId~command~... */
    private String game(String key, String rest) {
        String[] f = rest.split("~", -1);
        String cmd = f.length > 1 ? f[1] : "";
        Session s = session(key);
        if (cmd.equals("refresh")) {
            StringBuilder sb = new StringBuilder("refresh-ok~").append(s.credits).append("~0~")
                    .append(MAX_STAKE).append('~').append(MIN_STAKE).append('~').append(PAYOUTS.length).append('~');
            for (int p : PAYOUTS) {
                sb.append(p).append('~');
            }
            return runners(s, sb);
        }
        if (cmd.equals("newgame")) {
            return runners(s, new StringBuilder("newgame-ok~").append(s.credits).append('~'));
        }
        if (cmd.equals("race")) {
            return race(s, f);
        }
        return error(cmd.isEmpty() ? "royalderby" : cmd, "Unknown command.");
    }

    /** Weather, going and six new runners; keeps their odds for the race. */
    private String runners(Session s, StringBuilder sb) {
        sb.append(WEATHER[random.nextInt(2)]).append('~').append(GOING[random.nextInt(2)]).append('~');
        String[] jockeys = pick(JOCKEYS), names = pick(RACES);
        s.odds = new int[6][2];
        for (int i = 0; i < 6; i++) {
            int den = 1 + random.nextInt(16);
            int num = den + 1 + random.nextInt(50 - den);
            int g = gcd(num, den);
            s.odds[i][0] = num / g;
            s.odds[i][1] = den / g;
            sb.append(jockeys[i]).append('~').append(random.nextInt(6)).append('~').append(names[i]).append('~')
                    .append(s.odds[i][0]).append('~').append(s.odds[i][1]).append('~')
                    .append(random.nextInt(50)).append('~').append(50 + random.nextInt(30)).append('~')
                    .append(80 + random.nextInt(20)).append('~');
            for (int k = 0; k < 5; k++) {
                sb.append(JOCKEYS[random.nextInt(JOCKEYS.length)]).append('~')
                        .append(1 + random.nextInt(2)).append('~').append(1 + random.nextInt(6)).append('~');
            }
        }
        return sb.toString();
    }

    /** Six distinct names from the list. */
    private String[] pick(String[] list) {
        String[] out = new String[6];
        for (int i = 0; i < 6; i++) {
            boolean dup;
            do {
                out[i] = list[random.nextInt(list.length)];
                dup = false;
                for (int j = 0; j < i; j++) {
                    dup |= out[i].equals(out[j]);
                }
            } while (dup);
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    /** f: tableId, "race", count, then count pairs of lane (1..6 win, 7..12 each-way place) and stake. */
    private String race(Session s, String[] f) {
        if (s.odds == null) {
            return error("race", "No game is open; refresh first.");
        }
        int[] stakes = new int[13];
        int total = 0;
        try {
            int n = Integer.parseInt(f[2]);
            int used = 3 + 2 * n, end = f.length;
            while (end > 3 && f[end - 1].isEmpty()) {
                end--;
            }
            if (end != used) {
                return error("race", "The bet count does not match the bets.");
            }
            for (int i = 3; i < used; i += 2) {
                int lane = Integer.parseInt(f[i]), stake = Integer.parseInt(f[i + 1]);
                if (lane < 1 || lane > 12) {
                    return error("race", "Unknown lane " + lane + ".");
                }
                boolean known = false;
                for (int p : PAYOUTS) {
                    known |= p == stake;
                }
                if (!known) {
                    return error("race", "Stake " + stake + " is not allowed.");
                }
                stakes[lane] += stake;
                total += stake;
            }
        } catch (RuntimeException e) {
            return error("race", "Malformed bet.");
        }
        if (total > s.credits) {
            return "raceerror~Bet refused~Your stake exceeds your credits.~";
        }
        // Placings 0-based: 2..5 for all, then a distinct winner (0) and second (1).
        int[] placings = new int[6];
        for (int i = 0; i < 6; i++) {
            placings[i] = 2 + random.nextInt(4);
        }
        int w = random.nextInt(6), sec;
        do {
            sec = random.nextInt(6);
        } while (sec == w);
        placings[w] = 0;
        placings[sec] = 1;
        // Same integer formula as RaceScreen.buildLocalResponse.
        int answer = 0, winLane = 0, placeLane = 0;
        int stake = stakes[w + 1];
        if (stake > 0) {
            long win = s.odds[w][0] * 100 / s.odds[w][1] * stake;
            int ew = stakes[w + 7] > 0 ? 1 : 0;
            if (ew == 1) {
                win = win * 125L / 100L;
            }
            answer = (int) (win / 100L) + stake * (ew + 1);
            winLane = w + 1;
        }
        stake = stakes[sec + 7];
        if (stakes[sec + 1] > 0 && stake > 0) {
            long win = s.odds[sec][0] * 100 / s.odds[sec][1] * stake;
            win = win * 25L / 100L;
            answer = (int) (answer + win / 100L) + stake;
            placeLane = sec + 7;
        }
        s.credits = s.credits - total + answer;
        StringBuilder sb = new StringBuilder("race-ok~").append(s.credits).append('~').append(answer).append('~');
        for (int p : placings) {
            sb.append(p + 1).append('~');
        }
        return sb.append(winLane).append('~').append(placeLane).append('~').toString();
    }
}
