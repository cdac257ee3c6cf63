/*
 * Keeps one client TLS connection for a SipStack, or for a single ActiveCall, and carries SIP
 * signaling and media frames over it. connectLoop cycles through connect strategies, using
 * initSocket to build each SSLSocket and, for transport 5, proxyConnect and sendRequest to tunnel
 * with an HTTP CONNECT. sendBuffer writes data, or records hostPending/portPending and returns
 * false so the run loop reconnects. run reads the socket, answers key and keepalive packets, and
 * passes other data to parseReceived or parseStream, which deliver to owner.processReceived or
 * rtpEndpoint.receiveRtp. startSend stores the first packet and starts the thread.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
* A thread class for opening a specific tls port (for external communication)
* to a specific host/port and sending data
*/
public class TlsThread
extends Thread
{
    public int localPort = 0;//local port of the connected socket
    URL serverUrl = null;
    SSLSocket socket = null;
    SSLSocketFactory socketFactory = null;
    InetAddress resolvedAddress = null;
    /**
     * Route cached from client.routeFor after a connect or the first send; 0 means not looked up
     * yet, and getRoute returns the cached value directly when it is 1 or 2.
     */
    int routeState = 0;
    /**
     * Most recent endpoint given to rememberEndpoint; it does not decide where media goes.
     */
    ActiveCall lastEndpoint = null;
    /**
     * Target for incoming media frames in parseInner and extractPacket. It is replaced only under
     * the rule in rememberEndpoint, so a call that is still setting up does not take media from a
     * call that already has it.
     */
    ActiveCall rtpEndpoint = null;
    SipStack owner = null;
    QuariVia settings = null;
    boolean connected = false;
    boolean stopped = false;
    /**
     * True for the per-call constructor and false for the stack-wide one.
     */
    boolean isSepThread = false;
    Session client = null;
    InputStream input = null;
    OutputStream output = null;
    /**
     * Single-byte XOR keys for transports 4 and 5, where 0 means not set yet. sendKey comes from
     * client.xorKey on first use and recvKey from the peer's key packet in run; connectLoop clears
     * both on every new connection.
     */
    byte sendKey = 0;
    byte recvKey = 0;
    /**
     * When true, sendBuffer writes a key packet before the first masked payload on the current
     * connection.
     */
    boolean firstPacket = true;
    /**
     * Set once anything has been written or read. While it is false, connectLoop may switch to an
     * alternate address and a failure marks the host as failed.
     */
    boolean sentData = false;

    String host = "";//last host that the tls is connected to
    int port = 1;//last port that the tls is connected to
    /**
     * First target with a port of 9 or more, fixed by connectLoop; it is connectLoop's last
     * fallback and is used by getRoute when exact is false.
     */
    String lastHost = "";
    int lastPort = 1;
    int connectFlags = 0;
    /**
     * Largest payload accepted by sendBuffer and the parsers. The receive buffers add 350 bytes so
     * that the separator scan in parseReceived can look up to five bytes past recvLen without
     * leaving the array.
     */
    int maxPacket = 10000;
    static int instanceCount = 0;

    /**
     * Target that sendBuffer asks the run loop to reconnect to; portPending below acts as the
     * trigger.
     */
    String hostPending = "";
    int portPending = 0; //non-zero means need open
    int reconnectLocalPort = 0;//local port passed to the next reconnect
    /**
     * Server domain and port, copied by loadDomain only when a proxy that differs from the server
     * is configured; otherwise it stays empty.
     */
    String domainPort = "";

    /**
     * Strategy chosen in connectLoop: -1 lets the attempt schedule pick, 0 means no proxy, 1 the
     * default connect and 2 an explicit address. nextMode holds the current attempt's strategy and
     * is copied to mode on success, so later reconnects reuse what worked.
     */
    int nextMode = -1;
    int mode = -1;
    /**
     * Set after a failed attempt or a lost read. The next successful connectLoop may then
     * re-register the stack, and it clears the flag.
     */
    boolean reconnect = false;
    /**
     * SSLContext protocol name tried by initSocket; connectLoop may alternate it between TLS and
     * TLSv1.2. After a successful connect it is copied to protocolOverride, which then takes
     * precedence and stops the alternation.
     */
    String protocol = "";
    String protocolOverride = "";
    /**
     * Name used for SNI when the destination is an IP address; connectNamed sets it.
     */
    String serverName = "";

    /**
     * Limits the connect-needed warnings in sendBuffer to one per 5 seconds.
     */
    long lastWarnTime = 0;
    /**
     * Counts the destination-mismatch warnings printed in sendBuffer. Once it reaches 5, sends to
     * another destination go over the current connection instead of asking for a reconnect.
     */
    int retries = 0;

    /**
     * Send request stored by startSend, which initFromThread connects and delivers from the new
     * thread; pendingFlag is passed as sendBuffer's handler argument.
     */
    String pendingHost = "";
    int pendingPort = 0;
    byte[] pendingData = null;
    int pendingLen = 0;
    ActiveCall pendingEndpoint = null;
    boolean pendingFlag = false;
    int pendingTimeout = 0;

    boolean initPending = false;
    boolean wroteData = false;
    /**
     * Set by run when the connection is lost or has timed out too often; the end of the loop body
     * then reconnects.
     */
    boolean readEof = false;
    /**
     * Consecutive read timeouts in run; every successful read resets it.
     */
    int timeouts = 0;
    /**
     * Collects received bytes across reads until a full frame or message is present; recvLen
     * counts the valid bytes.
     */
    byte[] recvBuffer = new byte[maxPacket + 350];
    int recvLen = 0;
    /**
     * Holds one complete message cut out by extractPacket.
     */
    byte[] parseBuffer = new byte[maxPacket + 350];
    int packetLen = 0;
    /**
     * Holds one frame for parseInner. parseReceived only copies frames shorter than 3000 bytes, so
     * they fit.
     */
    byte[] packetBuf = new byte[3200];
    int reserved = 0;

    /**
     * Time of the last data given to a parser; a partial message older than 8 seconds is
     * discarded.
     */
    long lastRecvTime = 0;

    /**
     * Work area for client.unchunk output before it is copied back.
     */
    byte[] scratch = new byte[maxPacket + 350];

    //------------------------------------------
    public TlsThread( ActiveCall ep )
    {
        // Per-call connection: the owning stack, session and settings all come from the endpoint,
        // which also becomes the first media target.
        this.setName("TTLSep");
        localPort = 0;
        rememberEndpoint(ep);
        // ep must not be null: rememberEndpoint ignores null, but ep.engine and ep.session are
        // read right after it.
        owner = ep.engine;
        connected = false;
        stopped = false;
        isSepThread = true;
        client = ep.session;
        settings = client.quariVia;
        // Runs after settings is assigned because it reads the server and proxy fields from it.
        loadDomain();
    }

    public TlsThread( SipStack c )
    {
        // Stack-wide connection using the stack's netUtil session. It starts with no endpoint, so
        // media frames are dropped until a send passes one to rememberEndpoint.
        this.setName("TTLSmain");
        localPort = 0;
        owner = c;
        connected = false;
        stopped = false;
        isSepThread = false;
        client = c.netUtil;
        settings = client.quariVia;
        loadDomain();
    }

    //------------------------------------------
    public void loadDomain()
    {
       try {
           // domainPort is set only when the server domain, server address and proxy address are
           // all non-empty and the proxy differs from the server by address (ignoring case) or by
           // port. For example, server and proxy both at host a on port 5061 leave it empty.
           if ( settings.serverdomainandport.length() > 0 ) {
               if ( settings.serveraddr.length() > 0 ) {
                   if ( settings.proxyaddr.length() > 0 ) {
                       if ( ( ! settings.serveraddr.equalsIgnoreCase(settings.proxyaddr) )
                           || ( settings.serverport != settings.proxyport ) )
                       {
                           domainPort = settings.serverdomainandport;
                       }
                   }
                }
            }
        }
        catch ( Throwable e2 ) {
            // Errors are reported to the session instead of thrown, so construction always
            // completes.
            client.handleException(3,"tls Init0",e2);
        }
    }

    //------------------------------------------
    public void terminate()
    {
        // stopped is set before reset. The run loop's pending read then fails on the closed socket
        // and the loop exits instead of reconnecting.
        stopped = true;
        reset();
    }

    //----------------------------------
    public void reset()
    {
        try {
            // Unlike closeStreams, this also clears localPort and connected, so isReady and
            // sendBuffer treat the connection as gone. Each close has its own try, so one failing
            // close does not skip the others.
            localPort = 0;
            if ( input != null ) { try { input.close(); } catch ( Throwable e ) { } }
            if ( output != null ) { try { output.close(); } catch ( Throwable e ) { } }
            if ( socket != null ) { try { socket.close(); } catch ( Throwable e ) { } }
            connected = false;
            serverUrl = null;
            socket = null;
            socketFactory = null;
            input = null;
            output = null;
            connected = false;
        }
        catch ( Throwable t ) {
            client.handleException(3,"tls destroy",t);
        }
    }

    //-----------------------------------------------
    void closeStreams()
    {
        // Drops the socket and streams but leaves connected and localPort unchanged. connectLoop
        // and proxyConnect use it between attempts, and the next connect sets the state again.
        try {
            if ( input != null ) { try { input.close(); } catch ( Throwable e ) { } }
            if ( output != null ) { try { output.close(); } catch ( Throwable e ) { } }
            if ( socket != null ) { try { socket.close(); } catch ( Throwable e ) { } }
            input = null;
            output = null;
            socket = null;
            socketFactory = null;
        } catch ( Throwable e ) { }
    }

    //------------------------------------------------
    String sendRequest( String destaddr, int destportN, String request, int timeoutMsec )
    {
        // Sends one request and returns the reply text, or an empty string when nothing arrives;
        // proxyConnect uses it for the HTTP CONNECT exchange. It reuses the current streams when
        // the socket is connected and builds a new socket otherwise.
        String r = "";
        try {
            byte[] reqBytes = Session.stringToBytes(request);
            boolean doclose = false;
            try {
                if ( client.logLevel > 3 )
                    client.log(4,"EVENT, tls tls req " + Session.intToString(request.length())+" bytes\r\n" + request);

                byte[] linebuff = new byte[9000];
                if (( socket == null )
                    || ( input == null )
                    || ( output == null )
                    || ( socket.isConnected() != true ) )
                {
                    // A port below 7 counts as unset and becomes 5061.
                    if ( destportN < 7 )
                        destportN = 5061;

                    // initSocket aims at host/port, not at this request's destination. When it
                    // leaves the socket unconnected, the connect below dials destaddr:destportN;
                    // when it already connected the socket, that connect is skipped.
                    connectWithProxy(Proxy.NO_PROXY);

                    // The 60-second read timeout set further down replaces this one, so a single
                    // blocking read can outlast timeoutMsec; the elapsed-time check only runs
                    // between reads.
                    try { socket.setSoTimeout(timeoutMsec); } catch ( Throwable y ) { }

                    if ( client.logLevel >= 5 )
                        client.log(5,"EVENT,tls connecting to " + client.formatAddress(destaddr , destportN) + " " + serverName + " (allowmultiple: " + Session.intToString(client.allowMultiple) + ")");

                    if ( socket.isConnected() == false )
                        socket.connect( new InetSocketAddress(
                                        destaddr , destportN ) , timeoutMsec );

                    input = socket.getInputStream();
                    output = socket.getOutputStream();
                    if ( client.logLevel >= 5 )
                        client.log(5,"EVENT,tls connected");
                    // Transports 3 and above mark traffic class 0x10, except when randomizeTos is
                    // set and client.random(0,100) returns 15 or less. Lower transports use class
                    // 4 for tosMode 1, or the tosMode value itself when it is above 1.
                    if ( client.transport >= 3 )
                    {
                        if (( client.randomizeTos == false ) || ( client.random(0,100) > 15 ))
                           socket.setTrafficClass(0x10);
                    }
                    else
                    {
                        if ( 1 == client.tosMode )
                            socket.setTrafficClass(4);
                        else
                        if ( client.tosMode > 1 )
                            socket.setTrafficClass( client.tosMode );
                    }
                    // Java's weights are connection time, latency and bandwidth, so 1, 5, 1 asks
                    // the platform to favor low latency.
                    socket.setPerformancePreferences ( 1 , 5 , 1 );
                    if ( client.tcpNoDelay != 0 )
                        socket.setTcpNoDelay(true);
                    socket.setSoTimeout( 60000 );
                    socket.setReceiveBufferSize( client.receiveBufferSize() );
                    socket.setSendBufferSize( client.sendBufferSize() );
                }
                // Both streams are needed for the write and the read loop. Without them the
                // problem is reported and the socket dropped, so the next call starts fresh.
                if (( input == null ) || ( output == null ) )
                {
                    client.log(4,"WARNING, tls tls no input/output");
                    client.reportNetworkProblem();
                    closeStreams();
                    return "";
                }

                output.write(reqBytes, 0, reqBytes.length);
                sentData = true;
                // Only the first write looks up the route; later calls keep the cached non-zero
                // value.
                if ( routeState == 0 )
                    routeState = client.routeFor(destaddr,routeState);
                long cT = Session.now();
                int numBytes = 0;
                // Reading stops on any of these: stop requested, end of stream, a read returning
                // nothing, no bytes available after a 100 ms pause, timeoutMsec passed since the
                // write, or one extra read after a Connection: close header. At most 100 reads are
                // made, about 10 seconds of pauses.
                for ( int i = 0 ; i < 100 ; i++ )
                {
                    if ( stopped == true )
                        break;
                    numBytes = input.read(linebuff, 0, linebuff.length - 3 );
                    if ( numBytes == -1 )
                    {
                        client.log(4,"EVENT, tls tcp read eof j");
                        break;
                    }
                    if ( numBytes <= 0 )
                    {
                        if ( r.length() < 1 )
                            client.log(4,"EVENT, tls tls read eof");
                        break;
                    }
                    // The read leaves three bytes spare, so the terminating zero always fits.
                    linebuff[numBytes] = 0;
                    client.lastReceiveTime = Session.now();
                    client.unreachable = 0;
                    r = r + Session.decodeBytes(linebuff,0,numBytes);
                    if ( doclose == true )
                    {
                        client.log(4,"EVENT, tls tls close request2");
                        break;
                    }
                    // indexOf above 0 needs the header after the first character, which holds for
                    // any header after a status line. The flag allows one more read to collect the
                    // rest, and the streams are closed after the loop.
                    if ( r.indexOf("Connection: close") > 0 )
                        doclose = true;
                    Session.sleepMs(100);//100 msec
                    if ( input.available() < 1 )
                    {
                        client.log(4,"EVENT, tls tls close request1");
                        break;
                    }
                    if ( ( Session.now() - cT ) > timeoutMsec )
                    {
                        if ( r.length() < 1 )
                            client.log(4,"EVENT, tls tls read timeout");
                        break;
                    }
                }
            }
            catch ( Throwable tj ) { client.logException(4,"TTLSTLSRequest1",tj); }
            // An empty result is reported as a network problem and returned as an empty string,
            // which proxyConnect treats as a refusal.
            if ( r.length() < 1 )
                client.reportNetworkProblem();
            if ( doclose == true )
                closeStreams();
            if ( client.logLevel > 3 )
            {
                if ( r.length() < 1 )
                    client.log(4,"EVENT, tls tls nothing received");
                else
                    client.log(4,"EVENT, tls tls rec " + Session.intToString(r.length())+" bytes\r\n" + r);
            }
        } catch ( Throwable tm4 ) { client.logException(3,"TLSTLSRequest2",tm4); }
        return r;
    }

    //------------------------------------------
    boolean proxyConnect( )
    {
        try
        {
            // Opens an HTTP CONNECT tunnel to host (with client.forcedPort) through the proxy
            // chosen for it, answering an authentication challenge up to three times. Returns true
            // once the proxy replies with an HTTP 200 or 202 status.
            int timeoutMsec = 7000;
            String destaddr = client.formatAddress(host,client.forcedPort);
            String packet = "";
            int destportN = 0;
            String proxyaddr = client.proxyAddress("",destaddr);
            int proxyportN = client.proxyPort(0,destaddr);
            // A proxy port below 1, or an address shorter than 2 characters, means no usable
            // proxy, so no request is sent.
            if (( proxyportN < 1 ) || ( proxyaddr.length() < 2 ) )
            {
                client.log(5,"EVENT,tls proxyconnect no proxy address found");
                return false;
            }

            packet = packet + "CONNECT " + destaddr + " HTTP/1.0\r\n";
            // A header that worked before is sent again, so an authenticated proxy can accept the
            // first request.
            if ( client.proxyAuthHeader.length() > 0 )
                packet = packet + client.proxyAuthHeader + "\r\n";
            packet = packet + "User-agent: httpswebphone\r\n";
            packet = packet + "\r\n";
            String r = "";
            boolean ok = false;
            r = sendRequest(proxyaddr,proxyportN,packet,timeoutMsec);
            // The status must appear at offset 0 to 5, so a reply with more text before the status
            // line counts as refused. Each pattern is tried only while the previous one failed.
            int k = r.indexOf("HTTP/1.0 200");
            if (( k < 0 ) || ( k > 5 ) )
                k = r.indexOf("HTTP/1.1 200");
            if (( k < 0 ) || ( k > 5 ) )
                k = r.indexOf("HTTP/1.0 202");
            if (( k < 0 ) || ( k > 5 ) )
                k = r.indexOf("HTTP/1.1 202");
            if (( k < 0 ) || ( k > 5 ) )
                k = r.indexOf("HTTP/1.0 200");
            if (( k >= 0 ) && ( k <= 5 ) )
            {
                ok = true;
                // A successful tunnel lowers connectCapability to 10 if it was higher; the
                // authentication UI path below caps it at 18.
                if ( client.connectCapability > 10 )
                    client.connectCapability = 10;//normal connect capability
                client.log(3,"WARNING,tls proxyconnect connect capability succeeed without auth");
            }
            if ( ok==false )
            {
                boolean triedAuth = false;
                // Each round reads the challenge from the latest reply r, so a second challenge
                // with new parameters is answered afresh.
                for ( int i = 0 ; i < 3 ; i++ )
                {
                    if ( stopped )
                        break;
                    // Positions below 1 count as absent. The header must follow a newline, so it
                    // is never the status line. Proxy-Authenticate is looked for before
                    // WWW-Authenticate.
                    int aPos = r.toLowerCase(Session.locale).indexOf("\nproxy-authenticate:");
                    if ( aPos < 1 )
                        aPos = r.toLowerCase(Session.locale).indexOf("\nwww-authenticate:");
                    if ( aPos < 1 )
                    {
                        client.log(3,"WARNING,tls proxyconnect no ok and no auth request");
                        break;
                    }
                    client.log(3,"WARNING,tls proxyconnect auth try");
                    // The user is asked only when credentials are missing or a previous round was
                    // rejected, and only if canAskProxyAuth allows it; otherwise the stored
                    // credentials are used directly.
                    if ( ( ( triedAuth ) || ( client.proxyPassword.length() < 1 ) || ( client.proxyUser.length() < 1 ) )
                         && ( client.canAskProxyAuth() ) )
                    {
                        if ( client.connectCapability > 18 )
                            client.connectCapability = 18;
                        // wait until the user interface has asked for the proxy credentials
                        settings.asyncneedproxyauthui = 1;
                        // Polls every 100 ms for at most 2800 rounds, about 280 seconds. The UI
                        // signals 0 for an error, 3 for done and 4 for canceled; any other value
                        // keeps the wait going.
                        for ( int i2 = 0 ; i2 < 100*28 ; i2++ )
                        {
                            Session.sleepMs(100);
                            if ( settings.asyncneedproxyauthui == 0 )
                            {
                                client.log(3,"WARNING,tls proxyconnect auth ui err");
                                break;
                            }
                            if ( settings.asyncneedproxyauthui == 3 )
                            {
                                client.log(3,"WARNING,tls proxyconnect auth done");
                                break;
                            }
                            if ( settings.asyncneedproxyauthui == 4 )
                            {
                                client.log(3,"WARNING,tls proxyconnect auth canceled");
                                break;
                            }
                        }
                    }
                    // If the UI left the user or the password empty, there is nothing to answer
                    // the challenge with.
                    if ( ( client.proxyPassword.length() < 1 ) || ( client.proxyUser.length() < 1 ) )
                    {
                        client.log(3,"WARNING,tls proxyconnect auth done but no result");
                        break;
                    }
                    // Takes the header line from after its newline up to the first carriage return
                    // at least 10 characters past it. A reply with no later carriage return makes
                    // substring throw, and the outer catch returns false.
                    String challenge = r.substring(aPos+1,r.indexOf(13,aPos+10)).trim();
                    String authHeader = "";
                    // A digest challenge gets a Proxy-Authorization line built here from
                    // client.digestAuthHeader with method CONNECT. Any other challenge uses the
                    // whole line returned by client.basicAuthHeader.
                    if (challenge.toLowerCase(Session.locale).indexOf("digest") >= 0)
                         authHeader = "Proxy-Authorization: " + client.digestAuthHeader(challenge,"",
                                  "CONNECT",client.proxyUser,client.proxyPassword);
                    else
                        authHeader = client.basicAuthHeader(challenge,client.proxyUser,client.proxyPassword);
                    if ( authHeader.length() <= 0 )
                    {
                        client.log(3,"WARNING,tls proxyconnect auth alg ret null");
                        break;
                    }
                    packet = "";
                    packet = packet + "CONNECT " + destaddr + " HTTP/1.0\r\n";
                    packet = packet + authHeader + "\r\n";
                    packet = packet + "User-agent: httpswebphone\r\n";
                    packet = packet + "\r\n";

                    // The old connection is dropped, so sendRequest opens a new one for the
                    // authenticated retry.
                    closeStreams();
                    r = sendRequest(proxyaddr,proxyportN,packet,timeoutMsec);
                    k = r.indexOf("HTTP/1.0 200");
                    if (( k < 0 ) || ( k > 5 ) )
                        k = r.indexOf("HTTP/1.1 200");
                    if (( k < 0 ) || ( k > 5 ) )
                        k = r.indexOf("HTTP/1.0 202");
                    if (( k < 0 ) || ( k > 5 ) )
                        k = r.indexOf("HTTP/1.1 202");
                    if (( k < 0 ) || ( k > 5 ) )
                        k = r.indexOf("HTTP/1.0 200");
                    if (( k >= 0 ) && ( k <= 5 ) )
                    {
                        // Stored so that later tunnels send it on their first request.
                        client.proxyAuthHeader = authHeader;
                        ok = true;
                        if ( client.connectCapability > 10 )
                            client.connectCapability = 10;//normal connect capability
                        client.log(3,"WARNING,tls proxyconnect connect capability succeeed with auth");
                        break;
                    }
                    client.log(3,"WARNING,tls proxyconnect auth failed " + Session.intToString(i));
                    // Records that credentials were rejected once, so the next round asks the user
                    // again.
                    triedAuth = true;
                }
            }
            // On failure the socket is closed, so connectLoop's next attempt starts clean.
            if ( ok==false )
            {
                closeStreams();
                client.log(3,"WARNING,tls proxyconnect connect not connected");
                return false;
            }
            client.log(3,"EVENT,tls proxyconnect connect succeed");
            return true;
        }
        catch ( Throwable kj )
        {
            client.logException(3,"TCPProxyConnectDetect",kj);
            closeStreams();
            return false;
        }
    }

    //-----------------------------------------
    boolean connectDirect()
    {
        // connectDirect and connectTo both pass a null proxy. With an empty address, initSocket
        // falls back to host and port.
        return initSocket (null,"",0);
    }

    //-----------------------------------------
    boolean connectWithProxy( Proxy p )
    {
        // initSocket treats Proxy.NO_PROXY exactly like null; only a real proxy takes the
        // tunnelled path.
        return initSocket (p,"",0);
    }

    //-----------------------------------------
    boolean connectTo( String destaddr , int destportN )
    {
        // Dials the given address instead of host/port; an empty address or a port below 1 still
        // falls back to them.
        return initSocket (null,destaddr,destportN);
    }

    //-----------------------------------------
    boolean initSocket (Proxy p,String destaddr,int destportN)
    {
        // Builds a new SSLSocket for the target and returns true once it and its options are set
        // up. Depending on tlsVerifyLevel and the proxy, the socket may still be unconnected,
        // which callers check with isConnected. step records the last stage reached and is logged
        // with any exception.
        int step = 0;
        try {
            step = 1;
            // Any previous socket is closed first, so streams taken from it stop working.
            if ( socket != null )
            {
                try { socket.close(); } catch ( Throwable y ) { }
            }
            socket = null;
            socketFactory = null;
            step = 2;
            // Bracketed IPv6 literals are unwrapped, because InetSocketAddress and the SNI checks
            // need the bare address.
            if ( (destaddr!=null) && ( destaddr.length() > 1 ) && ( destaddr.charAt(0) == '[' ) )
                destaddr = client.extractBetween(destaddr,"[","]");
            if ( ( destaddr.length() < 1 ) || ( destportN < 1 ) )
            {
                step = 3;
                destaddr = host;
                destportN = port;
            }
            if ( client.logLevel >= 5 )
                client.log(5,"EVENT, TLS connect to "
                              + client.formatAddress(destaddr,destportN)
                              + " " + serverName);

            KeyManager[] keyManagers = null;
            step = 5;
            // With a configured path, a client certificate is loaded from a key store file. The
            // store type defaults to the platform type, or to pkcs12 if that is empty, and one
            // password opens both the store and its keys. A failure is logged with the step
            // reached, and the connect continues without a client certificate.
            if ( client.clientCertPath.length() > 0 )
            {
                step = 410;
                try {
                    step = 411;
                    if ( client.keyStoreType.length() < 1 )
                    {
                        step = 4111;
                        client.keyStoreType = KeyStore.getDefaultType();
                        if ( client.keyStoreType.length() < 1 )
                            client.keyStoreType = "pkcs12";
                    }
                    step = 4112;
                    KeyStore keyStore = KeyStore.getInstance(client.keyStoreType);
                    step = 412;
                    keyStore.load(new FileInputStream(client.clientCertPath),client.keyStorePassword.toCharArray());
                    step = 413;
                    KeyManagerFactory keyFactory =
                        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    step = 414;
                    keyFactory.init(keyStore,client.keyStorePassword.toCharArray());
                    step = 415;
                    // keyManagers stays null unless every step above succeeded.
                    keyManagers = keyFactory.getKeyManagers();
                }
                catch ( Throwable v2 )
                {
                    client.logException(5,"Cannot load specified TLS client certificate (" + Session.intToString(step) + ")",v2);
                    socketFactory = null;
                }
            }
            step = 416;
            // A context prepared by the session takes precedence; when tlsVerifyLevel is below 2,
            // trusted certificates are loaded into it first.
            if ( client.sslContext != null )
            {
                try {
                    if ( client.tlsVerifyLevel < 2 )
                        client.loadCertificates();
                    step = 417;
                    socketFactory = client.sslContext.getSocketFactory();
                }
                catch ( Throwable qqa ) {
                    client.logException(5,"SSLInstallTrustedCert0",qqa);
                    socketFactory = null;
                }
            }
            step = 418;
            // Without a usable session context, and with tlsVerifyLevel below 3, a new context is
            // built here from the trust manager below and any client key managers.
            if (( socketFactory == null )&&( client.tlsVerifyLevel < 3 ))
            {
                step = 419;
                TrustManager[] trustAllCerts = null;
                try {
                    client.loadCertificates();
                    try
                    {
                        trustAllCerts = new TrustManager[]
                        { new X509TrustManager( )
                            {
                                public X509Certificate[] getAcceptedIssuers( ) { return null; }
                                public void checkClientTrusted( X509Certificate[] certs, String authType ) { }
                                public void checkServerTrusted( X509Certificate[] certs, String authType ) { }
                            }
                        };
                    }
                    catch ( Throwable rj3 ) { client.logException(5,"GettrustAllCerts",rj3); }
                    step = 420;
                    try {
                        // Protocol precedence is protocolOverride, then the configured
                        // client.tlsProtocol, then the current value, then TLS.
                        if ( protocolOverride.length() > 0 )
                            protocol = protocolOverride;
                        else
                        if ( client.tlsProtocol.length() > 0 )
                            protocol = client.tlsProtocol;
                        else
                        if ( protocol.length() < 1 )
                            protocol = "TLS";
                        SSLContext sc = SSLContext.getInstance(protocol);
                        sc.init(keyManagers, trustAllCerts, new SecureRandom());
                        socketFactory = sc.getSocketFactory();
                    }
                    catch ( Throwable m ) {
                        client.logException(5,"SSLInstallTrustedCert1",m);
                        socketFactory = null;
                    }
                    // If the first protocol name is rejected, the other of TLS and TLSv1.2 is
                    // tried once, with the default random source.
                    if (( socketFactory == null )&&( ( client.tlsVerifyLevel < 3 )||( client.tlsProtocol.length() < 1 ) ))
                    {
                        try {
                            if ( protocol.equalsIgnoreCase("TLSv1.2") )
                                protocol = "TLS";
                            else
                                protocol = "TLSv1.2";
                            SSLContext sc = SSLContext.getInstance(protocol);
                            sc.init(keyManagers, trustAllCerts, null );
                            socketFactory = sc.getSocketFactory();
                        }
                        catch ( Throwable m ) {
                            client.logException(5,"SSLInstallTrustedCert1b",m);
                            socketFactory = null;
                        }
                    }
                }
                catch ( Throwable m ) {
                    client.logException(5,"SSLInstallTrustedCert2",m);
                }
            }
            step = 10;
            // If no factory exists yet, a configured protocol with tlsVerifyLevel below 3 gets a
            // context with the default trust managers. If that fails, the other protocol name is
            // tried, then plain TLS without the client certificate, in case the key managers
            // caused the failure.
            if ( socketFactory == null )
            {
                if ( ( client.tlsProtocol.length() > 0 )
                    && ( client.tlsVerifyLevel < 3 ) )
                {
                    try {
                        if ( protocolOverride.length() > 0 )
                            protocol = protocolOverride;
                        else
                        if ( client.tlsProtocol.length() > 0 )
                            protocol = client.tlsProtocol;
                        else
                        if ( protocol.length() < 1 )
                            protocol = "TLS";
                        SSLContext sc = SSLContext.getInstance(protocol);
                        sc.init(keyManagers, null, new SecureRandom());
                        socketFactory = sc.getSocketFactory();
                    }
                    catch ( Throwable y ) {
                        socketFactory = null;
                        client.logException(5,"SSLInstallTrustedCert2x1",y);
                    }
                    if ( socketFactory == null )
                    {
                        try {
                            if ( protocol.equalsIgnoreCase("TLSv1.2") )
                                protocol = "TLS";
                            else
                                protocol = "TLSv1.2";
                            SSLContext sc = SSLContext.getInstance(protocol);
                            sc.init(keyManagers, null, null);
                            socketFactory = sc.getSocketFactory();
                        }
                        catch ( Throwable y ) {
                            socketFactory = null;
                            client.logException(5,"SSLInstallTrustedCert2x2",y);
                        }
                    }
                    if (( socketFactory == null )&& ( keyManagers != null ) && ( client.tlsVerifyLevel < 3 ) )
                    {
                        try {
                            SSLContext sc = SSLContext.getInstance("TLS");
                            sc.init(null, null, null);
                            socketFactory = sc.getSocketFactory();
                        }
                        catch ( Throwable y2 ) {
                            socketFactory = null;
                            client.logException(5,"SSLInstallTrustedCert2x3",y2);
                        }
                    }
                }
                // The last resort is the platform default factory, which uses neither the
                // configured protocol nor the client certificate.
                if ( socketFactory == null )
                    socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            step = 11;
            Socket tcpSocket = null;
            //-------------------------------------------
            if (( client.tlsVerifyLevel < 4 ) && ( ( p == null ) || ( p == Proxy.NO_PROXY ) ))
            {
                step = 1111;
                socket = (SSLSocket)
                    socketFactory.createSocket( );
            }
            else
            {
                step = 1112;
                String sniHost = destaddr;
                int sniPort = destportN;
                if (( p == null ) || ( p == Proxy.NO_PROXY ) )
                {
                    client.log(5,"EVENT, TLS using domain validation for " + client.formatAddress(destaddr,destportN) + " (" + serverName + ")");
                    tcpSocket = new Socket();
                    // For an IP destination the SNI name becomes serverName if set. If that is
                    // still a non-local IP, client.hostForPort(443) is tried, and if that is also
                    // an IP the original address is kept.
                    if ( client.isIpAddress(sniHost) )
                    {
                        String ipHost = sniHost;
                        if ( serverName.length() > 0 )
                            sniHost = serverName;
                        if ( client.isIpAddress(sniHost) )
                        {
                            if ( ! client.isLocalAddress(sniHost) )
                            {
                                sniHost = client.hostForPort(443);
                                if ( client.isIpAddress(sniHost) )
                                    sniHost = ipHost;
                            }
                        }
                    }
                }
                else
                {
                    client.log(5,"EVENT, TLS using proxy for " + client.formatAddress(destaddr,destportN));
                    step = 1113;
                    tcpSocket = new Socket( p );
                    step = 1114;
                    // With a proxy, the SNI host and port come from the proxy's address, falling
                    // back to the destination if the host is empty or the port is below 1.
                    InetSocketAddress sAddr = (InetSocketAddress) p.address( );
                    step = 1115;
                    if ( sAddr != null )
                    {
                        step = 1116;
                        sniHost = client.addressToString(sAddr);
                        sniPort = sAddr.getPort();
                        if (( sniPort < 1 ) || ( sniHost.length() < 1 ) )
                        {
                            sniHost = destaddr;
                            sniPort = destportN;
                        }
                    }
                }
                // The TCP connect timeout is client.random(6000,25000) milliseconds, picked on
                // each call.
                tcpSocket.connect( new InetSocketAddress(      destaddr , destportN ) , client.random(6000,25000) );
                // The wrapping SSLSocket is created with sniHost and sniPort, which the TLS layer
                // uses as the peer name.
                socket = (SSLSocket) socketFactory.createSocket( tcpSocket, sniHost, sniPort, true );
            }
            //----------------
            if ( client.tlsVerifyLevel >= 4 )
            {
                try
                {
                    //enable hostname verification through reflection
                    client.log(5,"EVENT, domain validation init");
                    step = 3410;
                    // SSLParameters and its setters are reached by reflection. On a runtime that
                    // lacks them, the exception is logged with a step of 3410 or later, both
                    // sockets are closed and the connect fails; there is no retry without the
                    // hostname check.
                    Class SSLParametersClass = Class.forName("javax.net.ssl.SSLParameters");
                    step = 3411;
                    Object sslParams = SSLParametersClass.newInstance();
                    step = 3412;
                    Class[] args1 = { String.class };
                    step = 3413;
                    Method m1 = SSLParametersClass.getDeclaredMethod("setEndpointIdentificationAlgorithm",args1);
                    step = 3414;
                    Object[] args2 = { "HTTPS" };
                    step = 3415;
                    m1.invoke(sslParams,args2);
                    step = 3416;
                    Class SSLSocketClass = Class.forName("javax.net.ssl.SSLSocket");
                    step = 3417;
                    Class[] args3 = { SSLParametersClass };
                    step = 3418;
                    Method m2 = SSLSocketClass.getDeclaredMethod("setSSLParameters",args3);
                    step = 3419;
                    Object[] args4 = { sslParams };
                    step = 3420;
                    m2.invoke(socket,args4);
                    step = 3421;
                    client.log(5,"EVENT, domain validation successfully set");
                }
                catch ( Throwable mnn ) {
                    step = 3427;
                    client.logException(3,"tlssetdomainverify (" + Session.intToString(step) + ")",mnn);
                    step = 3428;
                    try { socket.close(); } catch ( Throwable y ) { }
                    try { if ( tcpSocket != null ) tcpSocket.close(); } catch ( Throwable y ) { }
                    return false;
                }
            }
            try
            {
                //----------------
                step = 51141;
                // A failure while setting these options is only logged. The socket is still kept,
                // so a rejected option never stops the connection.
                socket.setUseClientMode(true);
                step = 51142;
                socket.setNeedClientAuth(false);//non-mutual
                step = 51143;
                socket.setWantClientAuth(false);//non-mutual
                step = 51144;
                socket.setEnableSessionCreation(true);
                step = 51145;
                if ( client.transport >= 3 )
                {
                    step = 51146;
                    if (( client.randomizeTos == false ) || ( client.random(0,100) > 15 ))
                       socket.setTrafficClass(0x10);
                }
                else
                {
                    if ( 1 == client.tosMode )
                        socket.setTrafficClass(4);
                    else
                    if ( client.tosMode > 1 )
                        socket.setTrafficClass( client.tosMode );
                }
                step = 51147;
                socket.setPerformancePreferences ( 1 , 5 , 1 );
                step = 51148;
                if ( client.tcpNoDelay != 0 )
                {
                    step = 51149;
                    socket.setTcpNoDelay(true);
                }
                step = 51150;
                socket.setSoTimeout( 60000 );
                step = 51151;
                socket.setReceiveBufferSize( client.receiveBufferSize() );
                step = 51152;
                socket.setSendBufferSize( client.sendBufferSize() );
                step = 51153;
                //---------------
            }
            catch ( Throwable y )
            {
                 client.logException(3,"tlssetparams (" + Session.intToString(step) + ")",y);
            }
            step = 51190;
            // Only an already connected socket (the proxy or level-4 path) is handshaken here. An
            // unconnected one starts its handshake on the first read, write or getSession after
            // connectLoop connects it.
            if ( socket.isConnected() == true )
            {
                step = 51191;
                socket.startHandshake( );
                step = 51192;
            }
            step = 12;
            // The route is looked up again for the final destination after each new socket.
            routeState = client.routeFor( destaddr , routeState );
            return true;
        }
        catch ( Throwable m5 ) {
            // On failure, socket may still hold a created but unconnected socket, which is why
            // connectLoop checks socket and ok separately.
            client.logException(3,"InitTLSSocket (" + Session.intToString(step) + ")",m5);
            return false;
        }
    }

    //-----------------------------------------------
    public int connectRetry( String destaddr , int destportN , int timeoutMsec )
    {
        // Both wrappers run connectLoop, which returns the local port on success or -1;
        // connectNamed first sets the SNI name used for IP destinations.
        return connectLoop( destaddr , destportN , timeoutMsec , 0 );
    }

    //-----------------------------------------------
    public int connectNamed( String destaddr , int destportN , int timeoutMsec , String name )
    {
        serverName = name;
        return connectLoop( destaddr , destportN , timeoutMsec , 0 );
    }

    //-------------------------------------------------
    public int connectLoop( String destaddr , int destportN , int timeoutMsec , int connectFlags )
    {
        // Connects to destaddr:destportN over up to 30 attempts with varying strategies and
        // returns the local port or -1. reset closes the previous connection first, so run's
        // streams are replaced.
        reset();
        int maxTries = 100;
        // For transports 4 and 5, a forced port overrides the caller's port.
        if ( ( client.forcedPort > 0 )
             && ( ( client.transport == 4 )
                  || ( client.transport == 5 ) ) ) { destportN = client.forcedPort; }
        // Records when connecting began, but only if no time is set; parseInner and extractPacket
        // set it to 1 once data is delivered.
        if ( client.connectStartTime == 0 ) { client.connectStartTime = Session.now(); }

        int i = 0;
        int flags = 0;
        if ((destaddr!=null)&&( destaddr.length() > 1 ) && ( destaddr.charAt(0) == '[' ))
            destaddr = client.extractBetween(destaddr,"[","]");
        // Missing values fall back first to the current host/port, then to lastHost/lastPort. For
        // example, connectLoop("", 0, ...) after a connection to a host on 5061 dials that same
        // host and port again.
        if ( destportN < 1 )
            destportN = this.port;
        if ( destaddr.length() < 1 )
            destaddr = host;
        if ( destportN < 1 )
            destportN = lastPort;
        if ( destaddr.length() < 1 )
            destaddr = lastHost;

        // host and port now name this target: run reconnects to them after a read failure, and
        // sendBuffer compares destinations with them.
        host = destaddr;
        port = destportN;
        if (( sentData==false )&&( connected == true ))
        {
            String ad = client.alternateAddress(destaddr);
            if ( ad.length() > 0 )
            {
                client.log(3,"EVENT,change connect ip from " + destaddr + " to " + ad);
                destaddr = ad;
            }
        }
        // lastPort starts at 1, so the first call with a port of 9 or more fixes
        // lastHost/lastPort, and later calls leave them alone.
        if ( lastPort < 9 )
        {
            lastHost = destaddr;
            lastPort = destportN;
        }
        this.connectFlags = flags;
        // A new connection clears the pending reconnect request and the XOR key state, so a fresh
        // key exchange happens on it.
        portPending = 0;
        sendKey = 0;
        recvKey = 0;
        firstPacket = true;
        readEof = false;

        String dialaddr = host;
        int    dialport = port;
        int step = 101;
        // Transport 5 dials the proxy and later tunnels to host with proxyConnect; without a proxy
        // address it dials host directly.
        if ( client.transport == 5 )
        {
            step = 102;
            dialaddr = client.proxyAddress(client.proxyHostSetting,host);
            dialport = client.proxyPort(client.proxyPortSetting,host);
            if (( dialport < 1 ) || ( dialaddr.length() < 1 ) )
            {
                dialaddr = host;
                dialport = port;
            }
        }
        step = 103;
        int connectCase = 0;
        int attempt = 0;

        each_connect:
        for ( i = 0 ; i < (maxTries-40) ; i+=2 )
        {
            try {
                step = 104;
                attempt++;
                if ( stopped == true )
                {
                    break;
                }
                // Before any data has been exchanged, even attempts (2, 4, 6 and so on) switch to
                // an alternate address if the session knows one.
                if (( sentData==false ) && ( attempt > 1 ) && ( ( (attempt) % 2 ) == 0 ) )
                {
                    String a = client.alternateAddress(dialaddr);
                    if ( a.length() > 0 )
                    {
                        dialaddr = a;
                    }
                }
                // Every third attempt flips between TLSv1.2 and TLS, unless protocolOverride is
                // set or verification requires the configured protocol. For example, attempt 3
                // turns an empty name or TLS into TLSv1.2, and attempt 6, if nothing else changed
                // it, turns it back into TLS.
                if (( protocolOverride.length() < 1 )&&( attempt > 1 )
                    && ( ( (attempt) % 3 ) == 0 )
                    && ( ( client.tlsVerifyLevel < 3 )||( client.tlsProtocol.length() < 1 ) ))
                {
                    if ( protocol.equalsIgnoreCase("TLSv1.2") )
                        protocol = "TLS";
                    else
                        protocol = "TLSv1.2";
                }
                // On the third attempt transport 5 drops the proxy: transport becomes 4 for the
                // whole session, and dialing goes straight to host.
                if (( client.transport == 5 ) && ( attempt == 3 ) )
                {
                    step = 105;
                    client.log(3,"EVENT,tls proxy switch to direct tls");
                    client.transport = 4;
                    dialaddr = host;
                    dialport = port;
                }
                step = 106;
                // Each attempt starts without streams; initSocket replaces the socket itself.
                closeStreams();
                if ( dialport < 7 )
                    dialport = 5061;
                if ( client.logLevel >= 5 )
                {
                    client.log(3,"EVENT,tls connecting to " + client.formatAddress(dialaddr,dialport) + " " + serverName
                                  + " from " + Session.intToString(flags)
                                  + " (retry: " + Session.intToString(attempt) + ", allowmultiple: " + Session.intToString(client.allowMultiple) + ")");
                }
                step = 107;
                nextMode = -1;
                boolean ok = false;

                // Once a strategy has worked, mode repeats it on every later connect; the attempt
                // schedule below decides only while mode is -1.
                if ( mode == 0 ) // no proxy
                {
                    connectCase = 51;
                    ok = connectWithProxy(Proxy.NO_PROXY);
                }
                else
                if ( mode == 1 ) // default
                {
                    connectCase = 52;
                    ok = connectDirect();
                }
                else
                if ( mode == 2 ) // explicit address
                {
                    connectCase = 53;
                    ok = connectTo(dialaddr,dialport);
                }
                else if (( client.transport == 5 ) && ( ( attempt % 2 ) == 0 ))
                {
                    // With transport 5 and no fixed mode, even attempts connect without a proxy.
                    // In practice this is attempt 2 only, since attempt 3 switches transport to 4.
                    connectCase = 1;
                    ok = connectWithProxy(Proxy.NO_PROXY);
                    nextMode = 0;
                }
                else if ( flags > 0 )
                {
                    if (( client.proxyFirst == false ) && ( attempt < 2 ))
                    {
                        connectCase = 2;
                        ok = connectWithProxy(Proxy.NO_PROXY);
                        nextMode = 0;
                    }
                    else
                    if ( attempt == 3 )
                    {
                        connectCase = 3;
                        ok = connectWithProxy(Proxy.NO_PROXY);
                        nextMode = 0;
                    }
                    else
                    if ( ( ( attempt >= 5 ) && ( attempt <= 10 ) ) || ( attempt >= 13 ) )
                    {
                        if (( attempt > 13 ) && ( attempt < 16 ))
                        {
                            connectCase = 5;
                            ok = connectTo(dialaddr,dialport);
                            nextMode = 2;
                        }
                        else if ((attempt>30)&&((attempt%7)==0))
                        {
                            connectCase = 27;
                            ok = connectTo(dialaddr,dialport);
                            nextMode = 2;
                        }
                        else if ((attempt>20)&&((attempt%5)==0))
                        {
                            connectCase = 25;
                            ok = connectWithProxy(Proxy.NO_PROXY);
                            nextMode = 0;
                        }
                        else if ((attempt>20)&&((attempt%4)==0))
                        {
                            connectCase = 26;
                            ok = connectDirect();
                            nextMode = 1;
                        }
                        else
                        {
                            connectCase = 6;
                            ok = connectDirect();
                            nextMode = 1;
                        }
                    }
                    else
                    {
                        connectCase = 4;
                        ok = connectTo(dialaddr,dialport);
                        nextMode = 2;
                    }
                }
                else if (( client.proxyEnabled )||(client.proxyString.length()>0)
                    ||(client.detectedProxy!=null))
                {
                    // With a proxy configured or detected, attempt 1 uses the detected Proxy if
                    // there is one (not remembered in mode). Otherwise it connects directly when
                    // only a proxy string is set, or creates no socket at all. Attempt 3 goes
                    // without a proxy; attempts 2, 4, 11 and 12 connect directly; attempts 5–10
                    // and 13–20 use the explicit address. From 21 on, 25 goes without a proxy, 30
                    // uses the explicit address and multiples of 4 connect directly.
                    if ( attempt < 2 )
                    {
                        if ( client.detectedProxy != null )
                        {
                            connectCase = 7;
                            ok = connectWithProxy(client.detectedProxy);
                        }
                        else if ( client.proxyString.length() > 0 )
                        {
                            connectCase = 8;
                            ok = connectDirect();
                            nextMode = 1;
                        }
                        else
                        {
                            connectCase = 9;
                        }
                    }
                    else
                    if ( attempt == 3 )
                    {
                        connectCase = 10;
                        ok = connectWithProxy(Proxy.NO_PROXY);
                        nextMode = 0;
                    }
                    else
                    if ( ( ( attempt >= 5 ) && ( attempt <= 10 ) ) || ( attempt >= 13 ) )
                    {
                        if (( attempt > 13 ) && ( attempt < 16 ))
                        {
                            connectCase = 12;
                            ok = connectTo(dialaddr,dialport);
                            nextMode = 2;
                        }
                        else if ((attempt>25)&&((attempt%5)==0))
                        {
                            connectCase = 30;
                            ok = connectTo(dialaddr,dialport);
                            nextMode = 2;
                        }
                        else if ((attempt>20)&&((attempt%5)==0))
                        {
                            connectCase = 23;
                            ok = connectWithProxy(Proxy.NO_PROXY);
                            nextMode = 0;
                        }
                        else if ((attempt>20)&&((attempt%4)==0))
                        {
                            connectCase = 24;
                            ok = connectDirect();
                            nextMode = 1;
                        }
                        else
                        {
                            connectCase = 13;
                            ok = connectTo(dialaddr,dialport);
                            nextMode = 2;
                        }
                    }
                    else
                    {
                        connectCase = 11;
                        ok = connectDirect();
                        nextMode = 1;
                    }
                }
                else
                {
                    // Without any proxy setting, attempt 1 goes without a proxy unless proxyFirst
                    // is set, in which case it connects directly. Attempt 3 goes without a proxy;
                    // 2, 4, 11 and 12 connect directly; 5–10 and 13–20 use the explicit address.
                    // From 21 on, multiples of 5 go without a proxy, other multiples of 3 connect
                    // directly, and the rest use the explicit address; for example, 24 connects
                    // directly and 25 goes without a proxy.
                    if (( client.proxyFirst == false ) && ( attempt < 2 ))
                    {
                        connectCase = 14;
                        ok = connectWithProxy(Proxy.NO_PROXY);
                        nextMode = 0;
                    }
                    else
                    if ( attempt == 3 )
                    {
                        connectCase = 15;
                        ok = connectWithProxy(Proxy.NO_PROXY);
                        nextMode = 0;
                    }
                    else
                    if ( ( ( attempt >= 5 ) && ( attempt <= 10 ) ) || ( attempt >= 13 ) )
                    {
                        if (( attempt > 14 ) && ( attempt < 17 ))
                        {
                            connectCase = 17;
                            ok = connectTo(dialaddr,dialport);
                            nextMode = 2;
                        }
                        else if ((attempt>30)&&((attempt%7)==0))
                        {
                            connectCase = 41;
                            ok = connectTo(dialaddr,dialport);
                            nextMode = 2;
                        }
                        else if ((attempt>20)&&((attempt%5)==0))
                        {
                            connectCase = 21;
                            ok = connectWithProxy(Proxy.NO_PROXY);
                            nextMode = 0;
                        }
                        else if ((attempt>20)&&((attempt%3)==0))
                        {
                            connectCase = 20;
                            ok = connectDirect();
                            nextMode = 1;
                        }
                        else
                        {
                            connectCase = 18;
                            ok = connectTo(dialaddr,dialport);
                            nextMode = 2;
                        }
                    }
                    else
                    {
                        connectCase = 16;
                        ok = connectDirect();
                        nextMode = 1;
                    }
                }
                step = 108;
                // No socket exists, either because initSocket failed before creating one or
                // because the schedule created none. The next attempt follows at once, without the
                // back-off in the catch block.
                if ( socket == null )
                {
                    continue each_connect;
                }
                // With domain validation, a setup failure is final: the host is marked failed and
                // -1 is returned without further attempts.
                if (( ok == false ) && ( client.tlsVerifyLevel >= 4 ))
                {
                    client.log(1,"ERROR,tls failed to init with domain validation to " + client.formatAddress(dialaddr,dialport) + " (" + Session.intToString(mode) + " " + Session.intToString(connectCase) + ")");
                    localPort = -1;
                    client.markHostFailed(dialaddr);
                    return -1;
                }
                // A socket already connected by initSocket (the proxy or level-4 path) is used
                // even if its setup reported failure.
                if ( socket.isConnected () )
                {
                    if ( ok == false )
                        client.log(4,"EVENT,tls socket connected with noinit to " + client.formatAddress(dialaddr,dialport) + " (" + Session.intToString(mode) + ")");
                }
                else
                {
                    if ( client.tlsVerifyLevel >= 4 )
                    {
                        client.log(1,"ERROR,tls failed to connect with domain validation to " + client.formatAddress(dialaddr,dialport) + " (" + Session.intToString(mode) + " " + Session.intToString(connectCase) + ")");
                        localPort = -1;
                        client.markHostFailed(dialaddr);
                        return -1;
                    }
                    step = 109;
                    // The timeout is 12 seconds normally, or 4.5 seconds when short timeouts are
                    // enabled and this address was not reachable before.
                    int connectTimeout = 120 * 100;
                    if ( (client.useShortConnectTimeout()) && (client.wasHostReachable(client.formatAddress(dialaddr,dialport))==false) )
                        connectTimeout = 45 * 100;
                    client.log(4,"EVENT,tls socket connecting to " + client.formatAddress(dialaddr,dialport)
                        + " " + Session.boolToString(ok)+" "+Session.intToString(connectTimeout)+"...");
                    // A failed connect throws into the catch block below, which marks the host and
                    // backs off before the next attempt.
                    socket.connect( new InetSocketAddress( dialaddr , dialport ) , connectTimeout );
                    step = 110;
                    if ( socket.isConnected () == false )
                    {
                        client.log(5,"WARNING,tls failed to connect to " + client.formatAddress(dialaddr,dialport)
                                      + " (" + Session.intToString(mode) + " " + Session.intToString(connectCase) + ")");
                        client.reportNetworkProblem();
                        continue each_connect;
                    }
                }
                step = 104520;
                client.log(4,"EVENT,tls socket connected to " + client.formatAddress(dialaddr,dialport) + " (proxy: "+Session.intToString(connectCase)+" "+Session.intToString(mode)+" "+Session.intToString(nextMode)+" "+ Session.intToString(client.transport) + ")");
                // Above level 1, getSession completes the handshake. An invalid session closes the
                // socket, marks the host failed and returns -1 without retrying.
                if ( client.tlsVerifyLevel > 1 )
                {
                    step = 104521;
                    SSLSession session = socket.getSession();
                    step = 104522;
                    if ( session.isValid())
                    {
                        client.log(4,"EVENT,tls session is secured");
                    }
                    else {
                        if ( client.tlsVerifyLevel >= 2 )
                        {
                            client.log(2,"ERROR,TLS session securing failed");
                            step = 104523;
                            localPort = -1;
                            socket.close();
                            client.markHostFailed(dialaddr);
                            return -1;
                        }
                        else
                            client.log(4,"WARNING,TLS session securing failed");
                    }
                }
                {
                    step = 111;
                    input = socket.getInputStream();
                    step = 1111;
                    output = socket.getOutputStream();
                    step = 112;
                    // With transport 5, the fresh connection to the proxy becomes a tunnel to
                    // host; a failure or a dropped socket moves on to the next attempt.
                    if ( client.transport == 5 )
                    {
                        step = 113;
                        if ( ! proxyConnect() )
                            { client.markHostFailed(dialaddr); continue each_connect; }
                        if ( socket == null )
                            { client.markHostFailed(dialaddr); continue each_connect; }
                    }
                    if (( input == null ) || ( output == null ) )
                        { client.markHostFailed(dialaddr); continue each_connect; }
                }
                step = 114;
                // A local port below 1 is replaced with 8888, so the return value, isReady and
                // sendBuffer's localPort test all see a live connection.
                localPort = socket.getLocalPort();
                if ( localPort < 1 )
                    localPort = 8888;
                routeState = client.routeFor( destaddr , routeState );
                sendKey = 0;
                recvKey = 0;
                // The protocol that worked is locked in protocolOverride, which stops the
                // every-third-attempt alternation on later reconnects.
                if ( protocol.length() > 0 )
                    protocolOverride = protocol;
                firstPacket = true;
                connected = true;
                // Clearing portPending stops run from treating the pending target as still
                // unreached.
                portPending = 0;
                step = 11435;
                if ( nextMode >= 0 )
                    mode = nextMode;
                step = 11436;
                // After a reconnect the stack re-registers, but only if more than 6 seconds have
                // passed since the last registration, registration is allowed, the owner is active
                // and no call is up.
                if ((reconnect)&&(owner!=null)&&( client.reregisterOnReconnect )&&((Session.now()-client.lastRegisterTime)>(1000*6))
                    &&(client.canRegister())
                    &&( owner.isActive )
                    &&( client.callCount < 1 ) )
                    { step = 11437; owner.reregister(5,null,-2,"","tls reconnect"); }
                reconnect = false;
                step = 115;
                if ( client.logLevel >= 5 )
                    client.log(5,"EVENT,tls connected and initialized ok");
                return localPort;
            }
            catch ( Throwable yh )
            {
                // Any exception in an attempt marks the dialed host failed and sets reconnect, so
                // a later success may re-register.
                client.logException(3,"tls init (proxy: "
                                       + Session.intToString(connectCase)
                                       + " " + Session.intToString(mode)
                                       + " " + Session.intToString(nextMode)
                                       + " " + Session.intToString(client.transport)
                                       + " oop: " + Session.intToString(step)
                                       + " rtry: " + Session.intToString(attempt)
                                       +")",yh);
                client.markHostFailed(dialaddr);
                reconnect = true;
                try {
                    step = 116;
                    if ( stopped == true )
                        break;
                    // The network problem is reported on the first attempt and on every fifth one.
                    if (( attempt < 2 ) || ( (attempt%5) == 0 ))
                    {
                        client.reportNetworkProblem();
                    }
                    // The back-off grows with attempt: from 16 on it sleeps attempt×100 ms (2
                    // seconds at attempt 20), from 8 to 15 it only yields for one nanosecond, and
                    // earlier attempts do not wait.
                    if ( attempt > 30 )
                        sleep(12000);
                    else
                    if ( attempt > 15 )
                        Session.sleepMs(attempt*100);
                    else
                    if ( attempt > 7 )
                        sleep(0,1);
                }
                catch ( Throwable t )
                {
                    client.logException(3,"tls init sleep (" + Session.intToString(step) + ")",t);
                }
            }
        }
        // Reached when all 30 attempts fail or a stop is requested.
        client.log(1,"ERROR,tls cannot connect to " + client.formatAddress(destaddr,destportN)
                        + " from " + Session.intToString(flags));
        portPending = 0;
        return -1;
    }

    //------------------------------------------------
    public boolean sendString( String destaddr , int destportN ,
                               String packet , ActiveCall ep ,
                               boolean isInviteOrAck )
    {
        try {
            byte[] data = null;
            // For transports 4 and 5, a forced port replaces the caller's port before the bytes
            // are built.
            if ( ( client.forcedPort > 0 ) && ( ( client.transport == 4 ) || ( client.transport == 5 ) ) )
                destportN = client.forcedPort;
            // INVITE and ACK text is converted with stringToBytes, and other messages with
            // packetToBytes.
            if ( isInviteOrAck )
                data = Session.stringToBytes(packet);
            else
                data = Session.packetToBytes(packet);
            boolean ok = sendBuffer( destaddr , destportN , data , data.length , ep, isInviteOrAck );
            if ( ( ok == false ) && ( client.logLevel > 4 ) )
                client.log(4,"WARNING,tls send failed");
            // A successful send sets wroteData, which run uses to choose the thread priority. A
            // failed send moves tlsSendState from 1 to 2 and leaves other values alone.
            if ( ok == true )
                wroteData = true;
            else if (client.tlsSendState == 1)
                client.tlsSendState = 2;
            return ok;
        }
        catch ( Throwable m5 ) {
            client.handleException(3,"tls send string",m5);
            return false;
        }
    }

    //------------------------------------------------
    void rememberEndpoint( ActiveCall ep )
    {
        if ( ep == null )
            return;
        if ( lastEndpoint != ep )
            lastEndpoint = ep;
        // The media target is taken when none is set, or when a different endpoint is in a state
        // from EARLY_MEDIA up to but not including DISCONNECTING.
        if (( rtpEndpoint == null ) || ( ( rtpEndpoint != ep ) && ( ep.state >= ActiveCall.EARLY_MEDIA )  && ( ep.state < ActiveCall.DISCONNECTING ) ) )
            rtpEndpoint = ep;
    }

    //------------------------------------------------
    public boolean startSend( String destaddr , int destportN , byte[] data , int len , ActiveCall ep , boolean isReg , int timeoutMsec )
    {
        try {
            // Stores the send for the thread, which connects and delivers it in initFromThread,
            // then starts the thread. The data is copied into a new array with 256 spare bytes, so
            // the caller may reuse its buffer; with len 0, earlier pendingData and pendingLen are
            // left as they were.
            pendingHost = destaddr;
            pendingPort = destportN;
            if ( len > 0 )
            {
                pendingData = new byte[len+256];
                System.arraycopy(data,0,pendingData,0,len);
                pendingLen = len;
            }
            pendingEndpoint = ep;
            pendingFlag = isReg;
            pendingTimeout = timeoutMsec;
            // Thread.start throws if this thread was started before; the exception is reported and
            // false is returned.
            start();
            return true;
        }
        catch ( Throwable t )
        {
            client.handleException(2,"tls InitStartAndSend",t);
            return false;
        }
    }

    //-----------------------------------
    boolean initFromThread( )
    {
        try {
            if ( stopped == true )
                return false;
            if ( client.logLevel > 5 )
                client.log(5,"EVENT, tls init from thread");
            // With nothing pending it returns false, and run falls through to its reconnect loop.
            if (( pendingPort <= 0 ) && ( pendingHost.length() <= 0 ) )
                return false;
            // tlsFailures rises by 1 on each failed connect or send. It falls by 1 after a connect
            // with nothing to send, and by 3 after a connect followed by a successful send.
            if ( connectRetry(pendingHost,pendingPort,pendingTimeout) <= 0 )
                {
                    client.tlsFailures++;
                    return false;
                }
            if ( stopped == true )
                return false;
            if ( pendingLen < 1 )
            {
                client.tlsFailures--;
                return true;
            }
            // The stored send goes through sendBuffer, with pendingFlag as its handler argument.
            if ( sendBuffer( pendingHost , pendingPort ,
                             pendingData , pendingLen , pendingEndpoint , pendingFlag ) == false )
            {
                client.tlsFailures++;
                return false;
            }
            client.tlsFailures -= 3;
            return true;
        }
        catch ( Throwable e9 ) { client.handleException(2,"tls CheckThreadedInit",e9); }
        return false;
    }

    //---------------------
    public boolean isReady( )
    {
        // localPort and connected are set by connectLoop only after the streams exist, while
        // socket.isConnected reflects the socket itself; all must agree.
        if (( localPort > 0 )&&( socket != null )&&( connected )&&( socket.isConnected()))
            return true;
        return false;
    }

    //---------------------------------------
    public boolean sendBuffer( String destaddr , int destportN , byte[] buffer , int len , ActiveCall ep , boolean handler )
    {
        // Writes len bytes to the open connection and returns true. When the connection is down or
        // points elsewhere, it writes nothing, records hostPending/portPending for the run loop to
        // reconnect, and returns false; the data is not queued, so the caller must send it again.
        int step = 0;
        try {
            step = 1;
            if (( client.forcedPort > 0 ) && ( ( client.transport == 4 ) || ( client.transport == 5 ) ) )
                destportN = client.forcedPort;
            // Only 1 to maxPacket bytes, a non-null buffer and a positive port are accepted;
            // anything else is refused before any state changes.
            if (( len < 1 ) || ( len > maxPacket ) || ( buffer == null )  || ( destportN < 1 ) )
            {
                client.log(3,"WARNING,invalid tls packet on send");
                return false;
            }
            if ( (destaddr!=null) && ( destaddr.length() > 1 ) && ( destaddr.charAt(0) == '[' ) )
                destaddr = client.extractBetween(destaddr,"[","]");
            if ( ( localPort < 1 ) || ( connected==false ) || ( socket == null ) )
            {
                // Not connected: warn at most every 5 seconds and leave the target for run to
                // connect to.
                step = 2888;
                if (( lastWarnTime==0)||((Session.now()-lastWarnTime)>5000))
                {
                    lastWarnTime = Session.now();
                    client.log(3,"WARNING,tls need first connect from " + client.formatAddress(host,port) + " to " + client.formatAddress(destaddr,destportN));
                }
                // Unless handler is set, ports below 7 become 5061 before being recorded.
                if (( destportN < 7 )&&(handler==false))
                    destportN = 5061;
                if ((destportN>0)&&(destaddr!=null)&&(destaddr.length()>0))
                {
                    hostPending = destaddr;
                    portPending = destportN;
                }
                reconnectLocalPort = localPort;
                return false;
            }
            if (( client.transport != 5 ) &&( destportN > 0 ) && ( destaddr != null ) && ( destaddr.length() > 0 ) )
            {
                // A send to another host or port asks for a reconnect instead of writing in two
                // cases: multiConnect is off, fewer than 5 warnings were counted and transport is
                // not 3; or transport is 3, the host differs and handler is false. For example,
                // when connected to a host on 5061, a send to it on 5060 with transport 4 returns
                // false and leaves 5060 pending.
                if ( ( ( retries < 5 ) && ( client.multiConnect == false )
                         && ( ( destportN != port ) || ( destaddr.equals(host) == false ) )
                         && ( client.transport != 3 ) )
                     || ( ( destaddr.equals(host) == false )
                              && ( client.transport == 3 )
                              && ( handler == false ) ) )
                {
                    step = 2;
                    // retries only grows when the warning is printed, so reaching 5 takes more
                    // than 20 seconds of mismatched sends.
                    if (( lastWarnTime==0)||((Session.now()-lastWarnTime)>5000))
                    {
                        retries++;
                        lastWarnTime = Session.now();
                        client.log(3,"WARNING,tls need to connect from " + client.formatAddress(host,port) + " to " + client.formatAddress(destaddr,destportN)
                         + " old addr: " + destaddr + ", old port: " +Session.intToString(destportN));
                    }
                    hostPending = destaddr;
                    portPending = destportN;
                    reconnectLocalPort = localPort;
                    return false;
                }
                else
                if ((client.logLevel>=5)&&(client.transport != 3)&&(handler==false)
                        &&( ( destportN != port ) || ( destaddr.equals(host) == false ) ) )
                {
                    // Otherwise the mismatched send goes over the current connection and is only
                    // logged at level 5.
                    client.log(5,"EVENT,(warn) tls should connect from " + client.formatAddress(host,port)
                        + " to " + client.formatAddress(destaddr,destportN)
                        + " old addr: " + destaddr + ", old port: " +Session.intToString(destportN)
                        + " " + Session.intToString(retries) + " " + Session.boolToString(client.multiConnect));
                }
            }

            step = 3;
            // The sending endpoint may become the media target for frames received on this
            // connection.
            rememberEndpoint(ep);
            // For transports 4 and 5 with Session.xorLevel 1 or more, every payload byte is XORed
            // with sendKey in place. The caller's array holds the masked bytes afterwards and must
            // not be sent again as plain data.
            if (( ( client.transport == 4 ) || ( client.transport == 5 ) )
                && ( Session.xorLevel >= 1 ) )
            {
                if ( sendKey < 1 )
                {
                    // The send key comes from the session on first use and stays until the next
                    // connection.
                    sendKey = client.xorKey;
                    client.log(5,"EVENT,sendk0 " + Session.intToString(sendKey));
                }
                if ( firstPacket == true )
                {
                    // The key packet from client.buildKeyPacket is written and flushed on its own
                    // before the first masked payload, so the peer can learn the key. The short
                    // sleeps give up the processor between the two writes.
                    firstPacket = false;
                    byte[] keyPacket = new byte[1024];
                    int x = client.buildKeyPacket(keyPacket,client.xorKey,false,false,true);
                    client.log(5,"EVENT,tls send first packet " + Session.intToString(x));
                    output.write(keyPacket,0,x);
                    sentData = true;
                    output.flush();
                    Session.sleepMs(0);
                    Session.sleepMs(1);
                }
                // obfuscate the outgoing data with the xor key
                for ( int i = 0 ; i < len ; i++ )
                    buffer[i] = (byte) ( buffer[i] ^ sendKey );
            }
            step = 14;
            output.write(buffer,0,len);
            step = 15;
            sentData = true;
            // The route is looked up only while nothing is cached.
            if ( routeState == 0 )
                routeState = client.routeFor( destaddr , routeState );
            if ( client.logLevel > 7 )
                client.log(8,"EVENT,tls write " + Session.intToString(len));
            return true;
        } catch ( Throwable ey ) {
            client.handleException(2,"tls send buff (" + Session.intToString(len)
                       + ") to " + client.formatAddress(destaddr,destportN)
                       + "  " + Session.intToString(step),ey);
            // The host is marked failed only if nothing was ever exchanged and the send was aimed
            // at the current host.
            if (( sentData==false )&&(destaddr.equalsIgnoreCase(host)))
                client.markHostFailed(host);
            if (client.tlsSendState == 1)
                client.tlsSendState = 2;
            String s = "";
            if ( ey != null )
            {
                if ( ey.getMessage() != null )
                    s = ey.getMessage();
            }
            // An unreachable network is recorded as client.unreachable 1. A permission error on
            // osVersion 26 or later, outside network type 2 and without network permission, sets
            // Session.permissionDenied once.
            if ( ( s.contains("etwork is unreachable") ) || ( s.contains("ENETUNREACH")) )
            {
                if ( client.unreachable < 1 )
                    client.unreachable = 1;
            }
            else
            if ((Session.permissionDenied==false)
                  &&(client.osVersion>=26)&&( ( s.contains("peration not permitte")) || ( s.contains("EPERM") ) )
                  &&(client.networkType()!=2)
                  &&( client.hasNetworkPermission() == false ) )
            {
                Session.permissionDenied = true;
            }
            try {
                client.log(4,"WARNING, tls need reconnect because cannot send");
                client.reportNetworkProblem();
                // The current target is queued again, so run reopens it on its next pass.
                hostPending = host;
                portPending = port;
                reconnectLocalPort = client.lastLocalPort;
            } catch ( Throwable e9 ) { client.handleException(2,"tls reconnect",e9); }
        }
        return false;
    }

    //--------------------
    @Override
    public void run( )
    {
        // Connects and sends the pending request, then reads until stopped. It reconnects when
        // disconnected or when sendBuffer left a different target, sets the thread priority from
        // the call state, answers key and keepalive packets, and passes other data to parseStream
        // below transport 3 or to parseReceived otherwise. End of stream leaves the loop and
        // terminates.
        try {
            if ( stopped == true )
                return;
            //-----------------------
            client.registerThread("TTLS");
            byte[] buff = new byte[maxPacket + 350];
            int errorCount = 0;
            int rState = 0;
            int val = 0;

            client.setThreadNormal("tcp333");
            // initFromThread makes the first connection; if it fails, connected stays false and
            // the first loop pass retries.
            initFromThread();
            while ( stopped == false )
            {
                try {
                    // Back-off shared by the reconnect paths: errorCount grows on each failure,
                    // and from the third failure on the loop sleeps 100 ms times the count, capped
                    // at 40 (4 seconds). For example, the fifth failure waits 500 ms.
                    if ( connected == false )
                    {
                        if ( client.logLevel > 4 )
                            client.log(4,"WARNING, tls need init " + Session.intToString(errorCount));
                        sleep(0,1);
                        errorCount++;
                        if ( errorCount > 2 )
                        {
                            if ( errorCount > 40 )
                                errorCount = 40;
                            Session.sleepMs(100*errorCount);
                        }
                        if ( stopped == false )
                            connectRetry(hostPending,portPending,connectFlags);
                        continue;
                    }
                    // A pending target set by sendBuffer that differs from the current host or
                    // port triggers a reconnect there; connectLoop clears portPending on success.
                    if ( ( portPending > 0  )
                         && ( ( ( portPending != port )
                         || ( hostPending.equals(host) == false ) ) ) )
                    {
                        client.log(4,"WARNING, tls need reconnect to "
                                      + client.formatAddress(hostPending,portPending)
                                      + " from " + client.formatAddress(host,port)
                                      + " (" + Session.intToString(errorCount)+")");
                        errorCount++;
                        if ( errorCount > 2 )
                        {
                            if (errorCount > 40)
                                errorCount = 40;
                            Session.sleepMs(100*errorCount);
                        }
                        if ( stopped == false )
                            connectRetry(hostPending,portPending,reconnectLocalPort);
                        continue;
                    }
                    // A socket reporting not connected is reopened toward the pending target; with
                    // an empty hostPending, connectLoop falls back to host/port.
                    if ( ( socket != null ) && (socket.isConnected()==false) )
                    {
                        client.log(4,"WARNING, tls need reconnect because disconnect detected " + Session.intToString(errorCount));
                        sleep(0,1);
                        errorCount++;
                        if ( errorCount > 2 )
                        {
                            if (errorCount > 40)
                                errorCount = 40;
                            Session.sleepMs(100*errorCount);
                        }
                        if ( stopped == false )
                            connectRetry(hostPending,portPending,reconnectLocalPort);
                        continue;
                    }
                    //-------------------------------------
                    if (( rState != 1 ) && ( client.isIdle() ) )
                    {
                        rState = 1;
                        client.setThreadLow("tcp1");
                        wroteData = false;
                    }
                    else
                    if ( ( rState != 3 ) && ( client.isInCall() ) && ( wroteData )
                              && ( client.multiConnect ) && ((client.transport==3)||(client.transport==4)||(client.transport==5)) )
                    {
                        rState = 3;
                        client.setThreadHigh("tcp2");
                    }
                    else
                    if ( ( rState == 1 ) && ( wroteData ) && ( client.isIdle() == false ) )
                    {
                        rState = 2;
                        client.setThreadNormal("tcp3");
                    }
                    // Blocks until data arrives or the socket's 60-second read timeout from
                    // initSocket throws SocketTimeoutException.
                    val = input.read(buff,0,maxPacket);
                    // End of stream leaves the loop at once, so run ends with terminate rather
                    // than reconnecting; reconnects follow only errors and timeouts.
                    if ( val == -1 )
                    {
                        sleep(0,1);
                        readEof = true;
                        client.log(4,"EVENT, tls tcp read eof c");
                        break;
                    }
                    // A zero-length read just yields and reads again.
                    if ( val < 1 )
                    {
                        sleep(0,1);
                        continue;
                    }
                    // Receiving counts as exchanged data, which stops alternate-address switching
                    // and failed-host marking in later connects.
                    sentData = true;
                    client.lastReceiveTime = Session.now();
                    client.unreachable = 0;
                    if ( ( val > maxPacket ) && ( val < (maxPacket + 400) ) )
                        val = maxPacket-20;
                    if ( val > maxPacket )
                    {
                        sleep(0,1);
                        continue;
                    }
                    //----------------------------------------------
                    timeouts = 0;
                    // Before a receive key is known, a packet recognised by client.detectHandshake
                    // sets one on transports 4 and 5. For kind 3 it is the first byte plus 7, or
                    // plus Session.keyOffset when that is above 1; otherwise it is the first byte
                    // itself. For example, first byte 20 with keyOffset 0 gives 27. The reply is
                    // this side's key packet, and the data is not parsed.
                    if ( (val > 6) && ( recvKey < 1 ) && ( client.detectHandshake(buff,val) > 0 ) )
                    {
                        if ( ( client.transport == 4 ) || ( client.transport == 5 ) )
                        {
                            if ( client.detectHandshake(buff,val) == 3 )
                            {
                                if (Session.keyOffset<=1)
                                    recvKey = (byte)(buff[0]+7);
                                else
                                    recvKey = (byte)(buff[0]+Session.keyOffset);
                            }
                            else
                                recvKey = buff[0];
                            client.log(5,"EVENT,reckk = " + Session.intToString(recvKey));
                        }
                        if ( sendKey < 1 )
                        {
                            sendKey = client.xorKey;
                            client.log(5,"EVENT,sendk2 " + Session.intToString(sendKey));
                        }
                        // buildKeyPacket overwrites buff, which is free to reuse because the
                        // received packet has been consumed.
                        int x = client.buildKeyPacket(buff,client.xorKey,false,false,true);
                        output.write(buff,0,x);
                        continue;
                    }
                    else
                    {
                        // Once the key is known, each read is unmasked in place before it is
                        // inspected.
                        if (( recvKey > 0 ) &&
                            ( ( client.transport == 4 ) || ( client.transport == 5 ) )
                          )
                        {
                            for ( int i2 = 0 ; i2 < val ; i2++ )
                                buff[i2] = (byte) ( buff[i2] ^ recvKey );
                        }
                        if (( buff[0]==0 )&&( buff[1]==0 ) && ( buff[2] == 0))
                        {
                            // three zero bytes: nothing to parse or answer
                        }
                        else if ( (val > 6) && ( recvKey < 1 ) && ( client.detectHandshake(buff,val) > 0 ) )
                        {
                            if ( ( client.transport == 4 ) || ( client.transport == 5 ) )
                            {
                                if ( client.detectHandshake(buff,val) == 3 )
                                {
                                    if (Session.keyOffset<=1)
                                        recvKey = (byte)(buff[0]+7);
                                    else
                                        recvKey = (byte)(buff[0]+Session.keyOffset);
                                }
                                else
                                    recvKey = buff[0];
                                client.log(5,"EVENT,reckk2 = " + Session.intToString(recvKey));
                            }
                            if ( sendKey < 1 )
                            {
                                sendKey = client.xorKey;
                                client.log(5,"EVENT,sendk3 " + Session.intToString(sendKey));
                            }
                            int x = client.buildKeyPacket(buff,client.xorKey,false,false,true);
                            output.write(buff,0,x);
                        }
                        else if (( val == 11 ) && ( buff[4] == 32 )
                                    && ( buff[5] == 13 )
                                    && ( buff[6] == 10 )
                                    && ( buff[0] == 68 )
                                    && ( buff[1] == 97 )
                                    && ( buff[2] == 54 )
                                    && ( buff[3] == 65 )
                                    && ( buff[7] == 68 )
                                    && ( buff[8] == 97 )
                                    && ( buff[9] == 54 )
                                    && ( buff[10] == 65 ))
                        {
                            //keepalive: answer with spaces and CRLF
                            byte[] scratchb = Session.stringToBytes("  \r\n");
                            // Matched only as one whole 11-byte read: the four-byte separator
                            // marker from parseReceived, a space and CRLF, then the marker again.
                            // A probe split across reads falls through to the parsers.
                            output.write(scratchb,0,scratchb.length);
                        }
                        else if (( val == 3 )
                                    && ( ( client.transport == 4 ) || ( client.transport == 5 ) )
                                    && ( buff[0] == 32 )
                                    && ( buff[1] == 13 )
                                    && ( buff[2] == 10 )
                                  )
                        {
                            //1 space CRLF
                            byte[] scratchb = Session.stringToBytes("  \r\n");
                            // Only on transports 4 and 5, and only when the read is exactly these
                            // three bytes; the reply matches the 11-byte probe's.
                            output.write(scratchb,0,scratchb.length);
                        }
                        else if (( val == 4 )
                                    && ( ( client.transport == 4 ) || ( client.transport == 5 ) )
                                    && ( buff[0] == 13 )
                                    && ( buff[1] == 10 )
                                    && ( buff[2] == 13 )
                                    && ( buff[3] == 10 )
                                  )
                        {
                            //answer CRLF CRLF with CRLF
                            byte[] scratchb = Session.stringToBytes("\r\n");
                            // Only a read of exactly these four bytes on transports 4 and 5 gets
                            // the single CRLF reply.
                            output.write(scratchb,0,scratchb.length);
                        }
                        else if ( val > 0 )
                        {
                            //-----------------------
                            if ( client.transport < 3 )
                                parseStream( buff , val );
                            else
                                parseReceived( buff , val );
                        }
                    }
                    //---------------------------------------------------------------------------------------
                    errorCount = 0;
                    // A successful pass has reset errorCount. Since readEof is false here, the
                    // loop goes straight to the next read without the pause and reconnect check
                    // below.
                    if ( readEof == false )
                        continue;
                }
                catch ( SocketTimeoutException t2 )
                {
                    // Six consecutive timeouts count as a lost connection; with the 60-second read
                    // timeout that is about six minutes of silence.
                    timeouts++;
                    if ( timeouts > 5 )
                    {
                        client.log(5,"WARNING, tls read timeout");
                        readEof = true;
                        timeouts = 0;
                    }
                }
                catch ( Throwable m3 )
                {
                    // Other read errors also force a reconnect. An unreachable network is
                    // recorded; otherwise the host is marked failed if nothing was ever exchanged.
                    readEof = true;
                    if ( client.shuttingDown == false )
                        client.logThrowable(5,"tls rec ", m3);
                    if ( ( m3 != null ) && ( m3.getMessage() != null )
                        && ( m3.getMessage().indexOf("etwork is unreachable") > 0 ) )
                    {
                        if ( client.unreachable < 1 )
                            client.unreachable = 1;
                    }
                    else
                    {
                        if ( sentData == false )
                            client.markHostFailed(host);
                    }
                }
                try
                {
                    // A one-nanosecond sleep yields before the reconnect check.
                    if ( stopped == false )
                        sleep(0,1);
                    // The reconnect reuses the current host and port and sets reconnect, so a
                    // success can re-register.
                    if ((stopped == false )&&( readEof ))
                    {
                        readEof = false;
                        client.log(3,"WARNING, tls reconnecting");
                        errorCount++;
                        if ( errorCount > 2 )
                        {
                            if (errorCount > 40)
                                errorCount = 40;
                            Session.sleepMs(100*errorCount);
                        }
                        if ( stopped == false )
                        {
                            reconnect = true;
                            connectRetry(host,port,connectFlags);
                        }
                    }
                }
                catch ( Throwable x ) {
                    client.handleException(2,"tls reconnect",x);
                    if ( stopped == false )
                        sleep(0,1);
                }
            }
            // Closes the socket when the loop ends, whether by stop or by end of stream.
            terminate();
        }
        catch ( Throwable m54 )
        {
            // Anything escaping the loop is logged as fatal, and the thread ends.
            Session.logFatal("FATALCATCH: jredffdsd");
        }
        try { client.log(3,"EVENT, tls terminated"); } catch ( Throwable uue ) { }
    }

    //---------------------------------------------------------------
    public boolean parseReceived( byte[] buff , int len )
    {
        // Splits framed data into frames for parseInner and keeps an unfinished tail in recvBuffer
        // for the next read. A frame ends at a separator: either a fixed four-byte marker, or a
        // six-byte header whose bytes 2 to 5 equal byte 1 XORed with client.frameKey1 to
        // frameKey4.
        int step = 0;
        try {
            step = 1;
            // A lone byte of value 84 is accepted and ignored.
            if (( len == 1 ) && ( buff[0] == 84 ) ) { return true; }
            if ( client.logLevel > 5 )
            {
                String as = Session.bytesToString(buff,0,len);
                client.log(4,"EVENT, tls rec " + Session.intToString(len)
                              + " (" + Session.intToString(recvLen) + ") bytes\r\n" + as);
            }
            //------------------
            if (( len < 1 ) || ( len >= maxPacket ))
            {
                // Empty reads, and reads of maxPacket bytes or more, are dropped whole.
                client.log(4,"WARNING, tls dropping 10 " + Session.intToString(len));
                return false;
            }
            // Leftover bytes older than 8 seconds are discarded, except on the first call, when
            // lastRecvTime is still 0.
            if ((Session.now()-lastRecvTime)>(1000*8))
            {
                if ( lastRecvTime != 0 )
                    recvLen = 0;
            }
            lastRecvTime = Session.now();
            // If the new data would fill the buffer, the old tail is discarded instead.
            if ( ( len + recvLen ) >= maxPacket )
            {
                client.log(4,"WARNING, tls dropping 110 " + Session.intToString(len) + " " + Session.intToString(recvLen));
                recvLen = 0;
            }
            // client.unchunk appends the new bytes after the first recvLen bytes and returns the
            // new total.
            recvLen = client.unchunk(recvBuffer,recvLen,buff,len);
            if ( recvLen < 1 )
                return false;
            //---------------------------------------
            int i = 1;
            int lastPktPos = 0;
            // split the stream at the packet separators
            for ( i = 0 ; i <= recvLen ; i++ )
            {
                // The scan looks up to five bytes past i, and i may equal recvLen, so it relies on
                // the 350 spare bytes of recvBuffer.
                if (
                    (
                    ( ( recvBuffer[i]    == 68 )
                      && ( recvBuffer[i+1] == 97 )
                      && ( recvBuffer[i+2] == 54 )
                      && ( recvBuffer[i+3] == 65 ) )
                  ||
                    (
                    (
                    ( recvBuffer[i+0] == 46 ) || ( recvBuffer[i+0] == client.frameMarker )
                    ) && ( recvBuffer[i+2] == (recvBuffer[i+1] ^ client.frameKey1) )
                      && ( recvBuffer[i+3] == (recvBuffer[i+1] ^ client.frameKey2) )
                      && ( recvBuffer[i+4] == (recvBuffer[i+1] ^ client.frameKey3) )
                      && ( recvBuffer[i+5] == (recvBuffer[i+1] ^ client.frameKey4) )
                    )
                   ))
                {
                    // The four-byte marker starts with value 68; anything else that matched is the
                    // six-byte header.
                    boolean sixByteSeparator = true;
                    if ( recvBuffer[i+0] == 68  ) { sixByteSeparator = false; }
                    // Only stretches of 2 to 2999 bytes are passed on, which fits packetBuf;
                    // longer or one-byte stretches are skipped silently. A frame starting with
                    // value 103 is media: that byte is dropped and the rest goes to parseInner
                    // with rtp true.
                    if ( ( (i-lastPktPos) < 3000 ) && ( ( i - lastPktPos ) > 1 ) )
                    {
                        if (recvBuffer[lastPktPos] == 103)
                        {
                            System.arraycopy(recvBuffer,lastPktPos + 1,
                                                     packetBuf,0,i - lastPktPos - 1);
                            parseInner( packetBuf , i - lastPktPos - 1 , true );
                        }
                        else
                        {
                            System.arraycopy(recvBuffer,lastPktPos,
                                                     packetBuf,0,i - lastPktPos);
                            parseInner( packetBuf , i - lastPktPos , false );
                        }
                    }
                    // The loop's own increment adds one more, so i lands just after the separator.
                    // For example, a four-byte marker at 40 parses bytes 0 to 39, and scanning
                    // resumes at 44.
                    if ( sixByteSeparator )
                    {
                        lastPktPos = i + 6;
                        i += 5;
                    }
                    else
                    {
                        lastPktPos = i + 4;
                        i += 3;
                    }
                }
            }
            // Bytes after the last separator stay as the start of the next frame; with no
            // separator at all, everything received so far is discarded. For example, recvLen 100
            // with a four-byte marker at 40 moves 56 bytes to the front.
            if ( ( lastPktPos > 0 ) && ( recvLen >= lastPktPos ) )
            {
                System.arraycopy(recvBuffer,lastPktPos,recvBuffer,0,recvLen-lastPktPos);
                recvLen = recvLen-lastPktPos;
            }
            else
                recvLen = 0;
            return true;
        } catch ( Throwable ey ) {
            client.handleException(2,"tls parse received " + Session.intToString(step),ey);
        }
        return false;
    }

    //---------------------------------------------------
    public int parseInner( byte[] buff , int len , boolean rtp )
    {
        // Unchunks one frame and delivers it: media to rtpEndpoint.receiveRtp, signaling to
        // owner.processReceived. Returns 3 when handled, 2 when not delivered or rejected, and 0
        // on an exception.
        int step = 0;
        boolean ok = false;
        try {
            step = 13;
            len = client.unchunk(scratch,0,buff,len);
            // The unchunked result is copied back into buff, so the rest of the method works on
            // the caller's array.
            System.arraycopy(scratch,0,buff,0,len);
            if (len<1)
                return 2;
            if ( rtp )
            {
                step = 14;
                // Media with no target is dropped.
                if ( rtpEndpoint == null )
                {
                    step = 16;
                    if ( client.logLevel >= 4 )
                        client.log(4,"ERROR, no lastrtpep found5");
                    return 2;
                }
                //patch for odd rtp packets received (or protocol mismatch)
                {
                    // A frame starting with the bytes 67, 67, 58 is consumed without delivery.
                    if ((buff[0] == 67)&&(buff[1] == 67)&&(buff[2] == 58))
                    {
                        return 3;
                    }
                    else if ( ( buff[0] == 74 ) && ( buff[1] == 85 ) )
                    {
                        // A frame starting with 74, 85 carries its media after the first comma:
                        // that part is unchunked again into buff and delivered. Without a comma
                        // the frame is consumed unused.
                        for ( int i = 2 ; i < len ; i++ )
                        {
                            if ( buff[i] == 44 )
                            {
                                if ( client.logLevel > 5 )
                                    client.log(4,"EVENT, tls rtp rec8 " + Session.intToString(len) + " bytes");
                                int lz = len-i-1;
                                System.arraycopy(buff,i+1,scratch,0,lz);
                                lz = client.unchunk(buff,0,scratch,lz);
                                if ((buff[0] == 67)&&(buff[1] == 67)&&(buff[2] == 58))
                                    return 3;
                                ok = rtpEndpoint.receiveRtp(host,port,buff,lz,-1,null,false);
                                if ( ok )
                                    return 3;
                                return 2;
                            }
                        }
                        return 3;
                    }
                    step = 15;
                    if ( client.logLevel > 5 )
                        client.log(4,"EVENT, tls rtp rec3 " + Session.intToString(len) + " bytes");
                    // Other media frames go to the endpoint unchanged, with this connection's host
                    // and port as the source.
                    ok = rtpEndpoint.receiveRtp(host, port, buff, len, -1, null, false );
                }
            }
            else
            {
                if ( owner != null )
                {
                    step = 17;
                    // Setting connectStartTime to 1 marks that data was delivered; wroteData then
                    // lets run raise the thread priority during a call.
                    client.connectStartTime = 1;
                    ok = owner.processReceived(host,port,buff,len,localPort,2,null,null,this);
                    wroteData = true;
                }
            }
            if ( ok == false )
                return 2;
            return 3;
        } catch ( Throwable ey ) {
            client.handleException(2,"tls parse received innerseconf " + Session.intToString(step),ey);
        }
        return 0;
    }

    //---------------------------------------------------
    public boolean parseStream( byte[] buff , int len )
    {
        // Buffers Content-Length framed data for transports below 3 and asks extractPacket to cut
        // out and deliver as many complete messages as it holds.
        int step = 0;
        try {
            step = 1;
            if (( len < 1 ) || ( len >= maxPacket )  )
                    { return false; }
            // Data left from more than 8 seconds ago is discarded before the new bytes are
            // appended.
            if (((Session.now()-lastRecvTime)>(1000*8)))
                recvLen = 0;
            lastRecvTime = Session.now();
            if ( ( len + recvLen ) >= maxPacket )
                recvLen = 0;
            System.arraycopy(buff,0,recvBuffer,recvLen,len);
            recvLen += len;
            // A zero after the data marks its end; the buffer's spare bytes make room for it.
            recvBuffer[recvLen] = 0;
            // Fewer than 20 bytes are kept until more arrive.
            if ( recvLen < 20 )
                { return true; }
            int i;
            int step3 = 0;
            step = 6;
            for ( i = 0 ; i < 60 ; i++ )
            {
                step3++;
                if ( step3 > 80 )
                        { break; }
                // extractPacket returns 0 after discarding, 1 when a message is incomplete, and 2
                // or 3 after cutting one out. Parsing stops on 0 or 1 and repeats on 2 or 3, up to
                // 60 times.
                int u = extractPacket();
                if ( u == 0 )
                    recvLen = 0;
                if ( u < 2 )
                    break;
            }
            long c0 = 0;
            if ( client.logLevel > 4 )
                c0 = Session.now();
            // More than 50 passes in one call empties the buffer.
            if ( step3 > 50 )
            {
                client.log(4,"WARNING, (tls) recv too many loops");
                recvLen = 0;
            }
            if ( ( client.logLevel > 4 ) && ( ( Session.now() - c0 ) > 180 ) )
                client.log(4,"WARNING, (tls) parsing time was " + Session.longToString(Session.now() - c0) + " msec");
            return false;
        } catch ( Throwable ey ) {
            client.handleException(2,"tls parse received" + Session.intToString(step),ey);
        }
        return false;
    }

    //---------------------------------------------------------------
    public int extractPacket( )
    {
        // Cuts one message out of recvBuffer, using its Content-Length (or compact l:) header and
        // the blank line after the headers, then delivers it. Returns 0 after discarding the
        // buffer, 1 when more data is needed, 2 when the message was not delivered and 3 when it
        // was.
        int step = 0;
        try {
            packetLen = 0;
            step = 1;
            // Transports 0, 4 and 5 are switched to 3 for the whole session, so from the next read
            // run sends data to parseReceived, and this method keeps only the body.
            if ( ( client.transport == 0 ) || ( client.transport == 4 )  || ( client.transport == 5 ) )
            {
                client.log(3,"EVENT,tls transport set to http");
                client.transport = 3;
            }
            step = 3;
            int clen = -1;
            int hdrposend = -1;
            // look for a compact "l:" or a "Content-Length:" header
            for ( int i = 1 ; i < (recvLen-4) ; i++ )
            {
                // The compact form needs a newline before the letter and a colon after it. The
                // long name is matched byte by byte in either letter case and needs 17 bytes of
                // room.
                if ((( recvBuffer[i] == 108 ) && ( recvBuffer[i-1] == 10  ) && ( recvBuffer[i+1] == 58 ))
                     || (
                                (i < ( recvLen - 17 ))
                                && ( ( recvBuffer[i] == 99 ) || ( recvBuffer[i] == 67 ) )
                                && ( ( recvBuffer[i+1] == 111 ) || ( recvBuffer[i+1] == 79 ) )
                                && ( ( recvBuffer[i+2] == 110 ) || ( recvBuffer[i+2] == 78 ) )
                                && ( ( recvBuffer[i+3] == 116 ) || ( recvBuffer[i+3] == 84 ) )
                                && ( ( recvBuffer[i+4] == 101 ) || ( recvBuffer[i+4] == 69 ) )
                                && ( ( recvBuffer[i+5] == 110 ) || ( recvBuffer[i+5] == 78 ) )
                                && ( ( recvBuffer[i+6] == 116 ) || ( recvBuffer[i+6] == 84 ) )
                                && (   recvBuffer[i+7] == 45 )
                                && ( ( recvBuffer[i+8] == 108 ) || ( recvBuffer[i+8] == 76 ) )
                                && ( ( recvBuffer[i+9] == 101 ) || ( recvBuffer[i+9] == 69 ) )
                                && ( ( recvBuffer[i+10] == 110 ) || ( recvBuffer[i+10] == 78 ) )
                                && ( ( recvBuffer[i+11] == 103 ) || ( recvBuffer[i+11] == 71 ) )
                                && ( ( recvBuffer[i+12] == 116 ) || ( recvBuffer[i+12] == 84 ) )
                                && ( ( recvBuffer[i+13] == 104 ) || ( recvBuffer[i+13] == 72 ) )
                                && (   recvBuffer[i+14] == 58 )
                           )
                    )
                {
                    step = 4;
                    // The number starts 15 bytes after the long name's first letter, or 2 after
                    // the compact letter.
                    int startpos = 15;
                    if ( recvBuffer[i] == 108 )
                        startpos = 2;
                    int ccz = 0;
                    // The value ends at CR or LF, or after 6 characters. For example,
                    // "Content-Length: 120" followed by CRLF yields " 120", which is trimmed to
                    // 120.
                    for ( int i2 = i + startpos ; i2 < recvLen ; i2++ )
                    {
                        ccz++;
                        if (( recvBuffer[i2] == 13  ) || ( recvBuffer[i2] == 10  ) || (ccz>6))
                        {
                            step = 5;
                            String slen = Session.bytesToString(recvBuffer,i+startpos,i2-(i+startpos)).trim();
                            if ( slen.length() > 0 )
                                clen = Session.parseInt(slen,-1);
                            // A value that does not parse, or is maxPacket or more, discards the
                            // whole buffer.
                            if (( clen < 0 ) || ( clen >= maxPacket ))
                            {
                                recvLen = 0;
                                clen = -1;
                            }
                            hdrposend = i2;
                            break;
                        }
                    }
                    // Only the first such header counts.
                    break;
                }
            }
            // A body length of 0 is accepted only while transport is below 3; otherwise a positive
            // length is needed.
            if ( ( clen > 0 ) || ( ( clen == 0 ) && ( client.transport < 3 ) ) )
            {
                step = 6;
                if ( hdrposend < 0 )
                    hdrposend = 0;
                int rt = 0;
                // The search for the blank line starts at the header's end and gives up after 1500
                // bytes.
                for ( int i = hdrposend ; i < (recvLen-3) ; i++ )
                {
                    rt++;
                    if (rt>1500)
                        { break; }
                    if ((recvBuffer[i] == 13 )
                         && ( recvBuffer[i+1] == 10 )
                         && ( recvBuffer[i+2] == 13 )
                         && ( recvBuffer[i+3] == 10 ) )
                    {
                        step = 7;
                        int endhdr = i + 4;
                        // If fewer than clen body bytes have arrived, the message waits for the
                        // next read.
                        if ( (recvLen-endhdr) < clen )
                            break;
                        //----
                        if (client.transport == 3)
                        {
                            // Transport 3 keeps only the body; lower transports keep the headers
                            // and body together.
                            System.arraycopy(recvBuffer,endhdr,parseBuffer,0,clen);
                            packetLen = clen;
                        }
                        else
                        {
                            System.arraycopy(recvBuffer,0,parseBuffer,0,clen+endhdr);
                            packetLen = clen+endhdr;
                        }
                        // Bytes after this message move to the front. For example, recvLen 300,
                        // headers ending at 200 and clen 80 leave 20 bytes.
                        int x = (recvLen-(endhdr+clen));
                        if ( x < 0 )
                        {
                            client.log(3,"ERROR, tls minus remainings (" + Session.intToString(x) + ")");
                            x = 0;//critical error
                        }
                        //-----
                        if ( x > 0 )
                            System.arraycopy(recvBuffer,endhdr+clen,recvBuffer,0,x);
                        recvLen = x;
                        break;
                    }
                }
            }
            if ( packetLen < 1 )
            {
                // a message that came in part waits for the rest, as long as the buffer can take it
                if ( recvLen >= maxPacket )
                {
                    //remove garbage
                    if ( client.logLevel >= 3 )
                        client.log(3,"ERROR, tls no valid packet found (" + Session.intToString(recvLen) + " " + Session.intToString(packetLen) + " " + Session.intToString(clen)+" "+Session.intToString(client.transport) + ")");
                    recvLen = 0;
                    return 0;
                }
                else
                {
                    //wait for complete packet
                    if ( client.logLevel >= 9 )
                        client.log(9,"EVENT,tls wait for more data (" + Session.intToString(recvLen) + " " + Session.intToString(packetLen) + " " + Session.intToString(clen)+" "+Session.intToString(client.transport) + ")");
                    return 1;
                }
            }
            // On transport 3 the body itself may be chunked, so it is unchunked through scratch
            // first.
            if ( client.transport == 3 )
            {
                step = 9;
                //unchunk the body
                packetLen = client.unchunk(scratch,0,parseBuffer,packetLen);
                System.arraycopy(scratch,0,parseBuffer,0,packetLen);
                if ( packetLen < 1 )
                    return 2;
            }
            //-------
            step = 11;
            if ( packetLen < 1 )
            {
                recvLen = 0;
                client.log(3,"ERROR, tls no currbufflen");
                return 0;
            }
            //------------------------------------------------------------------------------
            int offset = 0;
            if (client.transport == 3)
            {
                // On transport 3, a body starting with value 103 is media: the byte is stripped
                // and the rest goes to rtpEndpoint. Other bodies are signaling for the owner.
                if (parseBuffer[0] == 103)
                    offset = 1;
            }
            if ( offset > 0 )
            {
                step = 12;
                System.arraycopy(parseBuffer,1,parseBuffer,0,packetLen-offset);
                packetLen -= offset;
            }
            //------------------------------------------------------------------------------
            step = 13;
            boolean ok = false;
            if ( offset > 0 )
            {
                if ( rtpEndpoint != null )
                    ok = rtpEndpoint.receiveRtp(
                                           host,
                                           port,
                                           parseBuffer,
                                           packetLen,
                                           -1, null, false );
            }
            else
            {
                if ( owner != null )
                {
                    client.connectStartTime = 1;
                    ok = owner.processReceived(
                        host,
                        port,
                        parseBuffer,
                        packetLen,
                        localPort,
                        2, null, null, this );
                    wroteData = true;
                }
            }
            if ( ok == false )
                return 2;
            return 3;
        } catch ( Throwable ey ) {
            client.handleException(2,"tls parse received inner" + Session.intToString(step),ey);
        }
        return 0;
    }

    //---------------------------
    int getDefaultRoute()
    {
        // Route with no previous value, falling back to lastHost when neither a pending nor a
        // current host is set.
        return getRoute(0,false);
    }

    //---------------------------
    int getRoute( int lastroute , boolean exact )
    {
        // A cached route of 1 or 2 wins. Otherwise the pending host is asked first, then the
        // current host, then, unless exact, the first host; if none is set, lastroute is returned
        // unchanged.
        if ((routeState==1)||(routeState==2))
            return routeState;
        if ( hostPending.length() > 0 )
            return client.routeFor(hostPending,lastroute);
        else
        if ( host.length() > 0 )
            return client.routeFor(host,lastroute);
        else
        if (( exact == false ) && ( lastHost.length() > 0 ))
            return client.routeFor(lastHost,lastroute);
        return lastroute;
    }
}
