package quarivia;

/**
 * The engine's tunnel transport (Session.tunnel), for the SIP transports 3 to 5: each SIP message
 * and RTP packet is framed by SockData and queued to the SockSender, which writes it into the TLS
 * connection (TunnelClientSocket) to the tunnel server; that connection's TlsThread reads what comes
 * back. The thread makes the connection, then starts the reading and the sending.
 */
public class TunnelThread extends Thread {
    final Session engine;
    final TunnelClientSocket client = new TunnelClientSocket();
    final SockSender sender;
    /** the last call whose media went through the tunnel (each new one is counted in currtunneledcall) */
    ActiveCall lastCall;

    TunnelThread(Session n) {
        engine = n;
        client.manager = n;
        // Registered as the engine's tunnel before the thread starts, so sends can be queued while
        // it connects.
        n.tunnel = this;
        sender = new SockSender(client);
        client.conn = new TlsThread(n.sipStack);
        setName("tunnel");
        setDaemon(true);
        sender.setDaemon(true);
    }

    /**
     * Opens the tunnel when tunnelling is on (usetunneling) and, past 102 tunnelled calls, licensed;
     * otherwise the SIP server is reached over TCP, as TLS without its licence.
     */
    static void open(Session n) {
        // Up to 102 tunnelled calls need no licence.
        if (Session.useTunneling > 0 && (n.currTunneledCall <= 102 || Session.isTunnelLicensed())) {
            new TunnelThread(n).start();
            return;
        }
        // Transport 1 is TCP.
        n.transport = 1;
        n.log(2, "WARNING, tunneling is not available with this license (" + n.currTunneledCall + " tunneled calls), using tcp");
    }

    @Override
    public void run() {
        // Reading and sending start even when the connection failed.
        if (client.conn.connectRetry(client.getRemoteHost(), client.getRemotePort(), 5000) > 0)
            engine.log(3, "EVENT, tunnel connected to " + engine.formatAddress(client.getRemoteHost(), client.getRemotePort()));
        client.conn.start();
        sender.start();
    }

    /** Frames len bytes of data (a SIP message for host:port, or rtp of call) and queues them; false when nothing was queued. */
    public boolean send(String host, int port, byte[] data, int len, ActiveCall call, boolean rtp) {
        SockData d = new SockData(engine, host, port, data, len, call, rtp);
        if (d.length < 1)
            return false;
        // Only the last call is held, so RTP alternating between two calls counts each switch as a
        // new call. The count is saved as a setting.
        if (rtp && call != lastCall) {
            lastCall = call;
            engine.currTunneledCall++;
            engine.saveSetting("currtunneledcall", engine.currTunneledCall);
        }
        if (call != null)
            client.conn.rememberEndpoint(call); // the call that RTP coming back through the tunnel is for
        // Mode 5 marks media, as TunnelClientSocket.sendDirect expects.
        return sender.enqueue(new SendItem(this, rtp ? 5 : 1, d.buffer, d.length));
    }

    /** Closes the tunnel: the sender ends and the connection closes. */
    public void terminate() {
        sender.shutdown();
        client.conn.terminate();
        // Only cleared when it is still this tunnel, so a newer one stays.
        if (engine.tunnel == this)
            engine.tunnel = null;
    }
}
