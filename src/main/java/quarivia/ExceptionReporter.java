/*
 * Reports exceptions that reach a thread's top, or the AWT event-dispatch thread, as one line
 * "gexcept <message> <stack trace>". The line goes to Session.printLog and then
 * Session.reportError. installExceptionHandler registers the class as the default uncaught handler
 * and names it in the event-thread handler property.
 */
package quarivia;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

  public void uncaughtException(Thread t, Throwable tt) {
    reportError(tt);
  }

  /** Called for the exceptions of the event-dispatch thread (sun.awt.exception.handler). */
  public void handle(Throwable t) {
    reportError(t);
  }

  public void reportError(Throwable t) {
    // Every step is wrapped so that reporting can never throw back into the failing thread. A
    // missing message or trace is written as the word null.
    try {
      String report="",errmsg="",trace="";
      try {
        if (t != null) errmsg = t.getMessage();
      } catch (Throwable ts) {
      }
      try {
        if (t != null) trace = Session.getStackTraceString(t);
      } catch (Throwable ts) {
      }
      report = "gexcept";
      if (errmsg == null) errmsg = "null";
      if (trace == null) trace = "null";
      report += " " + errmsg;
      report += " " + trace;

      Session.printLog(report);
      Session.reportError(report);
    } catch(Throwable ignored) {
    }
  }

  public static void installExceptionHandler() {
    try {
      // A value of 0 disables installation. A negative value installs only if a debug, trace,
      // test, verbose or diagnostics flag is set. A positive value always installs.
      if (Session.exceptionHandling==0) {
        return;
      }
      if (Session.exceptionHandling < 0) {
        if (Session.debugEnabled == false && Session.traceEnabled == false &&
            Session.testEnabled == false && Session.verboseEnabled == false &&
            Session.diagnosticsEnabled == false && Session.verboseEnabled == false) {
          return;
        }
      }
      Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter());
      Session.setSystemProperty("sun.awt.exception.handler",
                  ExceptionReporter.class.getName());
    } catch (Throwable t) {
    }

  }

}
