package quarivia;

/** Client socket of the tunnel transport; SockSender drains its queue into it. */
public class TunnelClientSocket {
    public Session manager = null;

    /** the connection to the tunnel server, opened by the first send */
    TlsThread conn = null;

    /** the tunnel server: tunnelserveraddress (host[:port], remotetunneltlsport by default), else the SIP server's host */
    public String getRemoteHost() {
        // Any :port in the address is dropped here; getRemotePort takes it.
        return Session.hostPart(Session.tunnelServerAddress.length() > 0 ? Session.tunnelServerAddress : manager.sipStack.routeHost);
    }

    public int getRemotePort() {
        // A port in tunnelserveraddress wins, then remotetunneltlsport, then 443.
        return SipStack.portOf(Session.tunnelServerAddress, Session.remoteTunnelTlsPort > 0 ? Session.remoteTunnelTlsPort : 443);
    }

    /** Writes len bytes of buf from off (a framed packet, see SockData; mode 5 is media) into the tunnel connection to host:port. */
    public boolean sendDirect(String host, int port, byte[] buf, int off, int len, int mode) {
        // The copy starts at 0 and holds exactly len bytes.
        byte[] data = java.util.Arrays.copyOfRange(buf, off, off + len);
        // Only the first send connects, with a 5000 ms limit; later ones reuse the connection. The
        // flag passed is false only for media.
        if (conn == null) {
            conn = new TlsThread(manager.sipStack);
            return conn.startSend(host, port, data, len, null, mode != 5, 5000);
        }
        return conn.sendBuffer(host, port, data, len, null, mode != 5);
    }
}
