/*
 * When run, raises the application's modulestatus to at least 8, sets QuariVia.stopfromapi to 2
 * and calls DoStop(1), ignoring any exception.
 */
package quarivia;

public class ShutdownHookThread
  extends Thread
{
  QuariVia application = null;
  
  public ShutdownHookThread(QuariVia application)
  {
    this.application = application;
  }
  
  @Override
  public void run()
  {
    try
    {
      Session.markThread("ShutDownHook");
      setName("ShutDownHook");
      if (this.application.modulestatus < 8) {
        this.application.modulestatus = 8;
      }
      QuariVia.stopfromapi = 2;
      this.application.DoStop(1);
    }
    catch (Throwable localThrowable) {}
  }
}
