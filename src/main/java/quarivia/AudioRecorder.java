package quarivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/** Audio capture of a call: preprocess (AEC, denoise, AGC), encode and send as RTP. */
public class AudioRecorder {
    public Session engine = null;
    public ActiveCall line = null;

    AudioQueue preprocessQueue, encodeQueue, sendQueue;
    TargetDataLine in;
    volatile boolean stopped;
    /** the RTP header of the call's audio and events: a random sequence, timestamp and SSRC to start from */
    final RtpPacket packet = new RtpPacket(new byte[172], 12);
    final MuLawEncoder ulaw = new MuLawEncoder();

    public void log(int level, String msg) {
        engine.log(level, msg);
    }

    /** Opens the microphone (8 kHz, 16 bit, mono) and starts the three record stages and the capture thread. */
    void open() {
        if (line.isOpus())
            (opus = new Opus()).Init(engine, true, -109);
        preprocessQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_PREPROCESS);
        encodeQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_ENCODE);
        sendQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_SEND);
        preprocessQueue.start();
        encodeQueue.start();
        sendQueue.start();
        try {
            AudioFormat f = SoundPlayer.PCM;
            in = AudioSystem.getTargetDataLine(f, engine.findMixer(engine.audioDeviceIn, true));
            in.open(f, 3200);
            in.start();
        } catch (Throwable e) {
            log(2, "ERROR,cannot open the audio input: " + e);
            in = null;
        }
        // With no microphone, in is null and capture still sends silent frames.
        Thread t = new Thread(this::capture, "audiorecorder");
        t.setDaemon(true);
        t.start();
    }

    /** reads one frame (ptime, 20 ms by default) at a time; silence when there is no microphone */
    void capture() {
        // 8 kHz 16-bit audio is 16 bytes per millisecond, so 20 ms gives 320 bytes.
        int frame = 16 * (engine.ptime > 0 ? engine.ptime : 20);
        while (!stopped) {
            byte[] b = new byte[frame];
            TargetDataLine i = in;
            // Paces the all-zero frames like a microphone; a short read is dropped, not sent as a
            // partial frame.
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

    /** the last frame heard from each other call of a conference, mixed into what this call sends */
    final java.util.Map<ActiveCall, byte[]> conferenceAudio = new java.util.concurrent.ConcurrentHashMap<>();

    /** frames of a sound played into the call (SoundPlayer): each goes out in the microphone's place */
    final java.util.concurrent.ConcurrentLinkedQueue<byte[]> sounds = new java.util.concurrent.ConcurrentLinkedQueue<>();

    public void preprocess(byte[] data, int len) {
        // Only the microphone is scaled. A queued sound goes out as is, and only if its length
        // matches the frame; otherwise it is discarded.
        PcmUtil.setVolume(data, len, engine.getVolume(false, 50));
        byte[] sound = sounds.poll();
        if (sound != null && sound.length == len)
            data = sound;
        for (ActiveCall from : conferenceAudio.keySet()) {
            // remove hands each frame over once; the sum is clamped so loud mixes clip rather than
            // wrap.
            byte[] other = conferenceAudio.remove(from);
            for (int i = 0; i + 1 < len && i + 1 < other.length; i += 2)
                PcmUtil.putSample(Math.max(-32768, Math.min(32767, PcmUtil.getSample(data, i, false) + PcmUtil.getSample(other, i, false))), data, i, false);
        }
        VoiceRecorder v = line.voiceRecord;
        if (v != null)
            v.add(true, data, len);
        encodeQueue.addPacket(packet(data, len));
    }

    /** the mean amplitude of the last frame sent (API_VAD) */
    int level;

    /** the call's Opus encoder (8 kHz), when Opus is its codec */
    Opus opus;

    /** G.711 of the negotiated payload type: A-law (8) or mu-law (0); or Opus */
    public void encode(byte[] data, int len) {
        // One G.711 byte per sample: 320 bytes of PCM give 160.
        byte[] g = new byte[len / 2];
        long sum = 0;
        for (int i = 0; i < g.length; i++)
            sum += Math.abs(PcmUtil.getSample(data, 2 * i, false));
        level = g.length > 0 ? (int) (sum / g.length) : 0;
        if (opus != null) {
            // nothing goes out until the codec is ready
            int n = opus.encode(data, len, g = new byte[Opus.MAX_PACKET]);
            if (n > 0)
                sendQueue.addPacket(packet(g, n));
            return;
        }
        if (line.payloadType == 8)
            ALawCodec.encodeSamples(data, 0, g, 0, g.length, false);
        else
            for (int i = 0; i < g.length; i++)
                g[i] = ulaw.encode(PcmUtil.getSample(data, 2 * i, false));
        sendQueue.addPacket(packet(g, g.length));
    }

    /** one RTP packet per frame: the sequence number grows by one and the timestamp by the samples sent */
    public synchronized void send(byte[] data, int len) {
        if (!line.sendingAudio())
            return;
        if ((line.muted & 2) != 0)
            java.util.Arrays.fill(data, 0, len, line.payloadType == 8 ? (byte) 0xD5 : (byte) 0xFF); // G.711 silence
        packet.setSequenceNumber((packet.getSequenceNumber() + 1) & 0xFFFF);
        // Wraps at 16 and 32 bits. G.711 advances one per byte; Opus uses a 48 kHz RTP clock, so
        // 20 ms adds 960.
        packet.setTimestamp((packet.getTimestamp() + (opus != null ? 48 * (engine.ptime > 0 ? engine.ptime : 20) : len)) & 0xFFFFFFFFL);
        if (packet.data.length < 12 + len)
            packet.data = java.util.Arrays.copyOf(packet.data, 12 + len);
        packet.setPayload(data, len);
        line.sendRtp(packet.getData(), packet.getLength());
    }

    /**
     * One DTMF digit as RFC 2833 telephone-events: three packets as the tone lasts and three that end it,
     * all with the timestamp of its start, the first one marked.
     */
    synchronized void sendEvent(int payload, int event) {
        long ts = packet.getTimestamp();
        packet.setPayloadType(payload);
        for (int i = 0; i < 6; i++) {
            // Durations run 160, 320, then 480 (60 ms at 8 kHz). 0x0A is volume 10, with 0x80 as
            // the end flag on the last three.
            int duration = Math.min(3, i + 1) * 160;
            packet.setMarker(i == 0);
            packet.setSequenceNumber((packet.getSequenceNumber() + 1) & 0xFFFF);
            packet.setTimestamp(ts);
            packet.setPayload(new byte[] { (byte) event, (byte) (i >= 3 ? 0x8A : 0x0A), (byte) (duration >> 8), (byte) duration }, 4);
            line.sendRtp(packet.getData(), packet.getLength());
            Session.sleep(20);
        }
        // Restored so the next audio frame is neither marked nor tagged as an event.
        packet.setMarker(false);
        packet.setPayloadType(line.payloadType);
        packet.setTimestamp((ts + 480) & 0xFFFFFFFFL); // the next digit or frame starts after this one
    }

    public void closeRecorder(boolean ringing) {
        // Set first so the capture loop ends.
        stopped = true;
        if (opus != null)
            opus.Destroy();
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
