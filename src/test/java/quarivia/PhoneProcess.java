package quarivia;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A phone started as the program starts (main with name=value settings), in its own process and
 * user directory, driven through its local API. Needs a display (Xvfb) and the test peers of .ci/run.
 */
class PhoneProcess implements AutoCloseable {
  final Process process;
  final int apiPort;
  final Path home;

  /** Settings are name=value; those that begin with -D are system properties of the phone's JVM. */
  PhoneProcess(Path home, int apiPort, String... settings) throws Exception {
    // Each phone needs its own home: it holds the phone's user directory and its out.txt.
    this.home = Files.createDirectories(home);
    this.apiPort = apiPort;
    // The phone runs on the same JDK and classpath as the tests, with user.home pointing at its
    // own directory.
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Duser.home=" + home, "-cp", System.getProperty("java.class.path")));
    // JVM options must come before the main class. Every other setting becomes a program argument
    // after it.
    for (String s : settings)
      if (s.startsWith("-D"))
        cmd.add(s);
    // loglevel=5 makes the phone log the lines the tests search for.
    cmd.addAll(List.of("quarivia.QuariVia", "wpapilistenport=" + apiPort, "loglevel=5"));
    for (String s : settings)
      if (!s.startsWith("-D"))
        cmd.add(s);
    // stdout and stderr both go to out.txt, which log() reads.
    process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
    // The phone has 15 s to start. status() gives -1 while nothing listens yet, so refused
    // connections just keep the loop going.
    for (long until = System.currentTimeMillis() + 15000; System.currentTimeMillis() < until; Thread.sleep(100))
      if (status("API_GetVersion") == 200)
        return;
    throw new IOException("phone did not start: " + Files.readString(home.resolve("out.txt")));
  }

  /** A phone registered at the test registrar as user (password "secret") on its own SIP port. */
  static PhoneProcess registered(Path dir, String user, int api, int sip, String... more) throws Exception {
    List<String> s = new ArrayList<>(List.of("serveraddress=127.0.0.1", "username=" + user, "password=secret", "signalingport=" + sip));
    s.addAll(List.of(more));
    PhoneProcess p = new PhoneProcess(dir.resolve(user), api, s.toArray(new String[0]));
    if (!p.waitFor("API_IsRegistered", "succeed", 10000))
      throw new IOException("not registered: " + p.log());
    return p;
  }

  /** The local API's answer to a function with name, value parameter pairs. */
  String api(String function, String... params) throws IOException {
    HttpURLConnection c = open(function, params);
    // Any status other than 200 gives "", so the callers' contains and startsWith checks fail
    // instead of throwing.
    return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim() : "";
  }

  int status(String function, String... params) {
    try {
      return open(function, params).getResponseCode();
    } catch (IOException e) {
      return -1;
    }
  }

  HttpURLConnection open(String function, String... params) throws IOException {
    StringBuilder q = new StringBuilder("http://127.0.0.1:" + apiPort + "/?function=" + function);
    // Parameters come as name, value pairs, and a trailing name without a value is dropped. Only
    // the values are URL-encoded.
    for (int i = 0; i + 1 < params.length; i += 2)
      q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
    HttpURLConnection c = (HttpURLConnection) URI.create(q.toString()).toURL().openConnection();
    // Only reads time out; no connect timeout is set.
    c.setReadTimeout(15000);
    c.setRequestProperty("Connection", "close"); // one request per connection, so nothing is ever sent twice
    return c;
  }

  /** Polls a function until its answer contains the text; false when it did not within ms. */
  boolean waitFor(String function, String text, long ms) throws Exception {
    // api() is called every 200 ms, and an IOException from it ends the wait by propagating.
    for (long until = System.currentTimeMillis() + ms; System.currentTimeMillis() < until; Thread.sleep(200))
      if (api(function).contains(text))
        return true;
    return false;
  }

  String log() throws IOException {
    return Files.readString(home.resolve("out.txt"));
  }

  /** Stops the phone as the system does (its shutdown hook runs). */
  @Override
  public void close() throws Exception {
    process.destroy();
    process.waitFor();
  }

  /** kamailio's location table (the test registrar of .ci/run). */
  static String registrations() throws Exception {
    // This reads only the 5060 registrar; the TLS one has its own socket.
    Process k = new ProcessBuilder("kamcmd", "-s", "unix:/tmp/kamailio-test/ctl.sock", "ul.dump").redirectErrorStream(true).start();
    String out = new String(k.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    k.waitFor();
    return out;
  }

  static boolean exists(String file) {
    return new File(file).exists();
  }
}
