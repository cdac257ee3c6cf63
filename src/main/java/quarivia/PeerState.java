package quarivia;

/**
 * Media state of a call on the playback side: the extra codec (null for plain narrowband) and the
 * millisecond times of the last jitter-buffer reset and delay change.
 */
public class PeerState {
    public Object codecExtra = null;
    public long lastBufferReset = 0;
    public long lastDelayChange = 0;
    public boolean realtime = false;

    public String getCodecName(int payloadType) { throw new UnsupportedOperationException("not written yet"); }
}
