package quarivia;

/**
 * Sleeps in one-second steps until interrupted; the application and session fields are not used
 * here.
 */
public class DaemonThread
  extends Thread
{
  QuariVia application = null;
  Session session = null;
  
  public DaemonThread() {}
  
  @Override
  public void run()
  {
    try
    {
      setName("daemonthread");
      // The loop ends only when an exception, such as an interrupt, breaks out of it.
      for (;;)
      {
        Thread.sleep(1000L);
      }
    }
    catch (Throwable thr)
    {
      try
      {
        if (thr != null) {
          Session.printError("ERROR, daemon thread exception " + thr.getMessage());
        } else {
          Session.printError("ERROR, daemon thread exception");
        }
        thr.printStackTrace();
      }
      catch (Throwable thr2) {}
    }
  }
}
