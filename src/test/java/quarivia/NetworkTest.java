package quarivia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The network jobs against the peers of .ci/run (the registrar on 127.0.0.1:5060, the TLS registrar on
 * 127.0.0.1:5061) and the NAT probe responder of stubs/nat.
 */
class NetworkTest {
  @TempDir Path dir;

  @Test
  void registersOverTls() throws Exception {
    try (PhoneProcess phone = new PhoneProcess(dir, 18601, "serveraddress=127.0.0.1:5061", "transport=tls", "username=net1",
        "password=secret", "signalingport=5601")) {
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000), phone.log());
      assertTrue(kamcmd("/tmp/kamailio-tls-test/ctl.sock", "ul.dump").contains("sip:net1@127.0.0.1:5601;transport=tls"));
    }
  }

  @Test
  void natProbeSetsThePublicAddressOrFails() throws Exception {
    Process responder = new ProcessBuilder("/usr/bin/python3", "stubs/nat/nat-responder.py", "127.0.0.1:44446", "127.0.0.2:44447").start();
    try (PhoneProcess phone = new PhoneProcess(dir.resolve("a"), 18602, "serveraddress=127.0.0.1", "username=net2", "password=secret",
        "signalingport=5602", "usestun=2", "stunserver=127.0.0.1", "stunserver2=127.0.0.2");
        PhoneProcess silent = new PhoneProcess(dir.resolve("b"), 18603, "serveraddress=127.0.0.1", "username=net3", "password=secret",
            "signalingport=5604", "usestun=2", "stunserver=127.0.0.3", "waitforstun=2500")) {
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000), phone.log());
      assertTrue(phone.log().contains("nat check done (state 2, mode 2), public address 127.0.0.1:5602 match 2"), phone.log());
      assertTrue(silent.waitFor("API_IsRegistered", "succeed", 10000), silent.log());
      assertTrue(silent.log().contains("nat check failed"), silent.log());
    } finally {
      responder.destroy();
    }
  }

  static String kamcmd(String socket, String command) throws Exception {
    Process k = new ProcessBuilder("kamcmd", "-s", "unix:" + socket, command).redirectErrorStream(true).start();
    String out = new String(k.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    k.waitFor();
    return out;
  }
}
