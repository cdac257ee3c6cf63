package quarivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/** Audio playback of a call: decodes received RTP and writes it to the sound device. */
public class AudioPlayer {
    public Session engine = null;
    public ActiveCall line = null;

    AudioQueue decodeQueue, ioQueue;
    AudioPlayQueue playQueue;
    SourceDataLine out;
    /** reads the header of each received packet in place (the constructor writes a new header, so it gets a scratch buffer) */
    final RtpPacket received = new RtpPacket(new byte[12], 12);

    public void log(int level, String msg) {
        engine.log(level, msg);
    }

    /** Opens the sound output (8 kHz, 16 bit, mono) and starts the PlayDecode, jitter and PlayIO stages. */
    void open() {
        try {
            AudioFormat f = SoundPlayer.PCM;
            out = AudioSystem.getSourceDataLine(f, engine.findMixer(engine.audioDeviceOut, false));
            // 3200 bytes hold 200 ms at 16 bytes per millisecond.
            out.open(f, 3200);
            out.start();
        } catch (Throwable e) {
            log(2, "ERROR,cannot open the audio output: " + e);
        }
        if (line.isOpus())
            (opus = new Opus()).Init(engine, false, -109);
        decodeQueue = new AudioQueue(this, null, AudioQueue.TYPE_PLAY_DECODE);
        ioQueue = new AudioQueue(this, null, AudioQueue.TYPE_PLAY_IO);
        playQueue = new AudioPlayQueue(this);
        decodeQueue.start();
        ioQueue.start();
        playQueue.start();
    }

    /** an RTP packet from the call's socket */
    void received(byte[] data, String address, int port) {
        AudioPacket p = new AudioPacket();
        p.data = data;
        p.length = data.length;
        p.rtp = true;
        p.address = address;
        p.port = port;
        decodeQueue.addPacket(p);
    }

    /** PlayDecode stage: parses the RTP, feeds the jitter buffer and decodes */
    public boolean decodePacket(byte[] data, int len, boolean marker, boolean rtp, String address, int port, boolean ignored) {
        // Twelve bytes are the bare RTP header, so a packet of 12 or fewer bytes carries no
        // payload.
        if (!rtp || ignored || len <= 12)
            return false;
        received.data = data;
        received.length = len;
        int pt = received.getPayloadType();
        // A telephone-event payload is four bytes, hence 16. Bit 0x80 of data[13] is its end flag,
        // and the 0x0F mask keeps the index inside the 16-character table.
        if (pt == line.dtmfPayloadType && len >= 16) {
            // a telephone-event: reported once, at its first end packet
            if ((data[13] & 0x80) != 0 && received.getTimestamp() != lastEvent) {
                lastEvent = received.getTimestamp();
                line.onDtmf("0123456789*#ABCD".substring(data[12] & 0x0F, (data[12] & 0x0F) + 1));
            }
            return false;
        }
        if (pt != line.payloadType)
            return false; // not the negotiated audio (comfort noise)
        AudioPacket p = new AudioPacket();
        p.data = received.getPayload();
        p.length = p.data.length;
        p.payloadType = pt;
        p.timestamp = received.getTimestamp();
        p.sequence = received.getSequenceNumber();
        p.marker = received.getMarker();
        p.port = port;
        return playQueue.enqueue(p);
    }

    long lastEvent = -1;

    /** PlayIO stage: writes decoded audio to the sound device */
    public void playPacket(byte[] pcm, int len, int port) {
        // The recording gets the frame before volume and mute.
        VoiceRecorder v = line.voiceRecord;
        if (v != null)
            v.add(false, pcm, len);
        PcmUtil.setVolume(pcm, len, engine.getVolume(true, 50));
        if ((line.muted & 1) != 0)
            java.util.Arrays.fill(pcm, 0, len, (byte) 0);
        SourceDataLine o = out;
        if (o != null)
            o.write(pcm, 0, len);
    }

    /** the mean amplitude of the last frame played (API_VAD) */
    int level;

    /** the call's Opus decoder (8 kHz), when Opus is its codec */
    Opus opus;

    /** decodes one G.711 (or Opus) frame to 16-bit PCM and hands it to the PlayIO stage */
    public boolean play(byte[] data, int len, int format, long timestamp, int sequence, boolean marker, int payloadType) {
        // G.711 has one byte per sample, so a 160-byte frame becomes 320 bytes of PCM.
        byte[] pcm = new byte[opus != null ? 1920 : len * 2];
        if (opus != null) {
            int n = opus.decode(data, len, pcm, 0);
            if (n <= 0)
                return false;
            pcm = java.util.Arrays.copyOf(pcm, n);
            len = n / 2; // the decoded frame takes the G.711 path from here: level, conference, PlayIO
        }
        long sum = 0;
        for (int i = 0; i < len; i++) {
            // Payload type 0 is mu-law and anything else A-law; Opus samples are only read back
            // for the level.
            short v = opus != null ? PcmUtil.getSample(pcm, 2 * i, false) : payloadType == 0 ? ulawToLinear(data[i]) : alawToLinear(data[i]);
            PcmUtil.putSample(v, pcm, 2 * i, false);
            sum += Math.abs(v);
        }
        // An empty frame gives 0 instead of dividing by zero.
        level = len > 0 ? (int) (sum / len) : 0;
        if (line.conference)
            for (ActiveCall other : line.engine.conferenceCalls())
                if (other != line && other.recorder != null)
                    other.recorder.conferenceAudio.put(line, pcm.clone());
        AudioPacket p = new AudioPacket();
        p.data = pcm;
        p.length = pcm.length;
        return ioQueue.addPacket(p);
    }

    public void closePlayer(boolean ringing) {
        if (opus != null)
            opus.Destroy();
        if (playQueue != null)
            playQueue.requestStop();
        if (decodeQueue != null)
            decodeQueue.shutdown();
        if (ioQueue != null)
            ioQueue.shutdown();
        SourceDataLine o = out;
        // Cleared before draining, so playPacket stops writing while queued audio plays out.
        out = null;
        if (o != null) {
            o.drain();
            o.close();
        }
    }

    /** G.711 A-law to a linear sample */
    static short alawToLinear(byte b) {
        // Example: 0xD5 gives a = 0x80, segment 0, t = 8, so +8; send mutes with this byte.
        int a = (b ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        t += seg == 0 ? 8 : 0x108;
        if (seg > 1)
            t <<= seg - 1;
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    /** G.711 mu-law to a linear sample */
    static short ulawToLinear(byte b) {
        // Example: 0xFF gives u = 0, t = 0x84, so 0, the silence byte send uses.
        int u = ~b & 0xFF;
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }
}
