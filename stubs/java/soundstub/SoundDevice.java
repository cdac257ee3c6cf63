// Stands in for the sound card of a machine that has none: a javax.sound mixer whose capture line reads
// the WAV file named by the system property quarivia.sound.in and whose playback lines write into the
// WAV file named by quarivia.sound.out.
package soundstub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/** The provider javax.sound finds through META-INF/services; it offers the one stand-in device. */
public final class SoundDevice extends MixerProvider {
  static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "stand-in",
      "No sound card: captures from the WAV file quarivia.sound.in, plays into the WAV file quarivia.sound.out", "1") { };
  static final Device MIXER = new Device();

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] { INFO };
  }

  public Mixer getMixer(Mixer.Info info) {
    if (info == null || info == INFO) {
      return MIXER;
    }
    throw new IllegalArgumentException("not the stand-in sound device: " + info);
  }

  /** The device: any number of capture and playback lines, 16-bit signed little-endian PCM. */
  static final class Device implements Mixer {
    private static final AudioFormat[] FORMATS = new AudioFormat[10];
    static {
      int[] rates = { 8000, 16000, 32000, 44100, 48000 };
      for (int i = 0; i < FORMATS.length; i++) {
        FORMATS[i] = new AudioFormat(rates[i / 2], 16, 1 + i % 2, true, false);
      }
    }
    static final DataLine.Info PLAYBACK = new DataLine.Info(SourceDataLine.class, FORMATS,
        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    static final DataLine.Info CAPTURE = new DataLine.Info(TargetDataLine.class, FORMATS,
        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    final List<Line> lines = new CopyOnWriteArrayList<>();
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    public Mixer.Info getMixerInfo() {
      return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
      return new Line.Info[] { PLAYBACK };
    }

    public Line.Info[] getTargetLineInfo() {
      return new Line.Info[] { CAPTURE };
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
      return info.matches(PLAYBACK) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
      return info.matches(CAPTURE) ? getTargetLineInfo() : new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
      return info.matches(PLAYBACK) || info.matches(CAPTURE);
    }

    public Line getLine(Line.Info info) {
      if (info.matches(PLAYBACK)) {
        return new PlaybackLine(PLAYBACK);
      }
      if (info.matches(CAPTURE)) {
        return new CaptureLine(CAPTURE);
      }
      throw new IllegalArgumentException("the stand-in sound device has no " + info);
    }

    public int getMaxLines(Line.Info info) {
      return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    public Line[] getSourceLines() {
      return lines.stream().filter(l -> l instanceof PlaybackLine).toArray(Line[]::new);
    }

    public Line[] getTargetLines() {
      return lines.stream().filter(l -> l instanceof CaptureLine).toArray(Line[]::new);
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
      throw new IllegalArgumentException("the stand-in sound device cannot synchronize lines");
    }

    public void unsynchronize(Line[] lines) {
      throw new IllegalArgumentException("the stand-in sound device cannot synchronize lines");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
    }

    public Line.Info getLineInfo() {
      return new Line.Info(Mixer.class);
    }

    /**
     * Opening the device here only sets the flag and tells the listeners; it reserves nothing, and
     * the lines that getLine returns open and run whether or not the device is open, unlike a
     * sound card's mixer, which must acquire the hardware.
     */
    public void open() {
      if (!open) {
        open = true;
        event(LineEvent.Type.OPEN);
      }
    }

    public void close() {
      for (Line l : lines) {
        l.close();
      }
      if (open) {
        open = false;
        event(LineEvent.Type.CLOSE);
      }
    }

    public boolean isOpen() {
      return open;
    }

    public Control[] getControls() {
      return new Control[0];
    }

    public boolean isControlSupported(Control.Type type) {
      return false;
    }

    public Control getControl(Control.Type type) {
      throw new IllegalArgumentException("the stand-in sound device has no " + type + " control");
    }

    public void addLineListener(LineListener l) {
      listeners.add(l);
    }

    public void removeLineListener(LineListener l) {
      listeners.remove(l);
    }

    private void event(LineEvent.Type type) {
      for (LineListener l : listeners) {
        l.update(new LineEvent(this, type, AudioSystem.NOT_SPECIFIED));
      }
    }
  }
}
