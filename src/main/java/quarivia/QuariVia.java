package quarivia;
import javax.swing.*; import java.awt.Color; import java.util.Locale;
public class QuariVia extends javax.swing.JApplet {
  public QuariVia(){}
  JButton jButton1 = new JButton();
  JButton jButton2 = new JButton();
  JButton jButton3 = new JButton();
  JButton jButton4 = new JButton();
  JButton jButton5 = new JButton();
  JButton jButton6 = new JButton();
  JButton jButton7 = new JButton();
  JButton jButton8 = new JButton();
  JButton jButton9 = new JButton();
  JButton jButton10 = new JButton();
  JButton jButton11 = new JButton();
  JButton jButton12 = new JButton();
  JButton jButton13 = new JButton();
  JButton jButton14 = new JButton();
  JButton jButton15 = new JButton();
  JButton jButton16 = new JButton();
  JButton jButton17 = new JButton();
  JButton jButton18 = new JButton();
  JButton jButton19 = new JButton();
  JButton jButton20 = new JButton();
  JButton jButton21 = new JButton();
  JButton jButton22 = new JButton();
  JButton jButton23 = new JButton();
  JButton jButton24 = new JButton();
  JButton jButton25 = new JButton();
  JButton jButton26 = new JButton();
  JButton jButton27 = new JButton();
  JButton jButton28 = new JButton();
  JButton jButton29 = new JButton();
  JButton jButton30 = new JButton();
  JButton jButton31 = new JButton();
  JButton button1 = new JButton();
  JButton button2 = new JButton();
  JButton button3 = new JButton();
  JButton button4 = new JButton();
  JButton button5 = new JButton();
  JLabel label1 = new JLabel();
  JLabel label2 = new JLabel();
  JLabel label3 = new JLabel();
  JLabel label4 = new JLabel();
  JLabel label5 = new JLabel();
  JLabel label7 = new JLabel();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  JLabel jLabel3 = new JLabel();
  JLabel jLabel4 = new JLabel();
  JLabel jLabel1xx = new JLabel();
  JSlider jSlider1 = new JSlider();
  JSlider jSlider2 = new JSlider();
  JSlider jSlider3 = new JSlider();
  JSlider jSlider4 = new JSlider();
  JTextField field_server = new JTextField();
  JTextField field_username = new JTextField();
  JPasswordField field_password = new JPasswordField();
  JTextField field_callto = new JTextField();
  JTextField field_displayname = new JTextField();
  JTextField field_authusername = new JTextField();
  JCheckBox jCheckBox1 = new JCheckBox();
  JTextArea jTextArea1 = new JTextArea();
  JScrollPane jScrollPane1 = new JScrollPane();
  JComboBox jComboBox1 = new JComboBox();
  static int stopfromapi;
  static String commandline;
  static JFrame mainframe;
  static QuariVia appletx;
  int modulestatus;
  ConfigStore mainthread;
  NetUtil common;
  WpApi wpapi;
  boolean isStandalone;
  Locale deflocale;
  int[] blinkiglines;
  int auto_register;
  boolean auto_call;
  boolean auto_capabilityrequest;
  boolean auto_natkeepalive;
  boolean iscompact;
  boolean hascalltosetting;
  boolean wrongserveraddress;
  boolean usestatuscolors;
  boolean afterstartdone;
  boolean asyncrec_statuschanged;
  boolean wpthreadrunning;
  int runtimerdone;
  int loadedcfgfileversion;
  int generatedhkeys;
  int sipstackstartfrom;
  long asynccfgsave;
  String cfgproxyaddress;
  String usr_proxydomainandport;
  String origproxyaddress;
  String serverdomainandport;
  String serveraddr;
  String proxyaddr;
  int serverport;
  int proxyport;
  volatile int asyncneedproxyauthui;
  String usr_username;
  String oldstatustext;
  Color deftextcolor;
  LogWindow logframe;
  ActiveCall asyncrec_call;
  String color_background;
  String color_buton_background;
  String color_buton_foreground;
  String color_edit_background;
  String color_edit_foreground;
  String color_label_background;
  String color_label_foreground;
  String color_other_foreground;
  public boolean API_Accept(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Accept(int p0, int p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_AcceptStrict(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_AddContact(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_AddLog(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_AddLog(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_AddToBlacklist(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_AddVideo(int p0, int p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_AudioDevice() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Call(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Call(int p0, String p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_CallEx(int p0, String p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_CanShowLicKeyUserInput() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_CapabilityRequest(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Chat(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_CheckBLF(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public void API_CheckConnection() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_CheckPresence(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_CheckVoicemail(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_ClearCredentials() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Conf(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_ConfEx(int p0, String p1, boolean p2, int p3) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_CredentialsChanged(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_DelContact(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_DelSettings(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_DisableBLF(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Dtmf(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_ED137PTT(int p0, int p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_EnterLicKey(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public void API_Exit() { throw new UnsupportedOperationException("not written yet"); }
  public void API_ExitEx() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Forward(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public int API_GetAccountRegState(String p0, String p1, String p2, String p3, boolean p4, boolean p5) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetAccountRegStateString(String p0, String p1, String p2, String p3, boolean p4, boolean p5) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetAddress() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetAltWorkdir() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetAudioDevice(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetAudioDeviceList(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetBindir() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetBlacklist() { throw new UnsupportedOperationException("not written yet"); }
  public int API_GetBuildNumber() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetCallerID() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetCallerID(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetCallerID(int p0, int p1) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetConfigHash() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetContact(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetContactName(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetContactPhone(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetContactPresence(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetContactPresenceStr(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetContactSIP(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetContactSpeedDial(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetContacts() { throw new UnsupportedOperationException("not written yet"); }
  public int API_GetCurrentConnectedCallCount() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetDeviceID() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetDiscReasonText(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_GetExeVersion() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetGlobalStatus() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetIncomingDisplay(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public int API_GetIncomingVideoEndpoint(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetLastCallDetails() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetLastRecFileName() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetLastRecInvite() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetLastRecSIPMessage(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetLastSentInvite() { throw new UnsupportedOperationException("not written yet"); }
  public int API_GetLine() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetLineDetails(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetLineParameter(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public int API_GetLineStatus(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetLineStatusText(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetMAC() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetMySIPURI(boolean p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetParameter(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetPresenceStatus() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetProfileStatusText(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetRegFailReason(boolean p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetSDPField(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetSIPHeader(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetSIPHeaderInternal(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetSIPMessage(int p0, int p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetStatus(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetStatus(int p0, int p1) { throw new UnsupportedOperationException("not written yet"); }
  public int API_GetStatusId(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetVersion() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetVideoDevice() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetVideoDeviceList(int p0, boolean p1) { throw new UnsupportedOperationException("not written yet"); }
  public int API_GetVideoEndpoint(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetVideoRTPAddrForPlayback() { throw new UnsupportedOperationException("not written yet"); }
  public int API_GetVolume(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public int API_GetVolume(int p0, int p1) { throw new UnsupportedOperationException("not written yet"); }
  public String API_GetWorkdir() { throw new UnsupportedOperationException("not written yet"); }
  public String API_GuiStarted() { throw new UnsupportedOperationException("not written yet"); }
  public String API_HTTPGet(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_HTTPKeepAlive() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_HTTPPost(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public String API_HTTPReq(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_HTTPReqAsync(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_HTTPReqAsyncFavafone(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Hangup() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Hangup(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Hangup(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_HasLicenseLimit() { throw new UnsupportedOperationException("not written yet"); }
  public int API_HiddenLine() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Hold(int p0, boolean p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_HoldChange(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Ignore(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Info(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public int API_IsEncrypted() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_IsInCall() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_IsIncomingVideo() { throw new UnsupportedOperationException("not written yet"); }
  public int API_IsMuted(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public void API_IsNewBrowserConnection() { throw new UnsupportedOperationException("not written yet"); }
  public int API_IsOnHold(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_IsOnline() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_IsRegistered() { throw new UnsupportedOperationException("not written yet"); }
  public int API_IsRegisteredEx() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_IsSpeaking() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_JSSendTest(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_LcExpired() { throw new UnsupportedOperationException("not written yet"); }
  public String API_LoadFile(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_LoadFileRemote(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_LoadFileRemoteSync(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_MightStop() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Mute(int p0, boolean p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Mute(int p0, boolean p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_MuteEx(int p0, boolean p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_NATKeepAlive(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_NeedRatingRequest() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_NewUser(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_NoUnregister() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_NumExists() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_PeerIsMizu(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_PlaySound(int p0, String p1, int p2, boolean p3, boolean p4, boolean p5, int p6, String p7, boolean p8) { throw new UnsupportedOperationException("not written yet"); }
  public String API_Poll() { throw new UnsupportedOperationException("not written yet"); }
  public String API_PollSync() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_PushContactlist(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_RTPHeaderExtension(int p0, int p1, String p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_RTPHeaderExtension(int p0, int p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public String API_RTPStat(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_ReStart() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_RecFiles_Clear() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_RecFiles_Del() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_RecFiles_Upload() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_RecFiles_UploadEx(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Record(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Register() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Register(String p0, String p1, String p2, String p3, String p4) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Register(String p0, String p1, String p2, String p3, String p4, boolean p5) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_RegisterEx(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_RegisterNoParam() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Registered() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Reject(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_RejectEx(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public void API_RequestStatus() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SaveFile(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SaveFileRaw(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SaveFileRemote(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_ScreenShare(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_ScreenShareAccept(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_ScreenShareReject(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SendChat(int p0, String p1, String p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SendChat(int p0, String p1, String p2, String p3) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SendChat(int p0, String p1, String p2, String p3, int p4) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SendChatIsComposing(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SendSIP(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SendSIPMessage(int p0, String p1, String p2, String p3) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SendSMS(int p0, String p1, String p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SendSMS(int p0, String p1, String p2, String p3, int p4) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SendSMS(int p0, String p1, String p2, int p3) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SendUSSD(int p0, String p1, String p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SendVideoRTP(int p0, byte[] p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_ServerInit(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_ServerIsMizu() { throw new UnsupportedOperationException("not written yet"); }
  public void API_SetAChange() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetAudioDevice(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetAudioDevice(int p0, String p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public void API_SetBChange() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetBlacklist(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetContact(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetContactName(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetContactPhone(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetContactSIP(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetContactSpeedDial(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetContactStatus(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetContacts(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetCredentials() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetCredentials(String p0, String p1, String p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetCredentials(String p0, String p1, String p2, String p3, String p4) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetCredentialsMD5(String p0, String p1, String p2, String p3) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetDIDChange(String p0, String p1, String p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetLine(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetLineEx(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetLineParameter(int p0, String p1, String p2, int p3) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetParameter(String p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetParameter(String p0, boolean p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetParameter(String p0, int p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetParameter(String p0, long p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetParameters(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetPresenceStatus(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetSDPField(int p0, String p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetSIPHeader(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetSSID(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetSSLContext(javax.net.ssl.SSLContext p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetSpeakerMode(boolean p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetUUI(int p0, String p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetVideoDevice(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetVolume(int p0, int p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetVolume(int p0, int p1, int p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetVolumeIn(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SetVolumeOut(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public int API_ShouldReset() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_ShouldResetBeforeCall() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_ShowLog() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SoftphoneScreenshare(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_SoftphoneVideoCall(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public int API_Start() { throw new UnsupportedOperationException("not written yet"); }
  public int API_Start2() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_StartRing(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_StartStack() { throw new UnsupportedOperationException("not written yet"); }
  public void API_Stop(boolean p0) { throw new UnsupportedOperationException("not written yet"); }
  public void API_Stop(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_StopRing(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_StopVideo(int p0, int p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_StreamSoundBuff(int p0, int p1, byte[] p2, int p3) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_StreamSoundStream(int p0, int p1, java.io.InputStream p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Test() { throw new UnsupportedOperationException("not written yet"); }
  public String API_TestEcho(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String API_TestEncoded() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_TestEx() { throw new UnsupportedOperationException("not written yet"); }
  public void API_TestPrint() { throw new UnsupportedOperationException("not written yet"); }
  public String API_TestService() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Transfer(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_TransferDialog() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Unregister(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_Unsubscribe() { throw new UnsupportedOperationException("not written yet"); }
  public String API_VAD() { throw new UnsupportedOperationException("not written yet"); }
  public String API_VAD(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_VideoAccept(int p0, int p1, boolean p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_VideoDisplayAccept() { throw new UnsupportedOperationException("not written yet"); }
  public String API_VideoGetCodec() { throw new UnsupportedOperationException("not written yet"); }
  public String API_VideoGetCointainer() { throw new UnsupportedOperationException("not written yet"); }
  public int API_VideoGetPayload() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_VoiceRecord(int p0, int p1, String p2) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_VoiceRecord(int p0, int p1, String p2, int p3) { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_WaitFor() { throw new UnsupportedOperationException("not written yet"); }
  public boolean API_WaitFor(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public int CallIDToLine(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String LineToCallID(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public void SaveAllSettings() { throw new UnsupportedOperationException("not written yet"); }
  public void DoStop(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public void PutToDebugLog(int p0, String p1) { throw new UnsupportedOperationException("not written yet"); }
  public void QuariviaTick() { throw new UnsupportedOperationException("not written yet"); }
  public void TranslateGUI() { throw new UnsupportedOperationException("not written yet"); }
  public void LoadSettings() { throw new UnsupportedOperationException("not written yet"); }
  public void LoadVolumeSettings(boolean p0) { throw new UnsupportedOperationException("not written yet"); }
  public void LogEnvironment() { throw new UnsupportedOperationException("not written yet"); }
  public void InitJSObj() { throw new UnsupportedOperationException("not written yet"); }
  public void SetCodec(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public void SetPrefCodec(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public void SetVCodec(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public void SetPrefVCodec(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public int ProcessCfgvideo(int p0) { throw new UnsupportedOperationException("not written yet"); }
  public void SetStatusText(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public void parseDOCParams(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public void PlayRingToneInner(boolean p0, int p1, boolean p2) { throw new UnsupportedOperationException("not written yet"); }
  public int getParameter(String p0, int p1) { throw new UnsupportedOperationException("not written yet"); }
  public String GetFieldServer() { throw new UnsupportedOperationException("not written yet"); }
  public void SetFieldServer(String p0, boolean p1) { throw new UnsupportedOperationException("not written yet"); }
  public String GetFieldUsername() { throw new UnsupportedOperationException("not written yet"); }
  public void SetFieldUsername(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String GetFieldAuthusername() { throw new UnsupportedOperationException("not written yet"); }
  public void SetFieldAuthusername(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String GetFieldPwd() { throw new UnsupportedOperationException("not written yet"); }
  public void SetFieldPwd(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public String GetFieldCallto() { throw new UnsupportedOperationException("not written yet"); }
  public void SetFieldCallto(String p0, boolean p1) { throw new UnsupportedOperationException("not written yet"); }
  public String GetFieldDisplayname() { throw new UnsupportedOperationException("not written yet"); }
  public void SetFieldDisplayname(String p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jbInit() throws Exception { throw new UnsupportedOperationException("not written yet"); }
  public void button2_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void button3_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void button5_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton1_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton2_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton3_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton4_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton5_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton6_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton7_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton8_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton9_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton11_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton12_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton14_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton15_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton17_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton18_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton21_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton24_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton29_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jButton31_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jComboBox1_actionPerformed(java.awt.event.ActionEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jSlider1_stateChanged(javax.swing.event.ChangeEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jSlider2_stateChanged(javax.swing.event.ChangeEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jSlider3_stateChanged(javax.swing.event.ChangeEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jSlider1_caretPositionChanged(java.awt.event.InputMethodEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void jSlider2_caretPositionChanged(java.awt.event.InputMethodEvent p0) { throw new UnsupportedOperationException("not written yet"); }
  public void label7_mouseClicked(java.awt.event.MouseEvent p0) { throw new UnsupportedOperationException("not written yet"); }
}
