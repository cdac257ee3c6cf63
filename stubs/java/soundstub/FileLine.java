// Stands in for the sound card of a machine that has none: what the stand-in device's capture and
// playback lines share (format, buffer, a clock running in real time, start/stop, line events).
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
import javax.sound.sampled.LineUnavailableException;

abstract class FileLine implements DataLine {
  private final DataLine.Info info;
  private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
  AudioFormat format;
  int bufferSize;
  volatile boolean open;
  volatile boolean running;
  int flushes; // counts flush() calls, so that a blocked read or write returns
  private long clockFrames; // frames the device had moved at clockStart (or when stopped)
  private long clockStart;

  FileLine(DataLine.Info info) {
    this.info = info;
  }

  /** Readies the device side of the line once format and buffer are set. */
  abstract void openDevice() throws LineUnavailableException;

  /** Releases the device side of the line. */
  abstract void closeDevice();

  public synchronized void open(AudioFormat fmt, int size) throws LineUnavailableException {
    if (open) {
      if (fmt.matches(format)) {
        return;
      }
      throw new IllegalStateException("line already open with " + format);
    }
    if (!info.isFormatSupported(fmt)) {
      throw new IllegalArgumentException("the stand-in sound device does not support " + fmt);
    }
    int frame = fmt.getFrameSize();
    format = fmt;
    bufferSize = Math.max(frame, (size > 0 ? size : (int) fmt.getFrameRate() / 2 * frame) / frame * frame);
    clockFrames = 0;
    openDevice();
    open = true;
    SoundDevice.MIXER.lines.add(this);
    event(LineEvent.Type.OPEN);
  }

  public void open(AudioFormat fmt) throws LineUnavailableException {
    open(fmt, AudioSystem.NOT_SPECIFIED);
  }

  public void open() throws LineUnavailableException {
    open(info.getFormats()[0]);
  }

  public synchronized void close() {
    if (open) {
      stop();
      open = false;
      closeDevice();
      SoundDevice.MIXER.lines.remove(this);
      event(LineEvent.Type.CLOSE);
    }
  }

  public synchronized void start() {
    if (open && !running) {
      clockStart = System.nanoTime();
      running = true;
      notifyAll();
      event(LineEvent.Type.START);
    }
  }

  public synchronized void stop() {
    if (running) {
      clockFrames = clock();
      running = false;
      notifyAll();
      event(LineEvent.Type.STOP);
    }
  }

  /** Frames the device has moved since open: it counts in real time while the line runs. */
  synchronized long clock() {
    if (!running) {
      return clockFrames;
    }
    return clockFrames + (long) ((System.nanoTime() - clockStart) * (double) format.getFrameRate() / 1e9);
  }

  /** Sets the clock to frames now (a playback line that ran dry plays what comes next from now). */
  synchronized void resetClock(long frames) {
    clockFrames = frames;
    clockStart = System.nanoTime();
  }

  /** Waits about as long as the device takes for the given frames; false when interrupted. */
  synchronized boolean pause(long frames) {
    try {
      wait(Math.max(1, Math.min(50, (long) (frames * 1000 / format.getFrameRate()))));
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public boolean isOpen() {
    return open;
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isActive() {
    return running;
  }

  public AudioFormat getFormat() {
    return format != null ? format : info.getFormats()[0];
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public int getFramePosition() {
    return (int) getLongFramePosition();
  }

  public long getMicrosecondPosition() {
    return (long) (getLongFramePosition() * 1e6 / getFormat().getFrameRate());
  }

  public float getLevel() {
    return AudioSystem.NOT_SPECIFIED;
  }

  public Line.Info getLineInfo() {
    return info;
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
    LineEvent e = new LineEvent(this, type, open ? getLongFramePosition() : AudioSystem.NOT_SPECIFIED);
    for (LineListener l : listeners) {
      l.update(e);
    }
  }
}
