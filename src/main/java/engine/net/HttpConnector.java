package engine.net;

import engine.ui.ClipState;
import game.actions.RaceScreen;
import game.org.RaceConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Sends one GET request per call on a thread of its own and hands the body to a listener. */
public class HttpConnector implements Runnable {
    public static HttpConnector client = new HttpConnector(null, null);
    /** A request is in flight: set by the caller, cleared before its answer is delivered. */
    public static boolean busy;
    /** Set once a request got an HTTP answer. */
    public static boolean connected;
    /** True while a connection is being opened. */
    public static boolean connecting;
    private static HttpConnection open;
    private final String url;
    private final CommandListener listener;

    private HttpConnector(String url, CommandListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void send(String url, CommandListener l) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char ch = url.charAt(i);
            if (ch == ' ' || ch == '^') {
                b.append(ch == ' ' ? "%20" : "%5E");
            } else {
                b.append(ch);
            }
        }
        new Thread(new HttpConnector(b.toString(), l)).start();
    }

    public void run() {
        String body = null;
        String error = null;
        HttpConnection c = null;
        try {
            if (RaceConfig.offline && listener instanceof RaceScreen) {
                body = ((RaceScreen) listener).buildLocalResponse();
            } else {
                connecting = true;
                open = c = (HttpConnection) Connector.open(url);
                c.setRequestMethod(HttpConnection.GET);
                int code = c.getResponseCode();
                connecting = false;
                connected = true;
                if (code != HttpConnection.HTTP_OK) {
                    error = "Server error " + code;
                } else {
                    InputStream in = c.openInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[512];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    body = new String(out.toByteArray(), "UTF-8");
                }
            }
        } catch (Exception e) {
            // no connection: onError(null) lets the listener use its own connection message
        }
        connecting = false;
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
            if (open == c) {
                open = null;
            }
        }
        busy = false;
        // waits for the frame being drawn, so that what it does after sending comes first
        synchronized (ClipState.class) {
        }
        if (body != null) {
            listener.onResponse(body);
        } else {
            listener.onError(error);
        }
    }

    /** Closes the connection that is open, if any. */
    public void close() {
        try {
            if (open != null) {
                open.close();
            }
        } catch (Exception e) {
        }
        open = null;
    }
}
