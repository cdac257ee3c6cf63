/*
 * Starts a phone process with settings for the registrar, drives it through its local API, and
 * checks the registrar's bindings from PhoneProcess.registrations() after each step. The tests
 * cover registering and unregistering, restarting without losing the SIP port, switching and
 * clearing credentials, failure reasons, refresh timing and unregistering on exit.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Registration at the kamailio registrar that .ci/run starts on 127.0.0.1:5060 (password "secret"). */
class RegistrationTest {
  @TempDir Path dir;

  @Test
  void registersWithDigestAuthAndUnregisters() throws Exception {
    try (PhoneProcess phone = new PhoneProcess(dir, 18501, "serveraddress=127.0.0.1", "username=alice", "password=secret",
        "signalingport=5071")) {
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000), phone.log());
      // The trailing whitespace stops the pattern from matching a contact whose port merely starts
      // with 5071.
      Pattern contact = Pattern.compile("sip:alice@127.0.0.1:5071\\s");
      assertTrue(contact.matcher(PhoneProcess.registrations()).find());
      // waitfor 3000 makes the call wait for the outcome, so the binding is already gone when the
      // registrar is read.
      assertTrue(phone.api("API_Unregister", "waitfor", "3000").contains("succeed"));
      assertFalse(contact.matcher(PhoneProcess.registrations()).find());
      // Once unregistered, IsRegistered answers with an ERROR text rather than succeed.
      assertTrue(phone.api("API_IsRegistered").startsWith("ERROR"));
      assertTrue(phone.api("API_Register").contains("succeed"));
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000));
      assertTrue(contact.matcher(PhoneProcess.registrations()).find());
      // a restart binds the SIP port again once the old one is let go
      for (int i = 0; i < 3; i++) {
        assertTrue(phone.api("API_ReStart").contains("succeed"));
        Thread.sleep(300);
        assertTrue(phone.waitFor("API_IsRegistered", "succeed", 5000), phone.log());
      }
      // Three restarts in a row must each bind the signalling port again without a bind failure in
      // the log.
      assertFalse(phone.log().contains("Address already in use"), phone.log());
      // another user: the old binding goes with the old credentials; cleared credentials remove the new one
      phone.api("API_SetCredentials", "server", "127.0.0.1", "username", "alice2", "password", "secret");
      assertTrue(phone.api("API_Register").contains("succeed"));
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000));
      // Registering as alice2 must have removed alice's binding, not left both.
      assertFalse(contact.matcher(PhoneProcess.registrations()).find());
      assertTrue(PhoneProcess.registrations().contains("sip:alice2@127.0.0.1:5071"));
      assertTrue(phone.api("API_ClearCredentials").contains("succeed"));
      // No boundary is needed here, since any contact for alice2 must be gone.
      assertFalse(PhoneProcess.registrations().contains("sip:alice2@"));
    }
  }

  @Test
  void wrongPasswordAndRejectionGiveTheirReason() throws Exception {
    try (PhoneProcess phone = new PhoneProcess(dir, 18502, "serveraddress=127.0.0.1", "username=bob", "password=wrong")) {
      // A wrong password is reported as a readable reason, and the status line then starts with
      // "Registration failed".
      assertTrue(phone.waitFor("API_GetRegFailReason", "Wrong username or password", 10000), phone.log());
      assertTrue(phone.api("API_GetStatus").startsWith("Registration failed"));
      // a 403 over TCP
      phone.api("API_SetCredentials", "server", "127.0.0.1", "username", "blocked", "password", "secret");
      // The transport is switched before registering again, so the 403 for the blocked user comes
      // over TCP.
      phone.api("API_SetParameter", "param", "transport", "value", "tcp");
      assertTrue(phone.api("API_Register").contains("succeed"));
      assertTrue(phone.waitFor("API_GetRegFailReason", "403 Forbidden", 10000), phone.log());
    }
  }

  @Test
  void refreshesBeforeExpiryAndAnswersTheLocalApi() throws Exception {
    try (PhoneProcess phone = new PhoneProcess(dir, 18503, "serveraddress=127.0.0.1", "username=dave", "password=secret",
        "registerinterval=4", "signalingport=5073", "unregisteronexit=true")) {
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000), phone.log());
      // With registerinterval=4, five seconds is long enough for at least one refresh to reach the
      // registrar.
      Thread.sleep(5000);
      Matcher m = Pattern.compile("sip:dave@127.0.0.1:5073\\s+Expires: (\\d+).*?CSeq: (\\d+)",
          Pattern.DOTALL).matcher(PhoneProcess.registrations());
      assertTrue(m.find(), PhoneProcess.registrations());
      // A positive Expires shows the binding is still alive after the first interval has passed.
      assertTrue(Integer.parseInt(m.group(1)) > 0);
      assertTrue(Integer.parseInt(m.group(2)) >= 4); // REGISTER, its answer to the challenge, then the refresh
      assertTrue(phone.api("API_GetVersion").matches("\\d+"));
      // An unknown API function gets HTTP-style status 404 instead of an error text.
      assertEquals(404, phone.status("API_NoSuchFunction"));
      // unregisteronexit: API_Exit unregisters and the program goes on
      phone.api("API_Exit");
      Thread.sleep(1000);
      // With unregisteronexit, API_Exit removes the binding, yet the API still answers afterwards.
      assertFalse(PhoneProcess.registrations().contains("sip:dave@"));
      assertTrue(phone.api("API_GetVersion").matches("\\d+"));
    }
  }
}
