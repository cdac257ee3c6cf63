package quarivia;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SIP main worker thread of one stack: receives and sends SIP, registers, runs the calls and
 * IM. Work from other threads is posted to it through postAction (1 send IM, 5 re-register,
 * 27 contact list request, 34 re-init via gateway/push).
 */
public class ConfigStore extends Thread {
    public NetUtil netUtil = null;
    /** the account is enabled/registered */
    public boolean isActive = false;
    public boolean busy = false;

    /** registration states */
    static final int REG_NONE = 0, REG_REGISTERING = 1, REG_REGISTERED = 2, REG_FAILED = 3, REG_UNREGISTERING = 4;

    QuariVia phone;
    DatagramSocket udp;
    ServerSocket tcpServer;
    /** the open TCP connections by "host:port" of their far end, outgoing and accepted ones */
    final Map<String, Socket> tcpConns = new ConcurrentHashMap<>();
    TlsThread tls;
    InetCheckThread inetCheck;
    /** the address and SIP port written in Via and Contact */
    String localIp = "";
    int localPort;
    /** the SIP domain (the server setting, host[:port]) and the next hop of every request: the outbound proxy, else the server */
    String domain = "";
    String routeHost = "";
    int routePort;
    volatile boolean stopped;
    final LinkedList<Object[]> actions = new LinkedList<>();
    /** requests waiting for their final answer by Via branch: {text, host, port, first sent, next resend, interval, timeout} */
    final Map<String, Object[]> pending = new LinkedHashMap<>();

    int regState = REG_NONE;
    String regFailReason = "";
    String regCallId = "", regTag = "";
    int regCseq, regExpires, regAuthTries;
    long regRefreshAt;
    /** the answer to the last REGISTER whose credentials were sent, to tell a rejected password from a first challenge */
    boolean regAuthSent;

    public ConfigStore(NetUtil n) {
        netUtil = n;
        phone = n.phone;
        n.sipStack = n.callMgr = this;
        setName("mainthread");
        setDaemon(true);
    }

    /**
     * Parses one complete SIP message received over TLS or the tunnel and dispatches it; conn lets
     * it answer on the same connection. Returns false if the message was not accepted.
     */
    public boolean processReceived(String host, int port, byte[] buf, int len, int localPort, int source,
            Object udpHandle, Object tcpHandle, TlsThread conn) {
        String msg = new String(buf, 0, len, java.nio.charset.StandardCharsets.UTF_8);
        if (msg.trim().length() < 1)
            return true; // a keep-alive
        int eol = msg.indexOf("\r\n");
        if (eol < 1 || !msg.contains("SIP/2.0")) {
            netUtil.log(3, "WARNING,not a SIP message from " + host + ":" + port);
            return false;
        }
        netUtil.lastReceiveTime = Session.now();
        if (netUtil.logLevel >= 5)
            netUtil.log(5, "SIP,recv from " + Session.protocolName(source) + ":" + host + ":" + port + "\r\n" + msg);
        synchronized (this) {
            if (msg.startsWith("SIP/2.0 "))
                onResponse(msg, Session.parseInt(msg.substring(8, Math.min(11, msg.length())), 0));
            else
                onRequest(msg, host, port, source);
        }
        return true;
    }

    public void postAction(int action, ActiveCall call, int line, String target, String text) {
        synchronized (actions) {
            actions.add(new Object[] { action, call, line, target, text });
        }
        interrupt();
    }

    public void reregister(int action, ActiveCall call, int line, String target, String reason) {
        postAction(action, call, line, target, reason);
    }

    public void sendChatMessage(int action, ActiveCall call, int line, String target, String text) {
        postAction(action, call, line, target, text);
    }

    public void sendContactListRequest(int action, ActiveCall call, int line, String target, String text) {
        postAction(action, call, line, target, text);
    }

    public boolean hasCallInProgress() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean hasCallInSpeaking() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getCallCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getConnectedCallCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public ActiveCall getIncomingCall() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** a page reconnected: its status is sent again */
    public void update() {
        phone.oldstatustext = "";
        phone.asyncrec_statuschanged = true;
    }

    /**
     * Resolves the server and the outbound proxy and opens the SIP port (UDP and TCP on the same
     * number; TLS goes through TlsThread). Runs once; AsyncTask 44 may run it before the thread starts.
     */
    public synchronized void init() {
        if (udp != null || stopped)
            return;
        try {
            netUtil.initState = 1;
            domain = phone.GetFieldServer().trim();
            if (domain.toLowerCase(Locale.ROOT).startsWith("sip:"))
                domain = domain.substring(4);
            String next = phone.usr_proxydomainandport.trim().length() > 0 ? phone.usr_proxydomainandport.trim() : domain;
            int defport = netUtil.transport == 2 ? 5061 : 5060;
            routeHost = Session.hostPart(next);
            routePort = portOf(next, defport);
            if (!netUtil.hasPort(next) && !netUtil.isIpAddress(routeHost)) {
                // a name without a port: its SRV target (else its address) for this transport
                String found = netUtil.resolveServer(next, false);
                if (found.length() > 0) {
                    routeHost = Session.hostPart(found);
                    routePort = portOf(found, defport);
                }
            }
            if (netUtil.transport >= 2)
                netUtil.detectProxy(routeHost);
            phone.serverdomainandport = domain;
            phone.serveraddr = Session.hostPart(domain);
            phone.serverport = portOf(domain, defport);
            phone.proxyaddr = routeHost;
            phone.proxyport = routePort;
            if (Session.useStun > 0 && netUtil.natCheckState == 0)
                checkNat();
            InetAddress bind = netUtil.bindIp.length() > 0 ? InetAddress.getByName(netUtil.bindIp) : null;
            udp = new DatagramSocket(new InetSocketAddress(bind, Math.max(0, netUtil.signalingPort)));
            localPort = udp.getLocalPort();
            udp.setSoTimeout(20);
            try {
                tcpServer = new ServerSocket();
                tcpServer.setReuseAddress(true);
                tcpServer.bind(new InetSocketAddress(bind, localPort));
                Thread t = new Thread(this::acceptTcp, "siptcp");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                tcpServer = null;
                netUtil.log(3, "WARNING,no SIP TCP listener on " + localPort + ": " + e);
            }
            localIp = routeHost.length() > 0 ? netUtil.getLocalIp() : "127.0.0.1";
            netUtil.lastLocalPort = localPort;
            if (netUtil.natCheckState == 2 && netUtil.publicIp.length() > 3) {
                // the NAT probe's result: the address seen from outside, and the mapped port when the probe ran on this port
                localIp = netUtil.publicIp;
                if (netUtil.publicPort > 0 && netUtil.natLocalPort == localPort)
                    localPort = netUtil.publicPort;
            }
            netUtil.initState = 2;
            netUtil.sipLevel = 2;
            netUtil.log(3, "EVENT,sip stack listening on " + localIp + ":" + localPort + " (" + Session.protocolName(netUtil.transport)
                + "), server " + domain + " via " + routeHost + ":" + routePort);
        } catch (Throwable e) {
            netUtil.logError(2, "sip init", e);
        }
    }

    /**
     * The NAT probe (NatChecker, the usestun setting as its mode) on the SIP port before the stack
     * binds it; waits for it up to waitforstun ms (10 s, the probe's own limit, by default).
     */
    void checkNat() throws InterruptedException {
        NatChecker nc = new NatChecker(netUtil);
        netUtil.natChecker = nc;
        nc.start();
        nc.join(netUtil.waitForStun > 0 ? netUtil.waitForStun : 10500);
        nc.terminate();
        nc.join(1500);
        netUtil.log(3, "EVENT,nat check " + (netUtil.natCheckFailed ? "failed" : "done") + " (state " + netUtil.natCheckState + ", mode "
            + Session.useStun + "), public address " + netUtil.formatAddress(netUtil.publicIp, netUtil.publicPort) + " match " + netUtil.natMatch);
    }

    /**
     * Sends an OPTIONS request for uri to host:port and waits up to wait ms for its final answer:
     * the round trip in ms, or -1 when none came (or it could not be sent).
     */
    long ping(String host, int port, String uri, long wait) {
        String user = phone.GetFieldUsername().trim();
        String req = "OPTIONS " + uri + " SIP/2.0\r\n"
            + via() + "Max-Forwards: 70\r\n"
            + "From: " + fromAddress(user) + ";tag=" + newId() + "\r\n"
            + "To: <" + uri + ">\r\n"
            + "Call-ID: " + newId() + "@" + localIp + "\r\n"
            + "CSeq: 1 OPTIONS\r\n"
            + "Contact: " + contact(user) + "\r\n"
            + "Accept: application/sdp\r\n"
            + userAgent() + "Content-Length: 0\r\n\r\n";
        String branch = param(header(req, "Via"), "branch");
        long start = Session.now();
        synchronized (this) {
            // kept past the wait, so that only an answer removes it in time
            pending.put(branch, new Object[] { req, host, port, start, start + 500, 500L, wait + 5000 });
            if (!send(req, host, port, netUtil.transport)) {
                pending.remove(branch);
                return -1;
            }
        }
        while (Session.now() - start < wait) {
            synchronized (this) {
                if (!pending.containsKey(branch))
                    return Session.now() - start;
            }
            Session.sleep(10);
        }
        synchronized (this) {
            pending.remove(branch);
        }
        return -1;
    }

    /**
     * A NAT keep-alive from the SIP port: a STUN Binding request to server (host[:port], 3478 by
     * default), or with no server a CRLF CRLF to the SIP server on the SIP transport.
     */
    boolean keepAlive(String server) {
        if (server.trim().length() < 1)
            return send("\r\n\r\n", routeHost, routePort, netUtil.transport);
        byte[] req = new byte[20];
        req[1] = 1; // Binding request, no attributes
        req[4] = 0x21; req[5] = 0x12; req[6] = (byte) 0xa4; req[7] = 0x42; // magic cookie
        for (int i = 8; i < 20; i++)
            req[i] = (byte) netUtil.randomInt(0, 255);
        try {
            udp.send(new DatagramPacket(req, req.length, InetAddress.getByName(Session.hostPart(server)), portOf(server.trim(), 3478)));
            netUtil.log(5, "EVENT,nat keep-alive sent to " + server);
            return true;
        } catch (Exception e) {
            netUtil.log(3, "WARNING,nat keep-alive to " + server + " failed: " + e);
            return false;
        }
    }

    public void restart(boolean force) {
        netUtil.log(3, "EVENT,sip stack restart" + (force ? " (forced)" : ""));
        boolean reg;
        synchronized (this) {
            reg = regState == REG_REGISTERED || regState == REG_REGISTERING || phone.auto_register > 0;
            closeTransports();
            regState = REG_NONE;
            pending.clear();
        }
        init();
        if (reg)
            register(false);
    }

    @Override
    public void run() {
        netUtil.beginThread("mainthread");
        init();
        isActive = true;
        if (netUtil.networkChecks > 0) {
            // the connectivity watchdog (networkchecks): checks every few seconds and at network changes
            netUtil.inetWatchdogEnabled = true;
            inetCheck = new InetCheckThread(netUtil);
            inetCheck.setDaemon(true);
            inetCheck.start();
        }
        if (Session.debugEnabled && netUtil.getSetting("socksproxy", "").length() > 0)
            new Thread(new ProxyTunnel(netUtil)::testProxyConnection, "proxytest").start(); // debug: the SOCKS proxy test
        byte[] buf = new byte[65536];
        while (!stopped) {
            try {
                DatagramSocket u = udp;
                if (u != null) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        u.receive(p);
                        processReceived(p.getAddress().getHostAddress(), p.getPort(), buf, p.getLength(), localPort, 0, u, null, null);
                    } catch (SocketTimeoutException e) {
                        // nothing arrived: time for the actions and timers
                    }
                } else {
                    Session.sleep(20);
                }
                Thread.interrupted();
                runActions();
                runTimers();
            } catch (Throwable e) {
                if (!stopped) {
                    netUtil.logError(3, "sip mainthread", e);
                    Session.sleep(100);
                }
            }
        }
        isActive = false;
    }

    void runActions() {
        while (true) {
            Object[] a;
            synchronized (actions) {
                if (actions.isEmpty())
                    return;
                a = actions.removeFirst();
            }
            int action = (Integer) a[0];
            if (action == 5)
                register(false);
            else
                throw new UnsupportedOperationException("not written yet");
        }
    }

    /** retransmits unanswered requests over UDP, gives up on the ones that time out, refreshes the registration */
    synchronized void runTimers() {
        long now = Session.now();
        List<String> timedOut = new ArrayList<>();
        for (Iterator<Map.Entry<String, Object[]>> it = pending.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object[]> e = it.next();
            Object[] t = e.getValue();
            if (now - (Long) t[3] > (Long) t[6]) {
                it.remove();
                timedOut.add((String) t[0]);
            } else if (now >= (Long) t[4] && netUtil.transport == 0) {
                transmit((String) t[0], (String) t[1], (Integer) t[2]);
                long interval = Math.min(4000, (Long) t[5] * 2);
                t[5] = interval;
                t[4] = now + interval;
            }
        }
        for (String req : timedOut)
            onTimeout(req);
        if (regState == REG_REGISTERED && regRefreshAt > 0 && now >= regRefreshAt) {
            regRefreshAt = 0;
            register(false);
        }
        // NAT keep-alives to the server while registered: natkeepalive, every keepaliveival seconds
        if (phone.auto_natkeepalive && regState == REG_REGISTERED && netUtil.keepAliveInterval > 0
            && now - lastKeepAlive >= netUtil.keepAliveInterval * 1000L) {
            lastKeepAlive = now;
            keepAlive("");
        }
    }
    long lastKeepAlive;

    void onTimeout(String req) {
        String method = method(req);
        netUtil.log(3, "WARNING," + method + " timed out (no answer from " + routeHost + ":" + routePort + ")");
        if (method.equals("REGISTER") && header(req, "Call-ID").equals(regCallId)) {
            registrationFailed("No response from the server (timeout)");
            // with srvcanfailower the next server of the SRV answer takes over
            if (netUtil.dnsCanFailover > 0 && netUtil.failover(domain))
                restart(false);
        }
    }

    // ===== registration

    /** Sends a REGISTER with the configured expiry, or with Expires 0 to remove the binding. */
    public synchronized boolean register(boolean unregister) {
        if (udp == null)
            init();
        if (domain.length() < 1) {
            registrationFailed("Serveraddress is not configured");
            return false;
        }
        if (regCallId.length() < 1 || regState == REG_NONE || regState == REG_FAILED) {
            regCallId = newId() + "@" + localIp;
            regTag = newId();
        }
        regExpires = unregister ? 0 : (int) (netUtil.registerInterval > 0 ? netUtil.registerInterval : 300);
        regAuthTries = 0;
        regAuthSent = false;
        if (unregister)
            regState = REG_UNREGISTERING;
        else if (regState != REG_REGISTERED) {
            // a refresh keeps the registered state
            regState = REG_REGISTERING;
            phone.SetStatusText("Registering...");
        }
        return sendRegister(null);
    }

    boolean sendRegister(String auth) {
        String user = phone.GetFieldUsername().trim();
        String r = "REGISTER sip:" + domain + " SIP/2.0\r\n"
            + via() + "Max-Forwards: 70\r\n"
            + "From: " + fromAddress(user) + ";tag=" + regTag + "\r\n"
            + "To: <sip:" + user + "@" + domain + ">\r\n"
            + "Call-ID: " + regCallId + "\r\n"
            + "CSeq: " + (++regCseq) + " REGISTER\r\n"
            + "Contact: " + contact(user) + "\r\n"
            + (auth != null ? auth : "")
            + "Expires: " + regExpires + "\r\n"
            + userAgent() + "Content-Length: 0\r\n\r\n";
        netUtil.lastRegisterTime = Session.now();
        return sendRequest(r, Math.max(2, NetUtil.registerTimeout) * 1000L);
    }

    void onRegisterResponse(String msg, int code) {
        if (code < 200 || !header(msg, "Call-ID").equals(regCallId))
            return;
        if (code == 401 || code == 407) {
            String challenge = header(msg, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            boolean stale = param(challenge, "stale").equalsIgnoreCase("true");
            if ((regAuthSent && !stale) || regAuthTries >= 3) {
                registrationFailed("Wrong username or password (" + code + " " + reason(msg) + ")");
                return;
            }
            regAuthTries++;
            regAuthSent = true;
            String user = phone.GetFieldAuthusername().trim().length() > 0 ? phone.GetFieldAuthusername().trim() : phone.GetFieldUsername().trim();
            String value = netUtil.digestAuthHeader(challenge, "sip:" + domain, "REGISTER", user, phone.GetFieldPwd());
            sendRegister((code == 401 ? "Authorization: " : "Proxy-Authorization: ") + value + "\r\n");
            return;
        }
        if (code == 423 && regAuthTries < 3) {
            regAuthTries++;
            regExpires = Math.max(regExpires, Session.parseInt(header(msg, "Min-Expires"), regExpires));
            sendRegister(null);
            return;
        }
        if (code >= 300) {
            registrationFailed(code + " " + reason(msg));
            return;
        }
        if (regState == REG_UNREGISTERING || regExpires == 0) {
            regState = REG_NONE;
            regCallId = "";
            phone.SetStatusText("Unregistered");
            netUtil.sendNotification("REGISTER,0,unregistered");
            return;
        }
        int granted = regExpires;
        String c = header(msg, "Contact");
        if (param(c, "expires").length() > 0)
            granted = Session.parseInt(param(c, "expires"), granted);
        else if (header(msg, "Expires").length() > 0)
            granted = Session.parseInt(header(msg, "Expires"), granted);
        float div = netUtil.actualRegisterExpiresDiv > 1 ? netUtil.actualRegisterExpiresDiv : 2;
        // refreshed before it runs out: after the granted time divided (half by default)
        regRefreshAt = Session.now() + (long) (granted * 1000L / div);
        regFailReason = "";
        boolean first = regState != REG_REGISTERED;
        regState = REG_REGISTERED;
        isActive = true;
        if (first) {
            netUtil.log(3, "EVENT,registered at " + domain + " for " + granted + " s");
            phone.SetStatusText("Registered");
            netUtil.sendNotification("REGISTER,1,registered");
        }
    }

    void registrationFailed(String why) {
        regState = REG_FAILED;
        regFailReason = why;
        regRefreshAt = 0;
        netUtil.log(2, "WARNING,registration failed: " + why);
        phone.SetStatusText("Registration failed: " + why);
        netUtil.sendNotification("REGISTER,2," + why);
    }

    // ===== messages in

    void onResponse(String msg, int code) {
        String branch = param(header(msg, "Via"), "branch");
        if (code >= 200)
            pending.remove(branch);
        String method = cseqMethod(msg);
        if (method.equals("REGISTER"))
            onRegisterResponse(msg, code);
    }

    void onRequest(String msg, String host, int port, int source) {
        String method = method(msg);
        if (method.equals("OPTIONS"))
            reply(msg, host, port, source, 200, "OK", "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, INFO, NOTIFY, REFER\r\n");
        else if (!method.equals("ACK"))
            reply(msg, host, port, source, 501, "Not Implemented", "");
    }

    /** Answers a request to where it came from, on the same transport. */
    void reply(String req, String host, int port, int source, int code, String reasonText, String extra) {
        StringBuilder r = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reasonText).append("\r\n");
        int end = req.indexOf("\r\n\r\n");
        for (String line : req.substring(0, end < 0 ? req.length() : end).split("\r\n")) {
            String n = line.indexOf(':') > 0 ? line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.ROOT) : "";
            if (n.equals("via") || n.equals("v") || n.equals("from") || n.equals("f") || n.equals("call-id") || n.equals("i")
                || n.equals("cseq") || n.equals("record-route"))
                r.append(line).append("\r\n");
            else if (n.equals("to") || n.equals("t"))
                r.append(line).append(code > 100 && param(line, "tag").length() < 1 ? ";tag=" + regTag : "").append("\r\n");
        }
        r.append(extra).append(userAgent()).append("Content-Length: 0\r\n\r\n");
        send(r.toString(), host, port, source);
    }

    // ===== messages out

    /** Sends a new request to the next hop and keeps it for retransmission until its final answer. */
    boolean sendRequest(String req, long timeout) {
        long now = Session.now();
        pending.put(param(header(req, "Via"), "branch"), new Object[] { req, routeHost, routePort, now, now + 500, 500L, timeout });
        return transmit(req, routeHost, routePort);
    }

    boolean transmit(String msg, String host, int port) {
        return send(msg, host, port, netUtil.transport);
    }

    /** Sends one message over UDP (0), TCP (1) or TLS (2); false when it cannot go out. */
    boolean send(String msg, String host, int port, int transport) {
        try {
            if (netUtil.logLevel >= 5)
                netUtil.log(5, "SIP,send to " + Session.protocolName(transport) + ":" + host + ":" + port + "\r\n" + msg);
            byte[] data = Session.stringToBytes(msg);
            if (transport == 2) {
                if (tls == null) {
                    tls = new TlsThread(this);
                    return tls.startSend(host, port, data, data.length, null, true, 5000);
                }
                return tls.sendString(host, port, msg, null, false);
            }
            if (transport == 1) {
                Socket s = tcpConns.get(host + ":" + port);
                if (s == null || s.isClosed()) {
                    s = new Socket();
                    s.connect(new InetSocketAddress(host, port), 5000);
                    final Socket conn = s;
                    Thread t = new Thread(() -> readTcp(conn), "siptcpconn");
                    t.setDaemon(true);
                    tcpConns.put(host + ":" + port, s);
                    t.start();
                }
                synchronized (s) {
                    s.getOutputStream().write(data);
                }
                return true;
            }
            udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            return true;
        } catch (Throwable e) {
            netUtil.log(2, "WARNING,cannot send to " + host + ":" + port + ": " + e);
            if (e instanceof java.net.UnknownHostException && method(msg).equals("REGISTER"))
                registrationFailed("Cannot resolve " + host);
            return false;
        }
    }

    void acceptTcp() {
        while (!stopped && tcpServer != null) {
            try {
                Socket s = tcpServer.accept();
                Thread t = new Thread(() -> readTcp(s), "siptcpconn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped && tcpServer != null && !tcpServer.isClosed())
                    netUtil.log(3, "WARNING,sip tcp accept: " + e);
                else
                    return;
            }
        }
    }

    /** Reads SIP messages from one TCP connection (framed by Content-Length) until it closes. */
    void readTcp(Socket s) {
        String host = s.getInetAddress().getHostAddress();
        int port = s.getPort();
        tcpConns.put(host + ":" + port, s);
        byte[] buf = new byte[65536];
        int len = 0;
        try (InputStream in = s.getInputStream()) {
            while (!stopped) {
                int n = in.read(buf, len, buf.length - len);
                if (n < 0)
                    break;
                len += n;
                int used;
                while ((used = messageLength(buf, len)) > 0) {
                    processReceived(host, port, buf, used, localPort, 1, null, s, null);
                    System.arraycopy(buf, used, buf, 0, len - used);
                    len -= used;
                }
            }
        } catch (IOException e) {
            if (!stopped)
                netUtil.log(4, "EVENT,sip tcp connection " + host + ":" + port + " closed: " + e);
        }
        tcpConns.remove(host + ":" + port, s);
    }

    /** The length of the first whole message in buf (headers and Content-Length body; a bare CRLF keep-alive too), 0 while incomplete. */
    static int messageLength(byte[] buf, int len) {
        int skip = 0;
        while (skip < len && (buf[skip] == '\r' || buf[skip] == '\n'))
            skip++;
        if (skip > 0)
            return skip;
        for (int i = 0; i + 3 < len; i++) {
            if (buf[i] == '\r' && buf[i + 1] == '\n' && buf[i + 2] == '\r' && buf[i + 3] == '\n') {
                String head = new String(buf, 0, i, java.nio.charset.StandardCharsets.UTF_8);
                int total = i + 4 + Math.max(0, Session.parseInt(header(head + "\r\n\r\n", "Content-Length"), 0));
                return total <= len ? total : 0;
            }
        }
        return 0;
    }

    void closeTransports() {
        try {
            if (udp != null)
                udp.close();
            if (tcpServer != null)
                tcpServer.close();
            for (Socket s : tcpConns.values())
                s.close();
        } catch (IOException e) {
            // closing anyway
        }
        if (tls != null)
            tls.terminate();
        udp = null;
        tcpServer = null;
        tls = null;
        tcpConns.clear();
    }

    /** Ends the thread: the registration is removed first unless API_NoUnregister said otherwise. */
    public void shutdown(boolean unregister) {
        if (unregister && !phone.nounregister && regState == REG_REGISTERED) {
            register(true);
            long until = Session.now() + (netUtil.waitForUnregister > 0 ? netUtil.waitForUnregister : 2000);
            while (regState == REG_UNREGISTERING && Session.now() < until)
                Session.sleep(20);
        }
        stopped = true;
        if (inetCheck != null)
            inetCheck.requestStop();
        synchronized (this) {
            closeTransports();
            pending.clear();
        }
        isActive = false;
        netUtil.initState = 0;
        netUtil.sipLevel = 0;
    }

    // ===== message text

    String via() {
        String branch = "z9hG4bK" + newId();
        return "Via: SIP/2.0/" + Session.protocolName(netUtil.transport).toUpperCase(Locale.ROOT) + " " + localIp + ":" + localPort
            + ";branch=" + branch + (netUtil.useRport ? ";rport" : "") + "\r\n";
    }

    String fromAddress(String user) {
        String display = phone.GetFieldDisplayname().trim();
        return (display.length() > 0 ? "\"" + display + "\" " : "") + "<sip:" + user + "@" + domain + ">";
    }

    String contact(String user) {
        return "<sip:" + user + "@" + localIp + ":" + localPort
            + (netUtil.transport == 1 ? ";transport=tcp" : netUtil.transport == 2 ? ";transport=tls" : "") + ">";
    }

    String userAgent() {
        return "User-Agent: " + (Session.userAgent.length() > 0 ? Session.userAgent : "QuariVia " + Session.buildNumber) + "\r\n";
    }

    static String newId() {
        return Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime() & 0xffffff);
    }

    /** The value of the first header of that name (or its compact form) in a SIP message; "" if none. */
    static String header(String msg, String name) {
        String compact = COMPACT.getOrDefault(name.toLowerCase(Locale.ROOT), "");
        int end = msg.indexOf("\r\n\r\n");
        for (String line : msg.substring(0, end < 0 ? msg.length() : end).split("\r\n")) {
            int c = line.indexOf(':');
            if (c < 1 || line.startsWith("SIP/2.0"))
                continue;
            String n = line.substring(0, c).trim();
            if (n.equalsIgnoreCase(name) || n.equalsIgnoreCase(compact))
                return line.substring(c + 1).trim();
        }
        return "";
    }

    static final Map<String, String> COMPACT = Map.of("via", "v", "from", "f", "to", "t", "call-id", "i", "contact", "m",
        "content-length", "l", "content-type", "c", "event", "o", "refer-to", "r", "supported", "k");

    /** A parameter of a header value (tag, branch, expires, or a digest field), without quotes; "" if none. */
    static String param(String value, String name) {
        String low = value.toLowerCase(Locale.ROOT);
        String n = name.toLowerCase(Locale.ROOT) + "=";
        for (int i = low.indexOf(n); i >= 0; i = low.indexOf(n, i + 1)) {
            char before = i > 0 ? low.charAt(i - 1) : ' ';
            if (before != ';' && before != ',' && before != ' ')
                continue;
            String v = value.substring(i + n.length());
            if (v.startsWith("\""))
                return v.indexOf('"', 1) > 0 ? v.substring(1, v.indexOf('"', 1)) : v.substring(1);
            int e = 0;
            while (e < v.length() && ";,> \r\n".indexOf(v.charAt(e)) < 0)
                e++;
            return v.substring(0, e);
        }
        return "";
    }

    static String method(String msg) {
        int sp = msg.indexOf(' ');
        return sp > 0 ? msg.substring(0, sp) : "";
    }

    static String cseqMethod(String msg) {
        String c = header(msg, "CSeq");
        return c.indexOf(' ') > 0 ? c.substring(c.indexOf(' ') + 1).trim() : "";
    }

    static String reason(String response) {
        int eol = response.indexOf("\r\n");
        return eol > 12 ? response.substring(12, eol).trim() : "";
    }

    static int portOf(String hostport, int def) {
        String s = hostport;
        if (s.indexOf(';') >= 0)
            s = s.substring(0, s.indexOf(';'));
        int c = s.lastIndexOf(':');
        return c > 0 && s.indexOf(']', c) < 0 && (s.indexOf(':') == c || s.startsWith("[")) ? Session.parseInt(s.substring(c + 1), def) : def;
    }
}
