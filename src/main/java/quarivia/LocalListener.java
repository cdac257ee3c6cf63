package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A local channel bound to one endpoint that receives RTSP/RTP/RTCP and hands requests to
 * RtspServer.receiveBytes.
 */
public class LocalListener {
    /**
     * The call whose media this channel serves. API_GetVideoRTPAddrForPlayback rebinds it to the
     * call a player asks for.
     */
    public ActiveCall endpoint = null;
    /** the local port, and the RTSP handler it hands what arrives to */
    int port;
    RtspServer handler;
    DatagramSocket socket;
    volatile boolean closed;

    /** A UDP channel on the port of this machine's loopback; a thread hands each datagram to the handler. */
    LocalListener(RtspServer handler, int port) {
        this(handler, port, false, null);
    }

    /** tcp: the socket is the subclass's (SimpleTcpServer); call: the video port of the call (on every address), what arrives there
     * goes on to the client port of the local RTSP player */
    LocalListener(RtspServer handler, int port, boolean tcp, ActiveCall call) {
        this.handler = handler;
        this.port = port;
        this.endpoint = call != null ? call : handler.endpoint;
        // relay is set before the thread starts, because receive() reads it from its first packet
        // on.
        relay = call != null;
        try {
            // open() runs here, before the thread starts, so its exceptions reach the catch below.
            // For UDP the loop is receive().
            Runnable loop = tcp ? open() : () -> receive();
            if (!tcp)
                socket = relay ? new DatagramSocket(port) : new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            Thread t = new Thread(loop, (tcp ? "rtsptcp" : "rtspudp") + port);
            // Daemon thread, so it never keeps the program running.
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            handler.server.logError(3, "(RTSPServer) " + port, e);
        }
    }

    /** the subclass opens its socket and gives its loop */
    Runnable open() throws Exception {
        return null;
    }

    /** the call's video: sent on, not handed to the handler */
    boolean relay;

    void receive() {
        // One buffer is reused for every datagram. A datagram longer than 4096 bytes is cut to
        // that length.
        byte[] buf = new byte[4096];
        while (!closed && socket != null) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (relay) {
                    // Packets are relayed only once the player's client port is known (above 0).
                    // Earlier packets are dropped.
                    if (handler.server.clientPortNum > 0)
                        socket.send(new DatagramPacket(buf, p.getLength(), InetAddress.getLoopbackAddress(), handler.server.clientPortNum));
                } else
                    handler.receiveBytes(this, p.getAddress().getHostAddress(), p.getPort(), buf, p.getLength());
            } catch (Exception e) {
                // close() sets closed before closing the socket, so the exception that wakes a
                // blocked receive is not logged.
                if (!closed)
                    handler.server.logError(4, "(RTSPServer) udp receive", e);
            }
        }
    }

    public boolean sendTo(String text, int port, String host) {
        try {
            byte[] b = Session.stringToBytes(text);
            socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
            return true;
        } catch (Exception e) {
            handler.server.logError(4, "(RTSPServer) udp send", e);
            return false;
        }
    }

    public void close() {
        // Set first so the receive loop ends quietly when the socket closes below.
        closed = true;
        if (socket != null)
            socket.close();
    }
}
