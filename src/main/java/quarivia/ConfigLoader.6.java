package quarivia;

import java.awt.Color;
import javax.swing.UIManager;

// Reads the saved settings, works out the echo, noise and gain options from them,
// limits the codecs, and applies colours and look and feel.
public class ConfigLoader {
    QuariVia phone = null;
    Session settings = null;

    /**
     * Turns the loaded settings into codec choices, echo, noise and gain levels and codec limits,
     * then applies look and feel and colours when a GUI is present. Each stage has its own try
     * block, so a throw stops only the rest of that stage. The echo, denoise and gain stage
     * swallows errors silently and can leave some values derived and others as loaded.
     */
    private void applySettings2() {
        try {
           Session.codec = settings.getString("codec", Session.codec);
           if (Session.codec.length() > 0) phone.SetCodec(Session.codec);
           Session.prefCodec = settings.getString("prefcodec", Session.prefCodec);
           if (Session.prefCodec.length() > 0) phone.SetPrefCodec(Session.prefCodec);
           Session.videoCodec = settings.getString("vcodec", Session.videoCodec);
           // Read after vcodec, with the vcodec result as its default, so video_codec wins when
           // both are present.
           Session.videoCodec = settings.getString("video_codec", Session.videoCodec);
           if (Session.videoCodec.length() > 0) phone.SetVCodec(Session.videoCodec);
           Session.videoPrefCodec = settings.getString("prefvcodec", Session.videoPrefCodec);
           // Same precedence here: video_prefcodec is read after prefvcodec.
           Session.videoPrefCodec = settings.getString("video_prefcodec", Session.videoPrefCodec);
           if (Session.videoPrefCodec.length() > 0) phone.SetPrefVCodec(Session.videoPrefCodec);
           // An initLevel still at 0 after loading is raised to 2.
           if (settings.initLevel == 0) settings.initLevel = 2;
        } catch (Throwable e) {}
        try {
            // The default of -1 means not given and leaves plcEnabled as it was. A value of 0 or
            // less turns it off and 1 or more turns it on.
            settings.plcOrig = settings.getInt("plc_orig",-1);
            if (settings.plcOrig >= 0) {
                if (settings.plcOrig < 1) settings.plcEnabled=false; else settings.plcEnabled=true;
            }
            // plcDefault records the result, whether it came from plc_orig or was already set.
            settings.plcDefault = settings.plcEnabled;
            settings.denoiseOrig = settings.getInt("denoise_orig",settings.denoiseOrig);
            settings.agcOrig = settings.getInt("agc_orig",settings.agcOrig);
            settings.doAecCalculated = settings.getInt("doaeccalculated",settings.doAecCalculated);
            settings.aecType = settings.getValue("aec_orig");
            settings.aecType = settings.getValue("aectype");
            settings.hardwareMedia = settings.getInt("hardwaremedia",settings.hardwareMedia);
            // The whole echo decision runs only when agc_orig has a value. Without it, aec,
            // aecOrig and the fast, native and volume levels keep their loaded values.
            if (settings.getString("agc_orig", "").length() > 0) {
                // Wrapping in commas makes each test match a whole list entry. "1" becomes ",1,"
                // and matches, while "10" becomes ",10," and matches nothing, which then falls
                // back to auto. Given "2,0" the result is disable, because 0 is tested before 2.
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
                // An empty or unrecognised value counts as auto.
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
                // Both start at 0, and only disable, software and auto set aecOrig. For fast,
                // native and volume aecOrig stays 0, so the decision below turns aec off while the
                // matching level is still set to 2.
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
                // Disable clears all three levels. Fast and native only raise their own level to 2
                // and leave the others as loaded.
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
                // Only a fast or native level still at 1 is resolved here, to 2 or 0. Levels
                // already at 0 or 2 are kept.
                if (onlyaecauto) {
                  if (settings.aecFast == 1) {
                      // With aec on, the score must reach 1000; with aec off, above 750 is enough.
                      // Example: a score of 900 gives 0 with aec 1 but 2 with aec 0.
                      if (settings.aec == 1 && settings.performanceScore() < 1000) settings.aecFast = 0; else if (settings.aec > 1 && settings.performanceScore() < 750) settings.aecFast = 0; else if (settings.performanceScore() > 750) settings.aecFast = 2; else settings.aecFast = 0;
                  }
                  if (settings.aecNative == 1) {
                      // The native level needs a score above 550.
                      if (settings.performanceScore() > 550) settings.aecNative = 2; else settings.aecNative = 0;
                  }
                }
            }
            // This runs after the echo decision because the auto thresholds below read
            // settings.aec. denoiseOrig maps 0 or less to off, 2 to level 1 and 3 or more to level
            // 2, and 1 means auto. The native level follows only when hardwareMedia is not 1, and
            // auto leaves it unchanged.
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
                   // With echo on or gain forced, the thresholds are 1450 for level 2 and 1250 for
                   // level 1, instead of 1600 and 1350.
                   if (settings.performanceScore() > 1450) settings.denoise = 2; else if (settings.performanceScore() > 1250) settings.denoise = 1; else settings.denoise = 0;
                } else {
                   if (settings.performanceScore() > 1600) settings.denoise = 2; else if (settings.performanceScore() > 1350) settings.denoise = 1; else settings.denoise = 0;
                }
            }
            // This comes last because auto reads the aec result. It uses the same mapping as
            // denoise: 0 or less is off, 2 is level 1, 3 or more is level 2 and 1 is auto. The
            // native level is set only when hardwareMedia is not 1.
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
                   // With echo on, level 1 needs a score above 1100; without echo it needs above
                   // 1300. Level 2 needs above 1550 either way.
                   if (settings.performanceScore() > 1550) settings.agc = 2; else if (settings.performanceScore() > 1100) settings.agc = 1; else settings.agc = 0;
                 } else {
                   if (settings.performanceScore() > 1550) settings.agc = 2; else if (settings.performanceScore() > 1300) settings.agc = 1; else settings.agc = 0;
                }
            }
            phone.PutToDebugLog(5,"EVENT, autovalues aec: " + Session.intToStr(settings.aec) + ", aecfast: " + Session.intToStr(settings.aecFast) + ", aecvol: " + Session.intToStr(settings.aecVolume) + ", aecnative: " + Session.intToStr(settings.aecNative) + ", aecorig: " + Session.intToStr(settings.aecOrig) + ", agc: " + Session.intToStr(settings.agc) + ", denoise: " + Session.intToStr(settings.denoise) + ", plc: " + Session.boolToStr(settings.plcEnabled));
        } catch (Throwable e) {}
        try {
            // Capping applies when codecCapMode is positive, or negative with codecCapDefault set,
            // and at least one of the listed base codecs is above 1. It lowers any advanced,
            // premium or extra video value above 1 to 1, including the saved copies.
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
            // This runs after the automatic choice, so it overrides it. The fast, native and
            // volume echo levels are not cleared.
            if (!settings.audioProcessingAllowed()) {
              phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 10");
              settings.aec = 0;
              settings.denoise = 0;
              settings.extraAudioProcessing = 0;
              settings.agc = 0;
            }
            // The feature limits apply only when the server string does not contain
            // unrestrictedDomain. Example: featureLevel 30 with featureGrade 1 keeps the g729 and
            // basic codecs but clears the advanced, premium and restricted codecs.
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
                    // The line above already clears restrictedCodec below 40, so this acts only
                    // for levels 40 to 49, unless one of the listed platform, build, brand or
                    // privileged exceptions holds.
                    if (Session.featureLevel < 50 && settings.restrictedCodec > 0 && Session.platformType!=3 && Session.buildType!=4 && !Session.brandName.equalsIgnoreCase("mizudroid") && !Session.brandName.equalsIgnoreCase("mizuphone") && !settings.isPrivilegedBuild()) settings.restrictedCodec = 0;
                    if (Session.featureLevel <= 20) settings.basicOption = 0;
                    if (Session.extraFeatureLevel < 1) settings.extendedFeaturesEnabled = false;
            }
            // The saved copies are taken after the feature limits but before the load-failure
            // checks, so they still hold codecs whose library failed to load.
            settings.basicCodecSaved = settings.basicCodec;
            settings.advancedCodecSaved = settings.advancedCodec;
            settings.advancedAltCodecSaved = settings.advancedAltCodec;
            settings.basicExtraCodecSaved = settings.basicExtraCodec;
            settings.premiumCodecSaved = settings.premiumCodec;
            settings.premiumAltCodecSaved = settings.premiumAltCodec;
            settings.premiumThirdCodecSaved = settings.premiumThirdCodec;
            // A codec whose load failed is turned off, whatever the settings or feature level
            // allowed.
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
                // This runs last, so it also covers codecs cleared by limits or load failures.
                // defaultCodec becomes 2 and fallbackCodec becomes at least 1.
                if (settings.defaultCodec < 2) settings.defaultCodec = 2;
                if (settings.fallbackCodec < 1) settings.fallbackCodec = 1;
           }
        } catch (Throwable e) {
           // Any throw here skips the rest of the codec limits, including the final check that
           // keeps a codec enabled.
           settings.logException(3,"init 0002",e);
        }
        // The reload happens only after all derived values and codec limits are set.
        if (settings.reloadSettings) phone.LoadSettings();
        if (Session.hasGui) {
        try {
           String lookandfeel = settings.getString("lookandfeel","").trim();
           if (lookandfeel.length() > 0) {
                // Names are matched without regard to case. An unknown name leaves the current
                // look and feel, and a failure to load the class is swallowed.
                if (lookandfeel.equalsIgnoreCase("motif")) {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                } else if (lookandfeel.equalsIgnoreCase("nimbus")) {
                    // Nimbus is looked up by name among the installed look and feels; if none
                    // matches, nothing changes.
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
                     // "platform" and "system" both select the system look and feel.
                     UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } else if (lookandfeel.equalsIgnoreCase("system")) {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
          }
        } catch (Throwable e) {}
        // Each colour group has its own try block, so a failing group does not stop the later
        // ones.
        try {
            String colorValue = settings.getString("color_background","");
            // The value is stored even when empty, before any check on it.
            phone.color_background = colorValue;
            if (colorValue != null) {
                // On a black background, the default text colour and label5 switch to white.
                if (colorValue.toLowerCase(Session.locale).equalsIgnoreCase("black")) {
                   phone.deftextcolor= Color.white;
                   phone.label5.setForeground(phone.deftextcolor);
                }
            }
            // An empty value leaves the current background. The current colour is also passed to
            // parseColor as its second argument.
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
                phone.field_username.setForeground(settings.parseColor(colorValue,phone.field_username.getBackground()));
                phone.field_server.setForeground(settings.parseColor(colorValue,phone.field_server.getBackground()));
                phone.field_password.setForeground(settings.parseColor(colorValue,phone.field_password.getBackground()));
                phone.field_callto.setForeground(settings.parseColor(colorValue,phone.field_callto.getBackground()));
            }
        } catch (Throwable e) {}
        try {
            String colorValue = settings.getString("color_buton_background","");
            phone.color_buton_background = colorValue;
            if (colorValue.length() > 0) {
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
            // This is set whenever device settings exist, regardless of any colour setting.
            if (Session.hasDeviceSettings()) {
                  phone.jButton23.setText("Settings");
                  phone.jButton23.setToolTipText("Select audio and video device");
            }
            String colorValue = settings.getString("color_status","");
            // The check compares by reference with the Color.yellow instance passed in. Status
            // colours stay on unless parseColor returns a different object, which then colours
            // label5 and jLabel1xx.
            Color c = settings.parseColor(colorValue,Color.yellow);
            if (c != Color.yellow) {
                phone.usestatuscolors = false;
                phone.label5.setForeground(c);
                phone.jLabel1xx.setForeground(c);
            }

        } catch (Throwable e) {}
        }
    }
}
