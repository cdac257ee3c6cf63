package quarivia;
import java.net.URLEncoder;
import javax.swing.JOptionPane;

/**
 * Applies the downloaded configuration values to the fields of
 * {@link MainForm} and {@link Session}.
 */
public class ConfigLoader {

    MainForm phone = null;
    Session settings = null;

    /**
     * Applies the settings in five independent try blocks. A Throwable in one block is swallowed
     * and ends only that block, so later blocks still run on whatever it had set before failing.
     * Both phone and settings must be assigned before the call; a null one stops each block at its
     * first use.
     */
    private void applyServerConfig() {
                try {

                    phone.PutToDebugLog(5,"EVENT, "+settings.eventTag+" trigger txr");


                    settings.verifyLicense();
                    // A result of 1 shows a failure dialog, worded differently when the user
                    // aborted; 2 shows a success dialog; any other value shows none. The dialogs
                    // are modal and hold up this method until they are dismissed.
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


                    int n_1=1;

                    // currTunneledCall is tested before line 77 reloads it from the config, so
                    // this test sees the value left from before this call. n_1 is only the
                    // fallback for cfgusetunneling: 0 when the unlicensed limit is passed, 2 when
                    // tunneling was already 2 or more, otherwise 1.
                    if(settings.currTunneledCall>102 && !Session.isTunnelLicensed()) {
                        n_1=0;
                    }
                    else
                    {
                        if(Session.useTunneling>=2) {
                            n_1=2;
                        }
                    }
                    // Mode 1 takes the first non-empty value among four alias keys. parseBool
                    // falls back to the current useEncryption, so an empty or unparsable value
                    // changes nothing. Modes 0 and 2 force encryption off or on; any other mode
                    // leaves it untouched.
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
                    // Without a tunnel server address, encryption resets transport modes below 5
                    // to 0. Modes 5 and above are kept.
                    if(Session.useEncryption==true && Session.tunnelServerAddress.length()<1)
                    {
                        if(Session.transportMode<5)
                        {
                            Session.transportMode = 0;
                        }
                    }

                    settings.currTunneledCall=settings.getCfgInt("currtunneledcall",settings.currTunneledCall);
                    // usetunneling is read second, with the cfgusetunneling result as its
                    // fallback, so it wins when both keys are present.
                    Session.useTunneling=settings.getCfgInt("cfgusetunneling",n_1);
                    Session.useTunneling=settings.getCfgInt("usetunneling",Session.useTunneling);


                    if(Session.useTunneling==1)
                    {
                        // Mode 1 is always kept when serverType is 21 with encryption on and a
                        // server key present. Otherwise it is dropped only if there is no tunnel
                        // server address and either the server field is empty or both username
                        // fields are empty.
                        if(Session.serverType!=21 || Session.useEncryption==false || settings.serverKey.length()<1)
                        {
                            if(Session.tunnelServerAddress.length()<1 && (phone.GetFieldServer().length()<1 || (phone.GetFieldAuthusername().length()<1 && phone.GetFieldUsername().length()<1)))
                            {
                                phone.PutToDebugLog(5,"EVENT,disable tunneling 1");
                                Session.useTunneling=0;
                            }
                        }
                    }

                } catch (Throwable te_2) {
                }
                try {

                    // indexOf >= 0 matches the marker anywhere in the server field. On a match,
                    // protocolMode below 3 is raised to 7 and licenseLevel is raised to at least
                    // 40; values already higher are kept.
                    if(phone.GetFieldServer().indexOf(settings.serverDomainMarker)>=0) {
                        if(Session.protocolMode<3) {
                            Session.protocolMode=7;
                        }
                        Session.callMode=2;
                        if(Session.licenseLevel<40) {
                            Session.licenseLevel=40;
                        }

                        // The log level is checked first so the message string is built only when
                        // it will be logged.
                        if(settings.logLevel>=5) {
                            settings.debugLog(5,"EVENT,set iswsptrt3 to "+Session.protocolName(Session.protocolMode));
                        }

                    } else if(Session.protocolMode==7 && Session.previousProtocolMode>=0) {
                        // A saved mode is restored only while protocolMode is still 7 and the
                        // saved mode is not negative. Any other protocolMode is left as it is.
                        Session.protocolMode=Session.previousProtocolMode;

                        if(settings.logLevel>=5) {
                            settings.debugLog(5,"EVENT,set iswsptrt4 to "+Session.protocolName(Session.protocolMode));
                        }

                    }

                    // encryptionMode is changed here after the first block has already turned it
                    // into useEncryption, so for connection types 3, 4 and 5 it forces encryption
                    // only on a later run of this method. The transport fields are reset
                    // immediately.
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

                    // The cfg-prefixed key is read second and so overrides the plain key when both
                    // are set. The CPU speed pair below works the same way.
                    settings.networkSpeed=settings.getCfgInt("networkspeed",settings.networkSpeed);
                    settings.networkSpeed=settings.getCfgInt("cfgnetworkspeed",settings.networkSpeed);
                    settings.cpuSpeed=settings.getCfgInt("cpuspeed",settings.cpuSpeed);
                    settings.cpuSpeed=settings.getCfgInt("cfgcpuspeed",settings.cpuSpeed);
                    settings.setQos=settings.getCfgInt("setqos",settings.setQos);


                } catch (Throwable te_3) {
                }
                try {

                    // If merging the custom fields fails, the rest of them are skipped, but the
                    // RTP header and the settings after it are still read.
                    try {


                    settings.sipUui=settings.getCfgString("sip_uui",settings.sipUui);

                    settings.keepOldCustomValues=settings.getCfgInt("keepoldcustomvalues",settings.keepOldCustomValues);
                    settings.lineSeparator=settings.getCfgString("lineseparator",settings.lineSeparator);

                    String customSipHeaderStr="";
                    customSipHeaderStr=settings.getCfgString("customsipheader","").trim();

                    // A value from the config takes precedence. Only when it is empty is the
                    // system property (standalone) or phone.getParameter used. The literal text
                    // "null", in any case, counts as absent.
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

                    customSipHeaderStr="";

                    customSipHeaderStr=settings.getCfgString("customsdpfield","").trim();

                    // Same lookup order as customsipheader above.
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

                    customSipHeaderStr="";

                    customSipHeaderStr=settings.getCfgString("customsdpmediafield","").trim();

                    // Same lookup order as customsipheader above.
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


                    } catch (Throwable te_4) {
                    }

                    String rtpHeader="";

                    rtpHeader=settings.getCfgValue("rtpextraheader");

                    if(rtpHeader.length()>0) {
                        settings.rtpExtraHeader=settings.parseRtpExtraHeader(rtpHeader);
                    }

                    settings.rtpExtraHeaderProfile=settings.getCfgInt("rtpextraheader_profile",settings.rtpExtraHeaderProfile);
                    settings.rtpExtraHeaderNotify=settings.getCfgInt("rtpextraheadernotify",settings.rtpExtraHeaderNotify);

                    settings.apiKey=settings.getCfgString("apikey",settings.apiKey).trim();
                    settings.serverApiKey=settings.getCfgString("serverapikey",settings.serverApiKey).trim();
                    settings.serverApiUrl=settings.getCfgString("serverapiurl",settings.serverApiUrl).trim();

                    settings.archive=settings.getCfgString("archive",settings.archive).trim();

                    // Each of the three alias keys falls back to the previous result, so
                    // apiv2md5salt wins over serverapisalt, which wins over serversalt.
                    Session.serverSalt=settings.getCfgString("serversalt",Session.serverSalt);
                    Session.serverSalt=settings.getCfgString("serverapisalt",Session.serverSalt);
                    Session.serverSalt=settings.getCfgString("apiv2md5salt",Session.serverSalt);
                    // Unlike most reads here, the fallback is "", so a missing key clears any
                    // earlier address. The same holds for continouscallto and both STUN servers.
                    Session.httpServerAddress=settings.getCfgString("httpserveraddress","").trim();

                    settings.bargeInHeader=settings.getCfgString("bargeinheader",settings.bargeInHeader).trim();

                    settings.siprecSrc=settings.getCfgInt("siprec_src",settings.siprecSrc);
                    settings.siprecSrsUri=settings.getCfgString("siprec_srs_uri",settings.siprecSrsUri);
                    settings.siprecSrcStart=settings.getCfgInt("siprec_src_start",settings.siprecSrcStart);
                    settings.siprecSrs=settings.getCfgInt("siprec_srs",settings.siprecSrs);
                    settings.siprecSrsHide=settings.getCfgInt("siprec_srs_hide",settings.siprecSrsHide);

                    // SIPREC values above 1 need licenseLevel 40 or more, and below 50 they also
                    // need an addon. Level 45 with addon 0 clamps both to 1; level 45 with addon
                    // 1, or level 50, keeps them. Values of 1 or less are never changed here.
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

                    settings.continuousCallTo=settings.getCfgString("continouscallto","").trim();

                    Session.stunServer=settings.getCfgString("stunserver","").trim();
                    Session.stunServer2=settings.getCfgString("stunserver2","").trim();

                    Session.remoteHttpPort=settings.getCfgInt("remotehttpport",Session.remoteHttpPort);
                    Session.remoteTunnelTlsPort=settings.getCfgInt("remotetunneltlsport",Session.remoteTunnelTlsPort);

                    // mediatos is read second and overrides udptos when both are present.
                    settings.mediaTos=settings.getCfgInt("udptos",settings.mediaTos);
                    settings.mediaTos=settings.getCfgInt("mediatos",settings.mediaTos);
                    settings.sigTos=settings.getCfgInt("sigtos",settings.sigTos);

                    // aec_fast_manual is read second and overrides doaec_fast_manual.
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

                    settings.exitUrl=settings.getCfgString("exiturl",settings.exitUrl).trim();

                    Session.knownDomain=settings.getCfgString("knowndomain",Session.knownDomain).trim();

                    Session.knownIp=settings.getCfgString("knownip",Session.knownIp).trim();

                    settings.skipAudioDevFail=settings.getCfgFlag("skipaudiodevfail",settings.skipAudioDevFail);

                    settings.remoteTcpTunnelingPort=settings.getCfgInt("remotetcptunnelingrport",settings.remoteTcpTunnelingPort);

                    Session.fileTransferUrl=settings.getCfgString("filetransferurl",Session.fileTransferUrl);
                    Session.fileTransferWeb=settings.getCfgString("filetransfer_web",Session.fileTransferWeb);
                    // When only one file transfer location is configured, it is copied to the
                    // other. When both are set, each keeps its own value.
                    if(Session.fileTransferUrl.length()>0 && Session.fileTransferWeb.length()<1) {
                        Session.fileTransferWeb=Session.fileTransferUrl;
                    }
                    else if(Session.fileTransferWeb.length()>0 && Session.fileTransferUrl.length()<1) {
                        Session.fileTransferUrl=Session.fileTransferWeb;
                    }

                    // The web location always ends in a separator: "files/up" becomes "files/up/",
                    // while a value ending in '/' or '\' is left alone. fileTransferUrl was copied
                    // before this step, so it does not gain the slash.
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



                    // has_video accepts only "true" or "false", in any case; any other value keeps
                    // the current setting. The detailed video keys below are read only when video
                    // is enabled or ProcessCfgvideo returns more than 2.
                    if(Session.isVideoSupported())
                    {
                        String VideoMainSwitch=settings.getCfgString("has_video","");

                        if(VideoMainSwitch.equalsIgnoreCase("true"))
                        {
                            Session.setVideoEnabled(true);
                        } else if(VideoMainSwitch.equalsIgnoreCase("false"))
                        {
                            Session.setVideoEnabled(false);
                        }



                        int tmpVideo=-1;
                        tmpVideo=phone.ProcessCfgvideo(-1);

                        boolean willVideoProcess=false;

                        if(Session.isVideoEnabled()==true || tmpVideo>2) {
                            willVideoProcess=true;
                        }


                        if(willVideoProcess==true)
                        {

                            settings.videoPlatform=settings.getCfgInt("video_platform",settings.videoPlatform);
                            // video_module is read second and overrides video_platform.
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
                            // In each payload pair the later key wins. For H.264, H.263 and MPEG-4
                            // that is the key without the video_ prefix. For H.265, VP8 and VP9 it
                            // is the video_ key.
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

                            // video_profilelevelid overrides profilelevelid, just as video_sprop
                            // overrides sprop below.
                            settings.profileLevelId=settings.getCfgString("profilelevelid",settings.profileLevelId);
                            settings.profileLevelId=settings.getCfgString("video_profilelevelid",settings.profileLevelId);
                            settings.videoPacketizationMode=settings.getCfgString("video_packetizationmode",settings.videoPacketizationMode);

                            settings.videoFfConfig=settings.getCfgString("video_ffconfig",settings.videoFfConfig);


                            settings.videoExtraParams=settings.getCfgString("video_extraparams",settings.videoExtraParams);

                            settings.sprop=settings.getCfgString("sprop",settings.sprop);
                            settings.sprop=settings.getCfgString("video_sprop",settings.sprop);

                            settings.videoFfConfig=settings.getCfgString("video_ffconfig",settings.videoFfConfig);

                            // These checks must stay after the sprop and video_ffconfig reads. On
                            // platform 1, a frame rate of 3 or more, or any non-empty video_level,
                            // replaces both configured values with "d".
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

                            // video_device is read second and overrides video_webcamname.
                            settings.videoDevice=settings.getCfgString("video_webcamname",settings.videoDevice);
                            settings.videoDevice=settings.getCfgString("video_device",settings.videoDevice);


                            if(settings.videoDevice.length()>0)
                            {
                                // The device name is stored URL-encoded as UTF-8, so "My Cam"
                                // becomes "My+Cam". The checked encoding exception is absorbed by
                                // the surrounding catch.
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

                } catch (Throwable te_5) {
                }
                try {

                        // This runs after the video block, so an unsupported platform turns video
                        // off even when has_video asked for it. The buttons below therefore always
                        // match the final state.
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

                            // With video on, videoSendSdp is raised to at least 1.
                            if(settings.videoSendSdp<1) {
                                settings.videoSendSdp=1;
                            }


                            // Defaults apply only when neither auto-accept nor auto-send was
                            // configured above 0. If either one is set, both keep their values.
                            if(settings.videoAutoAccept<1 && settings.videoAutoSend<1) { //default
                                settings.videoAutoAccept=5;
                                settings.videoAutoSend=1;
                            }
                        }

                } catch (Throwable te_6) {
                }


    }
}
