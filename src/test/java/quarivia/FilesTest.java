package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTP requests, data files, recording uploads and downloads, server contacts, mail and the licence key, through a
 * phone's local API (or the API of a phone in this process). Peers: an HTTP server in this test, the licence stand-in,
 * and the FTP server (user rec) and SMTP sink that .ci/run starts on 127.0.0.1:2121 and 2525.
 */
class FilesTest {
  static final String FTP = "ftp://rec:recpw@127.0.0.1:2121/rec/";
  static final Path SMTP_LOG = Path.of("/tmp/quarivia-peers/smtp.log");
  @TempDir static Path dir;
  static HttpServer http, vendor;
  static PhoneProcess phone;
  static final List<String> received = new CopyOnWriteArrayList<>();
  static volatile int uploadStatus = 500;

  @BeforeAll
  static void start() throws Exception {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 15651), 0);
    http.createContext("/", x -> {
      String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
      received.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new java.util.TreeMap<>(x.getRequestHeaders()) + "\n" + body);
      if (x.getRequestURI().getPath().startsWith("/drop/"))
        throw new IOException("no answer"); // the connection ends after the body
      int code = x.getRequestURI().getPath().startsWith("/up/") ? uploadStatus : x.getRequestURI().getPath().equals("/fail") ? 500 : 200;
      // the contact server (http_addr) knows user01 to user30
      byte[] b = ("contacts".equals(x.getRequestURI().getQuery()) ? String.join(",", java.util.stream.IntStream.rangeClosed(1, 30)
          .mapToObj(i -> String.format("user%02d:1", i)).toList()) : "hello page").getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(code, b.length);
      try (OutputStream out = x.getResponseBody()) {
        out.write(b);
      }
    });
    http.start();
    vendor = servicestub.VendorServices.start(15652);
    phone = new PhoneProcess(dir.resolve("phone"), 18651, "licenseserver=http://127.0.0.1:15652/license",
        "voicerechttp_addr=http://127.0.0.1:15651/up/FILENAME", "uploadretry=1", "ftpurl=" + FTP + "FILENAME",
        "http_addr=http://127.0.0.1:15651/contacts");
  }

  @AfterAll
  static void stop() throws Exception {
    phone.close();
    http.stop(0);
    vendor.stop(0);
  }

  /** The local API's answer to function=query, the values in the query as they are (not URL-encoded). */
  static String api(String query) throws Exception {
    try (InputStream in = URI.create("http://127.0.0.1:18651/?function=" + query).toURL().openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    }
  }

  /** Waits for a notification that contains the text; all notifications polled so far when it does not come. */
  static String notification(String text) throws Exception {
    StringBuilder all = new StringBuilder();
    for (long until = System.currentTimeMillis() + 15000; System.currentTimeMillis() < until; Thread.sleep(200)) {
      all.append(phone.api("API_Poll")).append('\n');
      for (String line : all.toString().split("\r?\n"))
        if (line.contains(text))
          return line;
    }
    return all.toString();
  }

  @Test
  void httpRequestsAnswer() throws Exception {
    assertEquals("hello page", api("API_HTTPGet&url=http://127.0.0.1:15651/page"));
    assertTrue(api("API_HTTPPost&url=http://127.0.0.1:15651/form&data=a=1").contains("succeed"));
    assertTrue(received.stream().anyMatch(r -> r.startsWith("POST /form") && r.endsWith("\na=1")), received.toString());
    assertTrue(api("API_HTTPReqAsync&url=http://127.0.0.1:15651/page").contains("succeed"));
    assertTrue(notification("ANSWER,").equals("ANSWER,RESULT:hello page, REQUEST:http://127.0.0.1:15651/page,EOFANSWER"));
    // an error status is no answer
    assertTrue(api("API_HTTPPost&url=http://127.0.0.1:15651/fail&data=a=1").startsWith("ERROR"));
    api("API_HTTPReqAsync&url=http://127.0.0.1:15651/fail");
    assertEquals("ANSWER,RESULT:ERROR: no answers, REQUEST:http://127.0.0.1:15651/fail,EOFANSWER", notification("ANSWER,"));
  }

  @Test
  void savedFileLoadsBackInsideItsFolder() throws Exception {
    assertTrue(phone.api("API_SaveFile", "filename", "notes.txt", "content", "first").contains("succeed"));
    assertEquals("first", phone.api("API_LoadFile", "filename", "notes.txt"));
    assertTrue(api("API_SaveFile&filename=../x&content=out").startsWith("ERROR"));
    assertFalse(Files.exists(dir.resolve("phone/x")));
    assertEquals("ERROR: invalid file name: ../x", api("API_LoadFile&filename=../x"));
    assertEquals("ERROR: file not found: none.txt", phone.api("API_LoadFile", "filename", "none.txt"));
    assertEquals("ERROR: invalid file name: ../x.wpd", api("extcmd_loaddata&extcmd_loaddata=../x"));
  }

  @Test
  void recordingsUploadByFtpAndHttpAndDownload() throws Exception {
    Path rec = Files.writeString(dir.resolve("rec1.txt"), "recorded call");
    assertTrue(api("API_RecFiles_UploadEx&filelist=" + rec + "&ftp=" + FTP + "FILENAME").contains("succeed"));
    assertEquals("VREC,-1,3,2," + FTP.replace(",", "%2C") + "rec1.txt;type=i,uploaded 13 bytes,USER", notification("VREC,"));
    assertEquals("recorded call", phone.api("API_LoadFileRemoteSync", "filename", "rec1.txt"));
    phone.api("API_LoadFileRemote", "filename", "missing.txt");
    assertTrue(notification("DOWNLOAD,").matches("DOWNLOAD,ERROR,.*missing\\.txt,ERROR: download failed"));

    // over HTTP (voicerechttp_addr): a 500 keeps the file for a later upload, which then goes through
    Path rec2 = Files.writeString(dir.resolve("rec2.wav"), "recorded call 2");
    api("API_RecFiles_UploadEx&filelist=" + rec2);
    assertEquals("VREC,-1,4,3,http://127.0.0.1:15651/up/rec2.wav,server response code 500,AUTO", notification("VREC,"));
    uploadStatus = 200;
    received.clear();
    assertTrue(phone.api("API_RecFiles_Upload").contains("succeed"));
    assertEquals("VREC,-1,3,3,http://127.0.0.1:15651/up/rec2.wav,uploaded 15 bytes,AUTO", notification("VREC,"));
    String req = received.get(0);
    assertTrue(req.startsWith("POST /up/rec2.wav") && req.contains("X-type=[fileupload]") && req.contains("X-filename=[rec2.wav]")
        && req.contains("multipart/form-data; boundary="), req);
    assertTrue(req.contains("name=\"file\"; filename=\"rec2.wav\"\r\nContent-Type: audio/x-wav\r\nContent-Transfer-Encoding: binary\r\n\r\nrecorded call 2\r\n"), req);

    // nothing to send is a failure, and the file stays listed until the list is cleared
    Path empty = Files.createFile(dir.resolve("rec3.wav"));
    api("API_RecFiles_UploadEx&filelist=" + empty);
    assertEquals("VREC,-1,4,3,http://127.0.0.1:15651/up/rec3.wav,no upload data,AUTO", notification("VREC,"));
    assertTrue(phone.api("API_RecFiles_Clear").contains("succeed"));
    assertFalse(Files.exists(empty));
    assertTrue(Files.exists(rec2));
  }

  /** A phone in this process, its upload list in view: retries on, recordings deleted once uploaded (mode 2). */
  static QuariVia localPhone() throws Exception {
    QuariVia[] q = new QuariVia[1];
    javax.swing.SwingUtilities.invokeAndWait(() -> q[0] = new QuariVia());
    q[0].common = new NetUtil();
    q[0].common.attach(q[0]);
    q[0].common.pendingUploadMode = q[0].common.uploadRetryMode = 1;
    q[0].common.uploadMode = 2;
    return q[0];
  }

  /** The local phone's first notification that contains the text, within 15 s; "" when none came. */
  static String notification(QuariVia q, String text) {
    for (long until = System.currentTimeMillis() + 15000; System.currentTimeMillis() < until; )
      for (String line : q.common.takeNotifications(1000).split("\r\n"))
        if (line.contains(text))
          return line;
    return "";
  }

  /** An FTP server on 15653 for one session: any login, and a STOR's data connection is reset before its 150. */
  static ServerSocket ftpResettingData() throws IOException {
    ServerSocket ctl = new ServerSocket(15653, 5, InetAddress.getLoopbackAddress()), data = new ServerSocket(15654, 5, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (data; Socket c = ctl.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
        OutputStream out = c.getOutputStream();
        out.write("220 ready\r\n".getBytes());
        for (String l; (l = in.readLine()) != null; ) {
          if (l.startsWith("STOR")) {
            Socket d = data.accept();
            d.setSoLinger(true, 0);
            d.close();
          }
          out.write(((l.startsWith("EPSV") ? "500 no" : l.startsWith("PASV") ? "227 Entering Passive Mode (127,0,0,1,61,38)"
              : l.startsWith("STOR") ? "150 ok" : "230 ok") + "\r\n").getBytes());
        }
      } catch (IOException e) {
      }
    }).start();
    return ctl;
  }

  @Test
  void uploadsThatFailAtTheirEndAreFailuresAndKeepTheirFile() throws Exception {
    QuariVia q = localPhone();
    q.common.httpUploadUrl = "http://127.0.0.1:15651/drop/FILENAME";
    Path a = Files.writeString(dir.resolve("late1.wav"), "recorded"), b = Files.writeString(dir.resolve("late2.wav"), "recorded");
    assertTrue(q.API_RecFiles_UploadEx(a.toString(), ""));
    String n = notification(q, "VREC,");
    assertTrue(n.startsWith("VREC,-1,4,3,http://127.0.0.1:15651/drop/late1.wav,upload error"), n);
    q.common.httpUploadUrl = "";
    q.common.recordUploadUrl = "ftp://127.0.0.1:15653/FILENAME";
    try (ServerSocket ftp = ftpResettingData()) {
      assertTrue(q.API_RecFiles_UploadEx(b.toString(), ""));
      n = notification(q, "VREC,");
      assertTrue(n.startsWith("VREC,-1,4,2,ftp://127.0.0.1:15653/late2.wav;type=i,upload error"), n);
    }
    assertEquals("late1.wav," + a + ",late2.wav," + b + ",", q.common.pendingUploads);
    assertTrue(Files.exists(a) && Files.exists(b));
  }

  @Test
  void uploadedRecordingsLeaveTheListWithTheCounterInTheirName() throws Exception {
    QuariVia q = localPhone();
    q.common.recordUploadUrl = FTP + "THEFILE";
    Path a = Files.writeString(dir.resolve("my callCOUNTER.txt"), "recorded");
    assertTrue(q.API_RecFiles_UploadEx(a.toString(), ""));
    String n = notification(q, "VREC,");
    assertTrue(n.matches("VREC,-1,3,2,.*/rec/my_call\\d+\\.txt;type=i,uploaded 8 bytes,USER"), n);
    assertEquals("", q.common.pendingUploads);
    q.common.httpUploadUrl = "http://127.0.0.1:15651/ok/FILENAME";
    Path b = Files.writeString(dir.resolve("callCOUNTER.wav"), "recorded");
    assertTrue(q.API_RecFiles_UploadEx(b.toString(), ""));
    n = notification(q, "VREC,");
    assertTrue(n.matches("VREC,-1,3,3,http://127.0.0.1:15651/ok/call\\d+\\.wav,uploaded 8 bytes,AUTO"), n);
    assertEquals("", q.common.pendingUploads);
    // an uploader made with the file names alone goes where recordings go
    new HttpFileUploader(Files.writeString(dir.resolve("plain.wav"), "recorded").toString(), "").run();
    assertEquals("VREC,-1,3,3,http://127.0.0.1:15651/ok/plain.wav,uploaded 8 bytes,AUTO", notification(q, "VREC,"));
  }

  @Test
  void serverContactsPastTheFirstHundredCharactersExist() throws Exception {
    assertTrue(phone.api("API_PushContactlist", "userlist", "user30").contains("succeed"));
    assertTrue(phone.waitFor("API_NumExists", "succeed", 10000), phone.log());
  }

  @Test
  void licenceKeyIsRefused() throws Exception {
    assertTrue(phone.api("API_EnterLicKey", "lickey", "ABCD-1234").startsWith("ERROR"));
    assertEquals("LICENSE,ERROR,ERROR: license refused", notification("LICENSE,"));
    assertTrue(phone.api("API_HasLicenseLimit").contains("succeed"));
    assertEquals("License expired on 2023-11", phone.api("API_LcExpired"));
  }

  @Test
  void pushIsNotAvailableWithThisLicence() {
    SipStackFacade stack = new SipStackFacade();
    assertTrue(stack.initStack());
    assertFalse(stack.setPushNotifications(1, "token-1234", "com.example.phone", "http://127.0.0.1:15652/push"));
    assertEquals(0, stack.getPushNotificationState());
    assertEquals(0, stack.getPushNotificationStateEx(true));
  }

  @Test
  void mailReachesTheSinkWithAuthLogin() throws Exception {
    new NetUtil();
    String subject = "test mail " + System.nanoTime();
    assertTrue(new SmtpClient().sendMail(subject, "the body", "to@example.test", "from@example.test", "mailuser", "mailpw", "127.0.0.1", 2525));
    String log = "";
    for (long until = System.currentTimeMillis() + 5000; !log.contains(subject) && System.currentTimeMillis() < until; Thread.sleep(100))
      log = Files.readString(SMTP_LOG);
    String session = log.substring(log.lastIndexOf(">> b'HELO mail."), log.indexOf("Subject:" + subject));
    String b64 = Base64.getEncoder().encodeToString("mailuser".getBytes()), pw = Base64.getEncoder().encodeToString("mailpw".getBytes());
    assertTrue(session.matches("(?s).*>> b'AUTH LOGIN'.*>> b'" + b64 + "'.*>> b'" + pw + "'.*>> b'MAIL FROM: from@example.test'"
        + ".*>> b'RCPT TO: to@example.test'.*>> b'DATA'.*"), session);
    assertTrue(log.contains("Subject:" + subject + "\nFrom:from@example.test\nTo:to@example.test\nContent-Type: text/plain\nX-Peer:"), log);
    // no subject and no body: nothing is sent
    assertFalse(new SmtpClient().sendMail("", "", "to@example.test", "", "", "", "127.0.0.1", 2525));
  }
}
