/*
 * Starts phones through PhoneProcess, drives them over the local HTTP API, and checks the sound
 * they write to per-user WAV files. phone() points each phone's sound output at one of these
 * files, and levels() turns a file into half-second mean levels. Each test then asserts a pattern
 * of levels: silence and then a doubled tone for volume, a ring that stops on cancel and then a
 * tone after answering, and a loud recording of an Opus call. One test instead feeds synthetic
 * echo straight into AEC.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sound devices, volume, ringing, sounds into a call and call recording, on the stand-in sound device; the echo canceller. */
class MediaTest {
  /**
   * JUnit supplies a fresh directory for each test, holding each user's home, the tone file and
   * the user.wav files that levels() reads.
   */
  @TempDir Path dir;

  /**
   * Returns a phone registered as user, or fails the test with the phone's log after 10 s; the
   * caller closes it. The RTP port follows the SIP port, so 5804 gives 16804.
   */
  PhoneProcess phone(String user, int api, int sip, String... more) throws Exception {
    String[] s = new String[6 + more.length];
    System.arraycopy(new String[] {"serveraddress=127.0.0.1", "username=" + user, "password=secret", "signalingport=" + sip,
        "rtpport=" + (16800 + sip - 5800), "-Dquarivia.sound.out=" + dir.resolve(user + ".wav")}, 0, s, 0, 6);
    System.arraycopy(more, 0, s, 6, more.length);
    PhoneProcess p = new PhoneProcess(dir.resolve(user), api, s);
    assertTrue(p.waitFor("API_IsRegistered", "succeed", 10000), p.log());
    return p;
  }

  /** The mean level of each half second of a WAV file (8 kHz, 16 bit, mono). */
  static long[] levels(Path wav) throws Exception {
    byte[] b = Files.readAllBytes(wav);
    // Skips the 44-byte WAV header and splits the rest into 8000-byte windows of 4000 samples,
    // half a second at 8 kHz. A partial last window is dropped, so 128044 bytes give 16 windows.
    long[] l = new long[(b.length - 44) / 8000];
    for (int w = 0; w < l.length; w++) {
      for (int i = 44 + w * 8000; i < 44 + (w + 1) * 8000; i += 2)
        l[w] += Math.abs(PcmUtil.getSample(b, i, false));
      l[w] /= 4000;
    }
    return l;
  }

  /** A request whose values are already URL-encoded. */
  static String get(PhoneProcess p, String query) throws Exception {
    // The query goes out unencoded, unlike in PhoneProcess.api, so a caller's %20 reaches the
    // phone as written.
    HttpURLConnection c = (HttpURLConnection) URI.create("http://127.0.0.1:" + p.apiPort + "/?function=" + query).toURL().openConnection();
    return new String(c.getInputStream().readAllBytes()).trim();
  }

  @Test
  void deviceChosenByNameAndVolumeScaleWhatIsPlayed() throws Exception {
    String tone = CallTest.tone(dir.resolve("tone.wav")).toString();
    try (PhoneProcess p = phone("media3", 18852, 5804)) {
      assertTrue(p.api("API_GetAudioDeviceList", "dev", "1").lines().anyMatch("Stand-in sound device"::equals));
      assertTrue(get(p, "API_SetAudioDevice&dev=1&devicename=No%20such%20device").startsWith("ERROR"));
      assertTrue(get(p, "API_SetAudioDevice&dev=1&devicename=Stand-in%20sound%20device").contains("succeed"));
      assertEquals("Stand-in sound device", p.api("API_GetAudioDevice", "dev", "1"));
      for (String volume : new String[] {"0", "100"}) {
        assertTrue(p.api("API_SetVolume", "dev", "1", "volume", volume).contains("succeed"));
        assertTrue(p.api("API_PlaySound", "file", tone, "async", "false").contains("succeed"));
      }
      // the tone (about 5100) silenced, then doubled
      long[] l = levels(dir.resolve("media3.wav"));
      // The plays run synchronously, so the 16 windows hold the volume-0 play first and the
      // volume-100 play after it. Window 3 must be silent and window 12, above 9000, about twice
      // the tone.
      assertEquals(16, l.length);
      assertTrue(l[3] == 0 && l[12] > 9000, java.util.Arrays.toString(l));
    }
  }

  @Test
  void ringsUntilAnsweredOrCancelledAndSoundGoesToThePeer() throws Exception {
    String tone = CallTest.tone(dir.resolve("tone.wav")).toString();
    try (PhoneProcess a = phone("media4", 18853, 5806); PhoneProcess b = phone("media5", 18854, 5808)) {
      Path heard = dir.resolve("media5.wav");
      // cancelled as it starts ringing: the ring stops
      a.api("API_Call", "peer", "media5");
      assertTrue(b.waitFor("API_Poll", "INCOMING,1,media4", 5000), b.log());
      a.api("API_Hangup");
      assertTrue(b.waitFor("API_GetLastCallDetails", "reason=Cancelled", 5000), b.log());
      // One second for the ring to stop, then media5.wav must not grow over the next second.
      Thread.sleep(1000);
      long size = Files.size(heard);
      Thread.sleep(1000);
      assertEquals(size, Files.size(heard));
      // rings until answered, then the tone played to the peer is heard there
      a.api("API_Call", "peer", "media5");
      assertTrue(b.waitFor("API_Poll", "INCOMING,1,media4", 5000), b.log());
      Thread.sleep(1500);
      assertTrue(b.api("API_Accept").contains("succeed"));
      assertTrue(a.waitFor("API_IsSpeaking", "succeed", 5000));
      Thread.sleep(1500);
      assertTrue(a.api("API_PlaySound", "file", tone, "islocal", "false", "toremotepeer", "true").contains("succeed"));
      Thread.sleep(3000);
      a.api("API_Hangup");
      assertTrue(b.waitFor("API_GetLastCallDetails", "reason=Remote hangup", 5000), b.log());
      // loud (L) ring, silence (S) after the answer, then 2 s and more of the tone
      StringBuilder w = new StringBuilder();
      for (long l : levels(heard))
        w.append(l > 2000 ? 'L' : l < 200 ? 'S' : 'm');
      // Needs loud windows, then windows with no L and at least one S, then four L in a row (2 s
      // of tone). For example, LLLmSSSSLLLLLLm matches.
      assertTrue(w.toString().matches("L+[^L]*S[^L]*LLLL.*"), w + " " + java.util.Arrays.toString(levels(heard)));
    }
  }

  @Test
  void echoCancellerWithTheConfiguredFilterLengthRemovesTheEcho() {
    Session s = new NetUtil();
    s.aecFilterLength = 2400; // aecfilterlength=2400
    AEC aec = new AEC(null, s);
    // The fixed seed gives the same speaker signal, and so the same result, on every run.
    java.util.Random r = new java.util.Random(3);
    short[] speaker = new short[8000 * 6];
    long in = 0, out = 0;
    for (int i = 0; i < speaker.length; i++) {
      speaker[i] = (short) (2000 * r.nextGaussian());
      short mic = i >= 40 ? (short) (speaker[i - 40] / 2) : 0; // the speaker heard 5 ms later at half its level
      short o = aec.processSample(mic, speaker[i]);
      // Only the last of six seconds is measured, after five seconds of adaptation. in sums the
      // echo and out what the canceller leaves, which must be under a quarter.
      if (i >= speaker.length - 8000) {
        in += Math.abs(mic);
        out += Math.abs(o);
      }
    }
    // the Java canceller's filter removes most of the echo in the last second
    assertTrue(out * 4 < in, in + " " + out);
  }

  @Test
  void recordsAnOpusCall() throws Exception {
    String in = "-Dquarivia.sound.in=" + CallTest.tone(dir.resolve("tone.wav"));
    try (PhoneProcess a = phone("media6", 18855, 5810, in, "codec=opus"); PhoneProcess b = phone("media7", 18856, 5812, "codec=opus")) {
      a.api("API_Call", "peer", "media7");
      assertTrue(b.waitFor("API_Poll", "INCOMING,1,media6", 5000), b.log());
      assertTrue(b.api("API_Accept").contains("succeed"));
      assertTrue(b.waitFor("API_IsSpeaking", "succeed", 5000));
      assertTrue(b.api("API_VoiceRecord", "startstop", "3").contains("succeed"));
      Thread.sleep(2500);
      assertTrue(b.api("API_VAD").contains("remote=1"), b.api("API_VAD")); // the decoded Opus frame has its level
      b.api("API_Hangup");
      assertTrue(b.waitFor("API_GetLastCallDetails", "codec=opus", 5000), b.log());
      // The recording lies under b's home, which PhoneProcess sets as user.home, and is named
      // after the caller.
      File[] rec = dir.resolve("media7/.quarivia/recordings").toFile().listFiles();
      assertTrue(rec != null && rec.length == 1 && rec[0].getName().startsWith("call_media6_"), b.log());
      long[] l = levels(rec[0].toPath());
      // Checks the second-to-last window, not the last one.
      assertTrue(l.length >= 4 && l[l.length - 2] > 3000, java.util.Arrays.toString(l));
    }
  }
}
