// Stands in for the sound card of a machine that has none: its "speaker", the WAV file named by the
// system property quarivia.sound.out, into which the open playback lines are mixed.
package soundstub;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;

/**
 * The file starts empty when a line first opens it in this program run, in that line's format; later
 * lines continue it, and lines open at the same time are mixed. The WAV header is completed whenever
 * a line closes.
 */
final class WavOut {
  private static WavOut current;
  private final String path;
  private final AudioFormat format;
  private RandomAccessFile file;
  private long frames;
  private int users;

  private WavOut(String path, AudioFormat format) {
    this.path = path;
    this.format = format;
  }

  /** The file for a playback line opening now, or null when quarivia.sound.out is unset. */
  static synchronized WavOut attach(AudioFormat lineFormat) throws LineUnavailableException {
    String path = System.getProperty("quarivia.sound.out");
    if (path == null || path.isEmpty()) {
      return null;
    }
    boolean fresh = current == null || !current.path.equals(path);
    if (fresh) {
      current = new WavOut(path, lineFormat);
    }
    try {
      current.use(fresh);
    } catch (IOException e) {
      throw (LineUnavailableException) new LineUnavailableException("cannot write " + path + ": " + e).initCause(e);
    }
    return current;
  }

  private synchronized void use(boolean fresh) throws IOException {
    if (users == 0) {
      file = new RandomAccessFile(path, "rw");
    }
    users++;
    if (fresh) {
      file.setLength(0);
      header();
    }
  }

  synchronized long end() {
    return frames;
  }

  /** Finishes the header for the line that closes, and the file when it was the last. */
  synchronized void detach() {
    try {
      header();
      if (--users == 0) {
        file.close();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void header() throws IOException {
    int ch = format.getChannels();
    int rate = (int) format.getSampleRate();
    int data = (int) (frames * ch * 2);
    ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
    h.putInt(16).putShort((short) 1).putShort((short) ch).putInt(rate).putInt(rate * ch * 2).putShort((short) (ch * 2));
    h.putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
    file.seek(0);
    file.write(h.array());
  }

  /**
   * Adds to the file the len bytes in b: frames first.. of a line's sound in lineFormat that begins at
   * file frame start, taking the nearest sample where rate or channels differ from the file's.
   */
  synchronized void mix(AudioFormat lineFormat, byte[] b, int len, long start, long first) {
    int inCh = lineFormat.getChannels();
    int ch = format.getChannels();
    long inRate = (long) lineFormat.getSampleRate();
    long rate = (long) format.getSampleRate();
    long from = (first * rate + inRate - 1) / inRate;
    long to = ((first + len / lineFormat.getFrameSize()) * rate + inRate - 1) / inRate;
    ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    ByteBuffer sum = ByteBuffer.allocate((int) (to - from) * ch * 2).order(ByteOrder.LITTLE_ENDIAN);
    long pos = 44 + (start + from) * ch * 2;
    try {
      file.seek(pos);
      file.readFully(sum.array(), 0, (int) Math.max(0, Math.min(sum.capacity(), file.length() - pos)));
      for (int k = 0; k < sum.capacity() / 2; k++) {
        long j = from + k / ch;
        int i = (int) ((j * inRate / rate - first) * inCh + Math.min(k % ch, inCh - 1));
        sum.putShort(2 * k, (short) Math.max(-32768, Math.min(32767, sum.getShort(2 * k) + in.getShort(2 * i))));
      }
      file.seek(pos);
      file.write(sum.array());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    frames = Math.max(frames, start + to);
  }
}
