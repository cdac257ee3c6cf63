package quarivia;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * A sound played on its own thread: the ring tone, API_PlaySound, and audio streamed into a call
 * (API_StreamSoundBuff/Stream). It reads a sound file or stream (any format javax.sound converts to
 * 8 kHz 16-bit mono), raw PCM, or makes the ring signal when no file is named, and plays it on a sound
 * device and/or hands it frame by frame to a call, which sends it in place of the microphone.
 */
class SoundPlayer extends Thread {
    /**
     * 8 kHz, 16-bit, mono, signed, little-endian: 16 bytes per ms, so 20 ms is 320 bytes.
     */
    static final AudioFormat PCM = new AudioFormat(8000, 16, 1, true, false);
    final Session engine;
    /** the sound file; "" plays the ring signal */
    String file = "";
    /** or a stream: a sound file's bytes, or raw 16-bit PCM at rawRate when that is above 0 */
    InputStream stream;
    /**
     * The sample rate of raw PCM in stream; 0 means stream holds a sound file.
     */
    float rawRate;
    boolean loop;
    /** the sound device to play on (null: not here, "" the system's default) */
    String device;
    /** the call the sound goes into (null: none) */
    AudioRecorder call;
    volatile boolean stopped;
    /**
     * Volatile so finish() on another thread sees the open line.
     */
    volatile SourceDataLine out;

    SoundPlayer(Session engine, String name) {
        super(name);
        this.engine = engine;
        setDaemon(true);
    }

    /**
     * Called from another thread; flushing drops what the line still buffers, so the sound stops
     * at once instead of after up to 100 ms.
     */
    void finish() {
        stopped = true;
        SourceDataLine o = out;
        if (o != null)
            o.flush();
    }

    /** the sound as 8 kHz 16-bit mono PCM */
    AudioInputStream open() throws Exception {
        AudioInputStream in;
        if (stream != null && rawRate > 0)
            in = new AudioInputStream(stream, new AudioFormat(rawRate, 16, 1, true, false), AudioSystem.NOT_SPECIFIED);
        else if (stream != null)
            in = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
        else if (file.length() > 0)
            in = AudioSystem.getAudioInputStream(new File(file));
        else {
            // the ring signal: 440 and 480 Hz for 2 s, then 4 s of silence
            byte[] b = new byte[6 * 16000];
            // 16000 samples are 2 s at 8 kHz; the 48000-sample buffer lasts 6 s, and its untouched
            // zeros are the 4 s of silence. The two tones peak at 8000, well inside 16 bits.
            for (int i = 0; i < 16000; i++)
                PcmUtil.putSample((int) (4000 * (Math.sin(2 * Math.PI * 440 * i / 8000) + Math.sin(2 * Math.PI * 480 * i / 8000))), b, 2 * i, false);
            in = new AudioInputStream(new ByteArrayInputStream(b), PCM, b.length / 2);
        }
        // A stream javax.sound cannot convert throws here, and run() logs it.
        return in.getFormat().matches(PCM) ? in : AudioSystem.getAudioInputStream(PCM, in);
    }

    public void run() {
        SourceDataLine o = null;
        try {
            if (device != null) {
                o = AudioSystem.getSourceDataLine(PCM, engine.findMixer(device, false));
                // 3200 bytes is 100 ms of sound.
                o.open(PCM, 3200);
                o.start();
                out = o;
            }
            // 16 bytes per ms of ptime, e.g. 320 bytes for the default 20 ms.
            int frame = 16 * (engine.ptime > 0 ? engine.ptime : 20);
            do {
                try (AudioInputStream in = open()) {
                    byte[] b = new byte[frame];
                    while (!stopped && in.readNBytes(b, 0, frame) > 0) {
                        if (call != null) {
                            // the call takes one frame each ptime
                            while (!stopped && !call.stopped && call.sounds.size() > 4)
                                Session.sleep(5);
                            if (call.stopped)
                                break;
                            // A copy, because b is scaled and then zeroed for the next frame.
                            call.sounds.add(b.clone());
                        }
                        if (o != null) {
                            // The call's copy is taken before this, so the volume applies only to
                            // the device.
                            PcmUtil.setVolume(b, frame, engine.getVolume(true, 50));
                            o.write(b, 0, frame);
                        }
                        // Zeroed so a short last read is padded with silence to a whole frame.
                        java.util.Arrays.fill(b, (byte) 0);
                    }
                }
            } while (loop && !stopped && (call == null || !call.stopped));
            // A sound that ran out plays to its end; a stopped one is cut off.
            if (o != null && !stopped)
                o.drain();
        } catch (Throwable e) {
            engine.log(2, "ERROR,cannot play " + getName() + ": " + e);
        } finally {
            // Cleared before closing, so finish() no longer flushes this line.
            out = null;
            if (o != null)
                o.close();
        }
    }
}
