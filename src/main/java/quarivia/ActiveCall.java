package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One call/line endpoint: a SIP dialog with its media. state 7..14 means media can flow,
 * 11..14 connected/speaking, 15 and up ending.
 */
public class ActiveCall {
    public Session session = null;
    /** the SIP worker thread that owns the call */
    public SipStack engine = null;
    public int state = 0;
    public int endpointId = 0;
    public String endpointName = null;
    /** 0 no AEC output yet, 1 AEC returned data, 2 full AEC processing succeeded */
    public int aecStatus = 0;
    public String remoteHost = null;
    public int remotePort = 0;
    public PeerState codecInfo = null;
    public LocalListener videoSink = null;

    /** call states: before media, media flowing (7..14, connected from 11), ending (15 and up) */
    static final int CALLING = 1, PROCEEDING = 2, RINGING = 3, INCOMING = 4, EARLY_MEDIA = 7, CONNECTED = 11, SPEAKING = 12,
        DISCONNECTING = 15, FINISHED = 16;

    int line;
    boolean incoming;
    /** the user chose to ignore this incoming call: it no longer rings and is not answered */
    boolean ignored;
    /** the peer number or user, its display name, and the SIP URI of the far end */
    String peer = "", peerDisplay = "", peerUri = "";
    String callId = "", localTag = "", remoteTag = "", localUri = "", remoteTarget = "";
    /** the dialog's route set, in the order requests carry it */
    final List<String> routes = new ArrayList<>();
    int localCseq;
    /** the INVITE we sent (for ACK and CANCEL) or received (for its answers) and where it came from */
    String invite = "";
    String inviteHost = "";
    int invitePort, inviteSource;
    String remoteSdp = "";
    String localSdp = "";
    String reason = "";
    long startTime = Session.now(), connectTime, endTime;
    /** the chosen audio payload type and the telephone-event one (-1 none) */
    int payloadType = -1;
    DatagramSocket rtp;
    Thread rtpReader;
    AudioPlayer player;
    volatile AudioRecorder recorder;
    /** the recording of this call, while it runs */
    VoiceRecorder voiceRecord;
    long rtpSent, rtpReceived, rtpBytesSent, rtpBytesReceived;
    int sdpVersion = 1;
    final long sdpSession = Session.randomInt(100000, 999999);

    ActiveCall(SipStack engine, int line, boolean incoming) {
        this.engine = engine;
        this.session = engine.netUtil;
        this.line = line;
        this.incoming = incoming;
        this.endpointId = line;
        localTag = SipStack.newId();
    }

    /** this call's own transport, used in place of the engine's protocol */
    public int getTransportType() {
        // inviteSource is only set by an incoming INVITE, so an outgoing call (0) follows the
        // engine's transport.
        return inviteSource > 0 ? inviteSource : session.transport;
    }

    /** RTP that arrived inside the TLS/tunnel stream; true if the packet was consumed */
    public boolean receiveRtp(String host, int port, byte[] buf, int len, int channel, Object source, boolean direct) {
        AudioPlayer pl = player;
        // A packet no longer than the 12-byte RTP header carries no payload and is left
        // unconsumed; the player gets its own copy of the first len bytes.
        if (pl == null || state >= DISCONNECTING || len <= 12)
            return false;
        rtpReceived++;
        rtpBytesReceived += len;
        pl.received(java.util.Arrays.copyOf(buf, len), host, port);
        return true;
    }

    boolean isActive() {
        // State 0 means the call has not started; DISCONNECTING and FINISHED both count as
        // inactive.
        return state > 0 && state < DISCONNECTING;
    }

    boolean isConnected() {
        return state >= CONNECTED && state < DISCONNECTING;
    }

    // ===== the dialog, run on the SIP worker thread (SipStack is locked)

    /** Sends the INVITE with an SDP offer to the number or SIP URI. */
    boolean call(String target) {
        peerUri = engine.targetUri(target);
        peer = target;
        callId = SipStack.newId() + "@" + engine.localIp;
        localUri = "<sip:" + engine.phone.GetFieldUsername().trim() + "@" + engine.domain + ">";
        // The socket must exist before getSdp, because the m=audio line carries its local port (0
        // without one).
        if (!openRtp())
            return false;
        localSdp = getSdp();
        remoteTarget = peerUri;
        state = CALLING;
        setStatus("Calling " + peer + "...");
        return sendInvite(null);
    }

    boolean sendInvite(String auth) {
        String user = engine.phone.GetFieldUsername().trim();
        // Every INVITE of this call, the authenticated and redirected resends included, takes the
        // next CSeq; the auth retry limit below counts on this.
        invite = "INVITE " + peerUri + " SIP/2.0\r\n"
            + engine.via() + "Max-Forwards: 70\r\n"
            + "From: " + engine.fromAddress(user) + ";tag=" + localTag + "\r\n"
            + "To: <" + peerUri + ">\r\n"
            + "Call-ID: " + callId + "\r\n"
            + "CSeq: " + (++localCseq) + " INVITE\r\n"
            + "Contact: " + engine.contact(user) + "\r\n"
            + (auth != null ? auth : "")
            + "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS\r\n" + engine.customHeaders(true)
            + engine.userAgent() + "Content-Type: application/sdp\r\n"
            + "Content-Length: " + Session.stringToBytes(localSdp).length + "\r\n\r\n" + localSdp;
        return engine.sendRequestTo(invite, engine.nextHop(peerUri), engine.nextPort(peerUri), 32000);
    }

    void onInviteResponse(String msg, int code) {
        // Once ending, provisional answers are dropped, but a final one still goes on so that a
        // 200 that crossed our CANCEL gets its ACK and a BYE.
        if (state >= DISCONNECTING && code < 200)
            return;
        // A remote tag and a connected state mean this 2xx was already handled, so only the ACK is
        // repeated.
        if (code >= 200 && code < 300 && remoteTag.length() > 0 && state >= CONNECTED) {
            sendAck(); // a resent 200: our ACK was lost
            onVideoAnswer(SipStack.body(msg));
            return;
        }
        // A failed re-INVITE leaves the connected call as it was; only the pending video change is
        // dropped.
        if (code >= 300 && reinviting && state >= CONNECTED && state < DISCONNECTING) {
            sendAck(msg); // our re-INVITE failed: the call goes on as it was
            onVideoAnswer("");
            return;
        }
        if (code == 100) {
            if (state == CALLING)
                state = PROCEEDING;
            return;
        }
        // Provisional answers also set the dialog, so the remote tag and route set are known
        // before the 200.
        takeDialog(msg, true);
        String body = SipStack.body(msg);
        if (code < 200) {
            // Only the first provisional answer with audio SDP starts early media; a later 180
            // does not fall back to RINGING because EARLY_MEDIA (7) is above it.
            if (body.contains("m=audio") && state < EARLY_MEDIA) {
                remoteSdp = body;
                state = EARLY_MEDIA;
                setStatus("Early media");
                startMediaTask();
            } else if (state < RINGING) {
                state = RINGING;
                setStatus("Ringing...");
                ring(true); // the ringback tone
            }
            return;
        }
        if (code < 300) {
            if (body.contains("m=audio"))
                remoteSdp = body;
            sendAck();
            if (state >= DISCONNECTING) {
                // answered while our CANCEL was under way: end it
                sendBye();
                return;
            }
            ring(false);
            // With early media already running, the media task is not started a second time.
            boolean early = state >= EARLY_MEDIA;
            if (transferOf != null)
                transferOf.notifyTransfer(code + " " + SipStack.reason(msg));
            state = CONNECTED;
            connectTime = Session.now();
            setStatus("Speaking");
            if (!early)
                startMediaTask();
            return;
        }
        // With the first INVITE at CSeq 1, at most two authenticated resends follow before a
        // further challenge ends the call; redirects use up the same count.
        if ((code == 401 || code == 407) && localCseq < 3 && state < DISCONNECTING) {
            sendAck(msg);
            String challenge = SipStack.header(msg, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            String user = engine.phone.GetFieldAuthusername().trim().length() > 0 ? engine.phone.GetFieldAuthusername().trim()
                : engine.phone.GetFieldUsername().trim();
            String value = session.digestAuthHeader(challenge, peerUri, "INVITE", user, engine.phone.GetFieldPwd());
            // The challenged response's tag belongs to the failed attempt and must not carry into
            // the resent INVITE's dialog.
            remoteTag = "";
            sendInvite((code == 401 ? "Authorization: " : "Proxy-Authorization: ") + value + "\r\n");
            return;
        }
        sendAck(msg);
        String moved = SipStack.header(msg, "Contact");
        // Up to three redirects, and only with allowRedirect; a Contact of
        // "<sip:bob@host;transport=udp>" becomes "sip:bob@host". The counter only grows once the
        // earlier conditions hold.
        if (code >= 300 && code < 400 && Session.allowRedirect && moved.indexOf("sip:") >= 0 && redirects++ < 3 && state < DISCONNECTING) {
            // forwarded: call the new target
            peerUri = moved.substring(moved.indexOf("sip:")).split("[>;]")[0];
            remoteTag = "";
            setStatus("Forwarded to " + peerUri);
            sendInvite(null);
            return;
        }
        if (transferOf != null)
            transferOf.notifyTransfer(code + " " + SipStack.reason(msg));
        end(code + " " + SipStack.reason(msg));
    }

    int redirects;

    /** Takes the remote tag, target and route set from a dialog-creating response (or the INVITE when answering). */
    void takeDialog(String msg, boolean uac) {
        String to = SipStack.header(msg, uac ? "To" : "From");
        if (SipStack.param(to, "tag").length() > 0)
            remoteTag = SipStack.param(to, "tag");
        String c = SipStack.header(msg, "Contact");
        // The remote target is what lies inside the Contact's angle brackets, or without them
        // everything up to the first ';'.
        if (c.indexOf('<') >= 0)
            remoteTarget = c.substring(c.indexOf('<') + 1, c.indexOf('>', c.indexOf('<')));
        else if (c.length() > 0)
            remoteTarget = c.split(";")[0].trim();
        routes.clear();
        // A header may list several routes separated by commas; as the caller the order is
        // reversed, each one going to the front, while as the callee it stays as received.
        for (String rr : SipStack.headers(msg, "Record-Route"))
            for (String r : rr.split(","))
                if (uac)
                    routes.add(0, r.trim());
                else
                    routes.add(r.trim());
    }

    /** The ACK of a 2xx is a request of the dialog; the ACK of a failure belongs to the INVITE transaction. */
    void sendAck() {
        // The ACK of a 2xx reuses the INVITE's CSeq (localCseq is not incremented) and goes toward
        // the first route.
        engine.send(request("ACK", localCseq, null, ""), engine.nextHop(hop()), engine.nextPort(hop()), getTransportType());
    }

    void sendAck(String failure) {
        sendInInviteTransaction("ACK", SipStack.header(failure, "To"), "");
    }

    /** A request of our INVITE's transaction (the ACK of a failure, a CANCEL): the INVITE's Via, From, Call-ID and CSeq number. */
    void sendInInviteTransaction(String method, String to, String extra) {
        // The INVITE's own Via, From and CSeq number make the ACK or CANCEL match that transaction
        // rather than start a new one.
        String r = method + " " + peerUri + " SIP/2.0\r\n" + "Via: " + SipStack.header(invite, "Via") + "\r\n" + "Max-Forwards: 70\r\n"
            + "From: " + SipStack.header(invite, "From") + "\r\n" + "To: " + to + "\r\n"
            + "Call-ID: " + callId + "\r\n" + "CSeq: " + localCseq + " " + method + "\r\n" + extra + "Content-Length: 0\r\n\r\n";
        engine.send(r, engine.nextHop(peerUri), engine.nextPort(peerUri), getTransportType());
    }

    String hop() {
        // The first route loses its angle brackets; with no route set the request goes straight to
        // the remote target.
        return routes.isEmpty() ? remoteTarget : routes.get(0).replaceAll("^<|>$", "");
    }

    /** Sends a new request of the dialog (the next CSeq) toward its route, kept for resending until its answer. */
    boolean sendInDialog(String method, String extra, String body, long timeout) {
        // Each dialog request takes the next CSeq, so the answers of two requests never share a
        // number.
        return engine.sendRequestTo(request(method, ++localCseq, extra, body), engine.nextHop(hop()), engine.nextPort(hop()), timeout);
    }

    String ownContact() {
        return engine.contact(engine.phone.GetFieldUsername().trim());
    }

    /** A request inside the dialog. */
    String request(String method, int cseq, String extra, String body) {
        String user = engine.phone.GetFieldUsername().trim();
        StringBuilder r = new StringBuilder(method).append(' ').append(remoteTarget).append(" SIP/2.0\r\n").append(engine.via())
            .append("Max-Forwards: 70\r\n");
        for (String route : routes)
            r.append("Route: ").append(route).append("\r\n");
        // For an incoming call peerUri is the caller's From without its tag and localUri is the
        // INVITE's To, so the two swap places in our requests.
        String from = incoming ? peerUri : localUri;
        String to = incoming ? localUri : peerUri;
        r.append("From: ").append(incoming ? to : engine.fromAddress(user)).append(";tag=").append(localTag).append("\r\n");
        r.append("To: ").append(incoming ? from : "<" + to + ">").append(remoteTag.length() > 0 ? ";tag=" + remoteTag : "").append("\r\n");
        r.append("Call-ID: ").append(callId).append("\r\nCSeq: ").append(cseq).append(' ').append(method).append("\r\n");
        if (extra != null)
            r.append(extra);
        r.append(engine.userAgent()).append("Content-Length: ").append(Session.stringToBytes(body).length).append("\r\n\r\n").append(body);
        return r.toString();
    }

    /** A new incoming INVITE: answers 100 and 180 and rings. */
    void onInvite(String msg, String host, int port, int source) {
        invite = msg;
        inviteHost = host;
        invitePort = port;
        inviteSource = source;
        callId = SipStack.header(msg, "Call-ID");
        String from = SipStack.header(msg, "From");
        // Only a tag that is the last parameter is removed: "\"Bob\" <sip:bob@h>;tag=abc" becomes
        // "\"Bob\" <sip:bob@h>".
        peerUri = from.replaceAll(";tag=[^;>]*$", "").trim();
        localUri = SipStack.header(msg, "To");
        // The user part after "sip:", so "<sip:1001@host>" gives "1001"; without "sip:" the whole
        // From is used.
        peer = from.indexOf("sip:") >= 0 ? from.substring(from.indexOf("sip:") + 4).split("[@>;]")[0] : from;
        peerDisplay = SipStack.unwire(from.indexOf('"') >= 0 ? from.substring(from.indexOf('"') + 1, from.lastIndexOf('"'))
            : from.indexOf('<') > 0 ? from.substring(0, from.indexOf('<')).trim() : "");
        takeDialog(msg, false);
        // As callee our requests start from a random CSeq of 1..5000, independent of the caller's
        // numbering.
        localCseq = Session.randomInt(1, 5000);
        remoteSdp = SipStack.body(msg);
        state = INCOMING;
        engine.reply(msg, host, port, source, 100, "Trying", "", localTag, "");
        engine.reply(msg, host, port, source, 180, "Ringing", "Contact: " + ownContact() + "\r\n", localTag, "");
        setStatus("Incoming call from " + peer + (peerDisplay.length() > 0 ? " (" + peerDisplay + ")" : ""));
        session.sendNotification("INCOMING," + line + "," + peer + "," + peerDisplay);
        ring(true);
    }

    /** Answers the ringing call with 200 and the SDP answer. */
    boolean accept() {
        if (state != INCOMING)
            return false;
        ring(false);
        if (!openRtp())
            return false;
        // An INVITE without SDP skips the codec check here; the codec is then chosen when media
        // starts.
        if (remoteSdp.length() > 0 && chooseCodec(remoteSdp) < 0) {
            engine.reply(invite, inviteHost, invitePort, inviteSource, 488, "Not Acceptable Here", "", localTag, "");
            end("488 Not Acceptable Here");
            return false;
        }
        takeVideoOffer(remoteSdp, session.videoAutoAccept > 0 || screenOffered(remoteSdp), 2);
        localSdp = getSdp();
        engine.reply(invite, inviteHost, invitePort, inviteSource, 200, "OK", "Contact: " + ownContact()
            + "\r\nContent-Type: application/sdp\r\n", localTag, localSdp);
        state = CONNECTED;
        connectTime = Session.now();
        setStatus("Speaking");
        startMediaTask();
        return true;
    }

    /** Refuses the ringing call: 486 Busy Here, or 603 Decline when the user declines it. */
    boolean reject(int code, String text) {
        if (state != INCOMING)
            return false;
        ring(false);
        engine.reply(invite, inviteHost, invitePort, inviteSource, code, code == 486 ? "Busy Here" : "Decline",
            text != null && text.length() > 0 ? "Reason: SIP;cause=" + code + ";text=\"" + text + "\"\r\n" : "", localTag, "");
        end("Rejected");
        return true;
    }

    /** Stops the ringing; the call stays unanswered until the caller gives up. */
    boolean ignore() {
        if (state != INCOMING)
            return false;
        ignored = true;
        ring(false);
        setStatus("Ignored");
        return true;
    }

    /** Ends the call as its state allows: BYE when connected, CANCEL while calling, 486/603 while it rings here. */
    boolean hangup(String text) {
        if (state == INCOMING)
            return reject(603, text);
        // A call that never started, or one that is already ending, has nothing to hang up.
        if (state >= DISCONNECTING || state == 0)
            return false;
        if (state >= CONNECTED) {
            sendBye();
            end("Hangup");
            return true;
        }
        // Before the answer only a CANCEL can end the call; it stays DISCONNECTING until the final
        // response (487, or a 200 answered with a BYE) calls end.
        sendInInviteTransaction("CANCEL", SipStack.header(invite, "To"), engine.userAgent());
        ring(false);
        stopMedia();
        state = DISCONNECTING;
        reason = "Cancelled";
        setStatus("Cancelling...");
        return true;
    }

    void sendBye() {
        sendInDialog("BYE", null, "", 8000);
    }

    /** A request of this dialog from the far end. */
    void onDialogRequest(String method, String msg, String host, int port, int source) {
        // An ACK gets no answer.
        if (method.equals("ACK")) {
            return;
        }
        if (method.equals("BYE")) {
            engine.reply(msg, host, port, source, 200, "OK", "", localTag, "");
            end("Remote hangup");
        } else if (method.equals("CANCEL")) {
            engine.reply(msg, host, port, source, 200, "OK", "", localTag, "");
            if (state == INCOMING) {
                ring(false);
                engine.reply(invite, inviteHost, invitePort, inviteSource, 487, "Request Terminated", "", localTag, "");
                end("Cancelled");
            }
        } else if (method.equals("INVITE") && state == INCOMING) {
            // a resent INVITE while ringing
            engine.reply(msg, host, port, source, 180, "Ringing", "", localTag, "");
        } else if (method.equals("INVITE") && state >= CONNECTED && state < DISCONNECTING && (video || videoOffer.length() > 0 || SipStack.body(msg).contains("m=video"))) {
            // A re-INVITE goes down the video path when video is on, an offer is pending, or the
            // new offer itself has video.
            onVideoOffer(msg, host, port, source);
        } else if (method.equals("INVITE") && state >= CONNECTED && state < DISCONNECTING) {
            takeAudioOffer(SipStack.body(msg));
            localSdp = getSdp();
            engine.reply(msg, host, port, source, 200, "OK", "Contact: " + ownContact()
                + "\r\nContent-Type: application/sdp\r\n", localTag, localSdp);
        } else if (method.equals("INFO")) {
            engine.reply(msg, host, port, source, 200, "OK", "", localTag, "");
            String body = SipStack.body(msg);
            // The digit is the first character after "Signal=": "Signal=5\r\nDuration=160" gives
            // "5".
            if (body.contains("Signal="))
                onDtmf(body.substring(body.indexOf("Signal=") + 7).trim().substring(0, 1));
            else
                session.sendNotification("INFO," + line + "," + body);
        } else if (method.equals("REFER") && state >= CONNECTED && state < DISCONNECTING) {
            String to = SipStack.header(msg, "Refer-To");
            engine.reply(msg, host, port, source, 202, "Accepted", "", localTag, "");
            // Set before the first NOTIFY, because notifyTransfer sends nothing without it; the
            // new call then reports its progress through transferOf.
            referSubscribed = true;
            notifyTransfer("100 Trying");
            // Headers and parameters after '?' or '>' are dropped: "<sip:bob@h?Replaces=x>" gives
            // "sip:bob@h".
            String target = to.replaceAll("^<|>$", "").split("[?>]")[0];
            setStatus("Transferred to " + target);
            ActiveCall c = engine.newCall(-1, false);
            if (c == null || !c.call(target))
                notifyTransfer("503 Service Unavailable");
            else
                c.transferOf = this;
        } else if (method.equals("NOTIFY")) {
            engine.reply(msg, host, port, source, 200, "OK", "", localTag, "");
            String frag = SipStack.body(msg).trim();
            // The status code of the sipfrag: "SIP/2.0 180 Ringing" gives 180, and a body without
            // a status line gives 0.
            int code = frag.startsWith("SIP/2.0 ") ? Session.parseInt(frag.substring(8, Math.min(11, frag.length())), 0) : 0;
            session.sendNotification("TRANSFER," + line + "," + frag.split("\r?\n")[0]);
            if (code >= 200 && code < 300 && state < DISCONNECTING) {
                // the transfer succeeded: our part of the call ends
                sendBye();
                end("Transferred");
            }
        } else {
            engine.reply(msg, host, port, source, 501, "Not Implemented", "", localTag, "");
        }
    }

    /** The call is over: media stops, the line is free, the details are kept for API_GetLastCallDetails. */
    void end(String why) {
        // end runs only once, so BYE, CANCEL and failure paths may all call it.
        if (state == FINISHED)
            return;
        ring(false);
        stopMedia();
        reason = why;
        state = FINISHED;
        endTime = Session.now();
        setStatus("Call Finished (" + why + ")");
        engine.lastCallDetails = details();
        engine.phone.lastdiscreason = why;
        // The duration counts whole seconds from the answer, and is 0 for a call never connected.
        session.sendNotification("CDR," + line + "," + (incoming ? "in" : "out") + "," + peer + "," + (connectTime > 0 ? (endTime - connectTime) / 1000 : 0)
            + "," + why);
    }

    String details() {
        return "line=" + line + ",direction=" + (incoming ? "incoming" : "outgoing") + ",peer=" + peer + ",displayname=" + peerDisplay
            + ",callid=" + callId + ",connected=" + (connectTime > 0) + ",duration=" + (connectTime > 0 ? ((endTime > 0 ? endTime : Session.now()) - connectTime) / 1000 : 0)
            + ",codec=" + (payloadType >= 0 ? codecName() : "") + ",reason=" + reason;
    }

    void setStatus(String text) {
        session.log(3, "EVENT,line " + line + ": " + text);
        session.sendNotification("STATUS," + line + "," + text);
        engine.phone.SetStatusText(text);
        engine.notifyWatchers("dialog");
    }

    void ring(boolean on) {
        // Without phone.common no tone plays, and stopping a tone that is not playing does
        // nothing, so every ending path can call ring(false).
        if (engine.phone.common == null || (!on && !ringing))
            return;
        ringing = on;
        AsyncTask t = new AsyncTask(session);
        t.ringing = on;
        t.variant = line;
        t.argument = incoming ? "" : "outgoingcall";
        t.startTask(session, AsyncTask.TASK_PLAYRINGTONE);
    }

    boolean ringing;

    // ===== in-call: hold, DTMF, INFO, transfer, forward

    boolean localHold, remoteHold;
    /** mute bits: 1 the far end's audio (speaker), 2 our microphone */
    int muted;
    /** a call placed for a REFER of that call, which hears of its progress */
    ActiveCall transferOf;
    boolean referSubscribed;
    /** on a conference with the other calls that have it set */
    boolean conference;

    /** A new offer's audio: hold, resume or a new address. */
    void takeAudioOffer(String sdp) {
        if (!sdp.contains("m=audio"))
            return;
        remoteSdp = sdp;
        chooseCodec(sdp);
        if (remoteHost.equals("0.0.0.0"))
            remoteHost = inviteHost;
        // Only the audio section up to m=video is read, since the video line carries its own
        // direction.
        String d = sdpDirection(sdp.substring(0, sdp.contains("m=video") ? sdp.indexOf("m=video") : sdp.length()));
        // Any far-end direction other than sendrecv or recvonly means it holds us; our answer
        // mirrors it (sendonly becomes recvonly) unless we hold as well.
        remoteHold = !d.equals("sendrecv") && !d.equals("recvonly");
        direction = localHold ? (remoteHold ? "inactive" : "sendonly")
            : d.equals("sendonly") ? "recvonly" : d.equals("inactive") ? "inactive" : "sendrecv";
        setStatus(remoteHold ? "Held by " + peer : "Speaking");
    }

    /** Holds or resumes with a re-INVITE: sendonly (inactive with holdtype 1), then sendrecv. */
    boolean hold(boolean on) {
        if (!isConnected() || localHold == on)
            return false;
        localHold = on;
        // holdType 1, or a call the far end already holds, gives inactive instead of sendonly;
        // resuming under a remote hold gives recvonly.
        direction = on ? (session.holdType == 1 || remoteHold ? "inactive" : "sendonly") : remoteHold ? "recvonly" : "sendrecv";
        localSdp = getSdp();
        setStatus(on ? "Hold" : "Speaking");
        return sendInDialog("INVITE", "Contact: " + ownContact()
            + "\r\nContent-Type: application/sdp\r\n", localSdp, 32000);
    }

    /** true while our microphone audio goes out: not on hold either way and not muted (silence goes out when sendrtponmuted) */
    boolean sendingAudio() {
        return !localHold && !remoteHold && ((muted & 2) == 0 || session.sendRtpOnMuted);
    }

    /** Sends DTMF digits: as telephone-events in the RTP (dtmfmode 0 or 2, the default), as SIP INFO (1), or both (3). */
    boolean dtmf(String digits) {
        if (!isConnected())
            return false;
        int mode = Session.dtmfMode;
        // Waits up to 100 × 20 ms, about two seconds, for the media task to create the recorder;
        // INFO-only mode (1) does not need it.
        for (int i = 0; i < 100 && mode != 1 && recorder == null && isConnected(); i++)
            Session.sleep(20); // media starts on its task right after the answer
        if (mode != 1 && recorder == null)
            return false;
        for (char d : digits.toCharArray()) {
            // Digits map to event codes 0-9, '*' 10, '#' 11 and A-D 12-15; any other character is
            // skipped.
            int ev = "0123456789*#ABCD".indexOf(Character.toUpperCase(d));
            if (ev < 0)
                continue;
            if (mode == 1 || mode == 3)
                info("Signal=" + d + "\r\nDuration=160\r\n");
            // The far end's telephone-event payload type when it offered one, else ours.
            if (mode != 1)
                recorder.sendEvent(dtmfPayloadType > 0 ? dtmfPayloadType : eventPayload(), ev);
        }
        return true;
    }

    /** A SIP INFO with the body (application/dtmf-relay for a DTMF signal, else text/plain). */
    boolean info(String body) {
        if (!isConnected())
            return false;
        return sendInDialog("INFO", "Content-Type: " + (body.startsWith("Signal=") ? "application/dtmf-relay" : "text/plain")
            + "\r\n", body, 8000);
    }

    void onDtmf(String digit) {
        session.log(3, "EVENT,line " + line + " DTMF received: " + digit);
        session.sendNotification("DTMF," + line + "," + digit);
    }

    /** Blind transfer: REFER the far end to the target; its NOTIFYs tell how the new call goes. */
    boolean transfer(String target) {
        if (!isConnected())
            return false;
        String uri = engine.targetUri(target);
        setStatus("Transferring to " + target + "...");
        return sendInDialog("REFER", "Refer-To: <" + uri + ">\r\nReferred-By: " + engine.fromAddress(
            engine.phone.GetFieldUsername().trim()) + "\r\nContact: " + ownContact() + "\r\n", "", 8000);
    }

    /** The NOTIFY of a REFER's progress, a sipfrag with the status line of the new call. */
    void notifyTransfer(String status) {
        synchronized (engine) {
            if (!referSubscribed || state >= DISCONNECTING)
                return;
            // The first three characters give the code; from 200 up the subscription is reported
            // terminated.
            int code = Session.parseInt(status.substring(0, 3), 0);
            sendInDialog("NOTIFY", "Event: refer\r\nSubscription-State: " + (code >= 200 ? "terminated;reason=noresource" : "active;expires=60")
                + "\r\nContact: " + ownContact() + "\r\nContent-Type: message/sipfrag\r\n",
                "SIP/2.0 " + status + "\r\n", 8000);
        }
    }

    /** Redirects the ringing call with 302 to the target. */
    boolean forward(String target) {
        if (state != INCOMING)
            return false;
        ring(false);
        engine.reply(invite, inviteHost, invitePort, inviteSource, 302, "Moved Temporarily", "Contact: <" + engine.targetUri(target) + ">\r\n", localTag, "");
        end("Forwarded to " + target);
        return true;
    }

    // ===== SDP

    /** The audio codecs to offer, the preferred one first: PCMA and PCMU as their use_ settings leave them. */
    List<Integer> offeredCodecs() {
        List<Integer> l = new ArrayList<>();
        // PCMA comes before PCMU, then Opus; the preferred codec, if enabled, then moves to the
        // front.
        if (session.usePcma > 0)
            l.add(8);
        if (session.usePcmu > 0)
            l.add(0);
        if (session.useOpus > 0)
            l.add(session.opusPayload);
        String pref = Session.prefCodec.toLowerCase(Locale.ROOT);
        Integer first = pref.equals("pcmu") || pref.equals("g711u") ? Integer.valueOf(0) : pref.equals("pcma") || pref.equals("g711a") ? Integer.valueOf(8) : null;
        if (pref.equals("opus"))
            first = session.opusPayload;
        // first is an Integer, so this removes the value, not an index; with PCMA and PCMU on and
        // pref "pcmu" the list becomes [0, 8]. A preferred codec that is not enabled leaves the
        // order as it was.
        if (first != null && l.remove(first))
            l.add(0, first);
        return l;
    }

    /** The local SDP: the offer with every codec left, or the answer with the one chosen. */
    public String getSdp() {
        // Once a codec has been chosen, only that one appears, in the answer and in later
        // re-INVITEs.
        List<Integer> codecs = payloadType >= 0 ? List.of(payloadType) : offeredCodecs();
        StringBuilder m = new StringBuilder("m=audio ").append(rtp == null ? 0 : rtp.getLocalPort()).append(" RTP/AVP");
        StringBuilder a = new StringBuilder();
        for (int pt : codecs) {
            m.append(' ').append(pt);
            a.append("a=rtpmap:").append(pt).append(' ').append(pt == session.opusPayload && session.useOpus > 0 ? "opus/48000/2" : codecInfo.getCodecName(pt) + "/8000").append("\r\n");
        }
        // telephone-events: offered, or answered when the offer had them
        int ev = payloadType < 0 ? eventPayload() : dtmfPayloadType;
        // An offer uses our event payload; an answer repeats the far end's, or leaves it out (-1)
        // when the offer had none.
        if (ev > 0) {
            m.append(' ').append(ev);
            a.append("a=rtpmap:").append(ev).append(" telephone-event/8000\r\na=fmtp:").append(ev).append(" 0-15\r\n");
        }
        // Every SDP built raises the o= version under the same session number.
        return "v=0\r\no=- " + sdpSession + " " + (sdpVersion++) + " IN IP4 " + engine.localIp + "\r\ns=-\r\nc=IN IP4 " + engine.localIp
            + "\r\nt=0 0\r\n" + SipStack.lines(session.customSdpField) + m + "\r\n" + a + "a=ptime:" + (session.ptime > 0 ? session.ptime : 20) + "\r\na=" + direction + "\r\n"
            + SipStack.lines(session.customSdpMediaField) + videoSdp();
    }

    /** the SDP direction we send: sendrecv, or sendonly/inactive on hold, recvonly/inactive when the far end holds */
    String direction = "sendrecv";

    /** the telephone-event payload type the far end uses (-1: none) */
    int dtmfPayloadType = -1;

    int eventPayload() {
        return session.dtmfPayload > 0 ? session.dtmfPayload : 101;
    }

    /** the direction attribute of an SDP (sendrecv when it has none) */
    static String sdpDirection(String sdp) {
        for (String d : new String[] { "sendonly", "recvonly", "inactive" })
            if (sdp.contains("a=" + d))
                return d;
        return "sendrecv";
    }

    /** The far end's SDP as received. */
    public String getSdpText() {
        return remoteSdp;
    }

    /** Picks the first payload type of the far end's audio line that we use, and takes its RTP address; -1 when none fits. */
    int chooseCodec(String sdp) {
        String c = "";
        String[] m = null;
        for (String l : sdp.split("\r?\n")) {
            if (l.startsWith("c=IN IP4 "))
                c = l.substring(9).trim();
            else if (l.startsWith("m=audio "))
                m = l.trim().split(" ");
        }
        // An audio line needs at least "m=audio port proto format".
        if (m == null || m.length < 4)
            return -1;
        // The last c= line seen wins, and the host may be ""; startMedia then falls back to the
        // INVITE's source or the route host.
        remoteHost = c;
        remotePort = Session.parseInt(m[1], 0);
        // Reset on each offer, so a later offer without telephone-event drops it.
        dtmfPayloadType = -1;
        for (String l : sdp.split("\r?\n"))
            if (l.startsWith("a=rtpmap:") && l.toLowerCase(Locale.ROOT).contains("telephone-event"))
                dtmfPayloadType = Session.parseInt(l.substring(9, l.indexOf(' ')), -1);
        if (payloadType >= 0)
            return payloadType; // a later offer keeps the codec
        List<Integer> ours = offeredCodecs();
        // The far end's order decides: with "m=audio 4000 RTP/AVP 0 8 101" and ours [8, 0] the
        // result is 0.
        for (int i = 3; i < m.length; i++) {
            int pt = Session.parseInt(m[i], -1);
            if (ours.contains(pt))
                return payloadType = pt;
        }
        return -1;
    }

    String codecName() {
        return isOpus() ? "opus" : codecInfo.getCodecName(payloadType);
    }

    boolean isOpus() {
        return session.useOpus > 0 && payloadType == session.opusPayload;
    }

    // ===== media

    boolean openRtp() {
        if (rtp != null)
            return true;
        // With rtp_port set, the ports base, base+2 … base+98 are tried; with none, a single try
        // on any free port.
        int base = session.rtpPort > 0 ? session.rtpPort : 0;
        for (int i = 0; i < 50 && rtp == null; i++) {
            try {
                rtp = new DatagramSocket(new InetSocketAddress(base == 0 ? 0 : base + 2 * i));
            } catch (Throwable e) {
                if (base == 0)
                    break;
            }
        }
        if (rtp == null) {
            session.log(2, "ERROR,cannot open an RTP port");
            end("No RTP port");
            return false;
        }
        // getSdp needs codecInfo for the rtpmap names, so it is created together with the socket.
        codecInfo = new PeerState();
        return true;
    }

    void startMediaTask() {
        AsyncTask t = new AsyncTask(session);
        t.mediaStarter = this;
        t.request = remoteSdp;
        t.startTask(session, AsyncTask.TASK_STARTMEDIA);
    }

    /** opens audio (and video) and starts RTP after SDP negotiation; runs on an AsyncTask */
    public int startMedia(int variant, String request) {
        synchronized (engine) {
            // A second start does nothing, since the player already exists.
            if (state >= DISCONNECTING || player != null)
                return 0;
            if (payloadType < 0 && chooseCodec(request) < 0) {
                session.log(2, "ERROR,no common audio codec with " + peer);
                hangup("");
                return 0;
            }
            if (remoteHost == null || remoteHost.length() < 1 || remoteHost.equals("0.0.0.0"))
                remoteHost = incoming ? inviteHost : engine.routeHost;
            player = new AudioPlayer();
            player.engine = session;
            player.line = this;
            AudioRecorder r = new AudioRecorder();
            r.engine = session;
            r.line = this;
            r.packet.setPayloadType(payloadType); // before a digit can use the recorder
            recorder = r;
            // Only an answered call moves on to SPEAKING; early media stays EARLY_MEDIA.
            if (state >= CONNECTED)
                state = SPEAKING;
        }
        session.log(3, "EVENT,line " + line + " media " + codecName() + " to " + remoteHost + ":" + remotePort + " from port " + rtp.getLocalPort());
        player.open();
        recorder.open();
        engine.phone.StartCallRecording(this);
        rtpReader = new Thread(this::readRtp, "rtp" + line);
        rtpReader.setDaemon(true);
        rtpReader.start();
        synchronized (engine) {
            if (video && !videoDeclined && takeVideo(request))
                startVideo();
        }
        return 1;
    }

    void readRtp() {
        byte[] buf = new byte[2048];
        DatagramSocket s = rtp;
        // The loop ends once stopMedia closes the socket or the call is ending.
        while (s != null && !s.isClosed() && state < DISCONNECTING) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                rtpReceived++;
                rtpBytesReceived += p.getLength();
                AudioPlayer pl = player;
                if (pl != null)
                    pl.received(java.util.Arrays.copyOf(buf, p.getLength()), p.getAddress().getHostAddress(), p.getPort());
            } catch (Throwable e) {
                // Errors that come after the hangup come from the socket being closed and are not
                // logged.
                if (state < DISCONNECTING)
                    session.log(4, "WARNING,rtp receive: " + e);
            }
        }
    }

    void sendRtp(byte[] data, int len) {
        try {
            DatagramSocket s = rtp;
            if (s == null || state >= DISCONNECTING || remotePort <= 0)
                return;
            // With transport 3 and up and a tunnel, RTP goes through the tunnel instead of the UDP
            // socket.
            if (getTransportType() >= 3 && session.tunnel != null)
                session.tunnel.send(remoteHost, remotePort, data, len, this, true);
            else
                s.send(new DatagramPacket(data, len, InetAddress.getByName(remoteHost), remotePort));
            rtpSent++;
            rtpBytesSent += len;
        } catch (Throwable e) {
            session.log(4, "WARNING,rtp send: " + e);
        }
    }

    void stopMedia() {
        AudioPlayer p = player;
        AudioRecorder r = recorder;
        // The recorder and player close before the socket, whose close also ends the reader
        // thread.
        if (r != null)
            r.closeRecorder(false);
        if (p != null)
            p.closePlayer(false);
        if (voiceRecord != null)
            voiceRecord.finish();
        if (rtp != null)
            rtp.close();
        stopVideo();
    }

    /** Stops this call's video: the local player's channel, and ffmpeg and ffplay when they run for this call. */
    public void stopVideo() {
        LocalListener sink = videoSink;
        videoSink = null;
        if (sink != null)
            sink.close();
        stopVideo(2);
    }

    /** 1 the sending (ffmpeg), 3 the receiving (ffplay), 2 both, 0 none. */
    void stopVideo(int direction) {
        // Only the call that owns the session's video may stop ffmpeg or ffplay.
        if (session.videoEndpoint != this || direction == 0)
            return;
        if (direction != 3 && sending) {
            sending = false;
            new AsyncTask(session, AsyncTask.TASK_STOP_FFMPEG, endpointId);
        }
        if (direction != 1 && playing) {
            playing = false;
            new AsyncTask(session, AsyncTask.TASK_STOP_FFPLAY, endpointId);
        }
    }

    // ===== video: an m=video line beside the audio; ffmpeg sends to the far end's video address and ffplay plays what comes to ours

    /** the call carries video; screen: a screen share (a=content:slides); declined: our video line is refused (port 0) */
    boolean video, screen, videoDeclined, reinviting;
    /** ffmpeg (sending) and ffplay (playing) were started for this call */
    volatile boolean sending, playing;
    static boolean exitHook;
    /** ours: 1 send only, 2 both ways, 3 receive only */
    int videoDirection = 2;
    int videoPayload = -1, videoRemotePort;
    String videoCodecName = "";
    String videoRemoteHost = "", videoRemoteDir = "sendrecv";
    /** a re-INVITE offering video that waits for API_VideoAccept or API_ScreenShareAccept, and where it came from */
    String videoOffer = "", videoOfferHost = "";
    int videoOfferPort, videoOfferSource;

    /** where ffplay listens: the video_port setting, else two above the audio port */
    int localVideoPort() {
        // With no video_port and an audio port of 40000, ffplay listens on 40002.
        return session.videoPort > 0 ? session.videoPort : (rtp == null ? 0 : rtp.getLocalPort()) + 2;
    }

    String videoSdp() {
        if (!video)
            return "";
        List<Object[]> codecs = session.videoCodecs();
        if (videoPayload >= 0)
            codecs = List.<Object[]>of(new Object[] { videoPayload, videoCodecName });
        // Port 0 refuses the line; with no codec, payload 96 is still listed so the line keeps a
        // format.
        StringBuilder m = new StringBuilder("m=video ").append(videoDeclined || codecs.isEmpty() ? 0 : localVideoPort()).append(" RTP/AVP");
        StringBuilder a = new StringBuilder();
        for (Object[] c : codecs) {
            m.append(' ').append(c[0]);
            a.append("a=rtpmap:").append(c[0]).append(' ').append(c[1]).append("/90000\r\n");
            if (c[1].equals("H264"))
                a.append("a=fmtp:").append(c[0]).append(" profile-level-id=").append(session.profileLevelId.length() > 0 ? session.profileLevelId : "42e01f")
                    .append(";packetization-mode=").append(session.videoPacketizationMode.length() > 0 ? session.videoPacketizationMode : "1").append("\r\n");
        }
        if (codecs.isEmpty())
            m.append(" 96");
        if (session.videoBandwidth > 0)
            a.append("b=AS:").append(session.videoBandwidth).append("\r\n");
        return m + "\r\n" + a + "a=" + (videoDirection == 1 ? "sendonly" : videoDirection == 3 ? "recvonly" : "sendrecv") + "\r\n"
            + (screen ? "a=content:slides\r\n" : "");
    }

    static boolean screenOffered(String sdp) {
        return sdp.contains("m=video") && sdp.substring(sdp.indexOf("m=video")).contains("a=content:slides");
    }

    /** Takes the far end's video line: address, port, the first payload type we use and its direction; false when it has none or refuses it. */
    boolean takeVideo(String sdp) {
        int i = sdp.indexOf("m=video ");
        if (i < 0)
            return false;
        String sect = sdp.substring(i);
        String[] m = sect.split("\r?\n")[0].trim().split(" ");
        videoRemotePort = m.length > 1 ? Session.parseInt(m[1], 0) : 0;
        // The video section's own c= line when it has one, else the session-level one.
        String c = session.between(sect.contains("\nc=IN IP4 ") ? sect : sdp, "c=IN IP4 ", "\r", false).trim();
        videoRemoteHost = c.length() > 0 && !c.equals("0.0.0.0") ? c : remoteHost;
        videoRemoteDir = sect.contains("a=sendonly") ? "sendonly" : sect.contains("a=recvonly") ? "recvonly" : sect.contains("a=inactive") ? "inactive" : "sendrecv";
        screen = sect.contains("a=content:slides");
        int pt = -1;
        // the far end's payload type of a codec we use, by its rtpmap name (or its number when it has no rtpmap)
        for (int k = 3; k < m.length && pt < 0; k++)
            for (Object[] codec : session.videoCodecs())
                if (pt < 0 && (sect.toUpperCase(Locale.ROOT).contains("A=RTPMAP:" + m[k] + " " + codec[1].toString().toUpperCase(Locale.ROOT) + "/")
                    || !sect.contains("a=rtpmap:" + m[k] + " ") && m[k].equals(codec[0].toString()))) {
                    pt = Session.parseInt(m[k], -1);
                    videoCodecName = (String) codec[1];
                }
        videoPayload = pt;
        return videoRemotePort > 0 && pt >= 0;
    }

    /** An offer with video: taken (accept) with our direction its mirror, or refused with port 0. */
    void takeVideoOffer(String sdp, boolean accept, int direction) {
        if (!sdp.contains("m=video"))
            return;
        boolean usable = takeVideo(sdp);
        video = true;
        videoDeclined = !accept || !usable || !Session.isVideoEnabled();
        // The mirror of the far end: its sendonly makes ours receive only (3) and its recvonly
        // makes ours send only (1); otherwise the direction asked, or both ways with autoSend or
        // direction 2, else receive only.
        videoDirection = videoRemoteDir.equals("sendonly") ? 3 : videoRemoteDir.equals("recvonly") ? 1
            : direction == 1 || direction == 3 ? direction : session.videoAutoSend > 0 || direction == 2 ? 2 : 3;
    }

    /** Adds video to the connected call (screen: a screen share) in the direction given, with a re-INVITE. */
    boolean addVideo(boolean screen, int direction) {
        if (!isConnected() || reinviting)
            return false;
        video = true;
        videoDeclined = false;
        this.screen = screen;
        videoDirection = direction == 1 || direction == 3 ? direction : 2;
        videoPayload = -1;
        return reinvite();
    }

    /** Ends the video: processes stop and a re-INVITE refuses the video line. */
    boolean removeVideo() {
        stopVideo();
        if (!video || !isConnected() || reinviting)
            return false;
        videoDeclined = true;
        return reinvite();
    }

    boolean reinvite() {
        reinviting = true;
        localSdp = getSdp();
        return sendInDialog("INVITE", "Contact: " + ownContact()
            + "\r\nContent-Type: application/sdp\r\n", localSdp, 32000);
    }

    /** The answer to our re-INVITE ("" when it failed): the video starts, or ends when the far end refused it. */
    void onVideoAnswer(String sdp) {
        if (!reinviting)
            return;
        reinviting = false;
        if (video && !videoDeclined && takeVideo(sdp)) {
            remoteSdp = sdp;
            startVideo();
            return;
        }
        // A video line we removed ourselves ends without the REFUSED notification.
        boolean removed = videoDeclined;
        stopVideo();
        video = false;
        videoDeclined = false;
        if (!removed)
            session.sendNotification("VIDEO,REFUSED," + line + "," + peer);
    }

    /** A re-INVITE from the far end that adds, changes or removes video. A screen share, or video without auto-accept, waits for the user. */
    void onVideoOffer(String msg, String host, int port, int source) {
        String sdp = SipStack.body(msg);
        // While one offer waits for the user, another only gets 100 Trying.
        if (videoOffer.length() > 0) {
            engine.reply(msg, host, port, source, 100, "Trying", "", localTag, "");
            return;
        }
        videoOffer = msg;
        videoOfferHost = host;
        videoOfferPort = port;
        videoOfferSource = source;
        // An offer without usable video, or a change to video this call already runs, is answered
        // at once.
        if (!takeVideo(sdp) || video && !videoDeclined && session.videoEndpoint == this) {
            answerVideo(true, videoDirection); // video removed, or changed while it runs
            return;
        }
        if ((screen || session.videoAutoAccept < 1) && Session.isVideoEnabled()) {
            engine.reply(msg, host, port, source, 100, "Trying", "", localTag, "");
            session.sendNotification((screen ? "SCREENSHARE" : "VIDEO") + ",INCOMING," + line + "," + peer);
            return;
        }
        answerVideo(true, 2);
    }

    /** Answers the waiting video offer: accepted, with our video line, or refused (port 0). */
    boolean answerVideo(boolean accept, int direction) {
        if (videoOffer.length() < 1)
            return false;
        String msg = videoOffer, sdp = SipStack.body(msg);
        videoOffer = "";
        if (!sdp.contains("m=video"))
            video = false;
        takeVideoOffer(sdp, accept, direction);
        takeAudioOffer(sdp);
        remoteSdp = sdp;
        localSdp = getSdp();
        engine.reply(msg, videoOfferHost, videoOfferPort, videoOfferSource, 200, "OK", "Contact: " + ownContact()
            + "\r\nContent-Type: application/sdp\r\n", localTag, localSdp);
        if (video && !videoDeclined)
            startVideo();
        else {
            stopVideo();
            video = videoDeclined = false;
        }
        return true;
    }

    /** Starts ffmpeg toward the far end's video address and ffplay on ours, as the two directions allow. */
    void startVideo() {
        // The arguments to stopVideo below: sending and receiving gives 0 (nothing stops), send
        // only gives 3 (ffplay stops), receive only gives 1 (ffmpeg stops), neither gives 2 (both
        // stop).
        boolean send = videoDirection != 3 && !videoRemoteDir.equals("sendonly") && !videoRemoteDir.equals("inactive");
        boolean receive = videoDirection != 1 && !videoRemoteDir.equals("recvonly") && !videoRemoteDir.equals("inactive");
        // a process of a direction no longer used stops; the start tasks replace a running one themselves
        stopVideo(send ? receive ? 0 : 3 : receive ? 1 : 2);
        session.videoEndpoint = this;
        session.sessionId = callId;
        session.videoTargetIp = videoRemoteHost;
        session.videoWidth = videoRemotePort;
        session.videoCfg = session.playCfg = videoPayload;
        session.recordPort = localVideoPort();
        session.videoMode = screen ? 4 : 3;
        session.playVideoMode = 2;
        session.videoDeviceName = java.net.URLDecoder.decode(session.videoDevice, java.nio.charset.StandardCharsets.UTF_8);
        session.log(3, "EVENT,line " + line + " video " + videoRemoteDir + "/" + videoDirection + " to " + videoRemoteHost + ":" + videoRemotePort
            + " on port " + localVideoPort());
        // |= keeps a process already marked as running from being marked stopped.
        sending |= send;
        playing |= receive;
        // The class lock makes the shutdown hook get added only once per process, whichever call
        // starts video first.
        synchronized (ActiveCall.class) {
            // ffmpeg and ffplay end with the program, also when it exits before their stop tasks end them
            if (!exitHook)
                Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.current().children()
                    .filter(h -> h.info().command().orElse("").matches(".*ff(mpeg|play)(\\.exe)?")).forEach(ProcessHandle::destroy)));
            exitHook = true;
        }
        if (send)
            new AsyncTask(session, AsyncTask.TASK_START_FFMPEG);
        if (receive) {
            session.startLocalStream(this, 2, "", "play");
            // video_needlocalplayback: the phone takes the video port and sends what comes to the player of the local RtspServer; ffplay
            // is that player, unless video_separatelocalplayback leaves it to another
            if (session.videoNeedLocalPlayback > 0 && videoSink == null && session.quariVia.API_GetVideoRTPAddrForPlayback().length() > 0)
                videoSink = new LocalListener(session.quariVia.rtspmap.udpChannel.handler, localVideoPort(), false, this);
            if (session.videoNeedLocalPlayback < 1 || session.videoSeparateLocalPlayback < 1)
                new AsyncTask(session, AsyncTask.TASK_START_FFPLAY);
        }
    }
}
