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
public class SipStack extends Thread {
    public Session netUtil = null;
    /** the account is enabled/registered */
    public boolean isActive = false;
    public boolean busy = false;

    /** registration states */
    static final int REG_NONE = 0, REG_REGISTERING = 1, REG_REGISTERED = 2, REG_FAILED = 3, REG_UNREGISTERING = 4;

    QuariVia phone;
    DatagramSocket udp;
    ServerSocket tcpServer;
    /** the thread that accepts on tcpServer; the main loop receives on udp holding receiving */
    Thread acceptor;
    final Object receiving = new Object();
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
    /**
     * Queued work from postAction, each entry {action, call, line, target, text}; only the main
     * thread takes entries out.
     */
    final LinkedList<Object[]> actions = new LinkedList<>();
    /** requests waiting for their final answer by Via branch: {text, host, port, first sent, next resend, interval, timeout} */
    final Map<String, Object[]> pending = new LinkedHashMap<>();

    /**
     * One of the REG_ constants.
     */
    int regState = REG_NONE;
    String regFailReason = "";
    String regCallId = "", regTag = "";
    /**
     * regAuthTries counts both credential retries and 423 retries of one register call.
     */
    int regCseq, regExpires, regAuthTries;
    /**
     * 0 means no refresh is due.
     */
    long regRefreshAt;
    /** the answer to the last REGISTER whose credentials were sent, to tell a rejected password from a first challenge */
    boolean regAuthSent;

    public SipStack(Session n) {
        netUtil = n;
        phone = n.phone;
        n.sipStack = this;
        setName("mainthread");
        setDaemon(true);
    }

    /**
     * Parses one complete SIP message received over TLS or the tunnel and dispatches it; conn lets
     * it answer on the same connection. Returns false if the message was not accepted.
     */
    public boolean processReceived(String host, int port, byte[] buf, int len, int localPort, int source,
            Object udpHandle, Object tcpHandle, TlsThread conn) {
        // one char per byte: binary bodies (SMS) stay whole; text bodies are decoded where they are read
        String msg = new String(buf, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1);
        // Whitespace only is taken as a keep-alive and leaves lastReceiveTime as it was.
        if (msg.trim().length() < 1)
            return true; // a keep-alive
        int eol = msg.indexOf("\r\n");
        // The first line must be non-empty, and the text must carry SIP/2.0 somewhere.
        if (eol < 1 || !msg.contains("SIP/2.0")) {
            netUtil.log(3, "WARNING,not a SIP message from " + host + ":" + port);
            return false;
        }
        netUtil.lastReceiveTime = Session.now();
        if (source == 2 && netUtil.tunnel != null)
            source = netUtil.transport; // from the tunnel: answered through it
        if (netUtil.logLevel >= 5)
            netUtil.log(5, "SIP,recv from " + Session.protocolName(source) + ":" + host + ":" + port + "\r\n" + msg);
        // Dispatch runs under the stack lock, like the timers and the API calls, so dialogs and
        // pending change one thread at a time.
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
        // Lets the main thread notice the queue early; runActions still runs every round, at the
        // latest after the 20 ms receive timeout.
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

    public synchronized boolean hasCallInProgress() {
        return getCallCount() > 0;
    }

    public synchronized boolean hasCallInSpeaking() {
        return getConnectedCallCount() > 0;
    }

    public synchronized int getCallCount() {
        int n = 0;
        for (ActiveCall c : calls)
            if (c.isActive())
                n++;
        return n;
    }

    public synchronized int getConnectedCallCount() {
        int n = 0;
        for (ActiveCall c : calls)
            if (c.isConnected())
                n++;
        return n;
    }

    /** the call that rings here and is not ignored, if any */
    public synchronized ActiveCall getIncomingCall() {
        for (ActiveCall c : calls)
            if (c.state == ActiveCall.INCOMING && !c.ignored)
                return c;
        return null;
    }

    /** a page reconnected: its status is sent again */
    public void update() {
        phone.oldstatustext = "";
        phone.asyncrec_statuschanged = true;
    }

    /**
     * Resolves the server and the outbound proxy and opens the SIP port (UDP and TCP on the same
     * number; TLS goes through TlsThread). Runs once; AsyncTask's TASK_MAINLOGICPREINIT may run it before the thread starts.
     */
    public synchronized void init() {
        // Runs once per binding: closeTransports sets udp back to null, so a restart binds again;
        // after shutdown it never runs.
        if (udp != null || stopped)
            return;
        try {
            netUtil.initState = 1;
            domain = phone.GetFieldServer().trim();
            if (domain.toLowerCase(Locale.ROOT).startsWith("sip:"))
                domain = domain.substring(4);
            String next = phone.usr_proxydomainandport.trim().length() > 0 ? phone.usr_proxydomainandport.trim() : domain;
            // Without a port, TLS goes to 5061 and the other transports to 5060.
            int defport = netUtil.transport == 2 ? 5061 : 5060;
            routeHost = Session.hostPart(next);
            routePort = portOf(next, defport);
            // A DNS lookup only for a name without a port; an explicit port or an IP address is
            // used as written.
            if (!netUtil.hasPort(next) && !netUtil.isIpAddress(routeHost)) {
                // a name without a port: its SRV target (else its address) for this transport
                String found = netUtil.resolveServer(next, false);
                if (found.length() > 0) {
                    routeHost = Session.hostPart(found);
                    routePort = portOf(found, defport);
                }
            }
            if (netUtil.transport >= 3)
                TunnelThread.open(netUtil);
            if (netUtil.transport >= 2)
                netUtil.detectProxy(routeHost);
            phone.serverdomainandport = domain;
            phone.serveraddr = Session.hostPart(domain);
            phone.serverport = portOf(domain, defport);
            phone.proxyaddr = routeHost;
            phone.proxyport = routePort;
            // Before the bind, because the probe itself runs on the SIP port.
            if (Session.useStun > 0 && netUtil.natCheckState == 0)
                checkNat();
            InetAddress bind = netUtil.bindIp.length() > 0 ? InetAddress.getByName(netUtil.bindIp) : null;
            // A negative signalingPort becomes 0, which is any free port; with no bindIp the
            // socket is bound to every local address.
            udp = new DatagramSocket(new InetSocketAddress(bind, Math.max(0, netUtil.signalingPort)));
            localPort = udp.getLocalPort();
            // With this timeout the main loop comes round at least every 20 ms for its actions and
            // timers.
            udp.setSoTimeout(20);
            try {
                tcpServer = new ServerSocket();
                // TCP listens on the port number UDP got; if that fails, only UDP (and TLS through
                // TlsThread) stays.
                tcpServer.setReuseAddress(true);
                tcpServer.bind(new InetSocketAddress(bind, localPort));
                Thread t = acceptor = new Thread(this::acceptTcp, "siptcp");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                tcpServer = null;
                netUtil.log(3, "WARNING,no SIP TCP listener on " + localPort + ": " + e);
            }
            // With no server or proxy the address in Via and Contact is the loopback.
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
        // The stack waits for the probe, then stops it and gives it 1.5 s more to end.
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
        // The lock is released between polls, because the answer removes the entry in onResponse
        // under this same lock.
        while (Session.now() - start < wait) {
            synchronized (this) {
                if (!pending.containsKey(branch))
                    return Session.now() - start;
            }
            Session.sleep(10);
        }
        synchronized (this) {
            // Removed on giving up, so runTimers resends it no more.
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
        // The 12-byte transaction ID.
        for (int i = 8; i < 20; i++)
            req[i] = (byte) netUtil.randomInt(0, 255);
        try {
            // Sent from the SIP socket, so the NAT mapping kept alive is the SIP port's own; with
            // udp null the exception makes this return false.
            udp.send(new DatagramPacket(req, req.length, InetAddress.getByName(Session.hostPart(server)), portOf(server.trim(), 3478)));
            netUtil.log(5, "EVENT,nat keep-alive sent to " + server);
            return true;
        } catch (Exception e) {
            netUtil.log(3, "WARNING,nat keep-alive to " + server + " failed: " + e);
            return false;
        }
    }

    /**
     * Closes every transport, binds again through init and registers again when a registration was
     * held, running or asked for by auto_register.
     */
    public void restart(boolean force) {
        netUtil.log(3, "EVENT,sip stack restart" + (force ? " (forced)" : ""));
        boolean reg;
        synchronized (this) {
            reg = regState == REG_REGISTERED || regState == REG_REGISTERING || phone.auto_register > 0;
            closeTransports();
            regState = REG_NONE;
            pending.clear();
        }
        // the old sockets are let go by their threads (out of receive and accept) before the port is bound again
        synchronized (receiving) {
            for (Thread a = acceptor; a != null && a.isAlive() && a != Thread.currentThread();)
                Session.sleep(5);
        }
        // init and register take the stack lock themselves.
        init();
        if (reg)
            register(false);
    }

    /**
     * The main loop: receives UDP, then runs the queued actions and the timers, until shutdown
     * sets stopped.
     */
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
                // A local copy, since restart and shutdown set udp to null from other threads.
                DatagramSocket u = udp;
                if (u != null) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        synchronized (receiving) { u.receive(p); }
                        // buf is reused on the next round, and processReceived turns it into a
                        // String at once.
                        processReceived(p.getAddress().getHostAddress(), p.getPort(), buf, p.getLength(), localPort, 0, u, null, null);
                    } catch (SocketTimeoutException e) {
                        // nothing arrived: time for the actions and timers
                    }
                } else {
                    Session.sleep(20);
                }
                // Clears an interrupt from postAction, so later sleeps are not cut short.
                Thread.interrupted();
                runActions();
                runTimers();
            } catch (Throwable e) {
                if (!stopped) {
                    netUtil.logError(3, "sip mainthread", e);
                    // The pause keeps a failure that repeats from spinning the loop.
                    Session.sleep(100);
                }
            }
        }
        isActive = false;
    }

    /**
     * Runs every queued action on this thread in queue order; an unknown action number is dropped.
     */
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
            else if (action == 1)
                sendIm((String) a[3], (String) a[4]);
            else if (action == 27)
                contactListRequest();
            else if (action == 34)
                restart(false); // the connection is made again (push turned on)
        }
    }

    /** retransmits unanswered requests over UDP, gives up on the ones that time out, refreshes the registration */
    synchronized void runTimers() {
        long now = Session.now();
        List<String> timedOut = new ArrayList<>();
        for (Iterator<Map.Entry<String, Object[]>> it = pending.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object[]> e = it.next();
            Object[] t = e.getValue();
            // The timeout is measured from the first send, in ms.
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
        // Handled after the loop, because onTimeout may restart and clear pending while it is
        // iterated.
        for (String req : timedOut)
            onTimeout(req);
        refreshSubscriptions(now);
        if (regState == REG_REGISTERED && regRefreshAt > 0 && now >= regRefreshAt) {
            // Cleared first, so one due refresh sends one REGISTER; the answer sets the next time.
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

    /**
     * A request got no final answer: a current REGISTER fails the registration, and an INVITE ends
     * its call.
     */
    void onTimeout(String req) {
        String method = method(req);
        netUtil.log(3, "WARNING," + method + " timed out (no answer from " + routeHost + ":" + routePort + ")");
        // Only the current registration's Call-ID counts; an older REGISTER's timeout changes
        // nothing.
        if (method.equals("REGISTER") && header(req, "Call-ID").equals(regCallId)) {
            registrationFailed("No response from the server (timeout)");
            // with srvcanfailower the next server of the SRV answer takes over
            if (netUtil.dnsCanFailover > 0 && netUtil.failover(domain))
                restart(false);
        } else if (method.equals("INVITE") && findCall(header(req, "Call-ID")) != null)
            findCall(header(req, "Call-ID")).end("No response (timeout)");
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
        // A fresh Call-ID and tag when starting over; a refresh keeps both, so the server sees the
        // same binding.
        if (regCallId.length() < 1 || regState == REG_NONE || regState == REG_FAILED) {
            regCallId = newId() + "@" + localIp;
            regTag = newId();
        }
        // Without a registerInterval, 300 s are asked for.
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

    /**
     * Builds and sends one REGISTER; auth is a whole header line with its CRLF, or null.
     */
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
        // The timeout is never under 2 s.
        return sendRequest(r, Math.max(2, Session.registerTimeout) * 1000L);
    }

    /**
     * Handles only final answers to the current registration's Call-ID.
     */
    void onRegisterResponse(String msg, int code) {
        if (code < 200 || !header(msg, "Call-ID").equals(regCallId))
            return;
        if (code == 401 || code == 407) {
            String challenge = header(msg, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            boolean stale = param(challenge, "stale").equalsIgnoreCase("true");
            // A second challenge after credentials went out means they were refused, unless the
            // server calls the nonce stale; at most 3 tries.
            if ((regAuthSent && !stale) || regAuthTries >= 3) {
                registrationFailed("Wrong username or password (" + code + " " + reason(msg) + ")");
                return;
            }
            regAuthTries++;
            regAuthSent = true;
            String user = phone.GetFieldAuthusername().trim().length() > 0 ? phone.GetFieldAuthusername().trim() : phone.GetFieldUsername().trim();
            // The digest uses the same Request-URI as sendRegister, "sip:" plus the domain.
            String value = netUtil.digestAuthHeader(challenge, "sip:" + domain, "REGISTER", user, phone.GetFieldPwd());
            sendRegister((code == 401 ? "Authorization: " : "Proxy-Authorization: ") + value + "\r\n");
            return;
        }
        if (code == 423 && regAuthTries < 3) {
            regAuthTries++;
            // The expiry is only raised: asked 300, Min-Expires 600 gives 600; a missing or
            // unreadable Min-Expires keeps 300.
            regExpires = Math.max(regExpires, Session.parseInt(header(msg, "Min-Expires"), regExpires));
            sendRegister(null);
            return;
        }
        if (code >= 300) {
            registrationFailed(code + " " + reason(msg));
            return;
        }
        // A 2xx to the Expires 0 REGISTER ends the binding; the empty Call-ID makes the next
        // register start a new one.
        if (regState == REG_UNREGISTERING || regExpires == 0) {
            regState = REG_NONE;
            regCallId = "";
            phone.SetStatusText("Unregistered");
            netUtil.sendNotification("REGISTER,0,unregistered");
            return;
        }
        int granted = regExpires;
        String c = header(msg, "Contact");
        // The expires of the first Contact wins over the Expires header, and either wins over the
        // value asked.
        if (param(c, "expires").length() > 0)
            granted = Session.parseInt(param(c, "expires"), granted);
        else if (header(msg, "Expires").length() > 0)
            granted = Session.parseInt(header(msg, "Expires"), granted);
        float div = netUtil.actualRegisterExpiresDiv > 1 ? netUtil.actualRegisterExpiresDiv : 2;
        // refreshed before it runs out: after the granted time divided (half by default)
        regRefreshAt = Session.now() + (long) (granted * 1000L / div);
        regFailReason = "";
        // Status and notification only on the change to registered, not on refreshes.
        boolean first = regState != REG_REGISTERED;
        regState = REG_REGISTERED;
        isActive = true;
        if (first) {
            netUtil.log(3, "EVENT,registered at " + domain + " for " + granted + " s");
            phone.SetStatusText("Registered");
            netUtil.sendNotification("REGISTER,1,registered");
            if (phone.auto_call && phone.hascalltosetting) {
                phone.auto_call = false; // once
                phone.API_Call(-1, phone.GetFieldCallto());
            }
        }
    }

    /**
     * Marks the registration failed, stops its refresh and tells the status line and the page.
     */
    void registrationFailed(String why) {
        regState = REG_FAILED;
        regFailReason = why;
        regRefreshAt = 0;
        netUtil.log(2, "WARNING,registration failed: " + why);
        phone.SetStatusText("Registration failed: " + why);
        netUtil.sendNotification("REGISTER,2," + why);
    }

    // ===== calls

    final List<ActiveCall> calls = new ArrayList<>();
    String lastCallDetails = "";

    ActiveCall findCall(String callId) {
        for (ActiveCall c : calls)
            if (c.callId.equals(callId))
                return c;
        return null;
    }

    /** the line the buttons and the API act on when they name none (API_SetLine, the line combo box) */
    int selectedLine = 1;

    /** the active call on a line; line -1 takes the selected line's call, else the first active call */
    synchronized ActiveCall callOnLine(int line) {
        // Line -2 skips the selected line and takes the first active call on any line.
        if (line < 0 && line != -2 && callOnLine(selectedLine) != null)
            return callOnLine(selectedLine);
        for (ActiveCall c : calls)
            if (c.isActive() && (line < 0 || c.line == line))
                return c;
        return null;
    }

    synchronized List<ActiveCall> conferenceCalls() {
        List<ActiveCall> l = new ArrayList<>();
        for (ActiveCall c : calls)
            if (c.conference && c.isConnected())
                l.add(c);
        return l;
    }

    /** A new call on a line (-1: the first free one, up to maxlines); null when the line is busy or none is free. */
    synchronized ActiveCall newCall(int line, boolean incoming) {
        // Finished calls are dropped first, so their lines count as free.
        calls.removeIf(c -> c.state >= ActiveCall.FINISHED);
        int max = Math.max(1, Session.maxLines);
        if (line < 1)
            for (int l = 1; l <= max && line < 1; l++)
                if (callOnLine(l) == null)
                    line = l;
        // An explicit line out of 1 to maxlines, or busy, gives null.
        if (line < 1 || line > max || callOnLine(line) != null)
            return null;
        ActiveCall c = new ActiveCall(this, line, incoming);
        calls.add(c);
        return c;
    }

    /**
     * An outgoing call on a line (-1 for the first free one); false when no line is free.
     */
    synchronized boolean call(int line, String target) {
        if (udp == null)
            init();
        ActiveCall c = newCall(line, false);
        if (c == null) {
            netUtil.log(2, "WARNING,no free line for the call to " + target);
            return false;
        }
        return c.call(target);
    }

    void onInvite(String msg, String host, int port, int source) {
        ActiveCall c = newCall(-1, true);
        if (c == null) {
            // Every line busy: answered 486 without making a call.
            reply(msg, host, port, source, 486, "Busy Here", "");
            return;
        }
        c.onInvite(msg, host, port, source);
    }

    /** A number, user, user@host or sip: URI as a SIP URI; a bare number or user is at the server's domain. */
    String targetUri(String target) {
        String t = target.trim();
        if (t.toLowerCase(Locale.ROOT).startsWith("sip:"))
            return t;
        // An '@' at position 0 does not count, so "@host" gets the domain added.
        return "sip:" + (t.indexOf('@') > 0 ? t : t + "@" + domain);
    }

    /** Requests go to the outbound proxy or the server; with neither, to the host of the URI. */
    String nextHop(String uri) {
        return routeHost.length() > 0 ? routeHost : Session.hostPart(uriHost(uri));
    }

    int nextPort(String uri) {
        return routeHost.length() > 0 ? routePort : portOf(uriHost(uri), 5060);
    }

    static String uriHost(String uri) {
        // "<sip:alice@host:5070>" gives "host:5070"; with no '@' the whole URI is kept, less its
        // "sip:".
        String u = uri.replaceAll("^<|>$", "");
        u = u.substring(u.indexOf('@') + 1);
        return u.startsWith("sip:") ? u.substring(4) : u;
    }

    static String body(String msg) {
        int i = msg.indexOf("\r\n\r\n");
        // "" when there is no blank line.
        return i < 0 ? "" : msg.substring(i + 4);
    }

    /** every value of a header, in order, a header line with commas counting once */
    static List<String> headers(String msg, String name) {
        List<String> l = new ArrayList<>();
        int end = msg.indexOf("\r\n\r\n");
        for (String line : msg.substring(0, end < 0 ? msg.length() : end).split("\r\n"))
            if (line.indexOf(':') > 0 && line.substring(0, line.indexOf(':')).trim().equalsIgnoreCase(name))
                l.add(line.substring(line.indexOf(':') + 1).trim());
        return l;
    }

    // ===== messaging

    /** a subscription, a watcher's subscription to this phone, or a MESSAGE: what builds its next request */
    static class Dialog {
        /**
         * Every new dialog gets a fresh Call-ID and local tag.
         */
        String callId = newId(), event = "", user = "", uri = "", target = "", localTag = newId(), remoteTag = "", route = "", auth = "";
        int cseq, authTries, expires;
        /** when a subscription is refreshed, or a watcher's runs out */
        long refreshAt;
        /** method, extra headers, content type and body of the last request, sent again with credentials on 401/407 */
        String[] last;
    }

    /** subscriptions made here (presence, dialog for BLF, message-summary), watchers of this phone, MESSAGEs waiting: by Call-ID */
    final Map<String, Dialog> subscriptions = new LinkedHashMap<>(), watchers = new LinkedHashMap<>(), outgoing = new LinkedHashMap<>();
    /** by user: the last presence seen ({basic, note}) and BLF state */
    final Map<String, String[]> presenceOf = new ConcurrentHashMap<>();
    final Map<String, String> blfOf = new ConcurrentHashMap<>();
    /** the last messages in and out; peerMsg is the last INVITE received or answer to one sent; lastRecOf by peer user */
    volatile String lastRec = "", lastSent = "", lastRecInvite = "", lastSentInvite = "", peerMsg = "", serverMsg = "";
    final Map<String, String> lastRecOf = new ConcurrentHashMap<>();
    /** SMS parts waiting for the rest, by sender and reference */
    final Map<String, String[]> smsParts = new LinkedHashMap<>();
    int smsRef;

    /** The dialog's next request (out of dialog while it has no remote tag); the configured custom headers go with it. */
    synchronized boolean request(Dialog d, String method, String extra, String type, String body) {
        if (udp == null)
            init();
        // Saved before sending, so a 401 or 407 can send the same request again.
        d.last = new String[] { method, extra, type, body };
        String user = phone.GetFieldUsername().trim();
        // d.route is empty or a whole Route line with its CRLF.
        String r = method + " " + d.target + " SIP/2.0\r\n" + via() + "Max-Forwards: 70\r\n" + d.route
            + "From: " + fromAddress(user) + ";tag=" + d.localTag + "\r\n"
            + "To: <" + d.uri + ">" + (d.remoteTag.length() > 0 ? ";tag=" + d.remoteTag : "") + "\r\n"
            + "Call-ID: " + d.callId + "\r\n" + "CSeq: " + (++d.cseq) + " " + method + "\r\n"
            + (method.equals("MESSAGE") ? "" : "Contact: " + contact(user) + "\r\n") + extra + d.auth
            + customHeaders(false) + userAgent()
            + (body.length() > 0 ? "Content-Type: " + type + "\r\n" : "") + "Content-Length: " + body.length() + "\r\n\r\n" + body;
        return sendRequest(r, 32000);
    }

    /** the custom headers (customsipheader, API_SetSIPHeader); an INVITE adds the User-to-User data (sip_uui, API_SetUUI) */
    String customHeaders(boolean invite) {
        return lines(netUtil.customSipHeader) + (invite && netUtil.sipUui.trim().length() > 0 ? "User-to-User: " + netUtil.sipUui.trim() + "\r\n" : "");
    }

    /** CRLF-separated lines with the last CRLF, "" for none */
    static String lines(String text) {
        // A null or blank text gives "".
        return text == null || text.trim().length() < 1 ? "" : text.trim() + "\r\n";
    }

    Dialog outDialog(String to) {
        Dialog d = new Dialog();
        d.uri = d.target = targetUri(to);
        d.user = userOf(d.uri);
        return d;
    }

    /** the user part of an address (a header value or a URI) */
    static String userOf(String addr) {
        // "\"Bob\" <sip:bob@host>;tag=1" gives "bob": the part after "sip:" or "tel:" up to the
        // first of @ ; > : or space.
        String s = addr.indexOf("sip:") >= 0 ? addr.substring(addr.indexOf("sip:") + 4) : addr.indexOf("tel:") >= 0 ? addr.substring(addr.indexOf("tel:") + 4) : addr;
        int e = 0;
        while (e < s.length() && "@;>: ".indexOf(s.charAt(e)) < 0)
            e++;
        return s.substring(0, e);
    }

    /** the URI in a From/To/Contact value */
    static String uriIn(String value) {
        // "<sip:a@h;transport=tcp>;tag=x" gives the bracketed URI with its parameter; without
        // brackets the value is cut at its first ';'; an unclosed '<' gives "".
        String v = value.indexOf('<') >= 0 ? value.substring(value.indexOf('<') + 1, Math.max(value.indexOf('<') + 1, value.indexOf('>'))) : value;
        return v.indexOf(';') > 0 && value.indexOf('<') < 0 ? v.substring(0, v.indexOf(';')) : v.trim();
    }

    /** the Route header of a dialog from the Record-Route of a message (reversed for the side that sent the request) */
    static String routeOf(String msg, boolean reverse) {
        List<String> rr = new ArrayList<>();
        for (String v : headers(msg, "Record-Route"))
            for (String r : v.split(",\\s*(?=<)"))
                rr.add(r.trim());
        if (reverse)
            java.util.Collections.reverse(rr);
        return rr.isEmpty() ? "" : "Route: " + String.join(", ", rr) + "\r\n";
    }

    /** text as it goes on the wire (UTF-8 bytes, one char each) and back */
    static String wire(String text) {
        // wire and unwire undo each other for any text.
        return new String(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static String unwire(String wire) {
        return new String(wire.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** the text of the first element of that name in an XML body, any namespace prefix */
    static String xmlValue(String xml, String tag) {
        // tag goes into the pattern as it is, so it must be a plain element name; a first element
        // holding other elements gives "".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:[\\w-]+:)?" + tag + "\\b[^>]*>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /** A MESSAGE to a user or number: extra headers and a body of that type (text goes as UTF-8). */
    public synchronized boolean message(String to, String extra, String type, String body) {
        if (to.trim().length() < 1 || body.length() < 1)
            return false;
        Dialog d = outDialog(to);
        outgoing.put(d.callId, d);
        // An SMS body is already one char per byte; any other body is turned into wire form here.
        return request(d, "MESSAGE", extra, type.length() > 0 ? type : "text/plain;charset=UTF-8", type.startsWith("application/vnd.3gpp.sms") ? body : wire(body));
    }

    /** A chat message; subject may be empty. */
    public boolean sendChat(String to, String subject, String text) {
        return message(to, subject.trim().length() > 0 ? "Subject: " + wire(subject.trim()) + "\r\n" : "", "", text);
    }

    /** action 1 (the chat windows): an SMS where the phone sends SMS (ims3gpp_sms), else a chat message */
    void sendIm(String to, String text) {
        if (!(Session.ims3gppSms > 0 ? sendSms(to, text) : sendChat(to, "", text)))
            netUtil.log(2, "WARNING,message to " + to + " not sent");
    }

    /** The "is composing" notice of RFC 3994. */
    public boolean sendComposing(String to) {
        return message(to, "", "application/im-iscomposing+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
            + "<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>");
    }

    /**
     * An SMS: with ims3gpp_sms as 3GPP TS 24.341 says, RP-DATA carrying the SUBMIT TPDU (one per part)
     * in MESSAGEs to the service centre (ims3gpp_smsc, else the peer itself); without it a text MESSAGE.
     */
    public synchronized boolean sendSms(String to, String text) {
        if (Session.ims3gppSms < 1)
            return sendChat(to, "", text);
        if (to.trim().length() < 1 || text.length() < 1)
            return false;
        String smsc = Session.ims3gppSmsc.trim().length() > 0 ? Session.ims3gppSmsc.trim() : to;
        String sc = userOf(targetUri(smsc));
        // The reference wraps within 0 to 255 and serves as the RP message reference as well as in
        // the TPDUs.
        smsRef = (smsRef + 1) & 0xff;
        boolean ok = true;
        for (byte[] tpdu : sms.SubmitTpdu.encode(userOf(targetUri(to)), text, smsRef, smsRef, Session.ims3gppSmsMultipart > 0)) {
            java.io.ByteArrayOutputStream rp = new java.io.ByteArrayOutputStream();
            rp.write(0); // RP-DATA, MS to network
            rp.write(smsRef);
            rp.write(0); // no RP-OA
            // An SMSC address with digits goes into RP-DA; without digits RP-DA is empty.
            if (sc.replaceAll("[^0-9]", "").length() > 0)
                rp.writeBytes(sms.SmsCodec.encodeAddress(sc, true));
            else
                rp.write(0);
            // A single length byte, so each TPDU has to fit in 255 bytes.
            rp.write(tpdu.length);
            rp.writeBytes(tpdu);
            // Every part goes in its own MESSAGE; all are tried, and one failure makes the result
            // false.
            ok &= message(smsc, "Request-Disposition: no-fork\r\n", "application/vnd.3gpp.sms", new String(rp.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        return ok;
    }

    void onMessage(String msg, String host, int port, int source) {
        String from = userOf(header(msg, "From"));
        String type = header(msg, "Content-Type").toLowerCase(Locale.ROOT);
        String body = body(msg);
        // A message without a Content-Type is taken as text.
        if (type.length() > 0 && !type.startsWith("text/") && !type.startsWith("application/im-iscomposing+xml") && !type.startsWith("application/vnd.3gpp.sms")) {
            reply(msg, host, port, source, 415, "Unsupported Media Type", "Accept: text/plain, application/im-iscomposing+xml, application/vnd.3gpp.sms\r\n");
            return;
        }
        // Accepted with 200 before its content is handled.
        reply(msg, host, port, source, 200, "OK", "");
        if (type.startsWith("application/im-iscomposing+xml"))
            netUtil.sendNotification("CHATCOMPOSING," + from + "," + xmlValue(body, "state"));
        else if (type.startsWith("application/vnd.3gpp.sms"))
            onSms(from, body.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        else
            chatIn(from, unwire(body));
    }

    /** an incoming chat or SMS text: to the page's notifications and the chat window */
    void chatIn(String from, String text) {
        netUtil.log(3, "EVENT,chat from " + from + ": " + text);
        // Line breaks become \n, so a notification is always one line.
        netUtil.sendNotification("CHAT," + from + "," + text.replace("\r", "").replace("\n", "\\n"));
        if (phone.isShowing())
            javax.swing.SwingUtilities.invokeLater(() -> {
                phone.API_Chat(from);
                phone.chatframe.appendIncoming(from, text);
            });
    }

    /** RP-DATA with a DELIVER (or a peer's SUBMIT) TPDU: acknowledged by RP-ACK, its parts joined, then shown like a chat */
    void onSms(String from, byte[] rp) {
        // The message type is in the low 3 bits of the first byte; RP data of 0 or 1 bytes counts
        // as type 7 and is only logged.
        int mti = rp.length > 1 ? rp[0] & 7 : 7;
        if (mti > 1) {
            netUtil.log(4, "EVENT,sms " + (mti == 2 || mti == 3 ? "delivered" : "report " + mti) + " (" + from + ")");
            return;
        }
        // After type and reference come RP-OA and RP-DA, each a length byte and that many bytes,
        // then the TPDU's own length byte.
        int pos = 2;
        pos += 1 + (rp[pos] & 0xff); // RP-OA
        pos += 1 + (rp[pos] & 0xff); // RP-DA
        sms.DeliverTpdu t = sms.DeliverTpdu.parse(java.util.Arrays.copyOfRange(rp, pos + 1, pos + 1 + (rp[pos] & 0xff)));
        sms.SmsDeliverPdu pdu = new sms.SmsDeliverPdu(t, from, t.getConcatSequence());
        // The RP-ACK goes back to the sender with the received message reference.
        message(from, "", "application/vnd.3gpp.sms", new String(new byte[] { 2, rp[1] }, java.nio.charset.StandardCharsets.ISO_8859_1));
        String sender = pdu.getSenderAddress().getValue() != null ? pdu.getSenderAddress().getValue() : from;
        String text = t.getText();
        if (t.hasConcatInfo() && t.getConcatTotal() > 1) {
            // Parts are gathered by sender and concatenation reference, in an array as long as the
            // total given.
            String[] parts = smsParts.computeIfAbsent(sender + "/" + t.getConcatReference(), k -> new String[t.getConcatTotal()]);
            // A sequence number past the total is dropped; the same part again overwrites the
            // earlier copy.
            if (t.getConcatSequence() <= parts.length)
                parts[t.getConcatSequence() - 1] = text;
            // Shown only once every part is there.
            if (java.util.Arrays.asList(parts).contains(null))
                return;
            smsParts.remove(sender + "/" + t.getConcatReference());
            text = String.join("", parts);
        }
        netUtil.log(4, "EVENT,sms from " + sender + " (" + pdu.getEncoding() + ")");
        chatIn(sender, text);
    }

    /** SUBSCRIBE to an event (presence, dialog, message-summary) of each user in the list; expires 0 ends those held. */
    public synchronized boolean subscribe(String event, String userlist, int expires) {
        boolean ok = false;
        // Users may be separated by commas, semicolons or whitespace.
        for (String u : userlist.split("[,;\\s]+")) {
            if (u.length() < 1)
                continue;
            Dialog d = null;
            // An existing subscription to the same event and user is used again, so no second
            // dialog is made.
            for (Dialog s : subscriptions.values())
                if (s.event.equals(event) && s.user.equals(userOf(targetUri(u))))
                    d = s;
            if (d == null) {
                // Ending a subscription that does not exist sends nothing.
                if (expires == 0)
                    continue;
                d = outDialog(u);
                d.event = event;
                subscriptions.put(d.callId, d);
            }
            d.expires = expires;
            // The answer to this SUBSCRIBE sets the next refresh time.
            d.refreshAt = 0;
            ok |= resubscribe(d);
        }
        return ok;
    }

    /**
     * A SUBSCRIBE in the dialog with its event, the body type for that event and d.expires.
     */
    boolean resubscribe(Dialog d) {
        String accept = d.event.equals("presence") ? "application/pidf+xml" : d.event.equals("dialog") ? "application/dialog-info+xml" : "application/simple-message-summary";
        return request(d, "SUBSCRIBE", "Event: " + d.event + "\r\nAccept: " + accept + "\r\nExpires: " + d.expires + "\r\n", "", "");
    }

    /** the expiry asked for presence and BLF subscriptions (presenceexpire, 600 s by default) */
    int presenceExpires() {
        return netUtil.presenceExpire > 0 ? (int) netUtil.presenceExpire : 600;
    }

    /** Answers to this block's requests: credentials on 401/407, a subscription's remote tag and route on 2xx. */
    void onMessagingResponse(String msg, int code, String method) {
        String id = header(msg, "Call-ID");
        // The Call-ID is looked up in subscriptions first, then watchers, then outgoing.
        Dialog d = subscriptions.containsKey(id) ? subscriptions.get(id) : watchers.containsKey(id) ? watchers.get(id) : outgoing.get(id);
        // Provisional answers are ignored, and so are answers to anything but the dialog's last
        // method.
        if (d == null || code < 200 || d.last == null || !d.last[0].equals(method))
            return;
        // At most two credential retries per dialog; the counter goes back to 0 on the next other
        // final answer.
        if ((code == 401 || code == 407) && d.authTries++ < 2) {
            String user = phone.GetFieldAuthusername().trim().length() > 0 ? phone.GetFieldAuthusername().trim() : phone.GetFieldUsername().trim();
            d.auth = (code == 401 ? "Authorization: " : "Proxy-Authorization: ")
                + netUtil.digestAuthHeader(header(msg, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate"), d.target, method, user, phone.GetFieldPwd()) + "\r\n";
            // d.auth stays and goes with every later request of the dialog.
            request(d, method, d.last[1], d.last[2], d.last[3]);
            return;
        }
        // A MESSAGE is forgotten at its first final answer other than a challenge that is retried.
        outgoing.remove(id);
        d.authTries = 0;
        if (method.equals("MESSAGE")) {
            netUtil.log(code < 300 ? 4 : 2, (code < 300 ? "EVENT" : "WARNING") + ",message to " + d.user + ": " + code + " " + reason(msg));
            if (d.last[2].startsWith("text/"))
                netUtil.sendNotification("CHATREPORT," + d.user + "," + code + "," + reason(msg));
        } else if (method.equals("SUBSCRIBE")) {
            if (code >= 300 || d.expires == 0) {
                subscriptions.remove(id);
                if (code >= 300)
                    netUtil.log(2, "WARNING," + d.event + " subscription to " + d.user + " refused: " + code + " " + reason(msg));
                return;
            }
            if (d.remoteTag.length() < 1) {
                d.remoteTag = param(header(msg, "To"), "tag");
                d.route = routeOf(msg, true);
                if (header(msg, "Contact").length() > 0)
                    d.target = uriIn(header(msg, "Contact"));
            }
            // Refreshed at three quarters of the granted time: Expires 600 gives 450 s; without an
            // Expires header d.expires is used.
            d.refreshAt = Session.now() + Session.parseInt(header(msg, "Expires"), d.expires) * 750L;
        } else if (method.equals("NOTIFY") && code >= 300) {
            watchers.remove(id);
        }
    }

    /** A watcher subscribes to this phone's presence or call state (BLF): accepted, then told the state. */
    void onSubscribe(String msg, String host, int port, int source) {
        // Event parameters after ';' are ignored.
        String event = header(msg, "Event").split(";")[0].trim();
        if (!event.equals("presence") && !event.equals("dialog")) {
            reply(msg, host, port, source, 489, "Bad Event", "Allow-Events: presence, dialog\r\n");
            return;
        }
        String id = header(msg, "Call-ID");
        Dialog d = watchers.get(id);
        if (d == null) {
            d = new Dialog();
            d.callId = id;
            d.event = event;
            // A refresh carries the tag given earlier; a new subscription gets regTag.
            d.localTag = param(header(msg, "To"), "tag").length() > 0 ? param(header(msg, "To"), "tag") : regTag;
            d.remoteTag = param(header(msg, "From"), "tag");
            d.uri = uriIn(header(msg, "From"));
            d.user = userOf(d.uri);
            // Not reversed, since this side received the request.
            d.route = routeOf(msg, false);
            d.target = uriIn(header(msg, "Contact"));
            d.cseq = 0;
            watchers.put(id, d);
        }
        // Without an Expires header the subscription runs 3600 s; Expires 0 ends it.
        int expires = Session.parseInt(header(msg, "Expires"), 3600);
        d.refreshAt = Session.now() + expires * 1000L;
        reply(msg, host, port, source, 200, "OK", "Expires: " + expires + "\r\nContact: " + contact(phone.GetFieldUsername().trim()) + "\r\n");
        netUtil.log(4, "EVENT," + d.user + " watches " + event + " for " + expires + " s");
        // The current state goes out at once; with Expires 0 as the final terminated NOTIFY.
        notifyWatcher(d, expires == 0);
        if (expires == 0)
            watchers.remove(id);
    }

    /** this phone's presence status as it is shown (lastpresence; Online when none was set) */
    String presenceStatus() {
        return netUtil.lastPresence.trim().length() > 0 ? netUtil.lastPresence.trim() : "Online";
    }

    /** NOTIFY of this phone's presence (PIDF) or call state (dialog-info) to one watcher. */
    boolean notifyWatcher(Dialog d, boolean end) {
        String self = "sip:" + phone.GetFieldUsername().trim() + "@" + domain;
        String body;
        if (d.event.equals("presence")) {
            String st = presenceStatus();
            // The statuses offline and invisible are sent as closed.
            boolean closed = st.equalsIgnoreCase("offline") || st.equalsIgnoreCase("invisible");
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + self + "\"><tuple id=\"t1\"><status><basic>"
                + (closed ? "closed" : "open") + "</basic></status><note>" + wire(st.replace("&", "&amp;").replace("<", "&lt;")) + "</note></tuple></presence>";
        } else {
            // confirmed while a call is connected, early while one is only active, and no dialog
            // element without calls.
            String st = hasCallInSpeaking() ? "confirmed" : hasCallInProgress() ? "early" : "";
            // version is the CSeq before this NOTIFY's increment: 0 for the first NOTIFY, then one
            // more for each.
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"" + d.cseq + "\" state=\"full\" entity=\"" + self + "\">"
                + (st.length() > 0 ? "<dialog id=\"1\"><state>" + st + "</state></dialog>" : "") + "</dialog-info>";
        }
        // The seconds left, never below 0.
        String state = end ? "terminated;reason=timeout" : "active;expires=" + Math.max(0, (d.refreshAt - Session.now()) / 1000);
        return request(d, "NOTIFY", "Event: " + d.event + "\r\nSubscription-State: " + state + "\r\n",
            d.event.equals("presence") ? "application/pidf+xml" : "application/dialog-info+xml", body);
    }

    /** tells every watcher of the event (presence, dialog) the new state */
    public synchronized void notifyWatchers(String event) {
        for (Dialog d : new ArrayList<>(watchers.values()))
            if (d.event.equals(event))
                notifyWatcher(d, false);
    }

    /** NOTIFY of a subscription made here (presence, BLF, voicemail), or a voicemail NOTIFY that the server sends unasked. */
    void onNotify(String msg, String host, int port, int source) {
        String id = header(msg, "Call-ID");
        String event = header(msg, "Event").split(";")[0].trim();
        Dialog d = subscriptions.get(id);
        if (d == null && !event.equals("message-summary")) {
            // the last NOTIFY of a subscription ended here may come after the answer that ended it
            boolean ended = header(msg, "Subscription-State").startsWith("terminated");
            reply(msg, host, port, source, ended ? 200 : 481, ended ? "OK" : "Subscription Does Not Exist", "");
            return;
        }
        reply(msg, host, port, source, 200, "OK", "");
        if (d != null) {
            if (d.remoteTag.length() < 1) {
                d.remoteTag = param(header(msg, "From"), "tag");
                d.route = routeOf(msg, false);
                d.target = uriIn(header(msg, "Contact"));
            }
            if (header(msg, "Subscription-State").startsWith("terminated"))
                subscriptions.remove(id);
        }
        String user = d != null ? d.user : userOf(header(msg, "From"));
        String body = body(msg);
        if (event.equals("presence") && body.length() > 0) {
            String basic = xmlValue(body, "basic");
            // Unescaped in the reverse order of notifyWatcher: "&lt;" first, then "&amp;".
            String note = unwire(xmlValue(body, "note")).replace("&lt;", "<").replace("&amp;", "&");
            // Without a note the basic status gives Online or Offline.
            if (note.length() < 1)
                note = basic.equals("open") ? "Online" : "Offline";
            presenceOf.put(user, new String[] { basic, note });
            netUtil.sendNotification("PRESENCE," + user + "," + note);
        } else if (event.equals("dialog")) {
            // A dialog body without a state counts as terminated.
            String st = xmlValue(body, "state").length() > 0 ? xmlValue(body, "state") : "terminated";
            blfOf.put(user, st);
            netUtil.sendNotification("BLF," + user + "," + st);
        } else if (event.equals("message-summary")) {
            if (netUtil.voicemail < 1) {
                netUtil.log(4, "EVENT,voicemail notice ignored: voicemail is off");
                return;
            }
            boolean waiting = header(body, "Messages-Waiting").equalsIgnoreCase("yes");
            // "Voice-Message: 2/8 (0/2)" gives 2 new and 8 old; the added " 0 0" makes a missing
            // header read as 0 and 0.
            String[] n = (header(body, "Voice-Message") + " 0 0").trim().split("[/ (]+");
            phone.SetStatusText(waiting ? "Voicemail: " + Session.parseInt(n[0], 0) + " new" : "No new voicemail");
            netUtil.sendNotification("VOICEMAIL," + (waiting ? 1 : 0) + "," + Session.parseInt(n[0], 0) + "," + Session.parseInt(n[1], 0));
        }
    }

    /** refreshes the subscriptions made here before they run out and forgets the watchers whose time ran out */
    void refreshSubscriptions(long now) {
        for (Dialog d : new ArrayList<>(subscriptions.values()))
            if (d.refreshAt > 0 && now >= d.refreshAt) {
                d.refreshAt = 0;
                resubscribe(d);
            }
        // Watchers whose time ran out are dropped without a NOTIFY.
        watchers.values().removeIf(d -> now > d.refreshAt);
    }

    /** action 27: the presence of the contacts that the server knows (all pushed ones while it gave no answer) */
    void contactListRequest() {
        netUtil.contactListPending = false;
        // An existingContacts of one char or less counts as no answer from the server.
        subscribe("presence", netUtil.existingContacts.length() > 1 ? netUtil.existingContacts : netUtil.contactListAll, presenceExpires());
    }

    /** an incoming call from a number on the blacklist, or (rejectcallsfromunknown) from one that is no contact */
    boolean callBlocked(String msg) {
        String caller = userOf(header(msg, "From"));
        for (String b : netUtil.blacklist.split("[,;\\s]+"))
            if (b.length() > 0 && b.equalsIgnoreCase(caller))
                return true;
        return netUtil.rejectCallsFromUnknown > 0 && !phone.isContact(caller);
    }

    /** API_SendSIP: a message the page wrote, sent to the next hop as it is (line ends made CRLF). */
    public synchronized boolean sendRaw(String text) {
        if (udp == null)
            init();
        // \r\n becomes \n first, so mixed line ends all end up as one CRLF each.
        String m = text.replace("\r\n", "\n").replace("\n", "\r\n");
        if (m.indexOf("\r\n\r\n") < 0)
            m = m.trim() + "\r\n\r\n";
        // Not put in pending, so it is never resent and no timeout is reported for it.
        return transmit(m, routeHost, routePort);
    }

    /** keeps a received message for the API_Get* calls of the SIP level */
    void noteReceived(String msg) {
        boolean answer = msg.startsWith("SIP/2.0");
        lastRec = msg;
        // Answers are kept by the To user, requests by the From user.
        lastRecOf.put(userOf(header(msg, answer ? "To" : "From")), msg);
        if (msg.startsWith("INVITE "))
            lastRecInvite = msg;
        // peerMsg takes INVITE requests and INVITE answers from 180 up.
        if (cseqMethod(msg).equals("INVITE") && (!answer || Session.parseInt(msg.substring(8, Math.min(11, msg.length())), 0) >= 180))
            peerMsg = msg;
        if (answer && cseqMethod(msg).equals("REGISTER"))
            serverMsg = msg;
    }

    // ===== messages in

    void onResponse(String msg, int code) {
        String branch = param(header(msg, "Via"), "branch");
        ActiveCall call = findCall(header(msg, "Call-ID"));
        String method = cseqMethod(msg);
        // Any final answer stops the resends; an INVITE's stop at its first answer of any kind.
        if (code >= 200 || method.equals("INVITE"))
            pending.remove(branch); // an INVITE is not resent once it is answered at all
        noteReceived(msg);
        if (method.equals("REGISTER"))
            onRegisterResponse(msg, code);
        else if (method.equals("MESSAGE") || method.equals("SUBSCRIBE") || method.equals("NOTIFY"))
            onMessagingResponse(msg, code, method);
        else if (method.equals("INVITE") && call != null)
            call.onInviteResponse(msg, code);
    }

    /**
     * Dispatches a request: in-dialog ones to their call, the rest by method.
     */
    void onRequest(String msg, String host, int port, int source) {
        String method = method(msg);
        noteReceived(msg);
        ActiveCall call = findCall(header(msg, "Call-ID"));
        // A request of a live call goes to it, whatever its method.
        if (call != null && call.state < ActiveCall.FINISHED)
            call.onDialogRequest(method, msg, host, port, source);
        else if (method.equals("INVITE") && param(header(msg, "To"), "tag").length() < 1 && callBlocked(msg)) {
            netUtil.log(3, "EVENT,call from " + userOf(header(msg, "From")) + " rejected (blacklist or unknown)");
            reply(msg, host, port, source, 403, "Forbidden", "");
        } else if (method.equals("INVITE"))
            onInvite(msg, host, port, source);
        else if (method.equals("MESSAGE"))
            onMessage(msg, host, port, source);
        else if (method.equals("SUBSCRIBE"))
            onSubscribe(msg, host, port, source);
        else if (method.equals("NOTIFY"))
            onNotify(msg, host, port, source);
        else if (method.equals("BYE") || method.equals("CANCEL"))
            reply(msg, host, port, source, 481, "Call/Transaction Does Not Exist", "");
        else if (method.equals("OPTIONS"))
            reply(msg, host, port, source, 200, "OK", "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, INFO, NOTIFY, REFER\r\n");
        else if (!method.equals("ACK"))
            reply(msg, host, port, source, 501, "Not Implemented", "");
    }

    /** Answers a request to where it came from, on the same transport. */
    void reply(String req, String host, int port, int source, int code, String reasonText, String extra) {
        // The To tag is regTag when no dialog gives one.
        reply(req, host, port, source, code, reasonText, extra, regTag, "");
    }

    /** The same with the To tag of a dialog and a body (its Content-Type goes in extra). */
    void reply(String req, String host, int port, int source, int code, String reasonText, String extra, String tag, String body) {
        StringBuilder r = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reasonText).append("\r\n");
        int end = req.indexOf("\r\n\r\n");
        for (String line : req.substring(0, end < 0 ? req.length() : end).split("\r\n")) {
            String n = line.indexOf(':') > 0 ? line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.ROOT) : "";
            // Via, From, Call-ID, CSeq and Record-Route are copied in order, in long or compact
            // form; To is handled next.
            if (n.equals("via") || n.equals("v") || n.equals("from") || n.equals("f") || n.equals("call-id") || n.equals("i")
                || n.equals("cseq") || n.equals("record-route"))
                r.append(line).append("\r\n");
            else if (n.equals("to") || n.equals("t"))
                r.append(line).append(code > 100 && param(line, "tag").length() < 1 ? ";tag=" + tag : "").append("\r\n");
        }
        // Content-Length counts the body's bytes.
        r.append(extra).append(userAgent()).append("Content-Length: ").append(Session.stringToBytes(body).length).append("\r\n\r\n").append(body);
        send(r.toString(), host, port, source);
    }

    // ===== messages out

    /** Sends a new request to the next hop and keeps it for retransmission until its final answer. */
    boolean sendRequest(String req, long timeout) {
        return sendRequestTo(req, routeHost, routePort, timeout);
    }

    /**
     * Keyed by the Via branch, so a request with a branch already kept replaces it.
     */
    boolean sendRequestTo(String req, String host, int port, long timeout) {
        long now = Session.now();
        pending.put(param(header(req, "Via"), "branch"), new Object[] { req, host, port, now, now + 500, 500L, timeout });
        return transmit(req, host, port);
    }

    boolean transmit(String msg, String host, int port) {
        return send(msg, host, port, netUtil.transport);
    }

    /** Sends one message over UDP (0), TCP (1), TLS (2) or the tunnel (3 to 5); false when it cannot go out. */
    boolean send(String msg, String host, int port, int transport) {
        try {
            if (netUtil.logLevel >= 5)
                netUtil.log(5, "SIP,send to " + Session.protocolName(transport) + ":" + host + ":" + port + "\r\n" + msg);
            // Messages are in wire form, so each char turns back into its byte.
            byte[] data = msg.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            lastSent = msg;
            if (msg.startsWith("INVITE "))
                lastSentInvite = msg;
            // With no tunnel a transport of 3 or more falls through to UDP.
            if (transport >= 3 && netUtil.tunnel != null)
                return netUtil.tunnel.send(host, port, data, data.length, null, false);
            if (transport == 2) {
                // The first TLS send starts the TlsThread, which makes the connection.
                if (tls == null) {
                    tls = new TlsThread(this);
                    return tls.startSend(host, port, data, data.length, null, true, 5000);
                }
                return tls.sendBuffer(host, port, data, data.length, null, false);
            }
            if (transport == 1) {
                Socket s = tcpConns.get(host + ":" + port);
                // One connection per "host:port", reused while open; a new one has 5 s to connect.
                if (s == null || s.isClosed()) {
                    s = new Socket();
                    s.connect(new InetSocketAddress(host, port), 5000);
                    final Socket conn = s;
                    Thread t = new Thread(() -> readTcp(conn), "siptcpconn");
                    t.setDaemon(true);
                    tcpConns.put(host + ":" + port, s);
                    t.start();
                }
                // The lock on the socket keeps two messages from mixing on one connection.
                synchronized (s) {
                    s.getOutputStream().write(data);
                }
                return true;
            }
            udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            return true;
        } catch (Throwable e) {
            netUtil.log(2, "WARNING,cannot send to " + host + ":" + port + ": " + e);
            // A host that cannot be resolved makes a REGISTER fail the registration at once.
            if (e instanceof java.net.UnknownHostException && method(msg).equals("REGISTER"))
                registrationFailed("Cannot resolve " + host);
            return false;
        }
    }

    /**
     * Accepts TCP connections, a reader thread each, until the listener is closed.
     */
    void acceptTcp() {
        while (!stopped && tcpServer != null) {
            try {
                Socket s = tcpServer.accept();
                Thread t = new Thread(() -> readTcp(s), "siptcpconn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // An error after the listener was closed ends the thread; any other one is logged
                // and accepting goes on.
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
        // Kept by the far end, so send reuses an accepted connection as well.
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
                // Several messages from one read are handled in turn; the rest moves to the front
                // of buf.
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
        // Removed only if the key still holds this socket, so a newer connection to the same far
        // end stays.
        tcpConns.remove(host + ":" + port, s);
    }

    /** The length of the first whole message in buf (headers and Content-Length body; a bare CRLF keep-alive too), 0 while incomplete. */
    static int messageLength(byte[] buf, int len) {
        int skip = 0;
        // Leading CR and LF come back as a message of their own, which processReceived takes as a
        // keep-alive.
        while (skip < len && (buf[skip] == '\r' || buf[skip] == '\n'))
            skip++;
        if (skip > 0)
            return skip;
        for (int i = 0; i + 3 < len; i++) {
            if (buf[i] == '\r' && buf[i + 1] == '\n' && buf[i + 2] == '\r' && buf[i + 3] == '\n') {
                String head = new String(buf, 0, i, java.nio.charset.StandardCharsets.UTF_8);
                // Headers ending at i = 300 with Content-Length 120 give 424; a missing or
                // negative length counts as 0.
                int total = i + 4 + Math.max(0, Session.parseInt(header(head + "\r\n\r\n", "Content-Length"), 0));
                return total <= len ? total : 0;
            }
        }
        return 0;
    }

    /**
     * Closes UDP, the TCP listener and connections, TLS and the tunnel, and clears the fields for
     * the next init.
     */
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
        if (netUtil.tunnel != null)
            netUtil.tunnel.terminate();
        udp = null;
        tcpServer = null;
        tls = null;
        tcpConns.clear();
    }

    /** Ends the thread: the registration is removed first unless API_NoUnregister said otherwise. */
    public void shutdown(boolean unregister) {
        synchronized (this) {
            // Calls are hung up before the registration is removed.
            for (ActiveCall c : calls)
                c.hangup("");
        }
        if (unregister && !phone.nounregister && regState == REG_REGISTERED) {
            register(true);
            // The lock is not held while waiting, so the main thread can handle the answer to the
            // Expires 0 REGISTER; by default it waits 2 s.
            long until = Session.now() + (netUtil.waitForUnregister > 0 ? netUtil.waitForUnregister : 2000);
            while (regState == REG_UNREGISTERING && Session.now() < until)
                Session.sleep(20);
        }
        // Set before closing, so the readers' and the acceptor's errors from the close are not
        // logged.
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
        // The RFC 3261 branch prefix; every request gets a new branch.
        String branch = "z9hG4bK" + newId();
        return "Via: SIP/2.0/" + Session.protocolName(netUtil.transport).toUpperCase(Locale.ROOT) + " " + localIp + ":" + localPort
            + ";branch=" + branch + (netUtil.viaRport ? ";rport" : "") + "\r\n";
    }

    String fromAddress(String user) {
        String display = phone.GetFieldDisplayname().trim();
        return (display.length() > 0 ? "\"" + wire(display) + "\" " : "") + "<sip:" + user + "@" + domain + ">";
    }

    /**
     * The transport parameter is added for TCP and TLS only.
     */
    String contact(String user) {
        return "<sip:" + user + "@" + localIp + ":" + localPort
            + (netUtil.transport == 1 ? ";transport=tcp" : netUtil.transport == 2 ? ";transport=tls" : "") + ">";
    }

    String userAgent() {
        return "User-Agent: " + (Session.userAgent.length() > 0 ? Session.userAgent : "QuariVia " + Session.buildNumber) + "\r\n";
    }

    static String newId() {
        // The random bits in hex, then the low 24 bits of nanoTime in hex.
        return Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime() & 0xffffff);
    }

    /** The value of the first header of that name (or its compact form) in a SIP message; "" if none. */
    static String header(String msg, String name) {
        String compact = COMPACT.getOrDefault(name.toLowerCase(Locale.ROOT), "");
        int end = msg.indexOf("\r\n\r\n");
        for (String line : msg.substring(0, end < 0 ? msg.length() : end).split("\r\n")) {
            int c = line.indexOf(':');
            // The status line is skipped, and so are lines without a colon or beginning with one.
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
            // The name must start the value or follow ';', ',' or a space, so "tag=" does not
            // match inside "xtag="; an unclosed quote gives the rest of the value.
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
        // For a response this gives "SIP/2.0".
        return sp > 0 ? msg.substring(0, sp) : "";
    }

    static String cseqMethod(String msg) {
        String c = header(msg, "CSeq");
        return c.indexOf(' ') > 0 ? c.substring(c.indexOf(' ') + 1).trim() : "";
    }

    static String reason(String response) {
        int eol = response.indexOf("\r\n");
        // "SIP/2.0 404 Not Found" gives "Not Found".
        return eol > 12 ? response.substring(12, eol).trim() : "";
    }

    static int portOf(String hostport, int def) {
        String s = hostport;
        if (s.indexOf(';') >= 0)
            s = s.substring(0, s.indexOf(';'));
        int c = s.lastIndexOf(':');
        // "host:5080;transport=tcp" gives 5080 and "[::1]:5070" gives 5070; "[::1]", "::1" and a
        // bare host give def.
        return c > 0 && s.indexOf(']', c) < 0 && (s.indexOf(':') == c || s.startsWith("[")) ? Session.parseInt(s.substring(c + 1), def) : def;
    }
}
