/*
 * Makes one test connection through a SOCKS proxy. Target and proxy host:port come from session
 * settings. It connects with a 10-second timeout, sends one text line, and logs up to 1000 bytes
 * of the reply. Each step is logged at level 5 and any failure at level 3.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

public class ProxyTunnel {

  Socket socket = null;
  InputStream inputStream = null;
  OutputStream outputStream = null;
  Session logger = null;

  public ProxyTunnel(Session session) {
    logger = session;
  }

  public void testProxyConnection() {
    try {
      logger.log(5, "EVENT,proxytest...");
      // the target and the SOCKS proxy (host:port) come from the sockstesttarget and socksproxy settings
      String target = logger.getSetting("sockstesttarget", "203.0.113.50:9200");
      String ip = Session.hostPart(target);
      int port = SipStack.portOf(target, 9200);
      String message = "request_text\r\n";
      String proxyAddr = logger.getSetting("socksproxy", "192.168.154.132:1080");
      InetSocketAddress isa = new InetSocketAddress(Session.hostPart(proxyAddr),
                                                    SipStack.portOf(proxyAddr, 1080));
      logger.log(5, "EVENT,create proxy...");
      Proxy proxy = new Proxy(Proxy.Type.SOCKS, isa);

      logger.log(5, "EVENT,create socket...");
      socket = new Socket(proxy);
      logger.log(5, "EVENT,connect...");
      socket.connect(new InetSocketAddress(ip, port), 10000);
      logger.log(5, "EVENT,get input stream...");
      inputStream = socket.getInputStream();
      logger.log(5, "EVENT,get output stream...");
      outputStream = socket.getOutputStream();
      logger.log(5, "EVENT,write...");
      // The message is plain ASCII, so its character count equals its byte count.
      outputStream.write(message.getBytes(), 0, message.length());
      logger.log(5, "EVENT,read...");

      byte[] temp = new byte[1024];
      // A single read is made; n of -1 (end of stream) or 0 is logged as no answer.
      int n = inputStream.read(temp, 0, 1000);
      if (n > 0) {
        logger.log(5, "EVENT,read " + new String(temp, 0, n));
      } else {
        logger.log(5, "EVENT,no answer");
      }

    }
    catch (Throwable t) {
      logger.logException(3, "ttunnelinit", t);
    }
    // Cleanup sits after the catch so it runs on success and failure alike. Each close swallows
    // its own error so the later closes still run.
    if (inputStream != null) {
      try {
        inputStream.close();
      }
      catch (Throwable t9) {}
    }
    if (outputStream != null) {
      try {
        outputStream.close();
      }
      catch (Throwable t9) {}
    }
    if (socket != null) {
      try {
        socket.close();
      }
      catch (Throwable t9) {}
    }
    // Fields are cleared so the next call starts with no leftover socket or streams.
    socket = null;
    inputStream = null;
    outputStream = null;
  }

}
