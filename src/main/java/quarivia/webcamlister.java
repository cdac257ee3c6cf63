/*
 * Thread that loads a native webcam enumeration library once and fills the session's webcamNames
 * list with the device names it reports. run skips all work if webcamFailed is already set.
 * Otherwise, holding webcamLock, it calls initWebcam, which loads the library either from the
 * system path or, through loadNativeLibrary, from a cached or downloaded file. It then calls the
 * native getdevices and splits the returned bytes into one name per line. status reaches 4 only on
 * full success, and anything else sets webcamFailed, so later threads skip the webcam. The thread
 * ends by itself after this single pass.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class webcamlister extends  Thread
{
  Session phone=null;
  /**
   * Progress marker: 1 constructed, 2 running, 3 library loaded, 4 list built, -1 load failed, 5
   * shut down; only 4 counts as success.
   */
  private int status=0;
  public boolean finished=false;


  
  public webcamlister(Session p)
     {
       phone=p;
       status=1;
     }
  /**
   * Native call that writes device names into target and returns the number of bytes used; run
   * treats a negative result as failure and leaves the list unchanged.
   */
  public native static int getdevices(byte[] target);

  
  @Override
  public void run()
 {
  try
  {
  try
  {
  
  try
    {
      status=2;
      phone.setThreadName("webcamlister");
      phone.log(5,"EVENT,webcam thread started");
      if (phone.webcamFailed)
         { phone.log(5,"WARNING,skip webcam because init failed before");}
       else
         {
           // Records when the first initialisation started; after the locked section it is reset
           // to 0 unless it holds 1.
           if (phone.webcamInitTime==0)
               {
                 phone.webcamInitTime=Session.now();
               }
           // The lock keeps library loading and the rebuild of webcamNames from running at the
           // same time as other code holding webcamLock.
           synchronized (phone.webcamLock)
                 {
                   if (this.initWebcam())
                      {
                        status=3;
                        phone.webcamState=2;
                        // found is the number of bytes written into this 4500-byte buffer, so only
                        // scan[0..found) is decoded.
                        byte[] scan=new byte[4500];
                        int found=getdevices(scan);
                        
                        phone.log(5,"EVENT,webcam count found "+Session.intToStr(found));
                        if (found>=0)
                           {
                          // With no devices the list holds the single entry "NoWebcamFound", so a
                          // successful scan never leaves it empty.
                          if (found==0)
                             {
                              if (phone.webcamNames==null)
                                    { phone.webcamNames=new LinkedList<>(); }
                               phone.webcamNames.clear();
                               phone.webcamNames.add("NoWebcamFound");
                             }
                          else
                           {
                            if (phone.webcamNames==null)
                                 { phone.webcamNames=new LinkedList<>(); }
                            phone.webcamNames.clear();
                            // For example, "cam A\r\ncam B\n" yields "cam A" and "cam B". Empty
                            // pieces between '\r' and '\n' are skipped, and a name is added only
                            // when a line break follows it.
                            String scan2=Session.bytesToString(scan,0,found);
                            String item="";
                            // device names are separated by line breaks
                            for (int i=0;i<scan2.length();i++)
                                { if (scan2.charAt(i)=='\r' || scan2.charAt(i)=='\n')
                                         {
                                          if (item.length()>0)
                                             {
                                       item=item.trim();
                                       phone.log(5,"EVENT,webcam name "+item);
                                       phone.webcamNames.add(item);
                                       item="";
                                             }
                                         }
                                         else item+=scan2.charAt(i);
                                 }
                           
                          }
                           }
                        
                        status=4; 
                      }
                  else
                    {
                    status=-1;
                    }
                 }
                  if (phone.webcamInitTime!=0 && phone.webcamInitTime!=1L)
                        {
                         phone.webcamInitTime=0L;
                        }
          }
        }
       catch (Throwable e)
        {
         phone.webcamFailed=true;
         phone.logError(3,"webcam.runinner",e);
         }
       // Any status other than 4, including the exception path, marks the webcam as failed for
       // later runs.
       if (status!=4)
           {
            phone.webcamFailed=true;
           }
         phone.log(5,"EVENT,webcam thread init finished");
      try
       {
        // 1 is Thread.MIN_PRIORITY; a failure to change it is ignored.
        this.setPriority(1);
       }
       catch (Throwable e)
        {         
        }
      phone.log(5,"EVENT,webcam thread autoterminated");
      // shutdown only sets flags; it releases no native resources.
      this.shutdown();
      finished=true;
      while (!finished)
       {
         Session.sleep(1000L);
       }

    }
    catch (Throwable e)
     {
      phone.webcamFailed=true;

      phone.logError(3,"webcam.run",e);
     }
     try
      {
       phone.log(5,"EVENT,webcam thread terminated");
       this.shutdown();
       finished=true;
      }
      catch (Throwable e)
       {
       }
      }
 catch (Throwable e2)
 {
 Session.logFatal("FATALCATCH: h5vg3e4rcwrfq"); 
 }
 }

/**
 * Marks the lister finished with status 5; on the normal path run calls it twice, which is
 * harmless.
 */
public void shutdown()
  {
    try
      {
        phone.log(5,"EVENT,webcam destroy");
        status=5;
        finished=true;

      }
     catch (Throwable e)
       {
        phone.logError(5,"webcam.Destroy",e);
       }
   }

  
 /**
  * Tries sources in order and returns true at the first System.load that succeeds. The order is
  * the numbered copy, a fresh numbered copy of the plain cached file, the plain cached file, and
  * finally a download to the plain file followed by the same copy-then-plain attempts. Any error
  * ends with false.
  */
 boolean loadNativeLibrary(String libname)
 {
  int s=0;
  String f1="";
  try
   {
    phone.log(5,"EVENT,webcam load from web starting...");
    s=1;
    // Two extensions are used: downloadLibExtension names the file on the server, and
    // nativeLibExtension names the local files.
    String libname_os=libname+"."+phone.downloadLibExtension();
    String libname_os2=libname+"."+phone.nativeLibExtension();
    f1=phone.libDir;
    if (f1.length()<1)
        {
           f1=phone.userDir;
        }
    f1=phone.normalizeDir(f1);
    // The copy index cycles from 1 to 8, so after 8 the next name uses 1 again, as in
    // "webcamenum1" plus the native extension.
    phone.libCopyIndex++;
    if (phone.libCopyIndex>8)
       {
         phone.libCopyIndex=1;
       }
    String libname_named1=libname+Session.intToStr(phone.libCopyIndex)+"."+phone.nativeLibExtension();

    phone.log(5,"EVENT,webcam load from web checking file cache1 "+f1+libname_named1);
    // A cached file is used only if it is larger than 50000 bytes and not flagged as bad.
    if (phone.fileIsLarger(f1+libname_named1,50000))
        {
         if (!phone.isBadFile(f1+libname_named1))
            {
             try
               {
                phone.log(5,"EVENT,webcam load from web load from file cache1 "+f1+libname_named1);

                System.load(f1+libname_named1);
                phone.log(5,"EVENT,webcam loaded1 from "+f1+libname_named1);
                return(true);
               }
              catch (Throwable e11)
               {
                phone.logWarning(3,"webcamloadlib0 from "+f1+libname_named1,e11);
               }
            }
        }
    phone.log(5,"EVENT,webcam load from web checking file cache2 "+f1+libname_os2);
    if (phone.fileIsLarger(f1+libname_os2,50000))
        {
         if (!phone.isBadFile(f1+libname_os2))
             {
             phone.log(5,"EVENT,webcam load from web copy file cache2 "+f1+libname_os2);
             if (phone.copyFile(f1+libname_os2,f1+libname_named1))
                 {
                   try
                    {
              phone.log(5,"EVENT,webcam load from web load file cache2 "+f1+libname_os2);

              System.load(f1+libname_named1);
              phone.log(5,"EVENT,webcam loaded2 from "+f1+libname_named1);
              return(true);
                    }
                   catch (Throwable e1)
                   {
                   phone.logWarning(3,"loadlib1 from "+f1+libname_named1,e1);
                   }
                 }
             try
                   {
              phone.log(5,"EVENT,webcam load from web load file cache3 "+f1+libname_os2);
              System.load(f1+libname_os2);
              phone.log(5,"EVENT,webcam loaded3 from "+f1+libname_os2);
              return(true);
                   }
             catch (Throwable e2)
                {
                 phone.logWarning(3,"loadlib2 from "+f1+libname_os2,e2);
                }

             }
        }
    s=2;
    phone.log(5,"EVENT,webcam load from web 3");
    s=510;
    
    String u2=phone.getBaseUrl();
    phone.log(5,"EVENT,webcam load from web4  "+ u2);
    // The page's base URL is replaced by the default server when it is shorter than 3 characters,
    // starts with "file", or has ':' as its second character, as in a drive path like "C:".
    if (u2.length()<3 || u2.indexOf("file")==0 || u2.charAt(1)==':')
         {
          u2=phone.defaultServerUrl+"/";
         }
    if (u2.length()>0 && u2.charAt(u2.length()-1)!='/')
         {
          u2+="/";
         }

    String url=u2+libname_os;
    s=511;
    URLConnection conn= phone.openLibraryDownload(phone.toUrl(url));
                          s=512;
                          // Six seconds to connect and fourteen to read.
                          conn.setConnectTimeout(6000);
                          conn.setReadTimeout(14000);
    s=513;                      
    phone.log(5,"EVENT,webcam load from web5");
    InputStream is=null;
    try
      {
      s=514;
      is=conn.getInputStream();
      }
     catch (Throwable e10)
        {
        phone.logException(3,"loadlib from "+url,e10);
        }
    s=515;
    // A failed first request is retried once against the default server, unless the URL already
    // contains that particular host after its first character; here a failure of getInputStream
    // throws to the outer catch.
    if (is==null && url.indexOf("quarivia-vendor.example")<1)
          {
          phone.log(5,"EVENT,webcam load from web6");
          s=516;
          conn=null;
          URL url2=null;
          is=null;
          u2=phone.defaultServerUrl;
          url=u2+"/"+libname_os;
          url2=phone.toUrl(url);
          s=517;
          conn=phone.openLibraryDownload(url2);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(14000);
          s=518;              
          is=conn.getInputStream();
          }
       s=519;    
      if (is==null)
          {
          phone.log(3,"WARNING,webcam cannot download "+url);
          return(false);
          }
    phone.log(5,"EVENT,webcam download from "+url);
    s=520;
    DataInputStream dis=new DataInputStream(new BufferedInputStream(is));
    phone.log(5,"EVENT,webcam load from web6");
    s=3;
    File fn2=new File(f1+libname_os2);
    s=4;
    // Both streams are closed automatically; on a write error the partial file is deleted and the
    // exception rethrown, ending in false below.
    try (dis; OutputStream out = new FileOutputStream(fn2))
        {
    s=5;
    byte[]  data = new byte[1024];
    int count;
   
    while ((count = dis.read(data)) > 0)
      {
         out.write(data, 0, count);
      }
        }
       catch (Throwable e7)
         {
          fn2.delete();
          throw e7;
         }
          s=7;
        phone.log(5,"EVENT,webcam load from web7 from "+f1+libname_os2+" to "+f1+libname_named1);
        if (phone.copyFile(f1+libname_os2,f1+libname_named1))
            {
             try
                {
              phone.log(5,"EVENT,webcam load from web8");

              System.load(f1+libname_named1);
              phone.log(5,"EVENT,webcam loaded5 from "+f1+libname_named1);
              return(true);
                }
             catch (Throwable e5)
               {
                phone.logException(3,"loadlib5 from "+f1+libname_named1,e5);
                }
            }
        try
              {
              phone.log(5,"EVENT,webcam load from web9");
              System.load(f1+libname_os2);
              phone.log(5,"EVENT,webcam loaded6 from "+f1+libname_os2);
              return(true);
              }
        catch (Throwable e6)
            {
             phone.logException(3,"webcamloadlib6 from "+f1+libname_os2,e6);
             }
      phone.log(5,"EVENT,webcam load from web ready");
      s=77;
    return(false);
    }
   catch (Throwable e)
    {
     // Errors are logged only above log level 3; the result is false either way.
     if (phone.logLevel>3)
      {
       phone.logError(3,"loadlib from "+f1+" ("+Session.intToStr(s)+")",e);
      }
    }
   return(false);
 }

 
 
 /**
  * Returns true only when the library loaded without error within ten seconds and the webcam had
  * not already been marked failed.
  */
 boolean initWebcam()
  {
   int s=0;
   try
    {
     phone.log(5,"EVENT,webcam instance initx");
     s=1;
     if (phone.webcamFailed)
            {
             return(false);
            }
     String libName="webcamenum";
     s=2;
     long ts=Session.now();
     if (phone.webcamWebLoad)
              {
               phone.log(5,"EVENT,webcam load from web "+phone.webcamWebLoad);
               if (!this.loadNativeLibrary(libName))
                       {
                           phone.log(5,"EVENT,webcam  load from web failed");
                           return(false);
                       }
              }
              else
               {
                phone.log(5,"EVENT,webcam load from system "+libName);
                // If the library is not on the system path, loadLibrary throws, and the catch
                // below turns that into false.
                System.loadLibrary(libName);
                phone.log(5,"EVENT,webcam load from system finished");
               }
            // A load that took longer than 10000 ms, for example 12000 ms, counts as failure even
            // though the library is now loaded.
            if (Session.now()-ts>10000)
                {
                 s=3456;
                 phone.log(5,"WARNING,webcam download took too much time to complete "+Session.longToStr(Session.now()-ts));
                 return(false);
                }
         s=3;
         phone.log(5,"EVENT,webcam load ready");
         return(true);
        }
      catch (Throwable e)
        {
         if (phone.logLevel>3)
           {
            phone.logError(3,"webcam Load "+Session.intToStr(s),e);
           }
        }
       return(false);
  }

  }
