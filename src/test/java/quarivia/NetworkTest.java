package quarivia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The network jobs against the peers of .ci/run: the TLS registrar on 127.0.0.1:5061. */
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

  static String kamcmd(String socket, String command) throws Exception {
    Process k = new ProcessBuilder("kamcmd", "-s", "unix:" + socket, command).redirectErrorStream(true).start();
    String out = new String(k.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    k.waitFor();
    return out;
  }
}
