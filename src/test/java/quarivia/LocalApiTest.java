package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local control API of a phone started as the program starts: each way in, its framings, and the notifications it pushes. */
class LocalApiTest {
  @TempDir Path dir;

  @Test
  void answersOverTcpTlsUdpAndItsOutboundClient() throws Exception {
    // The phone connects out to wpapiconnectport=18762, so this socket must be listening before
    // the phone starts.
    try (ServerSocket page = new ServerSocket(18762, 1, InetAddress.getLoopbackAddress());
        PhoneProcess phone = new PhoneProcess(dir, 18710, "wpapilistenporttls=18760", "wpapiudplistenport=18761",
            "wpapiconnecttoaddress=127.0.0.1", "wpapiconnectport=18762")) {
      String version = phone.api("API_GetVersion");
      assertTrue(version.matches("\\d+"), version);
      // HTTP with a positional parameter; raw lines (a command split over two reads, a positional one, an unknown one)
      assertEquals("hi", phone.api("API_TestEcho", "param1", "hi"));
      assertEquals("gr\u00fc\u00dfe-\u20ac-end", phone.api("API_TestEcho", "echo", "gr\u00fc\u00dfe-\u20ac-end")); // Content-Length in bytes
      assertTrue(tcp(18710, "API_GetV", "ersion\r\n").startsWith(version + "\r\n"));
      assertTrue(tcp(18710, "API_TestEcho,hello\r\n").startsWith("hello\r\n"));
      assertTrue(tcp(18710, "API_NoSuchThing\r\n").startsWith("ERROR: no such function API_NoSuchThing"));
      assertTrue(tcp(18710, "extcmd_version\r\n").startsWith("OK: version: " + version + " eov"));
      assertTrue(tcp(18710, "GET /favicon.ico HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
      // framed
      assertTrue(tcp(18710, "BOFCOMMANDBOFLINEAPI_TestEchoEOFLINEBOFLINEecho=helloEOFLINEEOFCOMMAND")
          .startsWith("APIREQUEST:API_TestEchoRPARAM1:helloRPARAM2:APIRESULT:hello"));

      // TLS, with the keystore the build makes
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(null, new TrustManager[] { new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] c, String a) { }
        public void checkServerTrusted(X509Certificate[] c, String a) { }
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      } }, null);
      try (Socket s = tls.getSocketFactory().createSocket("127.0.0.1", 18760)) {
        String answer = exchange(s, "GET /?function=API_GetVersion HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        // Checks the status line, the blank line after the headers, and a body that is the version
        // and nothing else.
        assertTrue(answer.startsWith("HTTP/1.1 200 OK") && answer.endsWith("\r\n\r\n" + version), answer);
      }

      // UDP: the answer goes back to the sender (after the notifications it missed)
      try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
        udp.setSoTimeout(3000);
        byte[] cmd = "API_GetVersion\r\n".getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(cmd, cmd.length, InetAddress.getLoopbackAddress(), 18761));
        String got = "";
        // Datagrams with missed notifications may come first, so reading goes on until the version
        // line arrives. If three seconds pass with nothing, receive throws and the test fails.
        while (!got.contains(version + "\r\n")) {
          // A datagram longer than 20000 bytes would lose its excess bytes.
          DatagramPacket p = new DatagramPacket(new byte[20000], 20000);
          udp.receive(p);
          got += new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        }
      }

      // the phone connects to wpapiconnecttoaddress:wpapiconnectport and takes commands from there
      page.setSoTimeout(10000);
      // (where other clients' answers and the notifications it missed, which it is sent as well, may come first)
      try (Socket s = page.accept()) {
        // The leading CRLF lets the match work even when the version is the very first line
        // received.
        String answer = "\r\n" + exchange(s, "API_GetVersion\r\n");
        assertTrue(answer.contains("\r\n" + version + "\r\n"), answer);
        // and pushes the notifications there
        assertTrue(exchange(s, "API_JSSendTest,2\r\n").contains("JSSENDTEST,2,2"));
      }
    }
  }

  @Test
  void webSocketGetsAnswersAndTheRegistrationAsItHappens() throws Exception {
    try (PhoneProcess phone = new PhoneProcess(dir, 18711, "serveraddress=127.0.0.1", "username=api3", "password=secret",
        "signalingport=5710")) {
      // Registration must be complete so that its notification is among those a new page has
      // missed.
      assertTrue(phone.waitFor("API_IsRegistered", "succeed", 10000), phone.log());
      BlockingQueue<String> got = new LinkedBlockingQueue<>();
      WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:18711/"),
          new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
              got.add(data.toString());
              // The listener gets no further messages unless it asks for one more after each.
              w.request(1);
              return null;
            }
          }).join();
      ws.sendText("API_GetVersion", true).join();
      // the answer, and what a new page missed, in either order
      String version = phone.api("API_GetVersion");
      boolean answered = false, missed = false;
      // Stops once both have been seen, or when 10 s pass with no message at all.
      for (String m; !(answered && missed) && (m = got.poll(10, TimeUnit.SECONDS)) != null;) {
        answered |= m.contains(version);
        missed |= m.contains("WPNOTIFICATION,START,sip");
      }
      assertTrue(answered && missed);
      ws.sendText("API_Unregister", true).join();
      assertTrue(next(got, "REGISTER,0,unregistered"));
      ws.sendText("API_Register", true).join();
      assertTrue(next(got, "REGISTER,1,registered"));
      ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
      // with the page gone, the notifications find no client and the API goes on answering
      assertTrue(phone.api("API_Unregister", "waitfor", "3000").contains("succeed"));
      assertTrue(phone.api("API_Poll").contains("REGISTER,0,unregistered"));
    }
  }

  @Test
  void twoClientsSendingAtOnceEachGetTheirOwnAnswer() throws Exception {
    try (PhoneProcess phone = new PhoneProcess(dir, 18712)) {
      // Thirty rounds make it likely that at least once the two commands really overlap inside the
      // phone.
      for (int round = 0; round < 30; round++) {
        // Both sockets are connected before either writes, so the two commands arrive at nearly
        // the same time.
        CyclicBarrier both = new CyclicBarrier(2);
        String a = "a-" + round, b = "b-" + round;
        CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> echo(both, a));
        assertEquals(b, echo(both, b));
        assertEquals(a, first.get());
      }
    }
  }

  /** Sends API_TestEcho on a new connection once the other client is connected too; the first echo that comes back. */
  static String echo(CyclicBarrier both, String text) {
    try (Socket s = new Socket("127.0.0.1", 18712)) {
      both.await();
      s.getOutputStream().write(("API_TestEcho," + text + "\r\n").getBytes(StandardCharsets.UTF_8));
      s.setSoTimeout(3000);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      // Lines that are not an echo, such as notifications, are skipped.
      for (String line; (line = in.readLine()) != null;)
        if (line.matches("[ab]-\\d+"))
          return line;
      // The connection closed without an echo; the empty string makes assertEquals fail.
      return "";
    } catch (Exception e) {
      // The exception text becomes the returned value, so a failed assertEquals shows what went
      // wrong.
      return e.toString();
    }
  }

  /** Waits up to 10 s for a message that contains the text. */
  static boolean next(BlockingQueue<String> got, String text) throws InterruptedException {
    // Each non-matching message restarts the 10 s wait, so the total wait can be longer.
    for (String m; (m = got.poll(10, TimeUnit.SECONDS)) != null;)
      if (m.contains(text))
        return true;
    return false;
  }

  /** Sends the parts on a new connection, 300 ms apart, and returns what comes back until it pauses for a second. */
  static String tcp(int port, String... parts) throws Exception {
    try (Socket s = new Socket("127.0.0.1", port)) {
      // Needs at least one part. All but the last are written 300 ms apart, so the phone receives
      // them as separate reads.
      for (int i = 0; i < parts.length - 1; i++) {
        s.getOutputStream().write(parts[i].getBytes(StandardCharsets.UTF_8));
        Thread.sleep(300);
      }
      return exchange(s, parts[parts.length - 1]);
    }
  }

  static String exchange(Socket s, String text) throws Exception {
    OutputStream out = s.getOutputStream();
    out.write(text.getBytes(StandardCharsets.UTF_8));
    out.flush();
    s.setSoTimeout(5000);
    InputStream in = s.getInputStream();
    StringBuilder b = new StringBuilder();
    byte[] buf = new byte[20000];
    try {
      // The first read waits up to 5 s. After any data, each further read waits only 1 s. The loop
      // also ends when the peer closes the connection.
      for (int n; (n = in.read(buf)) > 0; s.setSoTimeout(1000))
        b.append(new String(buf, 0, n, StandardCharsets.UTF_8));
    } catch (SocketTimeoutException e) {
      // all there is
    }
    return b.toString();
  }
}
