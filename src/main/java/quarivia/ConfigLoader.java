package quarivia;

import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Runs the startup configuration steps once and tracks the instance count for the classloader.
 */
public class ConfigLoader {


   quarivia phone = null;
   Session settings = null;


    boolean configLoaded=false;

    boolean initDone = false;

    public ConfigLoader(quarivia phone, Session s) {
       this.phone = phone;
       this.settings = s;

    }


    public void onInit()
    {
     try
     {
      // The guard makes onInit run at most once per loader; later calls return here.
      if (initDone)
       return;
      initDone = true;

     if (settings!=null)
      settings.ready=false;
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn000", e);
     }

     if (phone!=null)
     {
       if (phone.mainthread!=null)
        phone.PutToDebugLog(3,"EVENT, (warn) maint thread is not null on init "+"a");
     }


     // Each step has its own try, so a failure in one is logged and the later steps still run, in
     // this fixed order.
     try
     {
      prepareStartup();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn1", e);
     }

     try
     {
      applyConfiguration();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn2", e);
     }

    try
     {
      loadSettings();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn3", e);
     }

     try
     {
      applyConfiguration2();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn4", e);
     }


    try
     {
      applyServerConfig();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn5", e);
     }


     try
     {
     applySettings2();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn6", e);
     }

     try
     {
     applySettings();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn7", e);
     }


     try
     {
       quarivia.commandline="";

     // ready is set even when earlier steps failed, because their errors were only logged.
     settings.ready=true;

      // configLoaded makes the shared instance count grow by one per loader, however often this
      // block is reached.
      if (!configLoaded)
       {
        configLoaded=true;
        Session.instanceCount++;
        // A second concurrent instance is logged at level 2; a single instance only at level 5.
        if (Session.instanceCount>1)
        {
         if (settings.logLevel>=2)
         settings.log(2, "EVENNT, conncurrent instances in the same classloader: "+Session.instanceInfo(Session.instanceCount));
        }
        else
        {
         if (settings.logLevel>=5)
          settings.log(5, "EVENT, conncurrent instances in the same classloader: "+Session.instanceInfo(Session.instanceCount));
        }
       }

     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn888", e);
     }
   }

    /**
     * Reads the startup configuration from the config files, the command line
     * and the page URL parameters.
    **/
    private void prepareStartup()
    {
    // A modulestatus from 1 to 9 means startup has already begun, so the steps below are not
    // repeated.
    if (phone.modulestatus>=1 && phone.modulestatus<10)
    {
      return;
    }
    phone.modulestatus=1;


     try
     {
       if (settings==null)
       {
        settings=new Session();
        phone.common=settings;
        settings.attach(phone);
        phone.PutToDebugLog(4,"EVENT,common initialized"+"1");
       }
    }
    catch (Throwable e)
    {
     Session.logException("ERROR: err424", e);
    }


    settings.markStage("wmain");

    phone.PutToDebugLog(5,"EVENT,on init");


    try
    {
     if (phone.deflocale==null)
     {
      phone.deflocale=Locale.getDefault();
     }

     if (!Session.localeSet && !Session.quietErrors && !Session.keepLocale)
      Locale.setDefault(Locale.ENGLISH);
    }
    catch (Throwable e)
    {
     settings.logError(5,"phone.setlocaledef",e);
    }

    try
    {
     phone.blinkiglines = new int[6];
     for (int i = 1; i <= 4; i++)
      phone.blinkiglines[i] = 0;
    }
    catch (Throwable e)
    {
     // ignore
    }


    try
    {
     if (phone.commandline.length() > 0)
     {

      //check if we need to reset settings
      //if command line changed
      String old = settings.getString("oldcommandline","");
      // Stored settings are reset only when an earlier command line was recorded and the
      // normalized new one differs, ignoring case. The first run never resets.
      if (old.length()>0 &&
          !old.equalsIgnoreCase(settings.normalize(phone.commandline)))
       {

          settings.resetSettings(true, true, 19);

       }

        settings.putString("oldcommandline", settings.normalize(phone.commandline));



       // The key includes the leading CRLF, so it matches only at a line start. A key on the very
       // first line is missed unless the string begins with CRLF.
       if (phone.commandline.indexOf("\r\nloglevel=") >= 0)
       {
        settings.debugLevel=Session.parseLevel(settings.extract(phone.commandline,
                                          "\r\nloglevel=", "\r\n", false).trim(),
                    settings.debugLevel);
        settings.applyLogLevel();


       }
       if (phone.commandline.indexOf("\r\nhandleexceptions=") >= 0)
       {
        Session.handleExceptions=Session.parseLevel(settings.extract(phone.commandline,
                                          "\r\nhandleexceptions=", "\r\n", false).trim(),
                    Session.handleExceptions);

       }

       // This matches only the exact lower-case line "resetsettings=true" followed by CRLF.
       if (phone.commandline.indexOf("\r\nresetsettings=true\r\n") >= 0)
       {
          settings.resetSettings(true, true, 18);
          if (settings.cachedValues!=null)
           settings.cachedValues.clear();
          if (settings.cachedDefaults!=null)
           settings.cachedDefaults.clear();
        if (settings.overrides != null)
         settings.overrides.clear();
        if (settings.storedValues != null)
         settings.storedValues.clear();

        // After the reset, config file entries are copied back as overrides. Entries with an empty
        // key or value are skipped.
        if (settings.configSettings != null && settings.configSettings.size() > 0)
        {
         phone.PutToDebugLog(5,"EVENT,merge cfg settings"+" c");

         Map.Entry kv = null;
         if (settings.overrides == null)
          settings.overrides = new Hashtable<String, String>();

         String key = null;
         String val = null;
         for (Iterator<?> i = settings.configSettings.entrySet().iterator();i.hasNext(); )
                {
                   kv = (Map.Entry<?, ?>) i.next();
                   key=(String) kv.getKey();
                   val=(String) kv.getValue();
          if (key!=null && key.length()>=1 && val.length()>=1)
                     settings.overrides.put(key, val);
              }
        }
       }
     }
    }
    catch (Throwable e)
    {
     settings.logError(5,"phone preparse command line",e);
    }



    try
    {
     String fn = "";
     String fc = "";
     // The first file found wins. The order is the name as given, userDir, baseDir, altDir (if not
     // baseDir), then tempDir (if not altDir). If none is found, "wpcfg.ini" is tried in the same
     // order.
     if (settings.fileExists(Session.configFile))
         fn = Session.configFile;
     else if (settings.fileExists(settings.userDir + Session.configFile))
         fn = settings.userDir + Session.configFile;
     else if (settings.baseDir.length() > 0 && settings.fileExists(settings.baseDir + Session.configFile))
         fn = settings.baseDir + Session.configFile;
     else if (settings.altDir.length() > 0 && !settings.baseDir.equals(settings.altDir) && settings.fileExists(settings.altDir + Session.configFile))
         fn = settings.altDir + Session.configFile;
     else if (settings.tempDir.length() > 0 && !settings.tempDir.equals(settings.altDir) && settings.fileExists(settings.tempDir + Session.configFile))
         fn = settings.tempDir + Session.configFile;
     else if (!Session.configFile.equalsIgnoreCase("wpcfg.ini"))
     {
      if (settings.fileExists("wpcfg.ini"))
          fn = "wpcfg.ini";
      else if  (settings.fileExists(settings.userDir + "wpcfg.ini"))
          fn = settings.userDir + "wpcfg.ini";
      else if (settings.baseDir.length() > 0 && settings.fileExists(settings.baseDir+ "wpcfg.ini"))
          fn = settings.baseDir+ "wpcfg.ini";
      else if (settings.altDir.length() > 0 && !settings.baseDir.equals(settings.altDir) && settings.fileExists(settings.altDir+ "wpcfg.ini"))
          fn = settings.altDir+ "wpcfg.ini";
      else if (settings.tempDir.length() > 0 && !settings.tempDir.equals(settings.altDir) && settings.fileExists(settings.tempDir+ "wpcfg.ini"))
          fn = settings.tempDir+ "wpcfg.ini";
     }

     if (fn.length() > 0)
     {

      phone.PutToDebugLog(5,"EVENT,read config "+"wpcfgini"+" from "+fn);

      fc = settings.readFile(fn);
      String oldsrv=settings.getString("oldserverdetails","");
      String newsrv=settings.parseSettings(fc, 1);
      // When the server details in the file differ from the stored ones, settings are reset and
      // the file is parsed again. This happens only without a command line.
      if ((newsrv.length() > 0) && (oldsrv.length()>0) && !newsrv.equalsIgnoreCase(oldsrv))
      {
       if (phone.commandline.length()<1) {
        settings.resetSettings(true, true, 19);
        settings.parseSettings(fc, 1011);
       }
      }
      // Saved so the next start can detect a server change.
      if (newsrv.length()>0)
         settings.putString("oldserverdetails",newsrv);
     }
    }
    catch (Throwable e)
    {
     settings.logError(5,"phone.fileparams",e);
    }

    try
    {
     String fn = "";
     String fc = "";
     // This search has no baseDir step.
     if (settings.fileExists(Session.secondaryConfigFile))
         fn = Session.secondaryConfigFile;
     else if (settings.fileExists(settings.userDir + Session.secondaryConfigFile))
         fn = settings.userDir + Session.secondaryConfigFile;
     else if (settings.altDir.length() > 0 && settings.fileExists(settings.altDir + Session.secondaryConfigFile))
         fn = settings.altDir + Session.secondaryConfigFile;
     else if (settings.tempDir.length() > 0 && !settings.tempDir.equals(settings.altDir) && settings.fileExists(settings.tempDir + Session.secondaryConfigFile))
         fn = settings.tempDir + Session.secondaryConfigFile;
     else if (settings.fileExists(Session.secondaryConfigFile))
         fn = Session.secondaryConfigFile;


     if (fn.length() > 0)
     {

      phone.PutToDebugLog(5,"EVENT,read config "+"wpcfginisf"+" from "+fn);


      fc = settings.readFile(fn);
      String oldsrv=settings.getString("oldserverdetails","");
      String newsrv=settings.parseSettings(fc, 111);
      if ((newsrv.length() > 0) && (oldsrv.length()>0) && !newsrv.equalsIgnoreCase(oldsrv))
      {
       if (phone.commandline.length()<1) {
        settings.resetSettings(true, true, 19);
        settings.parseSettings(fc, 1012);
       }
      }
      if (newsrv.length()>0)
         settings.putString("oldserverdetails",newsrv);

     }
    }
    catch (Throwable e)
    {
     settings.logError(5,"phone.fileparams",e);
    }



    try
    {
     if (phone.commandline.length() > 0)
     {
       String s="";
       String nm="";
       String val="";
       String n=""; String v="";
       int eq=0;
   int i=0;
      if (settings.logLevel >= 5)
    settings.log(5, "EVENT,read commandline parameters");

       String nv;
       // Each pass removes the first CRLF-separated line. At most 2000 lines are read, and lines
       // shorter than 3 characters are skipped.
       for (i = 0;i <2000; i++)
       {
    if (!(phone.commandline.length() >= 1))
    {
     break;
    }
        nv=settings.before(phone.commandline,"\r\n",false);
        phone.commandline=settings.after(phone.commandline,"\r\n",false);
        if (nv.length()<3)
         continue;


        n="";v="";
        // '=' takes precedence over ':'. For example, "a=b:c" gives name "a" and value "b:c". A
        // separator at index 0 leaves the line ignored.
        if (nv.indexOf('=')>0)
        {
         n=settings.before(nv,"=",false);
         v=settings.after(nv,"=",false);
        }
        else
        {
         if (nv.indexOf(':')>0)
          {
           n=settings.before(nv,":",false);
           v=settings.after(nv,":",false);
          }
          else
          {
           n="";
           v="";
          }
        }

        n=n.trim();
        v=v.trim();

        if (n.length()<1 || v.length()<1)
         continue;


        //ignore parameter lines without parameter, or with comment lines
        if (!(n.charAt(0)=='#' || n.charAt(0)=='/' || n.charAt(0)=='-'))
        {
         //disable overrides by phone.cmdline by settings defined via API
         String ovr=settings.getApiValue(n);
         // A value already set through the API is kept and the command line value is dropped.
         if (ovr.length()>0)
         {
          if (settings.debugLevel>5)
           phone.PutToDebugLog(6,"EVENT,keep parameter for "+n+ " set by API ("+ovr+") instead of cmdline ("+v+")");
         }
         else
         {
          // strip surrounding quotes
          if (v.length()>1)
          {
           // Quotes are removed only when they surround the whole value. For example, "\"x y\""
           // becomes "x y".
           if ((v.charAt(0)=='\"') && (v.charAt(v.length()-1)=='\"'))
            v=v.substring(1,v.length()-1).trim();
          }
          if (n.length()>1)
          {
           if ((n.charAt(0)=='\"') && (n.charAt(n.length()-1)=='\"'))
            n=n.substring(1,n.length()-1).trim();
          }

          v=settings.resolveValue(v);
          boolean isdef=false;
          // "DEF" means the setting's default, and the line is skipped if none exists. "NULL"
          // means an empty value. "undefined" means the line is skipped.
          if (v.length()==3 && v.equals("DEF"))
          {
           v=settings.lookupDefault(settings.defaultsMap,n);
           if (v==null) //skip if default not found for this setting
            continue;
            isdef=true;
          }
          else if (v.length()==4 && v.equals("NULL"))
          {
           v="";
           isdef=true;
          }
          else if (v.length()==9 && v.equals("undefined"))
           continue;

          settings.setValue(n,v);
          settings.setParam(n, v, false, 777,isdef);
         }
        }
       }
     }
    }
    catch (Throwable e)
    {
     settings.logError(5,"phone.commandlineparams",e);
    }

    try
    {
     if (!Session.skipDocParams)
     {
      URL url=settings.getPageUrl();
      // When the session has no page URL, the applet document base is used. A failure there just
      // leaves url null.
      if (url==null)
      {
       try
       {
        url=phone.getDocumentBase();
       }
       catch (Throwable e) {}
      }
      if (url!=null)
      {
       String s=url.toString();
       // Only the text after the first '?' is passed on. For example, "page.html?a=1&b=2" yields
       // "a=1&b=2".
       if (s!=null && s.indexOf("?") > -1)
       {
        settings.log(5, "EVENT,read doc parameters");
        s = s.substring(s.indexOf("?") + 1);
        phone.parseDOCParams(s);
       }
      }
     }
    }
    catch (Throwable e)
    {
     if (!Session.suppressErrors && !Session.quietErrors)
       settings.logError(5, "phone.loadurlparams", e);
    }


    // This is set even when earlier blocks failed, because their errors were caught and logged.
    settings.initComplete=true;
   }


}
