package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hold, DTMF, transfer and conference between three phones registered at the kamailio of .ci/run. */
class InCallTest {
  @TempDir Path dir;

  PhoneProcess phone(String user, int api, int sip, String... more) throws Exception {
    return PhoneProcess.registered(dir, user, api, sip, more);
  }

  /**
   * Calls the peer, waits up to 5 s for it to ring, answers, and waits until the caller is
   * speaking. The ringing check matches "ic_a", so the caller must be ic_a.
   */
  static void connect(PhoneProcess from, PhoneProcess to, String peer) throws Exception {
    assertTrue(from.api("API_Call", "peer", peer).contains("succeed"));
    assertTrue(to.waitFor("API_GetIncomingDisplay", "ic_a", 5000));
    assertTrue(to.api("API_Accept").contains("succeed"));
    assertTrue(from.waitFor("API_IsSpeaking", "succeed", 5000));
  }

  @Test
  void holdDtmfTransferAndConference() throws Exception {
    try (PhoneProcess a = phone("ic_a", 18530, 5092, "-Dquarivia.sound.out=" + dir.resolve("a.wav"));
        PhoneProcess b = phone("ic_b", 18531, 5094, "-Dquarivia.sound.in=" + CallTest.tone(dir.resolve("tone.wav")));
        PhoneProcess c = phone("ic_c", 18532, 5096)) {
      // the rules: no line beyond maxlines (4), no mute without a call
      assertFalse(a.api("API_SetLine", "line", "5").contains("succeed"));
      assertFalse(a.api("API_Mute", "line", "1", "mute", "true").contains("succeed"));

      connect(a, b, "ic_b");
      assertTrue(a.api("API_Hold", "hold", "true").contains("succeed"));
      // b must see the hold both in its state and in an SDP offer carrying a=sendonly.
      assertTrue(b.waitFor("API_IsOnHold", "2", 3000));
      assertTrue(b.log().contains("a=sendonly"));
      assertTrue(a.api("API_Hold", "hold", "false").contains("succeed"));
      assertTrue(b.waitFor("API_IsOnHold", "0", 3000));

      a.api("API_Dtmf", "dtmf", "12");
      // "12" goes in the default mode; after dtmfmode=1 the "*" must show up in b's log inside an
      // application/dtmf-relay message.
      a.api("API_SetParameter", "param", "dtmfmode", "value", "1");
      a.api("API_Dtmf", "dtmf", "*");
      // The digits have no state to wait for, so a fixed pause lets them reach b's log.
      Thread.sleep(1000);
      assertTrue(b.log().contains("DTMF received: 1") && b.log().contains("DTMF received: 2"));
      assertTrue(b.log().contains("application/dtmf-relay") && b.log().contains("DTMF received: *"));

      // conference: b's tone reaches c through a
      assertTrue(a.api("API_Conf", "peer", "ic_c").contains("succeed"));
      assertTrue(c.waitFor("API_IsInCall", "succeed", 5000));
      assertTrue(c.api("API_Accept").contains("succeed"));
      assertTrue(c.waitFor("API_VAD", "remote=1", 5000), c.api("API_VAD"));
      // a now holds two connected calls: the one with b and the conference leg to c.
      assertEquals("2", a.api("API_GetCurrentConnectedCallCount").replaceAll("\\D", ""));
      a.api("API_Hangup", "line", "2");
      assertTrue(c.waitFor("API_IsInCall", "ERROR", 5000));

      // transfer: b calls c, a's call ends
      assertTrue(a.api("API_Transfer", "peer", "ic_c").contains("succeed"));
      assertTrue(c.waitFor("API_GetIncomingDisplay", "ic_b", 5000), c.log());
      assertTrue(c.api("API_Accept").contains("succeed"));
      assertTrue(a.waitFor("API_GetLastCallDetails", "reason=Transferred", 5000), a.log());
      assertTrue(b.waitFor("API_GetLineDetails", "ic_c", 5000));
    }
  }
}
