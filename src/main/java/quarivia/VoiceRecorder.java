package quarivia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The recording of a call (API_VoiceRecord, API_Record, the voicerecording setting): what is sent,
 * what is received, or both mixed, written as a WAV file (8 kHz, 16 bit, mono) when it stops or the
 * call ends.
 */
class VoiceRecorder {
    final Session engine;
    final String file;
    /** 1 what is sent, 2 what is received, 3 both */
    final int what;
    final long start = Session.now();
    final ByteArrayOutputStream sent = new ByteArrayOutputStream(), received = new ByteArrayOutputStream();
    boolean done;

    /** A name without a folder goes into the recordings folder; no name: [voicerecfilenameprefix]call_[peer]_[date_time].wav */
    VoiceRecorder(Session engine, ActiveCall call, int what, String name) {
        this.engine = engine;
        this.what = what;
        if (name == null || name.trim().length() < 1)
            name = engine.voiceRecFilenamePrefix + "call_" + engine.normalizeFileName(call.peer) + "_" + Session.dateTimeString() + ".wav";
        name = engine.resolvePath(name);
        // A relative name goes under the recordings folder in userDir. ".wav" is added unless
        // present, in any case.
        file = (new File(name).isAbsolute() ? name : engine.userDir + "recordings" + File.separator + name)
            + (name.toLowerCase().endsWith(".wav") ? "" : ".wav");
        engine.log(3, "EVENT,recording line " + call.line + " to " + file);
    }

    /** 20 ms or so of one side; a gap in it (no packets) is kept as silence, so both sides stay in time */
    synchronized void add(boolean isSent, byte[] pcm, int len) {
        ByteArrayOutputStream b = isSent ? sent : received;
        // The bytes this side should hold by now, before this packet: 1000 ms in with a 320-byte
        // packet gives 16000 - 320 = 15680.
        int due = (int) (Session.now() - start) * 16 - len;
        // Only gaps over 3200 bytes (200 ms) are filled, so jitter adds no silence. The fill is
        // rounded down to whole samples: at size 12000 and due 15680, 3680 zero bytes.
        if (!done && b.size() < due - 3200)
            b.write(new byte[(due - b.size()) & ~1], 0, (due - b.size()) & ~1);
        // Packets after finish() are dropped.
        if (!done)
            b.write(pcm, 0, len);
    }

    /** Writes the file once; it becomes API_GetLastRecFileName. */
    synchronized void finish() {
        if (done)
            return;
        done = true;
        byte[] s = sent.toByteArray(), r = received.toByteArray();
        // As long as the longer chosen side; the shorter counts as silence past its end.
        byte[] mix = new byte[Math.max((what & 1) != 0 ? s.length : 0, (what & 2) != 0 ? r.length : 0)];
        for (int i = 0; i + 1 < mix.length; i += 2) {
            int v = ((what & 1) != 0 && i + 1 < s.length ? PcmUtil.getSample(s, i, false) : 0) + ((what & 2) != 0 && i + 1 < r.length ? PcmUtil.getSample(r, i, false) : 0);
            // Clamped so the sum cannot wrap: 30000 + 10000 gives 32767.
            PcmUtil.putSample(Math.max(-32768, Math.min(32767, v)), mix, i, false);
        }
        try {
            // A folder that cannot be made shows up as a failed write below.
            new File(file).getAbsoluteFile().getParentFile().mkdirs();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(mix), SoundPlayer.PCM, mix.length / 2), AudioFileFormat.Type.WAVE, new File(file));
            engine.lastRecordFile = file;
            engine.log(3, "EVENT,recorded " + mix.length / 16 + " ms to " + file);
        } catch (Throwable e) {
            engine.log(2, "ERROR,cannot write the recording " + file + ": " + e);
        }
    }
}
