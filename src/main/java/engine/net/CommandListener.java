package engine.net;

/** Receives the answer to a request sent through HttpConnector. */
public interface CommandListener {
    void onResponse(String response);

    void onError(String message);
}
