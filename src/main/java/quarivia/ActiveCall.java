package quarivia;

/**
 * One call/line endpoint: a SIP dialog with its media. state 7..14 means media can flow,
 * 11..14 connected/speaking, 15 and up ending.
 */
public class ActiveCall {
    public NetUtil session = null;
    /** the SIP worker thread that owns the call */
    public ConfigStore engine = null;
    public int state = 0;
    public int endpointId = 0;
    public String endpointName = null;
    /** 0 no AEC output yet, 1 AEC returned data, 2 full AEC processing succeeded */
    public int aecStatus = 0;
    public String remoteHost = null;
    public int remotePort = 0;
    public PeerState codecInfo = null;
    public LocalListener videoSink = null;

    /** this call's own transport, used in place of the engine's protocol */
    public int getTransportType() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** RTP that arrived inside the TLS/tunnel stream; true if the packet was consumed */
    public boolean receiveRtp(String host, int port, byte[] buf, int len, int channel, Object source, boolean direct) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** opens audio (and video) and starts RTP after SDP negotiation; runs on an AsyncTask */
    public int startMedia(int variant, String request) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSdp() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSdpText() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void stopVideo() {
        throw new UnsupportedOperationException("not written yet");
    }
}
