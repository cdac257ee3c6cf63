/*
 * Starts two registered phones once and shares them across all tests, so state a test leaves
 * behind, such as a blacklist entry or a contact, stays for later tests. The tests send chat,
 * composing notices, SMS, presence subscriptions and INVITEs between the phones, then read the
 * results from polled events, SIP headers and the logs. One test drives the chat window in-process
 * on the Swing thread. Another sends raw INVITEs over UDP.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** Two phones registered at the kamailio of .ci/run send each other chat, SMS and presence; blacklisted and unknown callers are refused. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MessagingTest {
  /**
   * a is msg3 on SIP port 5760 with X-Test: 1 and rejectcallsfromunknown=1; b is msg4 on 5761 with
   * the ims3gpp_sms settings.
   */
  PhoneProcess a, b;

  @BeforeAll
  void start() throws Exception {
    Path dir = Files.createTempDirectory("messaging");
    a = new PhoneProcess(dir.resolve("a"), 18810, "serveraddress=127.0.0.1", "username=msg3", "password=secret", "signalingport=5760",
        "customsipheader=X-Test: 1", "rejectcallsfromunknown=1");
    b = new PhoneProcess(dir.resolve("b"), 18811, "serveraddress=127.0.0.1", "username=msg4", "password=secret", "signalingport=5761",
        "ims3gpp_sms=1", "ims3gpp_sms_multipart=1");
    // No test runs until both phones are registered; a failure message carries the phone's log.
    assertTrue(a.waitFor("API_IsRegistered", "succeed", 10000), a.log());
    assertTrue(b.waitFor("API_IsRegistered", "succeed", 10000), b.log());
  }

  @AfterAll
  void stop() throws Exception {
    a.close();
    b.close();
  }

  /** the notifications polled until one contains the text */
  static boolean notified(PhoneProcess p, String text) throws Exception {
    // Every poll answer is appended and the whole text searched, so a match in an earlier poll
    // still counts. Polls every 200 ms for up to 5 s.
    StringBuilder all = new StringBuilder();
    for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; Thread.sleep(200))
      if (all.append(p.api("API_Poll")).indexOf(text) >= 0)
        return true;
    return false;
  }

  @Test
  void chatAndComposingNoticeGoBothWaysWithTheCustomHeader() throws Exception {
    assertTrue(a.api("API_SendChat", "peer", "msg4", "message", "hi").contains("succeed"));
    assertTrue(notified(b, "CHAT,msg3,hi"), b.log());
    // X-Test was configured only on a, so b finding it shows that a's chat carried it.
    assertEquals("1", b.api("API_GetSIPHeaderInternal", "hdr", "X-Test"), b.log());
    assertTrue(b.api("API_SendChatIsComposing", "peer", "msg3").contains("succeed"));
    assertTrue(notified(a, "CHATCOMPOSING,msg4,active"), a.log());
    // nothing to send
    assertTrue(a.api("API_SendChat", "peer", "msg4", "message", "").startsWith("ERROR"));
  }

  @Test
  void chatWindowOpensOnTheTargetAndItsSendButtonSends() throws Exception {
    // Runs on the Swing event thread; an assertion failing inside comes back to the test wrapped
    // by invokeAndWait.
    javax.swing.SwingUtilities.invokeAndWait(() -> {
      QuariVia q = new QuariVia();
      q.common = new NetUtil();
      q.common.attach(q);
      // The SipStack's action queue is read below to see what the send button queued.
      q.mainthread = new SipStack(q.common);
      q.field_username.setText("msg5");
      q.API_Chat("msg6");
      ChatFrame f = q.chatframe;
      // Text that is only blanks must queue nothing.
      f.AppendEditorPane.setText("  ");
      f.jButton1_actionPerformed(null);
      assertTrue(q.mainthread.actions.isEmpty());
      f.AppendEditorPane.setText("hello");
      f.jButton1_actionPerformed(null);
      // Sent text appears with the local user name in front and is cleared from the input; the
      // queued array must print exactly as given.
      assertTrue(f.jEditorPane1.getText().startsWith("msg5: hello"), f.jEditorPane1.getText());
      assertEquals("", f.AppendEditorPane.getText());
      assertEquals("[1, null, -1, msg6, hello]", java.util.Arrays.toString(q.mainthread.actions.getFirst()));
      f.dispose();
    });
  }

  @Test
  void smsGoesAsSubmitPduAndItsPartsAreShownAsOneText() throws Exception {
    String text = "part".repeat(50); // 200 septets: two parts of a concatenated SMS
    assertTrue(b.api("API_SendSMS", "peer", "msg3", "message", text).contains("succeed"));
    // Both parts must reach a as one CHAT event carrying all 200 characters.
    assertTrue(notified(a, "CHAT,msg4," + text), a.log());
    assertTrue(a.log().contains("Content-Type: application/vnd.3gpp.sms") && a.log().contains("EVENT,sms from msg4 (Enc7)"));
  }

  @Test
  void presenceSubscriptionFollowsTheStatusAndVoicemailStaysBehindTheLicence() throws Exception {
    // a subscribes to msg4; b's log must show the SUBSCRIBE it got, and the status b sets must
    // reach a within 5 s.
    assertTrue(a.api("API_CheckPresence", "userlist", "msg4").contains("succeed"));
    assertTrue(a.waitFor("API_GetContactPresenceStr&name=msg4", "Online", 5000), a.log());
    assertTrue(b.log().contains("SUBSCRIBE sip:msg4@"));
    assertTrue(b.api("API_SetPresenceStatus", "status", "Busy").contains("succeed"));
    assertTrue(a.waitFor("API_GetContactPresenceStr&name=msg4", "Busy", 5000), a.log());
    assertTrue(a.api("API_CheckVoicemail").startsWith("ERROR"));
  }

  @Test
  void customHeaderIsInTheNextInvite() throws Exception {
    assertTrue(a.api("API_Call", "peer", "msg4").contains("succeed"));
    assertTrue(b.waitFor("API_IsInCall", "succeed", 5000), b.log());
    assertEquals("1", b.api("API_GetSIPHeader", "line", "1", "hdr", "X-Test"), b.log());
    assertTrue(a.api("API_Hangup").contains("succeed"));
  }

  @Test
  void blacklistedAndUnknownCallersAreRejected() throws Exception {
    // 555 is blacklisted and 556 becomes a contact, which leaves 557 unknown to a.
    assertTrue(a.api("API_AddToBlacklist", "str", "555").contains("succeed"));
    assertTrue(a.api("API_NewUser", "user", "556").contains("succeed"));
    assertEquals("555", a.api("API_GetBlacklist"));
    // A plain UDP socket on 15760 acts as the caller; its 5 s timeout fails the test if a never
    // answers.
    try (DatagramSocket s = new DatagramSocket(15760, InetAddress.getLoopbackAddress())) {
      s.setSoTimeout(5000);
      for (String caller : new String[] { "555", "556", "557" }) {
        // Branch and Call-ID differ for each caller, so the answers can be told apart.
        byte[] inv = ("INVITE sip:msg3@127.0.0.1:5760 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:15760;branch=z9hG4bK" + caller
            + "\r\nFrom: <sip:" + caller + "@127.0.0.1>;tag=1\r\nTo: <sip:msg3@127.0.0.1>\r\nCall-ID: bl" + caller
            + "\r\nCSeq: 1 INVITE\r\nContact: <sip:" + caller + "@127.0.0.1:15760>\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(inv, inv.length, InetAddress.getLoopbackAddress(), 5760));
        String answer = "";
        while (!answer.contains("Call-ID: bl" + caller + "\r\n")) { // the contact's call goes on ringing
          DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
          s.receive(p);
          answer = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        }
        // Only the first answer for this call is checked: 403 for 555 and 557, anything else for
        // 556.
        String status = answer.split("\r\n")[0];
        assertEquals(!caller.equals("556"), status.startsWith("SIP/2.0 403"), caller + ": " + status);
      }
      assertTrue(a.api("API_Reject").contains("succeed")); // the contact's call rang
    }
  }
}
