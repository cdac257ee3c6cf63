package quarivia;
import javax.swing.*; import java.awt.Color; import java.util.Locale; import java.util.TreeMap;
import java.awt.BorderLayout;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;
public class QuariVia extends javax.swing.JApplet {
  public QuariVia(){}

  /** Standalone start: each argument is one name=value setting. The GUI is built and started on the event thread. */
  public static void main(String[] args) throws Exception {
    StringBuilder cmd = new StringBuilder();
    // Worked: arguments a=1 and b=2 give "\r\na=1\r\nb=2\r\n".
    for (int i = 0; i < args.length; i++)
      cmd.append("\r\n").append(args[i]);
    // ConfigLoader looks for "\r\nname=" and "\r\nname=value\r\n", and treats any text as a command line
    if (cmd.length() > 0)
      cmd.append("\r\n");
    commandline = cmd.toString();
    // invokeAndWait returns only after the window is built and started. An exception there comes
    // back to main.
    SwingUtilities.invokeAndWait(QuariVia::startStandalone);
  }

  private static void startStandalone() {
    QuariVia applet = new QuariVia();
    // Set before init, so getParameter reads system properties rather than applet parameters.
    applet.isStandalone = true;
    appletx = applet;
    mainframe = new JFrame("QuariVia");
    // The window listener runs before EXIT_ON_CLOSE ends the program, so MainframeCloser stops the
    // engine first.
    mainframe.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    mainframe.addWindowListener(new MainframeCloser(new MainframeCloseTarget(applet)));
    mainframe.getContentPane().add(applet, BorderLayout.CENTER);
    Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(applet));
    // init runs before start, as an applet host would call them. start does nothing once DoStop
    // has run.
    applet.init();
    applet.start();
    mainframe.pack();
    mainframe.setLocationRelativeTo(null);
    mainframe.setVisible(true);
  }

  /** One engine per phone; ConfigLoader builds the GUI (jbInit) while it applies the settings. */
  @Override
  public void init() {
    // A second init keeps the existing engine and only applies the settings again.
    if (common == null) {
      common = new NetUtil();
      common.attach(this);
    }
    new ConfigLoader(this, common).onInit();
  }

  @Override
  public void start() {
    // Once DoStop has run, start does nothing and the phone stays stopped.
    if (stopdone)
      return;
    afterstartdone = true;
    // the local control API, the way WpApi restarts itself
    if (wpapi == null) {
      new WpApi(common);
      // wpapi was null a line earlier, so this relies on the WpApi constructor having set it.
      wpapi.startThreads();
    }
    // the SIP stack starts with the program when it registers (the register setting, or credentials given) or startsipstack says so
    if (auto_register > 0 || common.startSipStack > 0) {
      API_StartStack();
      if (auto_register > 0)
        mainthread.register(false);
    }
    // auto-call: at once when no registration is asked for, else once registered (SipStack)
    if (auto_call && hascalltosetting && auto_register <= 0 && API_StartStack())
      API_Call(-1, GetFieldCallto());
    PutToDebugLog(5, "EVENT,started");
  }

  @Override
  public void stop() {
    DoStop(2);
  }

  @Override
  public void destroy() {
    DoStop(3);
  }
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
  static String commandline = "";
  static JFrame mainframe;
  static QuariVia appletx;
  /**
   * 8 and above means stopped (see DoStop). API_Test counts values 2 to 7 as running.
   */
  int modulestatus;
  SipStack mainthread;
  Session common;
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
  /**
   * Nonzero means the next tick calls SaveAllSettings, which sets this back to 0.
   */
  long asynccfgsave;
  String cfgproxyaddress = "";
  String usr_proxydomainandport = "";
  String origproxyaddress = "";
  String serverdomainandport = "";
  String serveraddr = "";
  String proxyaddr = "";
  int serverport;
  int proxyport;
  /**
   * Volatile because the tick and the thread waiting for proxy credentials both use it. Values: 1
   * ask, 2 dialog open, 3 given, 4 canceled.
   */
  volatile int asyncneedproxyauthui;
  String usr_username = "";
  String oldstatustext = "";
  Color deftextcolor;
  LogWindow logframe;
  ActiveCall asyncrec_call;
  String color_background = "";
  String color_buton_background = "";
  String color_buton_foreground = "";
  String color_edit_background = "";
  String color_edit_foreground = "";
  String color_label_background = "";
  String color_label_foreground = "";
  String color_other_foreground = "";
  XYLayout xYLayout1 = new XYLayout();
  /**
   * Set only by DoStop. After that, start and API_StartStack do nothing.
   */
  boolean stopdone;
  /** API_NoUnregister: the registration stays when the phone stops */
  boolean nounregister;
  /** why the last call ended */
  String lastdiscreason = "";
  public boolean API_Accept(int line) { return API_Accept(line, -1); }
  public boolean API_Accept(int line, int calltype) {
    // any line (-1), or the given one when a call rings there
    ActiveCall c = RingingOn(line) != null ? RingingOn(line) : RingingOn(-1);
    if (c == null)
      return false;
    // c is non-null only when a SIP stack exists, so mainthread can be locked here. Call state
    // changes under this lock throughout the class.
    synchronized (mainthread) {
      return c.accept();
    }
  }
  public boolean API_AcceptStrict(int line) {
    // only the call that still rings on that line (-1: the ringing call)
    ActiveCall c = RingingOn(line);
    if (c == null)
      return false;
    synchronized (mainthread) {
      return c.accept();
    }
  }
  /** the active call on the line (-1: the selected line's, else the first); null without a SIP stack */
  ActiveCall CallOnLine(int line) {
    return mainthread == null ? null : mainthread.callOnLine(line);
  }
  /** the call that rings on the line; line -1 (or 0): the one that rings and is not ignored */
  ActiveCall RingingOn(int line) {
    if (mainthread == null)
      return null;
    if (line < 1)
      return mainthread.getIncomingCall();
    ActiveCall c = mainthread.callOnLine(line);
    // A call that has moved on from INCOMING no longer counts as ringing.
    return c != null && c.state == ActiveCall.INCOMING ? c : null;
  }
  /** a contact from "name,phone,sip,speeddial,status"; one of the same name is replaced */
  public boolean API_AddContact(String params) {
    String[] r = contactRecord(params);
    // A record without a name is refused.
    if (r[0].length() < 1)
      return false;
    java.util.List<String[]> l = contacts();
    // Names compare without regard to case, so "Bob" replaces "bob".
    l.removeIf(c -> c[0].equalsIgnoreCase(r[0]));
    l.add(r);
    saveContacts(l);
    return true;
  }
  /** the contacts, one a line: name,phone,sip,speeddial,status (kept in the "contacts" setting) */
  java.util.List<String[]> contacts() {
    java.util.List<String[]> l = new java.util.ArrayList<>();
    // Both "\r\n" and "\n" separate records. Blank lines are skipped.
    for (String line : common.getSetting("contacts", "").split("\r?\n"))
      if (line.trim().length() > 0)
        l.add(contactRecord(line));
    return l;
  }
  static String[] contactRecord(String line) {
    // Splitting with -1 keeps empty trailing fields, missing fields become "", and fields past the
    // fifth are dropped. Worked: "Ann,,x" gives {"Ann", "", "x", "", ""}.
    String[] f = line.trim().split(",", -1);
    String[] r = new String[5];
    for (int i = 0; i < r.length; i++)
      r[i] = i < f.length ? f[i].trim() : "";
    return r;
  }
  void saveContacts(java.util.List<String[]> l) {
    // Records are joined with "\r\n" and no trailing break. A comma inside a field is not escaped,
    // so it splits that field when read back.
    StringBuilder b = new StringBuilder();
    for (String[] r : l)
      b.append(b.length() > 0 ? "\r\n" : "").append(String.join(",", r));
    common.saveSetting("contacts", b.toString());
  }
  /**
   * Returns the first record whose name matches, ignoring case and the name's surrounding spaces,
   * or null when none does.
   */
  String[] findContact(String name) {
    for (String[] r : contacts())
      if (r[0].equalsIgnoreCase(name.trim()))
        return r;
    return null;
  }
  String contactField(String name, int field) {
    String[] r = findContact(name);
    return r == null ? "" : r[field];
  }
  boolean setContactField(String name, int field, String value) {
    java.util.List<String[]> l = contacts();
    for (String[] r : l)
      if (r[0].equalsIgnoreCase(name.trim())) {
        // Commas become spaces so the stored line keeps exactly five fields.
        r[field] = value.replace(",", " ").trim();
        saveContacts(l);
        return true;
      }
    return false;
  }
  /** whether a caller is a contact (its name, phone or SIP user); rejectcallsfromunknown refuses the others */
  boolean isContact(String user) {
    for (String[] r : contacts())
      if (user.equalsIgnoreCase(r[0]) || user.equalsIgnoreCase(r[1]) || user.equalsIgnoreCase(SipStack.userOf(r[2])))
        return true;
    return false;
  }
  /** the user whose presence a contact name stands for: its SIP address, else its phone, else the name itself */
  String presenceUser(String name) {
    String[] r = findContact(name);
    return r == null ? SipStack.userOf(name.trim()) : r[2].length() > 0 ? SipStack.userOf(r[2]) : r[1].length() > 0 ? r[1] : r[0];
  }
  public boolean API_AddLog(String text) { return API_AddLog(3, text); }
  public boolean API_AddLog(int level, String text) { PutToDebugLog(level, text); return true; }
  public boolean API_AddToBlacklist(String number) {
    if (number.trim().length() < 1)
      return false;
    // Appended after a comma. A number already on the list is added a second time.
    return API_SetBlacklist(common.blacklist.trim().length() > 0 ? common.blacklist.trim() + "," + number.trim() : number.trim());
  }
  public boolean API_AddVideo(int line, int calltype, int direction) {
    // (line, calltype 1 camera / 2 screen, direction 1 send / 2 both / 3 receive): a re-INVITE adds the video line
    ActiveCall c = mainthread == null || !Session.isVideoEnabled() ? null : mainthread.callOnLine(line);
    if (c == null)
      return false;
    synchronized (mainthread) {
      return c.addVideo(calltype == 2, direction);
    }
  }
  /** Opens the audio device dialog (the Settings button does too). */
  public boolean API_AudioDevice() {
    // Without a display no dialog can be shown.
    if (common == null || java.awt.GraphicsEnvironment.isHeadless())
      return false;
    // The dialog is built on the event thread, whatever thread the API call came on.
    SwingUtilities.invokeLater(() -> new ConfigDialog(this).setVisible(true));
    return true;
  }
  public boolean API_Call(int line, String peer) { return API_Call(line, peer, -1); }
  public boolean API_Call(int line, String peer, int calltype) {
    if (mainthread == null || peer == null || peer.trim().length() < 1)
      return false;
    // ChangeDID may swap the number (see API_SetDIDChange). calltype is not used here.
    return mainthread.call(line, ChangeDID(peer.trim()));
  }
  public boolean API_CallEx(int line, String peer, int calltype) { return API_Call(line, peer, calltype); }
  public boolean API_CanShowLicKeyUserInput() { return API_HasLicenseLimit() && !java.awt.GraphicsEnvironment.isHeadless(); }
  public boolean API_CapabilityRequest(String address, String username) {
    // an OPTIONS request to sip:[username@]server (the SIP domain when no server is given); true when it was answered
    SipStack m = mainthread;
    if (m == null || m.udp == null)
      return false;
    String server = address == null || address.trim().length() < 1 ? m.domain : address.trim();
    // Worked: with serverport 5060, "host:5080" for the registrar's host goes direct to port 5080,
    // while a plain "host" follows the configured route.
    boolean direct = !Session.hostPart(server).equalsIgnoreCase(Session.hostPart(m.domain)) || SipStack.portOf(server, serverport) != serverport;
    String uri = "sip:" + (username != null && username.trim().length() > 0 ? username.trim() + "@" : "") + server;
    // A negative rtt means the request was not answered.
    long rtt = m.ping(direct ? Session.hostPart(server) : m.routeHost, direct ? SipStack.portOf(server, 5060) : m.routePort, uri, 4000);
    PutToDebugLog(4, "EVENT,capability request to " + uri + (rtt >= 0 ? " answered in " + rtt + " ms" : " not answered"));
    return rtt >= 0;
  }
  /** the chat window, made when it is first opened */
  ChatFrame chatframe;
  /** Opens the chat window (the Chat button, an incoming message) with peer as the target. */
  public boolean API_Chat(String peer) {
    Runnable open = () -> {
      // the window shows what is sent under the account's user name
      usr_username = GetFieldUsername().trim();
      if (chatframe == null) {
        chatframe = new ChatFrame(common, this);
        chatframe.setTitle("Chat");
        chatframe.pack();
        chatframe.setLocationRelativeTo(this);
      }
      // An empty peer keeps whichever target was chosen before.
      if (peer.trim().length() > 0)
        chatframe.jComboBoxTo.setSelectedItem(peer.trim());
      chatframe.setVisible(true);
    };
    // Runs at once on the event thread, otherwise it is posted there. The window is only touched
    // on that thread.
    if (SwingUtilities.isEventDispatchThread())
      open.run();
    else
      SwingUtilities.invokeLater(open);
    return true;
  }
  public boolean API_CheckBLF(String userlist) {
    // The list is kept even without a SIP stack, so API_DisableBLF can still end it later.
    common.blfUserList = userlist.trim();
    return mainthread != null && mainthread.subscribe("dialog", userlist, mainthread.presenceExpires());
  }
  public void API_CheckConnection() {
    if (common != null)
      common.runInetCheck(true, false);
  }
  public boolean API_CheckPresence(String userlist) {
    common.presenceUserList = userlist.trim();
    return mainthread != null && mainthread.subscribe("presence", userlist, mainthread.presenceExpires());
  }
  /** Dials the voicemail number (voicemailnum), else subscribes to the own message summary; off while voicemail is (below licence tier 30 it always is). */
  public boolean API_CheckVoicemail(int line) {
    if (common.voicemail < 1 || mainthread == null)
      return false;
    if (Session.voicemailNumber.trim().length() > 0)
      return API_Call(line, Session.voicemailNumber.trim());
    // 3600 is the subscription's expiry. 0 would end it instead (see API_Unsubscribe).
    return mainthread.subscribe("message-summary", GetFieldUsername().trim(), 3600);
  }
  public boolean API_ClearCredentials() {
    if (API_IsRegistered())
      API_Unregister(2000); // with the credentials that registered, before they go
    SetFieldUsername("");
    SetFieldAuthusername("");
    SetFieldPwd("");
    common.md5 = "";
    // Each key is cleared in the running values and in the stored settings alike.
    String[] keys = { "username", "sipusername", "authusername", "password", "md5" };
    for (int i = 0; i < keys.length; i++) {
      common.setValue(keys[i], "");
      common.saveSetting(keys[i], "");
    }
    return true;
  }
  public boolean API_Conf(String peer) { return API_ConfEx(-1, peer, true, -1); }
  public boolean API_ConfEx(int line, String peer, boolean add, int confline) {
    // joins the call on the line (-1: the selected one) and, with a peer, a new call to it; add false takes the line out
    if (mainthread == null)
      return false;
    synchronized (mainthread) {
      ActiveCall c = mainthread.callOnLine(line);
      if (!add) {
        if (c == null)
          return false;
        c.conference = false;
        return true;
      }
      if (c != null && c.isConnected()) {
        c.conference = true;
        // A call held here is resumed when it joins the conference.
        if (c.localHold)
          c.hold(false);
      }
      if (peer == null || peer.trim().length() < 1)
        return c != null;
      // confline is the line for the new call. The new call is marked as part of the conference
      // only after it has been placed.
      ActiveCall n = mainthread.newCall(confline, false);
      if (n == null || !n.call(peer.trim()))
        return false;
      n.conference = true;
      return true;
    }
  }
  public boolean API_CredentialsChanged(String param, String value) {
    API_SetParameter(param, value);
    // Only a registered phone registers again. Otherwise the change waits for the next
    // registration.
    if (API_IsRegistered())
      mainthread.register(false);
    return true;
  }
  public boolean API_DelContact(String name) {
    java.util.List<String[]> l = contacts();
    boolean found = l.removeIf(c -> c[0].equalsIgnoreCase(name.trim()));
    // The list is saved even when nothing was removed.
    saveContacts(l);
    return found;
  }
  public boolean API_DelSettings(int level) { common.resetSettings(true, level > 1, level); return true; }
  /** ends the BLF subscriptions of the users listed (all of them when none is) */
  public boolean API_DisableBLF(String userlist) {
    String list = userlist.trim().length() > 0 ? userlist : common.blfUserList;
    // Expiry 0 ends the subscriptions.
    return mainthread != null && mainthread.subscribe("dialog", list, 0);
  }
  public boolean API_Dtmf(int line, String dtmf) {
    ActiveCall c = CallOnLine(line);
    return c != null && dtmf != null && c.dtmf(dtmf);
  }
  /** ED-137 push-to-talk: the PTT type (ptt) and PTT id (pttid, -1 keeps 1) go in the RTP header extension of ED-137 (profile 0x0167) */
  public boolean API_ED137PTT(int line, int ptt, int pttid) {
    common.ed137 = 1;
    common.rtpExtraHeaderProfile = 0x0167;
    // The PTT type (3 bits) goes to bits 13 to 15 and the PTT id (6 bits) to bits 7 to 12. Worked:
    // ptt 1 with pttid -1 gives 8192 + 128 = 8320, so the text is "1,8320".
    common.rtpExtraHeader = common.parseRtpExtraHeader("1," + (((ptt & 7) << 13) | ((pttid < 0 ? 1 : pttid & 0x3f) << 7)));
    return common.rtpExtraHeader.length() > 0;
  }
  /** The key goes to the licence server (Session.checkLicense); true only for a key found valid, which no answer makes here. */
  public boolean API_EnterLicKey(String p0) {
    if (p0.trim().length() < 1)
      return false;
    common.checkLicense(p0.trim());
    // 2 is the only result that counts as valid (see API_HasLicenseLimit).
    return common.licenseCheckResult == 2;
  }
  public void API_Exit() {
    // 0 means not fast, so the stack removes the registration first. DoStop then stops everything
    // else.
    API_Stop(0);
    DoStop(4);
    if (isStandalone) {
      // the answer to the API call goes out before the program ends
      Thread t = new Thread(() -> { Session.sleep(300); System.exit(0); }, "exit");
      t.start();
    }
  }
  public void API_ExitEx() { API_Exit(); }
  public boolean API_Forward(int line, String peer) {
    // Only a call that is still ringing can be forwarded.
    ActiveCall c = RingingOn(line);
    if (c == null || peer == null || peer.trim().length() < 1)
      return false;
    synchronized (mainthread) {
      return c.forward(peer.trim());
    }
  }
  public int API_GetAccountRegState(String domain, String proxy, String username, String sipusername, boolean pushnotify, boolean strict) {
    // the one account this phone registers: its server and user; -1 for any other
    boolean mine = (domain.length() < 1 || Session.hostPart(domain).equalsIgnoreCase(Session.hostPart(GetFieldServer())))
        && (username.length() < 1 || username.equals(GetFieldUsername().trim()));
    // An empty domain or username counts as a match. Domains compare by host only, so their ports
    // are ignored.
    return !mine ? -1 : mainthread == null ? SipStack.REG_NONE : mainthread.regState;
  }
  public String API_GetAccountRegStateString(String domain, String proxy, String username, String sipusername, boolean pushnotify, boolean strict) {
    int st = API_GetAccountRegState(domain, proxy, username, sipusername, pushnotify, strict);
    return st < 0 ? "Unknown account" : st == SipStack.REG_REGISTERED ? "Registered" : st == SipStack.REG_REGISTERING ? "Registering"
        : st == SipStack.REG_FAILED ? "Registration failed: " + mainthread.regFailReason : "Not registered";
  }
  public String API_GetAddress() { return mainthread == null ? "" : mainthread.localIp + ":" + mainthread.localPort; }
  public String API_GetAltWorkdir() { return common.altDir; }
  /** dev 0 the microphone, 1 the speaker, 2 the ring device: the device chosen ("" the system's default) */
  public String API_GetAudioDevice(int dev) {
    return dev == 0 ? common.audioDeviceIn : dev == 1 ? common.audioDeviceOut : dev == 2 ? common.audioDeviceRing : "";
  }
  /** The names of the devices that capture (dev 0) or play (any other dev), one a line. */
  public String API_GetAudioDeviceList(int dev) {
    return String.join("\r\n", common.listMixers(dev == 0));
  }
  public String API_GetBindir() { return common.baseDir; }
  public String API_GetBlacklist() { return common.blacklist; }
  public int API_GetBuildNumber() { return Session.buildNumber; }
  public String API_GetCallerID() { return API_GetCallerID(-1); }
  public String API_GetCallerID(int line) { return API_GetCallerID(line, 0); }
  public String API_GetCallerID(int line, int display) {
    // 1: the display name, else the number
    ActiveCall c = CallOnLine(line);
    return c == null ? "" : display == 1 ? c.peerDisplay : c.peer;
  }
  public String API_GetConfigHash() {
    // Each later putAll wins: overrides beat config settings, which beat stored values. The
    // TreeMap sorts the keys, so equal settings always give the same hash.
    TreeMap<String, String> all = new TreeMap<>(common.storedValues);
    all.putAll(common.configSettings);
    all.putAll(common.overrides);
    return Session.md5Hex(all.toString());
  }
  public String API_GetContact(String name) {
    String[] r = findContact(name);
    return r == null ? "" : String.join(",", r);
  }
  public String API_GetContactName(String name) { return contactField(name, 0); }
  public String API_GetContactPhone(String name) { return contactField(name, 1); }
  /** the presence of a contact (or user) as its basic state, open or closed; "" while none is known */
  public String API_GetContactPresence(String name) {
    String[] p = mainthread == null ? null : mainthread.presenceOf.get(presenceUser(name));
    return p == null ? "" : p[0];
  }
  /** the presence of a contact (or user) as its text (the note, else Online/Offline) */
  public String API_GetContactPresenceStr(String name) {
    String[] p = mainthread == null ? null : mainthread.presenceOf.get(presenceUser(name));
    return p == null ? "" : p[1];
  }
  public String API_GetContactSIP(String name) { return contactField(name, 2); }
  public String API_GetContactSpeedDial(String name) { return contactField(name, 3); }
  public String API_GetContacts() { return common.getSetting("contacts", ""); }
  public int API_GetCurrentConnectedCallCount() { return mainthread == null ? 0 : mainthread.getConnectedCallCount(); }
  public String API_GetDeviceID() {
    // Made on the first request and saved as rdeviceid.
    if (common.rDeviceId.length() < 1) {
      common.rDeviceId = java.util.UUID.randomUUID().toString();
      common.saveSetting("rdeviceid", common.rDeviceId);
    }
    return common.rDeviceId;
  }
  public String API_GetDiscReasonText(String line) { return lastdiscreason; }
  public boolean API_GetExeVersion() {
    PutToDebugLog(3, "EVENT,version " + API_GetVersion() + ", java " + System.getProperty("java.version"));
    return true;
  }
  public String API_GetGlobalStatus() { return text(label5.getText()); }
  public String API_GetIncomingDisplay(int line) {
    ActiveCall c = RingingOn(line);
    // Shows the display name when the caller sent one, otherwise the number.
    return c == null ? "" : c.peerDisplay.length() > 0 ? c.peerDisplay : c.peer;
  }
  public int API_GetIncomingVideoEndpoint(int line) {
    // the call whose video offer (incoming call or re-INVITE) waits on the line; -1 none
    ActiveCall c = videoOfferOn(line);
    return c == null ? -1 : c.endpointId;
  }
  ActiveCall videoOfferOn(int line) {
    if (mainthread == null)
      return null;
    synchronized (mainthread) {
      // A call counts when it has a video offer waiting, or when it is still ringing and its SDP
      // would take video. Line -1 means any line.
      for (ActiveCall c : mainthread.calls)
        if (c.isActive() && (line < 0 || c.line == line)
            && (c.videoOffer.length() > 0 || c.state == ActiveCall.INCOMING && c.takeVideo(c.remoteSdp)))
          return c;
    }
    return null;
  }
  public String API_GetLastCallDetails() { return mainthread == null ? "" : mainthread.lastCallDetails; }
  public String API_GetLastRecFileName() { return common.lastRecordFile == null ? "" : common.lastRecordFile; }
  public String API_GetLastRecInvite() { return mainthread == null ? "" : SipStack.unwire(mainthread.lastRecInvite); }
  /** the last SIP message received from that user (any, when user is empty) */
  public String API_GetLastRecSIPMessage(String user) {
    if (mainthread == null)
      return "";
    return SipStack.unwire(user.trim().length() < 1 ? mainthread.lastRec : mainthread.lastRecOf.getOrDefault(SipStack.userOf(user.trim()), ""));
  }
  public String API_GetLastSentInvite() { return mainthread == null ? "" : SipStack.unwire(mainthread.lastSentInvite); }
  public int API_GetLine() { return mainthread == null ? -1 : mainthread.selectedLine; }
  public String API_GetLineDetails(int line) {
    ActiveCall c = CallOnLine(line);
    return c == null ? "" : c.details() + ",state=" + API_GetLineStatusText(c.line);
  }
  public String API_GetLineParameter(int line, String param) {
    java.util.Map<String, String> m = lineparams.get(line);
    // Names are stored in lower case, so lookups ignore case.
    return m == null || param == null ? "" : m.getOrDefault(param.toLowerCase(Locale.ROOT), "");
  }
  /** parameters kept per line (API_SetLineParameter); permanent ones are saved with the settings */
  final java.util.Map<Integer, java.util.Map<String, String>> lineparams = new java.util.concurrent.ConcurrentHashMap<>();
  public int API_GetLineStatus(int line) {
    // the call state of the line: 0 free, 1..4 setting up or ringing, 7..14 in call, 15 and up ending
    ActiveCall c = CallOnLine(line);
    return c == null ? 0 : c.state;
  }
  public String API_GetLineStatusText(int line) {
    ActiveCall c = CallOnLine(line);
    if (c == null)
      return "Free";
    switch (c.state) {
      case ActiveCall.CALLING: case ActiveCall.PROCEEDING: return "Calling";
      case ActiveCall.RINGING: return "Ringing";
      case ActiveCall.INCOMING: return c.ignored ? "Ignored" : "Incoming";
      case ActiveCall.EARLY_MEDIA: return "Early media";
      // The order matters here: a call that is finishing reports "Finishing" even while it is on
      // hold.
      default: return c.state >= ActiveCall.DISCONNECTING ? "Finishing" : c.localHold ? "Hold" : c.remoteHold ? "Held" : "Speaking";
    }
  }
  public String API_GetMAC() {
    try {
      // Uses the interface that holds the local IP. The result is "" when there is no such
      // interface, no address, or any error.
      java.net.NetworkInterface ni = java.net.NetworkInterface.getByInetAddress(java.net.InetAddress.getByName(common.getLocalIp()));
      byte[] mac = ni == null ? null : ni.getHardwareAddress();
      StringBuilder b = new StringBuilder();
      // Worked: bytes 0x0A and 0x1B give "0A:1B".
      for (int i = 0; mac != null && i < mac.length; i++)
        b.append(i > 0 ? ":" : "").append(String.format("%02X", mac[i] & 0xff));
      return b.toString();
    } catch (Exception e) {
      return "";
    }
  }
  public String API_GetMySIPURI(boolean all) {
    String user = GetFieldUsername().trim();
    // With all false, only the user name is returned.
    return all ? "sip:" + user + "@" + GetFieldServer().trim() : user;
  }
  public String API_GetParameter(String param) { return common.getSetting(param, ""); }
  public String API_GetPresenceStatus() { return common.lastPresence; }
  public String API_GetProfileStatusText(String username) { return common.profileStatusText; }
  public String API_GetRegFailReason(boolean extended) {
    String r = mainthread == null ? "" : mainthread.regFailReason;
    return extended && r.length() > 0 ? r + " (" + mainthread.domain + ")" : r;
  }
  /** a field of the SDP that the peer of the call on the line sent: "m" gives the text after "m=", "a=rtpmap" the text after it */
  public String API_GetSDPField(int line, String field) {
    String f = field.trim();
    if (mainthread == null || f.length() < 1)
      return "";
    for (String l : SipStack.body(callMessage(line)).split("\r\n")) {
      // A field name without '=' returns the text after "name=". Worked: "m" on "m=audio 4000
      // RTP/AVP 0" gives "audio 4000 RTP/AVP 0". The first matching line wins.
      if (f.indexOf('=') < 0 && l.startsWith(f + "="))
        return l.substring(f.length() + 1);
      // A field name containing '=' returns the text after it, minus one leading ':' or '='.
      // Worked: "a=rtpmap" on "a=rtpmap:0 PCMU/8000" gives "0 PCMU/8000".
      if (f.indexOf('=') > 0 && l.startsWith(f))
        return l.substring(f.length()).replaceFirst("^[:=]", "");
    }
    return "";
  }
  /** a header of what the peer of the call on the line sent (see callMessage) */
  public String API_GetSIPHeader(int line, String hdr) { return mainthread == null ? "" : SipStack.unwire(SipStack.header(callMessage(line), hdr.trim())); }
  /** what the peer of the call on the line sent: its INVITE, or the answer to ours (with no call: the last of either) */
  String callMessage(int line) {
    ActiveCall c = mainthread.callOnLine(line);
    if (c == null)
      return mainthread.peerMsg;
    // An incoming call gives its own INVITE. An outgoing call gives the last peer message only
    // while that message carries this call's Call-ID.
    return c.incoming || !SipStack.header(mainthread.peerMsg, "Call-ID").equals(c.callId) ? c.invite : mainthread.peerMsg;
  }
  /** a header of the last SIP message received, whatever it was */
  public String API_GetSIPHeaderInternal(int line, String hdr) { return mainthread == null ? "" : SipStack.unwire(SipStack.header(mainthread.lastRec, hdr.trim())); }
  /** dir 0: the last message received, else the last sent; type 1: the last INVITE */
  public String API_GetSIPMessage(int line, int dir, int type) {
    if (mainthread == null)
      return "";
    return SipStack.unwire(dir == 0 ? (type == 1 ? mainthread.lastRecInvite : mainthread.lastRec) : (type == 1 ? mainthread.lastSentInvite : mainthread.lastSent));
  }
  public String API_GetStatus(int line) { return API_GetStatus(line, 0); }
  public String API_GetStatus(int line, int strict) { return text(label5.getText()); }
  public int API_GetStatusId(int options) { return mainthread == null ? SipStack.REG_NONE : mainthread.regState; }
  public String API_GetVersion() { return Session.intToString(Session.buildNumber); }
  public String API_GetVideoDevice() {
    // The name is stored URL-encoded. Worked: "USB+Cam" reads back as "USB Cam".
    String d = java.net.URLDecoder.decode(common.videoDevice, StandardCharsets.UTF_8);
    return d.length() > 0 ? d : common.videoDeviceName == null ? "" : common.videoDeviceName;
  }
  public String API_GetVideoDeviceList(int async, boolean strict) {
    // async (1): the list found so far, refreshed in the background; else ffmpeg is asked now. strict: only what ffmpeg found
    if (async > 0)
      new AsyncTask(common, AsyncTask.TASK_GETVIDEODEVICES);
    else
      common.getVideoDevices();
    String l = common.videoDeviceList.trim();
    // When ffmpeg found nothing, the webcam names are returned instead, unless strict is set.
    return l.length() > 0 || strict || common.webcamNames == null ? l : String.join("\r\n", common.webcamNames);
  }
  public int API_GetVideoEndpoint(int line) {
    // the call on the line while its video runs; -1 none
    ActiveCall c = CallOnLine(line);
    return c != null && c.video && !c.videoDeclined && common.videoEndpoint == c ? c.endpointId : -1;
  }
  public String API_GetVideoRTPAddrForPlayback() {
    // the local RTSP server on video_player_port, UDP and TCP, started at the first ask,
    // for the call whose video a player asks for: the one with video, else the current call
    ActiveCall c = common.videoEndpoint != null && common.videoEndpoint.isActive() ? common.videoEndpoint
        : CallOnLine(-1);
    // The lock ensures the server starts only once, even when two players ask at the same time.
    synchronized (rtsplock) {
      if (rtspmap == null) {
        // When video_player_port is not set, a random port between 15020 and 16000 is used.
        int port = common.videoPlayerPort > 0 ? common.videoPlayerPort : common.randomPort(15020, 16000);
        RtspServer rtsp = new RtspServer(common, common.videoEndpoint);
        PortMap map = new PortMap(common);
        // The UDP and TCP channels share the same port number.
        map.udpChannel = new LocalListener(rtsp, port);
        map.tcpChannel = new SimpleTcpServer(rtsp, port);
        map.peer = common.videoEndpoint;
        rtspmap = map;
        if (wpapi != null)
          wpapi.rtspServer = rtsp;
        PutToDebugLog(5, "EVENT,rtsp server on port " + port);
      }
      // Every request rebinds the server to the current call, so a later player gets the newer
      // call's video.
      rtspmap.peer = rtspmap.udpChannel.endpoint = rtspmap.tcpChannel.endpoint = c;
      return "rtsp://127.0.0.1:" + rtspmap.udpChannel.port + "/video";
    }
  }
  public int API_GetVolume(int line) { return API_GetVolume(1, line); }
  /** dev 0 the microphone, else the speaker: 0..100, 50 plays as it comes (the volume is the same on every line) */
  public int API_GetVolume(int dev, int line) { return common.getVolume(dev != 0, 50); }
  PortMap rtspmap;
  final Object rtsplock = new Object();
  public String API_GetWorkdir() { return common.userDir; }
  public String API_GuiStarted() {
    PutToDebugLog(5, "EVENT,host gui started");
    return API_GetStatus(-1);
  }
  public String API_HTTPGet(String url) { return common.httpApiRequest(url, ""); }
  public boolean API_HTTPKeepAlive() {
    // the page's session stays alive while it asks
    if (common == null)
      return false;
    common.touchCommand();
    return true;
  }
  /**
   * True when the first element of the answer starts with "2", that is a 2xx status.
   */
  public boolean API_HTTPPost(String url, String data) { return common.httpExchange(url, data)[0].startsWith("2"); }
  public String API_HTTPReq(String url, String data) { return common.httpApiRequest(url, data); }
  /** The answer comes as the notification ANSWER,RESULT:answer, REQUEST:url,EOFANSWER (AsyncTask.TASK_HTTPREQ). */
  public boolean API_HTTPReqAsync(String url, String data) {
    if (url.trim().length() < 1)
      return false;
    new AsyncTask(common, AsyncTask.TASK_HTTPREQ, url.trim(), data);
    return true;
  }
  /** The same to the service's address (http_addr) when url is only a path or query. */
  public boolean API_HTTPReqAsyncFavafone(String url, String data) {
    String base = common.httpAddr.trim();
    if (url.indexOf("://") < 0 && base.length() > 0)
      url = (base.indexOf("://") < 0 ? "http://" : "") + base + url.trim();
    return API_HTTPReqAsync(url, data);
  }
  public boolean API_Hangup() { return API_Hangup(-1, ""); }
  public boolean API_Hangup(int line) { return API_Hangup(line, ""); }
  public boolean API_Hangup(int line, String reasontext) {
    // -1: the current call, -2: all calls
    if (mainthread == null)
      return false;
    boolean done = false;
    synchronized (mainthread) {
      // The loop runs over a copy, so the call list can change during hangup without breaking it.
      for (ActiveCall c : new java.util.ArrayList<>(mainthread.calls))
        if (c.isActive() && (line < 0 || c.line == line)) {
          done |= c.hangup(reasontext);
          // A given line or -1 ends only the first matching active call. -2 goes on to all of
          // them.
          if (line != -2)
            break;
        }
    }
    return done;
  }
  /** No licence was found valid, or the licence has expired. */
  public boolean API_HasLicenseLimit() { return common.licenseCheckResult != 2 || API_LcExpired().length() > 0; }
  public int API_HiddenLine() {
    // a line with a call that is not the selected one, -1 if none
    if (mainthread == null)
      return -1;
    synchronized (mainthread) {
      for (ActiveCall c : mainthread.calls)
        if (c.isActive() && c.line != mainthread.selectedLine)
          return c.line;
    }
    return -1;
  }
  public boolean API_Hold(int line, boolean hold) {
    ActiveCall c = CallOnLine(line);
    if (c == null)
      return false;
    synchronized (mainthread) {
      return c.hold(hold);
    }
  }
  public boolean API_HoldChange(int line) {
    ActiveCall c = CallOnLine(line);
    // Toggles only the hold set here. A hold from the far end does not count.
    return c != null && API_Hold(c.line, !c.localHold);
  }
  public boolean API_Ignore(int line) {
    ActiveCall c = RingingOn(line);
    return c != null && c.ignore();
  }
  public boolean API_Info(int line, String msg) {
    ActiveCall c = CallOnLine(line);
    if (c == null || msg == null)
      return false;
    synchronized (mainthread) {
      return c.info(msg);
    }
  }
  /**
   * Transport 2 is TLS (see API_SetParameter).
   */
  public int API_IsEncrypted() { return common.transport == 2 ? 1 : 0; }
  public boolean API_IsInCall() { return mainthread != null && mainthread.hasCallInProgress(); }
  public boolean API_IsIncomingVideo() { return videoOfferOn(-1) != null; }
  public int API_IsMuted(int line) {
    // -1 no call, else the mute bits: 1 the speaker, 2 the microphone
    ActiveCall c = CallOnLine(line);
    return c == null ? -1 : c.muted;
  }
  /** A page (re)loaded: the status and the notifications it missed are sent again. */
  public void API_IsNewBrowserConnection() {
    if (wpapi != null)
      wpapi.onNewBrowserSession();
  }
  public int API_IsOnHold(int line) {
    // -1 no call, 0 not held, 1 held here, 2 held by the far end, 3 both
    ActiveCall c = CallOnLine(line);
    return c == null ? -1 : (c.localHold ? 1 : 0) | (c.remoteHold ? 2 : 0);
  }
  public boolean API_IsOnline() {
    if (API_IsRegistered())
      return true;
    try {
      // When not registered, the phone counts as online if any non-loopback interface is up.
      // Errors count as offline.
      return java.net.NetworkInterface.networkInterfaces().anyMatch(ni -> {
        try { return ni.isUp() && !ni.isLoopback(); } catch (java.net.SocketException e) { return false; }
      });
    } catch (java.net.SocketException e) {
      return false;
    }
  }
  public boolean API_IsRegistered() { return mainthread != null && mainthread.regState == SipStack.REG_REGISTERED; }
  public int API_IsRegisteredEx() { return API_GetStatusId(-1); }
  public boolean API_IsSpeaking() { return mainthread != null && mainthread.hasCallInSpeaking(); }
  /** count numbered test notifications through the pages' sender thread. */
  public boolean API_JSSendTest(int count) {
    for (int i = 1; i <= count; i++)
      common.sendNotification("JSSENDTEST," + i + "," + count);
    return count > 0;
  }
  /** "License expired on …" once the built-in expiry date has passed (by the server's date while one is known, else
   * by this machine's clock); "" before it. An expiry day below 1 means the month's end. */
  public String API_LcExpired() {
    if (Session.expiryYear < 1)
      return "";
    java.util.Calendar c = java.util.Calendar.getInstance();
    boolean server = common.serverYear > 0 && common.serverDateExpiry > Session.now();
    // Dates compare as numbers of the form year × 10000 + month × 100 + day, so month 3, day 2
    // adds 302. The server's date counts as the first of its month.
    long today = server ? common.serverYear * 10000L + common.serverMonth * 100 + 1
        : c.get(java.util.Calendar.YEAR) * 10000L + (c.get(java.util.Calendar.MONTH) + 1) * 100 + c.get(java.util.Calendar.DAY_OF_MONTH);
    // A day below 1 becomes 31, so the expiry month counts through to its end.
    long last = Session.expiryYear * 10000L + Session.expiryMonth * 100 + (Session.expiryDay < 1 ? 31 : Session.expiryDay);
    return today <= last ? "" : String.format("License expired on %d-%02d", Session.expiryYear, Session.expiryMonth)
        + (Session.expiryDay > 0 ? String.format("-%02d", Session.expiryDay) : "");
  }
  /** The text of the data file filename (see dataFile), once a save of it still running has ended. */
  public String API_LoadFile(String filename) {
    String fn = dataFile(filename);
    if (fn == null)
      return "ERROR: invalid file name: " + filename;
    // Waits at most 50 × 100 ms = 5 s for a pending save of the same file, then reads whatever is
    // there.
    for (int i = 0; i < 50 && common.pendingWrites.contains("," + fn + ","); i++)
      Session.sleep(100);
    return common.fileExists(fn) ? common.loadFileText(fn) : "ERROR: file not found: " + filename;
  }
  /** Downloads filename from the file store (ftpurl, FILENAME replaced by the name) into the data file of that name. */
  public boolean API_LoadFileRemote(String filename) {
    String fn = dataFile(filename);
    if (fn == null)
      return false;
    new FtpDownloader(common, "", filename.trim(), fn, FtpDownloader.MODE_SAVE).start();
    return true;
  }
  /** One download into memory (Session.downloadedText) at a time. */
  final Object remoteLoad = new Object();
  /** The text of filename in the file store, "" when it cannot be had. */
  public String API_LoadFileRemoteSync(String filename) {
    synchronized (remoteLoad) {
      // Cleared first, so a failed or slow download returns "" rather than the previous download's
      // text.
      common.downloadedText = "";
      common.downloadToMemory = 1;
      FtpDownloader d = new FtpDownloader(common, "", filename.trim(), "", FtpDownloader.MODE_DEFAULT);
      d.start();
      try {
        // Waits at most 30 s. The download may still be running after that, and whatever
        // downloadedText holds then is returned.
        d.join(30000);
      } catch (InterruptedException e) {
        return "";
      }
      return common.downloadedText;
    }
  }
  public boolean API_MightStop() { SaveAllSettings(); return true; }
  public boolean API_Mute(int line, boolean mute) { return API_Mute(line, mute, -1); }
  public boolean API_Mute(int line, boolean mute, int direction) {
    // direction: 1 the speaker, 2 the microphone, 0 or 3 both, anything else the microphone
    ActiveCall c = CallOnLine(line);
    if (c == null)
      return false;
    int bits = direction == 1 ? 1 : direction == 0 || direction == 3 ? 3 : 2;
    // Worked: muted 1 with mute true and direction 2 gives 3. Then mute false with direction 1
    // gives 2.
    c.muted = mute ? c.muted | bits : c.muted & ~bits;
    common.sendNotification("MUTE," + c.line + "," + c.muted);
    return true;
  }
  public boolean API_MuteEx(int line, boolean mute, int direction) {
    // -2: every line
    if (line != -2)
      return API_Mute(line, mute, direction);
    boolean done = false;
    for (int l = 1; l <= Math.max(1, Session.maxLines); l++)
      done |= mainthread != null && mainthread.callOnLine(l) != null && API_Mute(l, mute, direction);
    return done;
  }
  public boolean API_NATKeepAlive(String server) {
    SipStack m = mainthread;
    return m != null && m.udp != null && m.keepAlive(server == null ? "" : server);
  }
  public boolean API_NeedRatingRequest() {
    // this phone asks for no rating
    return false;
  }
  /** a contact for the user (its name and SIP user) */
  public boolean API_NewUser(String user) { return API_AddContact(user.trim() + ",," + user.trim()); }
  public boolean API_NoUnregister() { nounregister = true; return true; }
  /** whether the server's answer to the pushed contact list named any of them */
  public boolean API_NumExists() { return common.existingContacts != null && common.existingContacts.length() > 1; }
  public boolean API_PeerIsMizu(int line) { return mainthread != null && isOwnKind(callMessage(line)); }
  /** whether a message's sender names itself (Server or User-Agent) with this phone's product token */
  boolean isOwnKind(String msg) {
    // The product token is the first word of our User-Agent, ending at a space or '/'. Worked:
    // "abc/1.2 (x)" gives "abc".
    String own = SipStack.header(mainthread.userAgent(), "User-Agent").split("[ /]")[0].toLowerCase(Locale.ROOT);
    String h = (SipStack.header(msg, "Server") + " " + SipStack.header(msg, "User-Agent")).toLowerCase(Locale.ROOT);
    // An empty token never matches.
    return own.length() > 0 && h.contains(own);
  }
  /**
   * start (0 stops the sounds), file, looping, async (false waits until it played once), islocal (on
   * audiodevice, else the ring device for isring, else the speaker), toremotepeer (into the call on line).
   */
  public boolean API_PlaySound(int start, String file, int looping, boolean async, boolean islocal, boolean toremotepeer, int line, String audiodevice, boolean isring) {
    if (start < 1) {
      // Stops every sound and stream on the list. The ring tone is held in ringer and keeps
      // playing.
      for (SoundPlayer s : sounds)
        s.finish();
      return true;
    }
    SoundPlayer s = new SoundPlayer(common, "sound " + file);
    s.file = common.resolvePath(file);
    s.loop = looping > 0;
    // The device is the one given, else the ring device for a ring sound, else the speaker.
    String device = audiodevice.trim().length() > 0 ? audiodevice.trim() : isring && common.audioDeviceRing.length() > 0 ? common.audioDeviceRing : common.audioDeviceOut;
    // "" means the system's default and is not looked up.
    if (!common.fileExists(s.file) || device.length() > 0 && common.findMixer(device, false) == null) {
      PutToDebugLog(2, "WARNING,cannot play " + file + (common.fileExists(s.file) ? ": no audio device " + device : ": no such file"));
      return false;
    }
    // The device is used only for local playing. A sound into a call replaces the microphone
    // instead.
    if (islocal)
      s.device = device;
    // A sound that is neither local nor into a call returns false, and nothing plays.
    return (toremotepeer ? SoundIntoCall(s, line) : islocal) && PlaySound(s, async);
  }
  /** the sounds of API_PlaySound and API_StreamSound* that play now */
  final java.util.List<SoundPlayer> sounds = new java.util.concurrent.CopyOnWriteArrayList<>();
  /** The sound goes out in the call on the line (-1: the call in progress) in place of the microphone. */
  boolean SoundIntoCall(SoundPlayer s, int line) {
    ActiveCall c = CallOnLine(line);
    s.call = c == null ? null : c.recorder;
    if (s.call == null)
      PutToDebugLog(2, "WARNING,no call in progress on line " + line + " for " + s.getName());
    return s.call != null;
  }
  boolean PlaySound(SoundPlayer s, boolean async) {
    // Finished players are removed first, so the list does not grow with every sound.
    sounds.removeIf(t -> !t.isAlive());
    sounds.add(s);
    s.start();
    try {
      // A looping sound is never waited for, because it does not end by itself.
      if (!async && !s.loop)
        s.join();
    } catch (InterruptedException e) { }
    return true;
  }
  public String API_Poll() { return common.takeNotifications(0); }
  public String API_PollSync() { return common.takeNotifications(3000); }
  /** a user list for presence: the server is asked which of them exist (TASK_APIREQ), then their presence is asked (action 27) */
  public boolean API_PushContactlist(String userlist) {
    common.contactList = common.contactListAll = userlist.trim();
    // Answers from the previous push are cleared before the new request goes out.
    common.existingContacts = common.missingContacts = "";
    common.contactListPending = true;
    new AsyncTask(common, AsyncTask.TASK_APIREQ, common.contactList);
    return true;
  }
  /** the RTP header extension (extension "id,value"; empty: none) with its profile */
  public boolean API_RTPHeaderExtension(int line, int profile, String extension) {
    common.rtpExtraHeaderProfile = profile;
    common.rtpExtraHeader = extension.trim().length() > 0 ? common.parseRtpExtraHeader(extension) : "";
    // An empty extension clears it and counts as success. Otherwise success means it parsed.
    return extension.trim().length() < 1 || common.rtpExtraHeader.length() > 0;
  }
  /** the extension id with the value */
  public boolean API_RTPHeaderExtension(int line, int id, int value) {
    common.rtpExtraHeader = common.parseRtpExtraHeader(id + "," + value);
    return common.rtpExtraHeader.length() > 0;
  }
  public String API_RTPStat(int line) {
    ActiveCall c = CallOnLine(line);
    return c == null ? "" : "line=" + c.line + ",codec=" + (c.payloadType >= 0 ? c.codecName() : "") + ",sent=" + c.rtpSent + ",received=" + c.rtpReceived
        + ",bytessent=" + c.rtpBytesSent + ",bytesreceived=" + c.rtpBytesReceived;
  }
  public boolean API_ReStart() {
    if (mainthread == null || mainthread.stopped)
      return API_StartStack();
    mainthread.restart(true);
    return true;
  }
  /** Forgets the upload list (remote,local, pairs) and deletes its local recordings. */
  public boolean API_RecFiles_Clear() {
    // The list holds remote,local pairs, each ending with a comma, and the odd indexes are the
    // local files. Worked: "a.wav,/r/a.wav," splits into {"a.wav", "/r/a.wav"}.
    String[] p = common.pendingUploads.split(",");
    common.pendingUploads = "";
    // A nonzero asynccfgsave makes the next tick save the settings, including the emptied list.
    asynccfgsave = Session.now();
    for (int i = 1; i < p.length; i += 2)
      deleteRecording(p[i]);
    return true;
  }
  /** Deletes the last recording and takes it off the upload list. */
  public boolean API_RecFiles_Del() {
    String f = common.lastRecordFile;
    if (f.length() < 1)
      return false;
    deleteRecording(f);
    // The entry may be listed under either form of the remote name, so both forms are removed.
    common.pendingUploads = common.pendingUploads.replace(common.normalizeFileName(f) + "," + f + ",", "").replace(common.extractFileName(f) + "," + f + ",", "");
    common.lastRecordFile = "";
    return true;
  }
  /** Uploads the recordings of the upload list again (the last recording when the list is empty). */
  public boolean API_RecFiles_Upload() {
    String list = common.pendingUploads.length() > 0 || common.lastRecordFile.length() < 1 ? common.pendingUploads
        : common.extractFileName(common.lastRecordFile) + "," + common.lastRecordFile + ",";
    String[] p = list.split(",");
    boolean any = false;
    // i + 1 < p.length skips a last field that has no pair.
    for (int i = 0; i + 1 < p.length; i += 2)
      if (p[i + 1].length() > 0) {
        uploadRecording(p[i + 1], p[i], "", false);
        any = true;
      }
    return any;
  }
  /** Uploads the files of the list filelist (separated by , or ;) to ftp (an ftp:// or http(s):// URL with the tokens of the
   * uploaders), or where recordings go when ftp is empty. */
  public boolean API_RecFiles_UploadEx(String filelist, String ftp) {
    boolean any = false;
    for (String f : filelist.split("[,;]"))
      if (f.trim().length() > 0) {
        uploadRecording(f.trim(), common.extractFileName(f.trim()), ftp.trim(), true);
        any = true;
      }
    return any;
  }

  /** record 1 records the call in progress (or the next one) both ways, 0 stops */
  public boolean API_Record(int record) { return API_VoiceRecord(record > 0 ? 3 : 0, 0, "", -1); }
  /** One upload: to url, else over HTTP when an HTTP upload address is set, else by FTP to the recording address.
   * manual: a new upload asked for by the user, listed for a retry when retries are on; else the retry of a listed one. */
  void uploadRecording(String file, String remote, String url, boolean manual) {
    // A given url decides the method, otherwise the HTTP upload address does. Anything not
    // starting with "http" goes by FTP.
    boolean http = (url.length() > 0 ? url : common.httpUploadUrl).toLowerCase(Locale.ROOT).startsWith("http");
    if (url.length() > 0)
      (http ? new HttpFileUploader(url, file, remote, common) : new FtpUploadThread(url, file, remote, common, manual)).start();
    else
      (http ? new HttpFileUploader(file, remote, common, common.uploadMode, !manual)
          : new FtpUploadThread(file, remote, common, common.uploadMode, manual, !manual)).start();
  }

  /** A recording and its other formats, as the uploaders delete them. */
  void deleteRecording(String f) {
    common.deleteFile(f);
    for (String ext : new String[] { "wav", "mp3", "ogg", "gsm" })
      common.deleteFile(common.withExtension(f, ext));
  }
  public boolean API_Register() {
    if (!API_StartStack())
      return false;
    // Keeps auto_register at 1 or more, so start() and API_Start register too. API_Unregister sets
    // it back to 0.
    if (auto_register < 1)
      auto_register = 1;
    return mainthread.register(false);
  }
  public boolean API_Register(String server, String username, String password, String authname, String displayname) {
    API_SetCredentials(server, username, password, authname, displayname);
    // A different server needs a restarted stack. The same server is simply registered again.
    if (mainthread != null && !mainthread.stopped && !mainthread.domain.equals(GetFieldServer().trim()))
      mainthread.restart(true);
    return API_Register();
  }
  public boolean API_Register(String server, String username, String password, String authname, String displayname, boolean unregFirst) {
    if (unregFirst && API_IsRegistered())
      API_Unregister(2000);
    return API_Register(server, username, password, authname, displayname);
  }
  public boolean API_RegisterEx(String accountlist) {
    // accounts separated by ';', each server,username,password[,authname[,displayname]]; the first is this phone's,
    // the others are extra accounts, which this licence does not allow below tier 30
    String[] accounts = accountlist.split(";");
    if (accounts.length > 1 && Session.licenseTier <= 30)
      PutToDebugLog(3, "WARNING,extra accounts are not available with this license");
    // Four commas are appended so that even a bare "host" yields five fields. Worked: "h,u,p"
    // gives "h", "u", "p", "", "".
    String[] a = (accounts[0] + ",,,,").split(",", -1);
    return accounts[0].trim().length() < 1 ? API_Register() : API_Register(a[0].trim(), a[1].trim(), a[2].trim(), a[3].trim(), a[4].trim());
  }
  public boolean API_RegisterNoParam() { return API_Register(); }
  public boolean API_Registered() { return API_IsRegistered(); }
  public boolean API_Reject(int line) {
    ActiveCall c = RingingOn(line);
    if (c == null)
      return false;
    synchronized (mainthread) {
      // 486 is SIP's Busy Here.
      return c.reject(486, "");
    }
  }
  public boolean API_RejectEx(int line, String reasontext) {
    ActiveCall c = RingingOn(line);
    if (c == null)
      return false;
    synchronized (mainthread) {
      // 603 is SIP's Decline, sent with the given reason text.
      return c.reject(603, reasontext);
    }
  }
  /**
   * Clearing the last text makes the next tick send the status again.
   */
  public void API_RequestStatus() { oldstatustext = ""; asyncrec_statuschanged = true; }
  /** Writes the text content to the data file filename (TASK_WRITETEXTFILE). */
  public boolean API_SaveFile(String filename, String content) {
    String fn = pendingWrite(filename);
    if (fn != null)
      new AsyncTask(common, AsyncTask.TASK_WRITETEXTFILE, content, fn);
    return fn != null;
  }
  /** Writes content unencoded, one byte per character, to the data file filename (TASK_WRITEBINARYFILE). */
  public boolean API_SaveFileRaw(String filename, String content) {
    String fn = pendingWrite(filename);
    if (fn == null)
      return false;
    AsyncTask t = new AsyncTask(common);
    t.taskType = AsyncTask.TASK_WRITEBINARYFILE;
    t.request = fn;
    // ISO-8859-1 maps each character from 0 to 255 to the byte of the same value. Any other
    // character becomes '?'.
    t.binaryData = content.getBytes(StandardCharsets.ISO_8859_1);
    t.variant = t.binaryData.length;
    t.start();
    return true;
  }
  /** Saves the text content as the data file filename and uploads it to the file store (uploadurl: ftp:// or http(s)://). */
  public boolean API_SaveFileRemote(String filename, String content) {
    String fn = dataFile(filename);
    if (fn == null)
      return false;
    // The write is called before the uploader starts.
    common.writeTextFile(content, fn, false);
    String name = common.extractFileName(fn);
    (common.uploadUrl.toLowerCase(Locale.ROOT).startsWith("http") ? new HttpFileUploader(common.uploadUrl, fn, name, common)
        : new FtpUploadThread("", fn, name, common)).start();
    return true;
  }

  /** The data file filename (see dataFile) listed as being written, until its write task ends; null for a wrong name. */
  String pendingWrite(String filename) {
    String fn = dataFile(filename);
    if (fn != null)
      synchronized (common.pendingWrites) {
        // Entries have the form ",name,", so one name never matches part of another.
        common.pendingWrites += "," + fn + ",";
      }
    return fn;
  }
  /** The file of the data name filename in the data folder (certDir), which it may not leave: null when it would. */
  String dataFile(String filename) {
    String fn = filename.trim();
    if (fn.length() < 1)
      return null;
    // A name already under certDir is kept as it is, and any other name is put there. isInsideDir
    // then refuses one that climbs out, such as "../x".
    if (!fn.startsWith(common.certDir))
      fn = common.certDir + fn;
    return WpApi.isInsideDir(common.certDir, fn) ? fn : null;
  }
  public boolean API_ScreenShare(String peer) {
    // our screen to the peer of a connected call (any call when peer is empty); it waits for the peer's accept
    ActiveCall c = callWith(peer);
    // calltype 2 means the screen, and direction 1 means send only.
    return c != null && API_AddVideo(c.line, 2, 1);
  }
  public boolean API_ScreenShareAccept(String peer) { return answerScreenShare(peer, true); }
  public boolean API_ScreenShareReject(String peer) { return answerScreenShare(peer, false); }
  public boolean API_SendChat(int line, String peer, String message) { return API_SendChat(line, peer, "", message, 0); }
  public boolean API_SendChat(int line, String peer, String group, String message) { return API_SendChat(line, peer, group, message, 0); }
  /** a chat message to peer with the subject (or group) group; msgid (message id or conference mode) is not sent */
  public boolean API_SendChat(int line, String peer, String group, String message, int msgid) { return mainthread != null && mainthread.sendChat(peer, group, message); }
  public boolean API_SendChatIsComposing(int line, String peer) { return mainthread != null && mainthread.sendComposing(peer); }
  public boolean API_SendSIP(String msg) { return mainthread != null && msg.trim().length() > 0 && mainthread.sendRaw(msg); }
  /** (line, to, type, body): a MESSAGE with that content type (text/plain when empty) and body */
  public boolean API_SendSIPMessage(int line, String to, String type, String body) { return mainthread != null && mainthread.message(to, "", type.trim(), body); }
  public boolean API_SendSMS(int line, String to, String text) { return mainthread != null && mainthread.sendSms(to, text); }
  /** (line, to, from, text, confmode): the sender is this account */
  public boolean API_SendSMS(int line, String to, String from, String text, int confmode) { return API_SendSMS(line, to, text); }
  /** (line, to, text, message id) */
  public boolean API_SendSMS(int line, String to, String text, int msgid) { return API_SendSMS(line, to, text); }
  /** the USSD code ussd: with ims3gpp_ussd the 3GPP ussd-data XML in a MESSAGE to the code, else (or method "call") the code dialled */
  public boolean API_SendUSSD(int line, String method, String ussd) {
    String code = ussd.trim();
    if (mainthread == null || code.length() < 1)
      return false;
    // '#' is escaped as %23 in the user part. Worked: "*100#" goes to
    // "*100%23@<domain>;user=dialstring".
    if (Session.ims3gppUssd > 0 && !method.trim().equalsIgnoreCase("call"))
      return mainthread.message(code.replace("#", "%23") + "@" + mainthread.domain + ";user=dialstring", "", "application/vnd.3gpp.ussd+xml",
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data><language>en</language><ussd-string>" + code + "</ussd-string></ussd-data>");
    return API_Call(line, code);
  }
  public boolean API_SendVideoRTP(int line, byte[] packet, int length) {
    // (line, packet, length): an RTP packet of a local video module, to the far end's video address
    ActiveCall c = CallOnLine(line);
    if (c == null || !c.video || c.videoRemotePort < 1 || packet == null || length < 1)
      return false;
    // A new socket is made for every packet and closed at once, so the system picks the source
    // port each time.
    try (java.net.DatagramSocket d = new java.net.DatagramSocket()) {
      d.send(new java.net.DatagramPacket(packet, length, java.net.InetAddress.getByName(c.videoRemoteHost), c.videoRemotePort));
      return true;
    } catch (Exception e) {
      PutToDebugLog(4, "WARNING,video rtp send: " + e);
      return false;
    }
  }
  boolean answerScreenShare(String peer, boolean accept) {
    ActiveCall c = callWith(peer);
    if (c == null)
      return false;
    synchronized (mainthread) {
      return c.answerVideo(accept, 3);
    }
  }
  /** the active call with the peer (number, user or URI), or the current call for an empty peer */
  ActiveCall callWith(String peer) {
    if (mainthread == null)
      return null;
    // Worked: "sip:bob@host" and "bob" both become "bob".
    String p = peer == null ? "" : peer.trim().replaceFirst("^sips?:", "").replaceFirst("@.*$", "");
    synchronized (mainthread) {
      for (ActiveCall c : mainthread.calls)
        if (c.isActive() && (p.length() < 1 || c.peer.equalsIgnoreCase(p)))
          return c;
    }
    return null;
  }
  public boolean API_ServerInit(String address) {
    SetFieldServer(address.trim(), true);
    // The field, the setting and Session.serverAddress all change before a running stack restarts
    // with the new server.
    common.setParam("serveraddress", address.trim(), false, 1, false);
    Session.serverAddress = address.trim();
    if (mainthread != null && !mainthread.stopped)
      mainthread.restart(true);
    return true;
  }
  public boolean API_ServerIsMizu() { return mainthread != null && isOwnKind(mainthread.serverMsg); }
  public void API_SetAChange() { API_SetLine(1); }
  public boolean API_SetAudioDevice(int dev, String devicename) { return API_SetAudioDevice(dev, devicename, 0); }
  /**
   * dev 0 the microphone, 1 the speaker, 2 the ring device; a name from API_GetAudioDeviceList, ""
   * for the system's default. It is kept, and used from the next sound or call on.
   */
  public boolean API_SetAudioDevice(int dev, String devicename, int immediate) {
    String name = devicename == null ? "" : devicename.trim();
    // A named device must exist among the capture devices (dev 0) or the playback devices. ""
    // always passes.
    if (dev < 0 || dev > 2 || name.length() > 0 && common.findMixer(name, dev == 0) == null) {
      PutToDebugLog(2, "WARNING,no audio device " + (dev == 0 ? "to record from" : "to play on") + " named " + name);
      return false;
    }
    if (dev == 0)
      common.audioDeviceIn = name;
    else if (dev == 1)
      common.audioDeviceOut = name;
    else
      common.audioDeviceRing = name;
    common.saveSetting(dev == 0 ? "audiodevicein" : dev == 1 ? "audiodeviceout" : "audiodevicering", name);
    PutToDebugLog(3, "EVENT,audio device " + dev + ": " + (name.length() > 0 ? name : "the system's default"));
    return true;
  }
  public void API_SetBChange() { API_SetLine(2); }
  /** the numbers (comma separated) whose calls are rejected */
  public boolean API_SetBlacklist(String list) {
    common.blacklist = list.trim();
    common.saveSetting("blacklist", common.blacklist);
    return true;
  }
  /** the contact name with the fields "phone,sip,speeddial,status" in params */
  public boolean API_SetContact(String name, String params) { return API_AddContact(name.trim() + "," + params); }
  /**
   * An empty name is refused.
   */
  public boolean API_SetContactName(String name, String value) { return value.trim().length() > 0 && setContactField(name, 0, value); }
  public boolean API_SetContactPhone(String name, String value) { return setContactField(name, 1, value); }
  public boolean API_SetContactSIP(String name, String value) { return setContactField(name, 2, value); }
  public boolean API_SetContactSpeedDial(String name, String value) { return setContactField(name, 3, value); }
  public boolean API_SetContactStatus(String name, String value) { return setContactField(name, 4, value); }
  /** replaces the contacts: one a line, "name,phone,sip,speeddial,status" */
  public boolean API_SetContacts(String contacts) {
    java.util.List<String[]> l = new java.util.ArrayList<>();
    // Lines without a name are dropped, and the rest replace the whole list.
    for (String line : contacts.split("\r?\n"))
      if (contactRecord(line)[0].length() > 0)
        l.add(contactRecord(line));
    saveContacts(l);
    return true;
  }
  public boolean API_SetCredentials() {
    SetFieldServer(common.getSetting("serveraddress", GetFieldServer()), true);
    SetFieldUsername(common.getSetting("username", GetFieldUsername()));
    // sipusername wins over authusername. With neither set, the field keeps its text.
    SetFieldAuthusername(common.getSetting("sipusername", common.getSetting("authusername", GetFieldAuthusername())));
    SetFieldPwd(common.getSetting("password", GetFieldPwd()));
    SetFieldDisplayname(common.getSetting("displayname", GetFieldDisplayname()));
    return true;
  }
  public boolean API_SetCredentials(String username, String password, String server) {
    // (username, password, server)
    return API_SetCredentials(server, username, password, "", GetFieldDisplayname());
  }
  public boolean API_SetCredentials(String server, String username, String password, String authname, String displayname) {
    // (server, username, password, authname, displayname), the order of the local API
    String[] keys = { "serveraddress", "username", "password", "sipusername", "displayname" };
    String[] values = { server, username, password, authname, displayname };
    // another server or user: the old binding is removed with the old credentials first
    if (API_IsRegistered() && (changes(server, GetFieldServer()) || changes(username, GetFieldUsername())))
      API_Unregister(2000);
    // Null or empty values leave a setting as it is. The exception is authname (index 3), which an
    // empty value clears.
    for (int i = 0; i < keys.length; i++)
      if (values[i] != null && (values[i].length() > 0 || i == 3))
        API_SetParameter(keys[i], values[i].trim());
    return true;
  }
  /**
   * Worked: changes(" a ", "a") is false, changes("", "a") is false, and changes("b", "a") is
   * true.
   */
  static boolean changes(String value, String old) { return value != null && value.trim().length() > 0 && !value.trim().equals(old.trim()); }
  public boolean API_SetCredentialsMD5(String server, String username, String md5, String realm) {
    // (server, username, md5 of username:realm:password, realm), the order of the local API
    API_SetCredentials(server, username, "", "", "");
    // API_SetCredentials skips empty values, so the old password is cleared here. Only the hash
    // remains.
    SetFieldPwd("");
    common.md5 = md5.trim();
    common.realm = realm.trim();
    return true;
  }
  public boolean API_SetDIDChange(String did1, String did2, String fromcode) {
    // calls to the number did1 go to did2 (only from an own number that starts with fromcode, when one is given)
    if (did1 == null || did2 == null || did1.trim().length() < 1)
      return false;
    didchange = new String[] { did1.trim(), did2.trim(), fromcode == null ? "" : fromcode.trim() };
    return true;
  }
  String[] didchange;
  String ChangeDID(String target) {
    // didchange is read once, so a concurrent API_SetDIDChange cannot mix two sets of values.
    String[] d = didchange;
    // Only an exact match is changed. An empty fromcode matches every own number.
    return d != null && target.equals(d[0]) && GetFieldUsername().startsWith(d[2]) && d[1].length() > 0 ? d[1] : target;
  }
  public boolean API_SetLine(int line) {
    if (mainthread == null || line < 1 || line > Math.max(1, Session.maxLines))
      return false;
    mainthread.selectedLine = line;
    // The box follows only when it lists that many lines. Changing its index fires
    // jComboBox1_actionPerformed, which calls here again with the same line and then stops.
    if (jComboBox1.getItemCount() >= line && jComboBox1.getSelectedIndex() != line - 1)
      jComboBox1.setSelectedIndex(line - 1);
    return true;
  }
  public boolean API_SetLineEx(String line) {
    // a line number, or the number or Call-ID of a call
    if (mainthread == null || line == null)
      return false;
    // Worked: "2" and "-1" are treated as line numbers, and "-1" then fails the range check.
    if (line.trim().matches("-?\\d+"))
      return API_SetLine(Session.parseInt(line, -1));
    synchronized (mainthread) {
      for (ActiveCall c : mainthread.calls)
        if (c.isActive() && (c.peer.equals(line.trim()) || c.callId.equals(line.trim())))
          return API_SetLine(c.line);
    }
    return false;
  }
  public boolean API_SetLineParameter(int line, String param, String value, int permanent) {
    if (param == null || param.length() < 1)
      return false;
    lineparams.computeIfAbsent(line, k -> new java.util.concurrent.ConcurrentHashMap<>()).put(param.toLowerCase(Locale.ROOT), value == null ? "" : value);
    // Saved as line<n>_<name>, for example "line2_codec".
    if (permanent > 0)
      common.saveSetting("line" + line + "_" + param.toLowerCase(Locale.ROOT), value == null ? "" : value);
    return true;
  }
  public boolean API_SetParameter(String param, String value) {
    // Names are trimmed and lower-cased, and a null value becomes "".
    String n = param.trim().toLowerCase(Locale.ROOT), v = value == null ? "" : value;
    // Password and display name keep their spaces. The other values below are trimmed.
    common.setParam(n, v, false, 1, false);
    // the values the window and the engine hold apply at once
    if (n.equals("serveraddress")) { SetFieldServer(v.trim(), true); Session.serverAddress = v.trim(); }
    else if (n.equals("username")) SetFieldUsername(v.trim());
    else if (n.equals("password")) SetFieldPwd(v);
    else if (n.equals("sipusername") || n.equals("authusername")) SetFieldAuthusername(v.trim());
    else if (n.equals("displayname")) SetFieldDisplayname(v);
    else if (n.equals("callto")) SetFieldCallto(v.trim(), true);
    else if (n.equals("proxyaddress")) usr_proxydomainandport = v.trim();
    else if (n.equals("md5")) common.md5 = v.trim();
    else if (n.equals("transport")) common.transport = v.equalsIgnoreCase("udp") ? 0 : v.equalsIgnoreCase("tcp") ? 1 : v.equalsIgnoreCase("tls") ? 2 : Session.parseInt(v, common.transport);
    else if (n.equals("loglevel")) { common.logLevel = Session.parseInt(v, common.logLevel); common.applyLogSettings(); }
    else if (n.equals("registerinterval")) common.registerInterval = Session.parseInt(v, (int) common.registerInterval);
    else if (n.equals("dtmfmode")) Session.dtmfMode = Session.parseInt(v, Session.dtmfMode);
    return true;
  }
  public boolean API_SetParameter(String param, boolean value) { return API_SetParameter(param, String.valueOf(value)); }
  public boolean API_SetParameter(String param, int value) { return API_SetParameter(param, String.valueOf(value)); }
  public boolean API_SetParameter(String param, long value) { return API_SetParameter(param, String.valueOf(value)); }
  public boolean API_SetParameters(String parameters) {
    // name=value pairs, one per line (or separated by ';')
    String[] pairs = parameters.split(parameters.indexOf('\n') >= 0 ? "[\r\n]+" : ";");
    boolean ok = true;
    for (int i = 0; i < pairs.length; i++) {
      int eq = pairs[i].indexOf('=');
      // A pair with no '=' or with nothing before it makes the result false, but the remaining
      // pairs are still applied.
      if (eq > 0)
        API_SetParameter(pairs[i].substring(0, eq), pairs[i].substring(eq + 1).trim());
      else if (pairs[i].trim().length() > 0)
        ok = false;
    }
    return ok;
  }
  /** this phone's presence text (Online, Away, Busy, Offline, invisible or any note), told to its watchers */
  public boolean API_SetPresenceStatus(String status) {
    common.lastPresence = status.trim();
    // invisibleSince holds the time invisibility began, or 0 otherwise.
    common.invisibleSince = common.lastPresence.equalsIgnoreCase("invisible") ? Session.now() : 0L;
    common.saveSetting("lastpresence", common.lastPresence);
    if (mainthread != null)
      mainthread.notifyWatchers("presence");
    return true;
  }
  /** an SDP line ("a=name:value") for the offers that follow: type 0 at session level (customsdpfield), else in the media (customsdpmediafield) */
  public boolean API_SetSDPField(int line, String field, int type) {
    if (field.trim().length() < 1)
      return false;
    if (type == 0)
      common.customSdpField = common.mergeCustomValue(common.customSdpField, field.trim(), true);
    else
      common.customSdpMediaField = common.mergeCustomValue(common.customSdpMediaField, field.trim(), true);
    return true;
  }
  /** a header ("Name: value") for the requests that follow, in place of one of its name; "Name:" removes it, an empty text all */
  public boolean API_SetSIPHeader(int line, String hdr) {
    String h = hdr.trim();
    if (h.length() < 1) {
      common.customSipHeader = "";
      return true;
    }
    String merged = common.mergeCustomValue(common.customSipHeader, h, true);
    StringBuilder b = new StringBuilder();
    // Lines with no value after the colon are dropped, which is how "Name:" removes a header.
    for (String l : merged.split("\r\n"))
      if (l.indexOf(':') > 0 && l.substring(l.indexOf(':') + 1).trim().length() > 0)
        b.append(b.length() > 0 ? "\r\n" : "").append(l);
    common.customSipHeader = b.toString();
    // Returns false for a text without a name before ':', but the merged headers are kept anyway.
    return h.indexOf(':') > 0;
  }
  public boolean API_SetSSID(String ssid) { Session.ssidValue = ssid.trim(); common.saveSetting("ssidval", Session.ssidValue); return true; }
  public boolean API_SetSSLContext(javax.net.ssl.SSLContext sslContext) {
    // the TLS transport uses this context (its trust and keys) from the next connection on
    if (common == null)
      return false;
    common.sslContext = sslContext;
    return true;
  }
  /** A desktop plays calls on the chosen speaker device either way: the mode is kept for the caller. */
  public boolean API_SetSpeakerMode(boolean on) {
    common.speakerMode = on ? 1 : 0;
    PutToDebugLog(5, "EVENT,speaker mode " + on);
    return true;
  }
  /** User-to-User information for the calls that follow (sip_uui) */
  public boolean API_SetUUI(int line, String value, int fortarget) {
    common.sipUui = value.trim();
    return true;
  }
  public boolean API_SetVideoDevice(String devicename) {
    // kept URL-encoded, the way ConfigLoader stores video_device
    common.videoDevice = java.net.URLEncoder.encode(devicename.trim(), StandardCharsets.UTF_8);
    common.videoDeviceName = devicename.trim();
    common.saveSetting("video_device", devicename.trim());
    return true;
  }
  public boolean API_SetVolume(int line, int volume) { return API_SetVolume(1, volume, line); }
  /** dev 0 the microphone, else the speaker; volume 0..100 (50 as it comes, 0 silence, 100 twice as loud); the same on every line */
  public boolean API_SetVolume(int dev, int volume, int line) {
    // Worked: 150 is saved as 100, and -5 as 0. line is not used.
    common.saveSetting(dev != 0 ? "speakervolume" : "microphonevolume", Math.max(0, Math.min(100, volume)));
    // The sliders then show the new value.
    LoadVolumeSettings(dev != 0);
    return true;
  }
  public boolean API_SetVolumeIn(int volume) { return API_SetVolume(0, volume, -2); }
  public boolean API_SetVolumeOut(int volume) { return API_SetVolume(1, volume, -2); }
  public int API_ShouldReset() { return Session.sipRestartRequested ? 1 : 0; }
  public boolean API_ShouldResetBeforeCall() { return mainthread == null || mainthread.stopped || mainthread.regState == SipStack.REG_FAILED; }
  public boolean API_ShowLog() {
    // Read once into a local, because DoStop may clear logframe from another thread.
    final LogWindow lf = logframe;
    if (lf == null)
      return false; // log viewing is off (canopenlogview)
    SwingUtilities.invokeLater(() -> lf.setVisible(true));
    return true;
  }
  public boolean API_SoftphoneScreenshare(String peer) { return videoCall(peer, true); }
  public boolean API_SoftphoneVideoCall(String peer) { return videoCall(peer, false); }
  /** A call whose INVITE offers video (screen: our screen, send only) beside the audio. */
  boolean videoCall(String peer, boolean screen) {
    if (mainthread == null || peer == null || peer.trim().length() < 1 || !Session.isVideoEnabled())
      return false;
    synchronized (mainthread) {
      ActiveCall c = mainthread.newCall(-1, false);
      if (c == null)
        return false;
      c.video = true;
      c.screen = screen;
      // 1 means send only, for a screen. 2 means both ways, for a camera. These are the directions
      // of API_AddVideo.
      c.videoDirection = screen ? 1 : 2;
      return c.call(peer.trim());
    }
  }
  public int API_Start() {
    // init runs again while modulestatus is below 2.
    if (modulestatus < 2)
      init();
    if (!API_StartStack())
      return 0;
    if (auto_register > 0 && !API_IsRegistered())
      mainthread.register(false);
    return 1;
  }
  public int API_Start2() { return API_Start(); }
  public boolean API_StartRing(int line) { return RingTask(true, line); }
  /** The ring tone starts or stops on the ring task (TASK_PLAYRINGTONE), as for a call. */
  boolean RingTask(boolean on, int line) {
    AsyncTask t = new AsyncTask(common);
    t.ringing = on;
    t.variant = line;
    t.startTask(common, AsyncTask.TASK_PLAYRINGTONE);
    return true;
  }
  public boolean API_StartStack() {
    // The lock ensures two callers cannot both make a SIP stack. DoStop sets stopdone under the
    // same lock.
    synchronized (this) {
      // After DoStop, no new stack is made.
      if (stopdone || common == null)
        return false;
      if (mainthread == null || mainthread.stopped) {
        mainthread = new SipStack(common);
        new AsyncTask(common, AsyncTask.TASK_MAINLOGICPREINIT);
        mainthread.start();
      }
    }
    return true;
  }
  public void API_Stop(boolean async) {
    // The async form runs on its own thread, so the caller does not wait for the unregistration.
    if (async)
      new Thread(() -> API_Stop(0), "apistop").start();
    else
      API_Stop(0);
  }
  public void API_Stop(int fast) {
    // fast (> 0): no unregister
    SipStack m = mainthread;
    if (m != null)
      m.shutdown(fast < 1);
  }
  public boolean API_StopRing(int line) { return RingTask(false, line); }
  public boolean API_StopVideo(int line, int direction) {
    // direction 2: the video ends on both sides (a re-INVITE refuses it); 1 stops only our sending, 3 only our playing
    ActiveCall c = CallOnLine(line);
    if (c == null || !c.video)
      return false;
    synchronized (mainthread) {
      if (direction == 1 || direction == 3) {
        c.stopVideo(direction);
        return true;
      }
      return c.removeVideo();
    }
  }
  /** 16-bit little-endian mono PCM at the sample rate (8000 when not given) into the call on the line */
  public boolean API_StreamSoundBuff(int line, int flags, byte[] soundbytes, int sampleRate) {
    SoundPlayer s = new SoundPlayer(common, "stream to line " + line);
    s.stream = new java.io.ByteArrayInputStream(soundbytes);
    s.rawRate = sampleRate > 0 ? sampleRate : 8000;
    // With no call on the line, returns false and nothing plays.
    return SoundIntoCall(s, line) && PlaySound(s, true);
  }
  /** a sound file's bytes (WAV) into the call on the line, as they come */
  public boolean API_StreamSoundStream(int line, int flags, java.io.InputStream inputStream) {
    SoundPlayer s = new SoundPlayer(common, "stream to line " + line);
    s.stream = inputStream;
    return SoundIntoCall(s, line) && PlaySound(s, true);
  }
  public boolean API_Test() { return common != null && modulestatus >= 2 && modulestatus < 8; }
  public String API_TestEcho(String echo) { return echo; }
  public String API_TestEncoded() {
    // text beyond ASCII, to check that the answer's encoding survives the way back
    return "\u00e1rv\u00edzt\u0171r\u0151 t\u00fck\u00f6rf\u00far\u00f3g\u00e9p \u20ac";
  }
  public boolean API_TestEx() { return API_Test() && mainthread != null && mainthread.isActive; }
  public void API_TestPrint() { PutToDebugLog(1, "EVENT,test print: " + API_GetStatus(-1)); }
  public String API_TestService() { return "OK: " + (Session.serviceMode ? "service" : "application") + " " + API_GetVersion(); }
  public boolean API_Transfer(int line, String peer) {
    ActiveCall c = CallOnLine(line);
    if (c == null || peer == null || peer.trim().length() < 1)
      return false;
    synchronized (mainthread) {
      return c.transfer(peer.trim());
    }
  }
  public boolean API_TransferDialog() {
    // asks for the number to transfer the current call to
    if (mainthread == null || mainthread.callOnLine(-1) == null)
      return false;
    // Offers the Call to field's text as the default. Cancel returns null, and nothing happens.
    String to = javax.swing.JOptionPane.showInputDialog(this, common.localize("Transfer to:"), GetFieldCallto());
    return to != null && API_Transfer(-1, to);
  }
  public boolean API_Unregister(int waitfor) {
    // Cleared even when not registered, so start() does not register again.
    auto_register = 0;
    if (mainthread == null || mainthread.regState != SipStack.REG_REGISTERED)
      return false;
    mainthread.register(true);
    // waitfor: ms to wait for the answer
    for (long until = Session.now() + waitfor; mainthread.regState == SipStack.REG_UNREGISTERING && Session.now() < until;)
      Session.sleep(20);
    // Returns true even when no answer came within waitfor. Worked: 2000 ms polls every 20 ms,
    // about 100 times at most.
    return true;
  }
  /** ends every subscription made here */
  public boolean API_Unsubscribe() {
    if (mainthread == null)
      return false;
    synchronized (mainthread) {
      // The loop runs over a copy, so the map can change while each subscription is ended.
      for (SipStack.Dialog d : new java.util.ArrayList<>(mainthread.subscriptions.values()))
        mainthread.subscribe(d.event, d.user, 0);
    }
    return true;
  }
  public String API_VAD() { return API_VAD(-1); }
  public String API_VAD(int line) {
    // voice activity of the last frames sent and received: 1 above the silence level
    ActiveCall c = CallOnLine(line);
    if (c == null || c.player == null)
      return "";
    return "line=" + c.line + ",local=" + (c.recorder.level > 300 ? 1 : 0) + ",remote=" + (c.player.level > 300 ? 1 : 0)
        + ",locallevel=" + c.recorder.level + ",remotelevel=" + c.player.level;
  }
  public boolean API_VideoAccept(int accept, int direction, boolean remember) {
    // (accept, direction, remember: later offers are answered so without asking)
    if (remember) {
      common.videoAutoAccept = accept > 0 ? 1 : 0;
      common.saveSetting("video_autoaccept", common.videoAutoAccept);
    }
    ActiveCall c = videoOfferOn(-1);
    // With no offer waiting, the result is true only when the choice was remembered.
    if (c == null || c.videoOffer.length() < 1)
      return remember;
    synchronized (mainthread) {
      return c.answerVideo(accept > 0, direction);
    }
  }
  public boolean API_VideoDisplayAccept() { return common.playSuppressed; }
  public String API_VideoGetCodec() { return common.videoEndpoint == null ? "" : common.getCodecNameById(common.getVideoCodec(common.videoCfg)); }
  public String API_VideoGetCointainer() { return common.videoMuxer.length() > 0 ? common.videoMuxer : "rtp"; }
  public int API_VideoGetPayload() { return common.getVideoPayloadType(common.videoEndpoint == null ? -1 : common.videoCfg); }
  public boolean API_VoiceRecord(int startstop, int now, String filename) { return API_VoiceRecord(startstop, now, filename, -2); }
  /**
   * startstop 0 stops, 1 records what is sent, 2 what is received, 3 both; into the file (see
   * VoiceRecorder). Without a call in progress on the line the next call is recorded, unless now is set.
   */
  public boolean API_VoiceRecord(int startstop, int now, String filename, int line) {
    ActiveCall c = CallOnLine(line);
    if (startstop < 1) {
      // Stopping also cancels a recording queued for the next call.
      recordnext = 0;
      if (c == null || c.voiceRecord == null)
        return false;
      c.voiceRecord.finish();
      c.voiceRecord = null;
      return true;
    }
    // A call without a player has no media yet and counts as not started.
    if (c == null || c.player == null) {
      if (now > 0) {
        PutToDebugLog(2, "WARNING,no call in progress to record on line " + line);
        return false;
      }
      recordnext = startstop;
      recordnextfile = filename;
      return true;
    }
    // A running recording is finished first, so only one recorder runs per call.
    if (c.voiceRecord != null)
      c.voiceRecord.finish();
    c.voiceRecord = new VoiceRecorder(common, c, startstop, filename);
    return true;
  }
  /** what API_VoiceRecord asked to record of the next call (0 nothing), and its file name */
  int recordnext;
  String recordnextfile = "";
  /** The media of a call started: it is recorded when API_VoiceRecord asked for it, or by the voicerecording setting. */
  void StartCallRecording(ActiveCall c) {
    int what = recordnext > 0 ? recordnext : common.voiceRecording > 0 ? 3 : 0;
    if (what > 0)
      c.voiceRecord = new VoiceRecorder(common, c, what, recordnextfile);
    // The request is used once and cleared, whether or not anything was recorded.
    recordnext = 0;
    recordnextfile = "";
  }
  public boolean API_WaitFor() { return API_WaitFor(10000); }
  /**
   * Polls every 20 ms. API_WaitFor() waits at most 10 s.
   */
  public boolean API_WaitFor(int timeout) {
    // until the SIP stack is ready (or timeout ms passed)
    for (long until = Session.now() + timeout; common.initState < 2 && Session.now() < until;)
      Session.sleep(20);
    return common.initState >= 2;
  }
  public int CallIDToLine(String callid) {
    if (mainthread == null || callid == null)
      return -1;
    synchronized (mainthread) {
      ActiveCall c = mainthread.findCall(callid);
      return c == null ? -1 : c.line;
    }
  }
  public String LineToCallID(int line) {
    ActiveCall c = CallOnLine(line);
    return c == null ? "" : c.callId;
  }
  public void SaveAllSettings() {
    // Cleared first, so a change made during the save asks for another save.
    asynccfgsave = 0;
    // Credentials are saved only while Save settings is checked. The other values are always
    // saved.
    if (jCheckBox1.isSelected()) {
      common.saveSetting("serveraddress", GetFieldServer().trim());
      common.saveSetting("username", GetFieldUsername().trim());
      common.saveSetting("sipusername", GetFieldAuthusername().trim());
      common.saveSetting("password", GetFieldPwd());
      common.saveSetting("displayname", GetFieldDisplayname());
      common.saveSetting("callto", GetFieldCallto().trim());
    }
    // Never below 10, the version under which ConfigLoader would load the defaults again (see
    // LoadSettings).
    common.saveSetting("cfgfileversion", Math.max(10, common.expectedConfigVersion));
    common.saveSetting("pendinguploads", common.pendingUploads);
  }
  /** Stops what init and start started; safe to call again and from any thread. */
  public void DoStop(int reason) {
    // Only the first caller goes on. Later and concurrent calls return here.
    synchronized (this) {
      if (stopdone)
        return;
      stopdone = true;
    }
    // Each step has its own try, so one failure does not skip the steps after it.
    try {
      // From 8 on, the tick does nothing and API_Test reports false.
      if (modulestatus < 8)
        modulestatus = 8;
      afterstartdone = false;
      PutToDebugLog(3, "EVENT,stopping (" + reason + ")");
    } catch (Throwable e) { }
    try {
      if (common != null) {
        common.stopping = true;
        common.stopRequested = true;
        common.shuttingDown = true;
      }
    } catch (Throwable e) { }
    try {
      // the registration is removed first (unless API_NoUnregister)
      if (mainthread != null)
        mainthread.shutdown(true);
    } catch (Throwable e) { }
    try {
      if (wpapi != null)
        wpapi.stop();
    } catch (Throwable e) { }
    try {
      // dispose waits for the event thread, which may itself be waiting in System.exit for this hook
      final LogWindow lf = logframe;
      logframe = null;
      if (lf != null) {
        if (SwingUtilities.isEventDispatchThread())
          lf.dispose();
        else
          SwingUtilities.invokeLater(lf::dispose);
      }
    } catch (Throwable e) { }
  }
  public void PutToDebugLog(int level, String msg) {
    // Before the engine exists, messages go to standard output.
    if (common == null)
      System.out.println(msg);
    else
      common.log(level, msg);
  }
  /** The 100 ms housekeeping tick on the event thread; inert once stopped (the timer belongs to ConfigLoader). */
  public void QuariviaTick() {
    if (modulestatus >= 8)
      return;
    String st = label5.getText();
    if (st == null)
      st = "";
    // a new status, or a resend asked for (WpApi clears oldstatustext and sets asyncrec_statuschanged)
    if (asyncrec_statuschanged || !st.equals(oldstatustext)) {
      oldstatustext = st;
      asyncrec_statuschanged = false;
      PutToDebugLog(4, "EVENT,status: " + st);
      common.sendNotification("STATUS,-1," + st);
    }
    // the line combo box lists maxlines lines
    if (jComboBox1.getItemCount() != Math.max(1, Session.maxLines)) {
      // Rebuilt only when the count differs, so other ticks leave the list alone.
      jComboBox1.removeAllItems();
      for (int l = 1; l <= Math.max(1, Session.maxLines); l++)
        jComboBox1.addItem(common.localize("Line") + " " + l);
    }
    // an incoming call to show (extcmd_popup): the window comes to the front
    if (asyncrec_call != null) {
      // Cleared before acting, so each request brings the window forward once.
      asyncrec_call = null;
      if (mainframe != null)
        mainframe.toFront();
    }
    // settings changed by other threads are saved here
    if (asynccfgsave > 0)
      SaveAllSettings();
    // a TLS connection waits for the HTTP proxy's credentials: 3 given, 4 canceled
    if (asyncneedproxyauthui == 1) {
      // The confirm dialog is modal, but the timer keeps ticking. 2 stops later ticks from opening
      // the dialog again.
      asyncneedproxyauthui = 2;
      JTextField user = new JTextField(common.proxyUser);
      JPasswordField pwd = new JPasswordField();
      int r = JOptionPane.showConfirmDialog(mainframe != null ? mainframe : this, new Object[] { common.localize("Proxy username"), user,
          common.localize("Proxy password"), pwd }, common.localize("HTTP proxy authentication"), JOptionPane.OK_CANCEL_OPTION);
      if (r == JOptionPane.OK_OPTION) {
        common.proxyUser = user.getText().trim();
        // The user and password change only on OK. Cancel keeps the old values.
        common.proxyPassword = new String(pwd.getPassword());
      }
      asyncneedproxyauthui = r == JOptionPane.OK_OPTION ? 3 : 4;
    }
  }
  public void TranslateGUI() {
    JComponent[] texts = { label1, label2, label3, label4, jLabel1, jLabel2, jLabel3, jLabel4, jCheckBox1,
        button1, button2, button3, button4, button5, jButton13, jButton14, jButton15, jButton16, jButton17, jButton18,
        jButton19, jButton20, jButton21, jButton22, jButton23, jButton24, jButton25, jButton29, jButton30, jButton31 };
    for (int i = 0; i < texts.length; i++) {
      if (texts[i] instanceof JLabel) {
        JLabel l = (JLabel) texts[i];
        // Empty texts are skipped, and each text serves as its own key for localize.
        if (text(l.getText()).length() > 0)
          l.setText(common.localize(l.getText()));
      } else {
        AbstractButton b = (AbstractButton) texts[i];
        if (text(b.getText()).length() > 0)
          b.setText(common.localize(b.getText()));
      }
    }
  }
  /** Reads the version of the stored settings; below 10 (none stored) ConfigLoader loads the defaults. */
  public void LoadSettings() {
    // The value held so far is the default when none is stored.
    loadedcfgfileversion = common.getInt("cfgfileversion", loadedcfgfileversion);
  }
  /** true: the speaker sliders (1 and 3), false: the microphone sliders (2 and 4). */
  public void LoadVolumeSettings(boolean out) {
    JSlider a = out ? jSlider1 : jSlider2;
    JSlider b = out ? jSlider3 : jSlider4;
    // The slider's current value is the fallback when no volume is stored.
    a.setValue(common.getVolume(out, a.getValue()));
    b.setValue(common.getVolume(out, b.getValue()));
  }
  public void LogEnvironment() {
    PutToDebugLog(5, "EVENT,java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
    PutToDebugLog(5, "EVENT,os: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
    PutToDebugLog(5, "EVENT,user.dir: " + System.getProperty("user.dir"));
    PutToDebugLog(5, "EVENT,standalone: " + isStandalone + ", locale: " + deflocale);
  }
  /** There is no browser JavaScript bridge on Java 17 (standalone or not): page events go through WpApi. */
  public void InitJSObj() {
    PutToDebugLog(5, "EVENT,no JavaScript bridge (" + (isStandalone ? "standalone" : "no browser plugin") + ")");
  }
  /** The list names the audio codecs that may be used (by their use_* setting names); a codec left out is turned off. */
  public void SetCodec(String codecs) {
    // Commas around the list and removed spaces make each name match whole, so "opus" does not
    // match ",opuswb,". Worked: "PCMU, opus" becomes ",pcmu,opus,".
    String l = "," + codecs.toLowerCase(Locale.ROOT).replace(" ", "") + ",";
    // A codec on the list is not turned on here. Only the codecs left out are turned off.
    if (l.indexOf(",pcmu,") < 0) common.usePcmu = 0;
    if (l.indexOf(",pcma,") < 0) common.usePcma = 0;
    if (l.indexOf(",g729,") < 0) common.useG729 = 0;
    if (l.indexOf(",gsm,") < 0) common.useGsm = 0;
    if (l.indexOf(",ilbc,") < 0) common.useIlbc = 0;
    if (l.indexOf(",speex,") < 0) common.useSpeex = 0;
    if (l.indexOf(",speexwb,") < 0) common.useSpeexWb = 0;
    if (l.indexOf(",speexuwb,") < 0) common.useSpeexUwb = 0;
    if (l.indexOf(",opus,") < 0) common.useOpus = 0;
    if (l.indexOf(",opuswb,") < 0) common.useOpusWb = 0;
    if (l.indexOf(",opusuwb,") < 0) common.useOpusUwb = 0;
    if (l.indexOf(",opusswb,") < 0) common.useOpusSwb = 0;
    if (l.indexOf(",g7221,") < 0) common.useG7221 = 0;
    if (l.indexOf(",g7221uwb,") < 0) common.useG7221Uwb = 0;
    PutToDebugLog(5, "EVENT,codecs: " + codecs);
  }
  /** The audio codec to offer first (the engine reads Session.prefCodec when it builds an offer). */
  public void SetPrefCodec(String codec) {
    Session.prefCodec = codec.trim();
    PutToDebugLog(5, "EVENT,preferred codec: " + codec);
  }
  /** The list names the video codecs that may be used; a codec left out is turned off. */
  public void SetVCodec(String codecs) {
    // Names match whole in the same way as in SetCodec. Codecs on the list keep their current
    // state.
    String l = "," + codecs.toLowerCase(Locale.ROOT).replace(" ", "") + ",";
    if (l.indexOf(",h261,") < 0) common.useH261 = 0;
    if (l.indexOf(",h263,") < 0) common.useH263 = 0;
    if (l.indexOf(",h264,") < 0) common.useH264 = 0;
    if (l.indexOf(",h265,") < 0) common.useH265 = 0;
    if (l.indexOf(",vp8,") < 0) common.useVp8 = 0;
    if (l.indexOf(",vp9,") < 0) common.useVp9 = 0;
    PutToDebugLog(5, "EVENT,video codecs: " + codecs);
  }
  /** The video codec to offer first (Session.videoPrefCodec). */
  public void SetPrefVCodec(String codec) {
    Session.videoPrefCodec = codec.trim();
    PutToDebugLog(5, "EVENT,preferred video codec: " + codec);
  }
  /** -1 takes the cfgvideo setting; above 2 the caller reads the detailed video settings. */
  public int ProcessCfgvideo(int cfgvideo) {
    if (cfgvideo < 0)
      cfgvideo = common.getInt("cfgvideo", cfgvideo);
    return cfgvideo;
  }
  /** Shows the text in the status line; the tick notices the change (see QuariviaTick). */
  public void SetStatusText(String text) {
    label5.setText(text == null ? "" : text);
  }
  /** The page URL query (a=1&b=2) read as settings, the way ConfigLoader reads the command line. */
  public void parseDOCParams(String query) {
    String[] pairs = query.split("&");
    for (int i = 0; i < pairs.length; i++) {
      int eq = pairs[i].indexOf('=');
      // A pair with no '=' or with an empty name is skipped.
      if (eq < 1)
        continue;
      String n, v;
      try {
        n = URLDecoder.decode(pairs[i].substring(0, eq), StandardCharsets.UTF_8).trim();
        v = URLDecoder.decode(pairs[i].substring(eq + 1), StandardCharsets.UTF_8).trim();
      } catch (IllegalArgumentException e) {
        // A malformed escape such as "%zz" makes the decoder throw, and the pair is skipped.
        continue;
      }
      // An empty value is skipped. A query clears a setting with "NULL" instead.
      if (n.length() < 1 || v.length() < 1)
        continue;
      // a value set through the API wins
      if (common.getApiValue(n).length() > 0)
        continue;
      // Worked: "\"a b\"" becomes a b. A lone '"' is kept as it is.
      if (v.length() > 1 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"')
        v = v.substring(1, v.length() - 1).trim();
      v = common.resolveValue(v);
      boolean isdef = false;
      // "DEF" takes the built-in default. When no default is known, the pair is skipped.
      if (v.equals("DEF")) {
        v = common.lookupDefault(common.defaultsMap, n);
        if (v == null)
          continue;
        isdef = true;
      } else if (v.equals("NULL")) {
        v = "";
        isdef = true;
      } else if (v.equals("undefined")) {
        continue;
      }
      common.setValue(n, v);
      common.setParam(n, v, false, 777, isdef);
    }
  }
  /** the ring tone that plays now */
  SoundPlayer ringer;
  /**
   * TASK_PLAYRINGTONE (ringing, line, outgoing call): the ringtone file (ringtoneout for a call placed here;
   * the ring signal when none is set) loops on the ring device, else the speaker, until it stops.
   */
  public synchronized void PlayRingToneInner(boolean ringing, int line, boolean outgoingCall) {
    // The method is synchronized, so a stop and a start cannot interleave and leave two tones
    // playing. Any tone stops first, even when a new one follows.
    if (ringer != null)
      ringer.finish();
    ringer = null;
    if (!ringing)
      return;
    ringer = new SoundPlayer(common, "ring on line " + line);
    ringer.file = common.resolvePath(outgoingCall ? common.ringtoneOut : common.ringtone);
    ringer.loop = true;
    ringer.device = common.audioDeviceRing.length() > 0 ? common.audioDeviceRing : common.audioDeviceOut;
    ringer.start();
    PutToDebugLog(5, "EVENT,ring on line " + line);
  }
  /** Standalone: the system property; in a page: the applet parameter. Missing or not a number: def. */
  public int getParameter(String name, int def) {
    String v = null;
    try {
      // Without an applet host the applet's getParameter throws, and this reads as a missing
      // value.
      v = isStandalone ? System.getProperty(name) : getParameter(name);
    } catch (Throwable e) { }
    if (v == null)
      return def;
    try {
      // Worked: " 12 " gives 12, while "12a" gives def.
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }
  public String GetFieldServer() { return text(field_server.getText()); }
  /** The flag is true at every caller. */
  public void SetFieldServer(String server, boolean flag) {
    field_server.setText(server);
    // serverdomainandport follows whatever the field now shows.
    serverdomainandport = GetFieldServer().trim();
  }
  public String GetFieldUsername() { return text(field_username.getText()); }
  public void SetFieldUsername(String username) { field_username.setText(username); }
  public String GetFieldAuthusername() { return text(field_authusername.getText()); }
  public void SetFieldAuthusername(String authusername) { field_authusername.setText(authusername); }
  public String GetFieldPwd() { return new String(field_password.getPassword()); }
  public void SetFieldPwd(String pwd) { field_password.setText(pwd); }
  public String GetFieldCallto() { return text(field_callto.getText()); }
  /** The flag is true at every caller. */
  public void SetFieldCallto(String callto, boolean flag) { field_callto.setText(callto); }
  public String GetFieldDisplayname() { return text(field_displayname.getText()); }
  public void SetFieldDisplayname(String displayname) { field_displayname.setText(displayname); }

  /**
   * null becomes "", so callers can trim without checking first.
   */
  private static String text(String s) { return s == null ? "" : s; }
  /** Lays out the softphone and registers the widget adapters; ConfigLoader calls it once. */
  public void jbInit() throws Exception {
    this.getContentPane().setLayout(xYLayout1);
    xYLayout1.setWidth(330);
    xYLayout1.setHeight(710);
    label7.setHorizontalAlignment(SwingConstants.CENTER);
    label4.setText("Server:");
    label2.setText("Username:");
    label1.setText("Password:");
    jLabel1.setText("Auth user:");
    jLabel4.setText("Display name:");
    label3.setText("Call to:");
    jCheckBox1.setText("Save settings");
    JButton[] keys = { jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12 };
    String[] digits = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };
    for (int i = 0; i < keys.length; i++) {
      keys[i].setText(digits[i]);
      // Three keys to a row, 72 px apart, with rows 35 px apart. Worked: key "5" (index 4) goes to
      // x 77, y 250.
      this.getContentPane().add(keys[i], new XYConstraints(5 + (i % 3) * 72, 215 + (i / 3) * 35, 65, 30));
    }
    button2.setText("Call");
    jButton14.setText("Hangup");
    jButton15.setText("Accept");
    jButton13.setText("Chat");
    jButton16.setText("Logs");
    jButton23.setText("Settings");
    jButton29.setText("Debug");
    jButton17.setText("Hold");
    jButton18.setText("Transfer");
    jButton19.setText("Mute");
    jButton25.setText("Conf");
    button1.setText("Redial");
    jButton20.setText("F1");
    jButton21.setText("F2");
    jButton22.setText("F3");
    jButton24.setText("F4");
    jButton30.setText("Video");
    jButton31.setText("Video off");
    jButton26.setToolTipText("Speaker");
    jButton27.setToolTipText("Microphone");
    jLabel2.setText("Speaker");
    jLabel3.setText("Microphone");
    button3.setText("Send");
    button4.setText("Clear");
    button5.setText("Test");
    jScrollPane1.getViewport().add(jTextArea1);

    this.getContentPane().add(label7, new XYConstraints(5, 5, 320, 20));
    this.getContentPane().add(label4, new XYConstraints(5, 30, 100, 22));
    this.getContentPane().add(field_server, new XYConstraints(110, 30, 215, 22));
    this.getContentPane().add(label2, new XYConstraints(5, 55, 100, 22));
    this.getContentPane().add(field_username, new XYConstraints(110, 55, 215, 22));
    this.getContentPane().add(label1, new XYConstraints(5, 80, 100, 22));
    this.getContentPane().add(field_password, new XYConstraints(110, 80, 215, 22));
    this.getContentPane().add(jLabel1, new XYConstraints(5, 105, 100, 22));
    this.getContentPane().add(field_authusername, new XYConstraints(110, 105, 215, 22));
    this.getContentPane().add(jLabel4, new XYConstraints(5, 130, 100, 22));
    this.getContentPane().add(field_displayname, new XYConstraints(110, 130, 215, 22));
    this.getContentPane().add(jCheckBox1, new XYConstraints(110, 155, 215, 20));
    this.getContentPane().add(label3, new XYConstraints(5, 180, 100, 22));
    this.getContentPane().add(field_callto, new XYConstraints(110, 180, 215, 22));
    this.getContentPane().add(button2, new XYConstraints(225, 215, 100, 30));
    this.getContentPane().add(jButton14, new XYConstraints(225, 250, 100, 30));
    this.getContentPane().add(jButton15, new XYConstraints(225, 285, 100, 30));
    this.getContentPane().add(jButton13, new XYConstraints(225, 320, 100, 30));
    this.getContentPane().add(jButton16, new XYConstraints(5, 360, 100, 25));
    this.getContentPane().add(jButton23, new XYConstraints(115, 360, 100, 25));
    this.getContentPane().add(jButton29, new XYConstraints(225, 360, 100, 25));
    this.getContentPane().add(jButton17, new XYConstraints(5, 390, 100, 25));
    this.getContentPane().add(jButton18, new XYConstraints(115, 390, 100, 25));
    this.getContentPane().add(jButton19, new XYConstraints(225, 390, 100, 25));
    this.getContentPane().add(jButton25, new XYConstraints(5, 420, 100, 25));
    this.getContentPane().add(button1, new XYConstraints(115, 420, 100, 25));
    this.getContentPane().add(jComboBox1, new XYConstraints(225, 420, 100, 25));
    this.getContentPane().add(jButton20, new XYConstraints(5, 450, 77, 25));
    this.getContentPane().add(jButton21, new XYConstraints(86, 450, 77, 25));
    this.getContentPane().add(jButton22, new XYConstraints(167, 450, 77, 25));
    this.getContentPane().add(jButton24, new XYConstraints(248, 450, 77, 25));
    this.getContentPane().add(jButton30, new XYConstraints(5, 480, 100, 25));
    this.getContentPane().add(jButton31, new XYConstraints(115, 480, 100, 25));
    this.getContentPane().add(jButton28, new XYConstraints(225, 480, 100, 25));
    // sliders 3/4 with the icon buttons 26/27 take the place of sliders 1/2 with their captions (volumecontrolmode 3)
    this.getContentPane().add(jLabel2, new XYConstraints(5, 515, 100, 22));
    this.getContentPane().add(jSlider1, new XYConstraints(110, 515, 215, 22));
    this.getContentPane().add(jButton26, new XYConstraints(5, 515, 40, 22));
    this.getContentPane().add(jSlider3, new XYConstraints(110, 515, 215, 22));
    this.getContentPane().add(jLabel3, new XYConstraints(5, 540, 100, 22));
    this.getContentPane().add(jSlider2, new XYConstraints(110, 540, 215, 22));
    this.getContentPane().add(jButton27, new XYConstraints(5, 540, 40, 22));
    this.getContentPane().add(jSlider4, new XYConstraints(110, 540, 215, 22));
    this.getContentPane().add(label5, new XYConstraints(5, 570, 320, 20));
    this.getContentPane().add(jLabel1xx, new XYConstraints(5, 590, 320, 20));
    this.getContentPane().add(jScrollPane1, new XYConstraints(5, 615, 320, 60));
    this.getContentPane().add(button3, new XYConstraints(5, 680, 100, 25));
    this.getContentPane().add(button4, new XYConstraints(115, 680, 100, 25));
    this.getContentPane().add(button5, new XYConstraints(225, 680, 100, 25));

    jButton1.addActionListener(new ButtonActionHandler(this));
    jButton2.addActionListener(new JButton2Listener(this));
    jButton3.addActionListener(new QuariviaButton3Listener(this));
    jButton4.addActionListener(new JButton4Listener(this));
    jButton5.addActionListener(new JButton5Listener(this));
    jButton6.addActionListener(new QuariviaButton6Listener(this));
    jButton7.addActionListener(new JButton7Listener(this));
    jButton8.addActionListener(new Button8Listener(this));
    jButton9.addActionListener(new Button9ActionListener(this));
    jButton10.addActionListener(e -> DialKey("*"));
    jButton11.addActionListener(new Button11Listener(this));
    jButton12.addActionListener(new Button12Listener(this));
    jButton14.addActionListener(new Button14Listener(this));
    jButton15.addActionListener(new Button15Listener(this));
    jButton17.addActionListener(new Button17Listener(this));
    jButton18.addActionListener(new Button18Listener(this));
    jButton21.addActionListener(new Button21ActionListener(this));
    jButton24.addActionListener(new Button24ActionListener(this));
    jButton29.addActionListener(new JButton29Listener(this));
    jButton31.addActionListener(new JButton31Listener(this));
    jButton30.addActionListener(e -> API_AddVideo(-1, 1, 2));
    button2.addActionListener(new Button2Listener(this));
    button3.addActionListener(new Button3Listener(this));
    jButton13.addActionListener(e -> API_Chat(GetFieldCallto()));
    button5.addActionListener(new Button5Listener(this));
    jButton23.addActionListener(e -> API_AudioDevice());
    jButton16.addActionListener(e -> API_ShowLog());
    jComboBox1.addActionListener(new Combo1ActionListener(this));
    jSlider1.addChangeListener(new Slider1ChangeListener(this));
    jSlider2.addChangeListener(new SliderChangeHandler(this));
    jSlider3.addChangeListener(new Slider3Listener(this));
    jSlider1.addInputMethodListener(new Slider1InputListener(this));
    jSlider2.addInputMethodListener(new Slider2InputListener(this));
    label7.addMouseListener(new Label7MouseListener(this));
  }
  public void button2_actionPerformed(java.awt.event.ActionEvent e) { API_Call(-1, GetFieldCallto()); }
  /** Send (extra controls): the text area's text as a message to the Call to field */
  public void button3_actionPerformed(java.awt.event.ActionEvent e) {
    String to = GetFieldCallto().trim();
    // Nothing is sent without text, a target or a SIP stack. The text is cleared only after a
    // send.
    if (jTextArea1.getText().trim().length() < 1 || to.length() < 1 || mainthread == null)
      return;
    mainthread.sendChatMessage(1, null, -1, to, jTextArea1.getText());
    jTextArea1.setText("");
  }
  /** Test: 2 s from the microphone, its level logged, played back on the speaker (the devices and volumes a call uses). */
  public void button5_actionPerformed(java.awt.event.ActionEvent event) {
    // Runs on its own thread, because recording blocks for about 2 s.
    new Thread(() -> {
      // 32000 bytes is 2 s of 16-bit mono at 8000 Hz: 8000 × 2 × 2.
      byte[] b = new byte[32000];
      try {
        javax.sound.sampled.TargetDataLine in = javax.sound.sampled.AudioSystem.getTargetDataLine(SoundPlayer.PCM, common.findMixer(common.audioDeviceIn, true));
        in.open(SoundPlayer.PCM);
        in.start();
        // read blocks until the whole buffer is filled.
        in.read(b, 0, b.length);
        in.close();
      } catch (Throwable e) {
        PutToDebugLog(2, "ERROR,audio test: cannot record: " + e);
        return;
      }
      // The microphone volume is applied, as in a call.
      PcmUtil.setVolume(b, b.length, common.getVolume(false, 50));
      long sum = 0;
      for (int i = 0; i < b.length; i += 2)
        sum += Math.abs(PcmUtil.getSample(b, i, false));
      // The level is the average absolute value over the 16000 samples.
      PutToDebugLog(3, "EVENT,audio test: microphone level " + sum / (b.length / 2) + ", playing it back");
      SoundPlayer s = new SoundPlayer(common, "audio test");
      s.stream = new java.io.ByteArrayInputStream(b);
      s.rawRate = 8000;
      s.device = common.audioDeviceOut;
      PlaySound(s, true);
    }, "audiotest").start();
  }
  /** A dial pad key: a DTMF digit during a connected call, else the next character of the number to call. */
  void DialKey(String key) {
    if (API_IsSpeaking())
      API_Dtmf(-1, key);
    else
      SetFieldCallto(GetFieldCallto() + key, true);
  }
  public void jButton1_actionPerformed(java.awt.event.ActionEvent e) { DialKey("1"); }
  public void jButton2_actionPerformed(java.awt.event.ActionEvent e) { DialKey("2"); }
  public void jButton3_actionPerformed(java.awt.event.ActionEvent e) { DialKey("3"); }
  public void jButton4_actionPerformed(java.awt.event.ActionEvent e) { DialKey("4"); }
  public void jButton5_actionPerformed(java.awt.event.ActionEvent e) { DialKey("5"); }
  public void jButton6_actionPerformed(java.awt.event.ActionEvent e) { DialKey("6"); }
  public void jButton7_actionPerformed(java.awt.event.ActionEvent e) { DialKey("7"); }
  public void jButton8_actionPerformed(java.awt.event.ActionEvent e) { DialKey("8"); }
  public void jButton9_actionPerformed(java.awt.event.ActionEvent e) { DialKey("9"); }
  public void jButton11_actionPerformed(java.awt.event.ActionEvent e) { DialKey("0"); }
  public void jButton12_actionPerformed(java.awt.event.ActionEvent e) { DialKey("#"); }
  public void jButton14_actionPerformed(java.awt.event.ActionEvent e) { API_Hangup(); }
  public void jButton15_actionPerformed(java.awt.event.ActionEvent e) { API_Accept(-1); }
  public void jButton17_actionPerformed(java.awt.event.ActionEvent e) { API_HoldChange(-1); }
  public void jButton18_actionPerformed(java.awt.event.ActionEvent e) { API_TransferDialog(); }
  public void jButton21_actionPerformed(java.awt.event.ActionEvent e) { API_SetAChange(); }
  public void jButton24_actionPerformed(java.awt.event.ActionEvent e) { API_SetBChange(); }
  public void jButton29_actionPerformed(java.awt.event.ActionEvent e) {
    // Debug: the engine's state into the log, and the log shown
    PutToDebugLog(1, "EVENT,debug: status " + API_GetStatus(-1) + ", registration " + API_GetStatusId(-1) + " " + API_GetRegFailReason(true)
        + ", sip " + API_GetAddress() + ", api port " + common.tcpListenPort);
    API_ShowLog();
  }
  public void jButton31_actionPerformed(java.awt.event.ActionEvent e) { API_StopVideo(-1, 2); }
  public void jComboBox1_actionPerformed(java.awt.event.ActionEvent e) {
    // Index -1 means no selection, as when the list is empty while it is rebuilt, and is ignored.
    if (jComboBox1.getSelectedIndex() >= 0)
      API_SetLine(jComboBox1.getSelectedIndex() + 1);
  }
  /** Saves a moved volume slider where getVolume reads it back: sliders 1 and 3 the speaker, 2 the microphone. */
  public void jSlider1_stateChanged(javax.swing.event.ChangeEvent e) { common.saveSetting("speakervolume", jSlider1.getValue()); }
  public void jSlider2_stateChanged(javax.swing.event.ChangeEvent e) { common.saveSetting("microphonevolume", jSlider2.getValue()); }
  public void jSlider3_stateChanged(javax.swing.event.ChangeEvent e) { common.saveSetting("speakervolume", jSlider3.getValue()); }
  /** A slider has no text caret: its value goes through stateChanged. */
  public void jSlider1_caretPositionChanged(java.awt.event.InputMethodEvent e) { }
  public void jSlider2_caretPositionChanged(java.awt.event.InputMethodEvent e) { }
  public void label7_mouseClicked(java.awt.event.MouseEvent event) {
    // the header links to the home page
    try {
      if (Session.homepage.length() > 0)
        java.awt.Desktop.getDesktop().browse(java.net.URI.create(Session.homepage.contains("://") ? Session.homepage : "http://" + Session.homepage));
    } catch (Exception e) {
      PutToDebugLog(3, "WARNING,cannot open " + Session.homepage + ": " + e);
    }
  }
}
