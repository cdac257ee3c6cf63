package quarivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/** Audio capture of a call: preprocess (AEC, denoise, AGC), encode and send as RTP. */
public class AudioRecorder {
    public NetUtil engine = null;
    public ActiveCall line = null;

    AudioQueue preprocessQueue, encodeQueue, sendQueue;
    TargetDataLine in;
    volatile boolean stopped;
    RtpPacket packet;
    final ShortMapperTwo ulaw = new ShortMapperTwo();

    public void log(int level, String msg) {
        engine.log(level, msg);
    }

    /** Opens the microphone (8 kHz, 16 bit, mono) and starts the three record stages and the capture thread. */
    void open() {
        preprocessQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_PREPROCESS);
        encodeQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_ENCODE);
        sendQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_SEND);
        preprocessQueue.start();
        encodeQueue.start();
        sendQueue.start();
        try {
            AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
            in = AudioSystem.getTargetDataLine(f);
            in.open(f, 3200);
            in.start();
        } catch (Throwable e) {
            log(2, "ERROR,cannot open the audio input: " + e);
            in = null;
        }
        Thread t = new Thread(this::capture, "audiorecorder");
        t.setDaemon(true);
        t.start();
    }

    /** reads one frame (ptime, 20 ms by default) at a time; silence when there is no microphone */
    void capture() {
        int frame = 16 * (engine.ptime > 0 ? engine.ptime : 20);
        while (!stopped) {
            byte[] b = new byte[frame];
            TargetDataLine i = in;
            if (i == null)
                Session.sleep(frame / 16);
            else if (i.read(b, 0, frame) < frame)
                continue;
            preprocessQueue.addPacket(packet(b, frame));
        }
    }

    static AudioPacket packet(byte[] data, int len) {
        AudioPacket p = new AudioPacket();
        p.data = data;
        p.length = len;
        return p;
    }

    public void preprocess(byte[] data, int len) {
        encodeQueue.addPacket(packet(data, len));
    }

    /** the mean amplitude of the last frame sent (API_VAD) */
    int level;

    /** G.711 of the negotiated payload type: A-law (8) or mu-law (0) */
    public void encode(byte[] data, int len) {
        byte[] g = new byte[len / 2];
        long sum = 0;
        for (int i = 0; i < g.length; i++)
            sum += Math.abs(PcmUtil.getSample(data, 2 * i, false));
        level = g.length > 0 ? (int) (sum / g.length) : 0;
        if (line.payloadType == 8)
            MuLawCodec.encodeSamples(data, 0, g, 0, g.length, false);
        else
            for (int i = 0; i < g.length; i++)
                g[i] = ulaw.encode(PcmUtil.getSample(data, 2 * i, false));
        sendQueue.addPacket(packet(g, g.length));
    }

    /** one RTP packet per frame: the sequence number grows by one and the timestamp by the samples sent */
    public void send(byte[] data, int len) {
        if (packet == null) {
            packet = new RtpPacket(new byte[12 + len], 12);
            packet.setPayloadType(line.payloadType);
        } else {
            packet.setSequenceNumber((packet.getSequenceNumber() + 1) & 0xFFFF);
            packet.setTimestamp((packet.getTimestamp() + len) & 0xFFFFFFFFL);
        }
        if (packet.data.length < 12 + len)
            packet.data = java.util.Arrays.copyOf(packet.data, 12 + len);
        packet.setPayload(data, len);
        line.sendRtp(packet.getData(), packet.getLength());
    }

    public void closeRecorder(boolean ringing) {
        stopped = true;
        if (preprocessQueue != null) {
            preprocessQueue.shutdown();
            encodeQueue.shutdown();
            sendQueue.shutdown();
        }
        TargetDataLine i = in;
        in = null;
        if (i != null)
            i.close();
    }
}
