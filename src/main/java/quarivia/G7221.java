/*
 * Loads a native codec library into the JVM and exposes its entry points as static native methods
 * for global setup, per-id codec setup, encode, decode and teardown. init runs the load once per
 * process through LoadLib. LoadLib tries the system library path, several local file paths and a
 * web download into a cache directory, in an order that depends on whether nativeLibUrl is
 * configured. The static ginitok records the outcome and is shared by every instance. The native
 * methods are usable only after init has returned true, and destroy resets the state so that a
 * later init starts over. All logging, path lookup, file checks and download settings go through
 * the Session passed to the constructor.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class G7221
{
  /**
   * Source of logging, paths, file checks and download settings; init and the loaders dereference
   * it, so it must be non-null for them.
   */
  Session common = null;
  /**
   * Process-wide load state: 0 means not yet tried or destroyed, 1 means loaded and initialised,
   * and 3, 4 and 5 are failure codes set by init. Any value of 2 or more makes init return false
   * at once.
   */
  public static int ginitok = 0;
  /**
   * Set at the start of every LoadLib call.
   */
  static long lastloadtrytick = 0;

  /**
   * The native methods resolve only after LoadLib has loaded the library; calling one earlier
   * throws UnsatisfiedLinkError.
   */
  native static public int GInit(int loglevel);

  native static public int GDestroy();

  native static public int GetVersion();

  native static public int G7221Init(int id, int mode, int bitrate, int samplerate);

  native static public int G7221Destroy(int id);

  native static public int G7221Encode(int id, byte[] pcm16, int pcmlen, byte[] encstream);

  native static public int G7221Decode(int id, byte[] encstream, int byteslen, byte[] pcm16);

  public G7221(Session common)
  {
    this.common = common;
  }

  /**
   * Returns silently without a session. Levels 0 and 1 always pass, and higher levels pass only up
   * to common.logLevel. The tag is appended unless the level is below 2 and logLevel is at most 5:
   * level 1 with logLevel 4 logs untagged, while level 3 with logLevel 6 logs with " [G7221]".
   */
  private void logMessage(int loglevel, String message)
  {
    if (common == null)
    {
      return;
    }
    if (loglevel <= 1 || loglevel <= common.logLevel)
    {
      if (loglevel < 2 && common.logLevel <= 5)
      {
        common.log(loglevel, message);
      }
      else
      {
        common.log(loglevel, message + " [G7221]");
      }
    }
  }

  synchronized public boolean init()
  {
    int retint;

    try
    {
      // Failure is sticky: once a failure code is stored, later calls return false without
      // retrying the load.
      if (ginitok >= 2)return false;// failed
      if (ginitok < 1)
      {
        // Only Windows is accepted; every other platform stores 3.
        if (!Session.isWindows())
        {
          ginitok = 3;
          common.log(2, "ERROR,G7221 init failed because not supported on this platform");
          return false;
        }
        retint = LoadLib();
        if (retint < 1)
        {
          ginitok = 4;
          common.log(2, "ERROR,G7221 load failed a " + Session.intToString(retint));
          return false;
        }
        // GInit needs the library loaded by LoadLib, so the order load, GInit, GetVersion matters;
        // a negative result stores 5.
        retint = GInit(common.logLevel);
        if (retint < 0)
        {
          ginitok = 5;
          common.log(2, "ERROR,G7221 init failed b");
          return false;
        }
        retint = GetVersion();
        {
          common.log(3, "EVENT,G7221 init ok v." + Session.intToString(retint));
        }
        // Reached only after the load and GInit have succeeded; the GetVersion value is only
        // logged.
        ginitok = 1;
      }
      if (ginitok != 1)return false;
      return true;
    }
    catch (Throwable E)
    {
      common.logException(3, "G7221", E);
    }
    return false;
  }

  synchronized public boolean destroy()
  {
    try
    {
      // Acts only in the loaded state. ginitok is reset before GDestroy runs, so a later init
      // starts over even if GDestroy reports failure. Only a positive GDestroy result gives true,
      // and exceptions give false.
      if (ginitok != 1)return false;
      ginitok = 0;
      int retint = GDestroy();
      if (retint <= 0)return false;
      return true;
    }
    catch (Throwable E)
    {
    }
    return false;
  }

  static boolean IsUsable()
  {
    if (ginitok == 1)return true;
    return false;
  }

  /**
   * System.loadLibrary searches java.library.path using the platform's name mapping; a failure is
   * logged only when logLevel is above 3.
   */
  boolean loadLibFromLocal(String libname)
  {
    try
    {
      System.loadLibrary(libname);
      return true;
    }
    catch (Throwable e)
    {
      if (common.logLevel > 3)
      {
        common.logThrowable(3, "loadlib g7221 from local m", e);
      }
    }
    return false;
  }

  /**
   * Tries candidate files in order: code base path, its native subfolder, the exec path, user.dir,
   * and finally the bare file name. Every System.load failure is swallowed so that the next
   * candidate gets tried.
   */
  boolean loadLibFromLocalPath(String libname)
  {
    try
    {
      String locsrc = common.getCodeBasePath();
      if (locsrc.length() > 1)
      {
        if (locsrc.indexOf("file:") == 0)
        {
          locsrc = locsrc.substring(6);
          int ppp = 0;
          while (ppp < 6)
          {
            if (locsrc.length() > 0 && (locsrc.charAt(0) == '/' || locsrc.charAt(0) == '\\'))
            {
              locsrc = locsrc.substring(1);
              ppp++;
            }
            else
            {
              break;
            }
          }
        }
        else
        {
          // An http code base gives no local directory. On Windows, a path without a drive colon
          // at index 1 is dropped too.
          if (locsrc.indexOf("http") == 0)
          {
            locsrc = "";
          }
          else
          {
            if (locsrc.charAt(1) != ':' && Session.isWindows())
            {
              locsrc = "";
            }
          }
        }
      }
      else
      {
        locsrc = "";
      }
      if (locsrc.length() > 0)
      {
        // The library name is appended directly, so locsrc serves as a directory prefix exactly as
        // given after the slash conversion.
        locsrc = common.replaceString(locsrc, "/", common.fileSeparator, true);
        if (common.verboseLevel >= 5)
        {
          logMessage(5, "EVENT,checking exact file path " + locsrc);
        }
        String locfilesrc0 = locsrc + libname + "." + common.getNativeLibExtension();
        {
          if (common.fileExists(locfilesrc0, 50000))
          {
            try
            {
              System.load(locfilesrc0);
              if (common.verboseLevel >= 5)
              {
                logMessage(5, "EVENT,G7221 loaded from file b5 " + libname);
              }
              return true;
            }
            catch (Throwable e)
            {
            }
          }
        }
        String locfilesrc = locsrc + "native" + common.fileSeparator + libname + "." + common.getNativeLibExtension();
        {
          if (common.fileExists(locfilesrc, 50000))
          {
            try
            {
              System.load(locfilesrc);
              if (common.verboseLevel >= 5)
              {
                logMessage(5, "EVENT,G7221 loaded from file b6 " + libname);
              }
              return true;
            }
            catch (Throwable e)
            {
            }
          }
        }
      }
      {
        String myexecpath = common.getExecPath();
        if (myexecpath.length() > 0)
        {
          // The separator is added before the file name is appended, so a path such as "C:\app"
          // still forms "C:\app\g7221.<ext>".
          myexecpath = common.ensureTrailingSeparator(myexecpath);
          String locfilesrc0 = myexecpath + libname + "." + common.getNativeLibExtension();
          if (myexecpath.length() > 0)
          {
            if (common.fileExists(locfilesrc0, 50000))
            {
              if (common.verboseLevel >= 6)
              {
                logMessage(6, "EVENT,checking exact file path bb " + locfilesrc0);
              }
              try
              {
                System.load(locfilesrc0);
                if (common.verboseLevel >= 5)
                {
                  logMessage(5, "EVENT,G7221 loaded from file b7b " + locfilesrc0);
                }
                return true;
              }
              catch (Throwable e)
              {
              }
            }
          }
        }
      }
      {
        // user.dir is the JVM's working directory.
        String m_sdirlib = Session.getSystemProperty("user.dir");
        if (m_sdirlib.length() > 0)
        {
          m_sdirlib = common.ensureTrailingSeparator(m_sdirlib);
          String locfilesrc0 = m_sdirlib + libname + "." + common.getNativeLibExtension();
          if (m_sdirlib.length() > 0)
          {
            if (common.fileExists(locfilesrc0, 50000))
            {
              if (common.verboseLevel >= 6)
              {
                logMessage(6, "EVENT,checking exact file path b " + locfilesrc0);
              }
              try
              {
                System.load(locfilesrc0);
                if (common.verboseLevel >= 5)
                {
                  logMessage(5, "EVENT,G7221 loaded from file b7 " + locfilesrc0);
                }
                return true;
              }
              catch (Throwable e)
              {
              }
            }
          }
        }
      }
      if (common.verboseLevel >= 6)
      {
        logMessage(6, "EVENT,checking exact system file path b");
      }
      try
      {
        // Last candidate; if it fails, control falls through to return false.
        System.load(libname + "." + common.getNativeLibExtension());
        if (common.verboseLevel >= 5)
        {
          logMessage(5, "EVENT,G7221 loaded from file b8 " + libname);
        }
        return true;
      }
      catch (Throwable e)
      {
      }
    }
    catch (Throwable e)
    {
      if (common.logLevel > 3)
      {
        common.logThrowable(3, "loadlib g7221 from local exact path m", e);
      }
    }
    return false;
  }

  /**
   * Returns a positive code naming the source that worked: 11 web, 10 system after the web failed,
   * 14 system, 13 local path, 12 web after both local attempts failed. It returns -1 or -2 when
   * every source failed and -6 on an exception. loadpos marks the step reached, for the exception
   * log.
   */
  public int LoadLib()
  {
    int loadpos = 0;
    int retypcode0 = 0;
    try
    {
      loadpos = 1;
      lastloadtrytick = Session.getTickCount();
      loadpos = 3;
      String libname = "g7221";
      // The name depends on JVM bitness: "g7221" on 32-bit and "g7221x64" otherwise; the extension
      // is added later.
      if (!Session.is32Bit())
      {
        libname = "g7221x64";
      }
      // With a configured URL the web is tried first and only the system path serves as fallback;
      // the local file-path search is not used on this branch.
      if (common.isNotEmpty(common.nativeLibUrl))
      {
        loadpos = 4;
        if (common.verboseLevel >= 5)
        {
          logMessage(5, "EVENT,G7221 load from web " + common.nativeLibUrl);
        }
        if (!downloadLib(libname))
        {
          if (common.verboseLevel >= 5)
          {
            logMessage(5, "EVENT,G7221 load from web failed. load from local...");
          }
          if (!loadLibFromLocal(libname))
          {
            if (common.verboseLevel >= 5)
            {
              logMessage(5, "EVENT,G7221 load from local failed");
            }
            retypcode0 = -1; // all failed
          }
          else
          {
            retypcode0 = 10; // web address assigned file format  failed, loaded from local            
          }
        }
        else
        {
          retypcode0 = 11; // loaded from web address assigned file format
        }
      }
      else
      {
        // Without a URL the order is the system path, then the local file paths, then the web.
        loadpos = 5;
        // try to load from system native path 1st!!
        if (common.verboseLevel >= 5)
        {
          logMessage(5, "EVENT,G7221 load from system " + libname);
        }
        if (!loadLibFromLocal(libname))
        {
          if (common.verboseLevel >= 5)
          {
            logMessage(5, "EVENT,G7221 load from system failed. load from local path...");
          }
          if (!loadLibFromLocalPath(libname))
          {
            if (common.verboseLevel >= 5)
            {
              logMessage(5, "EVENT,G7221 load from local failed. load from web...");
            }
            if (!downloadLib(libname))
            {
              if (common.verboseLevel >= 5)
              {
                logMessage(5, "EVENT,G7221 load from web failed");
              }
              retypcode0 = -2; // all failed
            }
            else
            {
              retypcode0 = 12;
              if (common.verboseLevel >= 5)
              {
                logMessage(5, "EVENT,G7221 load from web finished");
              }
            }
          }
          else
          {
            retypcode0 = 13;
            if (common.verboseLevel >= 5)
            {
              logMessage(5, "EVENT,G7221 load from localpath finished");
            }
          }
        }
        else
        {
          retypcode0 = 14;
          if (common.verboseLevel >= 5)
          {
            logMessage(5, "EVENT,G7221 load from system finished");
          }
        }
      }
      loadpos = 6;
      if (retypcode0 > 0)
      {
        return retypcode0;
      }
      if (retypcode0 >= 0)
      {
        retypcode0 = -5; // unknown reason
      }
    }
    catch (Throwable E)
    {
      common.logException(3, "G7221.loadlib " + Session.intToString(loadpos), E);
      retypcode0 = -6;
    }
    return retypcode0;
  }

  /**
   * Returns true only after a System.load succeeds, either from a cached copy or from a freshly
   * downloaded file. Errors anywhere are caught and give false.
   */
  private boolean downloadLib(String libname)
  {
    int e1pos = 0;
    String compilerlibfilesrc = "";
    String fromurl = "";
    try
    {
      if (common.verboseLevel >= 5)
      {
        logMessage(5, "EVENT,G7221 load from web starting...");
      }
      e1pos = 1;
      // From here on libname includes the extension, which is both the cache file name and the
      // last URL segment.
      libname = libname + "." + common.getNativeLibExtension();
      {
        // load from download cache
        compilerlibfilesrc = common.libCacheDir;
        // An empty libCacheDir falls back to the user directory.
        if (compilerlibfilesrc.length() < 1)
        {
          compilerlibfilesrc = common.userDir;
        }
        compilerlibfilesrc = common.ensureTrailingSeparator(compilerlibfilesrc);
        if (common.verboseLevel >= 5)
        {
          logMessage(5, "EVENT,G7221 load from web checking file cache1 " + compilerlibfilesrc + libname);
        }
        // A cached file counts only if it exists and isFileInvalid reports false. A load failure
        // is logged and the code moves on to downloading.
        if (common.fileExists(compilerlibfilesrc + libname, 50000) && !common.isFileInvalid(compilerlibfilesrc + libname))
        {
          try
          {
            logMessage(5, "EVENT,G7221 load from web load from file cache1 " + compilerlibfilesrc + libname);
            System.load(compilerlibfilesrc + libname);
            logMessage(5, "EVENT,G7221 loaded1 from " + compilerlibfilesrc + libname);
            return true;
          }
          catch (Throwable e0)
          {
            common.logThrowable(3, "loadlib0 from " + compilerlibfilesrc + libname, e0);
          }
        }
      }
      {
        if (common.verboseLevel >= 5)
        {
          logMessage(5, "EVENT,G7221 load from web checking file cache2 " + compilerlibfilesrc + libname);
        }
        if (common.fileExists(compilerlibfilesrc + libname, 50000) && !common.isFileInvalid(compilerlibfilesrc + libname))
        {
          try
          {
            if (common.verboseLevel >= 5)
            {
              logMessage(5, "EVENT,G7221 load from web load file cache3 " + compilerlibfilesrc + libname);
            }
            System.load(compilerlibfilesrc + libname);
            if (common.verboseLevel >= 5)
            {
              logMessage(5, "EVENT,G7221 loaded3 from " + compilerlibfilesrc + libname);
            }
            return true;
          }
          catch (Throwable e)
          {
            common.logThrowable(3, "loadlib2 from " + compilerlibfilesrc + libname, e);
          }
        }
      }
      {
        // download from the web into the cache directory, then load it from there
        e1pos = 2;
        if (common.verboseLevel >= 5)
        {
          logMessage(5, "EVENT,G7221 load from web 3");
        }
        e1pos = 510;
        fromurl = common.getCodeBasePath();
        if (common.verboseLevel >= 5)
        {
          logMessage(5, "EVENT,G7221 load from web4  " + fromurl + " ("+libname+")");
        }
        // The code base cannot be used as a download source when it is shorter than 3 characters,
        // a file URL, or a drive path; the server URL is used instead. For example, "C:\app" has
        // ':' at index 1, so fromurl becomes serverUrl + "/".
        if ((fromurl.length() < 3) || fromurl.indexOf("file") == 0 || fromurl.charAt(1) == ':')
        {
          fromurl = common.serverUrl + "/";
        }
        // Ensures a separator before the file name; a backslash is used only when the base
        // contains backslashes and no forward slash.
        if (fromurl.length() > 0 && (fromurl.charAt(fromurl.length() - 1) != '/'))
        {
          if (fromurl.indexOf('/') < 0 && fromurl.indexOf('\\') > 0)
          {
            fromurl = fromurl + "\\";
          }
          else
          {
            fromurl = fromurl + "/";
          }
        }
        fromurl = fromurl + libname;
        e1pos = 511;
        // HTTPS setup runs before the URL connection is created.
        if (fromurl.indexOf("https") == 0 || fromurl.indexOf("HTTPS") == 0)
        {
          common.initHttps();
        }
        java.net.URL libUrl = common.createUrl(fromurl);
        InputStream is = null;
        if (libUrl != null)
        {
          java.net.URLConnection conn = common.openLibraryDownload(libUrl);
          e1pos = 512;
          if (conn != null)
          {
            // The connect timeout is 6 seconds and the read timeout 14 seconds. A failure to open
            // the stream is logged and leaves is null, which triggers the fallback below.
            conn.setAllowUserInteraction(false);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(14000);
            e1pos = 513;
            if (common.verboseLevel >= 5)
            {
              logMessage(5, "EVENT,G7221 load from web5 " + fromurl);
            }
            try
            {
              e1pos = 514;
              is = conn.getInputStream();
            }
            catch (Throwable e)
            {
              common.logThrowable(3, "loadlib g7221 from d " + fromurl, e);
            }
          }
        }
        e1pos = 515;
        if (is == null)
        {
          // The fallback to the server URL runs only when downloadFallback is positive and the
          // first URL was not already on that server. Errors here propagate to the outer catch.
          if (common.downloadFallback > 0)
          {
            if (!fromurl.contains(common.serverUrl))
            {
              if (common.verboseLevel >= 5)
              {
                logMessage(5, "EVENT,G7221 load from web61");
              }
              e1pos = 516;
              fromurl = common.serverUrl;
              fromurl = fromurl + "/" + libname;
              if (fromurl.indexOf("https") == 0 || fromurl.indexOf("HTTPS") == 0)
              {
                common.initHttps();
              }
              java.net.URL fallbackUrl = new java.net.URL(fromurl);
              e1pos = 517;

              java.net.URLConnection conn = common.openLibraryDownload(fallbackUrl);
              {
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(14000);
                e1pos = 518;
                is = conn.getInputStream();
              }
            }
          }
        }
        e1pos = 519;
        if (is == null)
        {
          if (common.verboseLevel >= 3)
          {
            logMessage(3, "WARNING,cannot download " + fromurl);
          }
          return false;
        }
        {
          if (common.verboseLevel >= 5)
          {
            logMessage(5, "EVENT,G7221 download from " + fromurl);
          }
          e1pos = 520;

          // The buffered stream wraps the connection stream, so closing dis in the
          // try-with-resources below also closes is.
          DataInputStream dis = new DataInputStream(new BufferedInputStream(is));

          {
            if (common.verboseLevel >= 5)
            {
              logMessage(5, "EVENT,G7221 load from web62");
            }
            e1pos = 3;
            File f = new File(compilerlibfilesrc + libname);
            e1pos = 4;
            // Both streams close on every path. On any error the partial file is deleted before
            // rethrowing, so a truncated library is not left to be found in the cache on a later
            // call.
            try (dis; OutputStream out = new FileOutputStream(f))
            {
              e1pos = 5;
              byte buf[] = new byte[1024];
              int len;
              // The copy continues until read returns -1 at the end of the stream.
              while ((len = dis.read(buf)) > 0)
              {
                out.write(buf, 0, len);
              }
            }
            catch (Throwable ie)
            {
              f.delete();
              throw ie;
            }
            try
            {
              e1pos = 7;
              if (common.verboseLevel >= 5)
              {
                logMessage(5, "EVENT,G7221 load from web9 " + compilerlibfilesrc + libname);
              }
              // Loads the just-written file. On failure the file stays in the cache, the error is
              // logged and false is returned.
              System.load(compilerlibfilesrc + libname);
              if (common.verboseLevel >= 5)
              {
                logMessage(5, "EVENT,G7221 loaded6 from " + compilerlibfilesrc + libname);
              }
              return true;
            }
            catch (Throwable ie)
            {
              common.logThrowable(3, "loadlib6 g7221 from " + compilerlibfilesrc + libname, ie);
            }
            if (common.verboseLevel >= 5)
            {
              logMessage(5, "EVENT,G7221 load from web ready");
            }
            e1pos = 77;
          }
        }
      }
      return false;
    }
    catch (Throwable e)
    {
      // The outer catch logs e1pos, which identifies the last step reached, together with the
      // cache directory and URL, but only when logLevel is above 3.
      if (common.logLevel > 3)
      {
        common.logError(3, "loadlib g7221 from e " + compilerlibfilesrc + " ("+Session.intToString(e1pos)+") " + fromurl, e);
      }
    }
    return false;
  }
}
