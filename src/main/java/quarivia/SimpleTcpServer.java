/*
 * Serves RTSP text requests over TCP on the loopback interface and hands each complete request to
 * the handler. open binds the socket and returns the accept loop, which starts one daemon thread
 * per connection. Each thread buffers bytes up to a blank line plus any Content-Length body. It
 * then calls receiveText while holding this object's lock with client set to that socket, so that
 * send replies on the connection being answered.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** RTSP over TCP: a text channel that hands requests to RtspServer.receiveText. */
public class SimpleTcpServer extends LocalListener {
    ServerSocket server;
    /** the connection whose request is being answered */
    volatile Socket client;

    /** Listens on the port of this machine's loopback; each connection's requests go to the handler in turn. */
    SimpleTcpServer(RtspServer handler, int port) {
        super(handler, port, true, null);
    }

    @Override
    Runnable open() throws Exception {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        return this::accept;
    }

    void accept() {
        while (!closed && server != null) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> read(s), "rtspclient" + port);
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                if (!closed)
                    handler.server.logError(4, "(RTSPServer) tcp accept", e);
            }
        }
    }

    /** A request ends with its blank line (and its Content-Length body, if any). */
    void read(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            StringBuilder b = new StringBuilder();
            for (int c; (c = in.read()) >= 0;) {
                b.append((char) c);
                int end = b.indexOf("\r\n\r\n");
                if (end < 0)
                    continue;
                // The buffer is lowercased so the header name matches in any case. With the header
                // end at index 100 and a length of 20, reading continues until the buffer holds
                // 124 chars.
                int len = Session.parseInt(handler.server.extractValue(b.toString().toLowerCase(Session.LOCALE), "\ncontent-length:", "\r", false), 0);
                while (b.length() < end + 4 + len && (c = in.read()) >= 0)
                    b.append((char) c);
                // The lock stops another connection's thread from replacing client before the
                // handler has finished answering.
                synchronized (this) {
                    client = sock;
                    handler.receiveText(this, b.toString());
                }
                // The buffer is cleared so the next request on the same connection starts empty.
                b.setLength(0);
            }
        } catch (Exception e) {
            if (!closed)
                handler.server.log(5, "EVENT,(RTSPServer) tcp client gone: " + e);
        }
    }

    public boolean send(String text) {
        try {
            OutputStream out = client.getOutputStream();
            out.write(Session.stringToBytes(text));
            out.flush();
            return true;
        } catch (Exception e) {
            handler.server.logError(4, "(RTSPServer) tcp send", e);
            return false;
        }
    }

    @Override
    public void close() {
        // closed is set first so that the exception thrown by the blocked accept is not logged.
        closed = true;
        try {
            if (server != null)
                server.close();
        } catch (Exception e) {
        }
    }
}
