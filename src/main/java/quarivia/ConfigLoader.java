/*
 * Drives the phone's start-up: onInit runs seven private stages in a fixed order, each in its own
 * try block, so a throwable in one is logged and the next stage still runs. prepareStartup gathers
 * raw values from the command line, up to two config files and the page URL query. The later
 * stages turn those values into logging, port, network, account, server, media, codec and GUI
 * state. All stages share the phone and settings objects and many static Session fields, so a
 * later stage reads what an earlier one wrote. initDone makes a second onInit call return at once.
 */
package quarivia;

import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.awt.Color;
import javax.swing.UIManager;
import javax.swing.ImageIcon;
import javax.swing.Timer;

/**
 * Keeps no configuration of its own: every value it reads lands in settings, phone or static
 * Session fields. The two flags below make one instance good for a single start-up, since neither
 * flag is ever reset.
 */
public class ConfigLoader {


   /**
    * Phone object whose GUI components, text fields and flags the stages read and set. onInit and
    * applyPhoneAndAccount check it for null; prepareStartup, applyConfiguration and the other
    * stages dereference it directly, so with a null phone they throw into onInit's handlers.
    */
   QuariVia phone = null;
   /**
    * Shared settings store. When it is null at start, prepareStartup creates a NetUtil, attaches
    * the phone and also stores it in phone.common, and every later stage uses that object.
    * onInit's own catch blocks log through it as well.
    */
   Session settings = null;


    /**
     * Guards the instance counting at the end of onInit so that Session.instanceCount rises at
     * most once for this loader.
     */
    boolean configLoaded=false;

    /**
     * Set before any stage runs, so a second onInit call returns at once even when the first run
     * failed part-way.
     */
    boolean initDone = false;

    /**
     * Stores both references as given, without null checks; a missing settings object is replaced
     * later in prepareStartup, a missing phone is not.
     */
    public ConfigLoader(QuariVia phone, Session settings) {
       this.phone = phone;
       this.settings = settings;

    }


    /**
     * settings.ready is false while the stages run and becomes true only in the last block, so any
     * reader of that flag sees the configuration as incomplete until every stage has been
     * attempted.
     */
    public void onInit()
    {
     try
     {
      // initDone is never cleared, so the body runs once per loader instance.
      if (initDone)
       return;
      initDone = true;

     // settings may still be null here; in that case ready is only set in the last block, after
     // prepareStartup has created the store.
     if (settings!=null)
      settings.ready=false;
     }
     catch (Throwable e)
     {
      // Every catch in onInit logs at level 5 under a tag of its own, so the log shows which step
      // raised the throwable.
      settings.logError(5, "phone.OnInitInnn000", e);
     }

     if (phone!=null)
     {
       // Only a warning: a main thread that already exists neither stops nor changes the start-up.
       if (phone.mainthread!=null)
        phone.PutToDebugLog(3,"EVENT, (warn) maint thread is not null on init "+"a");
     }


     try
     {
      // First stage: everything the later stages read from settings is gathered here, from the
      // command line, the config files and the page URL query.
      prepareStartup();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn1", e);
     }

     try
     {
      // Applies logging, platform and port, locale, network and provisioning values; it also calls
      // phone.LoadSettings and, at its end, phone.jbInit.
      applyConfiguration();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn2", e);
     }

    try
     {
      // Reads the bulk of call, transport, codec, audio and messaging options into settings and
      // Session, using values applyConfiguration already derived, such as portBase and
      // wpApiConnectPort as defaults for the API ports.
      loadSettings();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn3", e);
     }

     try
     {
      // Resolves server, proxy, auto-provisioning and credentials and writes them into the phone's
      // text fields, based on the server-related values set by the stages before it.
      applyPhoneAndAccount();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn4", e);
     }


    try
     {
      // License check, encryption and tunneling, custom SIP and SDP values and video options; it
      // reads the server field that applyPhoneAndAccount filled.
      applyServerConfig();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn5", e);
     }


     try
     {
     // Derives audio-processing levels and codec limits from the values read so far, then applies
     // look and feel and colours when a GUI is present.
     applyMediaAndLook();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn6", e);
     }

     try
     {
     // Last stage: field visibility, presets and volumes, then the tick timer and delayed tasks,
     // and finally modulestatus 2.
     applySettings();
     }
     catch (Throwable e)
     {
      settings.logError(5, "phone.OnInitInnn7", e);
     }


     try
     {
       // Clears the static command line once every stage has run.
       QuariVia.commandline="";

     // Set even when some stages threw, since their errors were only logged.
     settings.ready=true;

      if (!configLoaded)
       {
        configLoaded=true;
        // instanceCount is static, so it counts loaders across the whole class loader. A count
        // above 1 is logged at level 2 as concurrent instances; the first instance is logged only
        // at level 5. Example: a second phone in the same JVM and class loader logs
        // instanceInfo(2) at level 2.
        Session.instanceCount++;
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
    // Values 1 to 9 mean start-up is already under way or done (applySettings leaves 2), so a
    // repeated call returns without touching anything. A status of 0 or of 10 and above lets the
    // parse run and marks it 1 first.
    if (phone.modulestatus>=1 && phone.modulestatus<10)
    {
      return;
    }
    phone.modulestatus=1;


     try
     {
       // Created only when the constructor got no store; phone.common and the attach call link
       // phone and store before anything is parsed.
       if (settings==null)
       {
        settings=new NetUtil();
        phone.common=settings;
        settings.attach(phone);
        phone.PutToDebugLog(4,"EVENT,common initialized"+"1");
       }
    }
    catch (Throwable e)
    {
     // Logged through a static Session call because settings may still be null at this point.
     Session.logException("ERROR: err424", e);
    }


    // Records the main stage name in settings before the first debug log entry of the parse.
    settings.markStage("wmain");

    phone.PutToDebugLog(5,"EVENT,on init");


    try
    {
     // The JVM default locale is saved only the first time, before it may be switched to English
     // below, so deflocale keeps the locale the process started with.
     if (phone.deflocale==null)
     {
      phone.deflocale=Locale.getDefault();
     }

     // Sets the process-wide default locale to English unless one of the three static flags
     // forbids it; every later Locale.getDefault call in the JVM sees English, not only this
     // phone.
     if (!Session.localeSet && !Session.quietErrors && !Session.keepLocale)
      Locale.setDefault(Locale.ENGLISH);
    }
    catch (Throwable e)
    {
     settings.logError(5,"phone.setlocaledef",e);
    }

    try
    {
     // A new int array is all zero, so all six entries, including 0 and 5 that the loop does not
     // visit, start at 0.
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
     // The command line is one string of name=value lines separated by CRLF. This first pass only
     // looks for control keys that must act before the config files are read; the full
     // line-by-line parse comes after the files.
     if (phone.commandline.length() > 0)
     {

      //check if we need to reset settings
      //if command line changed
      String old = settings.getString("oldcommandline","");
      // A stored command line that differs from the current normalized one, ignoring case, resets
      // the settings with reason code 19, so values saved under another command line are dropped.
      // On a first run the stored value is empty and nothing is reset.
      if (old.length()>0 &&
          !old.equalsIgnoreCase(settings.normalize(phone.commandline)))
       {

          settings.resetSettings(true, true, 19);

       }

        // Stored after the comparison, so the next start compares against this run's command line.
        settings.putString("oldcommandline", settings.normalize(phone.commandline));



       // The match includes the CRLF before the key, so the key counts only where it starts a line
       // after a line break.
       if (phone.commandline.indexOf("\r\nloglevel=") >= 0)
       {
        // extract returns the text between the key and the next CRLF; after trimming it is parsed
        // as a level with the current debugLevel as fallback, and applyLogLevel is called right
        // after so the rest of the parse logs at the new level.
        settings.debugLevel=Session.parseLevel(settings.extract(phone.commandline,
                                          "\r\nloglevel=", "\r\n", false).trim(),
                    settings.debugLevel);
        settings.applyLogLevel();


       }
       if (phone.commandline.indexOf("\r\nhandleexceptions=") >= 0)
       {
        // Same pattern for handleexceptions, written to the static Session field with its current
        // value as fallback.
        Session.handleExceptions=Session.parseLevel(settings.extract(phone.commandline,
                                          "\r\nhandleexceptions=", "\r\n", false).trim(),
                    Session.handleExceptions);

       }

       // Only the exact lower-case line resetsettings=true framed by CRLFs triggers this. After
       // the reset with reason code 18, the cached values, cached defaults, overrides and stored
       // values maps are emptied, each only if it exists.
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

        // Values from configSettings are then copied into overrides, which is created when
        // missing, so configured values survive the wipe.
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
          // Entries with an empty key or an empty value are not copied; a key of one character is
          // enough.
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
     // fn stays empty when no candidate file exists, and then nothing is read.
     String fn = "";
     String fc = "";
     // Candidates are tried in order: the configured name as given, then under userDir, baseDir,
     // altDir and tempDir; the first existing file wins. Empty directories are skipped, altDir is
     // skipped when equal to baseDir and tempDir when equal to altDir, so the same path is not
     // probed twice in a row.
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
      // Reached only when the configured name is not wpcfg.ini: the same directory search is
      // repeated for the fixed name wpcfg.ini as a fallback.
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

      // parseSettings with mode 1 loads the file text into the store and returns the server string
      // found in it, or an empty string when the file names none.
      fc = settings.readFile(fn);
      String oldsrv=settings.getString("oldserverdetails","");
      String newsrv=settings.parseSettings(fc, 1);
      // A server in the file that differs from the one stored by the previous run causes a reset
      // with reason code 19 and a second parse with mode 1011, but only when there is no command
      // line. Example: stored sip.a, file naming sip.b and no command line gives reset and
      // reparse; with a command line no reset happens.
      if ((newsrv.length() > 0) && (oldsrv.length()>0) && !newsrv.equalsIgnoreCase(oldsrv))
      {
       if (phone.commandline.length()<1) {
        settings.resetSettings(true, true, 19);
        settings.parseSettings(fc, 1011);
       }
      }
      // The newest server string is stored for the next start's comparison; an empty one keeps the
      // stored value.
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
     // Secondary file: the same scheme with parse modes 111 and 1012, but baseDir is not among the
     // candidates.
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
      // A changed server resets and reparses just as for the main file; since this file is read
      // second, its values are applied after the main file's.
      String newsrv=settings.parseSettings(fc, 111);
      if ((newsrv.length() > 0) && (oldsrv.length()>0) && !newsrv.equalsIgnoreCase(oldsrv))
      {
       if (phone.commandline.length()<1) {
        settings.resetSettings(true, true, 19);
        settings.parseSettings(fc, 1012);
       }
      }
      // When both files name a server this write comes last, so the secondary file decides what
      // the next start compares against.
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
     // Full parse: lines are cut from the front of phone.commandline, so the string shrinks as it
     // is read and is empty at the end unless more than 2000 lines were given.
     if (phone.commandline.length() > 0)
     {
       String n=""; String v="";
   int i=0;
      if (settings.logLevel >= 5)
    settings.log(5, "EVENT,read commandline parameters");

       String nv;
       // The 2000-round cap bounds the loop; each round takes one line up to the next CRLF, blank
       // and short lines included.
       for (i = 0;i <2000; i++)
       {
    if (!(phone.commandline.length() >= 1))
    {
     break;
    }
        nv=settings.before(phone.commandline,"\r\n",false);
        phone.commandline=settings.after(phone.commandline,"\r\n",false);
        // Lines under three characters cannot hold a name, a separator and a value. Example: a=1
        // passes, a= is skipped here and so is ab.
        if (nv.length()<3)
         continue;


        n="";v="";
        // = takes precedence over :, and a separator in the first position does not count, so =x
        // and :x yield no name and the line is skipped. Example: codec:pcmu splits into codec and
        // pcmu.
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

        // Empty names or values after trimming are dropped, so a line name= never clears a
        // setting; the NULL marker below does that.
        if (n.length()<1 || v.length()<1)
         continue;


        //ignore parameter lines without parameter, or with comment lines
        if (!(n.charAt(0)=='#' || n.charAt(0)=='/' || n.charAt(0)=='-'))
        {
         //disable overrides by phone.commandline of settings defined via API
         String ovr=settings.getApiValue(n);
         // A value already set through the API wins over the command line; the dropped value
         // appears in the log only above debug level 5.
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
           // Quotes are stripped only when the first and last characters are both double quotes
           // and the text has at least two characters, then the inside is trimmed again. Example:
           // a value written as "a b" with quotes becomes a b.
           if ((v.charAt(0)=='\"') && (v.charAt(v.length()-1)=='\"'))
            v=v.substring(1,v.length()-1).trim();
          }
          // Names get the same quote stripping, after the comment-prefix check above has already
          // looked at the first character.
          if (n.length()>1)
          {
           if ((n.charAt(0)=='\"') && (n.charAt(n.length()-1)=='\"'))
            n=n.substring(1,n.length()-1).trim();
          }

          // resolveValue runs before the marker checks, so the markers are compared against its
          // result rather than the raw text.
          v=settings.resolveValue(v);
          boolean isdef=false;
          // Three literal markers, case sensitive: DEF stores the built-in default for this name
          // and skips the line when no default exists, NULL stores an empty string, undefined
          // skips the line. DEF and NULL pass isdef true to setParam.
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

          // Written twice: into the value map through setValue and through setParam with source
          // code 777 and the default flag.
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
      // The page URL known to settings comes first; getDocumentBase is only a fallback, and a
      // throwable from it leaves url null and skips this part silently.
      URL url=settings.getPageUrl();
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
       // Only the text after the first question mark is passed on. Example:
       // page.html?loglevel=5&x=1 hands loglevel=5&x=1 to parseDOCParams; a URL without a query
       // adds nothing.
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
     // Suppressed and quiet modes hide a failure in this part entirely.
     if (!Session.suppressErrors && !Session.quietErrors)
       settings.logError(5, "phone.loadurlparams", e);
    }


    // Set whether or not the parts above succeeded, because each part caught its own throwable.
    settings.initComplete=true;
   }



    /**
     * Reads in a fixed order because later steps use earlier results: the platform flags choose
     * ports, logLevel decides file logging and the log window, and server and network values feed
     * configureNetwork. No try wraps the first steps, so a throwable there ends this stage and
     * onInit logs it.
     */
    private void applyConfiguration(){
      Session.handleExceptions = settings.getInt("handleexceptions", Session.handleExceptions);
      Session.changeSystemSettings = settings.getInt("changesystemsettings", Session.changeSystemSettings);
      // changesystemsettings 0 restores the Session defaults right after the flag is read, before
      // anything else in this stage is applied.
      if(Session.changeSystemSettings == 0){
        Session.resetDefaults();
      }
      // Negative handleexceptions values become 1.
      if(Session.handleExceptions < 0){
        Session.handleExceptions = 1;
      }
      settings.singleInstance = settings.getBool("singleinstance", settings.singleInstance);
      settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
      // The reset flag can also be raised by a config version change just below.
      boolean resetSettings = settings.parseBool(settings.getString("resetsettings", ""), false);
      Session.configVersion = settings.getInt("configversion", Session.configVersion);
      Session.prevConfigVersion = settings.getInt("prevconfigversion", Session.prevConfigVersion);
      // A new configversion forces a reset only when it is positive, and is stored as
      // prevconfigversion either way, so the check fires once per change. Example: prev 3 and
      // config 4 resets and stores 4; config 0 after 4 stores 0 with no reset.
      if(Session.prevConfigVersion != Session.configVersion){
        if(Session.configVersion > 0){
          resetSettings = true;
        }
        settings.setInt("prevconfigversion", Session.configVersion);
      }
      // The reset is only scheduled, with reason code 20, and only with automatic config saving
      // on; with autocfgsave 0 a requested reset does nothing in this stage.
      if(resetSettings && settings.autoCfgSave > 0){
        settings.scheduleSave(true, true, 20);
      }
      String configfilename = settings.trimPath(settings.getString("configfilename", ""));
      // configfilenameex defaults to the parent path of the new config file name and is read only
      // when a name is given.
      if(configfilename.length() > 0){
        settings.configFileName = configfilename;
        settings.configFileNameEx = settings.trimPath(settings.getString("configfilenameex", settings.parentPath(configfilename)));
      }
      Session.passPhrase = settings.getString("passPhrase", Session.passPhrase);
      // The resolved, trimmed user directory replaces both userDirectory and homeDirectory; an
      // empty result leaves both as they were.
      String userdirectory = settings.trimPath(settings.resolvePath(settings.getString("userdirectory", settings.userDirectory)));
      if(userdirectory.length() > 0){
        settings.userDirectory = userdirectory;
        settings.homeDirectory = userdirectory;
      }
      settings.shortUserDirectory = settings.trimPath(settings.resolvePath(settings.getString("shortuserdirectory", settings.shortUserDirectory)));
      settings.storageDir = settings.trimPath(settings.resolvePath(settings.getString("storagedir", settings.storageDir)));
      // Storage and log paths are resolved and trimmed; applyDirectory is called only for the
      // non-empty ones.
      if(settings.storageDir.length() > 0){
        settings.applyDirectory(settings.storageDir);
      }
      settings.logPath = settings.trimPath(settings.resolvePath(settings.getString("logpath", settings.logPath)));
      if(settings.logPath.length() > 0){
        settings.applyDirectory(settings.logPath);
      }
      // A throwable anywhere in this group, for example while building the log window, skips the
      // rest of it including LogEnvironment and is logged at level 1; the locale group after it
      // still runs.
      try{
        Session.canOpenLogView = settings.parseBool(settings.getString("canopenlogview", ""), Session.canOpenLogView);
        Session.maxLogLevel = settings.getInt("maxloglevel", Session.maxLogLevel);
        Session.minLogLevel = settings.getInt("minloglevel", Session.minLogLevel);
        settings.logLevel = settings.getInt("loglevel", settings.logLevel);
        Session.useLoggerThread = settings.getInt("useloggerthread", Session.useLoggerThread);
        settings.logPolling = settings.getInt("logpolling", settings.logPolling);
        // The log settings are applied once all five logging values are read, and again later in
        // this stage.
        settings.applyLogSettings();
        Session.extClockDiff = settings.getByte("extclockdiff", Session.extClockDiff);
        Session.fromExe = settings.getBool("fromexe", Session.fromExe);
        // Compared in lower case with Session.lowerCaseLocale; an empty platform leaves every
        // platform flag as it was and skips resetPlatform.
        String platformstr = settings.getString("platform", "").toLowerCase(Session.lowerCaseLocale).trim();
        if(platformstr.length() > 0){
          settings.resetPlatform();
          Session.platform = platformstr;
          // web clears desktopPlatform; desktop and the seven service-type names set it; any other
          // name keeps both flags as resetPlatform left them.
          if(platformstr.equals("web")){
            Session.webPlatform = true;
            Session.desktopPlatform = false;
          } else if(platformstr.equals("desktop") || platformstr.equals("windesktop") || platformstr.equals("winservice") || platformstr.equals("winsdk") || platformstr.equals("linmacservice") || platformstr.equals("macservice") || platformstr.equals("linservice") || platformstr.equals("linwinservice")){
            Session.webPlatform = false;
            Session.desktopPlatform = true;
          }
          // winservice, the four Linux and Mac service names and winsdk set serviceMode; the four
          // also set linMacService, and winsdk also sets winSdk.
          if(platformstr.equals("winservice")){
            Session.serviceMode = true;
          }
          if(platformstr.equals("linmacservice") || platformstr.equals("macservice") || platformstr.equals("linservice") || platformstr.equals("linwinservice")){
            Session.serviceMode = true;
            Session.linMacService = true;
          }
          if(platformstr.equals("winsdk")){
            Session.serviceMode = true;
            Session.winSdk = true;
          }
        }
        // choose the API connect ports for the detected platform
        if(Session.linMacService){
          // Ports come from the first matching branch in this order: linMacService, portOverride,
          // winSdk, serviceMode, then the desktop and web corrections. Example: with portOverride
          // off, platform winsdk sets serviceMode and winSdk, and winSdk is tested before
          // serviceMode, so it gets base 18622 and API port 18621.
          Session.serviceMode = true;
          settings.updatePort();
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + Session.intToString(settings.wpApiConnectPort));
        } else if(Session.portOverride){
          // portOverride gives web-style ports: base 0, alternate 19422, API 19421; a service
          // platform name then still switches to linMacService and lets updatePort pick the port.
          settings.portBase = 0;
          settings.portAlt = 19422;
          settings.wpApiConnectPort = 19421;
          if(platformstr.equals("linmacservice") || platformstr.equals("macservice") || platformstr.equals("linservice") || platformstr.equals("winlinservice") || platformstr.equals("linwinservice")){
            Session.serviceMode = true;
            Session.linMacService = true;
            settings.updatePort();
            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + Session.intToString(settings.wpApiConnectPort));
          } else {
            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + Session.intToString(settings.wpApiConnectPort));
          }
        } else if(Session.winSdk){
          // winsdk ports; portIndex is reset to 0 only on this branch.
          settings.portBase = 18622;
          settings.portAlt = 18622;
          settings.wpApiConnectPort = 18621;
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + Session.intToString(settings.wpApiConnectPort));
          settings.portIndex = 0;
        } else if(Session.serviceMode){
          // Service ports 18522 and 18521; the Linux and Mac service names also turn on
          // linMacService here and let updatePort pick the port.
          settings.portBase = 18522;
          settings.portAlt = 18522;
          settings.wpApiConnectPort = 18521;
          if(platformstr.equals("linmacservice") || platformstr.equals("macservice") || platformstr.equals("linservice") || platformstr.equals("winlinservice") || platformstr.equals("linwinservice")){
            Session.linMacService = true;
            settings.updatePort();
            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + Session.intToString(settings.wpApiConnectPort));
          } else {
            phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + Session.intToString(settings.wpApiConnectPort));
          }
        } else if(Session.desktopPlatform && (settings.portBase == 19422 || settings.portAlt == 0 || settings.portAlt == 19422)){
          // A desktop platform still holding web-style values (base 19422, or alternate 0 or
          // 19422) moves to the desktop set. Example: desktop with base 19422 ends with base
          // 18422, alternate 18422 and API port 18421.
          settings.portBase = 18422;
          settings.portAlt = 18422;
          settings.wpApiConnectPort = 18421;
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + Session.intToString(settings.wpApiConnectPort));
        } else if(Session.webPlatform && settings.portBase == 18422){
          // The reverse: a web platform still on desktop base 18422 moves to base 19422, alternate
          // 0 and API port 19421. Any other combination keeps its ports.
          settings.portBase = 19422;
          settings.portAlt = 0;
          settings.wpApiConnectPort = 19421;
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + Session.intToString(settings.wpApiConnectPort));
        }
        settings.encv2ProxyMode = settings.getInt("encv2_proxymode", settings.encv2ProxyMode);
        settings.encv2TMode = settings.getInt("encv2_tmode", settings.encv2TMode);
        // Above level 9, JSSE and HTTP connection debugging are switched on for the whole JVM
        // through system properties; above 7 network debugging is flagged as well.
        if(settings.logLevel > 9){
          Session.setSystemProperty("javax.net.debug", "all");
          Session.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
        }
        if(settings.logLevel > 7){
          Session.debugNet = true;
        }
        // File logging follows logLevel first: below 2 off, above 4 on, 2 to 4 unchanged; an
        // explicit canlogtofile read right after overrides that choice.
        if(settings.logLevel < 2){
          settings.canLogToFile = false;
        } else if(settings.logLevel > 4){
          settings.canLogToFile = true;
        }
        phone.generatedhkeys = Session.parseInt(settings.getString("generatedhkeys", ""), 0);
        settings.canLogToFile = settings.parseBool(settings.getString("canlogtofile", ""), settings.canLogToFile);
        // Built only when verboseLevel exceeds 2 and log viewing is allowed: the window is created
        // hidden at 640 by 480, placed relative to the phone, and applySettings may show it later.
        // Otherwise the log button is hidden.
        if(settings.verboseLevel > 2 && Session.canOpenLogView){
          phone.jButton16.setVisible(true);
          phone.logframe = new LogWindow();
          phone.logframe.setLocationRelativeTo(phone);
          phone.logframe.setTitle(settings.localize("Logs"));
          phone.logframe.pack();
          phone.logframe.setSize(640, 480);
          phone.logframe.setVisible(false);
        } else {
          phone.jButton16.setVisible(false);
        }
        phone.LogEnvironment();
      } catch(Throwable t){
        settings.logError(1, "phone.wp.logframe", t);
      }
      try{
        // locale and language are applied with empty strings when unset, leaving the choice to the
        // setters.
        settings.setLocale(settings.getString("locale", ""));
        settings.setLanguage(settings.getString("language", ""));
        // No language id and no language name mark the language as unset with -1.
        if(Session.languageId < 1 && Session.languageName.length() < 1){
          Session.languageId = -1;
        }
      } catch(Throwable t){
        settings.logError(2, "phone.lang", t);
      }
      try{
        if(phone.mainthread != null){
          phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
        }
      } catch(Throwable t){
      }
      // autocfgsave is read again with the first result as fallback.
      settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
      phone.PutToDebugLog(3, "EVENT," + Session.logTag + " init (from  " + Session.intToString(phone.sipstackstartfrom) + " loglevel is " + Session.intToString(settings.logLevel) + ")");
      // Server lookup order: serveraddress_orig with Session.serverAddressDefault as default, then
      // serveraddress_user, then serveraddress. The first non-empty one goes into the server field
      // and refreshServer runs; when all are empty the field is left untouched.
      String tmpserver = settings.getString("serveraddress_orig", Session.serverAddressDefault);
      if(tmpserver.length() < 1){
        tmpserver = settings.getString("serveraddress_user", "");
      }
      if(tmpserver.length() < 1){
        tmpserver = settings.getString("serveraddress", "");
      }
      if(tmpserver.length() > 0){
        phone.SetFieldServer(tmpserver, true);
        settings.refreshServer();
      }
      // upperserver is read after upperserveraddress with it as fallback, so upperserver wins when
      // both are set; all upper values are lower-cased and trimmed.
      settings.upperServerAddress = settings.getString("upperserveraddress", settings.upperServerAddress).toLowerCase(Session.lowerCaseLocale).trim();
      settings.upperServerAddress = settings.getString("upperserver", settings.upperServerAddress).toLowerCase(Session.lowerCaseLocale).trim();
      Session.upperServerDomain = settings.getString("upperserverdomain", Session.upperServerDomain).toLowerCase(Session.lowerCaseLocale).trim();
      Session.upperServerIp = settings.getString("upperserverip", Session.upperServerIp).toLowerCase(Session.lowerCaseLocale).trim();
      Session.upperProxy = settings.getString("upperproxy", Session.upperProxy).toLowerCase(Session.lowerCaseLocale).trim();
      Session.upperServerTransport = settings.getInt("upperservertransport", Session.upperServerTransport);
      if(settings.upperServerAddress.length() < 1 && Session.upperServerDomain.length() > 0){
        settings.upperServerAddress = Session.upperServerDomain;
      }
      if(settings.upperServerAddress.length() < 1 && Session.upperServerIp.length() > 0){
        settings.upperServerAddress = Session.upperServerIp;
      }
      if(Session.upperServerDomain.length() < 1 && settings.upperServerAddress.length() > 0){
        Session.upperServerDomain = settings.upperServerAddress;
      }
      if(settings.verboseLevel >= 5){
        settings.logMessage(5, "EVENT, upper server set0 to " + settings.upperServerAddress + " / " + Session.upperServerDomain + " / " + Session.upperProxy);
      }
      // fawlocalip is read first and favlocalip second with it as fallback, so favlocalip wins
      // when both are set.
      settings.favLocalIp = settings.getString("fawlocalip", settings.favLocalIp).trim();
      settings.favLocalIp = settings.getString("favlocalip", settings.favLocalIp).trim();
      settings.localSdpIp = settings.getString("localsdpip", settings.localSdpIp);
      settings.localSdpPort = settings.getInt("localsdpport", settings.localSdpPort);
      settings.localIp = settings.getString("localip", settings.localIp).trim();
      settings.setLocalIp(settings.localIp);
      settings.bindToLocalIp = settings.getInt("bindtolocalip", settings.bindToLocalIp);
      settings.bindIp = settings.getString("bindip", settings.bindIp);
      settings.handleSipAlg = settings.getInt("handlesipalg", settings.handleSipAlg);
      // JVM properties seed the IP flags before the explicit keys: preferIPv4Stack true turns IPv6
      // off and marks IPv4 present, preferIPv6Addresses true turns IPv6 on with preferIpv 2. The
      // keys read below still override both.
      String preferIpProperty = Session.getSystemProperty("java.net.preferIPv4Stack");
      if(preferIpProperty.equalsIgnoreCase("true")){
        settings.enableIpv6 = false;
        settings.hasIpv4 = true;
      }
      preferIpProperty = Session.getSystemProperty("java.net.preferIPv6Addresses");
      if(preferIpProperty.equalsIgnoreCase("true")){
        settings.enableIpv6 = true;
        settings.preferIpv = 2;
      }
      settings.inet = settings.getInt("inet", settings.inet);
      settings.enableIpv6 = settings.getBool("enableipv6", settings.enableIpv6);
      // hasipv6 is read after enableipv6 with it as fallback, so it wins when both are set.
      settings.enableIpv6 = settings.getBool("hasipv6", settings.enableIpv6);
      settings.hasIpv4 = settings.getBool("hasipv4", settings.hasIpv4);
      settings.preferIpv = settings.getInt("preferipv", settings.preferIpv);
      settings.listenOnIpv6 = settings.getBool("listenonipv6", settings.listenOnIpv6);
      settings.ipvDualStack = settings.getBool("ipvdualstack", settings.ipvDualStack);
      settings.cropIpv6ScopeId = settings.getBool("cropipv6scopeid", settings.cropIpv6ScopeId);
      // Both address-family checks are cleared and ipvMode set to 2 just before configureNetwork,
      // which receives the raw string forms, with empty strings for unset keys and the current
      // server field and proxy address as defaults.
      settings.ipv6Checked = false;
      settings.ipv4Checked = false;
      settings.ipvMode = 2;
      settings.configureNetwork(settings.getString("inet", Session.inetToString(settings.inet)),
          settings.getString("hasipv4", ""), settings.getString("hasipv6", ""),
          settings.getString("preferipv", ""), settings.getString("listenonipv6", ""),
          settings.getString("bindip", ""), settings.getString("serveraddress", phone.GetFieldServer()),
          settings.getString("proxyaddress", Session.proxyAddress));
      if(settings.verboseLevel >= 5){
        settings.logMessage(5, "EVENT,ipv inet: " + Session.inetToString(settings.inet) + ", ipv4: " + Session.boolToString(settings.hasIpv4) + ", ipv6: " + Session.boolToString(Session.ipv6Supported && settings.enableIpv6) + ", preferipv: " + Session.preferIpvToString(settings.preferIpv) + ", listenipv6: " + Session.boolToString(settings.listenOnIpv6) + ", cropscope: " + Session.boolToString(settings.cropIpv6ScopeId) + ", bindip: " + settings.bindIp);
      }
      settings.ftpAutoProvisioning = settings.getString("ftp_autoprovisioning", settings.ftpAutoProvisioning).trim();
      settings.ftpAddr = settings.getString("ftp_addr", settings.ftpAddr).trim();
      settings.httpAddr = settings.getString("http_addr", settings.httpAddr).trim();
      settings.ftpContacts = settings.getString("ftp_contacts", settings.ftpContacts).trim();
      settings.fAutoProvisioning = settings.getInt("fautoprovisioning", settings.fAutoProvisioning);
      settings.loadContacts = settings.getInt("loadcontacts", settings.loadContacts);
      // Auto-provisioning collapses to 0 or 3: above 3 always gives 3, above 1 needs an FTP
      // address and above 0 an ftp_autoprovisioning value. Example: fautoprovisioning 2 with
      // ftp_addr set gives 3; 2 without it gives 0.
      if(settings.fAutoProvisioning > 3 || (settings.fAutoProvisioning > 1 && settings.ftpAddr.length() > 0) || (settings.fAutoProvisioning > 0 && settings.ftpAutoProvisioning.length() > 0)){
        settings.fAutoProvisioning = 3;
      } else {
        settings.fAutoProvisioning = 0;
      }
      // loadcontacts becomes 4 when above 4, above 2 with an FTP address, or above 1 with an FTP
      // contacts path; any other value above 1 becomes 1, and 1 or less stays. Example: 3 with
      // neither address nor contacts path gives 1.
      if(settings.loadContacts > 4 || (settings.loadContacts > 2 && settings.ftpAddr.length() > 0) || (settings.loadContacts > 1 && settings.ftpContacts.length() > 0)){
        settings.loadContacts = 4;
      } else if(settings.loadContacts > 1){
        settings.loadContacts = 1;
      }
      settings.applyLogSettings();
      // Log settings are applied again right before the phone loads its own settings.
      phone.LoadSettings();
      settings.ed137 = settings.getInt("ed137", settings.ed137);
      settings.initDialing();
      settings.maxForwards = settings.getInt("maxforwards", settings.maxForwards);
      settings.defPtt = settings.getInt("defptt", settings.defPtt);
      settings.processMutedRtp = settings.getInt("processmutedrtp", settings.processMutedRtp);
      settings.pttId = settings.getInt("pttid", settings.pttId);
      settings.disconEd137RtpTimeout = settings.getInt("disconed137rtptimeout", settings.disconEd137RtpTimeout);
      settings.resetSettingsOnVersionChange = settings.getInt("resetsettingsonversionchange", settings.resetSettingsOnVersionChange);
      // A reset on file version change, reason code 21, needs the option above 1 and a loaded file
      // version from 10 to 100 that differs from the expected version.
      if(settings.resetSettingsOnVersionChange > 1 && phone.loadedcfgfileversion != settings.expectedConfigVersion && phone.loadedcfgfileversion >= 10 && phone.loadedcfgfileversion <= 100)
      {
        settings.resetSettingsTo(false, 21);
      }
      // Loaded file versions below 10 get the built-in defaults unless skipDefaults is set.
      if(phone.loadedcfgfileversion < 10 && Session.skipDefaults == false){
        settings.loadDefaults();
      }
      try{
        // subsCounter rises on each pass here; with subscriptions enabled, every 101st pass or
        // more than 30 failures clear the whole subscription state. Example: counter 202 triggers,
        // 203 does not.
        settings.subsCounter++;
        if(Session.subsEnabled && (settings.subsCounter % 101 == 0 || settings.subsFailCount > 30)){
          if(settings.subsFailCount > 30){
            phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
          } else {
            phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");
          }
          // All subscription fields are reset together and the failure count restarts from 0;
          // subsCounter itself keeps counting.
          settings.subsState = 6;
          settings.subsSession = -1;
          settings.subsTimer = 0;
          settings.subsRetries = 0;
          settings.subsUser = "";
          settings.subsDomain = "";
          settings.subsToken = "";
          settings.subsSeq = 0;
          settings.subsRenew = 0;
          settings.subsExpiry = 0;
          settings.subsFlag = 0;
          settings.subsBackoff = 0;
          settings.subsLast = 0;
          settings.subsMark = 0;
          settings.subsCount = 0;
          settings.subsPending = 0;
          settings.subsFailCount = 0;
          // A running subscriber is stopped only when it is both active and present.
          if(settings.subsActive && settings.subscriber != null){
            settings.subscriber.stop();
          }
          // A fresh save token is stored on the phone for the asynchronous config save.
          phone.asynccfgsave = Session.createSaveToken();
        }
        // jbInit sits in the same try, so it is skipped if the subscription reset throws; the
        // throwable is then logged under the jbinit tag.
        phone.jbInit();
      } catch(Throwable t){
        settings.logError(1, "jbinit", t);
      }
    }

    /**
     * Each group of reads sits in its own try block, so a failure in one group does not stop the
     * groups after it. The last block, from the wpapi keys on, is the exception: one throwable there
     * skips every read that follows it and marks initError.
     */
    private void loadSettings() {

        // Log level above 4 turns on the debug GUI, enables and shows the debug buttons and hides
        // the header label; the branding block below only sets the label's text or hides it, so
        // the label stays hidden.
        if (settings.logLevel > 4) {
            settings.debugGui = true;
            phone.jButton29.setEnabled(true);
            phone.jButton29.setVisible(true);
            phone.jButton16.setVisible(true);
            phone.label7.setVisible(false);
        }
        try {
            // Branding levels 3 and above leave the header label alone; below that, an empty
            // header text hides it.
            if (Session.brandingLevel < 3) {
                if (Session.headerText.length() > 0) {
                    phone.label7.setText(settings.localize(Session.headerText));
                } else {
                    phone.label7.setVisible(false);
                }
            }
        } catch (Throwable t) {
        }
        // As in the header, debug and register blocks, a failure here is dropped without any
        // log entry.
        try {
            // compactByDefault only changes the fallback used when compact is unset.
            // Boolean.valueOf is true only for true in any case, so a value such as 1 or yes means
            // not compact.
            if (settings != null && settings.compactByDefault) {
                phone.iscompact = Boolean.valueOf(settings.getSetting("compact", "true"));
            } else {
                phone.iscompact = Boolean.valueOf(settings.getSetting("compact", "false"));
            }
            // auto_call follows compact mode, and passive mode always turns it off.
            phone.auto_call = phone.iscompact;
            if (Session.passiveMode) {
                phone.auto_call = false;
            }
        } catch (Throwable t) {
        }
        try {
            // The server address falls back to the preconfigured address and is trimmed.
            Session.serverAddress = settings.getSetting("serveraddress", Session.preconfigServerAddress).trim();
            settings.displaySipUsername = settings.getBoolSetting("displaysipusername", settings.displaySipUsername);
            settings.displayDisplayName = settings.getBoolSetting("displaydisplayname", settings.displayDisplayName);
            settings.fastEncrypt = settings.getBoolSetting("fastencrypt", settings.fastEncrypt);
            Session.fastEncryptKey = settings.getSetting("fastencryptkey", Session.fastEncryptKey);
            // The key data is derived right after the key is read, so it always matches the final
            // fastencryptkey value.
            settings.fastEncryptKeyData = Session.deriveKey(Session.fastEncryptKey);

            // The auth user name and display name rows are hidden when their display flags are
            // off.
            if (!settings.displaySipUsername) {
                phone.jLabel1.setVisible(false);
                phone.field_authusername.setVisible(false);
            }
            if (!settings.displayDisplayName) {
                phone.jLabel4.setVisible(false);
                phone.field_displayname.setVisible(false);
            }
        } catch (Throwable t) {
            settings.logError(3, "cannot load displayauthname", t);
        }
        try {
            Session.debugEnabled = settings.getBoolSetting("debug", Session.debugEnabled);
            settings.allowHttpUserInteraction = settings.getBoolSetting("allowhttpuserinteraction", settings.allowHttpUserInteraction);
        } catch (Throwable t) {
        }
        try {
            settings.startSipStack = settings.getIntSetting("startsipstack", settings.startSipStack);
            // register is read as text because several forms count; a first pass uses isTrue, a
            // second pass checks exact strings, and anything else falls through to the credential
            // detection.
            String registerValue = settings.getSetting("register", "");
            // Raising to 1 never lowers a level that is already 1 or more.
            if (settings.isTrue(registerValue, false)) {
                if (phone.auto_register < 1) {
                    phone.auto_register = 1;
                }
                if (settings.autoRegister < 1) {
                    settings.autoRegister = 1;
                }
            } else if (!settings.isTrue(registerValue, true)) {
                // Only a false value clears them here; without one the chains below keep level 2.
                phone.auto_register = 0;
                settings.autoRegister = 0;
            }
            // Exact strings only: false or 0 clear both levels and mustConnect; true or 2 raise
            // both to at least 1, and 2 also sets mustConnect. Example: TRUE in capitals is not
            // matched here and goes on to credential detection.
            if (registerValue.equals("false") || registerValue.equals("0")) {
                phone.auto_register = 0;
                settings.autoRegister = 0;
                settings.mustConnect = false;
            } else if (registerValue.equals("true") || registerValue.equals("2")) {
                if (phone.auto_register < 1) {
                    phone.auto_register = 1;
                }
                if (settings.autoRegister < 1) {
                    settings.autoRegister = 1;
                }
                if (registerValue.equals("2")) {
                    settings.mustConnect = true;
                }
            } else {
                // no explicit setting: register only if credentials are configured
                settings.registerState = 0;
                // User name search in order: the username field, the auth username field, then
                // keys username, t47r41, sipusername, authusername, sipuser, user, usr and
                // callerid; the first non-empty result ends the search. user and usr are taken
                // without decodeCredential.
                String username = phone.GetFieldUsername();
                if (username.length() < 1) {
                    username = phone.GetFieldAuthusername();
                }
                if (username.length() < 1) {
                    username = settings.decodeCredential(settings.getSetting("username", username));
                }
                if (username.length() < 1) {
                    username = settings.decodeCredential(settings.getSetting("t47r41", username).trim());
                }
                if (username.length() < 1) {
                    username = settings.decodeCredential(settings.getSetting("sipusername", username));
                    if (username.length() < 1) {
                        username = settings.decodeCredential(settings.getSetting("authusername", username));
                    }
                    if (username.length() < 1) {
                        username = settings.decodeCredential(settings.getSetting("sipuser", username));
                    }
                    if (username.length() < 1) {
                        username = settings.getSetting("user", username);
                    }
                    if (username.length() < 1) {
                        username = settings.getSetting("usr", username);
                    }
                    if (username.length() < 1) {
                        username = settings.decodeCredential(settings.getSetting("callerid", username));
                    }
                }
                // Password search: password with the stored password as default, then sippassword,
                // pwd, f83bgg63sp and md5. sippassword, pwd and f83bgg63sp are trimmed; pwd and
                // md5 are not decoded.
                String password = settings.decodeCredential(settings.getSetting("password", settings.password));
                if (password.length() < 1) {
                    password = settings.decodeCredential(settings.getSetting("sippassword", password).trim());
                    if (password.length() < 1) {
                        password = settings.getSetting("pwd", password).trim();
                    }
                }
                if (password.length() < 1) {
                    password = settings.decodeCredential(settings.getSetting("f83bgg63sp", password).trim());
                }
                if (password.length() < 1) {
                    password = settings.getSetting("md5", password);
                }
                // Passive mode clears levels below 2 whatever credentials exist; a level of 2 or
                // more set earlier stays.
                if (Session.passiveMode) {
                    if (phone.auto_register < 2) {
                        phone.auto_register = 0;
                    }
                    if (settings.autoRegister < 2) {
                        settings.autoRegister = 0;
                    }
                } else if (username != null && settings.passwordHash != null && username.length() > 0 && settings.passwordHash.length() > 0 && !username.equals("USERNAME") && !settings.passwordHash.equalsIgnoreCase("MD5AUTH")) {
                    // A stored password hash counts as a credential unless it is the MD5AUTH
                    // placeholder, and the user name must not be USERNAME.
                    if (phone.auto_register < 1) {
                        phone.auto_register = 1;
                    }
                    if (settings.autoRegister < 1) {
                        settings.autoRegister = 1;
                    }
                } else if (username != null && password != null && username.length() > 0 && password.length() > 0 && !(username.equals("USERNAME") && password.equals("PASSWORD"))) {
                    // Clear-text path: only the exact pair USERNAME and PASSWORD is rejected, so
                    // USERNAME with a real password still registers.
                    if (phone.auto_register < 1) {
                        phone.auto_register = 1;
                    }
                    if (settings.autoRegister < 1) {
                        settings.autoRegister = 1;
                    }
                } else {
                    // No usable credentials: levels below 2 fall to 0.
                    if (phone.auto_register < 2) {
                        phone.auto_register = 0;
                    }
                    if (settings.autoRegister < 2) {
                        settings.autoRegister = 0;
                    }
                }
            }
            // The settings level is overwritten with the phone's, so both end equal whatever the
            // branches above set.
            settings.autoRegister = phone.auto_register;
            // Boolean.valueOf gives true only for true in any case; unset keys use the false
            // default.
            phone.auto_capabilityrequest = Boolean.valueOf(settings.getSetting("capabilityrequest", "false"));
            phone.auto_natkeepalive = Boolean.valueOf(settings.getSetting("natkeepalive", "false"));
        } catch (Throwable t) {
        }
        try {
            // API ports: the listen port defaults to portBase and the connect port to
            // wpApiConnectPort, both chosen by the platform logic in applyConfiguration, so the
            // platform name changes these defaults.
            settings.wpApiCache = settings.getIntSetting("wpapicahche", settings.wpApiCache);
            settings.connectHost = settings.getSetting("wpapiconnecttoaddress", settings.connectHost).trim();
            settings.tcpListenPort = settings.getIntSetting("wpapilistenport", settings.portBase);
            settings.tlsListenPort = settings.getIntSetting("wpapilistenporttls", settings.tlsListenPort);
            Session.forceTls = settings.getIntSetting("wpapiforcetls", Session.forceTls);
            settings.udpListenPort = settings.getIntSetting("wpapiudplistenport", settings.udpListenPort);
            settings.maxLogSize = settings.getLongSetting("maxlogsize", settings.maxLogSize);
            Session.waveHeaderLen = settings.getIntSetting("waveheaderlen", Session.waveHeaderLen);
            settings.connectPort = settings.getIntSetting("wpapiconnectport", settings.wpApiConnectPort);
            settings.canUseUdpNotifications = settings.getIntSetting("canuseudpnotifications", settings.canUseUdpNotifications);
            settings.techPrefix = settings.getSetting("techprefix", settings.techPrefix).trim();
            // Rewrite rules start from the built-in default, then filters, numpxrewrite and
            // numrewriterules each replace the value when set; the last one present wins.
            settings.numberRewriteRules = settings.defaultNumberRewriteRules();
            settings.numberRewriteRules = settings.getSetting("filters", settings.numberRewriteRules).trim();
            settings.numberRewriteRules = settings.getSetting("numpxrewrite", settings.numberRewriteRules).trim();
            settings.numberRewriteRules = settings.getSetting("numrewriterules", settings.numberRewriteRules).trim();
            settings.numberRewriteRulesAdv = settings.getSetting("numrewriterulesadv", settings.numberRewriteRulesAdv).trim();
            if (settings.logLevel >= 5) {
                if (settings.numberRewriteRules.length() > 0 || settings.numberRewriteRulesAdv.length() > 0) {
                    phone.PutToDebugLog(5, "EVENT, number rewrite rules: " + settings.numberRewriteRules + " / " + settings.numberRewriteRulesAdv);
                }
            }
            settings.blacklist = settings.getSetting("blacklist", settings.blacklist).trim();
            settings.mediaEncHext = settings.getSetting("mediaenchext", settings.mediaEncHext).trim();
            Session.brandId = settings.getIntSetting("brandid", Session.brandId);
            settings.applyBrandSettings();
            // Presence levels of 3 or more are fixed and skip the setting; -1 from the setting
            // becomes 1.
            if (Session.enablePresence < 3) {
                Session.enablePresence = settings.getIntSetting("enablepresence", Session.enablePresence);
            }
            if (Session.enablePresence == -1) {
                Session.enablePresence = 1;
            }
            settings.enablePresenceSip = settings.getIntSetting("enablepresencesip", settings.enablePresenceSip);
            // Since -1 was turned into 1 just above, this suffixed read happens whenever presence
            // is 1; the key name is built from a stored value through keySuffix.
            if (Session.enablePresence == 1 || Session.enablePresence == -1) {
                settings.enablePresenceSip = settings.getIntSetting("enablepresencesip_" + settings.keySuffix(settings.getStoredValue(75149)), settings.enablePresenceSip);
            }
            if (Session.enableBlf < 3) {
                Session.enableBlf = settings.getIntSetting("enableblf", Session.enableBlf);
            }
            String systemusername = settings.getSetting("systemusername", "").trim();
            // A new system user name is saved only when it is non-empty, differs from the current
            // one and is not the USERNAME placeholder.
            if (systemusername.length() > 0 && !Session.systemUsername.equals(systemusername) && !systemusername.equals("USERNAME")) {
                Session.systemUsername = systemusername;
                settings.saveStringSetting("systemusername", Session.systemUsername);
            }
            settings.jobTime = settings.getSetting("jtime", settings.jobTime);
            // jhour and jmin default to -1; applyJobTime runs only when a minute of 0 or more is
            // given, whatever the hour.
            settings.jobHour = settings.getIntSetting("jhour", -1);
            settings.jobMinute = settings.getIntSetting("jmin", -1);
            if (settings.jobMinute >= 0) {
                settings.applyJobTime();
            }
            Session.packageName = settings.getSetting("packagename", Session.packageName).trim();
            Session.fcmClientId = settings.getSetting("fcmclientid", Session.fcmClientId).trim();
            Session.fcmGateway = settings.getSetting("fcmgateway", Session.fcmGateway).trim();
            // -5 marks lasthasfcm as not loaded yet; once it holds another value, the setting is
            // not read again.
            if (Session.lastHasFcm == -5) {
                Session.lastHasFcm = settings.getIntSetting("lasthasfcm", Session.lastHasFcm);
            }

            // Push notifications are applied, with reason code 7, only on a reload or when not yet
            // initialized.
            if (settings.reloadingSettings || !settings.pushInitialized) {
                settings.setPushNotifications(settings.getIntSetting("pushnotifications", Session.pushNotifications), 7);
            }

            // brandname is read after brandnamestr, so it wins when both are set.
            Session.brandName = settings.getSetting("brandnamestr", Session.brandName).trim();
            Session.brandName = settings.getSetting("brandname", Session.brandName).trim();
            Session.licenseId = settings.getSetting("licenseid", Session.licenseId).trim();
            Session.tunnelServerAddress = settings.getSetting("tunnelserveraddress", Session.tunnelServerAddress).trim();
            Session.preconfigServerAddress = settings.getSetting("preconfig_serveraddress", Session.preconfigServerAddress).trim();
            settings.opusExt = settings.getSetting("opusext", settings.opusExt).trim();
            settings.dropDuplicatePackets = settings.getIntSetting("dropduplicatepackets", settings.dropDuplicatePackets);

            String lastpresence = settings.getSetting("lastpresence", settings.lastPresence);
            // An empty lastpresence keeps the current one. invisible, in any case, starts
            // invisibleSince at the current time; any other value clears it to 0.
            if (lastpresence.length() > 0) {
                settings.lastPresence = lastpresence;
                if (settings.lastPresence.equalsIgnoreCase("invisible")) {
                    settings.invisibleSince = Session.now();
                } else {
                    settings.invisibleSince = 0L;
                }
            }
            settings.proxyUser = settings.getSetting("proxyusername", settings.proxyUser).trim();
            settings.proxyPassword = settings.getSetting("proxypassword", settings.proxyPassword).trim();
            settings.remoteProxyUsername = settings.getSetting("remoteproxyusername", settings.remoteProxyUsername).trim();
            settings.remoteProxyPassword = settings.getSetting("remoteproxypassword", settings.remoteProxyPassword).trim();
            settings.acceptText = settings.getSetting("accepttext", settings.acceptText).trim();
            settings.rejectText = settings.getSetting("rejecttext", settings.rejectText).trim();
            settings.getSockLocalIp = settings.getIntSetting("getsocklocalip", settings.getSockLocalIp);
            settings.opusPayload = settings.getIntSetting("opuspayload", settings.opusPayload);
            settings.opusWbPayload = settings.getIntSetting("opuswbpayload", settings.opusWbPayload);
            settings.opusUwbPayload = settings.getIntSetting("opusuwbpayload", settings.opusUwbPayload);
            settings.opusSwbPayload = settings.getIntSetting("opusswbpayload", settings.opusSwbPayload);
            // A positive opusallpayload overrides all four Opus payload types. Example: 111 sets
            // all four to 111; 0 keeps the individual keys.
            int opusAllPayload = settings.getIntSetting("opusallpayload", 0);
            if (opusAllPayload > 0) {
                settings.opusPayload = opusAllPayload;
                settings.opusWbPayload = opusAllPayload;
                settings.opusUwbPayload = opusAllPayload;
                settings.opusSwbPayload = opusAllPayload;
            }
            settings.opusChannels = settings.getIntSetting("opuschannels", settings.opusChannels);
            settings.g7221Payload = settings.getIntSetting("g7221payload", settings.g7221Payload);
            settings.g7221UwbPayload = settings.getIntSetting("g7221uwbpayload", settings.g7221UwbPayload);
            settings.g7221Bitrate = settings.getIntSetting("g7221bitrate", settings.g7221Bitrate);
            settings.g7221UwbBitrate = settings.getIntSetting("g7221uwbbitrate", settings.g7221UwbBitrate);
            Session.userAgent = settings.getSetting("useragent", Session.userAgent).trim();
            Session.sdpSessionName = settings.getSetting("sdpsessionname", Session.sdpSessionName).trim();
            settings.rDeviceId = settings.getSetting("rdeviceid", settings.rDeviceId).trim();
            settings.supportList = settings.getSetting("supportlist", settings.supportList).trim();
            settings.deviceAddress = settings.getSetting("deviceaddress", settings.deviceAddress).trim();
            settings.email = settings.getSetting("email", settings.email).trim();
            Session.sipProto = settings.getSetting("sipproto", Session.sipProto).trim();
            // A trailing colon is appended when missing. Example: sips becomes sips:.
            if (Session.sipProto.length() > 0 && Session.sipProto.charAt(Session.sipProto.length() - 1) != ':') {
                Session.sipProto += ":";
            }
            // ims3gpp is read only when either key is present; ims3gpp is read after ims3gp and
            // wins, and applyIms3gpp runs only then. The ims3gpp_ keys below are read in every
            // case.
            if (settings.getSetting("ims3gpp", "").length() > 0 || settings.getSetting("ims3gp", "").length() > 0) {
                Session.ims3gpp = settings.getIntSetting("ims3gp", Session.ims3gpp);
                Session.ims3gpp = settings.getIntSetting("ims3gpp", Session.ims3gpp);
                settings.applyIms3gpp();
            }
            Session.ims3gppMinPhoneLen = settings.getIntSetting("ims3gpp_minphonelen", Session.ims3gppMinPhoneLen);
            Session.ims3gppPhoneNum = settings.getIntSetting("ims3gpp_phonenum", Session.ims3gppPhoneNum);
            Session.ims3gppAuthUname = settings.getIntSetting("ims3gpp_authuname", Session.ims3gppAuthUname);
            Session.ims3gppSms = settings.getIntSetting("ims3gpp_sms", Session.ims3gppSms);
            Session.ims3gppSmsMultipart = settings.getIntSetting("ims3gpp_sms_multipart", Session.ims3gppSmsMultipart);
            Session.ims3gppSmsc = settings.getSetting("ims3gpp_smsc", Session.ims3gppSmsc);
            Session.ims3gppUssd = settings.getIntSetting("ims3gpp_ussd", Session.ims3gppUssd);

            // With 3GPP SMS on, negative composing and offline-chat values become 0 as defaults;
            // sendchatiscomposing and offlinechat read later can still change them.
            if (Session.ims3gppSms > 0) {
                if (Session.sendChatIsComposing < 0) {
                    Session.sendChatIsComposing = 0;
                }
            }
            if (Session.ims3gppSms > 0) {
                if (Session.offlineChat < 0) {
                    Session.offlineChat = 0;
                }
            }
            Session.sendChatIsComposing = settings.getIntSetting("sendchatiscomposing", Session.sendChatIsComposing);
            Session.enable3pcc = settings.getIntSetting("3pcc", Session.enable3pcc);
            Session.enable3pcc = settings.getIntSetting("enable_3pcc", Session.enable3pcc);
            // 3PCC above 1 needs license tier 40 or more; lower tiers drop to 1 with a warning.
            if (Session.enable3pcc > 1) {
                if (Session.licenseTier < 40) {
                    Session.enable3pcc = 1;
                    phone.PutToDebugLog(3, "WARNING, 3PCC is not available with this license");
                }
            }
            settings.tlsProtocol = settings.getSetting("tlsversion", settings.tlsProtocol).trim();
            // Transport: itransport, then transport as a number. configuredTransport keeps this
            // raw value, possibly negative; a negative value then falls back to defaultTransport,
            // the current transport and finally 0.
            int transport = settings.getIntSetting("itransport", settings.configuredTransport);
            transport = settings.getIntSetting("transport", transport);
            settings.configuredTransport = transport;
            if (transport < 0) {
                transport = settings.defaultTransport;
            }
            if (transport < 0) {
                transport = settings.transport;
            }
            if (transport < 0) {
                transport = 0;
            }
            settings.transport = transport;
            // TLS (2) needs license tier 40; lower tiers fall back to 1 with a warning.
            if (settings.transport == 2) {
                if (Session.licenseTier < 40) {
                    // tls not enabled
                    settings.transport = 1;
                    phone.PutToDebugLog(3, "WARNING, TLS is not available with this license");
                }
            }
            // Text forms udp, tcp and tls, in any case, set both transport fields to 0, 1 or 2 and
            // replace the numeric result above.
            String transportstr = settings.getSetting("transport", "");
            if (transportstr.equalsIgnoreCase("udp")) {
                settings.transport = settings.configuredTransport = 0;
            } else if (transportstr.equalsIgnoreCase("tcp")) {
                settings.transport = settings.configuredTransport = 1;
            } else if (transportstr.equalsIgnoreCase("tls")) {
                settings.transport = settings.configuredTransport = 2;
            }
            // mediaencryption is read after mediaenc and wins; the final value is also kept as
            // configuredMediaEncryption.
            settings.mediaEncryption = settings.getIntSetting("mediaenc", settings.mediaEncryption);
            settings.mediaEncryption = settings.getIntSetting("mediaencryption", settings.mediaEncryption);
            settings.configuredMediaEncryption = settings.mediaEncryption;
            settings.strictSrtp = settings.getIntSetting("strictsrtp", settings.strictSrtp);
            settings.permissiveSrtpDecode = settings.getIntSetting("permissivesrtpdecode", settings.permissiveSrtpDecode);
            settings.srtpSuite = settings.getSetting("srtp_suite", settings.srtpSuite);
            settings.canCreateMultipleTcpClients = settings.getIntSetting("cancreatemultipletcpclients", settings.canCreateMultipleTcpClients);
            settings.autoTransportUdpPacketLoss1 = settings.getIntSetting("autotransport_udppacketloss1", settings.autoTransportUdpPacketLoss1);
            settings.autoTransportUdpPacketLoss2 = settings.getIntSetting("autotransport_udppacketloss2", settings.autoTransportUdpPacketLoss2);
            settings.translateMode = settings.getIntSetting("translatemode", settings.translateMode);
            settings.udpReadTimeout = settings.getIntSetting("udpreadtimeout", settings.udpReadTimeout);
            Session.showServerInput = settings.getIntSetting("showserverinput", Session.showServerInput);
            Session.autoProvisioningMode = settings.getIntSetting("autoprovisioning", Session.autoProvisioningMode);
            // showserverinput 1 resolves to 0 when a fixed server address exists and to 2
            // otherwise.
            if (Session.showServerInput == 1) {
                if (Session.fixedServerAddress.length() > 0) {
                    Session.showServerInput = 0;
                } else {
                    Session.showServerInput = 2;
                }
            }
            Session.autoTransportDetect = settings.getBoolSetting("autotransportdetect", Session.autoTransportDetect);
            settings.canTransportSwitch = settings.getBoolSetting("canstransportswitch", settings.canTransportSwitch);
            settings.canTryUdpDirectEp = settings.getBoolSetting("cantryudpdirectep", settings.canTryUdpDirectEp);
            Session.allowSimpleUdpEncrypt = settings.getBoolSetting("allowsimpleudpencrypt", Session.allowSimpleUdpEncrypt);
            // ssidMatched becomes 1 when the ssidcode setting equals Session.ssidCode ignoring
            // case; it is never cleared here.
            if (Session.ssidCode.length() > 0) {
                if (settings.getSetting("ssidcode", "").trim().equalsIgnoreCase(Session.ssidCode)) {
                    Session.ssidMatched = 1;
                }
            }

            settings.autoTransportUdp = settings.getBoolSetting("autotransport_udp", settings.autoTransportUdp);
            settings.autoTransportTcpDirect = settings.getBoolSetting("autotransport_tcpdirect", settings.autoTransportTcpDirect);
            settings.autoTransportTcpDirect2 = settings.getBoolSetting("autotransport_tcpdirect2", settings.autoTransportTcpDirect2);
            settings.autoTransportTcpProxy = settings.getBoolSetting("autotransport_tcpproxy", settings.autoTransportTcpProxy);
            settings.autoTransportTcpProxySocks = settings.getBoolSetting("autotransport_tcpproxysocks", settings.autoTransportTcpProxySocks);
            settings.autoTransportTcpRemoteProxySocks = settings.getBoolSetting("autotransport_tcpremoteproxysocks", settings.autoTransportTcpRemoteProxySocks);
            settings.autoTransportRemoteProxyConnect = settings.getBoolSetting("autotransport_remoteproxyconnect", settings.autoTransportRemoteProxyConnect);
            settings.autoTransportTls = settings.getBoolSetting("autotransport_tls", settings.autoTransportTls);
            settings.autoTransportRemoteTunnel = settings.getBoolSetting("autotransport_remotetunnel", settings.autoTransportRemoteTunnel);
            settings.autoTransportProxyConnect = settings.getBoolSetting("autotransport_proxyconnect", settings.autoTransportProxyConnect);
            Session.autoTransportHttp = settings.getBoolSetting("autotransport_http", Session.autoTransportHttp);
            Session.directServerAddress = settings.getSetting("directserveraddress", Session.directServerAddress).trim();
            Session.directServerDomain = settings.getSetting("directserverdomain", Session.directServerDomain).trim();
            Session.backupServer = settings.getSetting("backupserver", Session.backupServer).trim();
            Session.backupServerDomain = settings.getSetting("backupserverdomain", Session.backupServerDomain).trim();
            // serveraddressfirst is the fallback for an empty direct server address.
            if (Session.directServerAddress.length() < 1) {
                Session.directServerAddress = settings.getSetting("serveraddressfirst", "").trim();
            }
            settings.audioDeviceIn = settings.getSetting("audiodevicein", settings.audioDeviceIn).trim();
            settings.audioDeviceOut = settings.getSetting("audiodeviceout", settings.audioDeviceOut).trim();
            settings.audioDeviceRing = settings.getSetting("audiodevicering", settings.audioDeviceRing).trim();
            settings.profileStatusText = settings.getSetting("profilestatustext", settings.profileStatusText).trim();
            settings.changeCodecForConf = settings.getIntSetting("changecodecforconf", settings.changeCodecForConf);
            settings.allowRuntimeCodecChange = settings.getIntSetting("allowruntimecodecchange", settings.allowRuntimeCodecChange);
            // Server types 3, 4 and 5 without a direct address switch to connection mode 2 and
            // turn STUN off unless useStun is 5 or more; the usestun keys read next can still set
            // it again.
            if (settings.getServerType() == 3 || settings.getServerType() == 4 || settings.getServerType() == 5) {
                if (Session.directServerAddress.length() < 1) {
                    settings.connectionMode = 2;
                    if (Session.useStun < 5) {
                        Session.useStun = 0;
                    }
                }
            }
            // use_rport is read after userport and wins.
            settings.useRport = settings.getIntSetting("userport", settings.useRport);
            settings.useRport = settings.getIntSetting("use_rport", settings.useRport);
            Session.useStun = settings.getIntSetting("usestun", Session.useStun);
            Session.useStun = settings.getIntSetting("use_stun", Session.useStun);
            Session.useStun = settings.getIntSetting("use_fast_stun", Session.useStun);
            Session.useStun = settings.getIntSetting("fast_stun", Session.useStun);
            // Four keys are read in order and the last set one wins; values above 5 become 2.
            if (Session.useStun > 5) {
                Session.useStun = 2;
            }
            // These four come from the phone's parameters rather than the settings store, default
            // 1; a final value below 1 turns RTP STUN off before the rtpstun keys are read.
            int stunParameter = phone.getParameter("usestun", 1);
            stunParameter = phone.getParameter("use_stun", stunParameter);
            stunParameter = phone.getParameter("use_fast_stun", stunParameter);
            stunParameter = phone.getParameter("fast_stun", stunParameter);
            if (stunParameter < 1) {
                Session.rtpStun = 0;
            }
            Session.rtpStun = settings.getIntSetting("rtpstun", Session.rtpStun);
            Session.rtpStun = settings.getIntSetting("use_rtpstun", Session.rtpStun);
            if (Session.rtpStun == 0 && Session.p2pRtp < 2) {
            }
            // With RTP STUN at 1, a LAN address or a peer on the same subnet sets it to -1 and
            // logs why at level 5.
            if (Session.rtpStun == 1) {
                if (settings.isLanAddress(settings.getStoredValue(45562))) {
                    Session.rtpStun = -1;
                    if (settings.logLevel >= 5) {
                        settings.log(5, "EVENT, turn off rtp stun on lan a " + settings.getStoredValue(45562));
                    }
                } else if (settings.isSameSubnet(settings.addressToString(settings.resolveAddress(settings.getStoredValue(45563))), settings.getStoredValue(45563))) {
                    Session.rtpStun = -1;
                    if (settings.logLevel >= 5) {
                        settings.log(5, "EVENT, turn off rtp stun on same subnet a " + settings.addressToString(settings.resolveAddress(settings.getStoredValue(45563))) + " " + settings.getStoredValue(45563));
                    }
                }
            }
            settings.dnsRecordTimeout = settings.getIntSetting("dnsrecordtimeout", settings.dnsRecordTimeout);
            Session.p2pSignaling = settings.getIntSetting("p2psignaling", Session.p2pSignaling);
            Session.p2pRtp = settings.getIntSetting("p2prtp", Session.p2pRtp);
            // fast_ice and use_fast_ice are read after p2prtp; the last set key wins.
            Session.p2pRtp = settings.getIntSetting("fast_ice", Session.p2pRtp);
            Session.p2pRtp = settings.getIntSetting("use_fast_ice", Session.p2pRtp);
            Session.p2pRtpEncrypt = settings.getIntSetting("p2prtpencryt", Session.p2pRtpEncrypt);
            if (Session.p2pRtp < 1) {
                settings.log(5, "EVENT, not using p2prtp");
            }
            settings.aqTest = settings.getIntSetting("aqtest", settings.aqTest);
            // aqtest above 0 turns both P2P RTP and STUN off, overriding their keys.
            if (settings.aqTest > 0) {
                Session.p2pRtp = 0;
                Session.useStun = 0;
            }
            settings.waitForStun = settings.getIntSetting("waitforstun", settings.waitForStun);
            settings.waitForMediaEnc = settings.getIntSetting("waitformediaench", settings.waitForMediaEnc);
            settings.doubleSendRtp = settings.getIntSetting("doublesendrtp", settings.doubleSendRtp);
            settings.disableNagle = settings.getIntSetting("disablenagle", settings.disableNagle);
            settings.allowShortPackets = settings.getIntSetting("allowshortpackets", settings.allowShortPackets);
            settings.allowEcho = settings.getIntSetting("allowecho", settings.allowEcho);
            settings.checkSystemHttpProxy = settings.getIntSetting("checksystemhttpproxy", settings.checkSystemHttpProxy);
            settings.pastMaxCallCount = settings.getIntSetting("pastmaxcallcount", settings.pastMaxCallCount);
            settings.multipleRtp = settings.getIntSetting("multiplertp", settings.multipleRtp);
            settings.userDirType = settings.getIntSetting("userdirtype", settings.userDirType);
            settings.useGsm = settings.getIntSetting("usegsm", settings.useGsm);
            settings.useGsm = settings.getIntSetting("use_gsm", settings.useGsm);
            settings.useIlbc = settings.getIntSetting("useilbc", settings.useIlbc);
            settings.useIlbc = settings.getIntSetting("use_ilbc", settings.useIlbc);
            settings.useSpeex = settings.getIntSetting("usespeex", settings.useSpeex);
            settings.useSpeex = settings.getIntSetting("use_speex", settings.useSpeex);
            settings.useSpeexWb = settings.getIntSetting("usespeexwb", settings.useSpeexWb);
            settings.useSpeexWb = settings.getIntSetting("use_speexwb", settings.useSpeexWb);
            settings.useSpeexUwb = settings.getIntSetting("usespeexuwb", settings.useSpeexUwb);
            settings.useSpeexUwb = settings.getIntSetting("use_speexuwb", settings.useSpeexUwb);
            settings.useOpus = settings.getIntSetting("useopus", settings.useOpus);
            settings.useOpus = settings.getIntSetting("use_opus", settings.useOpus);
            settings.useOpusWb = settings.getIntSetting("useopuswb", settings.useOpusWb);
            settings.useOpusWb = settings.getIntSetting("use_opuswb", settings.useOpusWb);
            settings.useOpusUwb = settings.getIntSetting("useopusuwb", settings.useOpusUwb);
            settings.useOpusUwb = settings.getIntSetting("use_opusuwb", settings.useOpusUwb);
            settings.useOpusSwb = settings.getIntSetting("useopusswb", settings.useOpusSwb);
            settings.useOpusSwb = settings.getIntSetting("use_opusswb", settings.useOpusSwb);
            settings.useG7221 = settings.getIntSetting("useg7221", settings.useG7221);
            settings.useG7221 = settings.getIntSetting("use_g7221", settings.useG7221);
            settings.useG7221Uwb = settings.getIntSetting("useg7221uwb", settings.useG7221Uwb);
            settings.useG7221Uwb = settings.getIntSetting("use_g7221uwb", settings.useG7221Uwb);

            // Opus encoder overrides; each keeps its current value when its key is unset.
            settings.fecOverride = settings.getIntSetting("opus_cfg_fec", settings.fecOverride);
            settings.opusAutoBiw = settings.getIntSetting("opus_autobiw", settings.opusAutoBiw);
            settings.dtxOverride = settings.getIntSetting("opus_cfg_dtx", settings.dtxOverride);
            settings.vbrOverride = settings.getIntSetting("opus_cfg_vbr", settings.vbrOverride);
            settings.packetlossOverride = settings.getIntSetting("opus_cfg_loss", settings.packetlossOverride);
            settings.complexityOverride = settings.getIntSetting("opus_cfg_complexity", settings.complexityOverride);
            settings.sampleRateOverride = settings.getIntSetting("opus_cfg_samplerate", settings.sampleRateOverride);
            settings.bitrateOverride = settings.getIntSetting("opus_cfg_bitrate", settings.bitrateOverride);
            settings.bandwidthOverride = settings.getIntSetting("opus_cfg_bw", settings.bandwidthOverride);

            settings.wrongPubRegDetected = settings.getIntSetting("wrongpubregdetected", settings.wrongPubRegDetected);
            settings.strictIp = settings.getBoolSetting("strictip", settings.strictIp);
            settings.needUnregister = settings.getBoolSetting("needunregister", settings.needUnregister);
            settings.showToasts = settings.getBoolSetting("showtoasts", settings.showToasts);
            settings.disableWbForPstn = settings.getIntSetting("disablewbforpstn", settings.disableWbForPstn);
            settings.optimizeCodecOnConf = settings.getIntSetting("optimizecodeconconf", settings.optimizeCodecOnConf);
            settings.detectLanPeers = settings.getIntSetting("detectlanpeers", settings.detectLanPeers);
            settings.disableWbOnMac = settings.getIntSetting("disablewbonmac", settings.disableWbOnMac);
            settings.releaseAfterWidebandCheck = settings.getBoolSetting("releaseafterwidebandcheck", settings.releaseAfterWidebandCheck);
            settings.reopenWithDifferentSampleRate = settings.getIntSetting("reopenwithdifferentsamplerate", settings.reopenWithDifferentSampleRate);
            settings.callRetryOnReject = settings.getIntSetting("callretryonreject", settings.callRetryOnReject);
            settings.canLoadG729 = settings.getIntSetting("canloadg729", settings.canLoadG729);
            settings.canLoadGsm = settings.getIntSetting("canloadgsm", settings.canLoadGsm);
            Session.alwaysAllowLowCodec = settings.getIntSetting("alwaysallowlowcodec", Session.alwaysAllowLowCodec);
            // alwaysallowlowcodec 1 is cancelled when any of the listed codec keys is set, so
            // explicit codec choices take over.
            if (Session.alwaysAllowLowCodec == 1) {
                if (settings.getSetting("useg729", "").length() > 0 || settings.getSetting("use_g729", "").length() > 0 || settings.getSetting("use_pcmu", "").length() > 0 || settings.getSetting("usepcmu", "").length() > 0 || settings.getSetting("use_pcma", "").length() > 0 || settings.getSetting("use_opus", "").length() > 0 || settings.getSetting("use_opuswb", "").length() > 0 || settings.getSetting("use_opusuwb", "").length() > 0 || settings.getSetting("use_speexwb", "").length() > 0 || settings.getSetting("usespeex", "").length() > 0 || settings.getSetting("use_speexuwb", "").length() > 0 || settings.getSetting("use_gsm", "").length() > 0 || settings.getSetting("use_ilbc", "").length() > 0) {
                    Session.alwaysAllowLowCodec = 0;
                }
            }
            settings.useG729 = settings.getIntSetting("useg729", settings.useG729);
            settings.useG729 = settings.getIntSetting("use_g729", settings.useG729);
            settings.playRing = settings.getIntSetting("playring", settings.playRing);
            settings.tonePlayerMode = settings.getIntSetting("toneplayermode", settings.tonePlayerMode);
            settings.playDisc = settings.getIntSetting("playdisc", settings.playDisc);
            settings.idleSeconds = settings.getLongSetting("idleseconds", settings.idleSeconds);
            settings.usePcmu = settings.getIntSetting("usepcmu", settings.usePcmu);
            settings.usePcmu = settings.getIntSetting("use_pcmu", settings.usePcmu);
            settings.usePcma = settings.getIntSetting("usepcma", settings.usePcma);
            settings.usePcma = settings.getIntSetting("use_pcma", settings.usePcma);

            // video
            {
                // Video codec switches; use_vp8 and use_vp9 are read after use_v8 and use_v9 and
                // win.
                settings.useH264 = settings.getIntSetting("use_h264", settings.useH264);
                settings.useH265 = settings.getIntSetting("use_h265", settings.useH265);
                settings.useH261 = settings.getIntSetting("use_h261", settings.useH261);
                settings.useH263 = settings.getIntSetting("use_h263", settings.useH263);
                settings.useMpeg4 = settings.getIntSetting("use_mpeg4", settings.useMpeg4);
                settings.useMpeg2 = settings.getIntSetting("use_mpeg2", settings.useMpeg2);
                settings.useMpeg1 = settings.getIntSetting("use_mpeg1", settings.useMpeg1);
                settings.useVp8 = settings.getIntSetting("use_v8", settings.useVp8);
                settings.useVp8 = settings.getIntSetting("use_vp8", settings.useVp8);
                settings.useVp9 = settings.getIntSetting("use_v9", settings.useVp9);
                settings.useVp9 = settings.getIntSetting("use_vp9", settings.useVp9);
                settings.useTheora = settings.getIntSetting("use_theora", settings.useTheora);
            }

            settings.maxJitterPackets = settings.getIntSetting("maxjitterpackets", settings.maxJitterPackets);
            settings.codecRetry = settings.getBoolSetting("codecretry", settings.codecRetry);
            // redialonfail default 2 leaves allowRecall alone; 0 caps it at 1 and 1 raises it to
            // at least 3. allowrecall, read next, overrides both.
            int redialOnFail = settings.getIntSetting("redialonfail", 2);
            if (redialOnFail == 0) {
                if (settings.allowRecall > 1) {
                    settings.allowRecall = 1;
                }
            } else if (redialOnFail == 1) {
                if (settings.allowRecall < 3) {
                    settings.allowRecall = 3;
                }
            }
            settings.allowRecall = settings.getIntSetting("allowrecall", settings.allowRecall);
            settings.jitterSize = settings.getIntSetting("jittersize", settings.jitterSize);
            // Jitter sizes outside 0 to 6 fall back to 3.
            if (settings.jitterSize < 0 || settings.jitterSize > 6) {
                settings.jitterSize = 3;
            }
            settings.allowSpeedup = settings.getIntSetting("allowspeedup", settings.allowSpeedup);
            settings.allowFirstDrop = settings.getIntSetting("allowfirstdrop", settings.allowFirstDrop);
            settings.rtpPort = settings.getIntSetting("rtpport", settings.rtpPort);
            settings.incRtpPort = settings.getIntSetting("incrtpport", settings.incRtpPort);
            settings.signalingPort = settings.getIntSetting("signalingport", settings.signalingPort);
            settings.disableWriteToDesktop = settings.getIntSetting("disablewritetodesktop", settings.disableWriteToDesktop);
            settings.natOpenPackets = settings.getIntSetting("natopenpackets", settings.natOpenPackets);
            settings.natOpenPacketsAlways = settings.getIntSetting("natopenpacketsalways", settings.natOpenPacketsAlways);
            settings.streamSoundIsRtp = settings.getIntSetting("streamsoundisrtp", settings.streamSoundIsRtp);
            // Streaming keys need a streaming license; without one, a set sendmediain_to or
            // sendmediaout_to is only logged as a warning and none of the keys is read.
            if (Session.streamingLicense >= 1) {
                settings.sendMediaType = settings.getIntSetting("sendmedia_type", settings.sendMediaType);
                settings.sendMediaLine = settings.getIntSetting("sendmediaout_line", settings.sendMediaLine);
                settings.sendMediaLine = settings.getIntSetting("sendmedia_line", settings.sendMediaLine);
                settings.sendMediaMarks = settings.getIntSetting("sendmedia_marks", settings.sendMediaMarks);
                settings.sendMediaInConf = settings.getIntSetting("sendmediain_conf", settings.sendMediaInConf);
                settings.sendMediaInTo = settings.getIntSetting("sendmediain_to", settings.sendMediaInTo);
                settings.sendMediaOutTo = settings.getIntSetting("sendmediaout_to", settings.sendMediaOutTo);
                settings.sendMediaFrom = settings.getIntSetting("sendmedia_from", settings.sendMediaFrom);
                settings.sendMediaToIp = settings.getSetting("sendmedia_to_ip", settings.sendMediaToIp);
                settings.sendMediaSeq = settings.getIntSetting("sendmedia_seq", settings.sendMediaSeq);
            } else {
                if (settings.getSetting("sendmediain_to", "").length() > 0 || settings.getSetting("sendmediaout_to", "").length() > 0) {
                    phone.PutToDebugLog(2, "WARNING,streaming not available with this license");
                }
            }
            settings.natOpenPacketType = settings.getIntSetting("natopenpackettype", settings.natOpenPacketType);
            settings.rejectCallsFromUnknown = settings.getIntSetting("rejectcallsfromunknown", settings.rejectCallsFromUnknown);
            settings.rejectCallTo = settings.getIntSetting("rejectcallto", settings.rejectCallTo);
            settings.setRInstance = settings.getIntSetting("setrinstance", settings.setRInstance);
            settings.setInstanceId = settings.getIntSetting("setinstanceid", settings.setInstanceId);
            settings.setRoutePath = settings.getIntSetting("setroutepath", settings.setRoutePath);
            settings.ciscoTest = settings.getIntSetting("ciscotest", settings.ciscoTest);
            // Extra register accounts and old FCM accounts are read only above license tier 30.
            if (Session.licenseTier > 30) {
                settings.extraRegisterAccounts = settings.getSetting("extraregisteraccounts", settings.extraRegisterAccounts);
                settings.oldFcmAccounts = settings.getSetting("oldfcmaccounts", settings.oldFcmAccounts);
            }
            settings.acceptSrvExpire = settings.getIntSetting("acceptsrvexpire", settings.acceptSrvExpire);
            settings.registerInterval = settings.getLongSetting("registerinterval", settings.registerInterval);
            settings.actualRegisterExpiresVal = settings.getLongSetting("actualregisterexpires_val", settings.actualRegisterExpiresVal);
            // The divisor is parsed only when present, with 2.0 as fallback when it does not
            // parse.
            if (settings.getSetting("actualregisterexpires_div", "").length() > 0) {
                settings.actualRegisterExpiresDiv = Session.parseFloat(settings.getSetting("actualregisterexpires_div", ""), 2.0F);
            }
            settings.allowList = settings.getSetting("allowlist", settings.allowList);
            settings.blfUserList = settings.getSetting("blfuserlist", settings.blfUserList);
            settings.presenceUserList = settings.getSetting("presenceuserlist", settings.presenceUserList);
            settings.exContactList = settings.getSetting("excontactlist", settings.exContactList);
            settings.authType = settings.getIntSetting("authtype", settings.authType);
            settings.newDialogForRefer = settings.getIntSetting("newdialogforrefer", settings.newDialogForRefer);
            settings.useServerDomainForRefer = settings.getIntSetting("useserverdomainforrefer", settings.useServerDomainForRefer);
            settings.allowRecordRouteComma = settings.getIntSetting("allowrecordroutecomma", settings.allowRecordRouteComma);
            settings.rrOrder = settings.getIntSetting("rrorder", settings.rrOrder);
            settings.maxLines = settings.getIntSetting("maxlines", settings.maxLines);
            settings.maxLinesEx = settings.getIntSetting("maxlinesex", settings.maxLinesEx);
            settings.discMode = settings.getIntSetting("discmode", settings.discMode);
            settings.checkLastSdpConnect = settings.getIntSetting("checklastsdpconnect", settings.checkLastSdpConnect);
            settings.transferType = settings.getIntSetting("transfertype", settings.transferType);
            settings.allowReplace = settings.getIntSetting("allowreplace", settings.allowReplace);
            settings.enableDirectCalls = settings.getIntSetting("enabledirectcalls", settings.enableDirectCalls);
            settings.sendRegisterNotifications = settings.getIntSetting("sendregisternotifications", settings.sendRegisterNotifications);
            settings.fineTuneHistory = settings.getSetting("finetunehistory", settings.fineTuneHistory);
            Session.askForWhitelist = settings.getIntSetting("askforwhitelist", Session.askForWhitelist);
            Session.scheduledWakeupStarted = settings.getIntSetting("scheduledwakeupstarted", Session.scheduledWakeupStarted);
            Session.serviceClassName = settings.getSetting("serviceclassname", Session.serviceClassName);
            Session.operationMode = settings.getIntSetting("operation_mode", Session.operationMode);
            Session.runService = settings.getIntSetting("runservice", Session.runService);
            Session.scheduledWakeup = settings.getIntSetting("scheduledwakeup", Session.scheduledWakeup);
            settings.dtmfPayload = settings.getIntSetting("dtmfpayload", settings.dtmfPayload);
            settings.checkViaAddress = settings.getIntSetting("checkviaaddress", settings.checkViaAddress);
            settings.audioBufferLength = settings.getIntSetting("audiobufferlength", settings.audioBufferLength);
            settings.enableAudioStreams = settings.getIntSetting("enableaudiostreams", settings.enableAudioStreams);
            settings.debugStreaming = settings.getIntSetting("debugstreaming", settings.debugStreaming);
            settings.hideUsernamePwdInput = settings.getBoolSetting("hideusernamepwdinput", settings.hideUsernamePwdInput);
            settings.transferDelay = settings.getIntSetting("transferdelay", settings.transferDelay);
            settings.transferWithReplace = settings.getIntSetting("transferwithreplace", settings.transferWithReplace);
            settings.transferWithReplace = settings.getIntSetting("transfwithreplace", settings.transferWithReplace);
            settings.inverseTransfer = settings.getIntSetting("inversetransfer", settings.inverseTransfer);
            settings.disconIncomingRefer = settings.getIntSetting("disconincomingrefer", settings.disconIncomingRefer);
            settings.subscribeForTransfer = settings.getIntSetting("subscribefortransfer", settings.subscribeForTransfer);
            Session.webrtcServerAddress = settings.getSetting("webrtcserveraddress", Session.webrtcServerAddress);
            settings.videoBandwidth = settings.getIntSetting("video_bandwidth", settings.videoBandwidth);
            settings.videoWidth = settings.getIntSetting("video_width", settings.videoWidth);
            settings.videoHeight = settings.getIntSetting("video_height", settings.videoHeight);
            settings.videoMinWidth = settings.getIntSetting("video_min_width", settings.videoMinWidth);
            settings.videoMinHeight = settings.getIntSetting("video_min_height", settings.videoMinHeight);
            settings.videoMaxWidth = settings.getIntSetting("video_max_width", settings.videoMaxWidth);
            settings.videoMaxHeight = settings.getIntSetting("video_max_height", settings.videoMaxHeight);
            settings.videoPortFfmpegSendTo = settings.getIntSetting("video_port_ffmpegsendto", settings.videoPortFfmpegSendTo);
            settings.videoPortFfplayListen = settings.getIntSetting("video_port_ffplaylisten", settings.videoPortFfplayListen);
            settings.holdOnTransfer = settings.getIntSetting("holdontransfer", settings.holdOnTransfer);
            settings.waitForTransferNotify = settings.getIntSetting("waitfortransfernotify", settings.waitForTransferNotify);
            settings.holdType = settings.getIntSetting("holdtypeonhold", settings.holdType);
            settings.holdType = settings.getIntSetting("holdtype", settings.holdType);
            settings.muteOnHold = settings.getIntSetting("muteonhold", settings.muteOnHold);
            settings.holdExplicit = settings.getIntSetting("holdexplicite", settings.holdExplicit);
            settings.defMute = settings.getIntSetting("defmute", settings.defMute);
            settings.defSetMuted = settings.getIntSetting("defsetmuted", settings.defSetMuted);
            settings.defSetHolded = settings.getIntSetting("defsetholded", settings.defSetHolded);
            settings.defSetHoldedVideo = settings.getIntSetting("defsetholdedvideo", settings.defSetHoldedVideo);
            settings.keepVideoSdpOnHold = settings.getIntSetting("keepvideosdponhold", settings.keepVideoSdpOnHold);
            Session.allowCallRedirect = settings.getIntSetting("allowcallredirect", Session.allowCallRedirect);
            Session.upnpMode = settings.getIntSetting("upnpnat", Session.upnpMode);
            Session.checkVolumeLevel = settings.getIntSetting("checkvolumelevel", Session.checkVolumeLevel);
            int commDevice = settings.getIntSetting("usecommdevice", Session.useCommDevice);
            Session.useCommDevice = commDevice;
            // usecommdevice 0 gives focusAudio 1 and 1 gives 2; other values keep focusAudio, and
            // focusaudio read later overrides all of these.
            if (commDevice == 0) {
                settings.focusAudio = 1;
            } else if (commDevice == 1) {
                settings.focusAudio = 2;
            }
            // Unset (negative) disablesamecall takes a build default: server and gateway builds 1,
            // applet, passive and web builds 0, mobile and tablet builds 1; other builds stay
            // negative unless the key is set.
            if (Session.disableSameCall < 0) {
                if (Session.isServerBuild || Session.isGatewayBuild) {
                    Session.disableSameCall = 1;
                } else if (Session.isAppletBuild || Session.passiveMode || Session.isWebBuild) {
                    Session.disableSameCall = 0;
                } else if (Session.isMobileBuild || Session.isTabletBuild) {
                    Session.disableSameCall = 1;
                }
            }
            Session.disableSameCall = settings.getIntSetting("disablesamecall", Session.disableSameCall);
            settings.forceReregister = settings.getIntSetting("forcereregister", settings.forceReregister);
            settings.searchForLocalAddress = settings.getIntSetting("searchforlocaladdress", settings.searchForLocalAddress);
            settings.acceptHoldChange = settings.getIntSetting("acceptholdchange", settings.acceptHoldChange);
            settings.addContactToRoute = settings.getIntSetting("addcontacttoroute", settings.addContactToRoute);
            settings.httpContentLength = settings.getIntSetting("httpcontentlength", settings.httpContentLength);
            settings.playbackStreamFormat = settings.getIntSetting("playbacksteamformat", settings.playbackStreamFormat);
            settings.realtimePlayback = settings.getIntSetting("realtimeplayback", settings.realtimePlayback);
            settings.voiceRecording = settings.getIntSetting("voicerecording", settings.voiceRecording);
            // Voice recording needs license tier 30 and a voice record license; otherwise it is
            // forced to 0 with a warning.
            if (settings.voiceRecording > 0 && (Session.licenseTier < 30 || Session.voiceRecordLicense < 1)) {
                settings.voiceRecording = 0;
                phone.PutToDebugLog(2, "WARNING,voice record not available with this license");
            }
            // With voicerecording set, the value is saved as lastepvoicerecording when it changed.
            // Without it, a stored value below 1 that differs is replaced and saved. Example:
            // stored 0 and current 1 saves 1; stored 2 is kept.
            if (settings.getSetting("voicerecording", "").length() > 0) {
                if (settings.lastEpVoiceRecording != settings.voiceRecording) {
                    settings.lastEpVoiceRecording = settings.voiceRecording;
                    settings.saveIntSetting("lastepvoicerecording", settings.lastEpVoiceRecording);
                }
            } else {
                settings.lastEpVoiceRecording = settings.getIntSetting("lastepvoicerecording", settings.lastEpVoiceRecording);
                if (settings.lastEpVoiceRecording < 1 && settings.lastEpVoiceRecording != settings.voiceRecording) {
                    settings.lastEpVoiceRecording = settings.voiceRecording;
                    settings.saveIntSetting("lastepvoicerecording", settings.lastEpVoiceRecording);
                }
            }
            settings.keepRecFiles = settings.getIntSetting("keeprecfiles", settings.keepRecFiles);
            // On Android a set androidvoicerecording forces recording to 1 or 0 and replaces the
            // value decided above.
            if (Session.isAndroid && settings.getSetting("androidvoicerecording", "").length() > 0) {
                if (settings.getBoolSetting("androidvoicerecording", false)) {
                    settings.voiceRecording = 1;
                } else {
                    settings.voiceRecording = 0;
                }
            }
            String voiceRecUpload = settings.getSetting("voicerecupload", "").trim();
            if (voiceRecUpload.length() > 0) {
                settings.setVoiceRecUpload(voiceRecUpload);
            }
            settings.voiceRecFormat = settings.getIntSetting("voicerecformat", settings.voiceRecFormat);
            settings.syncVoiceRec = settings.getIntSetting("syncvoicerec", settings.syncVoiceRec);
            settings.maxVoiceRecDiff = settings.getIntSetting("maxvoicerecdiff", settings.maxVoiceRecDiff);
            // Synchronized recording needs audio streams at level 3 or more.
            if (settings.enableAudioStreams < 3) {
                settings.syncVoiceRec = 0;
            }
            settings.voiceRecordingBuff = settings.getIntSetting("voicerecordingbuff", settings.voiceRecordingBuff);
            settings.voiceRecFilename = settings.getIntSetting("voicerecfilename", settings.voiceRecFilename);
            settings.voiceRecordingUploadSec = settings.getIntSetting("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
            settings.uploadRetry = settings.getIntSetting("ftpretry", settings.uploadRetry);
            settings.uploadRetry = settings.getIntSetting("uploadretry", settings.uploadRetry);
            settings.httpUploadMode = settings.getIntSetting("httpuploadmode", settings.httpUploadMode);
            settings.voiceRecFilenamePrefix = settings.getSetting("voicerecfilenameprefix", settings.voiceRecFilenamePrefix);
            settings.voiceRecFtpAddr = settings.getSetting("voicerecftp_addr", settings.voiceRecFtpAddr).trim();
            settings.voiceRecHttpAddr = settings.getSetting("voicerechttp_addr", settings.voiceRecHttpAddr).trim();
            // The FTP and HTTP uploaders read the retry mode and the voice-record upload addresses
            // under these names. The upload and FTP URLs have keys of their own, and certificates
            // are looked for in the user folder.
            settings.pendingUploadMode = settings.uploadRetryMode = settings.uploadRetry;
            // Non-empty voice-record FTP and HTTP addresses replace the upload URLs; empty ones
            // keep them.
            if (settings.voiceRecFtpAddr.length() > 0) settings.recordUploadUrl = settings.voiceRecFtpAddr;
            if (settings.voiceRecHttpAddr.length() > 0) settings.httpUploadUrl = settings.voiceRecHttpAddr;
            settings.uploadUrl = settings.getSetting("uploadurl", settings.uploadUrl).trim();
            settings.ftpUrl = settings.getSetting("ftpurl", settings.ftpUrl).trim();
            settings.certDir = settings.userDir;
            settings.pendingUploads = settings.getSetting("pendinguploads", settings.pendingUploads);
            settings.httpRecStreaming = settings.getIntSetting("httprecstreaming", settings.httpRecStreaming);
            settings.waitForUnregister = settings.getLongSetting("waitforunregister", settings.waitForUnregister);
            settings.unregExtraAccounts = settings.getIntSetting("unregextraccounts", settings.unregExtraAccounts);
            settings.clearCredentialsOnUnreg = settings.getIntSetting("clearcredentialsonunreg", settings.clearCredentialsOnUnreg);
            settings.disconUnregister = settings.getIntSetting("disconunregister", settings.disconUnregister);
            settings.callerIdDisplay = settings.getIntSetting("calleriddisplay", settings.callerIdDisplay);
            Session.autoUnregister = settings.getLongSetting("autounregister", Session.autoUnregister);
            settings.rejectAction = settings.getIntSetting("rejectaction", settings.rejectAction);
            settings.useHttpProxy = settings.getIntSetting("usehttpproxy", settings.useHttpProxy);
            settings.useHttpProxy = settings.getIntSetting("use_httpproxy", settings.useHttpProxy);
            settings.httpMode = settings.getIntSetting("httpmode", settings.httpMode);
            settings.favorizeContactAddr = settings.getIntSetting("favorizecontactaddr", settings.favorizeContactAddr);
            settings.checkTargetBranch = settings.getIntSetting("checktargetbranch", settings.checkTargetBranch);
            settings.contactAddress = settings.getIntSetting("contactaddress", settings.contactAddress);
            settings.contactAddressTransport = settings.getIntSetting("contactaddresstransport", settings.contactAddressTransport);
            settings.contactAddressFailback = settings.getIntSetting("contactaddressfailback", settings.contactAddressFailback);
            settings.unbindBeforeReregister = settings.getIntSetting("unbindbeforereregister", settings.unbindBeforeReregister);
            settings.maxQueueSize = settings.getIntSetting("audioqueuemaxsize", settings.maxQueueSize);
            settings.audioRecThread = settings.getIntSetting("audiorecthread", settings.audioRecThread);
            settings.audioPlayThread = settings.getIntSetting("audioplaythread", settings.audioPlayThread);
            settings.audioPlayThread2 = settings.getIntSetting("audioplaythread2", settings.audioPlayThread2);
            settings.asyncAudioOpen = settings.getIntSetting("asyncaudioopen", settings.asyncAudioOpen);
            settings.disconTransfer = settings.getIntSetting("discontransfer", settings.disconTransfer);
            settings.allowVendorServices = settings.getIntSetting("allowmizuservices", settings.allowVendorServices);
            settings.networkChecks = settings.getIntSetting("networkchecks", settings.networkChecks);
            settings.networkChecksDomain = settings.getSetting("networkchecksdomain", settings.networkChecksDomain);
            settings.checkSubscriptionState = settings.getIntSetting("checksubscriptionstate", settings.checkSubscriptionState);
            settings.ackForAuthRequest = settings.getIntSetting("ackforauthrequest", settings.ackForAuthRequest);
            settings.timerInterval = settings.getLongSetting("timer", settings.timerInterval);
            // A timer interval below 1 falls back to 10.
            if (settings.timerInterval < 1) {
                settings.timerInterval = 10;
            }
            settings.timer2Interval = settings.getLongSetting("timer2", settings.timer2Interval);
            // timer2 outside 1 to 1000 falls back to 10; any value other than 10 sets idleTimeout
            // to timer2 * 1200 * 10. Example: timer2 20 gives 240000. idletimeut, read later, can
            // still override it.
            if (settings.timer2Interval < 1 || settings.timer2Interval > 1000) {
                settings.timer2Interval = 10;
            }
            if (settings.timer2Interval != 10) {
                settings.idleTimeout = settings.timer2Interval * 1200 * 10;
            }
            settings.mainLogicWaitMultiplier = settings.getIntSetting("mainlogicwaitmultiplier", settings.mainLogicWaitMultiplier);
            settings.audioRecorder = settings.getIntSetting("audiorecorder", settings.audioRecorder);
            settings.useRoutingApi = settings.getIntSetting("useroutingapi", settings.useRoutingApi);
            settings.audioPlayer = settings.getIntSetting("audioplayer", settings.audioPlayer);
            settings.speakerphonePlayer = settings.getIntSetting("speakerphoneplayer", settings.speakerphonePlayer);
            settings.speakerphoneOutput = settings.getIntSetting("speakerphoneoutput", settings.speakerphoneOutput);
            settings.incomingCallAlert = settings.getIntSetting("incomingcallalert", settings.incomingCallAlert);
            settings.forceWifi = settings.getIntSetting("forcewifi", settings.forceWifi);
            settings.honorDataSaver = settings.getIntSetting("honordatasaver", settings.honorDataSaver);
            settings.honorDnd = settings.getIntSetting("honordnd", settings.honorDnd);
            settings.dndExceptions = settings.getSetting("dndexceptions", settings.dndExceptions);
            settings.honorAirplane = settings.getIntSetting("honorairplan", settings.honorAirplane);
            settings.aSpeakerMode = settings.getIntSetting("aspeakermode", settings.aSpeakerMode);
            settings.autoUseBluetooth = settings.getIntSetting("autousebluetooth", settings.autoUseBluetooth);
            settings.acceptHeader = settings.getSetting("acceptheader", settings.acceptHeader);
            settings.allowEventsHeader = settings.getSetting("alloweventsheader", settings.allowEventsHeader);

            Session.charsetSip = settings.getSetting("charset", Session.charsetSip);
            Session.charsetSip = settings.getSetting("charset_sip", Session.charsetSip);
            Session.charsetBytes = settings.getSetting("charset_bytes", Session.charsetBytes);
            Session.charsetMedia = settings.getSetting("charset_media", Session.charsetMedia);
            // An unsupported SIP charset is replaced by UTF-8, or by ISO-8859-1 when the
            // unsupported one was UTF-8; if that is also unsupported the charset becomes empty. An
            // illegal charset name makes Charset.isSupported throw, which is only logged and keeps
            // the name.
            if (Session.charsetSip.length() > 0) {
                try {
                    if (!Charset.isSupported(Session.charsetSip)) {
                        if (!Session.charsetSip.equalsIgnoreCase("UTF-8")) {
                            Session.charsetSip = "UTF-8";
                        } else {
                            Session.charsetSip = "ISO-8859-1";
                        }
                        if (!Charset.isSupported(Session.charsetSip)) {
                            Session.charsetSip = "";
                        }
                    }
                } catch (Throwable t) {
                    settings.logWarning(5, "phone.charset_sip not supported", t);
                }
            }
            // The same check for the byte charset; charset_media is not checked.
            if (Session.charsetBytes.length() > 0) {
                try {
                    if (!Charset.isSupported(Session.charsetBytes)) {
                        if (!Session.charsetBytes.equalsIgnoreCase("UTF-8")) {
                            Session.charsetBytes = "UTF-8";
                        } else {
                            Session.charsetBytes = "ISO-8859-1";
                        }
                        if (!Charset.isSupported(Session.charsetBytes)) {
                            Session.charsetBytes = "";
                        }
                    }
                } catch (Throwable t) {
                    settings.logWarning(5, "phone.charset_bytes not supported", t);
                }
            }
            settings.focusAudio = settings.getIntSetting("focusaudio", settings.focusAudio);
            settings.speakerMode = settings.getIntSetting("speakermode", settings.speakerMode);
            settings.enableRtcp = settings.getBoolSetting("enablertcp", settings.enableRtcp);
            // rtcp and prack are read after the longer keys and win.
            settings.enableRtcp = settings.getBoolSetting("rtcp", settings.enableRtcp);
            settings.enablePrack = settings.getBoolSetting("enableprack", settings.enablePrack);
            settings.enablePrack = settings.getBoolSetting("prack", settings.enablePrack);

            settings.sendSessionId = settings.getIntSetting("sessionid", settings.sendSessionId);
            settings.sendSessionId = settings.getIntSetting("sendsessionid", settings.sendSessionId);
            settings.sendRegistrationEvent = settings.getBoolSetting("sendregistrationevent", settings.sendRegistrationEvent);
            Session.alternateLocalPorts = settings.getSetting("alternatelocalports", Session.alternateLocalPorts);
            settings.hasConnect = settings.getBoolSetting("hasconnect", settings.hasConnect);
            Session.hasGui = settings.getBoolSetting("hasgui", Session.hasGui);
            settings.localAddrFromSock = settings.getIntSetting("localaddrfromsock", settings.localAddrFromSock);
            settings.udpConnect = settings.getIntSetting("udpconnect", settings.udpConnect);
            settings.optionsAnswer = settings.getIntSetting("optionsanswer", settings.optionsAnswer);
            settings.voicemail = settings.getIntSetting("voicemail", settings.voicemail);
            settings.voicemailFailed = settings.getIntSetting("voicemailfailed", settings.voicemailFailed);
            // adbtlc has two recognised values, each calling one API method on the phone; any
            // other value, including the default 0, does nothing.
            int itlc = settings.getIntSetting("adbtlc", 0);
            if (itlc == 741) {
                phone.API_SetBChange();
            } else if (itlc == 914) {
                phone.API_SetAChange();
            }
            // Voicemail needs license tier 30.
            if (Session.licenseTier < 30) {
                settings.voicemail = 0;
            }
            Session.voicemailNumber = settings.getSetting("voicemailnum", Session.voicemailNumber);

            settings.mustConnect = settings.getBoolSetting("mustconnect", settings.mustConnect);
            settings.preferUserSettings = settings.getBoolSetting("preferusersettings", settings.preferUserSettings);
            settings.hasHold = settings.getBoolSetting("hashold", settings.hasHold);
            settings.showButton19 = settings.getBoolSetting("hasmute", settings.showButton19);
            settings.checkSrvRecords = settings.getIntSetting("checksrvrecords", settings.checkSrvRecords);
            settings.checkMultiARecords = settings.getIntSetting("checkmultiarecords", settings.checkMultiARecords);
            settings.dnsCanFailover = settings.getIntSetting("dnscanfailower", settings.dnsCanFailover);
            settings.dnsCanFailover = settings.getIntSetting("srvcanfailower", settings.dnsCanFailover);
            settings.srvAllWeight = settings.getIntSetting("srvallweight", settings.srvAllWeight);
            settings.showButton1 = settings.getBoolSetting("hasredial", settings.showButton1);
            settings.refreshMixers = settings.getIntSetting("refreshmixers", settings.refreshMixers);
            settings.mediaOpenRst = settings.getIntSetting("mediaopenrst", settings.mediaOpenRst);
            settings.mediaOpenTimeout = settings.getLongSetting("mediaopentimeout", settings.mediaOpenTimeout);
            settings.useAudioDevicePlayback = settings.getBoolSetting("useaudiodeviceplayback", settings.useAudioDevicePlayback);
            settings.checkMicrophone = settings.getIntSetting("checkmicrophone", settings.checkMicrophone);
            // checkmicrophone 2 turns device recording on and -1 turns it off; other values keep
            // it.
            if (settings.checkMicrophone == 2) {
                settings.useAudioDeviceRecord = true;
            } else if (settings.checkMicrophone == -1) {
                settings.useAudioDeviceRecord = false;
            }

            // Text true or false adjusts checkMicrophone only at its extremes (-1 to 0 when on, 2
            // to 1 when off); the numbers -1 to 2 set both fields through the switch. Example: -1
            // gives no device recording and checkMicrophone 0.
            if (settings.getSetting("useaudiodevicerecord", "").length() > 0) {
                settings.useAudioDeviceRecord = settings.getBoolSetting("useaudiodevicerecord", settings.useAudioDeviceRecord);
                String recordDeviceValue = settings.getSetting("useaudiodevicerecord", "");
                if (recordDeviceValue.equalsIgnoreCase("false") || recordDeviceValue.equalsIgnoreCase("true")) {
                    if (settings.useAudioDeviceRecord && settings.checkMicrophone == -1) {
                        settings.checkMicrophone = 0;
                    } else if (!settings.useAudioDeviceRecord && settings.checkMicrophone == 2) {
                        settings.checkMicrophone = 1;
                    }
                } else if (recordDeviceValue.equals("-1") || recordDeviceValue.equals("0") || recordDeviceValue.equals("1") || recordDeviceValue.equals("2")) {
                    switch (Session.toInt(recordDeviceValue, -2)) {
                        case 2:
                            settings.useAudioDeviceRecord = true;
                            settings.checkMicrophone = 2;
                            break;
                        case 1:
                            settings.useAudioDeviceRecord = true;
                            settings.checkMicrophone = 1;
                            break;
                        case 0:
                            settings.useAudioDeviceRecord = true;
                            settings.checkMicrophone = 0;
                            break;
                        case -1:
                            settings.useAudioDeviceRecord = false;
                            settings.checkMicrophone = 0;
                            break;
                    }
                }
            }

            settings.showButton25 = settings.getBoolSetting("hasconference", settings.showButton25);
            settings.conferenceAddAllLines = settings.getIntSetting("conference_addalllines", settings.conferenceAddAllLines);
            settings.conferenceTrackLines = settings.getIntSetting("conference_tracklines", settings.conferenceTrackLines);
            settings.hasAudio = settings.getBoolSetting("hasaudio", settings.hasAudio);
            Session.logToConsole = settings.getIntSetting("logtoconsole", Session.logToConsole);
            Session.logcat = settings.getBoolSetting("logcat", Session.logcat);
            Session.systemOut = settings.getBoolSetting("systemout", Session.systemOut);
            Session.logQueueSize = settings.getIntSetting("logquesize", Session.logQueueSize);
            settings.changeAudioDevImmediate = settings.getBoolSetting("changeaudiodevimmediate", settings.changeAudioDevImmediate);
            settings.autoAcceptPresenceRequests = settings.getIntSetting("autoacceptpresencrequests", settings.autoAcceptPresenceRequests);
            settings.forceGc = settings.getIntSetting("forcegc", settings.forceGc);
            settings.invRecordRoute = settings.getBoolSetting("invrecordroute", settings.invRecordRoute);
            settings.changeSpToRing = settings.getIntSetting("changesptoring", settings.changeSpToRing);
            Session.sendSessionProgress = settings.getIntSetting("sendsessionprogress", Session.sendSessionProgress);
            settings.discCode = settings.getIntSetting("disccode", settings.discCode);
            settings.disableLocalhostQuery = settings.getIntSetting("disablelocalhostquery", settings.disableLocalhostQuery);
            settings.userRejectDiscCode = settings.getIntSetting("userrejectdisccode", settings.userRejectDiscCode);
            settings.keepAliveInterval = settings.getLongSetting("keepaliveival", settings.keepAliveInterval);
            // sipkeepalive false clears the keep-alive interval whatever keepaliveival says.
            if (!settings.getBoolSetting("sipkeepalive", true)) {
                settings.keepAliveInterval = 0;
            }
            settings.rtpKeepAliveInterval = settings.getLongSetting("rtpkeepaliveival", settings.rtpKeepAliveInterval);
            settings.rtpKeepAliveMultiplier = settings.getLongSetting("rtpkeepalivemultiplier", settings.rtpKeepAliveMultiplier);
            settings.keepAliveType = settings.getIntSetting("keepalivetype", settings.keepAliveType);
            settings.presenceExpire = settings.getLongSetting("presenceexpiresec", settings.presenceExpire);
            settings.presenceExpire = settings.getLongSetting("presenceexpire", settings.presenceExpire);
            settings.ringTimeout = settings.getLongSetting("ringtimeot", settings.ringTimeout);
            settings.ringTimeout = settings.getLongSetting("ringtimeout", settings.ringTimeout);
            settings.callTimeout = settings.getLongSetting("calltimeout", settings.callTimeout);
            // Without a call timeout, maxCallDuration is 60*60*1200*15 = 64,800,000, which fits in
            // an int; a positive timeout is used as given.
            if (settings.callTimeout < 1) {
                settings.maxCallDuration = 60 * 60 * 1200 * 15;
            } else {
                settings.maxCallDuration = settings.callTimeout;
            }
            settings.idleTimeout = settings.getLongSetting("idletimeut", settings.idleTimeout);
            // Four keys for the same flag; the last set one wins.
            settings.hasIncomingCall = settings.getIntSetting("hasincomigcall", settings.hasIncomingCall);
            settings.hasIncomingCall = settings.getIntSetting("hasincomingcall", settings.hasIncomingCall);
            settings.hasIncomingCall = settings.getIntSetting("hasincomingcallpopup", settings.hasIncomingCall);
            settings.hasIncomingCall = settings.getIntSetting("incomingcallpopup", settings.hasIncomingCall);
            settings.hasLogo = settings.getBoolSetting("haslogo", settings.hasLogo);
            settings.stereoMode = settings.getBoolSetting("stereomode", settings.stereoMode);
            settings.startRecordingFirst = settings.getBoolSetting("startrecordingfirst", settings.startRecordingFirst);
            settings.enableAecOnMac = settings.getBoolSetting("enableaeconmac", settings.enableAecOnMac);
            settings.opusOnMac32bit = settings.getBoolSetting("opusonmac32bit", settings.opusOnMac32bit);
            settings.sendRtpOnMuted = settings.getBoolSetting("sendrtponmuted", settings.sendRtpOnMuted);
            settings.checkHeadset = settings.getBoolSetting("checkheadset", settings.checkHeadset);
            Session.fcmSent = settings.getIntSetting("fcmsent", Session.fcmSent);
            settings.sendRtpOnFailed = settings.getIntSetting("sendrtponfailed", settings.sendRtpOnFailed);
            settings.sendRtpOnDisabled = settings.getIntSetting("sendrtpondisabled", settings.sendRtpOnDisabled);

            // show message
            String msg = settings.getSetting("messagedlg", "");
            // A non-empty messagedlg shows a modal confirm dialog that holds up start-up until it
            // is closed.
            if (msg.length() > 0) {
                JOptionPane.showConfirmDialog(null, msg, "Quarivia -Message", JOptionPane.DEFAULT_OPTION);
            }
            settings.sendMac = settings.getBoolSetting("sendmac", settings.sendMac);
            settings.sendSipLine = settings.getSetting("sendsipline", settings.sendSipLine);
            settings.ringtone = settings.getSetting("ringtone", settings.ringtone);
            settings.ringtoneOut = settings.getSetting("ringtoneout", settings.ringtoneOut);
            settings.playDtmfSound = settings.getIntSetting("playdtmfsound", settings.playDtmfSound);
            settings.beepOnConnect = settings.getIntSetting("beeponconnect", settings.beepOnConnect);
            settings.beepOnIncoming = settings.getIntSetting("beeponincoming", settings.beepOnIncoming);
            settings.ringInCall = settings.getIntSetting("ringincall", settings.ringInCall);
            settings.geolocation = settings.getIntSetting("geolocation", settings.geolocation);
            // Geolocation above 0 hands a geo check to AsyncTask with its task code.
            if (settings.geolocation > 0) new AsyncTask(settings, AsyncTask.TASK_CHECKGEO);
            settings.altExternPublicIp = settings.getIntSetting("altexternpublicip", settings.altExternPublicIp);
            settings.extCheckLocalIp = settings.getIntSetting("extchecklocalip", settings.extCheckLocalIp);
            settings.beepType = settings.getIntSetting("beeptype", settings.beepType);
            settings.vadStatInterval = settings.getLongSetting("vadstat_ival", settings.vadStatInterval);
            settings.enableNoMicVoiceWarning = settings.getIntSetting("enablenomicvoicewarning", settings.enableNoMicVoiceWarning);
            settings.vadStat = settings.getIntSetting("vadstat", settings.vadStat);
            // vadstat 1 becomes 2 on latency above 1500; at 2 or more, vadMode rises to 4 unless
            // it is 1 or already 4 or above. alwaysvad and vad, read next, override the mode.
            if (settings.vadStat == 1) {
                if (settings.getLatency() > 1500) {
                    settings.vadStat = 2;
                }
            }
            if (settings.vadStat > 1) {
                if (settings.vadMode < 4 && settings.vadMode != 1) {
                    settings.vadMode = 4;
                }
            }
            settings.vadMode = settings.getIntSetting("alwaysvad", settings.vadMode);
            settings.vadMode = settings.getIntSetting("vad", settings.vadMode);
            settings.forceVad = settings.getIntSetting("forcevad", settings.forceVad);
            settings.vadByLine = settings.getIntSetting("vadbyline", settings.vadByLine);
            settings.proximitySensor = settings.getIntSetting("proximitysensor", settings.proximitySensor);

            // audio processing
            {
                settings.plc = settings.getBoolSetting("plc", settings.plc);
                settings.aec = settings.getIntSetting("aec", settings.aec);
                // aec2 defaults to 1: below 1 turns fast AEC off, above 1 sets it to 2 and above 2
                // also sets aecVolume to 2; at exactly 1 an aec level above 2 sets fast AEC to 2.
                int aec2 = settings.getIntSetting("aec2", 1);
                if (aec2 < 1) {
                    settings.aecFast = 0;
                } else if (aec2 > 1) {
                    settings.aecFast = 2;
                    if (aec2 > 2) {
                        settings.aecVolume = 2;
                    }
                } else if (settings.aec > 2) {
                    settings.aecFast = 2;
                }
                // Fast AEC still at 1 with AEC requested but not available becomes 2.
                if (settings.aecFast == 1) {
                    if (settings.aec > 0 && !settings.isAecAvailable()) {
                        settings.aecFast = 2;
                    }
                }
                settings.aecFast = settings.getIntSetting("aec_fast", settings.aecFast);
                settings.aecVolume = settings.getIntSetting("aec_volume", settings.aecVolume);
                // AEC off with fast AEC still 1 clears fast AEC, after the explicit keys are read.
                if (settings.aec < 1 && settings.aecFast == 1) {
                    settings.aecFast = 0;
                }
                settings.denoise = settings.getIntSetting("denoise", settings.denoise);
                settings.silenceSuppress = settings.getIntSetting("silencesupress", settings.silenceSuppress);
                // -1 means automatic: off, unless latency is above 1000, fastNetworkLevel is below
                // 1 and silenceSuppressForce is not 0. The force value used is the one before
                // silencesupressforce is read below.
                if (settings.silenceSuppress == -1) {
                    settings.silenceSuppress = 0;
                    if (settings.getLatency() > 1000) {
                        if (settings.fastNetworkLevel() < 1) { // not fast network
                            if (settings.silenceSuppressForce != 0) {
                                phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
                                settings.silenceSuppress = 1;
                            }
                        }
                    }
                }
                settings.silenceSuppressForce = settings.getIntSetting("silencesupressforce", settings.silenceSuppressForce);
                // A force of 0 or 1 then overrides the result; other values keep it.
                if (settings.silenceSuppressForce == 0) {
                    settings.silenceSuppress = 0;
                } else if (settings.silenceSuppressForce == 1) {
                    settings.silenceSuppress = 1;
                }
                // Latency above 2000 raises the server VAD level to 3 when it is lower.
                if (Session.serverVadLevel < 3) {
                    if (settings.getLatency() > 2000) {
                        Session.serverVadLevel = 3;
                    }
                }

                settings.agc = settings.getIntSetting("agc", settings.agc);
                settings.denoise = settings.getIntSetting("denoise", settings.denoise);
                // silencesupress_fast defaults to the final silenceSuppress value.
                settings.silenceSuppressFast = settings.getIntSetting("silencesupress_fast", settings.silenceSuppress);
                settings.agc = settings.getIntSetting("agc", settings.agc);
                settings.agcFast = settings.getIntSetting("agc_fast", settings.agcFast);

                // An AEC level below 3 with no AEC available switches AEC, denoise, silence
                // suppression and AGC off together.
                if (settings.aec < 3 && !settings.isAecAvailable()) {
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 0");
                    settings.aec = settings.denoise = settings.silenceSuppress = settings.agc = 0;
                }
                settings.codecFrameCount = settings.getIntSetting("codecframecount", settings.codecFrameCount);
                settings.useLastRecvFrameCount = settings.getIntSetting("uselastrecvframecount", settings.useLastRecvFrameCount);
                settings.ptime = settings.getIntSetting("ptime", settings.ptime);
                settings.incCodecFrameCount = settings.getIntSetting("inccodecframecount", settings.incCodecFrameCount);
                settings.incCodecFrameCountHttp = settings.getIntSetting("inccodecframecounthttp", settings.incCodecFrameCountHttp);
            }
            settings.autoServerSelect = settings.getBoolSetting("autoserverselect", settings.autoServerSelect);
            settings.volumeControlMode = settings.getIntSetting("hasvolume", settings.volumeControlMode);
            // displayvolumecontrols false hides all volume controls (mode 0); true raises mode 0
            // or less to 1; other text keeps the hasvolume value.
            String displayVolumeControls = settings.getSetting("displayvolumecontrols", "");
            if (displayVolumeControls.equalsIgnoreCase("false")) {
                settings.volumeControlMode = 0;
            } else if (displayVolumeControls.equalsIgnoreCase("true")) {
                if (settings.volumeControlMode < 1) {
                    settings.volumeControlMode = 1;
                }
            }
            // Both default to -2 meaning unset. textmessaging wins when -1 or more; otherwise
            // haschat 0 to 4 maps to 0, 3, 5, 6 and -1. Example: haschat 2 without textmessaging
            // gives 5; haschat 7 changes nothing.
            int haschat = settings.getIntSetting("haschat", -2);
            int textMessaging = settings.getIntSetting("textmessaging", -2);
            if (textMessaging >= -1) {
                Session.textMessaging = textMessaging;
            } else if (haschat >= 0) {
                switch (haschat) {
                    case 0:
                        Session.textMessaging = 0;
                        break;
                    case 1:
                        Session.textMessaging = 3;
                        break;
                    case 2:
                        Session.textMessaging = 5;
                        break;
                    case 3:
                        Session.textMessaging = 6;
                        break;
                    case 4:
                        Session.textMessaging = -1;
                        break;
                }
            }
            settings.hasCall = settings.getIntSetting("hascall", settings.hasCall);
            settings.volumeIcons = settings.getIntSetting("volumeicons", settings.volumeIcons);
            settings.pwdEncrypted = settings.getIntSetting("pwdencrypted", settings.pwdEncrypted);
            Session.encryptionMethod = settings.getIntSetting("encryptionmethod", Session.encryptionMethod);
            Session.encryptionSeries = settings.getIntSetting("encryptionseries", Session.encryptionSeries);
            // An encryption series above 1 applies its extra settings.
            if (Session.encryptionSeries > 1) {
                settings.applyEncryptionSeries();
            }
            settings.aecRecBuffCount = settings.getIntSetting("aecrecbuffcount", settings.aecRecBuffCount);
            settings.stats = settings.getIntSetting("stats", settings.stats);
            settings.stats = settings.getIntSetting("jsscripstats", settings.stats);
            settings.rtpStat = settings.getIntSetting("rtpstat", settings.rtpStat);
            settings.sipMsgNotifications = settings.getIntSetting("sipmsgnotifications", settings.sipMsgNotifications);
            settings.quariviaToJsMode = settings.getIntSetting("webphonetojsmode", settings.quariviaToJsMode);
            settings.keepDeviceAwakeInCall = settings.getIntSetting("keepdeviceawakeincall", settings.keepDeviceAwakeInCall);
            settings.httpSessionTimeout = settings.getLongSetting("httpsessiontimeout", settings.httpSessionTimeout);
            settings.aecFilterLength = settings.getIntSetting("aecfilterlength", settings.aecFilterLength);
            settings.playSideAec = settings.getIntSetting("playsideaec", settings.playSideAec);
            settings.checkIfSdpReceived = settings.getIntSetting("checkifsdpreceived", settings.checkIfSdpReceived);
            settings.autoCfgSave = settings.getIntSetting("autocfgsave", settings.autoCfgSave);
            settings.asyncFileSave = settings.getIntSetting("asyncfilesave", settings.asyncFileSave);
            // autocfgsave 0 hides the save checkbox.
            if (settings.autoCfgSave == 0) {
                phone.jCheckBox1.setVisible(false);
            }
            settings.unlockPhone = settings.getBoolSetting("unlockphone", settings.unlockPhone);
            settings.multilineGui = settings.getBoolSetting("multilinegui", settings.multilineGui);
            settings.handleAppletStop = settings.getBoolSetting("handleappletstop", settings.handleAppletStop);
            settings.cpuAlwaysPartialLock = settings.getBoolSetting("cpualwayspartiallock", settings.cpuAlwaysPartialLock);
            settings.cpuPartialLock = settings.getBoolSetting("cpupartiallock", settings.cpuPartialLock);

            settings.autoMute = settings.getIntSetting("automute", settings.autoMute);
            settings.disableTransferRequests = settings.getIntSetting("disabletransferrequests", settings.disableTransferRequests);
            settings.strictSsrc = settings.getIntSetting("strictssrc", settings.strictSsrc);
            settings.acceptSettingsFromSip = settings.getIntSetting("acceptsettingsfromsip", settings.acceptSettingsFromSip);
            settings.enableAutoAccept = settings.getIntSetting("enableautoaccept", settings.enableAutoAccept);
            // autoaccept counts only when enableautoaccept is absent: true gives 3, any other
            // value 1.
            if (settings.getSetting("autoaccept", "").length() > 0) {
                if (settings.getSetting("enableautoaccept", "").length() < 1) {
                    if (settings.getBoolSetting("autoaccept", false)) {
                        settings.enableAutoAccept = 3;
                    } else {
                        settings.enableAutoAccept = 1;
                    }
                }
            }
            settings.autoAcceptDelay = settings.getIntSetting("autoacceptdelay", settings.autoAcceptDelay);
            settings.autoAcceptHeader = settings.getSetting("autoacceptsipheader", settings.autoAcceptHeader).toLowerCase(Session.locale);
            settings.autoAcceptHeader = settings.getSetting("autoacceptheader", settings.autoAcceptHeader).toLowerCase(Session.locale);
            settings.autoIgnore = settings.getIntSetting("autoignore", settings.autoIgnore);
            settings.checkNativeCall = settings.getIntSetting("checknativecall", settings.checkNativeCall);
            Session.nativeCallIntegration = settings.getIntSetting("nativecallintegration", Session.nativeCallIntegration);
            settings.hideAutoCalls = settings.getIntSetting("hideautocalls", settings.hideAutoCalls);
            settings.hideAutoCalls = settings.getIntSetting("hideautocall", settings.hideAutoCalls);
            settings.useNativeAudio = settings.getIntSetting("usenativeaudio", settings.useNativeAudio);
            settings.preinitWinAudio = settings.getIntSetting("preinitwinaudio", settings.preinitWinAudio);
            Session.checkVolumeSettings = settings.getIntSetting("checkvolumesettings", Session.checkVolumeSettings);
            Session.separateChatDialog = settings.getIntSetting("separatechatdiag", Session.separateChatDialog);
            Session.notifyChatId = settings.getIntSetting("nitifychatid", Session.notifyChatId);
            settings.rejectOnPhoneBusy = settings.getIntSetting("rejectonphonebusy", settings.rejectOnPhoneBusy);
            // rejectonvoipbusy is used only when present, default 3: 3 picks 0 on latency below
            // 770 and 1 otherwise, and 0 means reject on busy. Example: latency 500 gives reject
            // on busy. rejectonbusy, read later, overrides it.
            int rejectOnVoipBusy = 3;
            if (settings.getSetting("rejectonvoipbusy", "").length() > 0) {
                rejectOnVoipBusy = settings.getIntSetting("rejectonvoipbusy", rejectOnVoipBusy);
                if (rejectOnVoipBusy == 3) {
                    if (settings.getLatency() < 770) {
                        rejectOnVoipBusy = 0;
                    } else {
                        rejectOnVoipBusy = 1;
                    }
                }
                if (rejectOnVoipBusy == 0) {
                    settings.rejectOnBusy = true;
                } else {
                    settings.rejectOnBusy = false;
                }
            }
            settings.callForwardOnBusy = settings.getSetting("callforwardonbusy", settings.callForwardOnBusy).trim();
            settings.callForwardAlways = settings.getSetting("callforwardalways", settings.callForwardAlways).trim();
            settings.callForwardOnNoAnswer = settings.getSetting("callforwardonnoanswer", settings.callForwardOnNoAnswer).trim();
            settings.callForwardOnNoAnswerTimeout = settings.getIntSetting("callforwardonnoanswertimeout", settings.callForwardOnNoAnswerTimeout);
            settings.allowTransferNotConnectedCalls = settings.getBoolSetting("allowtransfernotconnectedcalls", settings.allowTransferNotConnectedCalls);
            settings.rejectOnBusy = settings.getBoolSetting("rejectonbusy", settings.rejectOnBusy);
            settings.maxSimCalls = settings.getIntSetting("maxsimcalls", settings.maxSimCalls);
            settings.autoHold = settings.getIntSetting("autohold", settings.autoHold);
            settings.detectDtmf = settings.getIntSetting("detectdtmf", settings.detectDtmf);
            // autoanswer_forward defaults to -1, which leaves forwarding untouched; 0 to 5 each
            // set a fixed combination of forward targets, ignore mode, auto answer and auto
            // accept. Values above 5 change nothing.
            int aa_fwd = settings.getIntSetting("autoanswer_forward", -1);
            if (aa_fwd >= 0) {
                if (aa_fwd == 0) {
                    settings.callForwardAlways = "";
                    settings.activeBusyForward = "";
                    settings.callForwardOnNoAnswer = "";
                    settings.autoIgnore = 0;
                    settings.autoAnswer = false;
                    settings.enableAutoAccept = 1;
                } else if (aa_fwd == 1) {
                    settings.callForwardAlways = "";
                    settings.activeBusyForward = "";
                    settings.callForwardOnNoAnswer = "";
                    settings.autoIgnore = 0;
                    settings.autoAnswer = true;
                    settings.enableAutoAccept = 3;
                } else if (aa_fwd == 2) { // always
                    // Always-forward takes the first non-empty target from its own, the on-busy,
                    // the active busy and the no-answer targets.
                    if (settings.callForwardAlways.length() < 1) {
                        settings.callForwardAlways = settings.callForwardOnBusy;
                    }
                    if (settings.callForwardAlways.length() < 1) {
                        settings.callForwardAlways = settings.activeBusyForward;
                    }
                    if (settings.callForwardAlways.length() < 1) {
                        settings.callForwardAlways = settings.callForwardOnNoAnswer;
                    }
                    settings.activeBusyForward = "";
                    settings.autoIgnore = 0;
                    settings.autoAnswer = false;
                    settings.enableAutoAccept = 0;
                } else if (aa_fwd == 3) { // busy
                    // Busy forward takes the first non-empty target from its own, the always and
                    // the on-busy targets; the always target is then cleared.
                    if (settings.activeBusyForward.length() < 1) {
                        settings.activeBusyForward = settings.callForwardAlways;
                    }
                    if (settings.activeBusyForward.length() < 1) {
                        settings.activeBusyForward = settings.callForwardOnBusy;
                    }
                    settings.callForwardAlways = "";
                    settings.autoIgnore = 0;
                    settings.autoAnswer = false;
                    settings.enableAutoAccept = 0;
                } else if (aa_fwd == 4) {
                    // Mode 4 sets ignore level 1 and mode 5 ignore level 2, both with forwarding
                    // and answering off; the no-answer target is kept in these two modes.
                    settings.callForwardAlways = "";
                    settings.activeBusyForward = "";
                    settings.autoIgnore = 1;
                    settings.autoAnswer = false;
                    settings.enableAutoAccept = 0;
                } else if (aa_fwd == 5) {
                    settings.callForwardAlways = "";
                    settings.activeBusyForward = "";
                    settings.autoIgnore = 2;
                    settings.autoAnswer = false;
                    settings.enableAutoAccept = 0;
                }
            }
            Session.xDidChange = settings.getIntSetting("xdidchange", Session.xDidChange);
            // xdidchange counts down by one per pass and is saved, so a value of 3 reaches 0 after
            // three starts.
            if (Session.xDidChange > 0) {
                Session.xDidChange--;
                settings.saveIntSetting("xdidchange", Session.xDidChange);
            }
            settings.recAudioBuffers = settings.getIntSetting("recaudiobuffers", settings.recAudioBuffers);
            settings.recAudioMode = settings.getIntSetting("recaudiomode", settings.recAudioMode);

            settings.polling = settings.getIntSetting("polling", settings.polling);
            settings.polling = settings.getIntSetting("jsscriptpoll", settings.polling);
            settings.configuredPolling = settings.polling;
            settings.jsEvents = settings.getIntSetting("events", settings.jsEvents);
            settings.jsEvents = settings.getIntSetting("jsscriptevents", settings.jsEvents);
            settings.jsEvents = settings.getIntSetting("jsscriptevent", settings.jsEvents);
            settings.jsEvents = settings.getIntSetting("javascriptevents", settings.jsEvents);

            settings.setFinalCodec = settings.getIntSetting("setfinalcodec", settings.setFinalCodec);
            settings.autoDisableCodec = settings.getIntSetting("autodisablecodec", settings.autoDisableCodec);
            settings.sendHighLoadNotifications = settings.getIntSetting("sendhighloadnotifications", settings.sendHighLoadNotifications);
            settings.checkPermissions = settings.getIntSetting("checkpermissions", settings.checkPermissions);
            settings.answerWithAllCodec = settings.getIntSetting("answerwithallcodec", settings.answerWithAllCodec);
            settings.ignorePrevHoldState = settings.getIntSetting("ignoreprevholdstate", settings.ignorePrevHoldState);
            settings.dtmfMode = settings.getIntSetting("dtmfmode", settings.dtmfMode);
            settings.dtmfWait = settings.getIntSetting("dtmfwait", settings.dtmfWait);
            settings.callReceiver = settings.getIntSetting("callreceiver", settings.callReceiver);
            // backgroundcalls default -2 leaves callReceiver alone; 0 turns a nonzero receiver
            // into 1, 1 gives 2 and -1 gives -1.
            switch (settings.getIntSetting("backgroundcalls", -2)) {
                case 0:
                    if (settings.callReceiver != 0) {
                        settings.callReceiver = 1;
                    }
                    break;
                case 1:
                    settings.callReceiver = 2;
                    break;
                case -1:
                    settings.callReceiver = -1;
                    break;
            }
            settings.pushType = settings.getIntSetting("pushtype", settings.pushType);
            // sendearlydtmf is read twice, once as text and once as a number.
            settings.sendEarlyDtmfText = settings.getSetting("sendearlydtmf", settings.sendEarlyDtmfText);
            settings.sendEarlyDtmf = settings.getIntSetting("sendearlydtmf", settings.sendEarlyDtmf);
            settings.pcmaEncMode = settings.getIntSetting("pcmaencmode", settings.pcmaEncMode);
            settings.mediaTimeout = settings.getLongSetting("mediatimeout", settings.mediaTimeout);
            // Without a media timeout, mediatimeoutnotify defaults to 0 instead of its current
            // value.
            if (settings.mediaTimeout < 1) {
                settings.mediaTimeoutNotify = settings.getIntSetting("mediatimeoutnotify", 0);
            } else {
                settings.mediaTimeoutNotify = settings.getLongSetting("mediatimeoutnotify", settings.mediaTimeoutNotify);
            }
            settings.maxSipMessageSize = settings.getIntSetting("maxsipmessagesize", settings.maxSipMessageSize);
            settings.maxMaxSipMessageSize = settings.getIntSetting("maxmaxsipmessagesize", settings.maxMaxSipMessageSize);
            Session.normalizeNumber = settings.getIntSetting("normalizenumber", Session.normalizeNumber);

            settings.canCloseAudioLine = settings.getIntSetting("cancloseaudioline", settings.canCloseAudioLine);
            settings.noStopRing = settings.getIntSetting("nostopring", settings.noStopRing);
            settings.stopRingBeforePlay = settings.getIntSetting("stopringbeforeplay", settings.stopRingBeforePlay);
            settings.singleAudioStream = settings.getIntSetting("singleaudiostream", settings.singleAudioStream);
            settings.forceSingleAudioStream = settings.getIntSetting("forcesingleautiostream", settings.forceSingleAudioStream);
            settings.strictAudioCheck = settings.getIntSetting("strictaudiocheck", settings.strictAudioCheck);
            settings.jsAsyncSend = settings.getIntSetting("jsasyncsend", settings.jsAsyncSend);
            settings.separateAudioPlayerForEp = settings.getIntSetting("separateaudioplayerforep", settings.separateAudioPlayerForEp);
            settings.dnsLookup = settings.getIntSetting("dnslookup", settings.dnsLookup);
            settings.saveDnsResults = settings.getIntSetting("savednsresults", settings.saveDnsResults);
            settings.waitForClose = settings.getIntSetting("waitforclose", settings.waitForClose);
            settings.tlsVerifyLevel = settings.getIntSetting("tlspolicy", settings.tlsVerifyLevel);
            settings.keyStoreType = settings.getSetting("tlsclientcerttype", settings.keyStoreType);
            settings.clientCertPath = settings.getSetting("tlsclientcertfile", settings.clientCertPath);
            settings.keyStorePassword = settings.getSetting("tlsclientcertpass", settings.keyStorePassword);
            settings.tlsContext = settings.getSetting("tlscontext", settings.tlsContext);
            settings.sipDomain = settings.getSetting("sipdomain", settings.sipDomain);
            Session.ssidValue = settings.getSetting("ssidval", Session.ssidValue);
            settings.changeSpToRing = settings.getIntSetting("changesptoring", settings.changeSpToRing);
            settings.increasePriority = settings.getBoolSetting("increasepriority", settings.increasePriority);
            // offlinechat is read both as a number and as text.
            Session.offlineChat = settings.getIntSetting("offlinechat", Session.offlineChat);
            Session.offlineChatText = settings.getSetting("offlinechat", Session.offlineChatText).trim();
            Session.base64Chat = settings.getIntSetting("base64chat", Session.base64Chat);
            settings.useNativeAudioTurnedOffAt = settings.getIntSetting("usenativeaudioturnedoffat", settings.useNativeAudioTurnedOffAt);
            settings.sendEarlyAck = settings.getIntSetting("sendearlyack", settings.sendEarlyAck);
            // sendearlymedia true gives 5 and false 2; a number n above 0 gives n+3 and 0 stays 0,
            // and earlymedia then overrides, only on this numeric path. Example: sendearlymedia 2
            // gives 5.
            String earlymediastr = settings.getSetting("sendearlymedia", "");
            if (earlymediastr.equals("true")) {
                settings.sendEarlyMedia = 5;
            } else if (earlymediastr.equals("false")) {
                settings.sendEarlyMedia = 2;
            } else {
                int earlyMedia = settings.getIntSetting("sendearlymedia", -1);
                if (earlyMedia >= 0) {
                    if (earlyMedia > 0) {
                        earlyMedia += 3;
                    }
                    settings.sendEarlyMedia = earlyMedia;
                }
                settings.sendEarlyMedia = settings.getIntSetting("earlymedia", settings.sendEarlyMedia);
            }
        } catch (Throwable t) {
            // initError 3 records that this block stopped part-way; the reads after the failing
            // one keep their previous values.
            settings.initError = 3;
            settings.logError(3, "init 0", t);
        }
    }

    private void applyPhoneAndAccount() {
        // step records progress so the log tag shows which call in the first block threw. Example:
        // a throwable from LoadVolumeSettings logs step 4.
        int step = 0;

        try {

            step = 1;

            // A null phone ends the whole method here, so the account setup below is skipped too.
            if (phone == null) {
                step = 2;
                settings.log(1, "ERROR, wp is null on init");
                return;
            }

            step = 3;

            phone.InitJSObj();

            step = 4;

            // Volume settings are loaded for both flag values, true and false.
            phone.LoadVolumeSettings(true);

            phone.LoadVolumeSettings(false);

        } catch (Throwable e) {
            settings.logException(3, "init 43434 (" + Session.intToString(step) + ")", e);
        }

        try {

            // call

            if (settings.configLevel > 0) {
                // configLevel sets the default for call and autocall: above 1 true, 1 false, 0 or
                // less the current auto_call. call wins over autocall when it is set.
                if (settings.configLevel > 1) {
                    if (settings.getSetting("call", "").length() > 0) {
                        phone.auto_call = settings.getBoolSetting("call", true);
                    } else {
                        phone.auto_call = settings.getBoolSetting("autocall", true);
                    }
                } else {
                    if (settings.getSetting("call", "").length() > 0) {
                        phone.auto_call = settings.getBoolSetting("call", false);
                    } else {
                        phone.auto_call = settings.getBoolSetting("autocall", false);
                    }
                }
            } else {
                if (settings.getSetting("call", "").length() > 0) {
                    phone.auto_call = settings.getBoolSetting("call", phone.auto_call);
                } else {
                    phone.auto_call = settings.getBoolSetting("autocall", phone.auto_call);
                }
            }

        } catch (Throwable e) {
        }

        try {

            // add the upper server domains to the domain list

            if (settings.upperServer.length() > 0 && Session.upperServerDomains.length() > 0) {
                // A server name is appended, lower-cased and between commas, only when the list
                // holds the uppersrv marker and not yet that name; the containment test uses the
                // name as it is.
                if (Session.upperServerDomains.indexOf(settings.upperServer) < 0 && Session.upperServerDomains.indexOf("uppersrv") >= 0) {
                    Session.upperServerDomains = (Session.upperServerDomains + "," + settings.upperServer.toLowerCase(Session.locale) + ",");
                }
            }

            if (Session.defaultUpperServer.length() > 0 && Session.upperServerDomains.length() > 0) {
                if (Session.upperServerDomains.indexOf(Session.defaultUpperServer) < 0 && Session.upperServerDomains.indexOf("uppersrv") >= 0) {
                    Session.upperServerDomains = (Session.upperServerDomains + "," + Session.defaultUpperServer.toLowerCase(Session.locale) + ",");
                }
            }

            // Server chain: serveraddress_orig with Session.defaultServerAddress as default, then
            // serveraddress, then serveraddress_user; s63g45 overrides all of them when set.
            String userServer = settings.getSetting("serveraddress_user", "").trim();
            String origServer = settings.getSetting("serveraddress_orig", Session.defaultServerAddress).trim();

            if (origServer.trim().length() < 1) {
                origServer = settings.getSetting("serveraddress", Session.defaultServerAddress).trim();
                if (origServer.trim().length() < 1) {
                    origServer = userServer;
                }
            }
            String server = settings.getSetting("s63g45", origServer).trim();

            // A fixed alias name, matched ignoring case, becomes voip. followed by vendorDomain.
            if (server.length() > 0 && server.equalsIgnoreCase("mizu")) {
                server = ("voip." + settings.vendorDomain);
            }

            phone.wrongserveraddress = false;

            // Known placeholder texts count as no server: the address is cleared, flagged wrong
            // and reported in the status text.
            if (
                    server.equalsIgnoreCase("YOURSIPDOMAIN.COM")
                            || server.equalsIgnoreCase("serveraddress")
                            || server.equalsIgnoreCase("YOURSIPDOMAIN")
                            || server.equalsIgnoreCase("mydomain.com")
                            || server.indexOf("ENTER ") == 0
                            || server.indexOf("SERVERADDRESS") == 0
                            || server.equalsIgnoreCase("yoursipdomain.com")
                            || server.equalsIgnoreCase("SERVER_ADDRESS")
                            || server.equalsIgnoreCase("VOIPSERVER")
                            || server.equalsIgnoreCase("SIPSERVER")
                    ) {
                phone.wrongserveraddress = true;
                server = "";
                settings.log(1, "ERROR, the serveraddress is not configured");
                phone.SetStatusText("Serveraddress is not configured");
            }

            // serverType records where a name without dot or colon came from, a form passed to
            // toOpCode: 1 user address, 2 server, 3 upper server, 4 default upper server, 5 to 7
            // stored values. 0 means no such name was found.
            int serverType = 0;

            // check used upperserver types
            if (userServer.length() > 0 && userServer.indexOf(".") < 0 && userServer.indexOf(":") < 0) {
                serverType = 1;
                settings.opCode = settings.toOpCode(userServer);
            } else if (server.length() > 0 && server.indexOf(".") < 0 && server.indexOf(":") < 0) {
                serverType = 2;
                settings.opCode = settings.toOpCode(server);
            } else if (settings.upperServer.length() > 0 && settings.upperServer.indexOf(".") < 0 && settings.upperServer.indexOf(":") < 0 && Session.upperServerMode > 0) {
                serverType = 3;
                settings.opCode = settings.toOpCode(settings.upperServer);
            } else if (Session.defaultUpperServer.length() > 0 && Session.defaultUpperServer.indexOf(".") < 0 && Session.defaultUpperServer.indexOf(":") < 0 && Session.upperServerMode > 0) {
                serverType = 4;
                settings.opCode = settings.toOpCode(Session.defaultUpperServer);
            } else if (settings.getStored("serveraddress").length() > 0 && settings.getStored("serveraddress").indexOf(".") < 0 && settings.getStored("serveraddress").indexOf(":") < 0) {
                serverType = 5;
                settings.opCode = settings.toOpCode(settings.getStored("serveraddress"));
            } else if (settings.getStored("upperserver").length() > 0 && settings.getStored("upperserver").indexOf(".") < 0 && settings.getStored("upperserver").indexOf(":") < 0 && Session.upperServerMode > 0) {
                serverType = 6;
                settings.opCode = settings.toOpCode(settings.getStored("upperserver"));
            } else if (settings.getStored("upperserverdomain").length() > 0 && settings.getStored("upperserverdomain").indexOf(".") < 0 && settings.getStored("upperserverdomain").indexOf(":") < 0 && Session.upperServerMode > 0) {
                serverType = 7;
                settings.opCode = settings.toOpCode(settings.getStored("upperserverdomain"));
            } else if (userServer.length() > 0) {
                // Host-like names still produce an op code in this order, but leave serverType at
                // 0.
                settings.opCode = settings.toOpCode(userServer);
            } else if (server.length() > 0) {
                settings.opCode = settings.toOpCode(server);
            } else if (settings.upperServer.length() > 0) {
                settings.opCode = settings.toOpCode(settings.upperServer);
            } else if (Session.defaultUpperServer.length() > 0) {
                settings.opCode = settings.toOpCode(Session.defaultUpperServer);
            }

            // An invalid server is replaced by a valid user address.
            if (!settings.isValidAddress(server) && settings.isValidAddress(userServer)) {
                server = userServer;
            }

            // A forced address replaces the server unless keepServerAddress is set and a server
            // already exists.
            if (Session.forcedServerAddress.length() > 0) {
                if (!settings.keepServerAddress || server.length() < 1) {
                    server = Session.forcedServerAddress;
                }
            }

            // Last fallback: the default server address when it is valid and the current one is
            // not.
            if (!settings.isValidAddress(server) && settings.isValidAddress(Session.defaultServerAddress)) {
                server = Session.defaultServerAddress;
            }

            // upper server

            if (settings.upperServerConfig.length() > 0 && Session.upperServerMode > 0) {
                // Only with an upper server config and upper server mode on: an invalid upper
                // server takes the default upper server, or at mode 2 and above the fallback upper
                // server.
                if (!settings.isValidAddress(settings.upperServer) && settings.isValidAddress(Session.defaultUpperServer)) {
                    settings.upperServer = Session.defaultUpperServer;
                    settings.log(5, "EVENT, upper server set1 to " + settings.upperServer);
                } else if (!settings.isValidAddress(settings.upperServer) && settings.isValidAddress(Session.fallbackUpperServer) && Session.upperServerMode > 1) {
                    settings.upperServer = Session.fallbackUpperServer;
                    settings.log(5, "EVENT, upper server set2 to " + settings.upperServer);
                }
            }

            String proxy = settings.getSetting("proxyaddress", Session.proxyAddress).trim();

            // A bare-name server next to a host-like proxy sets serverType -1, so provisioning
            // below starts only in mode 2 or more.
            if (serverType > 0 && server.length() > 0 && server.indexOf(".") < 0 && server.indexOf(":") < 0) {
                if (proxy.length() > 0 && (proxy.indexOf(".") > 0 || proxy.indexOf(":") > 0)) {
                    // the proxy address looks like a host while the server address does not
                    serverType = -1;
                }
            }

            // autoprovisioning

            settings.autoProvisioningState = 0;

            // States: 0 no provisioning, 1 or 2 the second autoProvision path, 3 or 4 the first.
            // Mode 2 or more runs the check even without a bare name.
            if (Session.autoProvisioningMode > 0) {

                if (serverType > 0 || Session.autoProvisioningMode >= 2) {
                    settings.autoProvisioningState = 1;
                    // Disabled provisioning or config origin 1 sets the state back to 0.
                    if (!Session.autoProvisioningDisabled && settings.configOrigin != 1) {
                        // No valid server and no valid proxy gives 4; mode 3 or more gives 3; an
                        // upper server config without a valid upper server at mode above 1 gives
                        // 3; an op code that differs from the stored lastopcode gives 3. Otherwise
                        // it stays 1.
                        if (!settings.isValidAddress(server) && !settings.isValidAddress(proxy)) {
                            settings.autoProvisioningState = 4;
                        } else if (Session.autoProvisioningMode >= 3) {
                            settings.autoProvisioningState = 3;
                        } else if (settings.upperServerConfig.length() > 0 && Session.upperServerMode > 1 && !settings.isValidAddress(settings.upperServer)) {
                            settings.autoProvisioningState = 3;
                        } else if (settings.opCode.length() > 0) {
                            settings.lastOpCode = settings.getStored("lastopcode");
                            if (settings.lastOpCode.length() > 0 && !settings.opCode.equals(settings.lastOpCode)) {
                                settings.autoProvisioningState = 3; // the stored op code differs from the current one
                            }
                        }
                    } else {
                        settings.autoProvisioningState = 0;
                    }
                    // With an upper server config, 3 is lowered to 2, which moves it to the second
                    // path; 4 is kept.
                    if (settings.autoProvisioningState == 3 && settings.upperServerConfig.length() > 0) {
                        settings.autoProvisioningState = 2;
                    }

                    settings.log(5, "EVENT, autoprovisioning check " + Session.intToString(Session.autoProvisioningMode) + " " + Session.intToString(settings.autoProvisioningState) + " " + Session.intToString(serverType) + " " + server + " " + settings.upperServer);
                }
            }

            // State 3 or 4 calls autoProvision with the first flag and reports a failure in the
            // status text; 1 or 2 calls it with the second flag and only logs. A provisioned
            // server replaces server, and states above 1 drop to 1.
            if (settings.autoProvisioningState >= 3) {
                settings.autoProvision(settings.opCode, true, false, 1);
                if (settings.provisionedServer.length() > 0) {
                    if (settings.autoProvisioningState > 1) {
                        settings.autoProvisioningState = 1;
                    }
                    server = settings.provisionedServer;
                    settings.log(5, "EVENT, upperserver after autoprovisioning a is: " + server);
                } else {
                    settings.log(1, "ERROR, autoprovisioning failed");
                    phone.SetStatusText("Autoprovisioning failed");
                    settings.log(5, "EVENT, upperserver after autoprovisioning b is: " + server);
                }
            } else if (settings.autoProvisioningState >= 1) {
                settings.autoProvision(settings.opCode, false, true, 2);
                if (settings.provisionedServer.length() > 0) {
                    if (settings.autoProvisioningState > 1) {
                        settings.autoProvisioningState = 1;
                    }
                    server = settings.provisionedServer;
                    settings.log(5, "EVENT, upperserver after autoprovisioning c is: " + server);
                } else {
                    settings.log(5, "EVENT, upperserver after autoprovisioning d is: " + server);
                }
            }

            // The second placeholder check runs on the address after provisioning and covers six
            // of the texts from the first check; an empty server is only flagged.
            if (server.length() < 1) {
                phone.wrongserveraddress = true;
            } else if (
                    server.equalsIgnoreCase("YOURSIPDOMAIN.COM")
                            || server.equalsIgnoreCase("serveraddress")
                            || server.equalsIgnoreCase("YOURSIPDOMAIN")
                            || server.equalsIgnoreCase("mydomain.com")
                            || server.indexOf("ENTER ") == 0
                            || server.indexOf("SERVERADDRESS") == 0
                    ) {
                phone.wrongserveraddress = true;
                server = "";
                settings.log(1, "ERROR, the serveraddress is not configured correctly");
                phone.SetStatusText("Serveraddress is not configured correctly");
            }

            // An address within vendorDomain raises a transport type below 3 to 7, sets try start
            // 2 and a limit of at least 40; other addresses return type 7 to the default type when
            // that is 0 or more.
            if (server.indexOf(settings.vendorDomain) >= 0) {
                if (Session.transportType < 3) {
                    Session.transportType = 7;
                }
                Session.transportStartTry = 2;
                if (Session.transportLimit < 40) {
                    Session.transportLimit = 40;
                }
                if (settings.logLevel >= 5) {
                    settings.log(5, "EVENT,set iswsptrt1 to " + Session.intToString(Session.transportType));
                }
            } else {
                if (Session.transportType == 7 && Session.defaultTransportType >= 0) {
                    Session.transportType = Session.defaultTransportType;
                    if (settings.logLevel >= 5) {
                        settings.log(5, "EVENT,set iswsptrt2 to " + Session.intToString(Session.transportType));
                    }
                }
            }

            // Each later key wins when set: trough_serverdomainandport over gateway,
            // trough_serveraddr over gatewayaddr.
            Session.gatewayDomain = settings.getSetting("gateway", Session.gatewayDomain).trim();
            Session.gatewayDomain = settings.getSetting("trough_serverdomainandport", Session.gatewayDomain).trim();

            Session.gatewayAddress = settings.getSetting("gatewayaddr", Session.gatewayAddress).trim();
            Session.gatewayAddress = settings.getSetting("trough_serveraddr", Session.gatewayAddress).trim();

            Session.proxyAddress = settings.getSetting("proxyaddress", Session.proxyAddress).trim();

            // Proxy chain: proxyaddress, then sipproxy, then Session.proxyAddress.
            phone.cfgproxyaddress = settings.getSetting("proxyaddress", "").trim();
            if (phone.cfgproxyaddress.length() < 1) {
                phone.cfgproxyaddress = settings.getSetting("sipproxy", "").trim();
            }

            if (phone.cfgproxyaddress.length() < 1) {
                phone.cfgproxyaddress = Session.proxyAddress;
            }

            // Session.callTo fills the call-to field only when it is empty.
            if (Session.callTo.length() > 0) {
                if (phone.GetFieldCallto().length() < 1) {
                    phone.SetFieldCallto(Session.callTo, true);
                }
            }

            if (phone.cfgproxyaddress.length() > 0) {
                // The configured proxy becomes the user proxy when no server is forced, or when it
                // equals the session proxy.
                if (Session.forcedServerAddress.length() < 1 || phone.cfgproxyaddress.equalsIgnoreCase(Session.proxyAddress)) {
                    phone.usr_proxydomainandport = phone.cfgproxyaddress;
                    phone.origproxyaddress = phone.usr_proxydomainandport;
                }
            }

            // For TLS (sipTransport 2), port 5061 is added to both proxy values when they have
            // none, and to the server only when no proxy is configured, so with a proxy the TLS
            // port goes to the proxy alone.
            if (settings.sipTransport == 2) {
                int tlsPort = 5061;
                if (phone.cfgproxyaddress.length() > 0 && !settings.hasPort(phone.cfgproxyaddress)) {
                    phone.cfgproxyaddress = settings.withPort(phone.cfgproxyaddress, tlsPort);
                }
                if (phone.usr_proxydomainandport.length() > 0 && !settings.hasPort(phone.usr_proxydomainandport)) {
                    phone.usr_proxydomainandport = settings.withPort(phone.usr_proxydomainandport, tlsPort);
                }

                if (server.length() > 0 && !settings.hasPort(server)) {
                    if (phone.cfgproxyaddress.length() < 1) {
                        server = settings.withPort(server, tlsPort);
                    }
                }
            }

            if (server.length() > 0) {
                phone.SetFieldServer(server, true);
            }
            if (settings.presetUsername.length() > 0) {
                phone.SetFieldUsername(settings.presetUsername);
            }

            // Cached user names are cleaned before the comparison below.
            String cachedUsername = settings.cleanValue(settings.getSetting("username", ""));
            String cachedSipUsername = settings.cleanValue(settings.getSetting("sipusername", ""));

            String oldUsername = settings.getSetting("oldusername", "");
            String oldSipUsername = settings.getSetting("oldsipusername", "");


            // When username and sipusername differ now but were equal last time, the one still
            // equal to the old shared value is cleared and saved empty, together with its old
            // copy. Example: both A last time, now username B and sipusername A clears
            // sipusername.
            if (cachedUsername.length() > 0 && cachedSipUsername.length() > 0 && !cachedUsername.equals(cachedSipUsername) && oldUsername.length() > 0 && oldSipUsername.length() > 0 && oldUsername.equals(oldSipUsername)) {
                if (oldUsername.equals(cachedSipUsername)) {
                    phone.PutToDebugLog(5, "EVENT,clear old cached sipusername " + cachedSipUsername);
                    cachedSipUsername = "";
                    settings.saveSetting("sipusername", "");
                    settings.saveSetting("oldsipusername", "");
                } else if (oldUsername.equals(cachedUsername)) {
                    phone.PutToDebugLog(5, "EVENT,clear old cached username " + cachedUsername);
                    cachedUsername = "";
                    settings.saveSetting("username", "");
                    settings.saveSetting("oldusername", "");
                }
            }

            // callerid

            String username = phone.GetFieldUsername();

            // callerid defaults to the username field, username defaults to the caller id, and
            // t47r41 overrides both.
            String callerId = settings.cleanValue(settings.getSetting("callerid", username));

            username = settings.cleanValue(settings.getSetting("username", callerId));

            username = settings.getSetting("t47r41", username).trim();

            // The USERNAME and PASSWORD placeholder pair with no stored password counts as no user
            // name.
            if (username.equals("USERNAME") && settings.getStored("password").equals("PASSWORD") && settings.storedPassword.length() < 1) {
                username = "";
            }

            phone.SetFieldUsername(username);

            // authusername

            phone.GetFieldAuthusername();

            // sipusername defaults to the auth field and authusername overrides it.
            String authUsername = settings.cleanValue(settings.getSetting("sipusername", phone.GetFieldAuthusername()));

            authUsername = settings.cleanValue(settings.getSetting("authusername", authUsername));

            // A placeholder auth name takes the user name instead.
            if (authUsername.equals("USERNAME") && settings.getStored("password").equals("PASSWORD") && settings.storedPassword.length() < 1) {
                authUsername = username;
            }

            if (authUsername.equals("USERNAME") && settings.getStored("password").equals("PASSWORD") && settings.storedPassword.length() < 1) {
                authUsername = "";
            }

            // correct for bad config

            if ((authUsername.equals(username) || authUsername.length() < 1) && settings.getSetting("callerid", username).length() > 0) {
                // When the auth name is empty or equals the user name and callerid differs from
                // the user name, the two are moved: the old user name becomes the auth name and
                // the caller id the user name. Example: username 100 and callerid 5551234 give
                // auth 100 and username 5551234.
                callerId = settings.cleanValue(settings.getSetting("callerid", username));
                if (!callerId.equals(username)) {
                    authUsername = username;
                    username = callerId;
                    phone.SetFieldUsername(username);
                }
            }

            phone.SetFieldAuthusername(authUsername);

            phone.PutToDebugLog(5, "EVENT,sipusername (auth) is " + authUsername);
            phone.PutToDebugLog(5, "EVENT,username (callerid) is " + username);
            phone.PutToDebugLog(5, "EVENT,callto is " + Session.callTo + " " + phone.GetFieldCallto());

            // displayname

            String displayName = phone.GetFieldDisplayname();

            // displayname overrides the field only when set; otherwise the field value is written
            // back.
            displayName = settings.getSetting("displayname", displayName);

            phone.SetFieldDisplayname(displayName);

        } catch (Throwable e) {
        }
    }

    /**
     * Four try blocks swallow any throwable without logging, so a failure in one group only skips
     * the rest of that group.
     */
    private void applyServerConfig() {
                try {

                    phone.PutToDebugLog(5,"EVENT, "+settings.eventTag+" trigger txr");


                    // Result 1 shows a modal error dialog, worded for a user abort or a failed
                    // check; 2 shows a success dialog; any other result shows nothing.
                    settings.verifyLicense();
                    if(settings.licenseCheckResult==1) {
                        if(settings.licenseUserAbort==1) {
                            JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)","Invalid license", JOptionPane.ERROR_MESSAGE);
                        }
                        else {
                            JOptionPane.showMessageDialog(null, "License verification failed","Invalid license", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    else if(settings.licenseCheckResult==2) {
                        JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.","License Activated Successfully", JOptionPane.INFORMATION_MESSAGE);

                    }


                    // n_1 is the default for cfgusetunneling: 0 when more than 102 tunneled calls
                    // were counted without a tunnel license, otherwise 2 when useTunneling is
                    // already 2 or more, else 1.
                    int n_1=1;

                    if(settings.currTunneledCall>102 && !Session.isTunnelLicensed()) {
                        n_1=0;
                    }
                    else
                    {
                        if(Session.useTunneling>=2) {
                            n_1=2;
                        }
                    }
                    // encryptionMode 1 reads encrypt, encrypted, useencryption and use_encryption
                    // until one is non-empty; 0 forces encryption off and 2 on; other modes keep
                    // it.
                    if(settings.encryptionMode==1) {
                        String encryptCfg = "";

                        encryptCfg = settings.getCfgString("encrypt", "");

                        if(encryptCfg.length()<1) {
                            encryptCfg = settings.getCfgString("encrypted", "");
                        }
                        if(encryptCfg.length()<1) {
                            encryptCfg = settings.getCfgString("useencryption", "");
                        }
                        if(encryptCfg.length()<1) {
                            encryptCfg = settings.getCfgString("use_encryption", "");
                        }
                        Session.useEncryption = settings.parseBool(encryptCfg.toLowerCase(Session.locale).trim(), Session.useEncryption);
                    }
                    else if (settings.encryptionMode==0) {
                        Session.useEncryption = false;
                    }
                    else if (settings.encryptionMode==2) {
                        Session.useEncryption = true;
                    }
                    // Encryption without a tunnel server drops transport modes below 5 to 0.
                    if(Session.useEncryption==true && Session.tunnelServerAddress.length()<1)
                    {
                        if(Session.transportMode<5)
                        {
                            Session.transportMode = 0;
                        }
                    }

                    settings.currTunneledCall=settings.getCfgInt("currtunneledcall",settings.currTunneledCall);
                    // usetunneling wins over cfgusetunneling, which defaults to n_1.
                    Session.useTunneling=settings.getCfgInt("cfgusetunneling",n_1);
                    Session.useTunneling=settings.getCfgInt("usetunneling",Session.useTunneling);


                    // Tunneling 1 is turned off when the server is not type 21 with encryption and
                    // a server key, and there is no tunnel server and either no server field or no
                    // user names.
                    if(Session.useTunneling==1)
                    {
                        if(Session.serverType!=21 || Session.useEncryption==false || settings.serverKey.length()<1)
                        {
                            if(Session.tunnelServerAddress.length()<1 && (phone.GetFieldServer().length()<1 || (phone.GetFieldAuthusername().length()<1 && phone.GetFieldUsername().length()<1)))
                            {
                                phone.PutToDebugLog(5,"EVENT,disable tunneling 1");
                                Session.useTunneling=0;
                            }
                        }
                    }

                } catch (Throwable t) {
                }
                try {

                    // A server containing serverDomainMarker raises protocol modes below 3 to 7,
                    // sets call mode 2 and licenseLevel at least 40; other servers return protocol
                    // 7 to the previous mode when that is 0 or more.
                    if(phone.GetFieldServer().indexOf(settings.serverDomainMarker)>=0) {
                        if(Session.protocolMode<3) {
                            Session.protocolMode=7;
                        }
                        Session.callMode=2;
                        if(Session.licenseLevel<40) {
                            Session.licenseLevel=40;
                        }

                        if(settings.logLevel>=5) {
                            settings.debugLog(5,"EVENT,set iswsptrt3 to "+Session.protocolName(Session.protocolMode));
                        }

                    } else if(Session.protocolMode==7 && Session.previousProtocolMode>=0) {
                        Session.protocolMode=Session.previousProtocolMode;

                        if(settings.logLevel>=5) {
                            settings.debugLog(5,"EVENT,set iswsptrt4 to "+Session.protocolName(Session.protocolMode));
                        }

                    }

                    // Connection types 3 to 5 force encryption mode 2 and transport 0; encryption
                    // without a tunnel server also forces transport 0.
                    if(settings.connectionType()==3 || settings.connectionType()==4 || settings.connectionType()==5) {
                        settings.encryptionMode=2;
                        Session.transportMode=0;
                        settings.transportOption=0;
                    }
                    else if (Session.useEncryption==true && Session.tunnelServerAddress.length()<1)
                    {
                        settings.transportOption=0;
                        Session.transportMode=0;
                    }

                    // Each cfg-prefixed key is read second and wins.
                    settings.networkSpeed=settings.getCfgInt("networkspeed",settings.networkSpeed);
                    settings.networkSpeed=settings.getCfgInt("cfgnetworkspeed",settings.networkSpeed);
                    settings.cpuSpeed=settings.getCfgInt("cpuspeed",settings.cpuSpeed);
                    settings.cpuSpeed=settings.getCfgInt("cfgcpuspeed",settings.cpuSpeed);
                    settings.setQos=settings.getCfgInt("setqos",settings.setQos);


                } catch (Throwable t) {
                }
                try {

                    try {


                    settings.sipUui=settings.getCfgString("sip_uui",settings.sipUui);

                    settings.keepOldCustomValues=settings.getCfgInt("keepoldcustomvalues",settings.keepOldCustomValues);
                    settings.lineSeparator=settings.getCfgString("lineseparator",settings.lineSeparator);

                    // Custom values: the setting comes first; only when empty is the system
                    // property (standalone) or the page parameter read, where the text null in any
                    // case means unset. mergeCustomValue combines it with the current value, with
                    // true for the SDP fields and false for the SIP header.
                    String customSipHeaderStr=settings.getCfgString("customsipheader","").trim();

                    if(customSipHeaderStr.length()>0) {
                        settings.customSipHeader=settings.mergeCustomValue((settings.customSipHeader),customSipHeaderStr,false);
                    }
                    else
                    {
                        String customSipHeaderParameter="null";

                        if(phone.isStandalone==true) {

                                customSipHeaderParameter=System.getProperty("customsipheader", "null");
                        }
                        else
                        {
                            customSipHeaderParameter=phone.getParameter("customsipheader") != null ? phone.getParameter("customsipheader") : "null";
                        }

                        if(customSipHeaderParameter!=null && !customSipHeaderParameter.equalsIgnoreCase("null")) {
                            settings.customSipHeader=settings.mergeCustomValue(settings.customSipHeader,customSipHeaderParameter,false);
                        }
                    }

                    customSipHeaderStr=settings.getCfgString("customsdpfield","").trim();

                    if(customSipHeaderStr.length()>0) {
                        settings.customSdpField=settings.mergeCustomValue((settings.customSdpField),customSipHeaderStr,true);
                    }
                    else
                    {
                        String customSipHeaderParameter="null";

                        if(phone.isStandalone==true) {

                                customSipHeaderParameter=System.getProperty("customsdpfield", "null");
                        }
                        else
                        {
                            customSipHeaderParameter=phone.getParameter("customsdpfield") != null ? phone.getParameter("customsdpfield") : "null";
                        }

                        if(customSipHeaderParameter!=null && !customSipHeaderParameter.equalsIgnoreCase("null")) {
                            settings.customSdpField=settings.mergeCustomValue(settings.customSdpField,customSipHeaderParameter,true);
                        }
                    }

                    customSipHeaderStr=settings.getCfgString("customsdpmediafield","").trim();

                    if(customSipHeaderStr.length()>0) {
                        settings.customSdpMediaField=settings.mergeCustomValue((settings.customSdpMediaField),customSipHeaderStr,true);
                    }
                    else
                    {
                        String customSipHeaderParameter="null";

                        if(phone.isStandalone==true) {

                                customSipHeaderParameter=System.getProperty("customsdpmediafield", "null");
                        }
                        else
                        {
                            customSipHeaderParameter=phone.getParameter("customsdpmediafield") != null ? phone.getParameter("customsdpmediafield") : "null";
                        }

                        if(customSipHeaderParameter!=null && !customSipHeaderParameter.equalsIgnoreCase("null")) {
                            settings.customSdpMediaField=settings.mergeCustomValue(settings.customSdpMediaField,customSipHeaderParameter,true);
                        }
                    }


                    } catch (Throwable t) {
                    }

                    // rtpextraheader is parsed only when non-empty.
                    String rtpHeader=settings.getValue("rtpextraheader");

                    if(rtpHeader.length()>0) {
                        settings.rtpExtraHeader=settings.parseRtpExtraHeader(rtpHeader);
                    }

                    settings.rtpExtraHeaderProfile=settings.getCfgInt("rtpextraheader_profile",settings.rtpExtraHeaderProfile);
                    settings.rtpExtraHeaderNotify=settings.getCfgInt("rtpextraheadernotify",settings.rtpExtraHeaderNotify);

                    settings.apiKey=settings.getCfgString("apikey",settings.apiKey).trim();
                    settings.serverApiKey=settings.getCfgString("serverapikey",settings.serverApiKey).trim();
                    settings.serverApiUrl=settings.getCfgString("serverapiurl",settings.serverApiUrl).trim();

                    settings.archive=settings.getCfgString("archive",settings.archive).trim();

                    // Three salt keys, the last set one wins.
                    Session.serverSalt=settings.getCfgString("serversalt",Session.serverSalt);
                    Session.serverSalt=settings.getCfgString("serverapisalt",Session.serverSalt);
                    Session.serverSalt=settings.getCfgString("apiv2md5salt",Session.serverSalt);
                    // httpserveraddress has no fallback: an unset key clears it.
                    Session.httpServerAddress=settings.getCfgString("httpserveraddress","").trim();

                    settings.bargeInHeader=settings.getCfgString("bargeinheader",settings.bargeInHeader).trim();

                    settings.siprecSrc=settings.getCfgInt("siprec_src",settings.siprecSrc);
                    settings.siprecSrsUri=settings.getCfgString("siprec_srs_uri",settings.siprecSrsUri);
                    settings.siprecSrcStart=settings.getCfgInt("siprec_src_start",settings.siprecSrcStart);
                    settings.siprecSrs=settings.getCfgInt("siprec_srs",settings.siprecSrs);
                    settings.siprecSrsHide=settings.getCfgInt("siprec_srs_hide",settings.siprecSrsHide);

                    // SIPREC above 1 needs licenseLevel 40 and, below 50, an add-on; otherwise
                    // both levels drop to 1 with a warning. Example: level 45 without add-on is
                    // limited, level 50 passes.
                    if(settings.siprecSrc>1 || settings.siprecSrs>1) {
                        boolean siprecGood = false;
                                if (Session.licenseLevel >= 40 )
                                    siprecGood = true;
                                if (Session.licenseLevel < 50 && Session.licenseAddon < 1)
                                    siprecGood = false;


                        if(siprecGood==false) {
                            if(settings.siprecSrc>1) {
                                settings.siprecSrc=1;
                            }
                            if(settings.siprecSrs>1) {
                                settings.siprecSrs=1;
                            }
                            phone.PutToDebugLog(3, "WARNING, SIPREC is not available with this license");
                        }
                    }

                    settings.wpNotificationPrefix=settings.getCfgString("wpnotificationprefix",settings.wpNotificationPrefix).trim();

                    // continouscallto and the two STUN servers default to empty, so unset keys
                    // clear them.
                    settings.continuousCallTo=settings.getCfgString("continouscallto","").trim();

                    Session.stunServer1=settings.getCfgString("stunserver","").trim();
                    Session.stunServer2=settings.getCfgString("stunserver2","").trim();

                    Session.remoteHttpPort=settings.getCfgInt("remotehttpport",Session.remoteHttpPort);
                    Session.remoteTunnelTlsPort=settings.getCfgInt("remotetunneltlsport",Session.remoteTunnelTlsPort);

                    // mediatos is read after udptos and wins.
                    settings.mediaTos=settings.getCfgInt("udptos",settings.mediaTos);
                    settings.mediaTos=settings.getCfgInt("mediatos",settings.mediaTos);
                    settings.sigTos=settings.getCfgInt("sigtos",settings.sigTos);

                    settings.aecFastManual=settings.getCfgInt("doaec_fast_manual",settings.aecFastManual);
                    settings.aecFastManual=settings.getCfgInt("aec_fast_manual",settings.aecFastManual);

                    settings.sendReinviteOnNoAudio=settings.getCfgInt("sendreinviteonnoaudio",settings.sendReinviteOnNoAudio);

                    settings.stunIsNotOkCount=settings.getCfgInt("stunisnotokcount",settings.stunIsNotOkCount);
                    settings.stunIsNotOkCount2=settings.getCfgInt("stunisnotokcount2",settings.stunIsNotOkCount2);
                    settings.stunIsNotOkCount3=settings.getCfgInt("stunisnotokcount3",settings.stunIsNotOkCount3);

                    settings.vibrate=settings.getCfgInt("vibrate",settings.vibrate);

                    settings.allCallCount=settings.getCfgInt("allcallcount",settings.allCallCount);
                    settings.allSuccCallCount=settings.getCfgInt("allsucccallcount",settings.allSuccCallCount);
                    settings.lastCodecUsed=settings.getCfgInt("lastcodecused",settings.lastCodecUsed);

                    settings.audioDeviceHash=settings.getCfgInt("audiodevicehash",settings.audioDeviceHash);
                    settings.audioDeviceHash2=settings.getCfgInt("audiodevicehash2",settings.audioDeviceHash2);


                    settings.statJitterStart=settings.getCfgInt("stat_jitter_start",settings.statJitterStart);
                    settings.statJitterAll=settings.getCfgInt("stat_jitter_all",settings.statJitterAll);


                    settings.exitMethod=settings.getCfgInt("exitmethod",settings.exitMethod);

                    Session.fastExit=settings.getCfgInt("fastexit",Session.fastExit);
                    Session.systemExit=settings.getCfgInt("systemexit",Session.systemExit);
                    // unregisteronexit is read through getBoolSetting rather than the cfg getters
                    // used around it.
                    Session.unregisterOnExit=settings.getBoolSetting("unregisteronexit",Session.unregisterOnExit);

                    settings.exitUrl=settings.getCfgString("exiturl",settings.exitUrl).trim();

                    Session.knownDomain=settings.getCfgString("knowndomain",Session.knownDomain).trim();

                    Session.knownIp=settings.getCfgString("knownip",Session.knownIp).trim();

                    settings.skipAudioDevFail=settings.getCfgInt("skipaudiodevfail",settings.skipAudioDevFail);

                    settings.remoteTcpTunnelingPort=settings.getCfgInt("remotetcptunnelingrport",settings.remoteTcpTunnelingPort);

                    Session.fileTransferUrl=settings.getCfgString("filetransferurl",Session.fileTransferUrl);
                    Session.fileTransferWeb=settings.getCfgString("filetransfer_web",Session.fileTransferWeb);
                    // Whichever of filetransferurl and filetransfer_web is set fills the other;
                    // the web URL then gets a trailing slash unless it already ends in a slash or
                    // backslash.
                    if(Session.fileTransferUrl.length()>0 && Session.fileTransferWeb.length()<1) {
                        Session.fileTransferWeb=Session.fileTransferUrl;
                    }
                    else if(Session.fileTransferWeb.length()>0 && Session.fileTransferUrl.length()<1) {
                        Session.fileTransferUrl=Session.fileTransferWeb;
                    }

                    if(Session.fileTransferWeb.length()>0)
                    {
                        if(Session.fileTransferWeb.charAt(Session.fileTransferWeb.length()-1)!='/' && Session.fileTransferWeb.charAt(Session.fileTransferWeb.length()-1)!='\\')
                        {
                            Session.fileTransferWeb+="/";
                        }
                    }

                    Session.fileTransferFtp=settings.getCfgString("filetransfer_ftp",Session.fileTransferFtp);

                    Session.profilePicFtp=settings.getCfgString("profilepic_ftp",Session.profilePicFtp);
                    Session.profilePicDownloadUrl=settings.getCfgString("profilepic_download_url",Session.profilePicDownloadUrl);


                    Session.contactExportFtp=settings.getCfgString("contactexport_ftp",Session.contactExportFtp);
                    Session.quariviaForVideoUrl=settings.getCfgString("webphoneforvideo_url",Session.quariviaForVideoUrl);



                    // Video settings are read only when video is supported.
                    if(Session.isVideoSupported())
                    {
                        String hasVideo=settings.getCfgString("has_video","");

                        // has_video true or false, in any case, switches video; other text keeps
                        // it.
                        if(hasVideo.equalsIgnoreCase("true"))
                        {
                            Session.setVideoEnabled(true);
                        } else if(hasVideo.equalsIgnoreCase("false"))
                        {
                            Session.setVideoEnabled(false);
                        }



                        // ProcessCfgvideo(-1) returns a level; above 2 the video keys are read
                        // even with video disabled.
                        int tmpVideo=phone.ProcessCfgvideo(-1);

                        boolean willVideoProcess=false;

                        if(Session.isVideoEnabled()==true || tmpVideo>2) {
                            willVideoProcess=true;
                        }


                        if(willVideoProcess==true)
                        {

                            settings.videoPlatform=settings.getCfgInt("video_platform",settings.videoPlatform);
                            settings.videoPlatform=settings.getCfgInt("video_module",settings.videoPlatform);

                            settings.videoStartPlay=settings.getCfgInt("video_startplay",settings.videoStartPlay);
                            settings.videoStopOnStop=settings.getCfgInt("video_stoponstop",settings.videoStopOnStop);
                            settings.videoHoldOnStop=settings.getCfgInt("video_holdonstop",settings.videoHoldOnStop);

                            settings.ffmpegPath=settings.getCfgString("ffmpegpath",settings.ffmpegPath);
                            settings.ffplayPath=settings.getCfgString("ffplaypath",settings.ffplayPath);

                            settings.cmdVideoDevices=settings.getCfgString("cmd_video_devices",settings.cmdVideoDevices);
                            settings.cmdVideoPlay=settings.getCfgString("cmd_video_play",settings.cmdVideoPlay);
                            settings.cmdVideoPlaySelf=settings.getCfgString("cmd_video_play_self",settings.cmdVideoPlaySelf);
                            settings.cmdVideoRecCamera=settings.getCfgString("cmd_video_rec_camera",settings.cmdVideoRecCamera);
                            settings.cmdVideoRecScreen=settings.getCfgString("cmd_video_rec_screen",settings.cmdVideoRecScreen);

                            settings.videoTestMode=settings.getCfgInt("video_testmode",settings.videoTestMode);

                            settings.videoSendSdp=settings.getCfgInt("video_sendsdp",settings.videoSendSdp);
                            settings.videoAutoAccept=settings.getCfgInt("video_autoaccept",settings.videoAutoAccept);
                            settings.videoAutoSendOnRec=settings.getCfgInt("video_autosendonrec",settings.videoAutoSendOnRec);
                            settings.videoAutoSend=settings.getCfgInt("video_autosend",settings.videoAutoSend);
                            settings.videoRecorderLaunchMode=settings.getCfgInt("video_recorderlaunchmode",settings.videoRecorderLaunchMode);
                            settings.videoPlayerLaunchMode=settings.getCfgInt("video_playerlaunchmode",settings.videoPlayerLaunchMode);
                            settings.videoDownloadMode=settings.getCfgInt("video_downloadmode",settings.videoDownloadMode);
                            // In each pair of payload keys the second one read wins.
                            settings.h264Payload=settings.getCfgInt("video_h264payload",settings.h264Payload);
                            settings.h264Payload=settings.getCfgInt("h264_payload",settings.h264Payload);
                            settings.h265Payload=settings.getCfgInt("h265_payload",settings.h265Payload);
                            settings.h265Payload=settings.getCfgInt("video_h265_payload",settings.h265Payload);
                            settings.h263Payload=settings.getCfgInt("video_h263payload",settings.h263Payload);
                            settings.h263Payload=settings.getCfgInt("h263_payload",settings.h263Payload);
                            settings.vp8Payload=settings.getCfgInt("vp8_payload",settings.vp8Payload);
                            settings.vp8Payload=settings.getCfgInt("video_vp8_payload",settings.vp8Payload);
                            settings.vp9Payload=settings.getCfgInt("vp9_payload",settings.vp9Payload);
                            settings.vp9Payload=settings.getCfgInt("video_vp9_payload",settings.vp9Payload);
                            settings.mpeg4Payload=settings.getCfgInt("video_mpeg4payload",settings.mpeg4Payload);
                            settings.mpeg4Payload=settings.getCfgInt("mpeg4_payload",settings.mpeg4Payload);




                            settings.videoRelay=settings.getCfgInt("video_relay",settings.videoRelay);
                            settings.videoRelayOpenNat=settings.getCfgInt("video_relay_opennat",settings.videoRelayOpenNat);
                            settings.videoQuality=settings.getCfgInt("video_quality",settings.videoQuality);
                            settings.videoExitMethod=settings.getCfgInt("video_exitmethod",settings.videoExitMethod);
                            settings.videoExitUrl=settings.getCfgString("video_exiturl",settings.videoExitUrl).trim();


                            settings.videoMuxer=settings.getCfgString("video_muxer",settings.videoMuxer);

                            settings.videoMlibDirPlay=settings.getCfgString("video_mlibdirplay",settings.videoMlibDirPlay);
                            settings.videoMlibDirRec=settings.getCfgString("video_mlibdirrec",settings.videoMlibDirRec);
                            settings.videoSdpFilePath=settings.getCfgString("video_sdpfilepath",settings.videoSdpFilePath);
                            settings.videoSdpFileName=settings.getCfgString("video_sdpfilename",settings.videoSdpFileName);

                            settings.videoVenc=settings.getCfgString("video_venc",settings.videoVenc);
                            settings.videoCaching=settings.getCfgInt("video_caching",settings.videoCaching);

                            settings.videoFps=settings.getCfgInt("video_fps",settings.videoFps);
                            settings.videoLevel=settings.getCfgString("video_level",settings.videoLevel);
                            settings.videoProfile=settings.getCfgString("video_profile",settings.videoProfile);

                            settings.videoPixelFmt=settings.getCfgString("video_pixelfmt",settings.videoPixelFmt);

                            settings.videoVWidth=settings.getCfgInt("video_vwidth",settings.videoVWidth);
                            settings.videoVHeight=settings.getCfgInt("video_vheight",settings.videoVHeight);

                            settings.videoFWidth=settings.getCfgInt("video_fwidth",settings.videoFWidth);
                            settings.videoFHeight=settings.getCfgInt("video_fheight",settings.videoFHeight);

                            settings.videoBitrate=settings.getCfgInt("video_bitrate",settings.videoBitrate);

                            settings.videoRtpRewrite=settings.getCfgInt("video_rtprewrite",settings.videoRtpRewrite);

                            settings.videoPayloadRewrite=settings.getCfgInt("video_payloadrewrite",settings.videoPayloadRewrite);
                            settings.videoPayloadRewriteRtp=settings.getCfgInt("video_payloadrewrite_rtp",settings.videoPayloadRewriteRtp);


                            settings.videoSeparateJvm=settings.getCfgInt("video_separatejvm",settings.videoSeparateJvm);

                            settings.videoLiveCache=settings.getCfgInt("video_livecache",settings.videoLiveCache);

                            settings.videoNetworkCache=settings.getCfgInt("video_networkcache",settings.videoNetworkCache);


                            settings.videoNeedLocalPlayback=settings.getCfgInt("video_needlocalplayback",settings.videoNeedLocalPlayback);
                            settings.videoSeparateLocalPlayback=settings.getCfgInt("video_separatelocalplayback",settings.videoSeparateLocalPlayback);

                            settings.mvideLaunchType=settings.getCfgInt("mvidelaunch_type",settings.mvideLaunchType);
                            settings.videoPort=settings.getCfgInt("video_port",settings.videoPort);
                            settings.videoPlayerPort=settings.getCfgInt("video_player_port",settings.videoPlayerPort);
                            settings.videoRecPort=settings.getCfgInt("video_rec_port",settings.videoRecPort);
                            settings.videoScreenPort=settings.getCfgInt("video_screen_port",settings.videoScreenPort);

                            settings.videoCodecUse=settings.getCfgInt("video_codec_use",settings.videoCodecUse);

                            settings.profileLevelId=settings.getCfgString("profilelevelid",settings.profileLevelId);
                            settings.profileLevelId=settings.getCfgString("video_profilelevelid",settings.profileLevelId);
                            settings.videoPacketizationMode=settings.getCfgString("video_packetizationmode",settings.videoPacketizationMode);

                            settings.videoFfConfig=settings.getCfgString("video_ffconfig",settings.videoFfConfig);


                            settings.videoExtraParams=settings.getCfgString("video_extraparams",settings.videoExtraParams);

                            settings.sprop=settings.getCfgString("sprop",settings.sprop);
                            settings.sprop=settings.getCfgString("video_sprop",settings.sprop);

                            settings.videoFfConfig=settings.getCfgString("video_ffconfig",settings.videoFfConfig);

                            // On videoPlatform 1, a frame rate of 3 or more or any video level
                            // replaces sprop and videoFfConfig with the text d.
                            if(settings.videoFps>=3 && settings.videoPlatform==1)
                            {
                                settings.sprop="d";
                                settings.videoFfConfig="d";
                            }

                            if(settings.videoLevel.length()>0 && settings.videoPlatform==1)
                            {
                                settings.sprop="d";
                                settings.videoFfConfig="d";
                            }
                            settings.videoRecordParams=settings.getCfgString("video_recordparams",settings.videoRecordParams);
                            settings.videoCodecParams=settings.getCfgString("video_codecparams",settings.videoCodecParams);

                            settings.videoIp=settings.getCfgString("video_ip",settings.videoIp);
                            settings.videoPlayerIp=settings.getCfgString("video_player_ip",settings.videoPlayerIp);
                            settings.videoRecIp=settings.getCfgString("video_rec_ip",settings.videoRecIp);
                            settings.videoScreenIp=settings.getCfgString("video_screen_ip",settings.videoScreenIp);


                            settings.videoHtmlPageName=settings.getCfgString("video_htmlpagename",settings.videoHtmlPageName);
                            settings.videoHtmlPageNameRec=settings.getCfgString("video_htmlpagenamerec",settings.videoHtmlPageNameRec);
                            settings.videoHtmlPageMode=settings.getCfgString("video_htmlpagemode",settings.videoHtmlPageMode);

                            // video_device is read second and overrides video_webcamname. Without
                            // either key the current name, encoded below on an earlier run, is kept.
                            settings.videoDevice=settings.getCfgString("video_webcamname",URLDecoder.decode(settings.videoDevice,"UTF-8"));
                            settings.videoDevice=settings.getCfgString("video_device",settings.videoDevice);


                            // Stored URL-encoded in UTF-8; the read above decodes the stored value
                            // before using it as default, so a kept name is not encoded twice.
                            if(settings.videoDevice.length()>0)
                            {
                                settings.videoDevice=URLEncoder.encode(settings.videoDevice,"UTF-8");
                            }


                            settings.videoMrl=settings.getCfgString("video_mrl",settings.videoMrl);
                            settings.videoParam1=settings.getCfgString("video_param1",settings.videoParam1);
                            settings.videoParam2=settings.getCfgString("video_param2",settings.videoParam2);
                            settings.videoParam3=settings.getCfgString("video_param3",settings.videoParam3);
                            settings.videoParam4=settings.getCfgString("video_param4",settings.videoParam4);
                            settings.videoParam5=settings.getCfgString("video_param5",settings.videoParam5);
                            settings.videoParam6=settings.getCfgString("video_param6",settings.videoParam6);
                            settings.videoParam7=settings.getCfgString("video_param7",settings.videoParam7);
                            settings.videoParam8=settings.getCfgString("video_param8",settings.videoParam8);
                            settings.videoParam9=settings.getCfgString("video_param9",settings.videoParam9);

                            settings.videoAddParam1=settings.getCfgString("video_addparam1",settings.videoAddParam1);
                            settings.videoAddParam2=settings.getCfgString("video_addparam2",settings.videoAddParam2);
                            settings.videoAddParam3=settings.getCfgString("video_addparam3",settings.videoAddParam3);


                            settings.videoPlayerMrl=settings.getCfgString("video_player_mrl",settings.videoPlayerMrl);
                            settings.videoPlayerParam1=settings.getCfgString("video_player_param1",settings.videoPlayerParam1);
                            settings.videoPlayerParam2=settings.getCfgString("video_player_param2",settings.videoPlayerParam2);
                            settings.videoPlayerParam3=settings.getCfgString("video_player_param3",settings.videoPlayerParam3);
                            settings.videoPlayerParam4=settings.getCfgString("video_player_param4",settings.videoPlayerParam4);
                            settings.videoPlayerParam5=settings.getCfgString("video_player_param5",settings.videoPlayerParam5);
                            settings.videoPlayerParam6=settings.getCfgString("video_player_param6",settings.videoPlayerParam6);
                            settings.videoPlayerParam7=settings.getCfgString("video_player_param7",settings.videoPlayerParam7);
                            settings.videoPlayerParam8=settings.getCfgString("video_player_param8",settings.videoPlayerParam8);
                            settings.videoPlayerParam9=settings.getCfgString("video_player_param9",settings.videoPlayerParam9);

                            settings.videoPlayerAddParam1=settings.getCfgString("video_player_addparam1",settings.videoPlayerAddParam1);
                            settings.videoPlayerAddParam2=settings.getCfgString("video_player_addparam2",settings.videoPlayerAddParam2);
                            settings.videoPlayerAddParam3=settings.getCfgString("video_player_addparam3",settings.videoPlayerAddParam3);

                            settings.videoRecMrl=settings.getCfgString("video_rec_mrl",settings.videoRecMrl);
                            settings.videoRecParam1=settings.getCfgString("video_rec_param1",settings.videoRecParam1);
                            settings.videoRecParam2=settings.getCfgString("video_rec_param2",settings.videoRecParam2);
                            settings.videoRecParam3=settings.getCfgString("video_rec_param3",settings.videoRecParam3);
                            settings.videoRecParam4=settings.getCfgString("video_rec_param4",settings.videoRecParam4);
                            settings.videoRecParam5=settings.getCfgString("video_rec_param5",settings.videoRecParam5);
                            settings.videoRecParam6=settings.getCfgString("video_rec_param6",settings.videoRecParam6);
                            settings.videoRecParam7=settings.getCfgString("video_rec_param7",settings.videoRecParam7);
                            settings.videoRecParam8=settings.getCfgString("video_rec_param8",settings.videoRecParam8);
                            settings.videoRecParam9=settings.getCfgString("video_rec_param9",settings.videoRecParam9);

                            settings.videoRecAddParam1=settings.getCfgString("video_rec_addparam1",settings.videoRecAddParam1);
                            settings.videoRecAddParam2=settings.getCfgString("video_rec_addparam2",settings.videoRecAddParam2);
                            settings.videoRecAddParam3=settings.getCfgString("video_rec_addparam3",settings.videoRecAddParam3);

                            settings.videoScreenMrl=settings.getCfgString("video_screen_mrl",settings.videoScreenMrl);
                            settings.videoScreenParam1=settings.getCfgString("video_screen_param1",settings.videoScreenParam1);
                            settings.videoScreenParam2=settings.getCfgString("video_screen_param2",settings.videoScreenParam2);
                            settings.videoScreenParam3=settings.getCfgString("video_screen_param3",settings.videoScreenParam3);
                            settings.videoScreenParam4=settings.getCfgString("video_screen_param4",settings.videoScreenParam4);
                            settings.videoScreenParam5=settings.getCfgString("video_screen_param5",settings.videoScreenParam5);
                            settings.videoScreenParam6=settings.getCfgString("video_screen_param6",settings.videoScreenParam6);
                            settings.videoScreenParam7=settings.getCfgString("video_screen_param7",settings.videoScreenParam7);
                            settings.videoScreenParam8=settings.getCfgString("video_screen_param8",settings.videoScreenParam8);
                            settings.videoScreenParam9=settings.getCfgString("video_screen_param9",settings.videoScreenParam9);

                            settings.videoScreenAddParam1=settings.getCfgString("video_screen_addparam1",settings.videoScreenAddParam1);
                            settings.videoScreenAddParam2=settings.getCfgString("video_screen_addparam2",settings.videoScreenAddParam2);
                            settings.videoScreenAddParam3=settings.getCfgString("video_screen_addparam3",settings.videoScreenAddParam3);
                        }
                    }

                } catch (Throwable t) {
                }
                try {

                        // Unsupported video is always disabled here; buttons 30 and 31 follow the
                        // final state.
                        if(Session.isVideoSupported()==false)
                        {
                            Session.setVideoEnabled(false);
                        }

                        if(Session.isVideoEnabled()==false) { //disable video
                            phone.jButton30.setEnabled(false);
                            phone.jButton30.setVisible(false);
                            phone.jButton31.setEnabled(false);
                            phone.jButton31.setVisible(false);
                        }
                        else {
                            phone.jButton30.setEnabled(true);
                            phone.jButton30.setVisible(true);
                            phone.jButton31.setEnabled(true);
                            phone.jButton31.setVisible(true);

                            // With video on, SDP sending is at least 1, and when neither
                            // auto-accept nor auto-send is set they default to 5 and 1.
                            if(settings.videoSendSdp<1) {
                                settings.videoSendSdp=1;
                            }


                            if(settings.videoAutoAccept<1 && settings.videoAutoSend<1) { //default
                                settings.videoAutoAccept=5;
                                settings.videoAutoSend=1;
                            }
                        }

                } catch (Throwable t) {
                }


    }

    /**
     * Order matters: codec names first, then the automatic AEC, denoise and AGC levels, then codec
     * caps and license cuts, then the saved copies and the guarantee of one codec, and last the
     * look and feel and colours.
     */
    private void applyMediaAndLook() {
        try {
           // Each codec string is passed to its setter only when non-empty; video_codec and
           // video_prefcodec win over their short forms.
           Session.codec = settings.getString("codec", Session.codec);
           if (Session.codec.length() > 0) phone.SetCodec(Session.codec);
           Session.prefCodec = settings.getString("prefcodec", Session.prefCodec);
           if (Session.prefCodec.length() > 0) phone.SetPrefCodec(Session.prefCodec);
           Session.videoCodec = settings.getString("vcodec", Session.videoCodec);
           Session.videoCodec = settings.getString("video_codec", Session.videoCodec);
           if (Session.videoCodec.length() > 0) phone.SetVCodec(Session.videoCodec);
           Session.videoPrefCodec = settings.getString("prefvcodec", Session.videoPrefCodec);
           Session.videoPrefCodec = settings.getString("video_prefcodec", Session.videoPrefCodec);
           if (Session.videoPrefCodec.length() > 0) phone.SetPrefVCodec(Session.videoPrefCodec);
           // initLevel 0 becomes 2.
           if (settings.initLevel == 0) settings.initLevel = 2;
        } catch (Throwable e) {}
        try {
            // plc_orig default -1 means unset and keeps plcEnabled; 0 or less disables, 1 or more
            // enables. plcDefault keeps the resulting value.
            settings.plcOrig = settings.getInt("plc_orig",-1);
            if (settings.plcOrig >= 0) {
                if (settings.plcOrig < 1) settings.plcEnabled=false; else settings.plcEnabled=true;
            }
            settings.plcDefault = settings.plcEnabled;
            settings.denoiseOrig = settings.getInt("denoise_orig",settings.denoiseOrig);
            settings.agcOrig = settings.getInt("agc_orig",settings.agcOrig);
            settings.doAecCalculated = settings.getInt("doaeccalculated",settings.doAecCalculated);
            // aectype is read after aec_orig and replaces it in aecType.
            settings.aecType = settings.getValue("aec_orig");
            settings.aecType = settings.getValue("aectype");
            settings.hardwareMedia = settings.getInt("hardwaremedia",settings.hardwareMedia);
            // The AEC block runs only when agc_orig is set, while its choice is read from
            // aec_orig.
            if (settings.getString("agc_orig", "").length() > 0) {
                // Commas around the value let each option match as a whole item. Example: aec_orig
                // 1 gives ,1, which means software; 11 gives ,11, which matches no option and
                // falls back to auto.
                String s = "," + settings.getValue("aec_orig") + ",";
                phone.PutToDebugLog(5,"EVENT, selected aec is " + s);
                boolean onlyaecauto = false;
                boolean onlyaecdis = false;
                boolean onlyaecnative = false;
                boolean onlyaecforce = false;
                boolean onlyaecfast = false;
                boolean onlyaecvol = false;
                // only the first matching option counts
                if ((s.indexOf(",-1,") >= 0 || s.indexOf(",auto,") >= 0)) onlyaecauto = true;
                else if ((s.indexOf(",0,") >= 0 || s.indexOf(",none,") >= 0)) onlyaecdis = true;
                else if ((s.indexOf(",1,") >= 0 || s.indexOf(",software,") >= 0)) onlyaecforce = true;
                else if ((s.indexOf(",2,") >= 0 || s.indexOf(",hardware,") >= 0)) onlyaecnative = true;
                else if ((s.indexOf(",3,") >= 0 || s.indexOf(",fast,") >= 0)) onlyaecfast = true;
                else if ((s.indexOf(",4,") >= 0 || s.indexOf(",volume,") >= 0)) onlyaecvol = true;
                // Nothing recognised falls back to auto.
                if (!onlyaecauto && !onlyaecdis && !onlyaecforce && !onlyaecnative && !onlyaecfast && !onlyaecvol) onlyaecauto = true;
                if (onlyaecauto) {
                    onlyaecdis = false;
                    onlyaecforce = false;
                    onlyaecnative = false;
                    onlyaecfast = false;
                    onlyaecvol = false;
                }
                if (onlyaecdis && (onlyaecauto || onlyaecforce || onlyaecnative || onlyaecfast || onlyaecvol)) {
                    onlyaecdis = false;
                }
                phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 1");
                // AEC starts off; then disable gives aecOrig 0, software 2 and auto 1, while
                // native, fast and volume leave aecOrig at 0, so those three turn AEC itself off
                // below.
                settings.aec = 0;
                settings.aecOrig = 0;
                if (onlyaecdis) {
                    settings.aecOrig = 0;
                    settings.aec = 0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 2");
                } else if (onlyaecforce) {
                    settings.aec = 2;
                    settings.aecOrig = 2;
                } else if (onlyaecauto) {
                    settings.aec = 1;
                    settings.aecOrig = 1;
                }
                // Disable clears fast, native and volume AEC; fast and native set their own level
                // 2; volume is set in addition to any of those.
                if (onlyaecdis) {
                  settings.aecFast = 0;
                  settings.aecNative = 0;
                  settings.aecVolume = 0;
                } else if (onlyaecfast) {
                  settings.aecFast = 2;
                } else if (onlyaecnative) {
                  settings.aecNative = 2;
                } 
                
                if (onlyaecvol) {
                  settings.aecVolume = 2;
                } 
                // auto mode decides from the bias, the calculated preference and the performance score
                if (settings.aecOrig < 1) {
                   settings.aec = 0;
                   phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 3");
                } else if (settings.aecOrig > 1) {
                   settings.aec = 1;
                } else if (settings.aecBias >= 0 && settings.doAecCalculated == 1) {
                   settings.aec = 0;
                   phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 4");
                } else if (settings.aecBias <= 0 && settings.doAecCalculated == 2) {
                   settings.aec = 1;
                } else if (settings.aecBias <= -18) {
                   settings.aec = 1;
                } else if (settings.aecBias >= 18) {
                   settings.aec = 0;
                   phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 5");
                } else if (settings.doAecCalculated == 1) {
                   settings.aec = 0;
                   phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 6");
                } else if (settings.doAecCalculated == 2) {
                   settings.aec = 1;
                } else if (settings.aecBias <= -9) {
                   settings.aec = 1;
                } else if (settings.aecBias >= 9) {
                   settings.aec = 0;
                   phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 7");
                } else if (settings.agcOrig <= 1 && settings.denoiseOrig <= 1) {
                    if (settings.performanceScore() > 1150) settings.aec = 1; else { settings.aec = 0;  phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 9"); }
                } else {
                    if (settings.performanceScore() > 850) settings.aec = 1; else { settings.aec = 0; phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 8"); }
                }
                // In auto mode, fast AEC 1 becomes 2 above score 750, but with AEC on it needs
                // 1000 or more; native AEC 1 becomes 2 above score 550. Otherwise both become 0.
                if (onlyaecauto) {
                  if (settings.aecFast == 1) {
                      if (settings.aec == 1 && settings.performanceScore() < 1000) settings.aecFast = 0; else if (settings.aec > 1 && settings.performanceScore() < 750) settings.aecFast = 0; else if (settings.performanceScore() > 750) settings.aecFast = 2; else settings.aecFast = 0;
                  }
                  if (settings.aecNative == 1) {
                      if (settings.performanceScore() > 550) settings.aecNative = 2; else settings.aecNative = 0;
                  }
                }
            }
            // denoise_orig: 0 off, 3 or more level 2, 2 level 1, with native denoise following
            // unless hardwareMedia is 1; 1 means automatic by score, 1450 and 1250 when AEC or AGC
            // is on, else 1600 and 1350. Example: automatic with AEC on and score 1300 gives 1.
            if (settings.getString("denoise_orig", "").length() > 0) {
                if (settings.denoiseOrig < 1) {
                   settings.denoise = 0;
                   settings.denoiseNative = 0;
                } else if (settings.denoiseOrig > 2) {
                   settings.denoise = 2;
                   if (settings.hardwareMedia != 1) settings.denoiseNative = 2;
                } else if (settings.denoiseOrig > 1) {
                   settings.denoise = 1;
                   if (settings.hardwareMedia != 1) settings.denoiseNative = 1;
                } else if (settings.aec > 0 || settings.agcOrig > 1 || settings.agcOrig > 1) {
                   if (settings.performanceScore() > 1450) settings.denoise = 2; else if (settings.performanceScore() > 1250) settings.denoise = 1; else settings.denoise = 0;
                } else {
                   if (settings.performanceScore() > 1600) settings.denoise = 2; else if (settings.performanceScore() > 1350) settings.denoise = 1; else settings.denoise = 0;
                }
            }
            // agc_orig the same way: 0 off, 3 or more level 2, 2 level 1; automatic uses 1550 and
            // 1100 with AEC on, else 1550 and 1300.
            if (settings.getString("agc_orig", "").length() > 0) {
                if (settings.agcOrig < 1) {
                   settings.agcNative = 0;
                   settings.agc = 0;
                } else if (settings.agcOrig > 2) {
                   if (settings.hardwareMedia != 1) settings.agcNative = 2;
                   settings.agc = 2;
                } else if (settings.agcOrig > 1) {
                   if (settings.hardwareMedia != 1) settings.agcNative = 1;
                   settings.agc = 1;
                } else if (settings.aec > 0) {
                   if (settings.denoise > 1 && settings.performanceScore() > 1400) settings.agc = 2;
                   if (settings.performanceScore() > 1550) settings.agc = 2; else if (settings.performanceScore() > 1100) settings.agc = 1; else settings.agc = 0;
                 } else {
                   if (settings.performanceScore() > 1550) settings.agc = 2; else if (settings.performanceScore() > 1300) settings.agc = 1; else settings.agc = 0;
                }
            }
            phone.PutToDebugLog(5,"EVENT, autovalues aec: " + Session.intToString(settings.aec) + ", aecfast: " + Session.intToString(settings.aecFast) + ", aecvol: " + Session.intToString(settings.aecVolume) + ", aecnative: " + Session.intToString(settings.aecNative) + ", aecorig: " + Session.intToString(settings.aecOrig) + ", agc: " + Session.intToString(settings.agc) + ", denoise: " + Session.intToString(settings.denoise) + ", plc: " + Session.boolToString(settings.plcEnabled));
        } catch (Throwable e) {}
        try {
            // Capping applies when cap mode is on, or unset with the session default on, and some
            // base codec is above 1; then, when needsCodecCap holds and the cap level is above 0,
            // every advanced, premium and extra video entry above 1, saved copies included, drops
            // to 1.
            if ((settings.codecCapMode > 0 || (settings.codecCapMode < 0 && Session.codecCapDefault)) && (settings.restrictedCodec > 1 || settings.fallbackCodec > 1 || settings.defaultCodec > 1 || settings.g729Codec > 1 || settings.basicCodec > 1 || settings.basicExtraCodec > 1 || settings.pluginCodec > 1)) {
                if (settings.needsCodecCap()) {
                    if (settings.codecCapLevel > 0) {
                        if (settings.advancedCodec > 1) settings.advancedCodec = 1;
                        if (settings.advancedAltCodec > 1) settings.advancedAltCodec = 1;
                        if (settings.advancedCodecSaved > 1) settings.advancedCodecSaved = 1;
                        if (settings.advancedAltCodecSaved > 1) settings.advancedAltCodecSaved = 1;
                        if (settings.premiumCodec > 1) settings.premiumCodec = 1;
                        if (settings.premiumAltCodec > 1) settings.premiumAltCodec = 1;
                        if (settings.premiumThirdCodec > 1) settings.premiumThirdCodec = 1;
                        if (settings.premiumCodecSaved > 1) settings.premiumCodecSaved = 1;
                        if (settings.premiumAltCodecSaved > 1) settings.premiumAltCodecSaved = 1;
                        if (settings.premiumThirdCodecSaved > 1) settings.premiumThirdCodecSaved = 1;
                        if (settings.extraVideoCodec > 1) settings.extraVideoCodec = 1;
                        if (settings.extraVideoAltCodec > 1) settings.extraVideoAltCodec = 1;
                    }
                }
            }
            // When audio processing is not allowed, AEC, denoise, extra processing and AGC are
            // switched off whatever was derived above.
            if (!settings.audioProcessingAllowed()) {
              phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 10");
              settings.aec = 0;
              settings.denoise = 0;
              settings.extraAudioProcessing = 0;
              settings.agc = 0;
            }
            // Outside the unrestricted domain, codecs are cut by feature level: g729 below 30,
            // advanced below 40, basic at 20 or less; premium ones are cut only when the grade is
            // also below 2. Example: level 30 with grade 2 keeps g729 and premium but loses
            // advanced.
            if (phone.serverdomainandport.indexOf(settings.unrestrictedDomain) < 0) {
                    if (Session.featureLevel < 30) settings.g729Codec = 0;
                    if (Session.featureLevel < 40) settings.advancedCodec = 0;
                    if (Session.featureLevel < 40) settings.advancedAltCodec = 0;
                    if (Session.featureLevel <= 20) settings.basicCodec = 0;
                    if (Session.featureLevel < 40 && Session.featureGrade < 2) settings.premiumCodec = 0;
                    if (Session.featureLevel < 40 && Session.featureGrade < 2) settings.premiumAltCodec = 0;
                    if (Session.featureLevel < 40 && Session.featureGrade < 2) settings.premiumThirdCodec = 0;
                    if (Session.featureLevel <= 20 && Session.featureGrade < 2) settings.basicExtraCodec = 0;
                    settings.applyFeatureLimits();
                    if (Session.featureLevel <= 20) settings.pluginCodec = 0;
                    if (Session.featureLevel < 40) settings.advancedFeatureEnabled = false;
                    if (Session.featureLevel < 40) settings.restrictedCodec = 0;
                    // Below level 50 the restricted codec survives only for platform type 3, build
                    // type 4, two fixed brand names or a privileged build.
                    if (Session.featureLevel < 50 && settings.restrictedCodec > 0 && Session.platformType!=3 && Session.buildType!=4 && !Session.brandName.equalsIgnoreCase("mizudroid") && !Session.brandName.equalsIgnoreCase("mizuphone") && !settings.isPrivilegedBuild()) settings.restrictedCodec = 0;
                    if (Session.featureLevel <= 20) settings.basicOption = 0;
                    if (Session.extraFeatureLevel < 1) settings.extendedFeaturesEnabled = false;
            }
            // Saved copies are taken after the cuts, so they hold what the license allows.
            settings.basicCodecSaved = settings.basicCodec;
            settings.advancedCodecSaved = settings.advancedCodec;
            settings.advancedAltCodecSaved = settings.advancedAltCodec;
            settings.basicExtraCodecSaved = settings.basicExtraCodec;
            settings.premiumCodecSaved = settings.premiumCodec;
            settings.premiumAltCodecSaved = settings.premiumAltCodec;
            settings.premiumThirdCodecSaved = settings.premiumThirdCodec;
            // A codec whose loader failed is switched off, g729 with a warning.
            if (settings.g729LoadState == Session.loadFailedState) {
               phone.PutToDebugLog(3,"WARNING,disabling codec g729 because cannot load");
               settings.g729Codec = 0;
            }
            if (settings.pluginCodecLoadState == Session.loadFailedState) settings.pluginCodec = 0;
            if (settings.extraVideoLoadState == Session.loadFailedState) {
               settings.extraVideoCodec = 0;
               settings.extraVideoAltCodec = 0;
            }
           // keep at least one codec enabled
           if (settings.restrictedCodec < 2 && settings.fallbackCodec < 2 && settings.defaultCodec < 2 && settings.g729Codec < 2 && settings.basicCodec < 2 && settings.pluginCodec < 2 && settings.advancedCodec < 2 && settings.advancedAltCodec < 2 && settings.basicExtraCodec < 2 && settings.premiumCodec < 2 && settings.premiumAltCodec < 2 && settings.premiumThirdCodec < 2 && settings.extraVideoCodec < 2 && settings.extraVideoAltCodec < 2) {
                // When no codec is above 1, the default codec is raised to 2 and the fallback
                // codec to at least 1.
                if (settings.defaultCodec < 2) settings.defaultCodec = 2;
                if (settings.fallbackCodec < 1) settings.fallbackCodec = 1;
           }
        } catch (Throwable e) {
           settings.logException(3,"init 0002",e);
        }
        // reloadSettings makes the phone load its settings again once codec values are final.
        if (settings.reloadSettings) phone.LoadSettings();
        // Look and feel and colours apply only with a GUI; each block has its own empty catch, so
        // one bad value skips only its own group.
        if (Session.hasGui) {
        try {
           // Unknown names are ignored; platform and system both choose the system look and feel.
           // A class that cannot be loaded throws and the current look stays.
           String lookandfeel = settings.getString("lookandfeel","").trim();
           if (lookandfeel.length() > 0) {
                if (lookandfeel.equalsIgnoreCase("motif")) {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                } else if (lookandfeel.equalsIgnoreCase("nimbus")) {
                    // Nimbus is looked up by display name among the installed looks and the first
                    // match is used.
                    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                        if ("Nimbus".equals(info.getName())) {
                            UIManager.setLookAndFeel(info.getClassName());
                            break;
                        }
                    }
                } else if (lookandfeel.equalsIgnoreCase("metal")) {
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                } else if (lookandfeel.equalsIgnoreCase("windows")) {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                } else if (lookandfeel.equalsIgnoreCase("mac")) {
                    UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
                } else if (lookandfeel.equalsIgnoreCase("platform")) {
                     UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } else if (lookandfeel.equalsIgnoreCase("system")) {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
          }
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_background","");
            // The colour string is stored on the phone even when empty; black, in any case, also
            // switches the default text colour to white for label5.
            phone.color_background = colorValue;
            if (colorValue != null) {
                if (colorValue.toLowerCase(Session.locale).equalsIgnoreCase("black")) {
                   phone.deftextcolor= Color.white;
                   phone.label5.setForeground(phone.deftextcolor);
                }
            }
            // parseColor gets the current colour as fallback.
            if (colorValue.length() > 0)
                phone.setBackground(settings.parseColor(colorValue,
                                               phone.getBackground()));
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_foreground","");
            if (colorValue.length() > 0)
                phone.setForeground(settings.parseColor(colorValue,
                                               phone.getForeground()));
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_label_background","");
            phone.color_label_background = colorValue;
            if (colorValue.length() > 0) {

                // All listed labels get the same colour, each with its own current colour as
                // fallback.
                phone.label1.setBackground(settings.parseColor(colorValue,phone.label1.getBackground()));
                phone.label2.setBackground(settings.parseColor(colorValue,phone.label2.getBackground()));
                phone.label3.setBackground(settings.parseColor(colorValue,phone.label3.getBackground()));
                phone.label4.setBackground(settings.parseColor(colorValue,phone.label4.getBackground()));
                phone.label5.setBackground(settings.parseColor(colorValue,phone.label5.getBackground()));
                phone.label7.setBackground(settings.parseColor(colorValue,phone.label7.getBackground()));
                phone.jLabel2.setBackground(settings.parseColor(colorValue,phone.jLabel2.getBackground()));
                phone.jLabel3.setBackground(settings.parseColor(colorValue,phone.jLabel3.getBackground()));
                phone.label7.setBackground(settings.parseColor(colorValue,phone.label7.getBackground()));
            }
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_label_foreground","");
            phone.color_label_foreground = colorValue;
            if (colorValue.length() > 0) {
                phone.label1.setForeground(settings.parseColor(colorValue,phone.label1.getForeground()));
                phone.label2.setForeground(settings.parseColor(colorValue,phone.label2.getForeground()));
                phone.label3.setForeground(settings.parseColor(colorValue,phone.label3.getForeground()));
                phone.label4.setForeground(settings.parseColor(colorValue,phone.label4.getForeground()));
                phone.label5.setForeground(settings.parseColor(colorValue,phone.label5.getForeground()));
                phone.label7.setForeground(settings.parseColor(colorValue,phone.label7.getForeground()));
                phone.jLabel2.setForeground(settings.parseColor(colorValue,phone.jLabel2.getForeground()));
                phone.jLabel3.setForeground(settings.parseColor(colorValue,phone.jLabel3.getForeground()));
                phone.label7.setForeground(settings.parseColor(colorValue,phone.label7.getForeground()));
            }
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_edit_background","");
            phone.color_edit_background = colorValue;
            if (colorValue.length() > 0) {
                // The four edit fields share the edit background colour.
                phone.field_username.setBackground(settings.parseColor(colorValue,phone.field_username.getBackground()));
                phone.field_server.setBackground(settings.parseColor(colorValue,phone.field_server.getBackground()));
                phone.field_password.setBackground(settings.parseColor(colorValue,phone.field_password.getBackground()));
                phone.field_callto.setBackground(settings.parseColor(colorValue,phone.field_callto.getBackground()));
            }
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_edit_foreground","");
            phone.color_edit_foreground = colorValue;
            if (colorValue.length() > 0) {
                phone.field_username.setForeground(settings.parseColor(colorValue,phone.field_username.getForeground()));
                phone.field_server.setForeground(settings.parseColor(colorValue,phone.field_server.getForeground()));
                phone.field_password.setForeground(settings.parseColor(colorValue,phone.field_password.getForeground()));
                phone.field_callto.setForeground(settings.parseColor(colorValue,phone.field_callto.getForeground()));
            }
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_buton_background","");
            phone.color_buton_background = colorValue;
            if (colorValue.length() > 0) {
                // Fifteen buttons share the button colour, each with its current colour as
                // fallback.
                phone.jButton14.setBackground(settings.parseColor(colorValue,phone.jButton14.getBackground()));
                phone.jButton15.setBackground(settings.parseColor(colorValue,phone.jButton15.getBackground()));
                phone.jButton16.setBackground(settings.parseColor(colorValue,phone.jButton16.getBackground()));
                phone.jButton23.setBackground(settings.parseColor(colorValue,phone.jButton23.getBackground()));
                phone.button1.setBackground(settings.parseColor(colorValue,phone.button1.getBackground()));
                phone.jButton20.setBackground(settings.parseColor(colorValue,phone.jButton20.getBackground()));
                phone.jButton21.setBackground(settings.parseColor(colorValue,phone.jButton21.getBackground()));
                phone.jButton22.setBackground(settings.parseColor(colorValue,phone.jButton22.getBackground()));
                phone.jButton24.setBackground(settings.parseColor(colorValue,phone.jButton24.getBackground()));
                phone.jButton13.setBackground(settings.parseColor(colorValue,phone.jButton13.getBackground()));
                phone.button2.setBackground(settings.parseColor(colorValue,phone.button2.getBackground()));
                phone.jButton18.setBackground(settings.parseColor(colorValue,phone.jButton18.getBackground()));
                phone.jButton25.setBackground(settings.parseColor(colorValue,phone.jButton25.getBackground()));
                phone.jButton17.setBackground(settings.parseColor(colorValue,phone.jButton17.getBackground()));
                phone.jButton19.setBackground(settings.parseColor(colorValue,phone.jButton19.getBackground()));
            }
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_buton_foreground","");
            phone.color_buton_foreground = colorValue;
            if (colorValue.length() > 0) {
                phone.jButton14.setForeground(settings.parseColor(colorValue,phone.jButton14.getForeground()));
                phone.jButton15.setForeground(settings.parseColor(colorValue,phone.jButton15.getForeground()));
                phone.jButton16.setForeground(settings.parseColor(colorValue,phone.jButton16.getForeground()));
                phone.jButton23.setForeground(settings.parseColor(colorValue,phone.jButton23.getForeground()));
                phone.button1.setForeground(settings.parseColor(colorValue,phone.button1.getForeground()));
                phone.jButton20.setForeground(settings.parseColor(colorValue,phone.jButton20.getForeground()));
                phone.jButton21.setForeground(settings.parseColor(colorValue,phone.jButton21.getForeground()));
                phone.jButton22.setForeground(settings.parseColor(colorValue,phone.jButton22.getForeground()));
                phone.jButton24.setForeground(settings.parseColor(colorValue,phone.jButton24.getForeground()));
                phone.jButton13.setForeground(settings.parseColor(colorValue,phone.jButton13.getForeground()));
                phone.button2.setForeground(settings.parseColor(colorValue,phone.button2.getForeground()));
                phone.jButton18.setForeground(settings.parseColor(colorValue,phone.jButton18.getForeground()));
                phone.jButton25.setForeground(settings.parseColor(colorValue,phone.jButton25.getForeground()));
                phone.jButton17.setForeground(settings.parseColor(colorValue,phone.jButton17.getForeground()));
                phone.jButton19.setForeground(settings.parseColor(colorValue,phone.jButton19.getForeground()));
            }
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_buton_dial_background","");
            if (colorValue.length() > 0) {
                // Dial keys 1 to 12 share the dial colour.
                phone.jButton1.setBackground(settings.parseColor(colorValue,phone.jButton1.getBackground()));
                phone.jButton2.setBackground(settings.parseColor(colorValue,phone.jButton2.getBackground()));
                phone.jButton3.setBackground(settings.parseColor(colorValue,phone.jButton3.getBackground()));
                phone.jButton4.setBackground(settings.parseColor(colorValue,phone.jButton4.getBackground()));
                phone.jButton5.setBackground(settings.parseColor(colorValue,phone.jButton5.getBackground()));
                phone.jButton6.setBackground(settings.parseColor(colorValue,phone.jButton6.getBackground()));
                phone.jButton7.setBackground(settings.parseColor(colorValue,phone.jButton7.getBackground()));
                phone.jButton8.setBackground(settings.parseColor(colorValue,phone.jButton8.getBackground()));
                phone.jButton9.setBackground(settings.parseColor(colorValue,phone.jButton9.getBackground()));
                phone.jButton10.setBackground(settings.parseColor(colorValue,phone.jButton10.getBackground()));
                phone.jButton11.setBackground(settings.parseColor(colorValue,phone.jButton11.getBackground()));
                phone.jButton12.setBackground(settings.parseColor(colorValue,phone.jButton12.getBackground()));
                phone.jButton1.setBackground(settings.parseColor(colorValue,phone.jButton1.getBackground()));
                phone.jButton1.setBackground(settings.parseColor(colorValue,phone.jButton1.getBackground()));
                phone.jButton1.setBackground(settings.parseColor(colorValue,phone.jButton1.getBackground()));
            }
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_buton_dial_foreground","");
            if (colorValue.length() > 0) {
                phone.jButton1.setForeground(settings.parseColor(colorValue,phone.jButton1.getForeground()));
                phone.jButton2.setForeground(settings.parseColor(colorValue,phone.jButton2.getForeground()));
                phone.jButton3.setForeground(settings.parseColor(colorValue,phone.jButton3.getForeground()));
                phone.jButton4.setForeground(settings.parseColor(colorValue,phone.jButton4.getForeground()));
                phone.jButton5.setForeground(settings.parseColor(colorValue,phone.jButton5.getForeground()));
                phone.jButton6.setForeground(settings.parseColor(colorValue,phone.jButton6.getForeground()));
                phone.jButton7.setForeground(settings.parseColor(colorValue,phone.jButton7.getForeground()));
                phone.jButton8.setForeground(settings.parseColor(colorValue,phone.jButton8.getForeground()));
                phone.jButton9.setForeground(settings.parseColor(colorValue,phone.jButton9.getForeground()));
                phone.jButton10.setForeground(settings.parseColor(colorValue,phone.jButton10.getForeground()));
                phone.jButton11.setForeground(settings.parseColor(colorValue,phone.jButton11.getForeground()));
                phone.jButton12.setForeground(settings.parseColor(colorValue,phone.jButton12.getForeground()));
                phone.jButton1.setForeground(settings.parseColor(colorValue,phone.jButton1.getForeground()));
                phone.jButton1.setForeground(settings.parseColor(colorValue,phone.jButton1.getForeground()));
                phone.jButton1.setForeground(settings.parseColor(colorValue,phone.jButton1.getForeground()));
            }
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_other_background","");
            if (colorValue.length() > 0) {
                // The save checkbox and the four sliders share this colour.
                phone.jCheckBox1.setBackground(settings.parseColor(colorValue,phone.jCheckBox1.getBackground()));
                phone.jSlider1.setBackground(settings.parseColor(colorValue,phone.jSlider1.getBackground()));
                phone.jSlider2.setBackground(settings.parseColor(colorValue,phone.jSlider2.getBackground()));
                phone.jSlider3.setBackground(settings.parseColor(colorValue,phone.jSlider3.getBackground()));
                phone.jSlider4.setBackground(settings.parseColor(colorValue,phone.jSlider4.getBackground()));
            }
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_other_foreground","");
            phone.color_other_foreground = colorValue;
            if (colorValue.length() > 0) {
                phone.jCheckBox1.setForeground(settings.parseColor(colorValue,phone.jCheckBox1.getForeground()));
                phone.jSlider1.setForeground(settings.parseColor(colorValue,phone.jSlider1.getForeground()));
                phone.jSlider2.setForeground(settings.parseColor(colorValue,phone.jSlider2.getForeground()));
                phone.jSlider3.setForeground(settings.parseColor(colorValue,phone.jSlider3.getForeground()));
                phone.jSlider4.setForeground(settings.parseColor(colorValue,phone.jSlider4.getForeground()));
            }
        } catch (Throwable e) {}
        try {
            // With device settings available, button 23 is relabelled Settings with a matching
            // tooltip.
            if (Session.hasDeviceSettings()) {
                  phone.jButton23.setText("Settings");
                  phone.jButton23.setToolTipText("Select audio and video device");
            }
            String colorValue = settings.getString("color_status","");
            // A result that is not the Color.yellow fallback object, compared by reference, turns
            // off status colours and colours both status labels.
            Color c = settings.parseColor(colorValue,Color.yellow);
            if (c != Color.yellow) {
                phone.usestatuscolors = false;
                phone.label5.setForeground(c);
                phone.jLabel1xx.setForeground(c);
            }

        } catch (Throwable e) {}
        }
    }

    // --------------------------------------------
    private void applySettings()
    {
        // user part
        try
        {
            // wphoneappurl and realm keep their current values when unset.
            Session.appUrl=settings.getSetting("wphoneappurl", Session.appUrl);
            settings.realm=settings.getSetting("realm", settings.realm);
            
            // md5 MD5AUTH is a placeholder and counts as empty.
            settings.md5=settings.getValue("md5");
            if (settings.md5.equalsIgnoreCase("MD5AUTH"))
            {
                settings.md5="";
            }
            
            settings.quariviaToJs=settings.getSetting("webphonetojs", "webphonetojs");
            
            // password
            if (settings.md5.length()>0)
            {
                // An MD5 hash means no clear-text password, so the field is emptied.
                phone.SetFieldPwd("");
                
            }
            else
            {
                // password with defaultPassword as default, then f83bgg63sp; the PASSWORD and
                // USERNAME placeholder pair gives empty, an encrypted value is decrypted, and an
                // empty result keeps the current field value.
                String pwd=settings.getSetting("password", settings.defaultPassword);
                String pwd2=settings.getSetting("f83bgg63sp", pwd).trim();
                // placeholder values mean no password was configured
                if (pwd2!=null) if (pwd2.equals("PASSWORD")) if (settings.getValue("username").equals("USERNAME")) pwd2="";
                if (pwd2!=null) pwd2=pwd2.trim();
                if (settings.passwordEncryption>0)
                {
                    pwd2=settings.decryptString(false, pwd2);
                }
                if ((pwd2==null)||(pwd2.length()<1)) pwd2=phone.GetFieldPwd();
                phone.SetFieldPwd(pwd2);
            }
            
        } catch (Throwable ee) { }
        
        try
        {
            // Volume mode 1 becomes 2 with the advanced GUI and 3 without; the visibility block
            // below reads the result.
            if (settings.volumeControlMode==1)
            {
                if (settings.advancedGui)
                {
                    settings.volumeControlMode=2;
                }
                else
                {
                    settings.volumeControlMode=3;
                }
            }
            
            
            // callto: later settings take precedence
            String scallto=phone.GetFieldCallto();
            // defaultCallTo replaces the field value; each later key overrides when set, and a
            // non-empty result marks hascalltosetting.
            if (settings.defaultCallTo.length()>0) scallto=settings.defaultCallTo;
            scallto=settings.getSetting("callto", scallto);
            scallto=settings.getSetting("destination", scallto);
            scallto=settings.getSetting("to", scallto);
            scallto=settings.getSetting("nwn7a3plgt", scallto);
            if (scallto.length()>0) phone.hascalltosetting=true;
            phone.SetFieldCallto(scallto, true);
            
        } catch (Throwable ee) { }
        
        // compact-non compact
        try
        {
            // Call buttons are disabled here and nothing in this method enables them again.
            if (settings.callButtonsDisabled)
            {
                phone.button2.setEnabled(false);
                phone.jButton15.setEnabled(false);
                phone.jButton13.setEnabled(false);
            }
            
            // Compact mode shows two buttons and hides the server, password, username, display
            // name and auth rows; full mode shows the server, password and username rows but
            // leaves the display name and auth rows as loadSettings set them.
            if (phone.iscompact)
            {
                phone.jButton14.setVisible(true);
                phone.jButton15.setVisible(true);
                
                phone.label4.setVisible(false);
                phone.field_server.setVisible(false);
                phone.label1.setVisible(false);
                phone.field_password.setVisible(false);
                // The save checkbox follows the mode: unchecked when compact, checked otherwise.
                phone.jCheckBox1.setSelected(false);
                phone.label2.setVisible(false);
                phone.field_username.setVisible(false);
                
                phone.label1.setVisible(false);
                phone.field_password.setVisible(false);
                phone.jLabel4.setVisible(false);
                phone.jLabel1.setVisible(false);
                phone.field_displayname.setVisible(false);
                phone.field_authusername.setVisible(false);
            }
            else
            {
                phone.jButton14.setVisible(false);
                phone.jButton15.setVisible(false);
                
                phone.label4.setVisible(true);
                phone.field_server.setVisible(true);
                phone.label1.setVisible(true);
                phone.field_password.setVisible(true);
                phone.jCheckBox1.setSelected(true);
                phone.label2.setVisible(true);
                phone.field_username.setVisible(true);
                
                phone.label1.setVisible(true);
                phone.field_password.setVisible(true);
                
            }
            
            // show only as many extra buttons as configured
            if (!settings.advancedGui)
            {
                // Without advanced GUI all four extra buttons are hidden; otherwise
                // extraButtonCount n keeps the first n of jButton20, 21, 22 and 24. Example: 2
                // keeps 20 and 21.
                phone.jButton20.setVisible(false);
                phone.jButton21.setVisible(false);
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);
            }
            else if (settings.extraButtonCount<1)
            {
                phone.jButton20.setVisible(false);
                phone.jButton21.setVisible(false);
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);
            }
            else if (settings.extraButtonCount<2)
            {
                phone.jButton21.setVisible(false);
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);
            }
            else if (settings.extraButtonCount<3)
            {
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);
            }
            else if (settings.extraButtonCount<4)
            {
                phone.jButton24.setVisible(false);
            }
            
            
        } catch (Throwable ee) { }
        
        // Runs after the compact block, so a hidden server wins over full mode.
        if (Session.hideServer)
        {
            try
            {
                
                phone.label4.setVisible(false);
                phone.field_server.setVisible(false);
                
                
            } catch (Throwable ee) { }
        }
        
        
        
        // Runs after the blocks above, so the login fields and save checkbox are hidden whatever
        // the mode.
        if (settings.hideLoginFields)
        {
            try
            {
                
                phone.field_username.setVisible(false);
                phone.field_password.setVisible(false);
                phone.field_server.setVisible(false);
                
                phone.jCheckBox1.setVisible(false);
                phone.label2.setVisible(false);
                phone.label1.setVisible(false);
                
                
            } catch (Throwable ee) { }
        }
        
        try
        {
            
            
            // Each flag hides its button; nothing here shows a button again.
            if (!settings.showButton1)   phone.button1.setVisible(false);
            if (!settings.showButton25)   phone.jButton25.setVisible(false);
            if (!settings.showButton18)   phone.jButton18.setVisible(false);
            if (!settings.showButton19)   phone.jButton19.setVisible(false);
            if (!settings.showButton23)   phone.jButton23.setVisible(false);
            
            
            // button17Mode 0 hides button 17.
            if (settings.button17Mode==0)
            {
                phone.jButton17.setVisible(false);
            }
            
        } catch (Throwable ee) { }
        
        
        try
        {
            // Mode 0 hides every volume control; mode 3 keeps only the two icon buttons; other
            // modes keep sliders 1 and 2 with their labels and hide the rest.
            if (settings.volumeControlMode==0)
            {
                phone.jSlider1.setVisible(false);
                phone.jSlider2.setVisible(false);
                phone.jLabel2.setVisible(false);
                phone.jLabel3.setVisible(false);
                phone.jSlider3.setVisible(false);
                phone.jSlider4.setVisible(false);
                phone.jButton26.setVisible(false);
                phone.jButton27.setVisible(false);
            }
            else if (settings.volumeControlMode==3)
            {
                phone.jSlider1.setVisible(false);
                phone.jSlider2.setVisible(false);
                phone.jLabel2.setVisible(false);
                phone.jLabel3.setVisible(false);
                // Icons are loaded from the class path only at GUI level 2 or more with the GUI
                // enabled; a failure hides both icon buttons.
                if (settings.guiLevel>=2)
                {
                    if (Session.guiEnabled)
                    {
                        try
                        {
                            ClassLoader cl = phone.getClass().getClassLoader();
                            URL allres1 = cl.getResource("quarivia/speaker.jpg");
                            URL allres2 = cl.getResource("quarivia/micro.jpg");
                            phone.jButton26.setIcon(new ImageIcon(allres1));
                            phone.jButton27.setIcon(new ImageIcon(allres2));
                        }
                        catch (Throwable e) { settings.log(4,"phone.icons",e); phone.jButton26.setVisible(false); phone.jButton27.setVisible(false);  }
                    }
                }
            }
            else
            {
                phone.jSlider3.setVisible(false);
                phone.jSlider4.setVisible(false);
                phone.jButton26.setVisible(false);
                phone.jButton27.setVisible(false);
            }
            
            // Any serviceModeType other than -1 that is 4 or lower hides jButton15 and jButton13. A
            // value of 5 keeps them and relabels jButton13 as "SMS".
            if ((Session.serviceModeType!=-1)&&(Session.serviceModeType<=4))
            {
                phone.jButton15.setVisible(false);
                phone.jButton13.setVisible(false);
            }
            else if ((Session.serviceModeType==4)||(Session.serviceModeType==5))
            {
                phone.jButton13.setText("SMS");
            }
            
            
            // featureLevel below 2 hides button 14 and button2.
            if (settings.featureLevel<2)
            {
                phone.jButton14.setVisible(false);
                phone.button2.setVisible(false);
            }
            // The logo comes from the class path; a failure hides its button.
            if (settings.showLogo && Session.guiEnabled)
            {
                try
                {
                    URL allres3 = phone.getClass().getClassLoader().getResource("quarivia/logo.jpg");
                    phone.jButton28.setIcon(new ImageIcon(allres3));
                    phone.jButton28.setVisible(true);
                }
                catch (Throwable e) { settings.log(4,"phone.logo",e); phone.jButton28.setVisible(false);  }
            }
            else
            {
                phone.jButton28.setVisible(false);
            }
            
            
        } catch (Throwable ee) { }
        
        
        try
        {
            // getVolume returns the stored value with the slider's current value as fallback;
            // sliders 1 and 3 use true, 2 and 4 false.
            phone.jSlider1.setValue(settings.getVolume(true,  phone.jSlider1.getValue()));
            phone.jSlider2.setValue(settings.getVolume(false, phone.jSlider2.getValue()));
            phone.jSlider3.setValue(settings.getVolume(true,  phone.jSlider3.getValue()));
            phone.jSlider4.setValue(settings.getVolume(false, phone.jSlider4.getValue()));
            
        } catch (Throwable ee) { settings.log(2,"phone.setvol", ee); }
        
        // Without extra controls the text area, its scroll pane and three buttons are hidden; this
        // block has no try of its own, so a throwable here reaches onInit.
        if (Session.showExtraControls== false)
        {
            phone.jTextArea1.setVisible(false);
            phone.button5.setVisible(false);
            phone.button3.setVisible(false);
            phone.button4.setVisible(false);
            
            phone.jTextArea1.setVisible(false);
            phone.jScrollPane1.setVisible(false);
        }
        
        
        // preset values make the matching fields read-only
        try
        {
            // Presets fill and lock fields: the server when not editable or empty, the user name
            // into both name fields, the password; callto is set but left editable.
            if ((Session.presetServer.length()>0)&&((!settings.serverEditable)||(phone.GetFieldServer().length()<1))) { phone.SetFieldServer(Session.presetServer,true);              phone.field_server.setEnabled(false); }
            if (Session.presetUsername.length()>0) // username
            {
                phone.SetFieldAuthusername(Session.presetUsername);  phone.field_authusername.setEnabled(false);
                phone.SetFieldUsername(Session.presetUsername);      phone.field_username.setEnabled(false);
            }
            if (Session.presetPassword.length()>0) { phone.SetFieldPwd(Session.presetPassword);              phone.field_password.setEnabled(false); }
            if (Session.presetCallTo.length()>0) { phone.SetFieldCallto(Session.presetCallTo, true);     }
            // The default server fills the field only when still empty, after all presets.
            if ((Session.defaultServer.length()>0)&&(phone.GetFieldServer().length()<1)) { phone.SetFieldServer(Session.defaultServer, true); }
            
        } catch (Throwable ee) { }
        
        // show the log window at higher log levels
        if (settings.logLevel>2)
        {
            
            // The log window opens at log level above 2 only when it was built in
            // applyConfiguration and showLogWindow is set.
            if (Session.showLogWindow&&(phone.logframe!=null))
            {
                try
                {
                    phone.logframe.setVisible(true);
                } catch (Throwable ee) { }
            }
        }
        
        
        try
        {
            // start the tick timer
            
            phone.runtimerdone=1;
            // One tick runs at once unless the phone thread is already running; the Swing Timer
            // then calls the tick listener every 100 ms on the event dispatch thread, repeating
            // until stopped.
            if (phone.wpthreadrunning==false)
            {
                phone.QuariviaTick();
            }
            new Timer(100, new QuariviaTickListener(phone)).start();
            
            
            
            phone.runtimerdone=2;
            
            if (Session.guiEnabled)
            {
                // The GUI is translated only when it is enabled.
                phone.TranslateGUI();
            }
            
        }
        catch (Throwable ee) { }
        
        
        
        
        try
        {
            // Delayed start-up work is handed to AsyncTask with its task code.
            new AsyncTask(settings, AsyncTask.TASK_DELAYEDSTARTUPTASKS);
            
        }catch (Throwable ee) { }
        
        
        
        
        
        
        
        
        
        
        
        try
        {
            phone.PutToDebugLog(3, "EVENT,"+Session.moduleName+" init finished2");
            // modulestatus 2 marks the start as finished; since prepareStartup treats 1 to 9 as in
            // progress, it will not run again.
            phone.modulestatus=2;
        } catch (Throwable ee) { settings.log(2, "phone.autoactions", ee); }
        
        
        
        
        
    }
}
