import quarivia.SipStackFacade;

/**
 * The phone used as a library, without its window: starts the stack, registers, calls the number
 * given on the command line, waits, hangs up and stops.
 *
 *   java -cp target/quarivia-1.0-SNAPSHOT.jar examples/FacadeExample.java number [server username password [signalingport]]
 */
public class FacadeExample {
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: FacadeExample number [server username password [signalingport]]");
      System.exit(2);
    }
    String server = args.length > 1 ? args[1] : "127.0.0.1";
    String username = args.length > 2 ? args[2] : "api1";
    String password = args.length > 3 ? args[3] : "secret";

    SipStackFacade sip = new SipStackFacade();
    sip.initStack();
    if (args.length > 4)
      sip.setParameter("signalingport", args[4]);
    sip.initAndStart();
    sip.register(username, password, server, false);
    // Waits up to 100 × 100 ms, about ten seconds, for the registration; the call below is placed
    // whether or not it succeeded.
    for (int i = 0; i < 100 && !sip.isRegistered(); i++)
      Thread.sleep(100);
    System.out.println("registered: " + sip.isRegistered() + " (" + sip.getStatusText(-1) + ")");

    System.out.println("call " + args[0] + ": " + sip.call(-1, args[0]));
    // Ten polls 500 ms apart give the call about five seconds before the hangup; empty poll
    // results are not printed.
    for (int i = 0; i < 10; i++) {
      Thread.sleep(500);
      String events = sip.poll();
      if (events.length() > 0)
        System.out.println(events);
    }
    System.out.println("hangup: " + sip.hangup());
    sip.stop(false);
    System.exit(0);
  }
}
