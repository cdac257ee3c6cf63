package quarivia;

/** Client socket of the tunnel transport; SockSender drains its queue into it. */
public class TunnelClientSocket {
    public NetUtil manager = null;

    public String getRemoteHost() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getRemotePort() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean sendDirect(String host, int port, byte[] buf, int off, int len, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }
}
