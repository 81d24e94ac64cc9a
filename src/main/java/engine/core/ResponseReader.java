package engine.core;

/** Reads the '~' separated fields of a server reply one by one. */
public class ResponseReader {
    private final String text;
    private int pos;

    public ResponseReader(String s) {
        text = s;
    }

    /** The next field, "" when none is left. */
    public String next() {
        if (pos > text.length()) {
            return "";
        }
        int end = text.indexOf('~', pos);
        if (end < 0) {
            end = text.length();
        }
        String field = text.substring(pos, end);
        pos = end + 1;
        return field;
    }
}
