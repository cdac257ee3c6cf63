package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A local channel bound to one endpoint that receives RTSP/RTP/RTCP and hands requests to
 * TaskTimer.receiveBytes.
 */
public class LocalListener {
    public ActiveCall endpoint = null;
    /** the local port, and the RTSP handler it hands what arrives to */
    int port;
    TaskTimer handler;
    DatagramSocket socket;
    volatile boolean closed;

    /** A UDP channel on the port of this machine's loopback; a thread hands each datagram to the handler. */
    LocalListener(TaskTimer handler, int port) {
        this(handler, port, false);
    }

    /** tcp: the socket is the subclass's (SimpleTcpServer) */
    LocalListener(TaskTimer handler, int port, boolean tcp) {
        this.handler = handler;
        this.port = port;
        this.endpoint = handler.endpoint;
        try {
            Runnable loop = tcp ? open() : () -> receive();
            if (!tcp)
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            Thread t = new Thread(loop, (tcp ? "rtsptcp" : "rtspudp") + port);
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

    void receive() {
        byte[] buf = new byte[4096];
        while (!closed && socket != null) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                handler.receiveBytes(this, p.getAddress().getHostAddress(), p.getPort(), buf, p.getLength());
            } catch (Exception e) {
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
        closed = true;
        if (socket != null)
            socket.close();
    }
}
