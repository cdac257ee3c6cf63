/*
 * Requests arrive through receiveBytes from a UDP listener or through receiveText from a TCP
 * server; each records where the reply goes and hands the text to processRequest. processRequest
 * fills in a server port when the session's is below 6, calls parseRequest to set the method,
 * cseq, session id and client port fields, and builds an RTSP/1.0 reply shaped by the method.
 * sendText sends it back to the UDP sender when replyPort is positive, otherwise over the TCP
 * server. Parsed fields persist between requests, so a CSeq or session id from an earlier message
 * carries over when a later one lacks the header.
 */
package quarivia;

// Handles RTSP requests received over UDP or TCP and sends the replies.
public class RtspServer {

    public RtspServer(Session session, ActiveCall ep) {
        server = session;
        endpoint = ep;
    }

    LocalListener udp = null;
    ActiveCall endpoint = null;
    SimpleTcpServer tcps = null;
    Session server = null;

    int retries = 0;
    /**
     * Lower-case method name set by parseRequest: "answer" for text starting with "rtsp", and
     * empty for unrecognised text, which processRequest answers with a generic 200.
     */
    String method = "";
    /**
     * Kept as the whole header line "CSeq: n", ready to copy into replies.
     */
    String cseq = "";
    int serverPortNum = 0;
    int clientPortNum = 0;
    /**
     * Client port text from the Transport header, for example "5000-5001", echoed back in the
     * SETUP reply.
     */
    String clientPortRange = "";
    String sessionId = "";
    /** the sender of the UDP request being answered; 0: the request came over TCP */
    String replyHost = "";
    int replyPort = 0;

    /**
     * Returns false until a UDP listener has been stored; exceptions are logged at level 4 and
     * reported as false.
     */
    boolean sendToChannel(String s, int clientPort, String clientHost) {
        try {
            if (udp == null)
                return false;
            else
                return udp.sendTo(s, clientPort, clientHost);
        } catch (Throwable ex) {
            server.logError(4, "(RTSPServer) send", ex);
            return false;
        }
    }

    /**
     * Routing depends on replyPort: receiveBytes sets it to the datagram's port and receiveText
     * zeroes it, so a TCP request after a UDP one goes back over TCP. With no TCP server stored,
     * the send throws and is logged as a false result.
     */
    boolean sendText(String s) {
        try {
            server.log(5, "EVENT,rtsp send: " + s);
            // a request that came over UDP is answered to its sender
            if (replyPort > 0)
                return sendToChannel(s, replyPort, replyHost);
            return tcps.send(s);
        } catch (Throwable ex) {
            server.logError(4, "(RTSPServer) send", ex);
            return false;
        }
    }

    /**
     * A non-null listener replaces the stored one, and its endpoint replaces the stored endpoint
     * when set; a null listener reuses the previous one. Missing or empty data is rejected before
     * any field changes.
     */
    boolean receiveBytes(LocalListener udpListener, String address, int port,
        byte[] buf, int count) {
        if (buf == null || count < 1)
            return false;
        if (udpListener != null) {
            udp = udpListener;
            if (udp.endpoint != null)
                endpoint = udp.endpoint;
        }
        if (udp == null)
            return false;
        replyHost = address;
        replyPort = port;
        String s = Session.bytesToString(buf, 0, count);
        return processRequest(s);
    }

    /**
     * The TCP server passed in becomes the reply channel and its endpoint the endpoint; empty data is
     * dropped.
     */
    boolean receiveText(SimpleTcpServer tcpServer, String data) {
        if (tcpServer != null) {
            tcps = tcpServer;
            endpoint = tcps.endpoint;
        }
        if (tcps == null || data == null || data.length() < 1)
            return false;
        replyPort = 0;
        return processRequest(data);
    }

    boolean parseRequest(String s) {
        try {
            method = "";
            if (s == null || s.length() < 1) return false;
            String sLower = s.toLowerCase(Session.LOCALE);
            if (sLower.indexOf("options ") == 0)
                method = "options";
            else if (sLower.indexOf("describe ") == 0)
                method = "describe";
            else if (sLower.indexOf("setup ") == 0)
                method = "setup";
            else if (sLower.indexOf("play ") == 0)
                method = "play";
            else if (sLower.indexOf("get_parameter ") == 0)
                method = "get_parameter";
            else if (sLower.indexOf("set_parameter ") == 0)
                method = "set_parameter";
            else if (sLower.indexOf("teardown ") == 0)
                method = "teardown";
            else if (sLower.indexOf("redirect ") == 0)
                method = "redirect";
            else if (sLower.indexOf("pause ") == 0)
                method = "pause";
            else if (sLower.indexOf("record ") == 0)
                method = "record";
            else if (sLower.indexOf("announce ") == 0)
                method = "announce";
            else if (sLower.indexOf("rtsp") == 0)
                method = "answer";
            // The lower-cased copy only locates the header; server.extractValue takes the value
            // from the original text.
            if (sLower.indexOf("\ncseq:") > 0) {
                String value = server.extractValue(s, "\ncseq:", "\r", true);
                value = value.trim();
                cseq = "CSeq: " + value;
            }
            // A Session header is read only while no id is stored, so later Session headers do not
            // replace it; only SETUP generates a new one.
            if (sessionId.length() < 1 && sLower.indexOf("\nsession:") > 0) {
                String value = server.extractValue(s, "\nsession:", "\r", true);
                sessionId = value.trim();
            }
            // The range is trimmed and cut with server.extractBefore at ';', then at '-' to get
            // the first port. parseIntOr receives the current clientPortNum as its alternative,
            // and only a positive result is copied to the session.
            if (sLower.indexOf("\ntransport:") > 0
                && sLower.indexOf("client_port=") > 0) {
                String range = server.extractValue(s, "client_port=", "\r", false);
                clientPortRange = range.trim();
                clientPortRange = server.extractBefore(clientPortRange, ";", true);
                String portPart = server.extractBefore(clientPortRange, "-", true);
                clientPortNum = Session.parseIntOr(portPart, clientPortNum);
                if (clientPortNum > 0)
                    server.clientPortNum = clientPortNum;
                server.log(5, "EVENT,clientportnum set to "
                    + Session.intToString(clientPortNum));
            }
            return true;
        } catch (Throwable ex) {
            server.logError(4, "(RTSPServer) ParseParams", ex);
            return false;
        }
    }

    boolean processRequest(String s) {
        try {
            if (s == null || s.length() < 1) return false;
            server.log(5, "EVENT,rtsp rec: " + s);
            // A server port below 6 counts as unset. The default port is tried first, then
            // randomPort(15020, 16000), bumped to the next even number when odd, so the
            // server_port pair p-(p+1) in the SETUP reply starts on an even number.
            if (server.serverPort < 6)
                server.serverPort = server.defaultPort;
            if (server.serverPort < 6) {
                server.serverPort = server.randomPort(15020, 16000);
                if (server.serverPort % 2 != 0) server.serverPort++;
            }
            parseRequest(s);
            // A request with no CSeq, and none remembered from earlier, is answered with CSeq 10.
            if (cseq.length() < 1) {
                cseq = "CSeq: 10";
            }
            String txt = "";
            if (method.equals("options")) {
                txt += "RTSP/1.0 200 OK\r\n";
                txt += "Public: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\r\n";
                txt += cseq + "\r\n";
                txt += "Server: Example RTSP 1.0\r\n";
            } else if (method.equals("describe")) {
                // With no SDP body yet, the peer is notified first; the body and Content-Length
                // below are read from sdpBody after that call.
                if (server.sdpBody.length() < 1)
                    server.notifyPeer(endpoint, 2, "", "play_rtsp");
                txt += "RTSP/1.0 200 OK\r\n";
                txt += "Content-Type: application/sdp\r\n";
                txt += "Cache-Control: no-cache\r\n";
                txt += "Content-Base: "
                    + server.quariVia.API_GetVideoRTPAddrForPlayback() + "/\r\n";
                txt += cseq + "\r\n";
                txt += "Server: Example RTSP 1.0\r\n";
                txt += "Content-Length: " + Session.intToString(server.sdpBody.length())
                    + "\r\n";
                txt += "\r\n";
                txt += server.sdpBody;
            } else if (method.equals("setup")) {
                // Every SETUP makes a new id from "s", server.nextId(), "h" and the current time,
                // replacing any earlier id.
                sessionId = "s" + Session.longToString(server.nextId()) + "h"
                    + Session.longToString(Session.nowMillis());
                // Only a request that names TCP transport without also offering UDP gets 461; any
                // other request, including one with neither transport, is accepted as UDP unicast.
                if (s.indexOf("RTP/AVP/TCP") >= 0 && s.indexOf("RTP/AVP/UDP") < 0) {
                    txt += "RTSP/1.0 461 Unsupported Transport\r\n";
                    txt += cseq + "\r\n";
                    txt += "Session: " + sessionId + "\r\n";
                    txt += "Server: Example RTSP 1.0\r\n";
                } else {
                    txt += "RTSP/1.0 200 OK\r\n";
                    txt += "Transport: RTP/AVP/UDP;unicast;mode=play;client_port="
                        + clientPortRange + ";server_port="
                        + Session.intToString(server.serverPort)
                        + "-" + Session.intToString(server.serverPort + 1)
                        + ";source=" + server.sourceAddress() + "\r\n";
                    txt += "Cache-Control: no-cache\r\n";
                    txt += cseq + "\r\n";
                    txt += "Session: " + sessionId + "\r\n";
                    txt += "Server: Example RTSP 1.0\r\n";
                }
            } else if (method.equals("play")) {
                // A PLAY with no prior SETUP and no Session header gets a fresh id with the prefix
                // "f" instead of "s".
                if (sessionId.length() < 1)
                    sessionId = "f" + Session.longToString(server.nextId())
                        + "h" + Session.longToString(Session.nowMillis());
                txt += "RTSP/1.0 200 OK\r\n";
                txt += "RTP-Info: url=" + server.quariVia.API_GetVideoRTPAddrForPlayback()
                    + "/streamid=0;seq=0\r\n";
                txt += cseq + "\r\n";
                txt += "Session: " + sessionId + "\r\n";
                txt += "Server: Example RTSP 1.0\r\n";
            } else if (method.equals("answer")) {
                // a response from the peer needs no reply
                return true;
            } else {
                // Every other method, including the empty one from unrecognised text, gets a bare
                // 200 that carries a Session header only when an id is stored.
                txt += "RTSP/1.0 200 OK\r\n";
                txt += cseq + "\r\n";
                if (sessionId.length() > 0)
                    txt += "Session: " + sessionId + "\r\n";
                txt += "Server: Example RTSP 1.0\r\n";
            }
            // The blank line ends the headers; DESCRIBE sent it before its body.
            if (!method.equals("describe"))
                txt += "\r\n";
            return sendText(txt);
        } catch (Throwable ex) {
            server.logError(4, "(RTSPServer) ProcessReceived", ex);
            return false;
        }
    }
}
