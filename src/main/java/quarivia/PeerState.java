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

    /** the SDP encoding name of a static audio payload type */
    public String getCodecName(int payloadType) {
        // Only the two G.711 types get names. Any other type reads as "PT" plus its number, for
        // example "PT18".
        switch (payloadType) {
            case 0: return "PCMU";
            case 8: return "PCMA";
            default: return "PT" + payloadType;
        }
    }
}
