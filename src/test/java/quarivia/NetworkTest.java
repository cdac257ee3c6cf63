/*
 * Starts phones as separate processes and checks their network setup. The peers are the external
 * CI peers plus servers the tests build: a TLS registrar whose long 200 OK comes in two writes,
 * and a UDP socket that receives keep-alives and OPTIONS but never answers. There are also bound
 * ports that leave a NAT probe no port. Results come from the local API, the phones' logs and
 * kamailio's location table through kamcmd. Each phone has its own API and SIP ports and its own
 * home directory.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The network jobs against the peers of .ci/run (the registrar on 127.0.0.1:5060, the TLS registrar on
 * 127.0.0.1:5061, dnsmasq on 127.0.0.1:15601, tinyproxy on 127.0.0.1:15602) and the NAT probe responder of stubs/nat.
 */
class NetworkTest {
  /**
   * JUnit's per-test directory is the phones' home, or holds their subdirectories when a test
   * starts several.
   */
  @TempDir Path dir;

  @Test
  void registersOverTls() throws Exception {
    try (PhoneProcess phone = new PhoneProcess(dir, 18601, "serveraddress=127.0.0.1:5061", "transport=tls", "username=net1",
        "password=secret", "signalingport=5601")) {
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000), phone.log());
      // The TLS registrar's location table must list the contact with transport=tls.
      assertTrue(kamcmd("/tmp/kamailio-tls-test/ctl.sock", "ul.dump").contains("sip:net1@127.0.0.1:5601;transport=tls"));
    }
  }

  @Test
  void registersOverTlsWhenALongAnswerComesInTwoParts() throws Exception {
    // a TLS registrar on 127.0.0.1:5656 (the test certificate) whose 200 OK lists the user's 30 devices (over 2 kB)
    // and reaches the phone in two parts
    try (SSLServerSocket server = tlsServer(5656)) {
      // Serves one connection. It reads the first request up to the blank line ending its headers,
      // gives up if the stream ends first, and answers 200 OK with no challenge.
      Thread registrar = new Thread(() -> {
        try (Socket c = server.accept()) {
          InputStream in = c.getInputStream();
          byte[] b = new byte[4096];
          String req = "";
          while (!req.contains("\r\n\r\n")) {
            int n = in.read(b);
            if (n < 0)
              return;
            req += new String(b, 0, n, StandardCharsets.UTF_8);
          }
          StringBuilder ok = new StringBuilder("SIP/2.0 200 OK\r\n");
          // Copies Via, From, To, Call-ID and CSeq (case-insensitive) so that the phone can match
          // the answer to its REGISTER.
          for (String h : req.split("\r\n"))
            if (h.matches("(?i)(via|from|to|call-id|cseq):.*"))
              ok.append(h).append("\r\n");
          // Thirty Contacts on ports 5654, 5656 and so on up to 5712 push the answer past 2 kB.
          for (int i = 0; i < 30; i++)
            ok.append("Contact: <sip:net13@127.0.0.1:" + (5654 + 2 * i) + ";transport=tls>;expires=300\r\n");
          byte[] answer = ok.append("Content-Length: 0\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
          OutputStream out = c.getOutputStream();
          // The first 1600 bytes are flushed alone and the rest follows 300 ms later, so the phone
          // first sees only part of the answer and must wait for the rest.
          out.write(answer, 0, 1600);
          out.flush();
          Thread.sleep(300);
          out.write(answer, 1600, answer.length - 1600);
          out.flush();
          in.read(b); // the connection stays until the phone closes it
        } catch (Exception e) {
          // the phone has gone
        }
      });
      // The server socket is closed by the try-with-resources when the test ends, which ends a
      // registrar still waiting in accept.
      registrar.start();
      try (PhoneProcess phone = new PhoneProcess(dir, 18610, "serveraddress=127.0.0.1:5656", "transport=tls", "username=net13",
          "password=secret", "signalingport=5654")) {
        assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000), phone.log());
      }
    }
  }

  static SSLServerSocket tlsServer(int port) throws Exception {
    // An empty in-memory PKCS12 store takes the test key and certificate under alias tls, with
    // password test; kmf.init needs the same password.
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    // The BEGIN/END lines are removed and the MIME decoder, which tolerates line breaks, yields
    // the PKCS#8 bytes of the RSA key.
    byte[] key = Base64.getMimeDecoder().decode(Files.readString(Path.of("src/test/resources/tls/key.pem")).replaceAll("-----[A-Z ]+-----", ""));
    try (InputStream cert = Files.newInputStream(Path.of("src/test/resources/tls/cert.pem"))) {
      ks.setKeyEntry("tls", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)), "test".toCharArray(),
          new Certificate[] { CertificateFactory.getInstance("X.509").generateCertificate(cert) });
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "test".toCharArray());
    SSLContext c = SSLContext.getInstance("TLS");
    c.init(kmf.getKeyManagers(), null, null);
    // Backlog of 1, bound to loopback only.
    return (SSLServerSocket) c.getServerSocketFactory().createServerSocket(port, 1, InetAddress.getLoopbackAddress());
  }

  @Test
  void natProbeSetsThePublicAddressOrFails() throws Exception {
    Process responder = new ProcessBuilder("/usr/bin/python3", "stubs/nat/nat-responder.py", "127.0.0.1:44446", "127.0.0.2:44447").start();
    try (PhoneProcess phone = new PhoneProcess(dir.resolve("a"), 18602, "serveraddress=127.0.0.1", "username=net2", "password=secret",
        "signalingport=5602", "usestun=2", "stunserver=127.0.0.1", "stunserver2=127.0.0.2");
        PhoneProcess silent = new PhoneProcess(dir.resolve("b"), 18603, "serveraddress=127.0.0.1", "username=net3", "password=secret",
            "signalingport=5604", "usestun=2", "stunserver=127.0.0.3", "waitforstun=2500");
        PhoneProcess one = new PhoneProcess(dir.resolve("d"), 18611, "serveraddress=127.0.0.1", "username=net14", "password=secret",
            "signalingport=5652", "usestun=4", "stunserver=127.0.0.1")) {
      // every even port the probe may take (the configured one and the 14 after it) is in use
      List<DatagramSocket> taken = new ArrayList<>();
      // Fifteen sockets on the even ports 5620 to 5648 block every port unbound may probe from.
      // finally closes them even if the assertion fails.
      for (int port = 5620; port < 5650; port += 2)
        taken.add(new DatagramSocket(port, InetAddress.getLoopbackAddress()));
      try (PhoneProcess unbound = new PhoneProcess(dir.resolve("c"), 18608, "serveraddress=127.0.0.1", "username=net8", "password=secret",
          "signalingport=5620", "usestun=2", "stunserver=127.0.0.1")) {
        // Waits up to 5 s for any nat check line, then requires state 3.
        for (long until = System.currentTimeMillis() + 5000; !unbound.log().contains("nat check") && System.currentTimeMillis() < until;)
          Thread.sleep(100);
        assertTrue(unbound.log().contains("nat check done (state 3"), unbound.log());
      } finally {
        for (DatagramSocket t : taken)
          t.close();
      }
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000), phone.log());
      // With two answering servers the log shows state 2, the address with its port, and match 2.
      assertTrue(phone.log().contains("nat check done (state 2, mode 2), public address 127.0.0.1:5602 match 2"), phone.log());
      assertTrue(silent.waitFor("API_IsRegistered", "succeed", 10000), silent.log());
      // silent still registers and logs the failed check.
      assertTrue(silent.log().contains("nat check failed"), silent.log());
      // mode 4 takes the public address from one server, and its port only when a second server confirms it
      assertTrue(one.waitFor("API_IsRegistered", "succeed", 10000), one.log());
      assertTrue(one.log().contains("nat check done (state 2, mode 4), public address 127.0.0.1 match 1"), one.log());
    } finally {
      responder.destroy();
    }
  }

  @Test
  void keepAliveAndConnectionCheckReachTheServer() throws Exception {
    // The socket on 15600 receives the keep-alive and later the OPTIONS sent to that port, and
    // never answers.
    try (DatagramSocket stun = new DatagramSocket(15600, InetAddress.getLoopbackAddress());
        PhoneProcess phone = new PhoneProcess(dir, 18604, "serveraddress=127.0.0.1", "username=net4", "password=secret",
            "signalingport=5606")) {
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000), phone.log());
      // (the local API takes the parameter as it comes, not URL-decoded)
      assertTrue(new String(URI.create("http://127.0.0.1:18604/?function=API_NATKeepAlive&server=127.0.0.1:15600").toURL()
          .openStream().readAllBytes(), StandardCharsets.UTF_8).contains("succeed"));
      DatagramPacket p = new DatagramPacket(new byte[100], 100);
      stun.setSoTimeout(3000);
      stun.receive(p);
      assertEquals(5606, p.getPort()); // from the SIP port: a STUN Binding request
      assertEquals("000100002112a442", HexFormat.of().formatHex(p.getData(), 0, 8));
      // The connection check logs how long the registrar on 5060 took to answer.
      phone.api("API_CheckConnection");
      assertTrue(phone.log().matches("(?s).*connection check: 127.0.0.1:5060 answered in \\d+ ms.*"), phone.log());
      // The registrar answers this OPTIONS, so the call succeeds.
      assertTrue(phone.api("API_CapabilityRequest", "server", "127.0.0.1", "username", "net4").contains("succeed"));
      // a port of its own (the STUN socket, which does not answer): the OPTIONS goes there, not to the registrar
      assertTrue(phone.api("API_CapabilityRequest", "server", "127.0.0.1:15600", "username", "net4").startsWith("ERROR"));
      // Other packets may come first, so packets are read until the OPTIONS to 15600 appears. The
      // 3 s timeout fails the test if it never does.
      do
        stun.receive(p);
      while (!new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).startsWith("OPTIONS sip:net4@127.0.0.1:15600 "));
      // a server that does not answer
      assertTrue(phone.api("API_CapabilityRequest", "server", "127.0.0.2", "username", "net4").startsWith("ERROR"));
    }
  }

  @Test
  void registersAtTheBestSrvTargetAndFailsOver() throws Exception {
    // (dnsmasq of .ci/run) net.test: sip1.net.test:5060 with priority 10, sip2.net.test:5649 with priority 20;
    // fo.net.test: the other way round, and nothing answers on 5649
    try (PhoneProcess over = new PhoneProcess(dir.resolve("a"), 18609, "serveraddress=fo.net.test", "dnsserver=127.0.0.1:15601",
        "srvcanfailower=1", "username=net9", "password=secret", "signalingport=5616");
        PhoneProcess phone = new PhoneProcess(dir.resolve("b"), 18605, "serveraddress=net.test", "dnsserver=127.0.0.1:15601",
            "username=net5", "password=secret", "signalingport=5608")) {
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000), phone.log());
      // By the SRV rule that the lower priority value wins, net.test resolves to sip1 on 5060,
      // where kamailio then lists net5.
      assertTrue(phone.log().contains("server net.test via 127.0.0.1:5060"), phone.log());
      assertTrue(PhoneProcess.registrations().contains("sip:net5@127.0.0.1:5608"));
      // the first REGISTER times out after 10 s
      assertTrue(over.waitFor("API_IsRegistered", "succeed", 15000), over.log());
      // With srvcanfailower=1, over moves from the silent sip2 on 5649 to sip1.
      assertTrue(over.log().contains("fails over from sip2.net.test:5649 to sip1.net.test:5060"), over.log());
    }
  }

  @Test
  void tlsGoesThroughTheHttpProxyWithItsCredentials() throws Exception {
    // tinyproxy of .ci/run on 127.0.0.1:15602 (user net, password proxypw), named to the phone as the system's https proxy
    String[] tls = { "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=15602", "-Dhttp.nonProxyHosts=", "usehttpproxy=1",
        "serveraddress=127.0.0.1:5061", "transport=tls", "password=secret" };
    try (PhoneProcess phone = new PhoneProcess(dir.resolve("a"), 18606, with(tls, "username=net6", "signalingport=5610",
        "proxyusername=net", "proxypassword=proxypw"));
        PhoneProcess refused = new PhoneProcess(dir.resolve("b"), 18607, with(tls, "username=net7", "signalingport=5612"))) {
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000), phone.log());
      assertTrue(phone.log().contains("tls socket connected to 127.0.0.1:5061 (proxy: 7 "), phone.log());
      // without credentials the proxy answers 407, and the connection falls back to a direct one
      assertTrue(refused.waitFor("API_IsRegistered", "succeed", 10000), refused.log());
      // refused still registers, and its log keeps the proxy's 407.
      assertTrue(refused.log().contains("407 Proxy Authentication Required"), refused.log());
    }
  }

  static String[] with(String[] settings, String... more) {
    // Copies settings with room for more and fills the tail, so the base settings come first; an
    // empty more gives a plain copy.
    String[] all = java.util.Arrays.copyOf(settings, settings.length + more.length);
    System.arraycopy(more, 0, all, settings.length, more.length);
    return all;
  }

  static String kamcmd(String socket, String command) throws Exception {
    // stderr is merged, so a kamcmd error comes back as the result text. The output is read fully
    // before waitFor, so the process cannot block on a full pipe.
    Process k = new ProcessBuilder("kamcmd", "-s", "unix:" + socket, command).redirectErrorStream(true).start();
    String out = new String(k.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    k.waitFor();
    return out;
  }
}
