package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calls between two phones registered at the kamailio of .ci/run, with a tone as the caller's microphone. */
class CallTest {
  @TempDir Path dir;

  PhoneProcess phone(String user, int api, int sip, String... more) throws Exception {
    return PhoneProcess.registered(dir, user, api, sip, more);
  }

  static Path tone(Path file) throws Exception {
    byte[] pcm = new byte[8000 * 2 * 4];
    for (int i = 0; i < pcm.length / 2; i++)
      PcmUtil.putSample((int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)), pcm, 2 * i, false);
    javax.sound.sampled.AudioFormat f = new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false);
    AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), f, pcm.length / 2),
        javax.sound.sampled.AudioFileFormat.Type.WAVE, file.toFile());
    return file;
  }

  @Test
  void placesAnswersAndHangsUpWithAudioBothWays() throws Exception {
    String in = "-Dquarivia.sound.in=" + tone(dir.resolve("tone.wav"));
    try (PhoneProcess alice = phone("alice", 18520, 5084, in, "-Dquarivia.sound.out=" + dir.resolve("alice.wav"), "prefcodec=pcmu");
        PhoneProcess bob = phone("bob", 18521, 5086, in, "-Dquarivia.sound.out=" + dir.resolve("bob.wav"))) {
      assertTrue(alice.api("API_Call", "peer", "bob").contains("succeed"));
      assertTrue(bob.waitFor("API_Poll", "INCOMING,1,alice", 5000), bob.log());
      assertEquals("alice", bob.api("API_GetIncomingDisplay"));
      assertTrue(bob.api("API_Accept").contains("succeed"));
      assertTrue(alice.waitFor("API_IsSpeaking", "succeed", 5000));
      // DTMF the moment the call is answered, while its media may still be starting: both digits, and the tone after them
      assertTrue(alice.api("API_Dtmf", "dtmf", "12").contains("succeed"));
      Thread.sleep(2000);
      assertTrue(bob.log().contains("DTMF received: 1") && bob.log().contains("DTMF received: 2"), bob.log());
      assertTrue(alice.api("API_Hangup").contains("succeed"));
      assertTrue(bob.waitFor("API_GetLastCallDetails", "reason=Remote hangup", 5000), bob.log());
      assertTrue(bob.api("API_GetLastCallDetails").contains("codec=PCMU"));
      assertTrue(bob.api("API_IsInCall").startsWith("ERROR"));
      Thread.sleep(500);
      // each tone (mean amplitude about 5100) reached the other speaker
      for (String heard : new String[] {"alice.wav", "bob.wav"})
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(new File(dir.resolve(heard).toString()))) {
          byte[] b = wav.readAllBytes();
          long sum = 0;
          for (int i = 0; i + 1 < b.length; i += 2)
            sum += Math.abs(PcmUtil.getSample(b, i, false));
          assertTrue(b.length > 8000 && sum / (b.length / 2) > 2000, heard + ": " + b.length + " bytes");
        }
    }
  }

  @Test
  void facadeCallsWithVideoAndMutesInverted() throws Exception {
    // the phone as a library (README), in its own process: a call with the video flag, then the inverted mute
    Path src = Files.writeString(dir.resolve("FacadeCall.java"), String.join("\n",
        "public class FacadeCall { public static void main(String[] a) throws Exception {",
        "  quarivia.SipStackFacade s = new quarivia.SipStackFacade();",
        "  s.initStack(); s.setParameter(\"signalingport\", \"5106\"); s.setParameter(\"wpapilistenport\", \"18526\");",
        "  s.setParameter(\"has_video\", \"true\"); s.initAndStart(); s.register(\"hank\", \"secret\", \"127.0.0.1\", false);",
        "  for (int i = 0; i < 100 && !s.isRegistered(); i++) Thread.sleep(100);",
        "  System.out.println(\"call \" + s.callWithFlag(-1, \"ivy\", true));",
        "  Thread.sleep(1500);",
        "  System.out.println(\"muted \" + s.muteInverted(-1, false, 2) + \" \" + s.isMuted(-1));",
        "  s.hangup(); s.stop(false); System.exit(0); } }"));
    try (PhoneProcess callee = phone("ivy", 18527, 5108)) {
      Path out = dir.resolve("facade.txt");
      Process facade = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "-Duser.home=" + Files.createDirectories(dir.resolve("hank")), "-cp", System.getProperty("java.class.path"), src.toString())
          .redirectErrorStream(true).redirectOutput(out.toFile()).start();
      assertTrue(facade.waitFor(60, TimeUnit.SECONDS));
      assertTrue(Files.readString(out).contains("call true") && Files.readString(out).contains("muted true 2"), Files.readString(out));
      // the INVITE offered video
      assertTrue(callee.log().contains("m=video"), callee.log());
    }
  }

  @Test
  void autoCallRingsTheCallToNumberAtStart() throws Exception {
    try (PhoneProcess callee = phone("frank", 18524, 5102);
        PhoneProcess caller = phone("gina", 18525, 5104, "callto=frank", "autocall=true")) {
      assertTrue(callee.waitFor("API_GetIncomingDisplay", "gina", 5000), callee.log());
    }
  }

  @Test
  void rejectIgnoreAndCancelBeforeAnswer() throws Exception {
    try (PhoneProcess alice = phone("carol", 18522, 5088);
        PhoneProcess bob = phone("erin", 18523, 5090)) {
      alice.api("API_Call", "peer", "erin");
      assertTrue(bob.waitFor("API_IsInCall", "succeed", 5000));
      assertTrue(bob.api("API_Reject").contains("succeed"));
      assertTrue(alice.waitFor("API_GetLastCallDetails", "reason=486 Busy Here", 5000), alice.log());
      // ignored: it stops ringing and stays unanswered until the caller cancels
      alice.api("API_Call", "peer", "erin");
      assertTrue(bob.waitFor("API_IsInCall", "succeed", 5000));
      assertTrue(bob.api("API_Ignore").contains("succeed"));
      assertFalse(bob.api("API_Accept").contains("succeed"));
      assertTrue(alice.api("API_Hangup").contains("succeed"));
      assertTrue(bob.waitFor("API_GetLastCallDetails", "reason=Cancelled", 5000), bob.log());
      assertTrue(alice.waitFor("API_GetLastCallDetails", "reason=487", 5000), alice.log());
    }
  }
}
