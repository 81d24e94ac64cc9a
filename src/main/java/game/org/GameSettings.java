package game.org;

/** Lobby look: texts, row height and colours. */
public final class GameSettings {
    /** Only entry 25, the title of the third help page, is shown. */
    public static String[] texts = new String[26];
    public static int rowHeight = 25;
    public static int highlightColor = 0xFBD155;
    /** Flat panels instead of the precomputed gradient. */
    public static boolean useFlatColors = false;

    static {
        texts[25] = "About Us";
    }
}
