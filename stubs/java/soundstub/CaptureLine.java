// Stands in for the sound card of a machine that has none: a capture line whose "microphone" is the WAV
// file named by the system property quarivia.sound.in (silence when it is unset, and after the file's end).
package soundstub;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * While the line runs, the file's sound arrives in real time, from its start at open, in the line's
 * format (nearest sample where rate or channels differ); a buffer of getBufferSize() bytes keeps what
 * is not read yet, and what overflows it is lost.
 */
final class CaptureLine extends FileLine implements TargetDataLine {
  private ByteBuffer input = ByteBuffer.allocate(0); // the file's samples, 16-bit little-endian
  private int inChannels = 1;
  private long inRate = 1;
  private long read; // frames handed to the program since open

  CaptureLine(DataLine.Info info) {
    super(info);
  }

  void openDevice() throws LineUnavailableException {
    read = 0;
    input = ByteBuffer.allocate(0);
    String path = System.getProperty("quarivia.sound.in");
    if (path == null || path.isEmpty()) {
      return;
    }
    try (AudioInputStream wav = AudioSystem.getAudioInputStream(new File(path))) {
      AudioFormat f = wav.getFormat();
      AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
      input = ByteBuffer.wrap(AudioSystem.getAudioInputStream(pcm, wav).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
      inChannels = f.getChannels();
      inRate = (long) f.getSampleRate();
    } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
      throw (LineUnavailableException) new LineUnavailableException("cannot read " + path + ": " + e).initCause(e);
    }
  }

  void closeDevice() {
    input = ByteBuffer.allocate(0);
  }

  /** Sample c of frame j since open. */
  private short sample(long j, int c) {
    long i = (j * inRate / (long) format.getSampleRate() * inChannels + Math.min(c, inChannels - 1)) * 2;
    return i + 1 < input.capacity() ? input.getShort((int) i) : 0;
  }

  public synchronized int read(byte[] b, int off, int len) {
    if (!open) {
      return 0;
    }
    int frame = format.getFrameSize();
    int ch = format.getChannels();
    if (len % frame != 0) {
      throw new IllegalArgumentException(len + " bytes are not whole frames of " + format);
    }
    ByteBuffer out = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    int done = 0;
    int flush = flushes;
    while (open) {
      long due = clock();
      read = Math.max(read, due - bufferSize / frame);
      int n = (int) Math.min(due - read, (len - done) / frame);
      for (int k = 0; k < n * ch; k++) {
        out.putShort(off + done + 2 * k, sample(read + k / ch, k % ch));
      }
      read += n;
      done += n * frame;
      if (done == len || !running || flush != flushes || !pause((len - done) / frame)) {
        break;
      }
    }
    return done;
  }

  public synchronized int available() {
    return open ? (int) Math.min(clock() - read, bufferSize / format.getFrameSize()) * format.getFrameSize() : 0;
  }

  /** Waits until the program has read what was captured up to now. */
  public synchronized void drain() {
    long upTo = open ? clock() : 0;
    while (open && running && read < upTo) {
      if (!pause(upTo - read)) {
        break;
      }
    }
  }

  public synchronized void flush() {
    if (open) {
      read = clock();
    }
    flushes++;
    notifyAll();
  }

  public synchronized long getLongFramePosition() {
    return format == null ? 0 : clock();
  }
}
