package quarivia;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

public class ConfigLoader {
    
    QuariviaForm phone =null;
    Session settings = null;
    boolean initDone=false;
    
    // --------------------------------------------
    private void applySettings()
    {
        // user part
        try
        {
            Session.appUrl=settings.getSetting("wphoneappurl", Session.appUrl);
            settings.realm=settings.getSetting("realm", settings.realm);
            
            settings.md5=settings.getStringSetting("md5");
            // A configured value of "MD5AUTH" counts as no MD5 value, so the stored-password
            // branch below is taken.
            if (settings.md5.equalsIgnoreCase("MD5AUTH"))
            {
                settings.md5="";
            }
            
            settings.quariviaToJs=settings.getSetting("webphonetojs", "webphonetojs");
            
            // password
            if (settings.md5.length()>0)
            {
                // With an MD5 value set, the password field is cleared and no stored password is
                // read.
                phone.SetFieldPwd("");
                
            }
            else
            {
                String pwd=settings.getSetting("password", settings.defaultPassword);
                // Lookup chain: this key, then "password", then defaultPassword; the first one set
                // wins.
                String pwd2=settings.getSetting("f83bgg63sp", pwd).trim();
                // placeholder values mean no password was configured
                if (pwd2!=null) if (pwd2.equals("PASSWORD")) if (settings.getStringSetting("username").equals("USERNAME")) pwd2="";
                if (pwd2!=null) pwd2=pwd2.trim();
                if (settings.passwordEncryption>0)
                {
                    // Decrypted only when passwordEncryption is above 0; otherwise the configured
                    // text is used as is.
                    pwd2=settings.decryptString(false, pwd2);
                }
                // An empty result keeps whatever the password field already holds instead of
                // blanking it.
                if ((pwd2==null)||(pwd2.length()<1)) pwd2=phone.GetFieldPwd();
                phone.SetFieldPwd(pwd2);
            }
            
        } catch (Throwable ee) { }
        
        try
        {
            // Mode 1 is resolved here to 2 (advanced GUI) or 3. The volume block further down only
            // distinguishes 0, 3 and everything else, so this must run first.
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
            // Example: defaultCallTo "100", callto "200", to "300" gives "300"; a key that is not
            // set keeps the previous value.
            if (settings.defaultCallTo.length()>0) scallto=settings.defaultCallTo;
            scallto=settings.getSetting("callto", scallto);
            scallto=settings.getSetting("destination", scallto);
            scallto=settings.getSetting("to", scallto);
            scallto=settings.getSetting("nwn7a3plgt", scallto);
            // Only ever set to true here, never reset to false.
            if (scallto.length()>0) phone.hascalltosetting=true;
            phone.SetFieldCallto(scallto, true);
            
        } catch (Throwable ee) { }
        
        // compact-non compact
        try
        {
            if (settings.callButtonsDisabled)
            {
                phone.button2.setEnabled(false);
                phone.jButton15.setEnabled(false);
                phone.jButton13.setEnabled(false);
            }
            
            // Compact mode hides the login fields and unchecks jCheckBox1; non-compact mode shows
            // them and checks it.
            if (phone.iscompact)
            {
                phone.jButton14.setVisible(true);
                phone.jButton15.setVisible(true);
                
                phone.label4.setVisible(false);
                phone.field_server.setVisible(false);
                phone.label1.setVisible(false);
                phone.field_password.setVisible(false);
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
                // The count shows the first n of jButton20, 21, 22, 24. Example: 2 keeps 20 and
                // 21, and 4 or more keeps all four. Without advancedGui all four are hidden
                // whatever the count.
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
        
        // Runs after the compact block, so it hides the server field even when non-compact mode
        // just showed it.
        if (Session.hideServer)
        {
            try
            {
                
                phone.label4.setVisible(false);
                phone.field_server.setVisible(false);
                
                
            } catch (Throwable ee) { }
        }
        
        
        
        // Has its own try, so a failure here cannot skip the later blocks.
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
            
            
            if (!settings.showButton1)   phone.button1.setVisible(false);
            if (!settings.showButton25)   phone.jButton25.setVisible(false);
            if (!settings.showButton18)   phone.jButton18.setVisible(false);
            if (!settings.showButton19)   phone.jButton19.setVisible(false);
            if (!settings.showButton23)   phone.jButton23.setVisible(false);
            
            
            if (settings.button17Mode==0)
            {
                phone.jButton17.setVisible(false);
            }
            
        } catch (Throwable ee) { }
        
        
        try
        {
            // Mode 0 hides all volume controls. Mode 3 uses sliders 3/4 with icon buttons 26/27.
            // Any other mode keeps sliders 1/2.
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
                // Icons load only at guiLevel 2 or above with the GUI enabled. If loading fails,
                // both icon buttons are hidden.
                if (settings.guiLevel>=2)
                {
                    if (Session.guiEnabled)
                    {
                        try
                        {
                            ClassLoader cl = phone.getClass().getClassLoader();
                            URL allres1 = cl.getResource("quarivia/speaker.jpg");
                            URL allres2 = cl.getResource("quarivia/micro.jpg");
                            ImageIcon ifi = new ImageIcon(allres1);
                            phone.jButton26.setIcon(ifi);
                            ImageIcon imi = new ImageIcon(allres2);
                            phone.jButton27.setIcon(imi);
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
            
            // Any serviceMode other than -1 that is 4 or lower hides jButton15 and jButton13. A
            // value of 5 keeps them and relabels jButton13 as "SMS".
            if ((Session.serviceMode!=-1)&&(Session.serviceMode<=4))
            {
                phone.jButton15.setVisible(false);
                phone.jButton13.setVisible(false);
            }
            else if ((Session.serviceMode==4)||(Session.serviceMode==5))
            {
                phone.jButton13.setText("SMS");
            }
            
            
            if (settings.featureLevel<2)
            {
                phone.jButton14.setVisible(false);
                phone.button2.setVisible(false);
            }
            // The logo is loaded from the class path. If that fails, the logo button is hidden
            // rather than shown empty.
            if (settings.showLogo && Session.guiEnabled)
            {
                try
                {
                    URL allres3 = phone.getClass().getClassLoader().getResource("quarivia/logo.jpg");
                    ImageIcon ilo = new ImageIcon(allres3);
                    phone.jButton28.setIcon(ilo);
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
            // Each slider's current value is the fallback when no volume is stored. A failure is
            // logged at level 2.
            phone.jSlider1.setValue(settings.getVolume(true,  phone.jSlider1.getValue()));
            phone.jSlider2.setValue(settings.getVolume(false, phone.jSlider2.getValue()));
            phone.jSlider3.setValue(settings.getVolume(true,  phone.jSlider3.getValue()));
            phone.jSlider4.setValue(settings.getVolume(false, phone.jSlider4.getValue()));
            
        } catch (Throwable ee) { settings.log(2,"phone.setvol", ee); }
        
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
            // A preset server is applied when the server is not editable or the field is empty.
            // Otherwise a server already entered is kept.
            if ((Session.presetServer.length()>0)&&((!settings.serverEditable)||(phone.GetFieldServer().length()<1))) { phone.SetFieldServer(Session.presetServer,true);              phone.field_server.setEnabled(false); }
            if (Session.presetUsername.length()>0) // username
            {
                phone.SetFieldAuthusername(Session.presetUsername);  phone.field_authusername.setEnabled(false);
                phone.SetFieldUsername(Session.presetUsername);      phone.field_username.setEnabled(false);
            }
            if (Session.presetPassword.length()>0) { phone.SetFieldPwd(Session.presetPassword);              phone.field_password.setEnabled(false); }
            if (Session.presetCallTo.length()>0) { phone.SetFieldCallto(Session.presetCallTo, true);     }
            // Runs after the presets, so defaultServer only fills a server field that is still
            // empty.
            if ((Session.defaultServer.length()>0)&&(phone.GetFieldServer().length()<1)) { phone.SetFieldServer(Session.defaultServer, true); }
            
        } catch (Throwable ee) { }
        
        // show the log window at higher log levels
        if (settings.logLevel>2)
        {
            
            // Needs both logLevel above 2 and showLogWindow, and only if a log frame exists.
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
            // Runs one tick at once unless the tick thread already runs. The timer then fires
            // every 100 ms.
            if (phone.wpthreadrunning==false)
            {
                phone.QuariviaTick();
            }
            Timer tt = new javax.swing.Timer(100, new QuariviaTickListener(phone)  );
            
            tt.start();
            
            
            
            // Stays at 1 if creating or starting the timer throws.
            phone.runtimerdone=2;
            
            if (Session.guiEnabled)
            {
                phone.TranslateGUI();
            }
            
        }
        catch (Throwable ee) { }
        
        
        
        
        try
        {
            BackgroundTask sms = new BackgroundTask(settings,46);
            
        }catch (Throwable ee) { }
        
        
        
        
        
        
        
        
        
        
        
        try
        {
            phone.PutToDebugLog(3, "EVENT,"+Session.moduleName+" init finished2");
            // Set last, and only if writing the debug line did not throw.
            phone.modulestatus=2;
        } catch (Throwable ee) { settings.log(2, "phone.autoactions", ee); }
        
        
        
        
        
    }
    
    
    
}
