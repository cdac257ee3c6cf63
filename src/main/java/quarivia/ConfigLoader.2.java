package quarivia;

public class ConfigLoader
  {
    Phone phone = null;
    Session settings = null;
	boolean configLoaded = false;

    /**
     * Copies config keys into Session statics and settings fields. Each key's default is the
     * current value, so an absent key leaves it unchanged. Several steps depend on values set by
     * earlier ones, so keep the order.
     */
    private void applyConfiguration(){
      Session.handleExceptions = settings.getInt("handleexceptions", Session.handleExceptions);
      Session.changeSystemSettings = settings.getInt("changesystemsettings", Session.changeSystemSettings);
      // A value of 0 restores Session defaults here, before any other key is applied.
      if(Session.changeSystemSettings == 0){
        Session.resetDefaults();
      }
      // A negative handleexceptions is forced back to 1.
      if(Session.handleExceptions < 0){
        Session.handleExceptions = 1;
      }
      settings.singleInstance = settings.getBool("singleinstance", settings.singleInstance);
      settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
      boolean resetSettings = settings.parseBool(settings.getString("resetsettings", ""), false);
      Session.configVersion = settings.getInt("configversion", Session.configVersion);
      Session.prevConfigVersion = settings.getInt("prevconfigversion", Session.prevConfigVersion);
      // A changed configversion forces a settings reset, but only for versions above 0. The new
      // version is stored as prevconfigversion, so the next run with the same values does not
      // reset again.
      if(Session.prevConfigVersion != Session.configVersion){
        if(Session.configVersion > 0){
          resetSettings = true;
        }
        settings.setInt("prevconfigversion", Session.configVersion);
      }
      // A reset is only scheduled when autocfgsave is above 0; otherwise resetSettings has no
      // effect here.
      if(resetSettings && settings.autoCfgSave > 0){
        settings.scheduleSave(true, true, 20);
      }
      String configfilename = settings.trimPath(settings.getString("configfilename", ""));
      if(configfilename.length() > 0){
        settings.configFileName = configfilename;
        // Without configfilenameex, this falls back to the parent path of configfilename.
        settings.configFileNameEx = settings.trimPath(settings.getString("configfilenameex", settings.parentPath(configfilename)));
      }
      Session.passPhrase = settings.getString("passPhrase", Session.passPhrase);
      String userdirectory = settings.trimPath(settings.resolvePath(settings.getString("userdirectory", settings.userDirectory)));
      // An empty result keeps the previous user and home directories.
      if(userdirectory.length() > 0){
        settings.userDirectory = userdirectory;
        settings.homeDirectory = userdirectory;
      }
      settings.shortUserDirectory = settings.trimPath(settings.resolvePath(settings.getString("shortuserdirectory", settings.shortUserDirectory)));
      settings.storageDir = settings.trimPath(settings.resolvePath(settings.getString("storagedir", settings.storageDir)));
      if(settings.storageDir.length() > 0){
        settings.applyDirectory(settings.storageDir);
      }
      settings.logPath = settings.trimPath(settings.resolvePath(settings.getString("logpath", settings.logPath)));
      if(settings.logPath.length() > 0){
        settings.applyDirectory(settings.logPath);
      }
      try{
        Session.canOpenLogView = settings.parseBool(settings.getString("canopenlogview", ""), Session.canOpenLogView);
        Session.maxLogLevel = settings.getInt("maxloglevel", Session.maxLogLevel);
        Session.minLogLevel = settings.getInt("minloglevel", Session.minLogLevel);
        settings.logLevel = settings.getInt("loglevel", settings.logLevel);
        Session.useLoggerThread = settings.getInt("useloggerthread", Session.useLoggerThread);
        settings.logPolling = settings.getInt("logpolling", settings.logPolling);
        settings.applyLogSettings();
        Session.extClockDiff = settings.getByte("extclockdiff", Session.extClockDiff);
        Session.fromExe = settings.getBool("fromexe", Session.fromExe);
        String platformstr = settings.getString("platform", "").toLowerCase(Session.lowerCaseLocale).trim();
        if(platformstr.length() > 0){
          settings.resetPlatform();
          Session.platform = platformstr;
          if(platformstr.equals("web")){
            Session.webPlatform = true;
            Session.desktopPlatform = false;
          } else if(platformstr.equals("desktop") || platformstr.equals("windesktop") || platformstr.equals("winservice") || platformstr.equals("winsdk") || platformstr.equals("linmacservice") || platformstr.equals("macservice") || platformstr.equals("linservice") || platformstr.equals("linwinservice")){
            Session.webPlatform = false;
            Session.desktopPlatform = true;
          }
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
          Session.serviceMode = true;
          settings.updatePort();
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + Session.intToString(settings.wpApiConnectPort));
        } else if(Session.portOverride){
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
          settings.portBase = 18622;
          settings.portAlt = 18622;
          settings.wpApiConnectPort = 18621;
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + Session.intToString(settings.wpApiConnectPort));
          settings.portIndex = 0;
        } else if(Session.serviceMode){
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
          settings.portBase = 18422;
          settings.portAlt = 18422;
          settings.wpApiConnectPort = 18421;
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + Session.intToString(settings.wpApiConnectPort));
        } else if(Session.webPlatform && settings.portBase == 18422){
          settings.portBase = 19422;
          settings.portAlt = 0;
          settings.wpApiConnectPort = 19421;
          phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + Session.intToString(settings.wpApiConnectPort));
        }
        settings.encv2ProxyMode = settings.getInt("encv2_proxymode", settings.encv2ProxyMode);
        settings.encv2TMode = settings.getInt("encv2_tmode", settings.encv2TMode);
        // Log level thresholds: above 9 turns on JVM network and HTTP tracing, and above 7 sets
        // debugNet.
        if(settings.logLevel > 9){
          Session.setSystemProperty("javax.net.debug", "all");
          Session.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
        }
        if(settings.logLevel > 7){
          Session.debugNet = true;
        }
        // Below 2, file logging is turned off; above 4, it is turned on. Levels 2 to 4 keep the
        // earlier value. An explicit canlogtofile key overrides all of these.
        if(settings.logLevel < 2){
          settings.canLogToFile = false;
        } else if(settings.logLevel > 4){
          settings.canLogToFile = true;
        }
        phone.generatedhkeys = Session.parseInt(settings.getString("generatedhkeys", ""), 0);
        settings.canLogToFile = settings.parseBool(settings.getString("canlogtofile", ""), settings.canLogToFile);
        // The log window is built hidden, and only when verbose is above 2 and log viewing is
        // allowed. Otherwise its button is hidden.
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
      } catch(Throwable _t){
        settings.logError(1, "phone.wp.logframe", _t);
      }
      try{
        settings.setLocale(settings.getString("locale", ""));
        settings.setLanguage(settings.getString("language", ""));
        // Neither a language id nor a name gives languageId -1.
        if(Session.languageId < 1 && Session.languageName.length() < 1){
          Session.languageId = -1;
        }
      } catch(Throwable _t){
        settings.logError(2, "phone.lang", _t);
      }
      try{
        if(phone.mainthread != null){
          phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
        }
      } catch(Throwable _t){
      }
      // autocfgsave is read again after the steps above.
      settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
      phone.PutToDebugLog(3, "EVENT," + Session.logTag + " init (from  " + Session.intToString(phone.sipstackstartfrom) + " loglevel is " + Session.intToString(settings.logLevel) + ")");
      // Server address fallback order: serveraddress_orig (default serverAddressDefault), then
      // serveraddress_user, then serveraddress. If all are empty, the server field is left
      // unchanged.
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
      settings.upperServerAddress = settings.getString("upperserveraddress", settings.upperServerAddress).toLowerCase(Session.lowerCaseLocale).trim();
      // upperserver is read second with upperserveraddress as its default, so upperserver wins
      // when both are present.
      settings.upperServerAddress = settings.getString("upperserver", settings.upperServerAddress).toLowerCase(Session.lowerCaseLocale).trim();
      Session.upperServerDomain = settings.getString("upperserverdomain", Session.upperServerDomain).toLowerCase(Session.lowerCaseLocale).trim();
      Session.upperServerIp = settings.getString("upperserverip", Session.upperServerIp).toLowerCase(Session.lowerCaseLocale).trim();
      Session.upperProxy = settings.getString("upperproxy", Session.upperProxy).toLowerCase(Session.lowerCaseLocale).trim();
      Session.upperServerTransport = settings.getInt("upperservertransport", Session.upperServerTransport);
      // An empty upper server address falls back to the domain, then the IP. The domain is then
      // filled from the address. For example, with only upperserverip set, both the address and
      // the domain become that IP.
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
      // fawlocalip is read first, so favlocalip overrides it when both are given.
      settings.favLocalIp = settings.getString("fawlocalip", settings.favLocalIp).trim();
      settings.favLocalIp = settings.getString("favlocalip", settings.favLocalIp).trim();
      settings.localSdpIp = settings.getString("localsdpip", settings.localSdpIp);
      settings.localSdpPort = settings.getInt("localsdpport", settings.localSdpPort);
      settings.localIp = settings.getString("localip", settings.localIp).trim();
      settings.setLocalIp(settings.localIp);
      settings.bindToLocalIp = settings.getInt("bindtolocalip", settings.bindToLocalIp);
      settings.bindIp = settings.getString("bindip", settings.bindIp);
      settings.handleSipAlg = settings.getInt("handlesipalg", settings.handleSipAlg);
      // The JVM IPv4/IPv6 preference properties only seed the defaults. The enableipv6, hasipv6,
      // hasipv4 and preferipv keys below override them.
      String tmps1 = Session.getSystemProperty("java.net.preferIPv4Stack");
      if(tmps1.equalsIgnoreCase("true")){
        settings.enableIpv6 = false;
        settings.hasIpv4 = true;
      }
      tmps1 = Session.getSystemProperty("java.net.preferIPv6Addresses");
      if(tmps1.equalsIgnoreCase("true")){
        settings.enableIpv6 = true;
        settings.preferIpv = 2;
      }
      settings.inet = settings.getInt("inet", settings.inet);
      settings.enableIpv6 = settings.getBool("enableipv6", settings.enableIpv6);
      // hasipv6 is read after enableipv6, so it wins.
      settings.enableIpv6 = settings.getBool("hasipv6", settings.enableIpv6);
      settings.hasIpv4 = settings.getBool("hasipv4", settings.hasIpv4);
      settings.preferIpv = settings.getInt("preferipv", settings.preferIpv);
      settings.listenOnIpv6 = settings.getBool("listenonipv6", settings.listenOnIpv6);
      settings.ipvDualStack = settings.getBool("ipvdualstack", settings.ipvDualStack);
      settings.cropIpv6ScopeId = settings.getBool("cropipv6scopeid", settings.cropIpv6ScopeId);
      // The checked flags and ipvMode are reset before configureNetwork runs.
      settings.ipv6Checked = false;
      settings.ipv4Checked = false;
      settings.ipvMode = 2;
      // Absent keys are passed as empty strings, except inet, serveraddress and proxyaddress.
      // Those default to the current inet, the server field set above, and Session.proxyAddress.
      settings.configureNetwork(settings.getString("inet", Session.inetToString(settings.inet)),
          settings.getString("hasipv4", ""), settings.getString("hasipv6", ""),
          settings.getString("preferipv", ""), settings.getString("listenonipv6", ""),
          settings.getString("bindip", ""), settings.getString("serveraddress", phone.GetFieldServer()),
          settings.getString("proxyaddress", Session.proxyAddress));
      if(settings.verboseLevel >= 5){
        settings.logMessage(5, "EVENT,ipv inet: " + Session.inetToString(settings.inet) + ", ipv4: " + Session.boolToString(settings.hasIpv4) + ", ipv6: " + Session.boolToString(Session.ipv6Supported && settings.enableIpv6) + ", preferipv: " + Session.preferIpvToString(settings.preferIpv) + ", listenipv6: " + Session.boolToString(settings.listenOnIpv6) + ", cropscope: " + Session.boolToString(settings.cropIpv6ScopeId) + ", bindip: " + settings.bindIp);
      }
      settings.ftpAutoProvisioning = settings.getString("ftp_autoprovisioning", "").trim();
      settings.ftpAddr = settings.getString("ftp_addr", settings.ftpAddr).trim();
      settings.httpAddr = settings.getString("http_addr", settings.httpAddr).trim();
      settings.ftpContacts = settings.getString("ftp_contacts", settings.ftpContacts).trim();
      settings.fAutoProvisioning = settings.getInt("fautoprovisioning", settings.fAutoProvisioning);
      settings.loadContacts = settings.getInt("loadcontacts", settings.loadContacts);
      // The result is either 3 or 0. For example, 2 with a non-empty ftp_addr gives 3, and 1 with
      // a non-empty ftp_autoprovisioning gives 3. A 2 with neither gives 0.
      if(settings.fAutoProvisioning > 3 || (settings.fAutoProvisioning > 1 && settings.ftpAddr.length() > 0) || (settings.fAutoProvisioning > 0 && settings.ftpAutoProvisioning.length() > 0)){
        settings.fAutoProvisioning = 3;
      } else {
        settings.fAutoProvisioning = 0;
      }
      // Values above 1 become 4 or 1. For example, 3 with a non-empty ftp_addr gives 4, and 2 with
      // a non-empty ftp_contacts gives 4. A 3 with neither gives 1. Values of 1 or lower are kept.
      if(settings.loadContacts > 4 || (settings.loadContacts > 2 && settings.ftpAddr.length() > 0) || (settings.loadContacts > 1 && settings.ftpContacts.length() > 0)){
        settings.loadContacts = 4;
      } else if(settings.loadContacts > 1){
        settings.loadContacts = 1;
      }
      // Log settings are applied again, since canLogToFile and logLevel may have changed after the
      // first call.
      settings.applyLogSettings();
      phone.LoadSettings();
      settings.ed137 = settings.getInt("ed137", settings.ed137);
      settings.initDialing();
      settings.maxForwards = settings.getInt("maxforwards", settings.maxForwards);
      settings.defPtt = settings.getInt("defptt", settings.defPtt);
      settings.processMutedRtp = settings.getInt("processmutedrtp", settings.processMutedRtp);
      settings.pttId = settings.getInt("pttid", settings.pttId);
      settings.disconEd137RtpTimeout = settings.getInt("disconed137rtptimeout", settings.disconEd137RtpTimeout);
      settings.resetSettingsOnVersionChange = settings.getInt("resetsettingsonversionchange", settings.resetSettingsOnVersionChange);
      // The reset only applies when resetsettingsonversionchange is above 1 and the loaded file
      // version differs from the expected one. The loaded version must also be in the range 10 to
      // 100.
      if(settings.resetSettingsOnVersionChange > 1 && phone.loadedcfgfileversion != settings.expectedConfigVersion && phone.loadedcfgfileversion >= 10 && phone.loadedcfgfileversion <= 100)
      {
        settings.resetSettingsTo(false, 21);
      }
      // A loaded file version below 10 gets defaults, unless skipDefaults is set.
      if(phone.loadedcfgfileversion < 10 && Session.skipDefaults == false){
        settings.loadDefaults();
      }
      try{
        // The counter rises once per call. The subscription state is cleared on every 101st call
        // (101, 202, ...) or after more than 30 failures, but only when subscriptions are enabled.
        settings.subsCounter++;
        if(Session.subsEnabled && (settings.subsCounter % 101 == 0 || settings.subsFailCount > 30)){
          if(settings.subsFailCount > 30){
            phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
          } else {
            phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");
          }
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
          if(settings.subsActive && settings.subscriber != null){
            settings.subscriber.stop();
          }
          // A new save token is created after the subscription reset.
          phone.asynccfgsave = Session.createSaveToken();
        }
        // jbInit runs whether or not the reset happened. Its errors are logged under the same tag
        // as any failure above.
        phone.jbInit();
      } catch(Throwable _t){
        settings.logError(1, "jbinit", _t);
      }
    }

  }
