package quarivia;

/**
 * A local channel bound to one endpoint that receives RTSP/RTP/RTCP and hands requests to
 * TaskTimer.receiveBytes.
 */
public class LocalListener {
    public ActiveCall endpoint = null;

    public boolean sendTo(String text, int port, String host) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void close() {
        throw new UnsupportedOperationException("not written yet");
    }
}
