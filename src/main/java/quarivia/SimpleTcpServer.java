package quarivia;

/** RTSP over TCP: a text channel that hands requests to TaskTimer.receiveText. */
public class SimpleTcpServer extends LocalListener {
    public boolean send(String text) {
        throw new UnsupportedOperationException("not written yet");
    }
}
