// Stands in for the sound card of a machine that has none: a playback line whose "speaker" is the WAV
// file named by the system property quarivia.sound.out (nothing is written when it is unset).
package soundstub;

import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/** Written data waits in a buffer of getBufferSize() bytes and plays into the file in real time. */
final class PlaybackLine extends FileLine implements SourceDataLine {
  private byte[] pending; // written, not yet played
  private int count;
  private long played; // frames played since open
  private WavOut out;
  private long outStart; // the file frame where this line's sound begins

  PlaybackLine(DataLine.Info info) {
    super(info);
  }

  void openDevice() throws LineUnavailableException {
    pending = new byte[bufferSize];
    count = 0;
    played = 0;
    out = WavOut.attach(format);
    outStart = out == null ? 0 : out.end();
  }

  void closeDevice() {
    count = 0; // like a sound card, close drops what has not played yet: drain() first
    if (out != null) {
      out.detach();
      out = null;
    }
  }

  /** Plays into the file what the clock says is due. */
  private synchronized void tick() {
    if (!running) {
      return;
    }
    long due = clock();
    int frame = format.getFrameSize();
    int n = (int) Math.min(due - played, count / frame) * frame;
    if (n > 0) {
      if (out != null) {
        out.mix(format, pending, n, outStart, played);
      }
      System.arraycopy(pending, n, pending, 0, count - n);
      count -= n;
      played += n / frame;
    }
    if (count == 0 && due > played) {
      resetClock(played);
    }
  }

  public synchronized int write(byte[] b, int off, int len) {
    if (!open) {
      return 0;
    }
    int frame = format.getFrameSize();
    if (len % frame != 0) {
      throw new IllegalArgumentException(len + " bytes are not whole frames of " + format);
    }
    int done = 0;
    int flush = flushes;
    while (open) {
      tick();
      int n = Math.min(len - done, pending.length - count);
      System.arraycopy(b, off + done, pending, count, n);
      count += n;
      done += n;
      if (done == len || !running || flush != flushes || !pause((len - done) / frame)) {
        break;
      }
    }
    return done;
  }

  public synchronized void drain() {
    tick();
    // A stopped line returns here at once with its data still queued; DataLine.drain instead
    // blocks until the line is started and its queue empties.
    while (open && running && count > 0 && pause(count / format.getFrameSize())) {
      tick();
    }
  }

  public synchronized void flush() {
    tick();
    count = 0;
    flushes++;
    notifyAll();
  }

  public synchronized void stop() {
    tick();
    super.stop();
  }

  public synchronized int available() {
    tick();
    return open ? pending.length - count : 0;
  }

  public synchronized boolean isActive() {
    tick();
    return running && count > 0;
  }

  public synchronized long getLongFramePosition() {
    tick();
    return played;
  }
}
