package quarivia;

public class ShutdownHookThread
  extends Thread
{
  MainFrame application = null;
  
  /**
   * Registered as a JVM shutdown hook so the application stops cleanly when the process exits.
   */
  public ShutdownHookThread(MainFrame xapplication)
  {
    this.application = xapplication;
  }
  
  @Override
  public void run()
  {
    try
    {
      Session.markThread("ShutDownHook");
      setName("ShutDownHook");
      // Raises modulestatus to at least 8 and never lowers it when a higher value is already set.
      if (this.application.modulestatus < 8) {
        this.application.modulestatus = 8;
      }
      MainFrame.stopfromapi = 2;
      this.application.DoStop(1);
    }
    catch (Throwable localThrowable) {}
  }
}
