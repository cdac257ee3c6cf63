package quarivia;

/** Audio capture of a call: preprocess (AEC, denoise, AGC), encode and send as RTP. */
public class AudioRecorder {
    public NetUtil engine = null;
    public ActiveCall line = null;

    public void log(int level, String msg) {
        engine.log(level, msg);
    }

    public void preprocess(byte[] data, int len) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void encode(byte[] data, int len) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void send(byte[] data, int len) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void closeRecorder(boolean ringing) {
        throw new UnsupportedOperationException("not written yet");
    }
}
