/*
 * Stand-in for the vendor's licence server and push gateway, which cannot be had: a small HTTP server on
 * loopback. The licence service (/license) refuses every key; the push gateway (/push) answers that the
 * device is not registered. Each request is printed. Start: java -cp <jar> servicestub.VendorServices [port]
 */
package servicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class VendorServices {
  private VendorServices() {}

  public static HttpServer start(int port) throws IOException {
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    s.createContext("/license", x -> answer(x, 403, "ERROR: license refused"));
    s.createContext("/push", x -> answer(x, 200, "unregistered"));
    s.start();
    return s;
  }

  public static void main(String[] args) throws IOException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 15652);
  }

  private static void answer(HttpExchange x, int code, String text) throws IOException {
    System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code + " " + text);
    x.getRequestBody().readAllBytes();
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    x.sendResponseHeaders(code, b.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(b);
    }
  }
}
