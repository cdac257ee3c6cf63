package quarivia;

/** Audio playback of a call: decodes received RTP and writes it to the sound device. */
public class AudioPlayer {
    public NetUtil engine = null;
    public ActiveCall line = null;

    public void log(int level, String msg) {
        engine.log(level, msg);
    }

    /** PlayDecode stage: parses the RTP, feeds the jitter buffer and decodes */
    public boolean decodePacket(byte[] data, int len, boolean marker, boolean rtp, String address, int port, boolean ignored) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** PlayIO stage: writes decoded audio to the sound device */
    public void playPacket(byte[] pcm, int len, int port) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean play(byte[] data, int len, int format, long timestamp, int sequence, boolean marker, int payloadType) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void closePlayer(boolean ringing) {
        throw new UnsupportedOperationException("not written yet");
    }
}
