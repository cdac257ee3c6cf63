/*
 * Resolves one host name on its own thread through Session.resolveHost and keeps
 * Session.activeDnsThreads raised while the lookup runs. The counter updates lock DnsThread.class,
 * so DNS threads change it one at a time, and a failed lookup is reported while the counter is
 * still lowered.
 */
package quarivia;

public class DnsThread extends Thread {
      Session phone = null;
      String hostName = "";

      public DnsThread(Session p, String hostName) {
            this.setName("DNS");
            this.phone = p;
            this.hostName = hostName;
      }

      @Override
      public void run() {
            try {
                  this.phone.registerThread("DNS");
                  synchronized (DnsThread.class) {
                        this.phone.activeDnsThreads++;
                  }

                  try {
                        this.phone.resolveHost(this.hostName, false, true);
                  }catch (Throwable ex){
                        this.phone.reportError(2,"DNSThread",ex);
                  }

                  synchronized (DnsThread.class) {
                        this.phone.activeDnsThreads--;
                  }
            } catch (Throwable throwable) {
                  Session.logFatal("FATALCATCH: g4v43wrfcw");
            }
      }
}
