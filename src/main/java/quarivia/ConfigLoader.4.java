package quarivia;

public class ConfigLoader {

    WpApi phone = null;

    Session settings = null;

    /**
     * Applies stored and preset settings to the phone in a fixed order. The first block logs any
     * failure with its step and execution continues. The later blocks discard any Throwable, so an
     * exception partway through silently leaves every later field unapplied.
     */
    private void applyConfiguration2() {
        // Records how far the first block got, so the logged exception shows which call threw.
        int step = 0;

        try {

            step = 1;

            // Returning here skips every later block, which all dereference phone.
            if (phone == null) {
                step = 2;
                settings.log(1, "ERROR, wp is null on init");
                return;
            }

            step = 3;

            phone.InitJSObj();

            step = 4;

            phone.LoadVolumeSettings(true);

            phone.LoadVolumeSettings(false);

        } catch (Throwable e) {
            settings.logException(3, "init 43434 (" + Session.intToString(step) + ")", e);
        }

        try {

            // call

            if (settings.configLevel > 0) {
                // When "call" is non-empty it takes precedence over "autocall". The default is
                // true for configLevel above 1 and false for level 1; at 0 or below the current
                // auto_call value is kept.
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
                // A domain is appended only when the list holds "uppersrv" and does not already
                // contain it. For example, "uppersrv" plus "Up.Example" becomes
                // "uppersrv,up.example,".
                if (Session.upperServerDomains.indexOf(settings.upperServer) < 0 && Session.upperServerDomains.indexOf("uppersrv") >= 0) {
                    Session.upperServerDomains = (Session.upperServerDomains + "," + settings.upperServer.toLowerCase(Session.locale) + ",");
                }
            }

            if (Session.defaultUpperServer.length() > 0 && Session.upperServerDomains.length() > 0) {
                if (Session.upperServerDomains.indexOf(Session.defaultUpperServer) < 0 && Session.upperServerDomains.indexOf("uppersrv") >= 0) {
                    Session.upperServerDomains = (Session.upperServerDomains + "," + Session.defaultUpperServer.toLowerCase(Session.locale) + ",");
                }
            }

            String userServer = settings.getSetting("serveraddress_user", "").trim();
            String origServer = settings.getSetting("serveraddress_orig", Session.defaultServerAddress).trim();

            // The fallback order is serveraddress_orig, then serveraddress, then
            // serveraddress_user. A whitespace-only value counts as empty because of trim.
            if (origServer.trim().length() < 1) {
                origServer = settings.getSetting("serveraddress", Session.defaultServerAddress).trim();
                if (origServer.trim().length() < 1) {
                    origServer = userServer;
                }
            }
            String server = settings.getSetting("s63g45", origServer).trim();

            // The literal "mizu" is replaced by the vendor's voip host.
            if (server.length() > 0 && server.equalsIgnoreCase("mizu")) {
                server = ("voip." + settings.vendorDomain);
            }

            phone.wrongserveraddress = false;

            // Template placeholder values count as unconfigured. The server is cleared and
            // wrongserveraddress is set.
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

            // serverType is the first source, in priority order 1 to 7, whose value has no '.' and
            // no ':'. Types 3, 4, 6 and 7 count only when upperServerMode is above 0. It stays 0
            // when no source matches.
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
                settings.opCode = settings.toOpCode(userServer);
            } else if (server.length() > 0) {
                settings.opCode = settings.toOpCode(server);
            } else if (settings.upperServer.length() > 0) {
                settings.opCode = settings.toOpCode(settings.upperServer);
            } else if (Session.defaultUpperServer.length() > 0) {
                settings.opCode = settings.toOpCode(Session.defaultUpperServer);
            }

            // The order matters. A valid user server replaces an invalid one first. The forced
            // address then wins unless keepServerAddress is set and a server exists. The default
            // address is the last resort.
            if (!settings.isValidAddress(server) && settings.isValidAddress(userServer)) {
                server = userServer;
            }

            if (Session.forcedServerAddress.length() > 0) {
                if (!settings.keepServerAddress || server.length() < 1) {
                    server = Session.forcedServerAddress;
                }
            }

            if (!settings.isValidAddress(server) && settings.isValidAddress(Session.defaultServerAddress)) {
                server = Session.defaultServerAddress;
            }

            // upper server

            if (settings.upperServerConfig.length() > 0 && Session.upperServerMode > 0) {
                // The fallback upper server is used only when upperServerMode is above 1.
                if (!settings.isValidAddress(settings.upperServer) && settings.isValidAddress(Session.defaultUpperServer)) {
                    settings.upperServer = Session.defaultUpperServer;
                    settings.log(5, "EVENT, upper server set1 to " + settings.upperServer);
                } else if (!settings.isValidAddress(settings.upperServer) && settings.isValidAddress(Session.fallbackUpperServer) && Session.upperServerMode > 1) {
                    settings.upperServer = Session.fallbackUpperServer;
                    settings.log(5, "EVENT, upper server set2 to " + settings.upperServer);
                }
            }

            String proxy = settings.getSetting("proxyaddress", Session.proxyAddress).trim();

            if (serverType > 0 && server.length() > 0 && server.indexOf(".") < 0 && server.indexOf(":") < 0) {
                // An op-code-like server combined with a host-like proxy yields serverType -1.
                // Autoprovisioning then runs only when autoProvisioningMode is 2 or more. The
                // proxy's '.' or ':' must not be at position 0.
                if (proxy.length() > 0 && (proxy.indexOf(".") > 0 || proxy.indexOf(":") > 0)) {
                    // the proxy address looks like a host while the server address does not
                    serverType = -1;
                }
            }

            // autoprovisioning

            settings.autoProvisioningState = 0;

            // State meanings: 0 means no provisioning. 1 and 2 take the non-forced call below. 3
            // and 4 take the forced call, 4 being used when neither server nor proxy is a valid
            // address.
            if (Session.autoProvisioningMode > 0) {

                if (serverType > 0 || Session.autoProvisioningMode >= 2) {
                    settings.autoProvisioningState = 1;
                    // When provisioning is disabled or configOrigin is 1, the state is reset to 0
                    // even if the mode enables it.
                    if (!Session.autoProvisioningDisabled && settings.configOrigin != 1) {
                        if (!settings.isValidAddress(server) && !settings.isValidAddress(proxy)) {
                            settings.autoProvisioningState = 4;
                        } else if (Session.autoProvisioningMode >= 3) {
                            settings.autoProvisioningState = 3;
                        } else if (settings.upperServerConfig.length() > 0 && Session.upperServerMode > 1 && !settings.isValidAddress(settings.upperServer)) {
                            settings.autoProvisioningState = 3;
                        } else if (settings.opCode.length() > 0) {
                            settings.lastOpCode = settings.getStored("lastopcode");
                            // An empty stored op code, as on first run, does not force
                            // reprovisioning.
                            if (settings.lastOpCode.length() > 0 && !settings.opCode.equals(settings.lastOpCode)) {
                                settings.autoProvisioningState = 3; // the stored op code differs from the current one
                            }
                        }
                    } else {
                        settings.autoProvisioningState = 0;
                    }
                    // State 3 is lowered to 2 when upperServerConfig is set, which moves it to the
                    // non-forced call. State 4 is not lowered.
                    if (settings.autoProvisioningState == 3 && settings.upperServerConfig.length() > 0) {
                        settings.autoProvisioningState = 2;
                    }

                    settings.log(5, "EVENT, autoprovisioning check " + Session.intToString(Session.autoProvisioningMode) + " " + Session.intToString(settings.autoProvisioningState) + " " + Session.intToString(serverType) + " " + server + " " + settings.upperServer);
                }
            }

            // On success any state above 1 drops to 1 and the provisioned server replaces the
            // current one. Only the forced path reports failure in the status text.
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

            // The placeholder check is repeated because provisioning can supply the server. An
            // empty server is flagged without any status text.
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

            // Vendor-hosted servers force transportType 7 when it is below 3, start at try 2, and
            // get a limit of at least 40. Other servers revert a type 7 to the default when one is
            // set (0 or above).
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

            // The second key wins over the first. Each read defaults to the current value, so
            // absent keys keep it.
            Session.gatewayDomain = settings.getSetting("gateway", Session.gatewayDomain).trim();
            Session.gatewayDomain = settings.getSetting("trough_serverdomainandport", Session.gatewayDomain).trim();

            Session.gatewayAddress = settings.getSetting("gatewayaddr", Session.gatewayAddress).trim();
            Session.gatewayAddress = settings.getSetting("trough_serveraddr", Session.gatewayAddress).trim();

            Session.proxyAddress = settings.getSetting("proxyaddress", Session.proxyAddress).trim();

            // The proxy fallback order is proxyaddress, then sipproxy, then Session.proxyAddress.
            phone.cfgproxyaddress = settings.getSetting("proxyaddress", "").trim();
            if (phone.cfgproxyaddress.length() < 1) {
                phone.cfgproxyaddress = settings.getSetting("sipproxy", "").trim();
            }

            if (phone.cfgproxyaddress.length() < 1) {
                phone.cfgproxyaddress = Session.proxyAddress;
            }

            if (Session.callTo.length() > 0) {
                if (phone.GetFieldCallto().length() < 1) {
                    phone.SetFieldCallto(Session.callTo, true);
                }
            }

            if (phone.cfgproxyaddress.length() > 0) {
                // With a forced server address, the user proxy is replaced only when the
                // configured proxy equals Session.proxyAddress.
                if (Session.forcedServerAddress.length() < 1 || phone.cfgproxyaddress.equalsIgnoreCase(Session.proxyAddress)) {
                    phone.usr_proxydomainandport = phone.cfgproxyaddress;
                    phone.origproxyaddress = phone.usr_proxydomainandport;
                }
            }

            // For transport 2, addresses without a port get 5061, the standard SIP-over-TLS port.
            // The server gets it only when no proxy is configured.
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

            String cachedUsername = settings.cleanValue(settings.getSetting("username", ""));
            String cachedSipUsername = settings.cleanValue(settings.getSetting("sipusername", ""));

            String oldUsername = settings.getSetting("oldusername", "");
            String oldSipUsername = settings.getSetting("oldsipusername", "");


            // If username and sipusername now differ but their old values were equal, whichever
            // one still equals the old value is stale. It is cleared in memory and in storage. For
            // example, with old values both "100", username "200" and sipusername "100",
            // sipusername is cleared.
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

            // The username chain is field, then callerid, then username, then t47r41, each later
            // setting overriding the earlier value.
            String callerId = settings.cleanValue(settings.getSetting("callerid", username));

            username = settings.cleanValue(settings.getSetting("username", callerId));

            username = settings.getSetting("t47r41", username).trim();

            // "USERNAME" together with the stored password "PASSWORD" and no stored password is
            // treated as an unconfigured template.
            if (username.equals("USERNAME") && settings.getStored("password").equals("PASSWORD") && settings.storedPassword.length() < 1) {
                username = "";
            }

            phone.SetFieldUsername(username);

            // authusername

            phone.GetFieldAuthusername();

            // authusername overrides sipusername, which overrides the field value.
            String authUsername = settings.cleanValue(settings.getSetting("sipusername", phone.GetFieldAuthusername()));

            authUsername = settings.cleanValue(settings.getSetting("authusername", authUsername));

            if (authUsername.equals("USERNAME") && settings.getStored("password").equals("PASSWORD") && settings.storedPassword.length() < 1) {
                authUsername = username;
            }

            if (authUsername.equals("USERNAME") && settings.getStored("password").equals("PASSWORD") && settings.storedPassword.length() < 1) {
                authUsername = "";
            }

            // correct for bad config

            if ((authUsername.equals(username) || authUsername.length() < 1) && settings.getSetting("callerid", username).length() > 0) {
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

            // The field value is kept when no displayname setting exists.
            displayName = settings.getSetting("displayname", displayName);

            phone.SetFieldDisplayname(displayName);

        } catch (Throwable e) {
        }
    }

}
