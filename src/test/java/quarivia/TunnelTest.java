package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tunnel transport (transport=4) through the tunnel server stand-in of stubs/tunnel on 127.0.0.1:15640,
 * which relays to the registrar of .ci/run; past 102 tunnelled calls it needs a licence, which stays closed.
 */
class TunnelTest {
  @TempDir Path dir;

  @Test
  void registersAndCallsThroughTheTunnelBelowItsLicenceLimit() throws Exception {
    Path relayed = dir.resolve("tunnel.txt");
    Process server = new ProcessBuilder("/usr/bin/python3", "-u", "stubs/tunnel/tunnel-server.py", "127.0.0.1:15640", "127.0.0.1:5060",
        "src/test/resources/tls/cert.pem", "src/test/resources/tls/key.pem", "tunnel key").redirectErrorStream(true)
        .redirectOutput(relayed.toFile()).start();
    String[] tunnel = { "transport=4", "tunnelserveraddress=127.0.0.1:15640", "fastencrypt=true", "fastencryptkey=tunnel key" };
    try {
      try (PhoneProcess gated = PhoneProcess.registered(dir, "net12", 18642, 5644, "transport=4", "tunnelserveraddress=127.0.0.1:15640",
          "currtunneledcall=103")) {
        assertTrue(gated.log().contains("tunneling is not available with this license (103 tunneled calls), using tcp"), gated.log());
        assertFalse(Files.readString(relayed).contains("tunnel"), Files.readString(relayed));
      }
      try (PhoneProcess caller = PhoneProcess.registered(dir, "net10", 18640, 5640, tunnel);
          PhoneProcess callee = PhoneProcess.registered(dir, "net11", 18641, 5642,
              "-Dquarivia.sound.in=" + CallTest.tone(dir.resolve("tone.wav")))) {
        assertTrue(Files.readString(relayed).contains("REGISTER sip:127.0.0.1 SIP/2.0 ->"), Files.readString(relayed));
        assertTrue(caller.api("API_Call", "peer", "net11").contains("succeed"));
        assertTrue(callee.waitFor("API_Poll", "INCOMING,1,net10", 5000), callee.log());
        assertTrue(callee.api("API_Accept").contains("succeed"));
        assertTrue(caller.waitFor("API_IsSpeaking", "succeed", 5000), caller.log());
        Thread.sleep(1500);
        assertTrue(callee.api("API_Hangup").contains("succeed"));
        assertTrue(caller.waitFor("API_GetLastCallDetails", "reason=Remote hangup", 5000), caller.log());
        // the audio both ways: out through the tunnel to the stand-in's relay port, in through the tunnel connection
        assertTrue(callee.log().contains("bytes rtp from 127.0.0.1:"), callee.log());
        assertTrue(caller.log().contains("bytes rtp from 127.0.0.1:15640"), caller.log());
        // The one tunnelled call is counted and saved in settings.properties.
        assertTrue(Files.readString(caller.home.resolve(".quarivia/settings.properties")).contains("currtunneledcall=1"));
      }
    } finally {
      server.destroy();
    }
  }

  @Test
  void whatIsQueuedWhenTheTunnelClosesIsStillSent() throws Exception {
    List<String> sent = Collections.synchronizedList(new ArrayList<>());
    // sendDirect records each write and takes 500 ms, so a second item can be queued while the
    // first is still in flight.
    TunnelClientSocket slow = new TunnelClientSocket() {
      @Override
      public String getRemoteHost() {
        return "127.0.0.1";
      }

      @Override
      public boolean sendDirect(String host, int port, byte[] buf, int off, int len, int mode) {
        sent.add(new String(buf, off, len, StandardCharsets.UTF_8));
        try {
          Thread.sleep(500); // a slow connection
        } catch (InterruptedException e) {
          return false;
        }
        return true;
      }
    };
    slow.manager = new NetUtil();
    SockSender sender = new SockSender(slow);
    sender.start();
    sender.enqueue(new SendItem(null, 1, "BYE".getBytes(StandardCharsets.UTF_8), 3));
    // Waits until the BYE has reached sendDirect, so the next enqueue happens during that write.
    while (sent.isEmpty())
      Thread.sleep(10);
    // queued while the BYE is still being written, and the tunnel closes
    sender.enqueue(new SendItem(null, 1, "REGISTER".getBytes(StandardCharsets.UTF_8), 8));
    sender.shutdown();
    sender.join(5000);
    // Both items arrive in queue order: the REGISTER queued before shutdown is still sent.
    assertEquals(List.of("BYE", "REGISTER"), sent);
  }
}
