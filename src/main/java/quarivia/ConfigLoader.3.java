package quarivia;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;

/**
 * Copies configuration values into the PhoneForm widgets, the shared static Session fields and the
 * per-instance settings object. Most reads pass the field's current value as the default. Where
 * two or more keys feed one field, the key read last takes precedence when it is set.
 */
public class ConfigLoader {
    /**
     * Must be assigned before loadSettings runs, together with settings. Widgets and form flags
     * are written directly through this reference.
     */
    PhoneForm phone = null;
    /**
     * Must be non-null before loadSettings runs. The first statement dereferences it outside any
     * try block.
     */
    Session settings = null;

    /**
     * Each group of reads sits in its own try block, so a failure in one group does not stop the
     * groups after it. The large block starting at line 172 is the exception: one throwable there
     * skips every read that follows it and marks initError.
     */
    private void loadSettings() {

        // A log level above 4 turns on the debug GUI and its buttons, and hides label7. The
        // branding step below may still set label7's text, but it does not make the label visible
        // again.
        if (settings.logLevel > 4) {
            settings.debugGui = true;
            phone.jButton29.setEnabled(true);
            phone.jButton29.setVisible(true);
            phone.jButton16.setVisible(true);
            phone.label7.setVisible(false);
        }
        try {
            // The header label is only touched below branding level 3. An empty header text hides
            // the label instead of showing a blank one.
            if (Session.brandingLevel < 3) {
                if (Session.headerText.length() > 0) {
                    phone.label7.setText(settings.localize(Session.headerText));
                } else {
                    phone.label7.setVisible(false);
                }
            }
        } catch (Throwable t) {
        }
        // A failure in this block, and in the blocks at lines 60 and 65, is dropped without any
        // log entry.
        try {
            if (settings != null && settings.compactByDefault) {
                // Boolean.valueOf parses "true" in any letter case as true and every other text as
                // false. So "1" or "yes" leave compact mode off. Only the default changes with
                // compactByDefault.
                phone.iscompact = Boolean.valueOf(settings.getSetting("compact", "true"));
            } else {
                phone.iscompact = Boolean.valueOf(settings.getSetting("compact", "false"));
            }
            // Auto-call follows compact mode. Passive mode always clears it afterwards.
            phone.auto_call = phone.iscompact;
            if (Session.passiveMode) {
                phone.auto_call = false;
            }
        } catch (Throwable t) {
        }
        try {
            // This falls back to preconfigServerAddress as it stood before this pass. The
            // preconfig_serveraddress key is only read further down, so a new preconfig value
            // becomes the fallback on the next load, not this one.
            Session.serverAddress = settings.getSetting("serveraddress", Session.preconfigServerAddress).trim();
            settings.displaySipUsername = settings.getBoolSetting("displaysipusername", settings.displaySipUsername);
            settings.displayDisplayName = settings.getBoolSetting("displaydisplayname", settings.displayDisplayName);
            settings.fastEncrypt = settings.getBoolSetting("fastencrypt", settings.fastEncrypt);
            Session.fastEncryptKey = settings.getSetting("fastencryptkey", Session.fastEncryptKey);
            // Must come after fastencryptkey is read, so the derived key data matches the key that
            // is actually configured.
            settings.fastEncryptKeyData = Session.deriveKey(Session.fastEncryptKey);

            if (!settings.displaySipUsername) {
                phone.jLabel1.setVisible(false);
                phone.field_authusername.setVisible(false);
            }
            if (!settings.displayDisplayName) {
                phone.jLabel4.setVisible(false);
                phone.field_displayname.setVisible(false);
            }
        } catch (Throwable t) {
            // Unlike the neighbouring blocks, this one logs its failure. The later blocks still
            // run.
            settings.logError(3, "cannot load displayauthname", t);
        }
        try {
            Session.debugEnabled = settings.getBoolSetting("debug", Session.debugEnabled);
            settings.allowHttpUserInteraction = settings.getBoolSetting("allowhttpuserinteraction", settings.allowHttpUserInteraction);
        } catch (Throwable t) {
        }
        try {
            // An explicit register value decides everything in the chains below. "false" or "0"
            // turn registration off and clear mustConnect. "true" or "2" raise both counters to at
            // least 1, and only "2" sets mustConnect. Any other value falls through to the
            // credential check.
            settings.startSipStack = settings.getIntSetting("startsipstack", settings.startSipStack);
            String registeres = settings.getSetting("register", "");
            if (settings.isTrue(registeres, false)) {
                // Raising only when below 1 keeps a higher level such as 2 that was set earlier.
                if (phone.auto_register < 1) {
                    phone.auto_register = 1;
                }
                if (settings.autoRegister < 1) {
                    settings.autoRegister = 1;
                }
            } else {
                phone.auto_register = 0;
                settings.autoRegister = 0;
            }
            if (registeres.equals("false") || registeres.equals("0")) {
                phone.auto_register = 0;
                settings.autoRegister = 0;
                settings.mustConnect = false;
            } else if (registeres.equals("true") || registeres.equals("2")) {
                if (phone.auto_register < 1) {
                    phone.auto_register = 1;
                }
                if (settings.autoRegister < 1) {
                    settings.autoRegister = 1;
                }
                if (registeres.equals("2")) {
                    settings.mustConnect = true;
                }
            } else {
                // no explicit setting: register only if credentials are configured
                settings.registerState = 0;
                // The first non-empty source wins. The form fields come first, then the stored
                // keys in the order listed. The keys "user" and "usr" are taken as stored, without
                // decodeCredential.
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
                // Same first-non-empty chain for the password. "pwd" and "md5" are taken without
                // decodeCredential. This local value is only used by the registration decision
                // below and is not stored anywhere.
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
                // In passive mode, auto-registration is cleared unless it is already at level 2 or
                // above, whatever credentials are present.
                if (Session.passiveMode) {
                    if (phone.auto_register < 2) {
                        phone.auto_register = 0;
                    }
                    if (settings.autoRegister < 2) {
                        settings.autoRegister = 0;
                    }
                } else if (username != null && settings.passwordHash != null && username.length() > 0 && settings.passwordHash.length() > 0 && !username.equals("USERNAME") && !settings.passwordHash.equalsIgnoreCase("MD5AUTH")) {
                    if (phone.auto_register < 1) {
                        phone.auto_register = 1;
                    }
                    if (settings.autoRegister < 1) {
                        settings.autoRegister = 1;
                    }
                } else if (username != null && password != null && username.length() > 0 && password.length() > 0 && !(username.equals("USERNAME") && password.equals("PASSWORD"))) {
                    if (phone.auto_register < 1) {
                        phone.auto_register = 1;
                    }
                    if (settings.autoRegister < 1) {
                        settings.autoRegister = 1;
                    }
                } else {
                    // With no usable credentials, levels below 2 drop to 0. Level 2 and above are
                    // kept.
                    if (phone.auto_register < 2) {
                        phone.auto_register = 0;
                    }
                    if (settings.autoRegister < 2) {
                        settings.autoRegister = 0;
                    }
                }
            }
            // From here on the form's counter is the one that counts. The separate updates to
            // settings.autoRegister above only remain if something throws before this line.
            settings.autoRegister = phone.auto_register;
            // Boolean.valueOf again means only "true", in any letter case, enables these options.
            // A numeric "1" leaves them off.
            phone.auto_capabilityrequest = Boolean.valueOf(settings.getSetting("capabilityrequest", "false"));
            phone.auto_natkeepalive = Boolean.valueOf(settings.getSetting("natkeepalive", "false"));
        } catch (Throwable t) {
        }
        try {
            settings.wpApiCache = settings.getIntSetting("wpapicahche", settings.wpApiCache);
            settings.wpApiConnectAddress = settings.getSetting("wpapiconnecttoaddress", settings.wpApiConnectAddress).trim();
            settings.wpApiListenPort = settings.getIntSetting("wpapilistenport", settings.wpApiListenPort);
            settings.wpApiListenPortTls = settings.getIntSetting("wpapilistenporttls", settings.wpApiListenPortTls);
            Session.wpApiForceTls = settings.getIntSetting("wpapiforcetls", Session.wpApiForceTls);
            settings.wpApiUdpListenPort = settings.getIntSetting("wpapiudplistenport", settings.wpApiUdpListenPort);
            settings.maxLogSize = settings.getLongSetting("maxlogsize", settings.maxLogSize);
            Session.waveHeaderLen = settings.getIntSetting("waveheaderlen", Session.waveHeaderLen);
            settings.wpApiConnectPort = settings.getIntSetting("wpapiconnectport", settings.wpApiConnectPort);
            settings.canUseUdpNotifications = settings.getIntSetting("canuseudpnotifications", settings.canUseUdpNotifications);
            settings.techPrefix = settings.getSetting("techprefix", settings.techPrefix).trim();
            // The value starts from the built-in default on every load. Then "filters",
            // "numpxrewrite" and "numrewriterules" each replace it when set, so the last of the
            // three that is present wins.
            settings.numberRewriteRules = settings.defaultNumberRewriteRules();
            settings.numberRewriteRules = settings.getSetting("filters", settings.numberRewriteRules).trim();
            settings.numberRewriteRules = settings.getSetting("numpxrewrite", settings.numberRewriteRules).trim();
            settings.numberRewriteRules = settings.getSetting("numrewriterules", settings.numberRewriteRules).trim();
            settings.numberRewriteRulesAdv = settings.getSetting("numrewriterulesadv", settings.numberRewriteRulesAdv).trim();
            // The rules are logged only at level 5 and above, and only when at least one of the
            // two rule strings is non-empty.
            if (settings.logLevel >= 5) {
                if (settings.numberRewriteRules.length() > 0 || settings.numberRewriteRulesAdv.length() > 0) {
                    phone.PutToDebugLog(5, "EVENT, number rewrite rules: " + settings.numberRewriteRules + " / " + settings.numberRewriteRulesAdv);
                }
            }
            settings.blacklist = settings.getSetting("blacklist", settings.blacklist).trim();
            settings.mediaEncHext = settings.getSetting("mediaenchext", settings.mediaEncHext).trim();
            Session.brandId = settings.getIntSetting("brandid", Session.brandId);
            // Called after Session.brandId has been updated from the config in the line above.
            settings.applyBrandSettings();
            // A presence level of 3 or more is kept and cannot be changed through config. A
            // resulting -1 is turned into 1.
            if (Session.enablePresence < 3) {
                Session.enablePresence = settings.getIntSetting("enablepresence", Session.enablePresence);
            }
            if (Session.enablePresence == -1) {
                Session.enablePresence = 1;
            }
            settings.enablePresenceSip = settings.getIntSetting("enablepresencesip", settings.enablePresenceSip);
            if (Session.enablePresence == 1 || Session.enablePresence == -1) {
                // When presence is 1, a key suffixed from a stored value can override the general
                // enablepresencesip setting.
                settings.enablePresenceSip = settings.getIntSetting("enablepresencesip_" + settings.keySuffix(settings.getStoredValue(75149)), settings.enablePresenceSip);
            }
            // As with presence, a BLF level of 3 or more cannot be lowered or raised through
            // config.
            if (Session.enableBlf < 3) {
                Session.enableBlf = settings.getIntSetting("enableblf", Session.enableBlf);
            }
            String systemusername = settings.getSetting("systemusername", "").trim();
            // The value is saved only when it is non-empty, differs from the current one and is
            // not the "USERNAME" placeholder. This avoids rewriting the store on every load with
            // the same value.
            if (systemusername.length() > 0 && !Session.systemUsername.equals(systemusername) && !systemusername.equals("USERNAME")) {
                Session.systemUsername = systemusername;
                settings.saveStringSetting("systemusername", Session.systemUsername);
            }
            settings.jobTime = settings.getSetting("jtime", settings.jobTime);
            // Hour and minute default to -1 on every load, not to their previous values. The job
            // time is applied only when a minute is present; the hour may still be -1.
            settings.jobHour = settings.getIntSetting("jhour", -1);
            settings.jobMinute = settings.getIntSetting("jmin", -1);
            if (settings.jobMinute >= 0) {
                settings.applyJobTime();
            }
            Session.packageName = settings.getSetting("packagename", Session.packageName).trim();
            Session.fcmClientId = settings.getSetting("fcmclientid", Session.fcmClientId).trim();
            Session.fcmGateway = settings.getSetting("fcmgateway", Session.fcmGateway).trim();
            // Read from config only while the field still holds -5. Once it holds anything else,
            // later loads leave it alone.
            if (Session.lastHasFcm == -5) {
                Session.lastHasFcm = settings.getIntSetting("lasthasfcm", Session.lastHasFcm);
            }

            // Push settings are applied only on a reload or before push has been initialised. This
            // keeps an ordinary repeated pass from re-applying them.
            if (settings.reloadingSettings || !settings.pushInitialized) {
                settings.setPushNotifications(settings.getIntSetting("pushnotifications", Session.pushNotifications), 7);
            }

            Session.brandName = settings.getSetting("brandnamestr", Session.brandName).trim();
            // "brandname" takes precedence over "brandnamestr" when both are set.
            Session.brandName = settings.getSetting("brandname", Session.brandName).trim();
            Session.licenseId = settings.getSetting("licenseid", Session.licenseId).trim();
            Session.tunnelServerAddress = settings.getSetting("tunnelserveraddress", Session.tunnelServerAddress).trim();
            Session.preconfigServerAddress = settings.getSetting("preconfig_serveraddress", Session.preconfigServerAddress).trim();
            settings.opusExt = settings.getSetting("opusext", settings.opusExt).trim();
            settings.dropDuplicatePackets = settings.getIntSetting("dropduplicatepackets", settings.dropDuplicatePackets);

            // An empty value keeps the previous presence. Every load that finds "invisible" stamps
            // invisibleSince with the current time again; any other value resets it to 0.
            String lastpresence = settings.getSetting("lastpresence", settings.lastPresence);
            if (lastpresence.length() > 0) {
                settings.lastPresence = lastpresence;
                if (settings.lastPresence.equalsIgnoreCase("invisible")) {
                    settings.invisibleSince = Session.now();
                } else {
                    settings.invisibleSince = 0L;
                }
            }
            settings.proxyUsername = settings.getSetting("proxyusername", settings.proxyUsername).trim();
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
            // A positive opusallpayload replaces all four Opus payload types with one value. Zero
            // or a negative value keeps the individual settings.
            int opusap = settings.getIntSetting("opusallpayload", 0);
            if (opusap > 0) {
                settings.opusPayload = opusap;
                settings.opusWbPayload = opusap;
                settings.opusUwbPayload = opusap;
                settings.opusSwbPayload = opusap;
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
            // Ensures the protocol prefix ends with a colon. For example, "sips" becomes "sips:",
            // "sip:" is left unchanged, and an empty value stays empty.
            if (Session.sipProto.length() > 0 && Session.sipProto.charAt(Session.sipProto.length() - 1) != ':') {
                Session.sipProto += ":";
            }
            // The IMS mode is read and applied only when either spelling of the key is present.
            // "ims3gpp" overrides "ims3gp". The ims3gpp_* options below are read either way.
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

            // With SMS enabled, negative defaults for composing notices and offline chat are
            // raised to 0. This runs before the explicit keys are read (sendchatiscomposing just
            // below, offlinechat near the end), so a configured value still wins.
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
            // A 3PCC level above 1 is capped at 1 below license tier 40, with a warning logged.
            if (Session.enable3pcc > 1) {
                if (Session.licenseTier < 40) {
                    Session.enable3pcc = 1;
                    phone.PutToDebugLog(3, "WARNING, 3PCC is not available with this license");
                }
            }
            settings.tlsVersion = settings.getSetting("tlsversion", settings.tlsVersion).trim();
            // "itransport" and then "transport" are read as numbers. configuredTransport keeps the
            // raw result, including a negative one. A negative effective value falls back to
            // defaultTransport, then to the current transport, then to 0. For example, -1 with
            // defaultTransport -1 and a current transport of 1 gives 1.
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
            // TLS, which is 2, is lowered to TCP, which is 1, below license tier 40, with a
            // warning logged.
            if (settings.transport == 2) {
                if (Session.licenseTier < 40) {
                    // tls not enabled
                    settings.transport = 1;
                    phone.PutToDebugLog(3, "WARNING, TLS is not available with this license");
                }
            }
            // A textual transport value sets both fields directly: udp gives 0, tcp gives 1, tls
            // gives 2. Any other text leaves the numeric result above in place.
            String transportstr = settings.getSetting("transport", "");
            if (transportstr.equalsIgnoreCase("udp")) {
                settings.transport = settings.configuredTransport = 0;
            } else if (transportstr.equalsIgnoreCase("tcp")) {
                settings.transport = settings.configuredTransport = 1;
            } else if (transportstr.equalsIgnoreCase("tls")) {
                settings.transport = settings.configuredTransport = 2;
            }
            settings.mediaEncryption = settings.getIntSetting("mediaenc", settings.mediaEncryption);
            settings.mediaEncryption = settings.getIntSetting("mediaencryption", settings.mediaEncryption);
            // Keeps the configured media encryption level separately, so later changes to the
            // effective value can be compared with it.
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
            Session.autoProvisioning = settings.getIntSetting("autoprovisioning", Session.autoProvisioning);
            // A value of 1 is resolved here into 0 when a fixed server address exists, or into 2
            // when it does not.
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
            // The match flag is set only for a non-empty code that equals the configured ssidcode,
            // ignoring letter case. It is never cleared in this method.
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
            // When directserveraddress is empty, serveraddressfirst supplies the direct address.
            if (Session.directServerAddress.length() < 1) {
                Session.directServerAddress = settings.getSetting("serveraddressfirst", "").trim();
            }
            settings.audioDeviceIn = settings.getSetting("audiodevicein", settings.audioDeviceIn).trim();
            settings.audioDeviceOut = settings.getSetting("audiodeviceout", settings.audioDeviceOut).trim();
            settings.audioDeviceRing = settings.getSetting("audiodevicering", settings.audioDeviceRing).trim();
            settings.profileStatusText = settings.getSetting("profilestatustext", settings.profileStatusText).trim();
            settings.changeCodecForConf = settings.getIntSetting("changecodecforconf", settings.changeCodecForConf);
            settings.allowRuntimeCodecChange = settings.getIntSetting("allowruntimecodecchange", settings.allowRuntimeCodecChange);
            // For server types 3 to 5 with no direct address, connection mode 2 is used. STUN
            // levels below 5 are zeroed. The usestun keys read just below can still turn STUN back
            // on.
            if (settings.getServerType() == 3 || settings.getServerType() == 4 || settings.getServerType() == 5) {
                if (Session.directServerAddress.length() < 1) {
                    settings.connectionMode = 2;
                    if (Session.useStun < 5) {
                        Session.useStun = 0;
                    }
                }
            }
            settings.useRport = settings.getIntSetting("userport", settings.useRport);
            settings.useRport = settings.getIntSetting("use_rport", settings.useRport);
            // The four STUN keys are read in order and the last one present wins. Any result above
            // 5 is clamped to 2.
            Session.useStun = settings.getIntSetting("usestun", Session.useStun);
            Session.useStun = settings.getIntSetting("use_stun", Session.useStun);
            Session.useStun = settings.getIntSetting("use_fast_stun", Session.useStun);
            Session.useStun = settings.getIntSetting("fast_stun", Session.useStun);
            if (Session.useStun > 5) {
                Session.useStun = 2;
            }
            // These parameters come from the form's getParameter, not from the settings store, and
            // default to 1. If the resolved value is below 1, RTP STUN is switched off before the
            // rtpstun keys get a chance to override it.
            int fst = phone.getParameter("usestun", 1);
            fst = phone.getParameter("use_stun", fst);
            fst = phone.getParameter("use_fast_stun", fst);
            fst = phone.getParameter("fast_stun", fst);
            if (fst < 1) {
                Session.rtpStun = 0;
            }
            Session.rtpStun = settings.getIntSetting("rtpstun", Session.rtpStun);
            Session.rtpStun = settings.getIntSetting("use_rtpstun", Session.rtpStun);
            if (Session.rtpStun == 0 && Session.p2pRtp < 2) {
            }
            // RTP STUN set to 1 is turned to -1 when the stored address is on the LAN, or is on
            // the same subnet as its resolved address. The event is logged at level 5.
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
            // "use_fast_ice" has the final say over "fast_ice" and "p2prtp".
            Session.p2pRtp = settings.getIntSetting("fast_ice", Session.p2pRtp);
            Session.p2pRtp = settings.getIntSetting("use_fast_ice", Session.p2pRtp);
            Session.p2pRtpEncrypt = settings.getIntSetting("p2prtpencryt", Session.p2pRtpEncrypt);
            if (Session.p2pRtp < 1) {
                settings.log(5, "EVENT, not using p2prtp");
            }
            settings.aqTest = settings.getIntSetting("aqtest", settings.aqTest);
            // Any positive aqtest value forces peer-to-peer RTP and STUN off. This overrides
            // whatever the keys above configured.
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

            settings.opusCfgFec = settings.getIntSetting("opus_cfg_fec", settings.opusCfgFec);
            settings.opusAutoBiw = settings.getIntSetting("opus_autobiw", settings.opusAutoBiw);
            settings.opusCfgDtx = settings.getIntSetting("opus_cfg_dtx", settings.opusCfgDtx);
            settings.opusCfgVbr = settings.getIntSetting("opus_cfg_vbr", settings.opusCfgVbr);
            settings.opusCfgLoss = settings.getIntSetting("opus_cfg_loss", settings.opusCfgLoss);
            settings.opusCfgComplexity = settings.getIntSetting("opus_cfg_complexity", settings.opusCfgComplexity);
            settings.opusCfgSampleRate = settings.getIntSetting("opus_cfg_samplerate", settings.opusCfgSampleRate);
            settings.opusCfgBitrate = settings.getIntSetting("opus_cfg_bitrate", settings.opusCfgBitrate);
            settings.opusCfgBw = settings.getIntSetting("opus_cfg_bw", settings.opusCfgBw);

            settings.wrongPubRegDetected = settings.getIntSetting("wrongpubregdetected", settings.wrongPubRegDetected);
            settings.strictIp = settings.getBoolSetting("strictip", settings.strictIp);
            settings.needUnregister = settings.getBoolSetting("needunregister", settings.needUnregister);
            settings.showToasts = settings.getBoolSetting("showtoasts", settings.showToasts);
            settings.disableWbForPstn = settings.getIntSetting("disablewbforpstn", settings.disableWbForPstn);
            settings.optimizeCodecOnConf = settings.getIntSetting("optimizecodeconconf", settings.optimizeCodecOnConf);
            settings.detectLanPeers = settings.getIntSetting("detectlanpeers", settings.disableWbForPstn);
            settings.disableWbOnMac = settings.getIntSetting("disablewbonmac", settings.disableWbOnMac);
            settings.releaseAfterWidebandCheck = settings.getBoolSetting("releaseafterwidebandcheck", settings.releaseAfterWidebandCheck);
            settings.reopenWithDifferentSampleRate = settings.getIntSetting("reopenwithdifferentsamplerate", settings.reopenWithDifferentSampleRate);
            settings.callRetryOnReject = settings.getIntSetting("callretryonreject", settings.callRetryOnReject);
            settings.canLoadG729 = settings.getIntSetting("canloadg729", settings.canLoadG729);
            settings.canLoadGsm = settings.getIntSetting("canloadgsm", settings.canLoadGsm);
            Session.alwaysAllowLowCodec = settings.getIntSetting("alwaysallowlowcodec", Session.alwaysAllowLowCodec);
            // The default allowance for low-quality codecs is cleared as soon as any of the listed
            // codec keys is set explicitly. This check runs before the G.729 and PCMU/PCMA keys
            // themselves are read.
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
            // The default of 2 leaves allowRecall unchanged. 0 caps it at 1 and 1 raises it to at
            // least 3. The allowrecall key that follows overrides both.
            int rod = settings.getIntSetting("redialonfail", 2);
            if (rod == 0) {
                if (settings.allowRecall > 1) {
                    settings.allowRecall = 1;
                }
            } else if (rod == 1) {
                if (settings.allowRecall < 3) {
                    settings.allowRecall = 3;
                }
            }
            settings.allowRecall = settings.getIntSetting("allowrecall", settings.allowRecall);
            settings.jitterSize = settings.getIntSetting("jittersize", settings.jitterSize);
            // Jitter sizes outside the range 0 to 6 are replaced with 3.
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
            // Streaming options are read only with a streaming license. Without one, the keys are
            // ignored, and a warning is logged if an in or out target was configured.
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
            // Extra register accounts and the old push accounts are read only above license tier
            // 30.
            if (Session.licenseTier > 30) {
                settings.extraRegisterAccounts = settings.getSetting("extraregisteraccounts", settings.extraRegisterAccounts);
                settings.oldFcmAccounts = settings.getSetting("oldfcmaccounts", settings.oldFcmAccounts);
            }
            settings.acceptSrvExpire = settings.getIntSetting("acceptsrvexpire", settings.acceptSrvExpire);
            settings.registerInterval = settings.getLongSetting("registerinterval", settings.registerInterval);
            settings.actualRegisterExpiresVal = settings.getLongSetting("actualregisterexpires_val", settings.actualRegisterExpiresVal);
            // The divisor is parsed only when the key is present, so an absent key keeps the
            // current value.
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
            Session.upnpNat = settings.getIntSetting("upnpnat", Session.upnpNat);
            Session.checkVolumeLevel = settings.getIntSetting("checkvolumelevel", Session.checkVolumeLevel);
            // usecommdevice 0 selects focusAudio 1 and 1 selects focusAudio 2. Other values leave
            // it unchanged. The focusaudio key read later can override both.
            int commDevice = settings.getIntSetting("usecommdevice", Session.useCommDevice);
            Session.useCommDevice = commDevice;
            if (commDevice == 0) {
                settings.focusAudio = 1;
            } else if (commDevice == 1) {
                settings.focusAudio = 2;
            }
            // A negative value is replaced by a default for the build type. The server and gateway
            // checks come first, so a build flagged as both server and web gets 1. The
            // disablesamecall key then overrides the default.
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
            // Voice recording is turned off below license tier 30 or without a voice record
            // license, with a warning logged.
            if (settings.voiceRecording > 0 && (Session.licenseTier < 30 || Session.voiceRecordLicense < 1)) {
                settings.voiceRecording = 0;
                phone.PutToDebugLog(2, "WARNING,voice record not available with this license");
            }
            // When the key is set, a changed value is persisted as lastepvoicerecording. When it
            // is absent, the persisted value is loaded. If that value is below 1 and differs from
            // the current one, it is overwritten. For example, stored 0 and current 1 leaves 1
            // stored.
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
            // On Android, an explicit androidvoicerecording value sets recording to 1 or 0,
            // replacing the value decided above.
            if (Session.isAndroid && settings.getSetting("androidvoicerecording", "").length() > 0) {
                if (settings.getBoolSetting("androidvoicerecording", false)) {
                    settings.voiceRecording = 1;
                } else {
                    settings.voiceRecording = 0;
                }
            }
            String vrup = settings.getSetting("voicerecupload", "").trim();
            if (vrup.length() > 0) {
                settings.setVoiceRecUpload(vrup);
            }
            settings.voiceRecFormat = settings.getIntSetting("voicerecformat", settings.voiceRecFormat);
            settings.syncVoiceRec = settings.getIntSetting("syncvoicerec", settings.syncVoiceRec);
            settings.maxVoiceRecDiff = settings.getIntSetting("maxvoicerecdiff", settings.maxVoiceRecDiff);
            // Synchronised recording needs audio stream level 3 or above. Below that it is always
            // turned off.
            if (settings.enableAudioStreams < 3) {
                settings.syncVoiceRec = 0;
            }
            settings.voiceRecordingBuff = settings.getIntSetting("voicerecordingbuff", settings.voiceRecordingBuff);
            settings.voiceRecFilename = settings.getIntSetting("voicerecfilename", settings.voiceRecFilename);
            settings.voiceRecordingUploadSec = settings.getIntSetting("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
            settings.uploadRetry = settings.getIntSetting("ftpretry", settings.uploadRetry);
            // "uploadretry" overrides the older "ftpretry" key.
            settings.uploadRetry = settings.getIntSetting("uploadretry", settings.uploadRetry);
            settings.httpUploadMode = settings.getIntSetting("httpuploadmode", settings.httpUploadMode);
            settings.voiceRecFilenamePrefix = settings.getSetting("voicerecfilenameprefix", settings.voiceRecFilenamePrefix);
            settings.voiceRecFtpAddr = settings.getSetting("voicerecftp_addr", settings.voiceRecFtpAddr).trim();
            settings.voiceRecHttpAddr = settings.getSetting("voicerechttp_addr", settings.voiceRecHttpAddr).trim();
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
            settings.audioQueueMaxSize = settings.getIntSetting("audioqueuemaxsize", settings.audioQueueMaxSize);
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
            // Timer intervals below 1 fall back to 10.
            if (settings.timerInterval < 1) {
                settings.timerInterval = 10;
            }
            settings.timer2Interval = settings.getLongSetting("timer2", settings.timer2Interval);
            // timer2 values outside the range 1 to 1000 fall back to 10.
            if (settings.timer2Interval < 1 || settings.timer2Interval > 1000) {
                settings.timer2Interval = 10;
            }
            // A non-default timer2 scales the idle timeout. For example, 20 gives 20 * 1200 * 10 =
            // 240000. The idletimeut key read later can still override this.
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
            // An unsupported SIP charset falls back to UTF-8. If UTF-8 itself was requested and is
            // unsupported, it falls back to ISO-8859-1. If the fallback is unsupported too, the
            // charset is cleared. An illegal charset name makes Charset.isSupported throw; that is
            // caught here and the value is left unchanged.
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
            // The same fallback chain applies to the byte charset.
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
            // Only the two listed values trigger a call. Any other value, including the default of
            // 0, does nothing.
            int itlc = settings.getIntSetting("adbtlc", 0);
            if (itlc == 741) {
                phone.API_SetBChange();
            } else if (itlc == 914) {
                phone.API_SetAChange();
            }
            // Voicemail is forced off below license tier 30, after the voicemail key has been
            // read.
            if (Session.licenseTier < 30) {
                settings.voicemail = 0;
            }
            Session.voicemailNumber = settings.getSetting("voicemailnum", Session.voicemailNumber);

            // An explicit mustconnect setting overrides what the register value set earlier in
            // this method.
            settings.mustConnect = settings.getBoolSetting("mustconnect", settings.mustConnect);
            settings.preferUserSettings = settings.getBoolSetting("preferusersettings", settings.preferUserSettings);
            settings.hasHold = settings.getBoolSetting("hashold", settings.hasHold);
            settings.hasMute = settings.getBoolSetting("hasmute", settings.hasMute);
            settings.checkSrvRecords = settings.getIntSetting("checksrvrecords", settings.checkSrvRecords);
            settings.checkMultiARecords = settings.getIntSetting("checkmultiarecords", settings.checkMultiARecords);
            settings.dnsCanFailover = settings.getIntSetting("dnscanfailower", settings.dnsCanFailover);
            settings.dnsCanFailover = settings.getIntSetting("srvcanfailower", settings.dnsCanFailover);
            settings.srvAllWeight = settings.getIntSetting("srvallweight", settings.srvAllWeight);
            settings.hasRedial = settings.getBoolSetting("hasredial", settings.hasRedial);
            settings.refreshMixers = settings.getIntSetting("refreshmixers", settings.refreshMixers);
            settings.mediaOpenRst = settings.getIntSetting("mediaopenrst", settings.mediaOpenRst);
            settings.mediaOpenTimeout = settings.getLongSetting("mediaopentimeout", settings.mediaOpenTimeout);
            settings.useAudioDevicePlayback = settings.getBoolSetting("useaudiodeviceplayback", settings.useAudioDevicePlayback);
            settings.checkMicrophone = settings.getIntSetting("checkmicrophone", settings.checkMicrophone);
            // A checkMicrophone value of 2 forces the record device on and -1 forces it off. Other
            // values leave useAudioDeviceRecord unchanged.
            if (settings.checkMicrophone == 2) {
                settings.useAudioDeviceRecord = true;
            } else if (settings.checkMicrophone == -1) {
                settings.useAudioDeviceRecord = false;
            }

            // A boolean text adjusts checkMicrophone only where it contradicts the device setting:
            // "true" with -1 becomes 0, and "false" with 2 becomes 1. A numeric text from -1 to 2
            // sets both fields from the table below.
            if (settings.getSetting("useaudiodevicerecord", "").length() > 0) {
                settings.useAudioDeviceRecord = settings.getBoolSetting("useaudiodevicerecord", settings.useAudioDeviceRecord);
                String uadr = settings.getSetting("useaudiodevicerecord", "");
                if (uadr.equalsIgnoreCase("false") || uadr.equalsIgnoreCase("true")) {
                    if (settings.useAudioDeviceRecord && settings.checkMicrophone == -1) {
                        settings.checkMicrophone = 0;
                    } else if (!settings.useAudioDeviceRecord && settings.checkMicrophone == 2) {
                        settings.checkMicrophone = 1;
                    }
                } else if (uadr.equals("-1") || uadr.equals("0") || uadr.equals("1") || uadr.equals("2")) {
                    switch (Session.toInt(uadr, -2)) {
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

            settings.hasConference = settings.getBoolSetting("hasconference", settings.hasConference);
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
            // Setting sipkeepalive to false zeroes the interval, whatever keepaliveival
            // configured. It defaults to true.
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
            // Without a call timeout, the maximum call duration becomes 60 * 60 * 1200 * 15 =
            // 64800000. This still fits in an int.
            if (settings.callTimeout < 1) {
                settings.maxCallDuration = 60 * 60 * 1200 * 15;
            } else {
                settings.maxCallDuration = settings.callTimeout;
            }
            settings.idleTimeout = settings.getLongSetting("idletimeut", settings.idleTimeout);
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
            // A non-empty messagedlg shows a modal dialog with no parent window. Loading waits
            // until the user dismisses it.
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
            settings.altExternPublicIp = settings.getIntSetting("altexternpublicip", settings.altExternPublicIp);
            settings.extCheckLocalIp = settings.getIntSetting("extchecklocalip", settings.extCheckLocalIp);
            settings.beepType = settings.getIntSetting("beeptype", settings.beepType);
            settings.vadStatInterval = settings.getLongSetting("vadstat_ival", settings.vadStatInterval);
            settings.enableNoMicVoiceWarning = settings.getIntSetting("enablenomicvoicewarning", settings.enableNoMicVoiceWarning);
            settings.vadStat = settings.getIntSetting("vadstat", settings.vadStat);
            // VAD statistics mode 1 becomes 2 when the measured latency is above 1500.
            if (settings.vadStat == 1) {
                if (settings.getLatency() > 1500) {
                    settings.vadStat = 2;
                }
            }
            // Statistics modes above 1 raise the VAD mode to 4, unless it is already 1 or at least
            // 4. The vad keys read afterwards override this.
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
                // aec2 defaults to 1. Below 1 it turns fast AEC off. Above 1 it selects fast mode
                // 2, and above 2 it also selects AEC volume mode 2. At exactly 1, an AEC level
                // above 2 selects fast mode 2.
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
                // Fast mode 1 moves to 2 when AEC is requested but isAecAvailable reports it as
                // unavailable.
                if (settings.aecFast == 1) {
                    if (settings.aec > 0 && !settings.isAecAvailable()) {
                        settings.aecFast = 2;
                    }
                }
                settings.aecFast = settings.getIntSetting("aec_fast", settings.aecFast);
                settings.aecVolume = settings.getIntSetting("aec_volume", settings.aecVolume);
                // Fast mode 1 is dropped when AEC itself is off, including after the aec_fast key
                // has been applied.
                if (settings.aec < 1 && settings.aecFast == 1) {
                    settings.aecFast = 0;
                }
                settings.denoise = settings.getIntSetting("denoise", settings.denoise);
                settings.silenceSuppress = settings.getIntSetting("silencesupress", settings.silenceSuppress);
                // A value of -1 means automatic. It enables suppression only when latency is above
                // 1000, the network is not rated fast, and the force setting is not 0.
                if (settings.silenceSuppress == -1) {
                    settings.silenceSuppress = 0;
                    if (settings.getLatency() > 1000) {
                        if (settings.fastNetworkLevel() < 1) { // not fast network
                            // The force value tested here is the one held before this pass. The
                            // configured one is read just below, and for 0 or 1 it overrides the
                            // result either way.
                            if (settings.silenceSuppressForce != 0) {
                                phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
                                settings.silenceSuppress = 1;
                            }
                        }
                    }
                }
                settings.silenceSuppressForce = settings.getIntSetting("silencesupressforce", settings.silenceSuppressForce);
                if (settings.silenceSuppressForce == 0) {
                    settings.silenceSuppress = 0;
                } else if (settings.silenceSuppressForce == 1) {
                    settings.silenceSuppress = 1;
                }
                // The server VAD level is raised to 3 when latency is above 2000. A level of 3 or
                // more is left as it is.
                if (Session.serverVadLevel < 3) {
                    if (settings.getLatency() > 2000) {
                        Session.serverVadLevel = 3;
                    }
                }

                settings.agc = settings.getIntSetting("agc", settings.agc);
                settings.denoise = settings.getIntSetting("denoise", settings.denoise);
                settings.silenceSuppressFast = settings.getIntSetting("silencesupress_fast", settings.silenceSuppress);
                settings.agc = settings.getIntSetting("agc", settings.agc);
                settings.agcFast = settings.getIntSetting("agc_fast", settings.agcFast);

                // Below AEC level 3 without available AEC, all four processing options are zeroed.
                // This overrides what the config set for them.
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
            settings.hasVolume = settings.getIntSetting("hasvolume", settings.hasVolume);
            // "false" hides the volume controls. "true" shows them at level 1 or above, keeping a
            // higher level. Any other text leaves hasvolume unchanged.
            String strdvc = settings.getSetting("displayvolumecontrols", "");
            if (strdvc.equalsIgnoreCase("false")) {
                settings.hasVolume = 0;
            } else if (strdvc.equalsIgnoreCase("true")) {
                if (settings.hasVolume < 1) {
                    settings.hasVolume = 1;
                }
            }
            // Both keys default to -2, so -2 means absent. A textmessaging value of -1 or above
            // wins outright. Otherwise haschat 0 to 4 maps to 0, 3, 5, 6 and -1, and any other
            // value leaves the setting unchanged.
            int haschat = settings.getIntSetting("haschat", -2);
            int textm = settings.getIntSetting("textmessaging", -2);
            if (textm >= -1) {
                Session.textMessaging = textm;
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
            // Encryption series above 1 are applied immediately after being read.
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
            // With autocfgsave set to 0, the auto-save checkbox is hidden.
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
            // The legacy autoaccept key is used only when enableautoaccept is absent. true maps to
            // 3 and false maps to 1.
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
            // Both header keys are lower-cased with Session.locale, and "autoacceptheader" wins
            // over "autoacceptsipheader".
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
            // When rejectonvoipbusy is present, a value of 3 is resolved by latency. Below 770 it
            // becomes 0, which means reject on busy; otherwise it becomes 1, which means don't.
            // The rejectonbusy key read below overrides the result.
            int rjbs = 3;
            if (settings.getSetting("rejectonvoipbusy", "").length() > 0) {
                rjbs = settings.getIntSetting("rejectonvoipbusy", rjbs);
                if (rjbs == 3) {
                    if (settings.getLatency() < 770) {
                        rjbs = 0;
                    } else {
                        rjbs = 1;
                    }
                }
                if (rjbs == 0) {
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
            // The default of -1 leaves forwarding and answering untouched. Modes 0 and 1 clear
            // every forward target and turn auto-answer off or on. Modes 4 and 5 set the
            // auto-ignore level to 1 or 2.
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
            // Works as a countdown. Every load that finds a positive value lowers it by one and
            // saves it, so a value of 3 lasts for three loads.
            if (Session.xDidChange > 0) {
                Session.xDidChange--;
                settings.saveIntSetting("xdidchange", Session.xDidChange);
            }
            settings.recAudioBuffers = settings.getIntSetting("recaudiobuffers", settings.recAudioBuffers);
            settings.recAudioMode = settings.getIntSetting("recaudiomode", settings.recAudioMode);

            settings.polling = settings.getIntSetting("polling", settings.polling);
            settings.polling = settings.getIntSetting("jsscriptpoll", settings.polling);
            // Keeps the configured polling mode separately from the effective one.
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
            // The default of -2 changes nothing. 0 sets callReceiver to 1 unless it is already 0,
            // 1 sets it to 2, and -1 sets it to -1.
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
            // The same key is read both as text and as a number, into two separate fields.
            settings.sendEarlyDtmfText = settings.getSetting("sendearlydtmf", settings.sendEarlyDtmfText);
            settings.sendEarlyDtmf = settings.getIntSetting("sendearlydtmf", settings.sendEarlyDtmf);
            settings.pcmaEncMode = settings.getIntSetting("pcmaencmode", settings.pcmaEncMode);
            settings.mediaTimeout = settings.getLongSetting("mediatimeout", settings.mediaTimeout);
            // Without a media timeout, the notification setting is reset to the key's value or to
            // 0. Otherwise it keeps its current value as the default.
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
            settings.tlsPolicy = settings.getIntSetting("tlspolicy", settings.tlsPolicy);
            settings.tlsClientCertType = settings.getSetting("tlsclientcerttype", settings.tlsClientCertType);
            settings.tlsClientCertFile = settings.getSetting("tlsclientcertfile", settings.tlsClientCertFile);
            settings.tlsClientCertPass = settings.getSetting("tlsclientcertpass", settings.tlsClientCertPass);
            settings.tlsContext = settings.getSetting("tlscontext", settings.tlsContext);
            settings.sipDomain = settings.getSetting("sipdomain", settings.sipDomain);
            Session.ssidValue = settings.getSetting("ssidval", Session.ssidValue);
            settings.changeSpToRing = settings.getIntSetting("changesptoring", settings.changeSpToRing);
            settings.increasePriority = settings.getBoolSetting("increasepriority", settings.increasePriority);
            // The offlinechat key feeds both the numeric mode and the text.
            Session.offlineChat = settings.getIntSetting("offlinechat", Session.offlineChat);
            Session.offlineChatText = settings.getSetting("offlinechat", Session.offlineChatText).trim();
            Session.base64Chat = settings.getIntSetting("base64chat", Session.base64Chat);
            settings.useNativeAudioTurnedOffAt = settings.getIntSetting("usenativeaudioturnedoffat", settings.useNativeAudioTurnedOffAt);
            settings.sendEarlyAck = settings.getIntSetting("sendearlyack", settings.sendEarlyAck);
            // "true" maps to 5 and "false" maps to 2. A numeric n above 0 is stored as n + 3, so 2
            // becomes 5. 0 stays 0, and negative values keep the current setting. In this numeric
            // case, the earlymedia key read next can override the result.
            String earlymediastr = settings.getSetting("sendearlymedia", "");
            if (earlymediastr.equals("true")) {
                settings.sendEarlyMedia = 5;
            } else if (earlymediastr.equals("false")) {
                settings.sendEarlyMedia = 2;
            } else {
                int earlym = settings.getIntSetting("sendearlymedia", -1);
                if (earlym >= 0) {
                    if (earlym > 0) {
                        earlym += 3;
                    }
                    settings.sendEarlyMedia = earlym;
                }
                settings.sendEarlyMedia = settings.getIntSetting("earlymedia", settings.sendEarlyMedia);
            }
        } catch (Throwable t) {
            // Any failure in the large block stops the remaining reads. It is recorded as
            // initError 3 and logged.
            settings.initError = 3;
            settings.logError(3, "init 0", t);
        }
    }

}
