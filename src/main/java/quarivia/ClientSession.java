package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One client connection of the local control API (WpApi). clientKind: 1 TCP client, 2 TCP server,
 * 3 UDP, 4 TLS server, -1 the fallback session without a connection.
 */
public class ClientSession {
    /**
     * The constructor always overwrites this default with the real kind.
     */
    public int clientKind = -1;
    public AsyncTask thread = null;
    public Socket socket = null;
    public InputStream input = null;
    public OutputStream outStream = null;
    /** received text accumulates here */
    public String buffer = "";
    /**
     * The constructor leaves webSocket, apiMode and httpKind at their defaults, null and -1.
     */
    public WebSocketHandler webSocket = null;
    public int apiMode = -1;
    public int httpKind = -1;
    /**
     * Per-session counters. Each new session starts them at zero.
     */
    public int sentCount = 0;
    public int receivedCount = 0;
    public int requestCount = 0;

    public ClientSession(int clientKind, AsyncTask thread, Socket socket, InputStream input, OutputStream outStream) {
        this.clientKind = clientKind;
        this.thread = thread;
        this.socket = socket;
        this.input = input;
        this.outStream = outStream;
    }
}
