/*
 * Serves a text command API for a Session over UDP, plain TCP, TLS and an optional outgoing TCP
 * connection. start opens the sockets, and startThreads runs one AsyncTask per open transport.
 * Each TCP or TLS connection is read in handleTcpClient, which spots WebSocket upgrades, and UDP
 * datagrams are read in runUdp. Both feed processReceived, where processCommandRequest splits
 * commands under the instance lock, fills the shared params and param fields, and calls
 * executeCommand to dispatch to QuariVia. Answers and notifications leave through sendTextTo and
 * sendToClients, and text that reaches no client is cached and replayed by
 * resendCachedNotifications.
 */
package quarivia;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class WpApi {
	/**
	 * Owning session, set once by the constructor. It supplies ports, hosts, settings and logging,
	 * and holds the shared notification cache.
	 */
	Session phone = null ; 

	/**
	 * Listening sockets for plain TCP and TLS. closeListeners closes them and sets them to null,
	 * which also ends the runTcpServer loop for that kind.
	 */
	ServerSocket tcpServer = null ; 
	ServerSocket tlsServer = null ; 
	/**
	 * Socket of the outgoing connection made by runTcpClient. closeClients and removeClients close
	 * it and reset it to null.
	 */
	Socket tcpClient = null ; 
	/**
	 * Bound by start to udpListenPort or to one of the ports after it. runUdp receives on it, and
	 * sendToClients sends replies from it.
	 */
	DatagramSocket udpSocket = null ; 
	/**
	 * Output stream of the TCP or TLS connection that most recently connected or sent data.
	 * sendToClients uses it as a last target, and removeClients clears it when that stream is
	 * closed.
	 */
	OutputStream clientOut = null ; 
	/**
	 * Handler of the newest WebSocket connection. sendToClients pairs it with clientOut when it
	 * falls back to that stream.
	 */
	WebSocketHandler webSocket = null ;
	RtspServer rtspServer = null ; 
	/**
	 * Set by stop and cleared again by start. Loops, send paths and startThreads check it, so a
	 * stopped instance neither reads nor sends.
	 */
	boolean terminated = false ; 

	/**
	 * Summary state set by start, where the last step reached wins. It is 3 after UDP binds, 2
	 * after a TCP or TLS listener opens, and 1 when an outgoing connection is configured; a full
	 * closeListeners resets it to 0. Value 3 lets processReceived accept short input, and value 1
	 * turns off WebSocket detection in handleTcpClient.
	 */
	int serverState = 0 ; 
	/**
	 * Per-transport states shared by the threads: 0 closed, 1 open, 2 open and has carried data.
	 * closeListeners and closeClients test for 2 to decide whether closing one transport should
	 * close them all.
	 */
	int tcpServerState = 0 ; 
	int tlsServerState = 0 ; 
	int tcpClientState = 0 ; 
	int udpState = 0 ; 
	/**
	 * HTTP kind of the latest request: -1 unknown, 0 not HTTP, 1 HTTP request, 2 HTTP/1.0 only.
	 * isSendAllowedDefault refuses unsolicited sends while it is above 0.
	 */
	int httpMode = -1 ; 
	/**
	 * -1 before any connection was classified, 0 for a plain stream, 1 once a WebSocket upgrade is
	 * seen, 2 once the handshake is answered. closeClients resets it to -1.
	 */
	int websocketState = -1 ;
	/**
	 * -1 undetermined, 0 for plain commands (query strings or comma lists), 1 for framed commands
	 * using the BOFCOMMAND, EOFCOMMAND and BOFLINE markers.
	 */
	int commandMode = -1 ; 
	/**
	 * Mirrors commandMode per client. With apiMode 0 and commandMode not 1, the format helpers
	 * return bare results instead of the tagged APIREQUEST form.
	 */
	int apiMode = -1 ;
	/**
	 * Session created with kind -1 on first need, for UDP input and for calls without a client.
	 * Its buffer persists between such calls, so input from different UDP senders shares it.
	 */
	ClientSession fallbackClient = null ; 
	/**
	 * Parsed arguments of the command being handled, keyed by lower-case name and also by the
	 * positional names function, param1, param2 and so on. Shared by all connections.
	 */
	HashMap params = null ; 
	/**
	 * functionName, param1 and param2 cache the current command's name and first two values, so
	 * getParam and the result formatters can fall back to them. paramIndex counts the getParam
	 * calls made since the function name was read.
	 */
	String functionName = "" ; 
	String param1 = "" ; 
	String param2 = "" ; 
	int paramIndex = 0 ; 
	int cmdFormat = -1 ; 
	/**
	 * Set when starting. sendToClients reports sends refused within 5000 ms of it as startup, and
	 * startThreads zeroes it once its threads are launched, which ends that window.
	 */
	long startTime = 0 ; 
	boolean started = false ;

	/**
	 * UDP peer that replies go to. start seeds it from connectHost or bindHost, and runUdp
	 * replaces it with the source of any datagram from a new valid address or port.
	 */
	String remoteAddress = "" ; 
	int remotePort = 19421 ;
	/**
	 * Reused 21024-byte scratch area for WebSocket framing. sendOnStream copies at most
	 * PACKET_LIMIT minus one bytes into it, or 19000-byte pieces for longer data.
	 */
	byte[] sendBuffer = null ; 
	/**
	 * Upper bound for one read or send. Reads take at most 19980 bytes, and WebSocket sends of
	 * this size or more are split into 19000-byte pieces.
	 */
	public final static int PACKET_LIMIT = 20000 ; 
	/**
	 * 0 until the first connection. handleTcpClient sets 1 for the first connection and 2 for
	 * later ones, executeCommand turns those into 10, 11 or 12, and processCommandRequest changes
	 * 10 and 11 to 20 after sending the reply.
	 */
	int reconnectState = 0 ; 

	/**
	 * tlsVersion keeps the protocol that last opened a TLS listener, so a later start tries it
	 * first; tlsProtocol is the one being tried now.
	 */
	String tlsVersion = "" ; 
	String tlsProtocol = "" ; 
	/**
	 * Persisted progress markers per connection kind, stored under the settings
	 * tlscert_wsapitlsconnect and tlscert_wsapinontlsconnect. Each is 1 once a connection arrived
	 * and 2 once it got an answer not starting with ERROR. The State fields hold the same steps
	 * for this instance only.
	 */
	int tlsWsApiFlag = 0 ;
	int tlsNonWsApiFlag = 0 ;
	int tlsWsApiState = 0 ;	
	int nonTlsWsApiState = 0 ;	

	/**
	 * Traffic counters over all clients. They are reset whenever delivery fails or everything is
	 * closed, and resendCachedNotifications tests them to tell whether a WebSocket session has had
	 * traffic.
	 */
	int sentCount = 0 ; 
	int receivedCount = 0 ; 
	int commandCount = 0 ; 

	/**
	 * Where loadCertificate last looked: 1 file, 2 class resource, 3 context class loader
	 * resource. start adds it to its attempt code.
	 */
	int certSource = 0 ; 

	boolean stopping = false ; 
	boolean closeTcp = false ; 
	boolean closeTls = false ; 
	/**
	 * True until the first no-client warning is logged. After that such warnings appear only at
	 * debug level 8, and messages containing LOG, are not warned about. notSendingWarned does the
	 * same for sends made while not running.
	 */
	boolean noClientWarned = true ; 
	boolean notSendingWarned = true ; 
	/**
	 * Snapshot of clients that sendToClients rebuilds on each broadcast and then iterates, so
	 * sending does not walk the shared list itself.
	 */
	List clientList = null ; 

	/**
	 * True while notifications may be waiting in the cache. A successful replay clears it, and a
	 * failed send or a full close sets it again.
	 */
	private boolean resendPending = true ;
	/**
	 * Set once any input is processed or a UDP peer is learned.
	 */
	public boolean remoteSeen = false ; 
	/**
	 * Synchronized list of connected ClientSessions. addClient creates it, and removeClients
	 * discards it when all clients are removed.
	 */
	public List clients = null ; 
	/**
	 * Static, so the TLS fallback in handleTcpClient's error path runs at most once per process,
	 * even across restarts that create a new WpApi.
	 */
	static boolean tlsRetried = false ; 
	int lastMode = 0 ; 

	/**
	 * Writes through phone only when level is within phone.logLevel. The " [wpapi]" tag is added
	 * except for levels 0 and 1 while logLevel is 5 or lower. Example: with logLevel 5, level 3
	 * gets the tag and level 1 does not; with logLevel 6, both get it.
	 */
	void log(int level, String msg) {
		if(phone != null && level <= phone.logLevel) {
			if(level < 2 && phone.logLevel <= 5) {
				phone.writeLog(level, msg, true) ; 
			}
			else {
				phone.writeLog(level, msg + " [wpapi]", true) ; 
			}
		}
	}
	
	/**
	 * Registers this instance as quariVia.wpapi and copies connectPort as the default UDP reply
	 * port. No socket is opened until start or startThreads runs.
	 */
	public WpApi(Session p) {
		phone = p ; 
		startTime = Session.nowMillis() ; 

		remotePort = phone.connectPort ; 
		phone.quariVia.wpapi = this ; 
		log(5, "EVENT, wpapiconnectport set to g0 " + Session.toStr(phone.connectPort) + " " + Session.toStr(remotePort)) ; 
		return ; 
	}

	/**
	 * Resolves both names to canonical files, so .. segments are applied, and compares paths by
	 * whole components; an empty dir means the working directory. The path must lie strictly below
	 * dir. The directory itself, a sibling such as /data2 for /data, or any resolution error gives
	 * false.
	 */
	static boolean isInsideDir(String dir, String path) {
		try {
			File base = new File(dir.length() > 0 ? dir : ".").getCanonicalFile() ; 
			File target = new File(path).getCanonicalFile() ; 
			return target.toPath().startsWith(base.toPath()) && !target.equals(base) ; 
		}
		catch(Throwable t) {
			return false ; 
		}
	}

	/**
	 * Loads keyKS from a key store named after certdir and reports whether a load succeeded. It
	 * tries the file system, then a resource of this class, then the context class loader,
	 * recording the last source tried in certSource. Unless certdir already names wpcert.dat or
	 * wpcert.properties, it is treated as a directory: normalized when non-empty, then given
	 * wpcert.dat. With noext true, a missing file ends the search before any resource lookup.
	 */
	boolean loadCertificate(KeyStore keyKS, String certdir, boolean noext) {
		
		String resName = certdir ; 

		if(!resName.contains("wpcert.dat") && !resName.contains("wpcert.properties")) {
			if(resName.length() > 0) {
				resName = phone.normalizeDir(resName) ; 
			}
			resName = resName + "wpcert.dat" ; 
			
		}

		if(noext) {
			if(phone.fileExists(resName) == false) {
				return false ; 			
			}
		}

		// The same passphrase opens the key store here and in start, which also passes it to
		// KeyManagerFactory.init for the key.
		char[] passphrase = "mmwwpp".toCharArray();

		try {
			// A file that opens but does not load as a key store falls through to the resource
			// lookups below.
			FileInputStream fis = new FileInputStream(resName);
			if(fis != null) { 
				keyKS.load(fis, passphrase);
				certSource = 1 ;
				return true ; 
			}
		}
		catch(Throwable xt) {
			
		}

		InputStream fis = null ; 

		try {
			// Class.getResourceAsStream resolves a name without a leading slash relative to this
			// class's package, so wpcert.dat means quarivia/wpcert.dat there, while /wpcert.dat is
			// looked up at the class path root.
			fis = getClass().getResourceAsStream(resName);				
			// certSource becomes 2 even when no resource is found; the fallback below then sets it
			// to 3.
			certSource = 2 ; 
		}
		catch(Throwable xt) {
			
		}

		if(fis == null) {
			
			// The context class loader treats every name as absolute from the class path root.
			fis = Thread.currentThread().getContextClassLoader().getResourceAsStream(resName);
			certSource = 3 ; 
		}

		if(fis != null) {		
			try {
				keyKS.load(fis, passphrase);
				return true ; 
			}
			catch (Throwable t) {
				return false ; 
			}			
		}
		return false ; 
	}

	/**
	 * Opens every configured transport and returns true when at least one is ready; threads are
	 * started separately by startThreads. progress marks the step reached and is included in error
	 * logs. A failure in one transport is logged and the others are still tried. If none opens,
	 * closeListeners(0, 1) releases whatever was partly opened.
	 */
	public boolean start() {
		int progress = 0 ; 

		try {
			progress = 1 ; 
			// Resetting these flags lets a stopped instance be started again, since stop sets
			// terminated and stopping.
			terminated = false ; 
			stopping = false ; 
			closeTcp = false ; 
			closeTls = false ; 
			serverState = 0 ; 
			tcpServerState = 0 ; 
			tcpClientState = 0 ; 
			udpState = 0 ; 
			startTime = Session.nowMillis() ; 

			log(5, "EVENT, wpapi init listenport: " + Session.toStr(phone.tcpListenPort) + 
			" udplistenport: " + Session.toStr(phone.udpListenPort) +
			" tlslistenport: " + Session.toStr(phone.tlsListenPort) + 
			" forcetls: " + Session.toStr(Session.forceTls) + 
			" connectport: " + Session.toStr(phone.connectPort)) ; 

			progress = 2 ; 
				
			if(phone.udpListenPort > 1) {
				try {

					progress = 3 ;
					boolean udpOk = false ; 
					// Tries up to 15 ports: udpListenPort, then every 20th port above it up to
					// +280. It stops at the first bind that works or when terminated. Example with
					// 5000: 5000 and 5020 bind to bindHost, 5000 with address reuse, while 5040 to
					// 5280 bind on all addresses.
					for(int tryport=phone.udpListenPort; tryport<phone.udpListenPort+300; tryport+=20) {
						try {
							if(tryport<phone.udpListenPort+30) {
								
								udpSocket = new DatagramSocket(null);
								if(tryport==phone.udpListenPort) {
									udpSocket.setReuseAddress(true) ; 
								}

								String bindaddr = phone.bindHost() ; 
								InetSocketAddress sockAddr = new InetSocketAddress(bindaddr, tryport) ; 
								udpSocket.bind(sockAddr);
							}
							else {
								udpSocket = new DatagramSocket(tryport) ; 
							}
							// The port actually bound is written back, so the rest of the program
							// sees it.
							phone.udpListenPort = tryport ; 
							udpOk=true ; 
							break ; 
						}
						catch(Throwable xx) {
							phone.logError(3, "wpapi udp bind", xx) ; 
						}
						if(terminated) {
							break ; 
						}
					}

					if(udpOk) {
						serverState = 3 ; 			
						udpState = 1 ; 
						log(5, "EVENT,wpapi udp listen on " + Session.toStr(phone.udpListenPort)) ; 
						log(5, "EVENT, wpapiconnectport get at gx " + Session.toStr(phone.connectPort) + " " + Session.toStr(remotePort)) ; 

				
						progress = 5 ; 
						// With a configured connect host, the UDP reply target is resolved from it
						// before any datagram arrives; runUdp later replaces it with the real
						// sender.
						if(phone.connectHost.length() > 0) {
							progress = 6 ; 
							String remhost = phone.resolveName(phone.connectHost) ; 

							remoteAddress = phone.lookupHost(remhost, 8445) ; 
							remotePort = phone.lookupPort(phone.connectHost, phone.connectPort) ; 
							log(5, "EVENT, wpapiconnectport set to g1 " + Session.toStr(phone.connectPort) + " " + Session.toStr(remotePort)) ; 
						}

						progress = 7 ; 
						// An empty or invalid address falls back to bindHost, and a port below 3
						// counts as unset and falls back to connectPort. The result is then copied
						// back to phone.connectPort.
						if(remoteAddress.length() <1 || phone.isValidAddress(remoteAddress)==false) {
							remoteAddress = phone.bindHost() ; 
						}
						if(remotePort < 3) {
							remotePort = phone.connectPort ; 
							log(5, "EVENT, wpapiconnectport set to g2 " + Session.toStr(phone.connectPort) + " " + Session.toStr(remotePort)) ; 
						}

						progress = 8 ; 
						phone.connectPort = remotePort ; 
						log(5, "EVENT, wpapiconnectport set to g4 " + Session.toStr(phone.connectPort) + " " + Session.toStr(remotePort)) ; 

						int bufval = phone.udpRecvBuf() ; 
						udpSocket.setReceiveBufferSize(bufval);
						bufval = phone.udpSendBuf() ; 
						udpSocket.setSendBufferSize(bufval);					
					} // udpok
					else {
						log(3, "WARNING, wpapi udp failed to listen") ; 
					}
				}
				catch(Throwable t) {
					udpSocket = null ; 

					phone.logError(4, "(wpapi) udp listen (" + Session.toStr(progress) + ")", t) ; 
				}
			}



			progress = 9 ; 
			// forceTls without a configured TLS port selects port 19433.
			if(phone.tlsListenPort < 1 && Session.forceTls > 0) {
				phone.tlsListenPort = 19433 ; 
			}
			if(phone.tlsListenPort > 1) { 
				phone.enableTls(1) ; 
				// Used only by the first SSLContext.init attempt below. The init call made before
				// the factory is created passes the key managers and the default trust settings.
				TrustManager[] trustAllCerts = null ; 

				try {
					phone.prepareTls() ; 

					trustAllCerts =  new TrustManager[] {
						new X509TrustManager() {
							public java.security.cert.X509Certificate[] getAcceptedIssuers() {
								return null;
							}
				
							public void checkClientTrusted(X509Certificate[] certs, String authType) {                   
							}
				
							public void checkServerTrusted(X509Certificate[] certs, String authType) {               
							}
						}
					};
				}
				catch(Throwable t) {
					 phone.logError(5, "GettrustAllCerts", t) ; 
				}

				try {

					progress = 10 ; 
					char[] passphrase = "mmwwpp".toCharArray();
					KeyStore keyKS;

					progress = 11 ; 
					keyKS = KeyStore.getInstance("JKS");

					progress = 12 ; 
					InputStream fis = null ; 

					int cerrok = 0 ; 
					int loadsource = 0 ; 


					// When certState reports more than 1, the download from certHost is tried
					// twice before any local source. cerrok 201 or 202 with loadsource 3 records
					// that path.
					if(phone.certState(0) > 1) { 
						log(3, "EVENT, wpapi tls cert input from url because " + phone.certReason) ;

						if(cerrok<1) {
							try { 
								URI uri = URI.create("https://" + Session.certHost + "wpcert.dat");
								fis = uri.toURL().openStream() ;
								if(fis != null) {		
									keyKS.load(fis, passphrase);
									cerrok = 201 ; 
									loadsource = 3 ; 
								}
							}
							catch(Throwable ttt) {}
						}

						if(cerrok<1) {
							try { 
								URI uri = URI.create("https://" + Session.certHost + "wpcert.dat");
								fis = uri.toURL().openStream() ;
								if(fis != null) {		
									keyKS.load(fis, passphrase);
									cerrok = 202 ; 
									loadsource = 3 ; 
								}
							}
							catch(Throwable ttt) {}
						}
					}
					else {
						if(phone.debugLevel >= 6) {
							log(6, "EVENT, wpapi tls cert no need in hurry because " + phone.certReason) ;	
						}
					}


					// Local attempts run in order: certDir, mwphonedata and certAltDir, first only
					// where the file exists, then the same three with resource lookups, then the
					// fixed names. cerrok holds the attempt in its tens and the source in its
					// units: a class resource found on the 40 attempt gives 42. loadsource marks
					// the kind: 4 for certDir or mwphonedata, 2 for the alternative or fixed
					// names, 1 for properties resources, 3 for a download.
					if(cerrok<1) {
						if(loadCertificate(keyKS, phone.certDir, true)) {
							cerrok = 10 + certSource ; 
							loadsource = 4 ; 
						}
					}

					if(cerrok<1) {
						if(loadCertificate(keyKS, "mwphonedata", true)) {
							cerrok = 20 + certSource ; 
							loadsource = 4 ; 
						}
					}

					if(cerrok<1) {
						if(loadCertificate(keyKS, phone.certAltDir, true)) {
							cerrok = 30 + certSource ; 
							loadsource = 2 ; 
						}
					}					

					if(cerrok<1) {
						if(loadCertificate(keyKS, phone.certDir, false)) {
							cerrok = 40 + certSource ; 
							loadsource = 4 ; 
						}
					}

					if(cerrok<1) {
						if(loadCertificate(keyKS, "mwphonedata", false)) {
							cerrok = 50 + certSource ; 
							loadsource = 4 ; 
						}
					}

					if(cerrok<1) {
						if(loadCertificate(keyKS, phone.certAltDir, false)) {
							cerrok = 60 + certSource ; 
							loadsource = 2 ; 
						}
					}					

					if(cerrok<1) {
						if(loadCertificate(keyKS, "wpcert.dat", false)) {
							cerrok = 70 + certSource ; 
							loadsource = 2 ; 
						}
					}					

					if(cerrok<1) {
						if(loadCertificate(keyKS, "/wpcert.dat", false)) {
							cerrok = 80 + certSource ; 
							loadsource = 2 ; 
						}
					}					


					if(cerrok<1) {
						if(loadCertificate(keyKS, "quarivia/wpcert.properties", false)) {
							cerrok = 90 + certSource ; 
							loadsource = 1 ; 
						}
					}					

					if(cerrok<1) {
						if(loadCertificate(keyKS, "wpcert.properties", false)) {
							cerrok = 100 + certSource ; 
							loadsource = 1 ; 
						}
					}					

					// The last local tries use this class's loader and then the context loader,
					// both with the absolute resource name.
					if(cerrok<1) {
						progress = 1201 ;  
						try {
							ClassLoader cl = this.getClass().getClassLoader();
							fis = cl.getResourceAsStream("quarivia/wpcert.properties");

							progress = 13 ; 
							if(fis != null) {
								keyKS.load(fis, passphrase);

								progress = 4013 ; 
								cerrok = 201 ; 
								loadsource = 1 ; 
							}
						}
						catch(Throwable ttt) {
							progress = 4014 ; 
							if(ttt != null && ttt.getMessage() != null) {
								phone.logEvent(4, "EVENT, classloader err " + ttt.getMessage()) ;	
							}
							else {
								phone.logEvent(4, "EVENT, classloader err") ;
							}
						}
					}

					if(cerrok<1) {
						try {
							progress = 4015 ; 
							fis = Thread.currentThread().getContextClassLoader().getResourceAsStream("quarivia/wpcert.properties");				
				
							if(fis != null) {		
								progress = 4016 ; 
								keyKS.load(fis, passphrase);
								cerrok = 202 ; 
								loadsource = 1 ; 
							}
						}
						catch(Throwable ttt) {}
					}

					// If nothing local loaded, the download is tried twice more.
					if(cerrok<1) {
						try {
							URI uri = URI.create("https://" + Session.certHost + "wpcert.dat");
							fis = uri.toURL().openStream() ;
							if(fis != null) {		
								keyKS.load(fis, passphrase);
								cerrok = 203 ; 
								loadsource = 3 ; 
							}
						}
						catch(Throwable ttt) {}
					}

					if(cerrok<1) {
						try { 
							URI uri = URI.create("https://" + Session.certHost + "wpcert.dat");
							fis = uri.toURL().openStream() ;
							if(fis != null) {		
								keyKS.load(fis, passphrase);
								cerrok = 204 ; 
								loadsource = 3 ; 
							}
						}
						catch(Throwable ttt) {}
					}

					// tlscert_version in the settings becomes 1 after loading from certDir or
					// mwphonedata, and 0 after any other source or none. A value that is already
					// right is not rewritten.
					int lastcv = phone.getIntSetting("tlscert_version", 0) ; 
					if(lastcv < 1 && loadsource >= 4) {
						phone.setIntSetting("tlscert_version", 1) ; 
					}
					else if(lastcv > 0 && loadsource < 4) {
						phone.setIntSetting("tlscert_version", 0) ; 
					}

					// A missing certificate is only logged here. The steps below still run, and
					// any exception they raise ends TLS setup in the catch, leaving tlsServer
					// null.
					if(cerrok < 1) {
						phone.logEvent(4, "WARNING, failed to load TLS cert") ; 
					}

					// Protocol priority: the one that last worked, then the session preference,
					// then a value already set, then TLSv1.2.
					if(tlsVersion.length() > 0) {
						tlsProtocol = tlsVersion ; 
					}
					else if(phone.tlsProtocolPref.length() > 0) {
						tlsProtocol = phone.tlsProtocolPref ; 
					}
					else if(tlsProtocol.length() < 1) {
						tlsProtocol = "TLSv1.2" ;	
					}				

					progress = 14 ; 
					KeyManagerFactory kmf = 
					 KeyManagerFactory.getInstance("SunX509");

					progress = 15 ; 
					kmf.init(keyKS, passphrase);

					progress = 16 ; 
					SSLContext sslcontext = null ; 
					boolean tlsok = false ; 

					
					// The first attempt creates and initializes the context with the chosen
					// protocol.
					try {
						sslcontext = SSLContext.getInstance(tlsProtocol); // SSL, SSLv3, TLS, TLSv1, TLSv1.1, TLSv1.2 SSLv2Hello SSLv2 getSupportedProtocols
						progress = 161 ; 
						sslcontext.init(null, trustAllCerts, new SecureRandom());
						tlsok = true ; 
					}
					catch(Throwable tx000) {}

					// The fallbacks only create the context. The second maps any name other than
					// TLS, TLSv1.0 or TLSv1.1 to TLS, and those three to TLSv1.2. If that fails
					// too, the third maps names other than TLS, TLSv1.0 or TLSv1.2 to TLS, and
					// those three to TLSv1.1. Example: an unavailable TLSv1.3 becomes TLS; an
					// unavailable TLS becomes TLSv1.2 and then TLSv1.1. The third attempt is
					// outside a try, so its failure ends TLS setup.
					if(tlsok == false) {
						try {

							if(tlsProtocol.length() >= 1 && 
								tlsProtocol.equalsIgnoreCase("TLS") == false && 
								tlsProtocol.equalsIgnoreCase("TLSv1.0") == false && 
								tlsProtocol.equalsIgnoreCase("TLSv1.1") == false) {
								tlsProtocol = "TLS" ;	
							}
							else {
								tlsProtocol = "TLSv1.2" ;	
							}

							sslcontext = SSLContext.getInstance(tlsProtocol); // SSL, SSLv3, TLS, TLSv1, TLSv1.1, TLSv1.2 SSLv2Hello SSLv2 getSupportedProtocols
							tlsok = true ; 
						}
						catch(Throwable tx000) {}		

						if(tlsok == false) {

							if(tlsProtocol.length() >= 1 && 
								tlsProtocol.equalsIgnoreCase("TLS") == false && 
								tlsProtocol.equalsIgnoreCase("TLSv1.0") == false && 
								tlsProtocol.equalsIgnoreCase("TLSv1.2") == false) {
								tlsProtocol = "TLS" ;	
							}
							else {
								tlsProtocol = "TLSv1.1" ;	
							}


							sslcontext = SSLContext.getInstance(tlsProtocol); // SSL, SSLv3, TLS, TLSv1, TLSv1.1, TLSv1.2 SSLv2Hello SSLv2 getSupportedProtocols
							tlsok = true ; 			
						}
					}

					progress = 17 ; 
					KeyManager[] km = kmf.getKeyManagers() ; 

					progress = 18 ; 
					// init runs here with the key managers in every case, also after a successful
					// first init, because the server socket factory needs the server key.
					sslcontext.init( km, null , null );

					progress = 19 ; 
					SSLServerSocketFactory sslFactory = sslcontext.getServerSocketFactory();

					progress = 20 ; 
					try {				
						// Backlog of 10 connections, bound to bindHost. If that address cannot be
						// used, the listener binds on all addresses instead.
						tlsServer = sslFactory.createServerSocket(phone.tlsListenPort, 10, InetAddress.getByName(phone.bindHost()) );
					}
					catch(Throwable tx) {
						log(5, "EVENT,(warn) tls cannot bind to localhost. Try on all") ; 
						tlsServer = sslFactory.createServerSocket(phone.tlsListenPort);
					}

					progress = 21 ; 
					try {
						// fis refers only to a stream opened directly in this method. When
						// loadCertificate supplied the store, fis is null and the empty catch
						// absorbs the failed close.
						fis.close() ; 
					}
					catch(Throwable xt) {}

					progress = 22 ; 
					// Remembers the working protocol for the next start.
					if(tlsProtocol.length() > 0) {
						tlsVersion = tlsProtocol ; 
					}

					serverState = 2 ; 

					tlsServerState = 1 ; 
					log(5, "EVENT,wpapi tls listen on " + Session.toStr(phone.tlsListenPort) + " with " + tlsProtocol + " loaded from " + Session.toStr(cerrok)) ; 
				}
				catch(Throwable ex) {
					tlsServer = null ; 
					phone.logError(4, "(wpapi) tls listen (" + Session.toStr(progress) + ")", ex) ; 
				}
			}



			progress = 23 ; 
			if(phone.tcpListenPort > 1) {
				try {
					progress = 24 ; 
					// Same binding rule as for TLS: bindHost first, all addresses if that fails.
					tcpServer = new ServerSocket(phone.tcpListenPort, 10, InetAddress.getByName(phone.bindHost()) );
					serverState = 2 ; 
					tcpServerState = 1 ; 
					log(5, "EVENT,wpapi tcp listen on " + Session.toStr(phone.tcpListenPort)) ; 
				}
				catch(Throwable t1) {
					try {
						progress = 24 ; 
						log(5, "EVENT,(warn) tcp cannot bind to localhost. Try on all") ; 
						tcpServer = new ServerSocket(phone.tcpListenPort);
						serverState = 2 ; 
						tcpServerState = 1 ; 
						log(5, "EVENT,wpapi tcp listen on " + Session.toStr(phone.tcpListenPort)) ; 
					}
					catch(Throwable t) {
						tcpServer = null ; 
						phone.logError(4, "(wpapi) tcp listen (" + Session.toStr(progress) + ")", t) ; 
					}
				}
			}			

			progress = 26 ; 
			// An outgoing connection is only marked here; runTcpClient, started by startThreads,
			// makes and remakes it.
			if(phone.connectHost.length() > 2) {
				try {

					progress = 27 ; 
					serverState = 1 ; 
					tcpClientState = 1 ; 

					log(5, "EVENT,wpapi will connect to  " + phone.connectHost) ; 
				}
				catch(Throwable t) {
					phone.logError(4, "(wpapi) connect (" + Session.toStr(progress) + ") " + phone.connectHost, t) ; 
				}
			}

			// Success needs at least one transport in state 1.
			if(tcpServerState > 0 || tlsServerState > 0 || tcpClientState > 0 || udpState > 0) {

				progress = 31 ; 
				log(3, "EVENT, wpapi started successfully " + Session.toStr(serverState)) ; 
				terminated = false ; 

				phone.recordEvent("START,api") ;

				return true ; 
			}
			else {
				log(2, "WARNING, failed to start wpapi " + 
				Session.toStr(phone.tcpListenPort) + " " + 
				Session.toStr(phone.tlsListenPort) + " " + 
				Session.toStr(phone.udpListenPort) + " " + 
				phone.connectHost + " " + 
				Session.toStr(Session.forceTls)) ; 
			}
		}
		catch(Throwable t) {
			phone.logError(4, "wpapi init (" + Session.toStr(progress) + ") ", t) ; 
		}

		// Reached on failure or on an exception; closing with mode 0 releases every partly opened
		// socket.
		closeListeners(0, 1) ; 		
		return false ; 
	}

	/**
	 * Cancels every worker task, closes all sockets and sessions through closeListeners, zeroes
	 * the transport states and unregisters from quariVia. Each stage has its own try, so a failure
	 * in one still lets the later stages run. terminated is set first, so read loops see it as
	 * soon as their blocking call returns.
	 */
	public void stop() {
		try {

			if(phone != null && phone.debugLevel >= 8) {
				log(8, "EVENT, wpapi terminate") ; 
			}

			terminated = true ; 
			stopping = true ; 

			if(acceptThread != null) {
				acceptThread.cancel() ; 
			}
			acceptThread = null ; 
			if(udpThread != null) {
				udpThread.cancel() ; 
			}
			udpThread = null ; 
			if(tcpServerThread != null) {
				tcpServerThread.cancel() ; 
			}
			tcpServerThread = null ; 
			if(tlsServerThread != null) {
				tlsServerThread.cancel() ; 
			}
			tlsServerThread = null ; 
			if(tcpClientThread != null) {
				tcpClientThread.cancel() ; 
			}
			tcpClientThread = null ; 
		}
		catch(Throwable t) {

		}

		try {
			closeListeners(0, 42) ; 	
		}
		catch(Throwable xt) {

		}

		
		try {	
			serverState = 0 ; 
			tcpServerState = 0 ; 
			tlsServerState = 0 ; 
			tcpClientState = 0 ; 
			udpState = 0 ; 
			terminated = true ; 
		}
		catch(Throwable t) {

		}

		try {
			if(phone != null && phone.quariVia != null) {
				phone.quariVia.wpapi = null ; 
			}
		}
		catch(Throwable xt) {

		}
	}

	/**
	 * Sends a WebSocket close only when ws is connecting or open (state 1 or 2). It sets state 3
	 * first, so repeated calls write nothing more; write errors are ignored.
	 */
	public void closeWebSocket(OutputStream outStream, WebSocketHandler ws) {
		try {
			if(ws != null && (ws.state == 1 || ws.state == 2)) {
				if(outStream != null) {
					
					if(phone.debugLevel >= 8) {
						log(8, "EVENT, wpapi close websocket") ; 
					}
					ws.state = 3 ; 		
					byte[] closeFrame = new byte[1] ; 
					// 0x88 is the first header byte of a final close frame: the FIN bit plus
					// opcode 8.
					closeFrame[0] = (byte)0x88 ; 		
					outStream.write(closeFrame, 0, 1) ; 
				}
			}		
		}
		catch(Throwable t) {
			
		} 	
	}

	/**
	 * Closes one transport or all of them. cmode 1 is the outgoing client, 2 the TCP listener, 3
	 * UDP, 4 TLS, and 0 or -2 all; reason appears only in the log. A single transport widens to
	 * all when it is the one that has carried data or when no other transport has, and termination
	 * or shutdown always means all. Example: cmode 2 with TLS at state 2 closes only the TCP
	 * listener; with every other state below 2 it closes everything.
	 */
	public void closeListeners(int cmode, int reason) {
		try {
			boolean all = false ; 
			boolean doudp = false ; 
			boolean dotcpserver = false ; 
			boolean dotlsserver = false ; 
			boolean dotcpclient = false ; 

			if(cmode == 0 || cmode == -2) {
				all = true ; 
			}
			else if(cmode == 3) { 
				doudp = true ; 
				if(udpState >= 2 || ((tcpServerState < 2 && tlsServerState < 2 && tcpClientState < 2))) {
					all = true ; 
				}
			}
			else if(cmode == 2) {
				dotcpserver = true ; 
				if(tcpServerState >= 2 || ((tlsServerState < 2 && udpState < 2 && tcpClientState < 2))) {
					all = true ; 
				}
			}
			else if(cmode == 4) { 
				dotlsserver = true ; 
				if(tlsServerState >= 2 || ((tcpServerState < 2 && udpState < 2 && tcpClientState < 2))) {
					all = true ; 
				}
			}
			else if(cmode == 1) {
				dotcpclient = true ; 
				if(tcpClientState >= 2 || ((tcpServerState < 2 && tlsServerState < 2 && udpState < 2))) {
					all = true ; 
				}
			}

			if(terminated || phone == null || phone.shuttingDown) {
				all=true ; 
			}

			if(all) {
				doudp = true ; 
				dotcpserver = true ; 
				dotlsserver = true ; 
				dotcpclient = true ; 		
			}

			log(3, "EVENT wpapi closing from " + Session.toStr(reason) + 
			". all: " + Session.boolStr(all) + ", all: " + Session.boolStr(all) + 
			", udp: " + Session.boolStr(doudp) + 
			", tcpsrv: " + Session.boolStr(dotcpserver) +
			", tcpsrv: " + Session.boolStr(dotlsserver) +
			", tcpclient: " + Session.boolStr(dotcpclient)) ;

			if(all) {
				stopping = true ; 
			}		
			if(dotcpserver) {
				closeTcp = true ; 
			}
			if(dotlsserver) {
				closeTls = true ; 
			}

			// The shared WebSocket handler is dropped when both listeners close, or when one
			// closes and the other has not carried data.
			boolean dowebsocket = false ; 
			if(dotcpserver == true && dotlsserver == true) {
				dowebsocket = true ; 
			}
			else if(dotcpserver == false && dotlsserver == false) {
				dowebsocket = false ; 
			}
			else if (cmode == 2 && tlsServerState < 2) {
				dowebsocket = true ; 
			}
			else if (cmode == 4 && tcpServerState < 2) {
				dowebsocket = true ; 
			}


			// Sessions are closed before the listening sockets, using the same cmode.
			closeClients(cmode, 2) ; 

			if(dowebsocket && webSocket != null) {
				try {
					webSocket.close(true) ; 
					webSocket = null ; 
				}
				catch(Throwable xx) {

				}
			}		


			// Only a full close cancels the newest accepted-connection task; its session was
			// already closed by closeClients.
			if(all) {
				if(acceptThread != null) {
					acceptThread.cancel() ; 
				}
				acceptThread = null ; 
			}

			// Closing the server socket makes a blocked accept in runTcpServer throw, and the null
			// reference with state 0 then ends that loop.
			if(dotcpserver) {
				if(tcpServer != null) {
					try {
						tcpServer.close() ; 
					}
					catch(Throwable t) {}
				}			
				tcpServer = null ; 
				tcpServerState = 0 ; 
				if(tcpServerThread != null) {
					tcpServerThread.cancel() ; 
				}
				tcpServerThread = null ; 
			}

			if(dotlsserver) {
				if(tlsServer != null) {
					try {
						tlsServer.close() ; 
					}
					catch(Throwable t) {}
				}			
				tlsServer = null ; 
				tlsServerState = 0 ; 
				if(tlsServerThread != null) {
					tlsServerThread.cancel() ; 
				}
				tlsServerThread = null ; 
			}
		
			if(doudp) {
				if(udpSocket != null) {
					try {
						udpSocket.close() ; 
					}
					catch(Throwable t) {}
				}			
				udpSocket = null ; 
				udpState = 0 ; 
				if(udpThread != null) {
					udpThread.cancel() ; 
				}
				udpThread = null ; 
			}
	
			// The outgoing client has no listener of its own; its socket was closed in
			// closeClients, so only the state and the task remain to reset here.
			if(dotcpclient) {
				tcpClientState = 0 ; 		
				if(tcpClientThread != null) {
					tcpClientThread.cancel() ; 
				}
				tcpClientThread = null ; 			
			}

			// A full close restarts the counters and marks cached notifications for replay to
			// whoever connects next.
			if(all) {
				serverState = 0 ; 	

				resendPending = true ;
				sentCount = 0 ; 
				receivedCount = 0 ; 
				commandCount = 0 ; 
			}

			if(all) {
				if(tcpServerState > 1) {
					tcpServerState = 1 ; 
				}
			
				if(tlsServerState > 1) {
					tlsServerState = 1 ; 
				}				

				if(tcpClientState > 1) {
					tcpClientState = 1 ; 
				}

				if(udpState > 1) {
					udpState = 1 ; 
				}
			}
			else if(dotcpserver) {
				if(tcpServerState > 1) {
					if(tlsServerState > 1 || tcpClientState > 1 || udpState > 1) {
						tcpServerState = 1 ; 
					}
				}
			}
			else if(dotlsserver) { 
				if(tlsServerState > 1) {
					if(tcpServerState > 1 || tcpClientState > 1 || udpState > 1) {
						tlsServerState = 1 ; 
					}
				}
			}
			else if(dotcpclient) {
				if(tcpClientState > 1) {
					if(tlsServerState > 1 || tcpServerState > 1 || udpState > 1) {
						tcpClientState = 1 ; 
					}
				}
			}
			else if(doudp) {
				if(udpState > 1) {
					if(tlsServerState > 1 || tcpClientState > 1 || tcpServerState > 1) {
						udpState = 1 ; 
					}
				}
			}


		}
		catch(Throwable t) {
			
		}	
	}

	/**
	 * Closes the sessions of one transport, or of all of them, using the same cmode codes and
	 * widening rule as closeListeners, but leaves the listening sockets open. reason appears only
	 * in the log. A full close also forgets clientOut and the shared WebSocket, and lowers each
	 * transport from state 2 to 1, so the next transport to carry data counts as the active one.
	 */
	public void closeClients(int cmode, int reason) {
		try {
			boolean all = false ; 
			boolean doudp = false ; 
			boolean dotcpserver = false ; 
			boolean dotlsserver = false ; 
			boolean dotcpclient = false ; 

			if(cmode == 0 || cmode == -2) {
				all = true ; 
			}
			else if(cmode == 3) { 
				doudp = true ; 
				if(udpState >= 2 || ((tcpServerState < 2 && tlsServerState < 2 && tcpClientState < 2))) {
					all = true ; 
				}
			}
			else if(cmode == 2) {
				dotcpserver = true ; 
				if(tcpServerState >= 2 || ((tlsServerState < 2 && udpState < 2 && tcpClientState < 2))) {
					all = true ; 
				}
			}
			else if(cmode == 4) { 
				dotlsserver = true ; 
				if(tlsServerState >= 2 || ((tcpServerState < 2 && udpState < 2 && tcpClientState < 2))) {
					all = true ; 
				}
			}
			else if(cmode == 1) {
				dotcpclient = true ; 
				if(tcpClientState >= 2 || ((tcpServerState < 2 && tlsServerState < 2 && udpState < 2))) {
					all = true ; 
				}
			}			
	
			if(terminated || phone == null || phone.shuttingDown) {
				all = true ; 
			}

			if(all) {
				doudp = true ; 
				dotcpserver = true ; 
				dotlsserver = true ; 
				dotcpclient = true ; 
			}

			if(phone.debugLevel >= 8) {
				log(8, "EVENT, wpapi close clients from " + Session.toStr(reason) + ". all: " + Session.boolStr(all) + ", all: " + Session.boolStr(all) + 
				", udp: " + Session.boolStr(doudp) + 
				", tcpsrv: " + Session.boolStr(dotcpserver) +
				", tcpsrv: " + Session.boolStr(dotlsserver) +
				", tcpclient: " + Session.boolStr(dotcpclient)) ;	
			}

			boolean dowebsocket = false ; 
			if(dotcpserver == true && dotlsserver == true) {
				dowebsocket = true ; 
			}
			else if(dotcpserver == false && dotlsserver == false) {
				dowebsocket = false ; 
			}
			else if (cmode == 2 && tlsServerState < 2) {
				dowebsocket = true ; 
			}
			else if (cmode == 4 && tcpServerState < 2) {
				dowebsocket = true ; 
			}

			if(dotcpserver) {
				removeClients(null, true, 2) ; 
			}
			if(dotlsserver) {
				removeClients(null, true, 4) ; 
			}
			// The outgoing socket is closed here as well, which covers a socket that was never
			// wrapped in a session.
			if(dotcpclient) {
				removeClients(null, true, 1) ; 

				if(tcpClient != null) {
					try {
						tcpClient.close() ; 
					}
					catch(Throwable xx) {}
				}
				tcpClient = null ; 
			}

			// A full close empties the list and discards it; addClient makes a new one.
			if(all) {
				removeClients(null, true, 0) ; 
			}

			// Resetting the modes to -1 makes the next connection be classified from scratch.
			if(dowebsocket) {
				websocketState = -1 ; 
				apiMode = -1 ; 
				httpMode = -1 ; 
				webSocket = null ;
			
			}

			if(all) {				
				clientOut = null ; 
				webSocket = null ; 
				resendPending = true ;
				sentCount = 0 ; 
				receivedCount = 0 ; 
				commandCount = 0 ; 

				if(tcpServerState > 1) {
					tcpServerState = 1 ; 
				}
			
				if(tlsServerState > 1) {
					tlsServerState = 1 ; 
				}				

				if(tcpClientState > 1) {
					tcpClientState = 1 ; 
				}

				if(udpState > 1) {
					udpState = 1 ; 
				}
			}
			else if(dotcpserver) {
				if(tcpServerState > 1) {
					if(tlsServerState > 1 || tcpClientState > 1 || udpState > 1) {
						tcpServerState = 1 ; 
					}
				}
			}
			else if(dotlsserver) { 
				if(tlsServerState > 1) {
					if(tcpServerState > 1 || tcpClientState > 1 || udpState > 1) {
						tlsServerState = 1 ; 
					}
				}
			}
			else if(dotcpclient) {
				if(tcpClientState > 1) {
					if(tlsServerState > 1 || tcpServerState > 1 || udpState > 1) {
						tcpClientState = 1 ; 
					}
				}
			}
			else if(doudp) {
				if(udpState > 1) {
					if(tlsServerState > 1 || tcpClientState > 1 || tcpServerState > 1) {
						udpState = 1 ; 
					}
				}
			}


		}
		catch(Throwable t) {
			
		}	
	}

	/**
	 * Writes len bytes of buf to one stream, in WebSocket frames when ws is given and raw
	 * otherwise, and reports whether a write was made. Empty or null input, a null stream or a
	 * stopped instance give false. Write exceptions are caught and also give false; they are
	 * logged only while not shutting down.
	 */
	public boolean sendOnStream(OutputStream outStream, 
	WebSocketHandler ws, 
	byte[] buf, int len) {

		int progress = 0 ; 
		try {

			progress = 1 ;

			if(len < 1 || buf==null || outStream == null || terminated==true) {
				return false ; 
			}
			else {
				if(ws != null) {
					progress = 9 ; 
					if(phone.debugLevel >= 8) {
						log(8, "EVENT, wpapi send on websocket a " + Session.toStr(len) + " " + Session.bytesToString(buf, 0, len)) ; 				
					}

					if(sendBuffer == null) {
						sendBuffer = new byte[21024] ; 
					}


					progress = 10 ; 

					// Data of PACKET_LIMIT bytes or more is sent as separate frames of at most
					// 19000 bytes, so each piece fits sendBuffer. Example: 45000 bytes go out as
					// 19000, 19000 and 7000. A piece whose framing yields no bytes is logged and
					// skipped, and the method still reports true after the loop.
					if(len >= PACKET_LIMIT) {
						int maxlen = WpApi.PACKET_LIMIT -1000  ; 
						int offset = 0 ; 

						progress = 201 ; 

						for(int ii=0; ii<999; ii++) {
							progress = 202 ; 
							if(len <1) {
								break ; 
							}
						
							int sendlen = maxlen ;
							if(sendlen > len) {
								sendlen = len ; 
							}
							len -= sendlen ; 

							progress = 202 ; 
							System.arraycopy(buf, offset, sendBuffer, 0, sendlen);		
							offset += sendlen ; 

							progress = 204 ; 
							// frame works on sendBuffer and returns how many of its bytes to
							// write.
							int outleng = ws.frame(sendBuffer, sendlen, 0) ; 
							progress = 205 ; 
							if(outleng>0) {
								progress = 206 ; 
								if(phone.debugLevel >= 8) {
									log(8, "EVENT, wpapi send on websocket c " + Session.toStr(sendlen)+ " " + Session.toStr(outleng));
								}
								progress = 207 ; 
								outStream.write(sendBuffer, 0, outleng) ; 
							}
							else {
								if(phone.debugLevel >= 5) {
									log(5, "WARNING, (websocket) send size ret " + Session.toStr(outleng));
								}
							}

						}
						return true ; 
					}

					System.arraycopy(buf, 0, sendBuffer, 0, len);
					progress = 11 ; 
					int outleng = ws.frame(sendBuffer, len, 0) ; 
					progress = 12 ; 
					if(outleng>0) {
						progress = 13 ; 
						if(phone.debugLevel >= 8) {
							log(8, "EVENT, wpapi send on websocket b " + Session.toStr(len) + " " + Session.toStr(outleng));
						}
						progress = 208 ; 
						outStream.write(sendBuffer, 0, outleng) ; 
						return true ; 
					}
					else {
						if(phone.debugLevel >= 5) {
							log(5, "WARNING, (websocket) send size ret " + Session.toStr(outleng));
						}
					}
				}

				progress = 14 ; 
				if(phone.debugLevel >= 8) {
					log(8, "EVENT, wpapi send on tcp " + Session.toStr(len) + " " + Session.bytesToString(buf, 0, len)) ; 
				}
				progress = 15 ; 

				outStream.write(buf, 0, len) ; 

				return true ; 
			}
		}
		catch(Throwable t) {
			if(terminated==true || phone.shuttingDown) {
				return false ; 
			}
			if(phone == null) {
				return false ; 
			}
			if(phone.debugLevel >= 5) {
				if(t != null) {
					String ts = t.toString() ; 
					if(ts != null) {
						log(5, "ERROR on wpapi send tcp b (" + Session.toStr(progress) + " " + Session.toStr(len) + ") " + ts) ; 
					}
					else {
						log(5, "ERROR on wpapi send tcp b (" + Session.toStr(progress) + " " + Session.toStr(len) + ")") ; 
					}
				}
				else {
					log(5, "ERROR on wpapi send tcp b (" + Session.toStr(progress) + " " + Session.toStr(len) + ")") ; 
				}
			}
		}
		return false ; 
	}


	/**
	 * Broadcast form: no target client and cmode 0, so the UDP peer and every connected session
	 * are tried.
	 */
	public boolean send(byte[] buf, int len) { 
		return(sendToClients(null, 0, buf, len)) ; 
	}

	/**
	 * Synchronized delivery to the UDP peer, then to one client or to every client, and last to
	 * clientOut. cmode 3 stops after a UDP send that worked. cmode -2 restricts stream targets to
	 * those isSendAllowed accepts, while other modes send to any connected stream. Returns true if
	 * any target accepted the data, updating the global and per-client sent counters. Nothing is
	 * sent before start has opened a transport or after stop.
	 */
	public synchronized boolean sendToClients(ClientSession client, int cmode, byte[] buf, int len) {			
		int progress = 0 ; 
		boolean ret = false ; 		
		try {

			progress = 1 ; 
			if(len <1 || buf==null) {
				progress = 2 ; 
				if(phone.debugLevel >= 6) {
					log(6, "WARNING, wpapi invalid send " + Session.toStr(len) + " " + Session.bytesToString(buf, 0, len)) ; 
				}
				return false ; 
			}

			// Sends need a live instance and at least one open transport; otherwise the refusal is
			// only logged.
			if(terminated == false && (tcpServerState >= 1 || tlsServerState >= 1 || tcpClientState >= 1 || udpState >= 1)) {
				progress = 6 ; 
				if(udpState > 0 && udpSocket != null && remotePort > 2) {

					try {
						if(phone.debugLevel >= 8) {
							log(8, "EVENT, wpapi send on udp " + Session.toStr(len) + " " + Session.bytesToString(buf, 0, len)) ; 
						}
						// The datagram carries buf.length bytes; callers in this class pass
						// buf.length as len, so the two agree.
						udpSocket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(remoteAddress), remotePort)); 
						ret = true ; 

						if(cmode == 3) {
							return true ; 
						}
					}
					catch(Throwable xt) {
						if(terminated == true || phone.shuttingDown) {
						}
						else {
							log(3, "ERROR on wpapi send c " + xt.toString()) ; 
						}
					}
				}

				progress = 7 ; 
				boolean refreshed = false ; 
				// A given client with an open stream gets the data alone. refreshed notes that
				// clientOut has been served, so it is not sent the same data again below.
				if(client != null && client.outStream != null && (cmode != -2 || isSendAllowed(client, cmode))) {
					progress = 713 ; 
					boolean resOk = sendOnStream(client.outStream, client.webSocket, buf, len) ;

					if(resOk) {
						ret = true ; 
						sentCount ++ ; 
						client.sentCount ++ ; 							
					}
					if(resOk || client.outStream == clientOut) {
						refreshed = true ; 
					}
				}
				else if(clients != null) { 

					// Broadcast: the sessions with an open stream are copied first, then each one
					// whose socket is still connected gets the data.
					progress = 8 ; 

					if(clientList == null) {
						clientList = Collections.synchronizedList(new LinkedList()) ; 
					}
					else {
						clientList.clear() ; 
					} 
					progress = 91 ; 		
					for (Iterator it = clients.iterator(); it.hasNext();) {						
						ClientSession s = (ClientSession)it.next() ; 
						if(s != null && s.outStream != null) {
							clientList.add(s) ; 
						}
					} 
					progress = 92 ; 
					Iterator it2 = clientList.iterator() ; 
					progress = 81 ; 
					try {
						while(it2.hasNext()) {
							ClientSession s = (ClientSession)it2.next() ;
							if(s == null) {
								continue ; 
							}

							progress = 9 ; 		
							if(s.outStream != null && s.socket.isConnected() && (cmode != -2 || isSendAllowed(s, cmode))) {
								progress = 10 ; 
								boolean resOk = sendOnStream(s.outStream, s.webSocket, buf, len) ;
								if(resOk) {
									ret = true ; 
									sentCount ++ ; 
									s.sentCount ++ ; 
								}
								progress = 820001 ; 
								if(s.outStream == clientOut) {
									refreshed = true ; 
								}
								progress = 82 ; 	 
							}
						}
					}
					catch(Throwable xt) {
						if(terminated == false && phone.shuttingDown == false && phone != null && phone.debugLevel >= 5 && ret == false) {
							if(xt != null) {
								String ts = xt.toString() ; 
								if(ts != null) {
									log(3, "WARNING on wpapi send b inner (" + Session.toStr(progress) + " " + Session.toStr(len) + ") " + ts) ; 
								}
								else {
									log(3, "WARNING on wpapi send b inner (" + Session.toStr(progress) + " " + Session.toStr(len) + ")") ; 
								}
							}
							else {
								log(3, "WARNING on wpapi send b inner (" + Session.toStr(progress) + " " + Session.toStr(len) + ")") ; 
							}
						}
					}
				}

				progress = 11 ; 
				// Last resort when a client is named and its clientKind is not -1: the latest
				// active stream, with the shared WebSocket, used only when neither branch above
				// wrote to it. Broadcasts without a client never take this path.
				if(clientOut != null && refreshed == false && client != null && client.clientKind != -1 && (cmode != -2 || isSendAllowed(client, cmode))) {
					progress = 712 ; 	
					boolean resOk = sendOnStream(clientOut, webSocket, buf, len) ;
					if(resOk) {
						ret = true ; 
						sentCount ++ ; 
						if(client != null) {
							client.sentCount ++ ; 
						}
					}
				}

				progress = 13 ; 
				// A failure is logged once at level 5 and then only at level 8, and messages
				// containing LOG, are not reported after the first.
				if(ret == false && phone.debugLevel>=5) {
					if(noClientWarned || !Session.bytesToString(buf, 0, len).contains("LOG,")) {
						progress = 14 ; 
						if(noClientWarned) {
							log(5, "EVENT, wpapi (warn) no client socket (yet) " + Session.toStr(len) + " " + Session.bytesToString(buf, 0, len)) ; 
						}
						else if(phone.debugLevel >= 8) {
							log(8, "EVENT, wpapi (warn) no client socket (yet) " + Session.toStr(len) + " " + Session.bytesToString(buf, 0, len)) ; 
						}
						noClientWarned = false ; 
					}
				}

				return ret ;
			}
			else {
				if(phone.debugLevel >= 5) {
					if(notSendingWarned || !Session.bytesToString(buf, 0, len).contains("LOG,")) {
						notSendingWarned = false ; 

						if(terminated == true) {
							log(5, "EVENT, wpapi not sending on terminated " + Session.toStr(len) + " " + Session.bytesToString(buf, 0, len)) ; 
						}
						else if(startTime != 0 && Session.nowMillis() - startTime < 5000) {  
							log(5, "EVENT, wpapi not sending on startup " + Session.toStr(len) + " " + Session.toStr(serverState) + " " + Session.bytesToString(buf, 0, len)) ; 
						}
						else {
							log(5, "EVENT, wpapi not sending on not running " + Session.toStr(len) + " " + Session.toStr(serverState) + " " + Session.bytesToString(buf, 0, len)) ; 
						}
					}
				}
			}
		}
		catch(Throwable t) {
			if(terminated == true || phone.shuttingDown) {
				return ret ; 
			}
			if(phone == null) {
				return ret ; 
			}
			if(phone.debugLevel >= 5 && ret == false) {
				if(t != null) {
					String ts = t.toString() ; 
					if(ts != null) {
						log(3, "ERROR on wpapi send b (" + Session.toStr(progress) + " " + Session.toStr(len) + ") " + ts) ; 
					}
					else {
						log(3, "ERROR on wpapi send b (" + Session.toStr(progress) + " " + Session.toStr(len) + ")") ; 
					}
				}
				else {
					log(3, "ERROR on wpapi send b (" + Session.toStr(progress) + " " + Session.toStr(len) + ")") ; 
				}
			}
		}
		return ret ;
	}
	

	/**
	 * Replays START notifications and the cached notification text to clients that may receive
	 * them, and returns true if any send succeeded. Without UDP, a specific client must have
	 * issued a command, must be an open WebSocket with traffic or a non-HTTP stream, and must pass
	 * isSendAllowed. With no client, a WebSocket session without traffic blocks the replay. reason
	 * appears only in the log. Success clears resendPending and may wake the SIP stack.
	 */
	boolean resendCachedNotifications(ClientSession client, int cmode, int reason) {
		try {

			if(terminated == true) {
				return false ; 
			}

			if(phone.wpApiCache < 1) {
				return false ; 
			}

			if(isSendAllowed(client, cmode) == false) {
				return false ;
			}

			if(cmode != 3 && udpState <= 0) {
				if(client != null) { 
					if(websocketState < 0) {
						return false ; 
					}
					if(websocketState == 1) {
						return false ; 
					}
					if(client.webSocket != null && client.webSocket.state != 2) {
						return false ; 
					}
					if(client.webSocket != null && websocketState > 1 && client.receivedCount < 1 && client.sentCount < 1) {
						return false ; 
					}
					if(client.httpKind > 0 && client.webSocket == null) {
						return false ;
					}
					if(client.requestCount < 1) {
						return false ; 
					}
				}
				else {
					if(websocketState > 1 && receivedCount < 1 && sentCount < 1) {
						return false ; 
					}
				}
			}

			if(phone.logLevel >= 5) {
				int cc = -1 ; 
				if(phone.cachedNotifications != null) {
					cc = phone.cachedNotifications.length() ; 
				}					
				if(client != null) {
					log(5, "EVENT,resending cached notifications " + (client.webSocket==null?"tcp":"websocket") + 
					" len " + Session.toStr(cc) + 
					" from: " + Session.toStr(cmode) + 
					" code: " + Session.toStr(reason) + 
					" rec: " + Session.toStr(receivedCount) + 
					" sent: " + Session.toStr(sentCount)) ; 
				}
				else {
					log(5, "EVENT,resending cached notifications len " + Session.toStr(cc) + 
					" from: " + Session.toStr(cmode) + 
					" code: " + Session.toStr(reason) + 
					" rec: " + Session.toStr(receivedCount) + 
					" sent: " + Session.toStr(sentCount)) ; 
				}
			}

			StringBuilder nq = new StringBuilder() ;
			if(phone != null && phone.quariVia != null && phone.quariVia.afterstartdone) {
				// START lines are rebuilt from current state rather than cached: api once QuariVia
				// has finished starting, sip when sipLevel is at least 2.
				nq.append("WPNOTIFICATION,START,api,NEOL \r\n") ;
			}
			if(phone != null && phone.quariVia != null && phone.sipLevel >= 2) {
				 nq.append("WPNOTIFICATION,START,sip,NEOL \r\n") ;	 
			}

			boolean ret = false ; 
			if(nq.length() > 0) {
				byte[] buf = Session.stringToBytes(nq.toString()) ;
				// cmode -2 limits the replay to sessions that isSendAllowed accepts.
				if(sendToClients(null, -2, buf, buf.length)) {
					ret = true ; 
					resendPending = false ;
				}				
			}

			if(phone.cachedNotifications != null && phone.cachedNotifications.length() >0) {
				if(phone.logLevel >= 5) {
					log(5, "EVENT,resending cached notifications inner " + Session.toStr(phone.cachedNotifications.length())) ;
				}
				byte[] buf = Session.stringToBytes(phone.cachedNotifications.toString()) ;
		
				if(sendToClients(null, -2, buf, buf.length)) {
					ret = true ;  
				}

				// The cache is cleared after this one attempt, whether or not it reached a client.
				phone.cachedNotifications = null ; 
			}

			if(ret && phone != null && phone.sipStack != null) {				
				// The stack update runs only after activity within the last 11000 ms, or while
				// calls or registrations are pending.
				if(Session.nowMillis()-phone.lastActivity < 11*1000 || phone.hasCallsActive() || phone.hasPendingRegistration()) {
					phone.sipStack.update() ; 
				}
			}

			if(ret) {
				resendPending = false ;
			}

			return ret ; 
		}
		catch(Throwable t) {
			log(3, "ERROR on wpapi FirstResend " + t.toString()) ; 
			// An error also clears resendPending, so sendTextTo does not call this again until a
			// later failed send sets it.
			resendPending = false ;
		}
		return false ; 
	}

	/**
	 * Broadcasts text with caching enabled.
	 */
	public boolean sendText(String txt) { 
		return(sendTextTo(null, 0, txt, false)) ; 
	}

	/**
	 * Sends text and keeps it for later when it cannot be delivered. If no target took it while
	 * sending is allowed, the text is appended to phone.cachedNotifications unless nocache is set,
	 * the counters are reset and resendPending is set. After a successful send, a pending cache is
	 * replayed through resendCachedNotifications.
	 */
	public boolean sendTextTo(ClientSession client, int cmode, 
	String txt, boolean nocache) {
		boolean ret = false ; 
		try {

			if(terminated==true) {
				return false ; 
			}
			if(txt == null || txt.length() < 1) {
				return false ; 
			}

			byte[] buf = Session.stringToBytes(txt) ;

			ret = sendToClients(client, cmode, buf, buf.length) ;
			if(ret == false && terminated == false && isSendAllowed(client, cmode)==true) {

				if(nocache == false) {
					if(phone.cachedNotifications == null) {
						phone.cachedNotifications = new StringBuilder() ;
					}
					// Once the cache exceeds 90000 chars it is emptied before appending, so older
					// notifications are dropped in one step. Example: 90010 chars held plus a
					// 50-char line leaves only that line.
					if(phone.cachedNotifications.length() > 90000) {
						phone.cachedNotifications.setLength(0) ; 
					}

					phone.cachedNotifications.append(txt) ; 
					// Each cached entry ends in a line break, so replayed entries stay separate
					// lines; CR LF is added when the text does not already end in LF.
					if(txt.charAt(txt.length()-1) != '\n') {
						phone.cachedNotifications.append('\r') ;
						phone.cachedNotifications.append('\n') ;
					}
				}

				resendPending = true ;
				sentCount = 0 ; 
				receivedCount = 0 ;
				commandCount = 0 ; 
			} 
			else if(ret) {
				sentCount ++ ; 
				if(client != null) {
					client.sentCount ++ ; 
				}
				if(resendPending) {

					if(resendCachedNotifications(client, cmode, 1)) {
						resendPending = false ;
					}
				}
			}
		}
		catch(Throwable t) {
			if(terminated==true || phone.shuttingDown) {
				return ret ; 
			}
			log(3, "ERROR on wpapi send a " + t.toString()) ; 
		}
		return ret ; 
	}

	/**
	 * Adds a session to the shared list, creating the synchronized list on first use; null is
	 * ignored.
	 */
	void addClient(ClientSession client) {
		try {
			if(client == null) {
				return ; 
			}	
			
			if(clients == null) {
				clients = Collections.synchronizedList(new LinkedList()) ; 
			}
			clients.add(client) ; 

		}
		catch(Throwable t) {
			
		}
	}


	/**
	 * Removes sessions from the shared list. When close is set, each is closed fully: WebSocket
	 * close frame and handler, worker task, streams and socket, clearing webSocket, clientOut or
	 * tcpClient when they refer to the closed parts. A non-null client selects that session only;
	 * otherwise cmode selects by clientKind. With 0 or -2 every session is selected and the list
	 * itself is discarded afterwards. Null entries are dropped along the way.
	 */
	void removeClients(ClientSession client, boolean close, int cmode) {
		try {
			if(clients == null) {
				return ; 
			}			

			for (Iterator it = clients.iterator(); it.hasNext();) {
			
				ClientSession s = (ClientSession)it.next() ; 

				if(s==null) {
					it.remove() ;
					continue ;
				}
				else if(client != null && s != client) {
					continue ;
				}
				else if(client == null && (s.clientKind!=cmode && cmode!=0 && cmode!=-2)) {
					continue ; 
				}

				if(close) {

					if(s.outStream != null) {
						try {
							closeWebSocket(s.outStream, s.webSocket) ; 
						}
						catch(Throwable xx) {

						}
					} 		

					if(s.webSocket != null) {
						try {
							s.webSocket.close(true) ; 
							if(s.webSocket == webSocket) {
								webSocket = null ; 
							}
						}
						catch(Throwable xx) {

						}
					}

					if(s.thread != null) {
						try {
							s.thread.cancel() ; 
						}
						catch(Throwable xx) {

						}						
					}
					if(s.input != null) {
						try {
							s.input.close() ; 
						}
						catch(Throwable xt) {
						
						}
					}
					if(s.outStream != null) {
						try {
							s.outStream.close() ; 
							if(s.outStream == clientOut) {
								clientOut = null ; 
							}
						}
						catch(Throwable xt) {
						
						}
					}	
					

					if(s.socket != null) {
						try {
							s.socket.close() ; 
							if(s.socket == tcpClient) {
								tcpClient = null ; 
							}
						}
						catch(Throwable xx) {

						}
					}
				}

				try {
					
					it.remove() ; 
				}
				catch(Throwable xt) {
					
				} 
				// A specific client is in the list once, so the walk stops after it.
				if(client != null) {
					break ; 
				}
			}
		}
		catch(Throwable t) {
			
		}

		if(client == null && (cmode==0 || cmode==-2)) {
			try {
				clients.clear() ; 
			}
			catch(Throwable xt) {
			
			}
			clients = null ; 
		}
	}

	/**
	 * Serves one accepted or outgoing connection on the calling thread until it closes, the
	 * instance stops or a read fails. It registers a ClientSession, reads into a 21024-byte
	 * buffer, decides once per connection between a plain stream and a WebSocket upgrade, and
	 * passes decoded text to processReceived. On exit it closes the streams and socket and may
	 * carry out a requested restart. Returns true if any data arrived, which runTcpClient uses to
	 * reset its back-off.
	 */
	public boolean handleTcpClient(AsyncTask thread, int cmode, Socket lclient) throws Throwable {

		int progress = 0 ; 	
		InputStream input = null ; 
		OutputStream outStream = null ; 
		ClientSession client = null ; 
		WebSocketHandler ws = null ; 
		int wstype = -1 ; 
		String received = "" ; 
		boolean rc = false ;

		try {
			progress = 13 ; 
			// The first connection of each kind (TLS, or anything else) is recorded as step 1 in
			// the persisted settings; processCommandRequest later records step 2.
			if(cmode == 4) {

				if(tlsWsApiState < 1) {
					tlsWsApiState = 1 ; 
					if(tlsWsApiFlag<1) {
						tlsWsApiFlag = 1 ; 
						phone.setIntSetting("tlscert_wsapitlsconnect", tlsWsApiFlag) ; 
					}
				}
			}
			else if (nonTlsWsApiState < 1) {	
				nonTlsWsApiState = 1 ; 
				if(tlsNonWsApiFlag < 1) {
					tlsNonWsApiFlag = 1 ; 
					phone.setIntSetting("tlscert_wsapinontlsconnect", tlsNonWsApiFlag) ; 
				}
			}

			if(lclient == null) { 
				progress = 12 ; 
				if(phone.debugLevel >= 7) {
					log(7, "EVENT,wpapi no tcp client was connected") ; 
				}
				return false ;
			}

			progress = 131 ; 
			if(lclient.isConnected() == false) { 
				progress = 14 ; 
				if(phone.debugLevel >= 7) {
					log(7, "EVENT,wpapi new tcp client is already disconnected") ; 
				}
				return false ;
			}

			try {
				// When the session asks for it, TCP_NODELAY turns off Nagle's algorithm for this
				// socket; a failure to set it is ignored.
				if(phone.tcpNoDelay != 0) {	
					lclient.setTcpNoDelay(true);
				}
			}
			catch(Throwable ixt) {

			}

			progress = 15 ; 
			input = lclient.getInputStream();				
			progress = 16 ; 
			outStream = lclient.getOutputStream() ;

			progress = 17 ; 
			if(input == null || outStream == null) {
				
				if(phone.debugLevel >= 7) {
					log(7, "EVENT,wpapi cannot get stream for new tcp client") ; 
				}
				if(input != null) {
					try {
						input.close() ; 
						input = null ; 
					}
					catch(Throwable t) {}
				}
				if(outStream != null) {
					try {
						outStream.close() ; 
						outStream = null ; 
					}
					catch(Throwable t) {}
				}				
				if(lclient != null) {
					try {
						lclient.close() ; 
						lclient = null ; 
					}
					catch(Throwable t) {}
				}
				return false ; 
			}

			progress = 18 ; 
			if(phone.debugLevel >= 5) {
				log(5, "EVENT,wpapi tcp client connected from " + lclient.getRemoteSocketAddress().toString() + " to sock " + Session.toStr(cmode));
			}

			// The newest connection becomes clientOut, the fallback target of sendToClients.
			client = new ClientSession(cmode, thread, lclient, input, outStream) ; 
			clientOut = outStream ; 

			if(clients == null || clients.size() < 0) {
				sentCount = 0 ; 
				receivedCount = 0 ; 
				commandCount = 0 ; 
			}

			addClient(client) ; 

			// The first connection since this instance was created counts as a new session. Later
			// ones count as reconnects, which executeCommand examines on their first command.
			if(reconnectState == 0) {
				reconnectState = 1 ; 
				sentCount = 0 ; 
				receivedCount = 0 ; 
				commandCount = 0 ; 

				progress = 19 ; 
			}
			else {
				reconnectState = 2 ; 
			}

			int bulen = 0 ; 
			byte[] bub = new byte[21024] ; 
			progress = 300 ; 
			while(terminated==false && phone != null && phone.shuttingDown==false) {

				progress = 301 ; 
				if(input==null || outStream==null) {

					progress = 233 ; 
					if(phone.debugLevel >= 5) {
						log(5, "EVENT,wpapi no sock input output");
					}
					break ; 
				}				

				progress = 302 ; 
				if(lclient.isConnected() == false) {
					if(phone.debugLevel >= 5) {
						log(7, "EVENT,wpapi tcp client disconnect detected");
					}
					break ; 
				}

				progress = 303 ; 
				// Reads append after the bytes kept so far, up to 19980 bytes in total. When fewer
				// than 20 bytes of room remain, the kept bytes are discarded and reading starts
				// over at 0.
				int maxlen = WpApi.PACKET_LIMIT - 20  ;
				if(maxlen - bulen < 20) {
					bulen = 0 ; 
				}
				
				progress = 304 ;
				int readlen = input.read(bub, bulen, maxlen-bulen);

				if(readlen == -1) {
					progress = 23 ; 
					log(5,"EVENT,wpapi disconnect detected: eof read");
					break;
				}

				// Lengths just above PACKET_LIMIT are clamped to 19980, and anything outside 1 to
				// PACKET_LIMIT resets the buffer instead of being processed.
				if(readlen > WpApi.PACKET_LIMIT && readlen < WpApi.PACKET_LIMIT + 400) {
					readlen = maxlen ; 
				}

				if(readlen<1 || readlen>WpApi.PACKET_LIMIT) {
					log(5, "EVENT,readlen problem a " + Session.toStr(readlen) + " " + Session.toStr(bulen)) ; 
					bulen = 0 ; 
				}
				else {
					bulen += readlen ; 
					if(bulen > WpApi.PACKET_LIMIT && bulen < WpApi.PACKET_LIMIT + 400) {
						bulen = maxlen ; 
					}
					if(bulen<1 || bulen>WpApi.PACKET_LIMIT) {
						log(5, "EVENT,readlen problem b " + Session.toStr(readlen) + " " + Session.toStr(bulen)) ; 
						bulen = 0 ; 
					}
					else {						
						received = Session.bytesToString(bub, 0, bulen) ;  

						rc = true ; 
						
						// Any data makes this connection the fallback target and marks its
						// transport as having carried data (state 2).
						clientOut = outStream ; 
						if(cmode == 2) {
							tcpServerState = 2 ; 
						}
						else if(cmode == 4) {
							tlsServerState = 2 ; 
						}
						else if(cmode == 1) {
							tcpClientState = 2 ; 
						}

						// wstype 0 means the connection was found to be plain. serverState 1 skips
						// detection for every connection.
						if(wstype == 0 || serverState == 1) {
							if(Session.forceTls > 0 && phone.debugLevel >= 7) {
								log(7, "EVENT, not check websocket " + Session.toStr(wstype) + " " + Session.toStr(serverState)) ; 
							}
							// not a WebSocket either, as the check below decides: notifications may go to this client
							if(websocketState < 0) {
								websocketState = 0 ; 
							}
							processReceived(client, cmode, received) ; 
							bulen = 0 ; 
						}
						else {							
							if(wstype < 0) {
								// Detection looks at the session buffer plus the bytes read. A GET
								// request is held until the blank line ending its header arrives;
								// bulen is kept, so the next read appends. A header containing
								// "Upgrade: websocket" creates the handler, and any other input of
								// at least 4 chars is plain. Shorter non-GET input stays undecided
								// and is processed as plain text below.
								String feed = client.buffer + received ; 
								if(Session.forceTls > 0 && phone.debugLevel >= 7) {
									log(7, "EVENT, check websocket " + Session.toStr(wstype) + " " + Session.toStr(serverState) + ":\r\n" + feed) ; 
								}

								if(feed.indexOf("GET ")==0) {
									if(feed.indexOf("\r\n\r\n") < 0) {
										if(phone.debugLevel >= 5) {
											log(5, "EVENT, waiting for http header eof " + Session.toStr(bulen)) ; 
										}
										continue ; 
									}

									if(feed.indexOf("Upgrade: websocket") > 0) {
										log(5, "EVENT, websocket detected") ; 

										wstype = 1 ; 	
										websocketState = 1 ; 		
										ws = new WebSocketHandler(phone) ; 

										client.webSocket = ws ; 
										webSocket = ws ; 
									}
									else {
										wstype = 0 ; 
										if(websocketState < 0) {
											websocketState = 0 ; 
										}
									}
								}
								else if(feed.length() >= 4) {
									wstype = 0 ; 
									if(websocketState < 0) {
										websocketState = 0 ; 
									}
								}
							}
			
							if(wstype > 0) {

								if(ws != null && webSocket != ws) {
									webSocket = ws ; 		
								}
								// While the handshake is pending, the header text goes to the
								// handler as UTF-8 and the session buffer is emptied; after that,
								// the raw bytes read are passed on. The resulting text is then
								// read from the first bulen bytes of bub.
								if(wstype == 1) { 
									byte[] b2 = Session.stringToBytesEnc(client.buffer + received, "UTF-8") ; 
									client.buffer = "" ; 

									bulen = ws.receive(b2, b2.length) ;
								}
								else { 
									bulen = ws.receive(bub, bulen) ; 
								}
		
								// The handler's pending output, starting with the handshake reply,
								// is written directly. The first such reply marks the connection
								// established (state 2), which isSendAllowed requires before
								// notifications go to it.
								if(ws.isOutputReady()) {								
									String qa = ws.getOutput() ; 				
									ws.clearOutput() ; 
									byte[] buf = Session.stringToBytes(qa) ; 
									if(phone.debugLevel >= 5) {
										if(phone.debugLevel >= 7) {
											log(7, "EVENT, websocket send quick answer " + qa) ;
										}
										else {
											log(5, "EVENT, websocket send quick answer " + Session.toStr(qa.length())) ;
										}
									}
									outStream.write(buf, 0, buf.length) ; 

									if(wstype == 1) {
										wstype = 2 ; 		
										websocketState = 2 ; 
										ws.markEstablished() ; 
									}
								}

								// 0 means no complete message yet, so reading restarts at offset
								// 0; a negative value ends the connection.
								if(bulen == 0) {
									if(phone.debugLevel >= 7) {
										log(7, "EVENT, websocket waiting for more data " + Session.toStr(bulen)) ;
									}
									continue ; 	
								}
								else if(bulen < 0) {
									if(phone.debugLevel >= 5) {
										log(5, "EVENT, websocket err " + Session.toStr(bulen)) ;
									}
									break ; 	
								}
			
								processReceived(client, cmode, Session.bytesToString(bub, 0, bulen)) ;
								bulen = 0 ; 
							}
							else {
								processReceived(client, cmode, received) ; 
								bulen = 0 ; 
							}
						}
					}	
				}
			}
		}
		catch(Throwable t) {			
			if(terminated == false && phone.shuttingDown==false) {
				phone.logError(3, "wpapi TCPProcess (" + Session.toStr(progress) + ")", t) ; 

				// A failing TLS connection before any successful answer on either kind calls
				// enableTls(2) once per process, and requests a restart when that returns true.
				if(cmode == 4 && tlsWsApiState < 2 && nonTlsWsApiState < 2 && tlsRetried==false) {
					tlsRetried = true ; 
					if(phone.enableTls(2)) {
						phone.restartRequested = true ; 
					}
				}
			}
		}

		try {

			if(phone != null && phone.debugLevel >= 7) {
				log(7, "EVENT,wpapi srv client socket terminated") ; 
			}
			
			// The session is removed without close, since its streams and socket are closed right
			// here.
			closeWebSocket(outStream, ws) ; 

			removeClients(client, false, -1) ; 

			if(input != null) {
				try {
					input.close() ; 
					input = null ; 
				}
				catch(Throwable xt) {

				}
			}
			if(outStream != null) {
				try {
					outStream.close() ; 
					outStream = null ; 
				}
				catch(Throwable xt) {

				}
			}
			if(lclient != null) { 
				try {
					lclient.close() ; 
					lclient = null ; 
				}
				catch(Throwable xx) {

				}
			}
		}
		catch(Throwable xt) {

		}

		try {
			// A requested restart runs here, on this connection's thread, only when
			// phone.lastRestart is 0. This instance is stopped, and a new WpApi is created and
			// started in its place.
			if(phone.restartRequested) {

				if(phone.lastRestart == 0 && 
				terminated==false && phone.shuttingDown==false && phone != null && phone.quariVia != null) {
					log(5, "EVENT,restarting wpapi from wpapi") ; 
					phone.recordRestart("wpapirestart") ; 	
					phone.restartRequested = false ; 
	
					if(phone.quariVia.wpapi != null) { 
						phone.quariVia.wpapi.stop() ; 
						phone.quariVia.wpapi = null ; 
					} 
	
					phone.quariVia.wpapi = new WpApi(phone) ; 
					phone.quariVia.wpapi.startThreads() ; 
				}
			}
		}
		catch(Throwable xt) {

		}


		return rc ; 
	}

	/**
	 * Task of the newest accepted connection. Each accept replaces it, so stop and a full close
	 * cancel only this one directly; the others are cancelled through their sessions.
	 */
	AsyncTask acceptThread = null ; 



	/**
	 * Accept loop for the TCP listener (cmode 2) or the TLS listener (any other cmode). It runs
	 * while the instance is live and that listener exists with a state above 0. Each connection
	 * gets an AsyncTask of type TASK_WPAPI_SRVTCPCLIENT, carrying cmode as variant and the socket.
	 * On an accept error it closes that transport's sessions and sleeps before retrying; on exit
	 * it closes the listener with closeListeners(cmode, 2).
	 */
	public void runTcpServer(int cmode) { 
		
		int progress = 0 ;
		try {

			while(terminated==false && phone != null && phone.shuttingDown==false && (cmode!=2 || (tcpServer != null && tcpServerState > 0)) && (cmode!=4 || (tlsServer != null && tlsServerState > 0)) ) { 

				try {	

					Socket lclient = null ; 
					if(cmode == 2) {
						lclient = tcpServer.accept(); 
					}
					else {
						lclient = tlsServer.accept(); 
					}
					
					if(lclient != null) {
						// The condition is checked again after accept returns, since a close may
						// happen while accept blocks.
						if(terminated==false && phone != null && phone.shuttingDown==false && (cmode!=2 || (tcpServer != null && tcpServerState > 0)) && (cmode!=4 || (tlsServer != null && tlsServerState > 0)) ) { 
							acceptThread = new AsyncTask(phone) ; 
							acceptThread.taskType = AsyncTask.TASK_WPAPI_SRVTCPCLIENT ;
							acceptThread.variant = cmode ; 
							acceptThread.socket = lclient ; 
							acceptThread.start() ; 
						}
					}
				}
				catch(Throwable t) {
					if(terminated==true || phone == null || phone.shuttingDown==true || tcpServerState < 0) {
						continue ; 
					}

					if(phone.debugLevel >= 3) {
						// Full error logs appear only while errorRepeats is below 3; later errors
						// give a one-line event.
						if(phone.errorRepeats < 3) {
							phone.logError(4, "(wpapi) RunTCPServer (" + Session.toStr(progress) + ")", t) ; 
						}
						else {
							phone.logEvent(5, "EVENT,ctch on (wpapi) RunTCPServer (" + Session.toStr(progress) + ")") ; 
						}
					}
					closeClients(cmode, 9) ; 
					Session.sleep(4) ;					
				}
			}

		}
		catch(Throwable x) {
			phone.logError(4, "(wpapi) RunTCPServerExtern (" + Session.toStr(progress) + ")", x) ; 
		}
		closeListeners(cmode, 2) ; 
	}


	/**
	 * Keeps the outgoing connection up. Each round closes earlier client sessions, resolves
	 * connectHost, connects, and serves the connection on this thread through handleTcpClient.
	 * After a round without data the wait before the next round grows: sleeps of 0, 10, 20 and so
	 * on, in Session.sleep units, up to 100. The wait resets to 0 after a round that received
	 * data.
	 */
	public void runTcpClient() {
		int progress = 0 ;
		try {
			int backoff = 0 ; 
			while(terminated==false && phone != null && phone.shuttingDown==false && tcpClientState >= 0 ) { 
				try {

					progress = 21 ; 
					if(phone.debugLevel >= 5) {
						log(5, "EVENT,wpapi client reconnecting to " + phone.connectHost); 
					}
					
					// closeClients with cmode 1 widens to a full close when the client had carried
					// data or no other transport has, so listener sessions may close as well.
					closeClients(1, 13) ; 

					String target = phone.resolveName(phone.connectHost);

					String remaddr = phone.lookupHost(target, 8445) ; 
					int remport = phone.lookupPort(phone.connectHost, phone.connectPort) ; 

					tcpClient = new Socket(); 			
					tcpClient.connect(new InetSocketAddress(remaddr, remport)); 

					if(tcpClient != null && tcpClient.isConnected()) { 
						if(handleTcpClient(null, 1, tcpClient)) {
							backoff = 0 ; 							
						}
						else {
							if(terminated == false) {
								Session.sleep(backoff*10) ; 
							}
							if((++ backoff) > 10) {
								backoff = 10 ; 
							}
						}
					}
					else {
						if(phone.debugLevel >= 5) {
							log(5, "EVENT,wpapi client not connected to " + phone.connectHost); 
						}
						if(terminated == false) {
							Session.sleep(backoff*10) ; 
						}
						if((++ backoff) > 10) {
							backoff = 10 ; 
						}
						closeClients(1, 14) ; 
					}

				}
				catch(Throwable xx) {
					if(terminated==true || phone == null || phone.shuttingDown==true || tcpClientState < 0) {
						continue ; 
					}

					if(phone.debugLevel >= 3) {
						if(phone.errorRepeats < 3) {
							phone.logError(4, "(wpapi) RunTCPClient (" + Session.toStr(progress) + ")", xx) ; 
						}
						else {
							phone.logEvent(5, "EVENT,ctch on (wpapi) RunTCPClient (" + Session.toStr(progress) + ")") ; 
						}
					}
					
					closeClients(1, 15) ; 
					if(terminated == false) {
						Session.sleep(backoff*10) ; 
					}
					if((++ backoff) > 10) {
						backoff = 10 ; 
					}
				}	
			}	
		}
		catch(Throwable x) {
			phone.logError(4, "(wpapi) RunTCPClientExtern (" + Session.toStr(progress) + ")", x) ; 
		}

		closeListeners(1, 4) ; 
	}


	/**
	 * Receive buffer for runUdp; datagrams are read into its first 19800 bytes.
	 */
	byte[] udpBuffer = new byte[21024] ; 
	/**
	 * Receive loop for UDP input. Each datagram marks UDP as active (state 2), may switch the
	 * reply target to its sender, and is handed to processReceived with no client and cmode 3. If
	 * no datagram has arrived 30000 ms after the loop began and UDP is not blocked, a restart is
	 * requested once. Errors close UDP sessions and the loop retries after a short sleep; on exit
	 * closeListeners(3, 5) runs.
	 */
	public void runUdp() { 
		int progress = 0 ;
		try {
			long retryafter = Session.nowMillis() ; 
			DatagramPacket packet = null ; 
			int backoff = 0 ; 
			while(terminated==false && phone != null && phone.shuttingDown==false && udpState >= 0 ) { 
				try {	

					progress = 2 ; 

					if(udpState < 2 && retryafter != 0 && Session.udpBlocked == false && Session.udpBlocked2 == false) {
						if(Session.nowMillis()-retryafter > 30*1000) {
							progress = 201 ; 
							retryafter = 0 ; 
							phone.requestRestart("wpapi_udp") ;
						}
					}

					if(packet==null) {
						progress = 202 ; 
						// The packet is reused, so its length is reset before each receive, since
						// receive shrinks it to the size of the last datagram.
						packet = new DatagramPacket(udpBuffer, 19800);
					}
					else {
						progress = 203 ; 
						packet.setData(udpBuffer, 0, 19800) ; 
						packet.setLength(19800) ;
					}

					progress = 3 ;
					udpSocket.receive(packet); 

					progress = 4 ; 

					if(terminated == true) {
						break ; 
					}

					if(packet==null) {

						progress = 5 ; 
						Session.sleep(backoff) ;
						if((++ backoff) > 10) {
							backoff = 10 ; 
						}
						continue ;
					}

					if(packet.getLength() > 40002) {

						progress = 6 ; 
						Session.sleep(backoff) ;
						if((++ backoff) > 10) {
							backoff = 10 ; 
						}
						continue ;
					}

					// Empty datagrams are skipped with a back-off sleep that grows to 10.
					if(packet.getLength() < 1) {
						
						progress = 7 ; 
						Session.sleep(backoff) ;
						if((++ backoff) > 10) {
							backoff = 10 ; 
						}
						continue ;
					}

					progress = 8 ; 
					String ip = phone.hostOf(packet.getAddress()) ; 					
					int p = packet.getPort() ; 									
					udpState = 2 ; 		
					// A sender with a port above 2, a non-empty valid address and a different
					// address or port becomes the new reply target, and cached notifications are
					// replayed to it.
					if(p > 2 && ip.length()>0 && (p != remotePort || !ip.equals(remoteAddress) ) && phone.isValidAddress(ip)) {
						progress = 9 ; 
						remoteAddress = ip ; 
						remotePort = p ; 
						phone.connectPort = remotePort ; 

						log(5, "EVENT, wpapiconnectport set to f " + Session.toStr(phone.connectPort)) ;  

						log(5, "EVENT,wpapi remote address set to " + phone.endpointString(remoteAddress, remotePort)) ; 

						remoteSeen = true ; 

						resendCachedNotifications(null, 3, 2) ;
					}

					processReceived(null, 3, Session.bytesToString(packet.getData(), 0, packet.getLength())) ; 
					backoff = 0 ; 
				}
				catch(Throwable xx) {
					if(terminated==true || phone == null || phone.shuttingDown==true || udpState < 0) {
						continue ; 
					}
					if(phone.debugLevel >= 3) {
						if(phone.errorRepeats < 3) {
							phone.logError(4, "(wpapi) RunUDP (" + Session.toStr(progress) + ")", xx) ; 
						}
						else {
							phone.logEvent(5, "EVENT,ctch on (wpapi) RunUDP (" + Session.toStr(progress) + ")") ; 
						}
					}
					closeClients(3, 16) ; 
					Session.sleep(1) ;	
				}
			}	
		}
		catch(Throwable x) {
			phone.logError(4, "(wpapi) RunUDPExtern (" + Session.toStr(progress) + ")", x) ; 
		}

		closeListeners(3, 5) ; 
	}

	/**
	 * Worker tasks started by startThreads, one per open transport; stop and closeListeners cancel
	 * them and drop the references.
	 */
	AsyncTask udpThread = null ; 
	AsyncTask tcpServerThread = null ; 
	AsyncTask tlsServerThread = null ; 
	AsyncTask tcpClientThread = null ; 

	/**
	 * Launches the worker tasks. It calls start first if no transport is open yet, loads the
	 * persisted connection markers, then starts one AsyncTask per open transport with a matching
	 * task type. Does nothing once stopped. Zeroing startTime at the end closes the startup window
	 * used in sendToClients' log.
	 */
	public void startThreads() {
		try {

			if(terminated) {
				return ; 
			}

			startTime = Session.nowMillis() ; 

			if(tcpServerState < 1 && tlsServerState < 1 && tcpClientState < 1 && udpState < 1) {
				start() ; 
			}

			tlsWsApiFlag = phone.getIntSetting("tlscert_wsapitlsconnect", tlsWsApiFlag) ; 
			tlsNonWsApiFlag = phone.getIntSetting("tlscert_wsapinontlsconnect", tlsNonWsApiFlag) ; 

			if(udpState > 0) {
				udpThread = new AsyncTask(phone) ; 
				udpThread.taskType = AsyncTask.TASK_WPAPI_TCPUDP ; 
				udpThread.start() ; 
			}

			if(tcpServerState > 0) {
				tcpServerThread = new AsyncTask(phone) ; 
				tcpServerThread.taskType = AsyncTask.TASK_WPAPI_TCPSERVER ;
				tcpServerThread.start() ;
			}

			if(tlsServerState > 0) {
				tlsServerThread = new AsyncTask(phone) ; 
				tlsServerThread.taskType = AsyncTask.TASK_WPAPI_TLSSERVER ;
				tlsServerThread.start() ;
			}

			if(tcpClientState > 0) {
				tcpClientThread = new AsyncTask(phone) ; 
				tcpClientThread.taskType = AsyncTask.TASK_WPAPI_TCPCLIENT ;
				tcpClientThread.start() ;
			}

			startTime = 0 ; 	
			started = true ; 			
		}	
		catch(Throwable t) {
			phone.logError(4, "(wpapi) runExExtern", t) ; 			
		}	
	}

	/**
	 * Decides whether unsolicited data may go to a client. UDP (cmode 3) is allowed while running.
	 * A client session needs websocketState 0 or more, and a WebSocket client needs its handshake
	 * done. An open WebSocket client qualifies once the shared state is 2; otherwise HTTP clients
	 * are refused, and others qualify once they have sent or received something. Without a client,
	 * isSendAllowedDefault decides.
	 */
	boolean isSendAllowed(ClientSession client, int cmode) {

		if(terminated==true) {
			return false ;
		}

		if(cmode == 3) {
			return true ; 
		}
		else if(client != null) {
			if(websocketState < 0) {
				return false ; 
			}
			if(client.webSocket != null && client.webSocket.state != 2) {
				return false ; 
			}
			if(client.webSocket != null && websocketState > 1) {
				return true ; 
			}
			if(client.httpKind > 0) {
				return false ;
			}

			if(client.receivedCount < 1 && client.sentCount < 1) {
				return false ;
			}
			return true ; 
		}
		return isSendAllowedDefault() ; 
	}

	/**
	 * Default for sends without a target client: allowed while UDP is open or a WebSocket is
	 * established, refused in HTTP mode, and allowed otherwise.
	 */
	boolean isSendAllowedDefault() {

		if(terminated==true) {
			return false ;
		}

		if(udpState > 0) { 
			return true ;
		}
		else if(websocketState > 1) { 
			return true ;
		}

		if(httpMode > 0) {
			return false ;
		}
		return true ; 
	}

	/**
	 * Appends received text to the client's buffer, using the fallback session when client is
	 * null, and runs up to 99 commands from it. Input under 10 chars waits for more unless
	 * serverState is 3. processCommandRequest returns true only when it split off one framed
	 * command and left more behind, so the loop continues through batched commands. Example: two
	 * BOFCOMMAND blocks arriving together are handled in two passes.
	 */
	void processReceived(ClientSession client, int cmode, String received) {
		int progress = 0; 
		try {

			progress = 1 ; 
			if(received.length() <1) {
				return ; 
			}

			if(client == null) {
				progress = 2 ; 
				if(fallbackClient == null) {
					fallbackClient = new ClientSession(-1, null, null, null, null) ;
					
				}
				client = fallbackClient ; 
			}

			progress = 3 ; 
			client.buffer = client.buffer + received ;

			// Logged at debug level 6, or at level 5 only when the buffer holds no polling or
			// keep-alive request.
			if(phone.debugLevel >= 5 && (phone.debugLevel >= 6 || (client.buffer.indexOf("API_Poll") < 0 && client.buffer.indexOf("API_GetNotifications") < 0 && client.buffer.indexOf("API_HTTPKeepAlive") < 0))) {
				progress = 4 ; 
				log(6, "EVENT,wpapi receivedin (" + Session.toStr(client.buffer.length()) + ") " + client.buffer) ;
			}

			if(serverState == 3 || client.buffer.length() >= 10) {

			}
			else {
				if(phone.debugLevel >= 5) {
					log(5, "EVENT,wpapi wait for more " + Session.toStr(client.buffer.length()) + ": " + client.buffer) ; 
				}
				return ; 
			}

			if(remoteSeen == false) {
				remoteSeen = true ; 
			}
	
			// one command at a time, counted as received only when it is taken: the command being parsed
			// (params, functionName, param1...) is kept in fields that all clients' threads share
			synchronized(this) {
				if(client != null) {
					receivedCount ++ ; 
					client.receivedCount ++ ; 			
				}

				if(phone.startupState == 1) {
					phone.startupState = 2 ; 
				}
	
				progress = 5 ; 
				// A negative clearLogFlag makes each processed batch clear the log buffer and the
				// error-repeat count while logging is enabled.
				if(phone.clearLogFlag < 0) {
					if(Session.logEnabled) {
						phone.errorRepeats = 0 ; 

						progress = 6 ; 
						synchronized(phone.logBuffer) {
							progress = 7 ; 
							phone.logBuffer.setLength(0);
						}
					}
				} 

				progress = 8 ; 

				for(int c1=0; c1<99; c1++) {
					if(processCommandRequest(client, cmode)==false) {
	    					break ; 
					}
					if(client.buffer.length() < 1) {
	   					break; 
					}
				}
			}
		}
		catch(Throwable t) {
			phone.logError(4, "(wpapi) ProcessReceived (" + Session.toStr(progress) + ")", t) ; 
		}
		
	}


	/**
	 * Looks for key in the raw command text through a fixed list of patterns and takes the first
	 * that yields text. The patterns are an XML element, key>value<, a JSON string, query-string
	 * forms ending in & or a space, an HTML input value, and key=value or key:value ending at &,
	 * CR or a space. The value is then cut before " HTTP/", has the CRLF token turned into a line
	 * break, is trimmed, unquoted and stripped of a final semicolon, and passed through sanitize.
	 */
	String getParamEx(String feed, String key) {
		String ret= "" ; 

		try {
			key = key.trim().toLowerCase(Session.locale) ; 

			// The feed is passed through removeToken at BOFLINE. This is done again when it then
			// starts with function= and still holds BOFLINE, unless key is function.
			String token = "BOFLINE" ; 
			if(feed.contains(token)) {

				feed = phone.removeToken(feed,token,true) ; 

				if(key.equalsIgnoreCase("function")==false && feed.indexOf("function=") == 0 && feed.contains(token)) {
					feed = phone.removeToken(feed,token,true) ; 
				}
			}

			if(key.length() < 1) {
				return ret ; 
			}

			if(ret.length() < 1) {
				ret = phone.between(feed, "<" + key + ">", "</" + key +">", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, key + ">", "<", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, "\"" + key + "\":\"", "\"", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, "&" + key + "=", "&", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, "/" + key + "=", "&", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, "?" + key + "=", "&", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, "&" + key + "=", " ", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, "name=\"" + key + "\" value=\"", "\"", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, key + "=", "&", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, key + "=", "\r", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, key + ":", "\r", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, "?" + key + "=", " ", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, "/" + key + "=", " ", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, key + "=", " ", false) ; 
			}
			if(ret.length() < 1) {
				ret = phone.between(feed, key + ":", " ", false) ; 
			}

			if(ret.indexOf(" HTTP/") >= 0) { 
				ret = ret.substring(0, ret.indexOf(" HTTP/")) ; 
			}

			if(ret.indexOf("CRLF") >= 0) {
				ret = phone.replaceToken(ret, "CRLF", "\r\n", true) ; 
			}

			ret = ret.trim() ; 

			// Quotes are removed before the semicolon. "abc"; keeps its quotes and becomes "abc",
			// while 'abc' becomes abc.
			if(ret.length() > 1) {
				if(ret.charAt(0) == '"' && ret.charAt(ret.length()-1) == '"') {
					ret = ret.substring(1, ret.length()-1) ; 
					ret = ret.trim() ; 
				}
			}

			if(ret.length() > 1) {
				if(ret.charAt(0) == '\'' && ret.charAt(ret.length()-1) == '\'') {
					ret = ret.substring(1, ret.length()-1) ; 
					ret = ret.trim() ; 
				}
			}

			if(ret.length() > 0 && ret.charAt(ret.length()-1) == ';') {
				ret = ret.substring(0, ret.length()-1) ; 
				ret = ret.trim() ; 
			}

			ret = phone.sanitize(ret) ; 

			// The first non-empty values found for positions 1 and 2 are also kept in param1 and
			// param2.
			if(ret.length() > 0 && key.equalsIgnoreCase("function") == false) {
				if(paramIndex == 1 && param1.length()<1) {
					param1 = ret ; 		
				}
				if(paramIndex == 2 && param2.length()<1) {
					param2 = ret ; 			
				}
				return ret ;
			}
			else if(ret.length() >= 1 ) {
				// For the function name, a found value that differs from the cached one is only
				// logged.
				if(ret.length() > 0 && key.equalsIgnoreCase("function") && phone.debugLevel >=5 && functionName.length() > 0 && (ret.equalsIgnoreCase(functionName)==false)) {
					log(5, "EVENT,cached function does not match: " + ret + " / " + functionName ) ; 
				}
				return ret ;
			}
			else if(key.equalsIgnoreCase("function")) {
				return functionName ; 
			}
			else if(paramIndex == 1 && param1.length() > 0) {
				return param1 ;
			}
			else if(paramIndex == 2 && param2.length() > 0) {
				return param2 ;
			}
		}
		catch(Throwable t) {
			phone.logError(4, "(wpapi) GetParamEx", t) ; 		
		}

		return ret ; 
	}

        /**
         * Returns one argument of the current command, or def. Each call for a key other than
         * function advances paramIndex, so an argument can also be found by position as paramN.
         * Callers must therefore ask for arguments in positional order, and Java evaluates call
         * arguments left to right. Example: a framed API_Hangup with the bare items 2 and busy
         * stores param1 2 and param2 busy, found for line and reasontext. Lookup runs by name,
         * then by position, then text search.
         */
        String getParam(String feed, String key, String def) {
                String ret= "" ; 

		if(key == null) {
			key = "" ; 			
		}
		key = key.trim().toLowerCase(Session.locale) ; 		

		if(key.equalsIgnoreCase("function")) {
			paramIndex = 0 ; 
		}
		else {
			paramIndex ++ ; 
		} 

		if(key.length()<=0 || params==null || params.isEmpty()) {
 		}
		else {
			ret = (String)params.get(key) ; 
		}

		if((ret == null || ret.length() < 1) && (params != null) && !params.isEmpty()) {
			ret = (String)params.get("param" + Session.toStr(paramIndex)) ; 
		}

		if((ret == null || ret.length() < 1) && (key.length() > 0)) { 
			ret = getParamEx(feed, key) ; 
		}

		// A function name can also come from an extcmd_ name in the text, as in extcmd_poll=.
		if((ret == null || ret.length() < 1) && key.length() > 0 && key.equals("function") && feed.contains("extcmd_")) {

			ret = phone.between(feed, "extcmd_", "=", false).trim() ; 
			if(ret.length() > 0) {
				ret = "extcmd_" + ret ; 
			}
		}

		if(ret == null || ret.length() < 1) {
			ret = getParamEx(feed, "param" + Session.toStr(paramIndex)) ;			
		}					 

		if(ret == null || ret.length() < 1) {
			if(paramIndex == 1 && param1.length() > 0) {
				return param1 ; 
			}
			if(paramIndex == 2 && param2.length() > 0) {
				return param2 ; 
			}
		}

		if(ret == null) {
			return def ;
		}

		if(ret.length() < 1) {
			return def ;
		}

		ret = ret.trim() ; 

		if(ret.length() > 1) {
			if(ret.charAt(0) == '"' && ret.charAt(ret.length()-1) == '"') {
				ret = ret.substring(1, ret.length()-1) ; 
				ret = ret.trim() ; 
			}
		}

		if(ret.length() > 1) {
			if(ret.charAt(0) == '\'' && ret.charAt(ret.length()-1) == '\'') {
				ret = ret.substring(1, ret.length()-1) ; 
				ret = ret.trim() ; 
			}
		}

		if(ret == null || ret.length() < 1) {
			return def ;
		}

		// The value then goes through resolveValue with def. The literal undefined becomes an
		// empty string, not def.
		ret = phone.resolveValue(ret, def) ; 

		if(ret.equalsIgnoreCase("undefined")) {
			ret = "" ; 
		}

        	return(ret) ;
	}

	/**
	 * Parses an integer argument, returning def when it is missing. For line only, values below -3
	 * or above maxLines + 1 are replaced by def. Example with maxLines 4: line=9 gives def, while
	 * volume=9 stays 9.
	 */
	int getIntParam(String feed, String key, int def) {
		String tmp = getParam(feed, key, "") ; 
		if(tmp.length() < 1) {
			return def ; 
		}
		int tmpI = Session.toInt(tmp, def) ; 
		if(tmpI < -3 || tmpI>phone.maxLines+1) {
			if(tmpI == def) {

			}
			else if(key.equalsIgnoreCase("line")) {
				tmpI = def ;
			}
		}
		return(tmpI) ; 
	}

	boolean getBoolParam(String feed, String key, boolean def) {
		return(phone.parseBool(getParam(feed, key, ""), def));
	}

	/**
	 * Wraps a string result for framed clients as APIREQUEST, RPARAM1, RPARAM2 and APIRESULT
	 * fields, each parameter cut to 100 chars and at its first CR. Plain-mode clients get the
	 * result alone.
	 */
	String buildResultWithParams(String request, String ret) {
		if(apiMode == 0 && commandMode != 1) {
			return ret ; 
		}

		String parama1 = param1 ; 
		if(parama1.length() > 100) {
			parama1 = param1.substring(0, 100) ; 
		}
		if(parama1.indexOf('\r') >= 0) {
			parama1 = parama1.substring(0, parama1.indexOf('\r')) ; 
		}
		String parama2 = param2 ; 
		if(parama2.length() > 100) {
			parama2 = param2.substring(0, 100) ; 
		}
		if(parama2.indexOf('\r') >= 0) {
			parama2 = parama2.substring(0, parama2.indexOf('\r')) ; 
		}

		return "APIREQUEST:" + request + "RPARAM1:" + parama1 + "RPARAM2:" + parama2 + "APIRESULT:" + ret ; 
	}

	/**
	 * Boolean results: plain mode gets an OK or ERROR sentence, and framed mode gets the tagged
	 * form with true or false. Here param1 is cut to 120 chars only when longer than 140, so 141
	 * chars become 120 while 130 stay whole.
	 */
	String formatResult(String request, boolean suc) {

		if(apiMode == 0 && commandMode != 1) {
			if(suc) {
				return("OK: " + request + " succeed") ; 
			}
			return("ERROR: " + request + " failed") ; 
		}
		
		String parama1 = param1 ; 
		if(parama1.length() > 140) {
			parama1 = param1.substring(0, 120) ; 
		}
		if(parama1.indexOf('\r') >= 0) {
			parama1 = parama1.substring(0, parama1.indexOf('\r')) ; 			
		}
		String parama2 = param2 ; 
		if(parama2.length() > 100) {
			parama2 = param2.substring(0, 100) ; 
		}
		if(parama2.indexOf('\r') >= 0) {
			parama2 = parama2.substring(0, parama2.indexOf('\r')) ; 			
		}

		String reans = "false" ; 
		if(suc) {
			reans = "true" ; 
		}

		return "APIREQUEST:" + request + "RPARAM1:" + parama1 + "RPARAM2:" + parama2 + "APIRESULT:" + reans ; 
	}

	/**
	 * Integer results: the bare number in plain mode, and otherwise the tagged form, with the same
	 * cutting rules as formatResult.
	 */
	String formatResultCode(String request, int code) {

		if(apiMode == 0 && commandMode != 1) {
			return(Session.toStr(code) ) ; 
		}

		String parama1 = param1 ; 
		if(parama1.length() > 140) {
			parama1 = param1.substring(0, 120) ; 
		}
		if(parama1.indexOf('\r') >= 0) {
			parama1 = parama1.substring(0, parama1.indexOf('\r')) ; 			
		}
		String parama2 = param2 ; 
		if(parama2.length() > 100) {
			parama2 = param2.substring(0, 100) ; 
		}
		if(parama2.indexOf('\r') >= 0) {
			parama2 = parama2.substring(0, parama2.indexOf('\r')) ; 			
		}

		return "APIREQUEST:" + request + "RPARAM1:" + parama1 + "RPARAM2:" + parama2 + "APIRESULT:" + Session.toStr(code) ; 
	}

	/**
	 * Resets per-session state when a client starts a session: session counters and flags,
	 * stateFlag 2 back to 1, auto_register 2 back to 1, and a forced status refresh. Calls within
	 * 7000 ms of the last one are ignored. Cached notifications are replayed only after recent
	 * activity or while calls or registrations are pending.
	 */
	void onNewBrowserSession() {
		try {
			if(phone == null) {
				return ; 
			}
			if(phone.lastSessionTime != 0 && Session.nowMillis()-phone.lastSessionTime < 7*1000) {
				return ; 
			}
			if(phone.debugLevel >= 5) {
				log(5, "EVENT, new browser session detectedX") ; 
			}
			phone.sessionStart = Session.nowMillis() ; 	
			phone.lastSessionTime = Session.nowMillis() ; 

			boolean first = true ; 
			if(first) {
				phone.sessionReset = false ; 
				phone.sessionCount = 0 ; 

				if(phone.stateFlag == 2) {
					phone.stateFlag = 1 ; 
				}

				if(phone.quariVia != null) {
					if(phone.quariVia.auto_register == 2) {
						phone.quariVia.auto_register = 1 ; 
					}

					phone.quariVia.oldstatustext = "" ; 
					phone.quariVia.asyncrec_statuschanged = true ; 
				}
			}

			if(Session.nowMillis()-phone.lastActivity < 11*1000 || phone.hasCallsActive() || phone.hasPendingRegistration()) {
				resendCachedNotifications(null, 0, 4) ; 
			}

			if(phone.debugLevel >= 5 && phone.quariVia != null && first) {
				phone.quariVia.LogEnvironment() ; 
			}
		}
		catch(Throwable t) {
			phone.logError(4, "wpapi OnNewBrowserSession", t) ; 
		}
		return ; 
	}

	/**
	 * Runs the command held in feed and the shared fields, and returns the text to send back.
	 * functionName comes from getParam with the previous name as default, and paramIndex is reset
	 * so argument lookups count from 1. Names are compared without case. Boolean results go
	 * through formatResult, integers through formatResultCode, strings through
	 * buildResultWithParams, and a few commands return an empty string. errorFlag marks a missing
	 * QuariVia, a missing or unknown name, or an exception.
	 */
	String executeCommand(String feed, ClientSession client) {
		int progress = 0 ; 

		errorFlag = false ; 
		String ret = "ERROR: failed to exec" ;

		try {
			progress = 1 ; 
			QuariVia wp = phone.quariVia ; 
			if(wp == null) {
				errorFlag = true ; 
				if(phone.debugLevel >= 5) {
					log(5, "WARNING,wpapi wp not initialized on " + feed ) ; 
				}
				return "ERROR: not initialized" ;
			}

			progress = 2 ; 
			paramIndex = 0 ; 
			functionName = getParam(feed, "function", functionName) ; 
			String functionText = functionName ;
			if(functionText.length() < 1) {
				errorFlag = true ; 
				if(phone.debugLevel >= 5) {
					log(5, "WARNING,wpapi no function name in " + feed ) ; 
				}
				return "ERROR: no function name parameter" ;
			}

			progress = 3 ; 

			paramIndex = 0 ; 
		
			if(phone.debugLevel >= 5) {
				if(feed.length() <1) {
					log(5, "EVENT,wpapi process command (" + Session.toStr(feed.length()) + ") " + functionText) ; 	
				}
				else if(feed.length() < 150) {
					log(5, "EVENT,wpapi process command (" + Session.toStr(feed.length()) + ") " + functionText + " (" + feed.trim() + ")") ; 
				}
				else {
					log(5, "EVENT,wpapi process command (" + Session.toStr(feed.length()) + ") " + functionText) ; 				
				}
			}

			progress = 4 ; 
			phone.lastCommandTime = Session.nowMillis() ; 	
			phone.touchCommand() ; 
			commandCount++ ; 

			if(client != null) {
				client.requestCount ++ ; 
			}

			// After a connection, the first command decides the session. The first connection, or
			// a later one starting with API_Start, API_SetParameters or extcmd_version, clears
			// stale stop, wait and connect flags and becomes 10, which leads to
			// onNewBrowserSession after the reply. Otherwise 11 replays cached notifications after
			// recent activity or with calls or registrations pending, and 12 does nothing more.
			if(reconnectState == 1 || reconnectState == 2) {
				boolean newSession = false ; 
				if(reconnectState == 1) {
					newSession = true ; 				
				}
				else if(reconnectState == 2) {
					if(functionText.equalsIgnoreCase("API_Start") || functionText.equalsIgnoreCase("API_SetParameters") || functionText.equalsIgnoreCase("extcmd_version")) {
						newSession = true ; 	
					}
				}

				if(newSession) {					
					phone.sessionReset = false ; 
					if(phone.quariVia != null && phone.quariVia.auto_register == 2) {
						phone.quariVia.auto_register = 1 ; 
					}
					if(phone.stateFlag == 2) {
						phone.stateFlag = 1 ; 
					}
					phone.waitingFlag = false ; 
					phone.shuttingDown = false ; 
					phone.connectingFlag = false ; 
					Session.resetFlag = false ; 
				}

				if(newSession) {					
					reconnectState = 10 ;
				}
				else if(Session.nowMillis()-phone.lastActivity < 11*1000 || phone.hasCallsActive() || phone.hasPendingRegistration()) {
					reconnectState = 11 ;
				}
				else {
					reconnectState = 12 ;
				}

			}
			// Dispatch table: each branch reads its arguments in positional order and calls the
			// matching QuariVia method.
			if(functionText.equalsIgnoreCase("API_PollSync") || functionText.equalsIgnoreCase("API_GetNotificationsSync")) {			
				ret = wp.API_PollSync() ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_Poll") || functionText.equalsIgnoreCase("API_GetNotifications")) {			
				ret = wp.API_Poll() ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_TestEcho")) {			
				ret = wp.API_TestEcho(getParam(feed, "echo","")); 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_TestEx")) {			
				boolean rc = wp.API_TestEx() ; 
				return formatResult(functionText, rc);	
			}
			else if(functionText.equalsIgnoreCase("API_TestPrint")) {			
				ret = "" ; 
				wp.API_TestPrint() ; 
				return ret ; 			
			}
			else if(functionText.equalsIgnoreCase("API_TestEncoded")) {			
				ret = wp.API_TestEncoded() ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_Test")) {			
				boolean rc = wp.API_Test() ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetStatus")) {			
				ret = wp.API_GetStatus(getIntParam(feed, "line",-1), getIntParam(feed, "strict",0)); 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GetLineDetails")) {			
				ret = wp.API_GetLineDetails(getIntParam(feed, "line",-1)); 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_HTTPKeepAlive")) {			
				boolean rc = wp.API_HTTPKeepAlive() ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_HasLicenseLimit")) {			
				boolean rc = wp.API_HasLicenseLimit() ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_LcExpired")) {			
				ret = wp.API_LcExpired() ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_EnterLicKey")) {			
				boolean rc = wp.API_EnterLicKey(getParam(feed, "lickey","")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_CanShowLicKeyUserInput")) {			
				boolean rc = wp.API_CanShowLicKeyUserInput() ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetDIDChange")) {			
				boolean rc = wp.API_SetDIDChange(getParam(feed, "did1","") ,
										getParam(feed, "did2",""), 
										getParam(feed, "fromcode",""));	
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_IsNewBrowserConnection")) {			
				ret = "" ;
				wp.API_IsNewBrowserConnection() ; 
				return ret ; 			
			}
			else if(functionText.equalsIgnoreCase("API_RequestStatus")) {			
				ret = "" ;
				wp.API_RequestStatus() ; 
				return ret ; 		
			}
			else if(functionText.equalsIgnoreCase("API_SetParameters")) {			
				boolean rc = wp.API_SetParameters(getParam(feed, "parameters","")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetLineParameter")) {			
				boolean rc = wp.API_SetLineParameter(getIntParam(feed, "line",-1),
											getParam(feed, "param",""), 
											getParam(feed, "value",""), 
											getIntParam(feed, "permanent",0)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetLineParameter")) {			
				ret = wp.API_GetLineParameter(getIntParam(feed, "line",-1),
												getParam(feed, "param","")) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_SetParameter")) {			
				boolean rc = wp.API_SetParameter(getParam(feed, "param",""), 
											getParam(feed, "value","")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetParameter")) {			
				ret = wp.API_GetParameter(getParam(feed, "param","")) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_SetCredentialsMD5")) {			
				boolean rc = wp.API_SetCredentialsMD5(getParam(feed, "server",""),
													getParam(feed, "username",""),
													getParam(feed, "md5",""),
													getParam(feed, "realm",""));	

				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetCredentials")) {			
				boolean rc = wp.API_SetCredentials(getParam(feed, "server",""),
													getParam(feed, "username",""),
													getParam(feed, "password",""),
													getParam(feed, "authname",""), 
													getParam(feed, "displayname","")) ; 

				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_StartStack")) {			
				boolean rc = wp.API_StartStack() ; 				
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Start2")) {			
				int rc = wp.API_Start2() ; 
				return formatResultCode(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Start")) {			
				int rc = wp.API_Start() ; 
				return formatResultCode(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_ReStart")) {			
				boolean rc = wp.API_ReStart() ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_RegisterNoParam")) {			
				
				boolean rc = wp.API_RegisterNoParam() ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_RegisterEx")) {			
				boolean rc = wp.API_RegisterEx(getParam(feed, "accounts","")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Register")) {			
				boolean rc = wp.API_Register(getParam(feed, "server",""), 
												getParam(feed, "username",""), 
												getParam(feed, "password",""),
												getParam(feed, "authname",""),
												getParam(feed, "displayname","")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Unregister")) {			
				boolean rc = wp.API_Unregister(getIntParam(feed, "waitfor", 0)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_CheckVoicemail")) {			
				boolean rc = wp.API_CheckVoicemail(getIntParam(feed, "line",-1)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetLineEx")) {			
				boolean rc = wp.API_SetLineEx(getParam(feed, "line","")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetLine")) {			
				boolean rc = wp.API_SetLine(getIntParam(feed, "line",-1)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetLine")) {			
				int rc = wp.API_GetLine() ; 
				return formatResultCode(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetLineStatus")) {			
				int rc = wp.API_GetLineStatus(getIntParam(feed, "line",-1)) ; 
				return formatResultCode(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetLineStatusText")) {			
				ret = wp.API_GetLineStatusText(getIntParam(feed, "line",-1)) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_LineToCallID")) {			
				ret = wp.LineToCallID(getIntParam(feed, "line",-1)) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_CallIDToLine")) {			
				int rc = wp.CallIDToLine(getParam(feed, "callid","")) ; 
				return formatResultCode(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_CallEx")) {			
				boolean rc = wp.API_CallEx( getIntParam(feed, "line",-1), 
											getParam(feed, "peer",""), getIntParam(feed, "calltype",-1)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Call")) {			
				boolean rc = wp.API_Call( getIntParam(feed, "line",-1), 
											getParam(feed, "peer",""), getIntParam(feed, "calltype",-1)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Hangup")) {			
				boolean rc = wp.API_Hangup(	getIntParam(feed, "line",-1), 
											getParam(feed, "reasontext", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Accept")) {			
				boolean rc = wp.API_Accept( getIntParam(feed, "line",-1), 
											getIntParam(feed, "calltype",-1)) ; 
				
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_RejectEx")) {			
				boolean rc = wp.API_RejectEx(getIntParam(feed, "line",-1), 
										getParam(feed, "reasontext", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SoftphoneVideoCall")) {			
				boolean rc = wp.API_SoftphoneVideoCall(getParam(feed, "peer", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SoftphoneScreenshare")) {			
				boolean rc = wp.API_SoftphoneScreenshare(getParam(feed, "peer", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Reject")) {			
				boolean rc = wp.API_Reject(getIntParam(feed, "line",-1)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Ignore")) {			
				boolean rc = wp.API_Ignore(getIntParam(feed, "line",-1)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Forward")) {			
				boolean rc = wp.API_Forward(getIntParam(feed, "line",-1), getParam(feed, "peer", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_TransferDialog")) {			
				boolean rc = wp.API_TransferDialog() ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Transfer")) {			
				boolean rc = wp.API_Transfer(getIntParam(feed, "line",-1), getParam(feed, "peer", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_ScreenShareAccept")) {			
				boolean rc = wp.API_ScreenShareAccept(getParam(feed, "peer", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_ScreenShareReject")) {			
				boolean rc = wp.API_ScreenShareReject(getParam(feed, "peer", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_ScreenShare")) {			
				boolean rc = wp.API_ScreenShare(getParam(feed, "peer", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_VideoAccept")) {			
				boolean rc = wp.API_VideoAccept(getIntParam(feed, "accept", 2), 
													getIntParam(feed, "direction",2), 
													getBoolParam(feed, "remember", false)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_AddVideo")) {			
				boolean rc = wp.API_AddVideo(getIntParam(feed, "line", -1), 
												getIntParam(feed, "calltype", 1), 
												getIntParam(feed, "direction", 2)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_StopVideo")) {			
				boolean rc = wp.API_StopVideo(getIntParam(feed, "line", -1), 
												getIntParam(feed, "direction", 2)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Stop")) {			
				// API_Stop, API_Exit and API_ExitEx only unregister when unregisterOnExit is set;
				// otherwise they mark QuariVia.stopfromapi before calling the stop or exit method.
				ret = "" ;
				if(Session.unregisterOnExit) {
					wp.API_Unregister(0) ; 
				}
				else {
					if(QuariVia.stopfromapi<1) {
						QuariVia.stopfromapi = 1 ; 
					}
					wp.API_Stop(getIntParam(feed, "fast", -1)) ; 
				}	
				return ret ; 
			}
			else if(functionText.equalsIgnoreCase("API_MuteEx")) {			
				boolean rc = wp.API_MuteEx(getIntParam(feed, "line", -1), 
												getBoolParam(feed, "mute", true), 
												getIntParam(feed, "direction", 4)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Mute")) {			
				boolean rc = wp.API_Mute(	getIntParam(feed, "line", -1), 
												getBoolParam(feed, "mute", true), 
												getIntParam(feed, "direction", -1)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_IsMuted")) {			
				int rc = wp.API_IsMuted(getIntParam(feed, "line", -1)) ; 
				return formatResultCode(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_IsOnHold")) {			
				int rc = wp.API_IsOnHold(getIntParam(feed, "line", -1)) ; 
				return formatResultCode(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_HoldChange")) {			
				boolean rc = wp.API_HoldChange(getIntParam(feed, "line", -1)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Hold")) {			
				boolean rc = wp.API_Hold(	getIntParam(feed, "line", -1), 
												getBoolParam(feed, "hold", true)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_ConfEx")) {			
				boolean rc = wp.API_ConfEx(getIntParam(feed, "line", -1), 
												getParam(feed, "peer", ""), getBoolParam(feed, "add", true),
												getIntParam(feed, "confline", -1)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Conf")) {			
				boolean rc = wp.API_Conf(getParam(feed, "peer", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Chat")) {			
				boolean rc = wp.API_Chat(getParam(feed, "peer", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Dtmf")) {			
				boolean rc = wp.API_Dtmf(getIntParam(feed, "line", -1), getParam(feed, "dtmf", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Info")) {			
				boolean rc = wp.API_Info(getIntParam(feed, "line", -1), getParam(feed, "msg", "")); 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SendUSSD")) {			
				
				boolean rc = wp.API_SendUSSD( getIntParam(feed, "line", -1), 
												getParam(feed, "method", ""), 
												getParam(feed, "ussd", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SendChat")) {			
				boolean rc = wp.API_SendChat(getIntParam(feed, "line",-1), 
												getParam(feed, "peer", ""), 
												getParam(feed, "group", ""), 
												getParam(feed, "message", ""), 
												getIntParam(feed, "msgid",0));
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SendSMS")) {			
						
				boolean rc = wp.API_SendSMS(getIntParam(feed, "line",-1), 
												getParam(feed, "peer", ""), 
												getParam(feed, "message", ""),
												getIntParam(feed, "msgid",0));
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SendChatIsComposing")) {			
						
				boolean rc = wp.API_SendChatIsComposing(getIntParam(feed, "line",-1), 
												getParam(feed, "peer", "")); 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_VoiceRecord")) {	
				boolean rc = wp.API_VoiceRecord(getIntParam(feed, "startstop",3), 
													getIntParam(feed, "now",0), 
													getParam(feed, "filename", ""), 
													getIntParam(feed, "line",-2)) ; 		
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_PlaySound")) {			
						
				boolean rc = wp.API_PlaySound(	getIntParam(feed, "start",1), 
												getParam(feed, "file", ""),
												getIntParam(feed, "looping",0),
												getBoolParam(feed, "async",true),
												getBoolParam(feed, "islocal",true),
												getBoolParam(feed, "toremotepeer",false),
												getIntParam(feed, "line",-1),
												getParam(feed, "audiodevice", ""),
												getBoolParam(feed, "isring", false)
												);
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_AudioDevice")) {			
				boolean rc = wp.API_AudioDevice() ; 		
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetAudioDeviceList")) {			
						
				ret = wp.API_GetAudioDeviceList(getIntParam(feed, "dev", -1)) ; 		
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GetAudioDevice")) {			
				ret = wp.API_GetAudioDevice(getIntParam(feed, "dev", -1)) ; 	
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_SetAudioDevice")) {			
						
				boolean rc = wp.API_SetAudioDevice(getIntParam(feed, "dev", -1), 
											getParam(feed, "devicename", ""),
											getIntParam(feed, "immediate", 0)) ; 	
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetVolume")) {			
				boolean rc = wp.API_SetVolume(getIntParam(feed, "dev", 1), 
											getIntParam(feed, "volume", 50),
											getIntParam(feed, "line", -2)) ; 	
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetVolume")) {			
				int rc = wp.API_GetVolume(getIntParam(feed, "dev", -1), 
											getIntParam(feed, "line", -2)) ; 	
				return formatResultCode(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetVersion")) {			
				ret = wp.API_GetVersion() ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GetDeviceID")) {			
				ret = wp.API_GetDeviceID() ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_NoUnregister")) {			
				boolean rc = wp.API_NoUnregister() ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetExeVersion")) {			
				boolean rc = wp.API_GetExeVersion() ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetBuildNumber")) {			
				int rc = wp.API_GetBuildNumber() ; 
				return formatResultCode(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_TestService")) {			
				ret = wp.API_TestService() ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GuiStarted")) {			
				ret = wp.API_GuiStarted() ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_NumExists")) {			
				boolean rc = wp.API_NumExists() ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetSSID")) {			
				boolean rc = wp.API_SetSSID(getParam(feed, "ssidval", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetPresenceStatus")) {			
				boolean rc = wp.API_SetPresenceStatus(getParam(feed, "status", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetPresenceStatus")) {			
				ret = wp.API_GetPresenceStatus() ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_NewUser")) {			
				boolean rc = wp.API_NewUser(getParam(feed, "user", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_CheckPresence")) {			
				boolean rc = wp.API_CheckPresence(getParam(feed, "userlist", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_CheckBLF")) {			
				boolean rc = wp.API_CheckBLF(getParam(feed, "userlist", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_DisableBLF")) {			
				boolean rc = wp.API_DisableBLF(getParam(feed, "userlist", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_Unsubscribe")) {			
				boolean rc = wp.API_Unsubscribe() ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetContactName")) {			
				boolean rc = wp.API_SetContactName(getParam(feed, "name", ""), 
													getParam(feed, "param", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetContactSIP")) {			
				boolean rc = wp.API_SetContactSIP(getParam(feed, "name", ""), 
													getParam(feed, "param", "")) ; 	
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetContactPhone")) {			
				boolean rc = wp.API_SetContactPhone(getParam(feed, "name", ""), 
													getParam(feed, "param", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetContactSpeedDial")) {			
				boolean rc = wp.API_SetContactSpeedDial(getParam(feed, "name", ""), 
														getParam(feed, "param", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetContactName")) {			
				
				ret = wp.API_GetContactName(getParam(feed, "name", "")) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GetContactSIP")) {			
				ret = wp.API_GetContactSIP(getParam(feed, "name", "")) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GetContactPhone")) {			
				ret = wp.API_GetContactPhone(getParam(feed, "name", "")) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GetContactSpeedDial")) {			
				ret = wp.API_GetContactSpeedDial(getParam(feed, "name", "")) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GetContactPresenceStr")) {			
				ret = wp.API_GetContactPresenceStr(getParam(feed, "name", "")) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GetContactPresence")) {			
				ret = wp.API_GetContactPresence(getParam(feed, "name", "")) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_SetContacts")) {			
				boolean rc = wp.API_SetContacts(getParam(feed, "contacts", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetContacts")) {			
				ret = wp.API_GetContacts() ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_DelContact")) {			
				boolean rc = wp.API_DelContact(getParam(feed, "name", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_AddContact")) {			
				boolean rc = wp.API_AddContact(getParam(feed, "params", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetContact")) {			
				boolean rc = wp.API_SetContact(	getParam(feed, "name", ""), 
												getParam(feed, "params", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetContact")) {			
				
				ret = wp.API_GetContact(getParam(feed, "name", "")) ; 						
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GetContact")) {			
				ret = wp.API_GetContact(getParam(feed, "name", "")) ; 	
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_ServerInit")) {			
				boolean rc = wp.API_ServerInit(getParam(feed, "address", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_CapabilityRequest")) {			
				boolean rc = wp.API_CapabilityRequest(getParam(feed, "server", ""), 
														getParam(feed, "username", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetUUI")) {			
				boolean rc = wp.API_SetUUI( getIntParam(feed, "line", -1), 
												getParam(feed, "value", ""),
												getIntParam(feed, "fortarget", 2)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetSIPHeader")) {			
				boolean rc = wp.API_SetSIPHeader(getIntParam(feed, "line", -1), 
												getParam(feed, "hdr", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SetSDPField")) {			
				boolean rc = wp.API_SetSDPField(getIntParam(feed, "line", -1), 
								getParam(feed, "field", ""), getIntParam(feed, "type",0)) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetSIPHeaderInternal")) {			
				
				ret = wp.API_GetSIPHeaderInternal(getIntParam(feed, "line", -1), 
													getParam(feed, "hdr", "")) ; 
				return buildResultWithParams(functionText, ret); 	
			}
			else if(functionText.equalsIgnoreCase("API_GetSIPHeader")) {			
				ret = wp.API_GetSIPHeader(getIntParam(feed, "line", -1), 
													getParam(feed, "hdr", "")) ; 
				return buildResultWithParams(functionText, ret); 	
			}
			else if(functionText.equalsIgnoreCase("API_GetSDPField")) {			
				ret = wp.API_GetSDPField(getIntParam(feed, "line", -1), 
													getParam(feed, "field", "")) ; 
				return buildResultWithParams(functionText, ret); 		
			}
			else if(functionText.equalsIgnoreCase("API_GetSIPMessage")) {			
				ret = wp.API_GetSIPMessage(getIntParam(feed, "line", -1), 
												getIntParam(feed, "dir",0), 
												getIntParam(feed, "type", 0)) ; 
				return buildResultWithParams(functionText, ret); 			
			}
			else if(functionText.equalsIgnoreCase("API_SendSIPMessage")) {			
				boolean rc = wp.API_SendSIPMessage(getIntParam(feed, "line", -1), 
												getParam(feed, "msg", ""), 
												getParam(feed, "body", ""), 
												getParam(feed, "account", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_SendSIP")) {			
				boolean rc = wp.API_SendSIP(getParam(feed, "msg", "")) ; 
				return formatResult(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_RTPHeaderExtension")) {			
				boolean rc = wp.API_RTPHeaderExtension(	getIntParam(feed, "line", -1), 
														getIntParam(feed, "profile", 0), 
														getParam(feed, "extension", "")) ; 
				return formatResult(functionText, rc); 	
			}
			else if(functionText.equalsIgnoreCase("API_GetRegFailReason")) {			
				
				ret = wp.API_GetRegFailReason(getBoolParam(feed, "extended", false)) ; 
				return buildResultWithParams(functionText, ret); 			
			}
			else if(functionText.equalsIgnoreCase("API_GetDiscReasonText")) {			
				ret = wp.API_GetDiscReasonText(getParam(feed, "line", "")) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_HTTPGet")) {			
				ret = wp.API_HTTPGet(getParam(feed, "url", "")) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_HTTPPost")) {			
				boolean rc = wp.API_HTTPPost(getParam(feed, "url", ""), getParam(feed, "data", "")) ; 
				return formatResult(functionText, rc); 	
			}
			else if(functionText.equalsIgnoreCase("API_HTTPReqAsyncFavafone")) {			
				boolean rc = wp.API_HTTPReqAsyncFavafone(getParam(feed, "url", ""), getParam(feed, "data", "")) ; 
				return formatResult(functionText, rc); 	
			}
			else if(functionText.equalsIgnoreCase("API_HTTPReqAsync")) {			
				boolean rc = wp.API_HTTPReqAsync(getParam(feed, "url", ""), getParam(feed, "data", "")) ; 
				return formatResult(functionText, rc); 	
			}
			else if(functionText.equalsIgnoreCase("API_HTTPReq")) {			
				ret = wp.API_HTTPReq(getParam(feed, "url", ""), getParam(feed, "data", "")) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GetLastRecSIPMessage")) {			
				ret = wp.API_GetLastRecSIPMessage(getParam(feed, "line","")) ; 
				return buildResultWithParams(functionText, ret); 	
			}
			else if(functionText.equalsIgnoreCase("API_GetCallerID")) {			
				ret = wp.API_GetCallerID(getIntParam(feed, "line",-1)) ; 
				return buildResultWithParams(functionText, ret); 
			}
			else if(functionText.equalsIgnoreCase("API_GetIncomingDisplay")) {			
				ret = wp.API_GetIncomingDisplay(getIntParam(feed, "line",-1)) ; 
				return buildResultWithParams(functionText, ret); 	
			}
			else if(functionText.equalsIgnoreCase("API_Exit")) {			
				ret = "" ;
				if(Session.unregisterOnExit) {
					wp.API_Unregister(0) ; 
				}
				else {
					if(QuariVia.stopfromapi<1) {
						QuariVia.stopfromapi = 1 ; 
					}
					wp.API_Exit() ; 
				}	
				return ret ; 
			}
			else if(functionText.equalsIgnoreCase("API_ExitEx")) {			
				ret = "" ;
				if(Session.unregisterOnExit) {
					wp.API_Unregister(0) ; 
				}
				else {
					if(QuariVia.stopfromapi<1) {
						QuariVia.stopfromapi = 1 ; 
					}
					wp.API_ExitEx() ; 
				}		
				return ret ; 
			}
			else if(functionText.equalsIgnoreCase("API_CheckConnection")) {			
				ret = "" ;
				wp.API_CheckConnection() ; 
				return ret ; 
			}
			else if(functionText.equalsIgnoreCase("API_GetConfigHash")) {			
				ret = wp.API_GetConfigHash() ; 	
				return buildResultWithParams(functionText, ret); 			
			}
			else if(functionText.equalsIgnoreCase("API_DelSettings")) {			
				ret = "" ;
				wp.API_DelSettings(getIntParam(feed, "level",-1)) ; 
				return ret ; 		
			}
			else if(functionText.equalsIgnoreCase("API_ClearCredentials")) {			
				
				boolean rc = wp.API_ClearCredentials() ; 
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_IsOnline")) {			
				boolean rc = wp.API_IsOnline() ; 
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_IsEncrypted")) {			
				int rc = wp.API_IsEncrypted() ; 
				return formatResultCode(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_IsRegisteredEx")) {			
				int rc = wp.API_IsRegisteredEx() ; 
				return formatResultCode(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_IsRegistered")) {			
				boolean rc = wp.API_IsRegistered() ; 
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_NeedRatingRequest")) {			
				boolean rc = wp.API_NeedRatingRequest() ; 
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_IsInCall")) {			
				boolean rc = wp.API_IsInCall() ; 
				return formatResult(functionText, rc); 		
			}
			else if(functionText.equalsIgnoreCase("API_IsSpeaking")) {			
				boolean rc = wp.API_IsSpeaking() ; 
				return formatResult(functionText, rc); 		
			}
			else if(functionText.equalsIgnoreCase("API_VAD")) {			
				
				ret = wp.API_VAD(getIntParam(feed, "line",-1)) ; 	
				return buildResultWithParams(functionText, ret); 		
			}
			else if(functionText.equalsIgnoreCase("API_SetBChange")) {			
				ret = "" ;
				wp.API_SetBChange() ; 
				return ret ; 			
			}
			else if(functionText.equalsIgnoreCase("API_SetAChange")) {			
				ret = "" ;
				wp.API_SetAChange() ; 
				return ret ; 				
			}
			else if(functionText.equalsIgnoreCase("API_GetCurrentConnectedCallCount")) {			
				int rc = wp.API_GetCurrentConnectedCallCount() ; 
				return formatResultCode(functionText, rc); 
			}
			else if(functionText.equalsIgnoreCase("API_GetLastCallDetails")) {			
				
				ret = wp.API_GetLastCallDetails() ; 
				return buildResultWithParams(functionText, ret); 		
			}
			else if(functionText.equalsIgnoreCase("API_GetMySIPURI")) {			
				ret = wp.API_GetMySIPURI(getBoolParam(feed, "all", false)) ; 
				return buildResultWithParams(functionText, ret); 		
			}
			else if(functionText.equalsIgnoreCase("API_ShowLog")) {			
				boolean rc = wp.API_ShowLog() ; 
				return formatResult(functionText, rc); 		
			}
			else if(functionText.equalsIgnoreCase("API_SaveFileRemote")) {			
				boolean rc = wp.API_SaveFileRemote(getParam(feed, "filename", ""), 
													getParam(feed, "content", "")) ; 
				return formatResult(functionText, rc); 		
			}
			else if(functionText.equalsIgnoreCase("API_LoadFileRemote")) {			
				boolean rc = wp.API_LoadFileRemote(getParam(feed, "filename", "")) ; 
				return formatResult(functionText, rc); 		
			}
			else if(functionText.equalsIgnoreCase("API_LoadFileRemoteSync")) {			
				ret = wp.API_LoadFileRemoteSync(getParam(feed, "filename", "")) ; 
				return buildResultWithParams(functionText, ret); 		
			}
			else if(functionText.equalsIgnoreCase("API_SaveFile")) {			
				boolean rc = wp.API_SaveFile(getParam(feed, "filename", ""), getParam(feed, "content", "")) ; 
				return formatResult(functionText, rc); 		
			}
			else if(functionText.equalsIgnoreCase("API_LoadFile")) {			
				ret = wp.API_LoadFile(getParam(feed, "filename", "")) ; 	
				return buildResultWithParams(functionText, ret); 		
			}
			else if(functionText.equalsIgnoreCase("API_PushContactlist")) {			
				boolean rc = wp.API_PushContactlist(getParam(feed, "userlist", "")) ; 
				return formatResult(functionText, rc); 		
			}
			else if(functionText.equalsIgnoreCase("API_AddLog")) {			
				boolean rc = wp.API_AddLog(getIntParam(feed, "level",1), getParam(feed, "text", "")) ; 	
				return formatResult(functionText, rc); 	
			}
			else if(functionText.equalsIgnoreCase("API_GetBindir")) {			
				ret = wp.API_GetBindir() ; 
				return buildResultWithParams(functionText, ret); 		
			}
			else if(functionText.equalsIgnoreCase("API_GetWorkdir")) {			
				ret = wp.API_GetWorkdir() ; 
				return buildResultWithParams(functionText, ret); 				
			}
			else if(functionText.equalsIgnoreCase("API_GetAltWorkdir")) {			
				ret = wp.API_GetAltWorkdir() ; 
				return buildResultWithParams(functionText, ret); 				
			}
			else if(functionText.equalsIgnoreCase("API_GetLastRecInvite")) {			
				ret = wp.API_GetLastRecInvite() ; 
				return buildResultWithParams(functionText, ret); 				
			}
			else if(functionText.equalsIgnoreCase("API_GetLastSentInvite")) {			
				ret = wp.API_GetLastSentInvite() ; 
				return buildResultWithParams(functionText, ret); 				
			}
			else if(functionText.equalsIgnoreCase("API_IsIncomingVideo")) {			
				boolean rc = wp.API_IsIncomingVideo() ; 
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_GetIncomingVideoEndpoint")) {			
				int rc = wp.API_GetIncomingVideoEndpoint(getIntParam(feed, "line", -1)) ; 
				return formatResultCode(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_GetVideoEndpoint")) {			
				int rc = wp.API_GetVideoEndpoint(getIntParam(feed, "line", -1)) ; 
				return formatResultCode(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_GetVideoDeviceList")) {			
				
				ret = wp.API_GetVideoDeviceList(getIntParam(feed, "async", 1), getBoolParam(feed, "strict", false)) ; 
				return buildResultWithParams(functionText, ret); 	
			}
			else if(functionText.equalsIgnoreCase("API_GetVideoDevice")) {			
				ret = wp.API_GetVideoDevice() ; 
				return buildResultWithParams(functionText, ret); 	
			}
			else if(functionText.equalsIgnoreCase("API_SetVideoDevice")) {			
				boolean rc = wp.API_SetVideoDevice(getParam(feed, "devicename", "")) ; 
				return formatResult(functionText, rc); 					
			}
			else if(functionText.equalsIgnoreCase("API_SetBlacklist")) {			
				boolean rc = wp.API_SetBlacklist(getParam(feed, "str", "")) ; 
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_GetBlacklist")) {			
				ret = wp.API_GetBlacklist() ; 
				return buildResultWithParams(functionText, ret); 	
			}
			else if(functionText.equalsIgnoreCase("API_AddToBlacklist")) {			
				boolean rc = wp.API_AddToBlacklist(getParam(feed, "str", "")) ; 
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_RecFiles_UploadEx")) {			
				boolean rc = wp.API_RecFiles_UploadEx(getParam(feed, "filelist", ""), getParam(feed, "ftp", "")) ; 
				return formatResult(functionText, rc); 		
			}
			else if(functionText.equalsIgnoreCase("API_RecFiles_Upload")) {			
				boolean rc = wp.API_RecFiles_Upload() ; 
				return formatResult(functionText, rc); 	
			}
			else if(functionText.equalsIgnoreCase("API_RecFiles_Clear")) {			
				boolean rc = wp.API_RecFiles_Clear() ; 
				return formatResult(functionText, rc); 	
			}
			else if(functionText.equalsIgnoreCase("API_RecFiles_Del")) {			
				boolean rc = wp.API_RecFiles_Del() ; 
				return formatResult(functionText, rc); 	
			}
			else if(functionText.equalsIgnoreCase("API_GetAccountRegState")) {			
						
				int rc = wp.API_GetAccountRegState(	getParam(feed, "domain", ""),
														getParam(feed, "proxy", ""),
														getParam(feed, "username", ""),
														getParam(feed, "sipusername", ""),
														getBoolParam(feed, "pushnotify", false),
														getBoolParam(feed, "strict", false)) ; 
				return formatResultCode(functionText, rc); 	
			}
			else if(functionText.equalsIgnoreCase("API_GetAccountRegStateString")) {			
						
				ret = wp.API_GetAccountRegStateString(	getParam(feed, "domain", ""),
														getParam(feed, "proxy", ""),
														getParam(feed, "username", ""),
														getParam(feed, "sipusername", ""),
														getBoolParam(feed, "pushnotify", false),
														getBoolParam(feed, "strict", false)) ; 
				return buildResultWithParams(functionText, ret); 	
			}
			else if(functionText.equalsIgnoreCase("API_GetGlobalStatus")) {			
				
				ret = wp.API_GetGlobalStatus() ; 
				return buildResultWithParams(functionText, ret); 			
			}

			else if(functionText.equalsIgnoreCase("API_ShouldReset")) {			
				int rc = wp.API_ShouldReset() ; 
				
				return formatResultCode(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_MightStop")) {			
				boolean rc = wp.API_MightStop() ; 
				
				return formatResult(functionText, rc); 			
			}

			else if(functionText.equalsIgnoreCase("API_JSSendTest")) {			
				boolean rc = wp.API_JSSendTest(getIntParam(feed, "count", 1000)) ; 
				
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_ShouldResetBeforeCall")) {			
				boolean rc = wp.API_ShouldResetBeforeCall() ; 
				
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_NATKeepAlive")) {			
				boolean rc = wp.API_NATKeepAlive(getParam(feed, "server", "")) ; 
				
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_Record")) {			
				boolean rc = wp.API_Record(getIntParam(feed, "record", 1)) ; 
				
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_ED137PTT")) {			
				boolean rc = wp.API_ED137PTT(getIntParam(feed, "line",-1), 
											getIntParam(feed, "ptt",1),
											getIntParam(feed, "pttid",-1)) ; 
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("API_GetProfileStatusText")) {			
				ret = wp.API_GetProfileStatusText(getParam(feed, "username", "")) ;
				return buildResultWithParams(functionText, ret); 			
			}
			else if(functionText.equalsIgnoreCase("extcmd_version")) {

				ret = "OK: version: " + Session.toStr(Session.buildNumber) + " eov" ; 
				return buildResultWithParams(functionText, ret); 			
			}
			else if(functionText.equalsIgnoreCase("extcmd_exit")) {

				boolean rc = wp.API_Unregister(0) ; 
				return formatResult(functionText, rc); 		
			}
			else if(functionText.equalsIgnoreCase("extcmd_test")) {

				ret = "OK: extcmd_test version: " + Session.toStr(Session.buildNumber) + " eov" ; 
				return buildResultWithParams(functionText, ret); 			
			}
			else if(functionText.equalsIgnoreCase("extcmd_reset")) {

				boolean rc = wp.API_ReStart() ; 
				return formatResult(functionText, rc); 			
			}
			else if(functionText.equalsIgnoreCase("extcmd_popup")) {
				// extcmd_popup hands the current incoming call to QuariVia and sets popupState 1,
				// or reports that there is no incoming call.
				boolean found = false ; 
				if(phone.sipStack != null) {
					ActiveCall ac = phone.sipStack.getIncomingCall();
					if(ac != null) {
						phone.popupState = 1 ; 
						wp.asyncrec_call = ac ; 
						ret = buildResultWithParams(functionText, "OK: extcmd_popup from jv") ; 
						found = true ; 
					}
				}
				if(found == false) {
					ret = buildResultWithParams(functionText, "ERROR: extcmd_popup from jv no incoming call") ; 
				}
				return ret ; 		
			}

			else if(functionText.equalsIgnoreCase("extcmd_poll")) {

				ret = wp.API_Poll() ; 
				return buildResultWithParams(functionText, ret); 			
			}
			else if(functionText.equalsIgnoreCase("extcmd_savedata") && feed.contains("extcmd_savedata=")) {
				String fn = phone.afterKey(feed, "extcmd_savedata=") ; 
				fn = phone.beforeToken(fn, "\r", true).trim() ; 
				fn = phone.beforeToken(fn, "\n", true).trim() ; 
				fn = phone.beforeToken(fn, " HTTP", true).trim() ; 
				fn = phone.beforeToken(fn, "&", true).trim() ; 
				fn = phone.beforeToken(fn, " ", true).trim() ; 
				if(fn.length()<1) {
					fn = "nofilename" ; 
				}
				if(fn.contains(".wpd") == false) {
					fn = fn + ".wpd" ; 
				}
				String shortfn = fn ; 
				if(phone.certDir.length() > 0) {
 					if(fn.contains(phone.certDir) == false) {
						if(phone.folderPrefix.length()<1 || fn.charAt(0) != phone.folderPrefix.charAt(0)) {
							fn = phone.certDir + fn ; 
						} 
					}
				}
				if(isInsideDir(phone.certDir, fn) == false) {
					return "ERROR: invalid file name: " + shortfn ; 
				}
				String newconf = feed ; 

				// The content is the text between BOFFILE and EOFFILE, or the whole feed when
				// EOFFILE is absent; EOFFILE without BOFFILE is refused.
				if(newconf.contains("BOFFILE") && newconf.contains("EOFFILE")) {
					newconf = phone.between(feed, "BOFFILE", "EOFFILE", false) ; 
				}
				else if(newconf.contains("EOFFILE")) {
					return "ERROR: no bof file" ; 
				}
				phone.saveFile(newconf, fn) ; 
				ret = "OK: file save as " + shortfn ; 
				return ret ; 
			}
			else if(functionText.equalsIgnoreCase("extcmd_loaddata") && feed.contains("extcmd_loaddata=")) {
				String fn = phone.afterKey(feed, "extcmd_loaddata=") ; 
				fn = phone.beforeToken(fn, "\r", true).trim() ; 
				fn = phone.beforeToken(fn, "\n", true).trim() ; 
				fn = phone.beforeToken(fn, " HTTP", true).trim() ; 
				fn = phone.beforeToken(fn, "&", true).trim() ; 
				fn = phone.beforeToken(fn, " ", true).trim() ; 
				if(fn.length()<1) {
					fn = "nofilename" ; 
				}
				if(fn.contains(".wpd") == false) {
					fn = fn + ".wpd" ; 
				}
				String shortfn = fn ; 
				if(phone.certDir.length() > 0) {
 					if(fn.contains(phone.certDir) == false) {
						if(phone.folderPrefix.length()<1 || fn.charAt(0) != phone.folderPrefix.charAt(0)) {
							fn = phone.certDir + fn ; 
						} 
					}
				}
				if(isInsideDir(phone.certDir, fn) == false) {
					return "ERROR: invalid file name: " + shortfn ; 
				}
				if(phone.fileExists(fn)==false) {
					return "ERROR: file not found: " + shortfn ; 	
				}
				String newconf = phone.loadFileText(fn) ; 
				if(newconf.length()<1) {
					return "ERROR: empty file: " + shortfn ; 	
				}
				return newconf ; 
			}
			else {
				// An unknown name sets errorFlag, which turns an HTTP answer into 404 Not found.
				errorFlag = true ; 
				if(phone.debugLevel >= 5) {
					log(5, "WARNING,wpapi invalid command: " + functionText) ; 
				}
				return("ERROR: no such function " + functionText) ; 
			}
		}
		catch(Throwable t) {
			errorFlag = true ; 
			ret = "ERROR: exception occured" ; 
			phone.logError(4, "(wpapi) ProcessCommand (" + Session.toStr(progress) + ")", t) ; 
		}

		return(ret ) ; 
	}

	/**
	 * Set by executeCommand when the command could not be run; processCommandRequest reads it when
	 * choosing the HTTP status.
	 */
	boolean errorFlag = false ; 

	/**
	 * Takes one command from the client's buffer, parses it into the shared fields, runs it and
	 * sends the answer in the form the connection needs. It first classifies the input as framed
	 * or plain, HTTP or not, and WebSocket or not, the last taken from the session. Returns true
	 * only when a framed command was split off with more text after it. Waiting for input, empty
	 * content or an error return false. An exception empties the buffer, so the same input is not
	 * parsed again.
	 */
	boolean processCommandRequest(ClientSession client, int cmode) {
		int progress = 0 ; 
		boolean consumed = false ; 
		try {
			progress = 1 ; 

			if(client == null) { 
				if(fallbackClient == null) {
					fallbackClient = new ClientSession(-1, null, null, null, null) ;
				}
				client = fallbackClient ; 
			}

			progress = 101 ; 
			if(client.buffer.length() < 10) {
				progress = 102 ; 
				if(phone.debugLevel >= 5) {
					log(5, "EVENT,wpapi wait for moreb " + Session.toStr(client.buffer.length()) + ": " + client.buffer) ; 
				}
				return false; 
			}

			// Per-client view: wsstate is 2 for a session with a WebSocket handler and 0
			// otherwise, and a session's stored apiMode and httpKind override the shared modes.
			int wsstate = websocketState ; 
			int httpstate = httpMode ; 
			if(client != null) {
				progress = 103 ; 
				if(client.webSocket == null) {
					wsstate = 0 ; 
				}
				else {
					wsstate = 2 ; 
				}
				if(client.apiMode >= 0) {
					apiMode = client.apiMode ; 
				}

				if(client.httpKind >= 0) {
					httpstate = client.httpKind ; 
					httpMode = client.httpKind ; 
				}
			}

			// First classification: BOFCOMMAND means framed, and API_ means framed with BOFLINE
			// and plain without it. Text longer than 1250 chars, or longer than 250 without
			// API_SetParameters, counts as plain. Later buffers switch mode only when they hold
			// BOFCOMMAND or API_.
			if(commandMode < 0) {
				progress = 2 ;
				if(client.buffer.indexOf("BOFCOMMAND") >= 0) {
					commandMode = 1 ;
					apiMode = commandMode ; 
				}
				else if(client.buffer.indexOf("API_") >= 0) {
					if(client.buffer.indexOf("BOFLINE") >= 0) {
						commandMode = 1 ;
					}
					else {
						commandMode = 0 ;
					}
					apiMode = commandMode ; 
				}
				else if(client.buffer.length() > 1250) { 
					commandMode = 0 ;
					apiMode = commandMode ; 
				}
				else if(client.buffer.length() > 250 && !client.buffer.contains("API_SetParameters")) {
					commandMode = 0 ;
					apiMode = commandMode ; 
				}
			}
			else if(client.buffer.indexOf("BOFCOMMAND") >= 0) {
				commandMode = 1 ;
				apiMode = commandMode ; 
			}
			else if(client.buffer.indexOf("API_") >= 0) {
				if(client.buffer.indexOf("BOFLINE") >= 0) {
					commandMode = 1 ;
				}
				else {
					commandMode = 0 ;
				}
				apiMode = commandMode ; 
			}

			if(cmdFormat < 0) {
				progress = 3 ; 
				if(client.buffer.indexOf("function=") >= 0) {
					cmdFormat = 1 ; 	
				}
				else if(client.buffer.indexOf("API_") >= 0) {
					if(client.buffer.indexOf("function=") >= 0) {
						cmdFormat = 1 ; 	
					}
					else {
						cmdFormat = 0 ; 
					}
				}
				else if(client.buffer.length() > 250) { 
					cmdFormat = 0 ; 
				}
			}

			progress = 4 ; 
			// HTTP is recognised by GET, POST or PUT at the start of the buffer. HTTP/1.0 without
			// HTTP/1.1 selects kind 2, so the reply uses the same version. UDP input is never
			// HTTP.
			if(cmode == 3) {
				httpstate = 0 ; 
			}
			else if(cmode != 3) {
				if(client.buffer.indexOf("GET ") == 0) {
					httpMode = 1 ; 
					httpstate = 1 ; 					
				}
				else if(client.buffer.indexOf("POST ") == 0) {
					httpMode = 1 ; 
					httpstate = 1 ; 					
				}
				else if(client.buffer.indexOf("PUT ") == 0) {
					httpMode = 1 ; 
					httpstate = 1 ; 
				}
				else if(httpMode < 0 || client.httpKind < 0) {
					// a new client that does not begin with an HTTP request is not HTTP, whatever the one before it was
					httpMode = 0 ;  
					httpstate = 0 ; 
				}

				if(httpstate < 0) {
					httpstate = 0 ; 
				}

				if(httpMode > 0 && client.buffer.indexOf("HTTP/1.0") >= 0 && client.buffer.indexOf("HTTP/1.1") < 0) {
					httpMode = 2 ; 
					httpstate = 2 ; 
				}
			}

			// The result is stored on the session, so the next buffer from it starts from the same
			// classification; UDP input is reset to plain each time.
			if(client != null) {
				if(cmode == 3) {
					client.apiMode = 0 ; 
					client.httpKind = 0 ;
					httpstate = 0 ; 
				}
				else {
					if(apiMode >= 0) {
						client.apiMode = apiMode ;
					}
					if(httpstate >= 0) {
						client.httpKind = httpstate ;
					}
				}
			}

			progress = 5 ; 
			int eo = client.buffer.indexOf("EOFCOMMAND") ; 	
			String ready = "" ; 
			// Without EOFCOMMAND, the whole buffer is the command once complete. Framed mode waits
			// unless extcmd_ appears, and extcmd_poll switches the client back to plain. Input
			// that is neither UDP nor WebSocket needs a CR LF, and HTTP needs the blank line that
			// ends its header.
			if(eo < 0) { 

				progress = 6 ; 
				if(commandMode > 0) { 
					if(apiMode<1 && wsstate<1 && client.buffer.contains("extcmd_")) {
						if(client.buffer.contains("extcmd_poll")) {
							commandMode = -1 ; 
							apiMode = 0 ; 
							if(client != null) {
								client.apiMode = 0 ; 
							}
							if(phone.debugLevel >= 5) {
								log(5, "EVENT,wpapi switch to clear on poll") ; 
							}
						}	
						else {
							if(phone.debugLevel >= 5) {
								log(5, "EVENT,wpapi processing extcms without EOFCOMMAND") ; 
							}	
						}					
					}
					else {
						if(phone.debugLevel >= 5) {
							log(5, "EVENT,wpapi wait for EOFCOMMAND " + client.buffer) ; 
						}
					}
					if(client.buffer.contains("extcmd_")==false) {
						return false ; 
					}
				}

				if(client.buffer.indexOf("\r\n")<0 && cmode != 3 && wsstate<1) {
					if(phone.debugLevel >= 5) {
						log(5, "EVENT,wpapi wait for eol " + client.buffer) ; 
					}
					return false ; 
				}

				if(httpstate>0 && client.buffer.indexOf("\r\n\r\n")<0 && wsstate<1) {
					if(phone.debugLevel >= 5) {
						log(5, "EVENT,wpapi wait for http eol " + client.buffer) ; 
					}
					return false ; 
				}

				ready = client.buffer + "\r\n" ; 
				client.buffer = "" ; 	
			}
			else { 
				progress = 7 ; 

				commandMode = 1 ; 

				if(eo < client.buffer.length()-11) { 					
					ready = client.buffer.substring(0, eo+10);
					client.buffer = client.buffer.substring(eo+10) ; 
					consumed = true ; 
				}
				else { 
					ready = client.buffer + "\r\n" ; 		
					client.buffer = "" ; 
				}
			}
			
			progress = 8 ; 
			// Clearing the cached name lets the parsers below treat the first bare item as the
			// function.
			functionName = "" ; 

			if(phone.debugLevel >= 5 && (phone.debugLevel >= 6 || (!ready.contains("API_Poll") && !ready.contains("API_GetNotifications") && !ready.contains("extcmd_poll")) )) { 
				log(6, "EVENT,wpapi process ext (" + Session.toStr(ready.length()) + ") " + ready) ;
			}

			String feed = ready ; 

			String reasonPhrase = "" ; 
			int resultCode = 0 ; 
			int httpcode = 0 ; 
			boolean crossDomain = false ; 
			String extinner = ""; 

			progress = 9 ; 
			
			
			// Some requests are answered without running a command. favicon gets 404, and the
			// plain extcmd_ test, version, poll and reset commands are answered here.
			// crossdomain.xml gets a policy document that allows any domain.
			if(feed.indexOf("/favicon.ico") > 0 && feed.indexOf("BOFCOMMAND") < 0) {
				resultCode = 404 ; 
				httpcode = 404 ; 
				reasonPhrase = "No favicon here" ; 	
				extinner += "No favicon here\r\n" ;	
			}
			else if(feed.contains("extcmd_test") && feed.contains("BOFCOMMAND")==false) {
				extinner += "OK: extcmd_test version: " + Session.toStr(Session.buildNumber) + " eov from jv\r\n" ; 	
			}

			else if(feed.contains("extcmd_version") && feed.contains("BOFCOMMAND")==false) {
				extinner += "OK: version: " + Session.toStr(Session.buildNumber) + " eov fron jv\r\n" ; 	
			}

			else if(feed.contains("extcmd_poll") && feed.contains("BOFCOMMAND")==false && phone.quariVia != null) {
				extinner += phone.quariVia.API_Poll() ; 	
			}

			else if(feed.contains("extcmd_reset") && feed.contains("BOFCOMMAND")==false && phone.quariVia != null) {
				if(phone.quariVia.API_ReStart()) {
					extinner += "OK: extcmd_reset initiated from jv\r\n" ; 	
				}
				else {
					extinner += "ERROR: extcmd_reset failed from jv\r\n" ; 	
				}				
			}
									
			else if(feed.indexOf("crossdomain.xml") > 0 && feed.contains("BOFCOMMAND")==false) {

				progress = 10 ; 
				crossDomain = true ; 
				extinner += "<?xml version=\"1.0\"?>\r\n" ; 
				extinner += "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n" ; 
				extinner += "<cross-domain-policy>\r\n" ; 
				extinner += "<site-control permitted-cross-domain-policies=\"all\"/>\r\n" ; 
				extinner += "<allow-access-from domain=\"*\" secure=\"false\"/>\r\n" ; 
				extinner += "<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n" ; 
				extinner += "</cross-domain-policy>\r\n" ; 	
				extinner += "\r\n" ; 
			}
			

			if(extinner.length()<1) {
				progress = 11 ; 

				// Input starting with encrypted__ is decrypted first. Framed content is checked
				// for it again after the markers are removed.
				if(feed.indexOf("encrypted__") == 0) {
					feed = phone.decrypt(feed) + "\r\n" ; 
				}

				if(feed.contains("BOFCOMMAND") && feed.indexOf("EOFCOMMAND")>0) {
					progress = 12 ; 
					feed = phone.between(feed, "BOFCOMMAND", "EOFCOMMAND", false) ; 	

					if(feed.length()<1) {
						if(phone.debugLevel >= 5) {
							log(5, "EVENT,wpapi no command content " + feed) ; 
						}
						return false ;
					}

					if(feed.indexOf("encrypted__") == 0) {
						feed = phone.decrypt(feed) ; 
					}

					if(params == null) {
						params = new HashMap() ; 
					}
					params.clear() ; 

					// Framed parsing: items are the pieces delimited by BOFLINE or EOFLINE
					// markers, at most 100. An item without = is positional: function for the
					// first, otherwise paramN with its index. A named item is stored under its
					// name and also under its positional name, and requestid is ignored. Item 0
					// becomes functionName, and items 1 and 2 also become param1 and param2.
					int paramindex = 0 ; 
					param1 = "" ; 
					param2 = "" ; 			
					String item = "" ; 

					String supplement = "EOFLINE" ; 
					String source = feed + supplement ;

					progress = 13 ; 
					for(int k=0; k<100; k++) {

						int xb = source.indexOf("BOFLINE") ;
						int exl = source.indexOf("EOFLINE") ;

						if(exl >= 0 && exl < xb) { 
							source = phone.removeToken(source, "EOFLINE", false) ; 				
						}
						else {
							source = phone.removeToken(source, "BOFLINE", false) ; 				
						}
						if(source.length()<1) {
							break ; 
						}

						xb = source.indexOf("BOFLINE") ;
						exl = source.indexOf("EOFLINE") ;						
						if(xb >= 0 && xb < exl) { 
							item = phone.extractToken(source, "BOFLINE", false, -1) ;
						}
						else {
							item = phone.extractToken(source, "EOFLINE", false, -1) ;
						}

						if(item.length()<=0) {

						}
						else {
							String pcname = "" ;
							String pcvaluestr = "" ; 

							if(item.indexOf("=")<0) {
								if(paramindex==0 && functionName.length()<1) {
									pcname = "function" ; 
								}
								else {
									pcname = "param" + Session.toStr(paramindex) ;
								}

								pcvaluestr = item.trim() ; 
							}
							else {
								pcname = phone.beforeToken(item, "=", false).trim() ; 
								pcvaluestr = phone.removeToken(item, "=", false).trim() ; 
							}								

							
							boolean skipped = false ; 
							if(pcname.length() <=0) {
								skipped = true ; 
							}
							else if(pcname.equalsIgnoreCase("requestid")) {
								skipped = true ; 		
							}

							if(skipped) {

							}
							else {
								params.put(pcname.trim().toLowerCase(Session.locale), pcvaluestr) ; 

								if(pcname.indexOf("param") == 0 || pcname.indexOf("function") == 0) {

								}
								else {
									String xmatch = "" ; 
									if(paramindex==0 && functionName.length()<1) {
										xmatch = "function" ; 
									}
									else {
										xmatch = "param" + Session.toStr(paramindex) ;
									}
									params.put(xmatch.trim().toLowerCase(Session.locale), pcvaluestr) ; 
								}

								if(paramindex==0) {
									functionName = pcvaluestr ; 
								}
								if(paramindex==1) {
									param1 = pcvaluestr ; 
								}
								else if(paramindex==2) {
									param2 = pcvaluestr ; 
								}
							}
							paramindex ++ ; 
						}
					} 
					if(params.isEmpty()) {
						if(phone.debugLevel >= 5) {
							log(5, "EVENT,wpapi no command content b " + feed) ; 
						}
					}					
				} 
				else {


					// Plain parsing applies only when commandMode is 0. The request target is
					// taken from a GET line, decrypted if needed, and leading combinations of /, ?
					// and & are dropped. Example: ?&function=API_Poll becomes function=API_Poll.
					if(commandMode == 0) {
						progress = 14 ; 
					
						if(feed.indexOf("GET ") == 0) {
							feed = phone.between(feed, "GET ", " HTTP/", true) + "\r\n" ; 
							
						}	

						if(feed.indexOf("encrypted__") == 0) {
							feed = phone.decrypt(feed) + "\r\n" ;
						}

						if(feed.indexOf("/?&") == 0) {
							feed = feed.substring(3) ; 		
						}
						else if(feed.indexOf("/&") == 0) {
							feed = feed.substring(2) ; 		
						}
						else if(feed.indexOf("?&") == 0) {
							feed = feed.substring(2) ; 		
						}
						else if(feed.indexOf("/?") == 0) {
							feed = feed.substring(2) ; 		
						}
						else if(feed.indexOf("/") == 0) {
							feed = feed.substring(1) ; 
						}
						else if(feed.indexOf("?") == 0) {
							feed = feed.substring(1) ; 
						}
						else if(feed.indexOf("&") == 0) {
							feed = feed.substring(1) ; 
						}


						if(params == null) {
							params = new HashMap() ; 
						}
						params.clear() ; 

						int paramindex = 0 ; 
						param1 = "" ; 
						param2 = "" ; 
						String item = "" ; 


						// Items are split at commas, or at & for HTTP requests that contain & or
						// no comma. Example: the line API_Call,1,100 gives function API_Call,
						// param1 1 and param2 100, the trailing line break being trimmed.
						String delim = "," ;

						if(httpstate>0 && (feed.contains("&") || !feed.contains(","))) {
							delim = "&" ; 
						}
						else if(httpstate<0 && feed.contains("&") && !feed.contains(",")) {
							delim = "&" ; 
						}

						String source = feed + delim ;
						for(int k=0; k<100; k++) {

							if(source.length()<1) {
								break ; 
							}

							item = phone.beforeToken(source, delim, false) ;
							source = phone.removeToken(source, delim, false) ; 					

							if(item.length()<=0) {
								continue ; 
							}

							String pcname = "" ;
							String pcvaluestr = "" ; 

							// For API_SetParameters and API_SetParameter, an item is positional
							// unless it names parameters, param or value, so values holding =
							// survive intact. Example: API_SetParameters,a=1 stores param1 a=1.
							if(item.indexOf("=")<0 || (
							(functionName.equalsIgnoreCase("API_SetParameters") || functionName.equalsIgnoreCase("API_SetParameter")) && item.contains("parameters=")==false && item.contains("param=")==false && item.contains("value=")==false)
							)
							{
								if(paramindex==0 && functionName.length()<1) {
									pcname = "function" ; 
								}
								else {
									pcname = "param" + Session.toStr(paramindex) ;
								}

								pcvaluestr = item.trim() ; 
							}
							else {
								pcname = phone.beforeToken(item, "=", false).trim() ; 
								// Named values pass through sanitize here; positional values are
								// kept as sent.
								pcvaluestr = phone.sanitize(phone.removeToken(item, "=", false).trim()) ; 
							}								

							
							boolean skipped = false ; 
							if(pcname.length() <=0) {
								skipped = true ; 
							}
							else if(pcname.equalsIgnoreCase("requestid")) {
								skipped = true ; 		
							}

							if(skipped == false) {
								// The CRLF token inside a value becomes a real line break.
								if(pcvaluestr.indexOf("CRLF") >= 0) {
									pcvaluestr = phone.replaceToken(pcvaluestr, "CRLF", "\r\n", true) ; 
								}

								params.put(pcname.trim().toLowerCase(Session.locale), pcvaluestr) ; 

								if(pcname.indexOf("param") == 0 || pcname.indexOf("function") == 0) {

								}
								else {
									String xmatch = "" ; 
									if(paramindex==0 && functionName.length()<1) {
										xmatch = "function" ; 
									}
									else {
										xmatch = "param" + Session.toStr(paramindex) ;
									}
									params.put(xmatch.trim().toLowerCase(Session.locale), pcvaluestr) ; 
								}

								if(paramindex==0) {
									functionName = pcvaluestr ; 
								}
								else if(paramindex==1) {
									param1 = pcvaluestr ; 
								}
								else if(paramindex==2) {
									param2 = pcvaluestr ; 
								}
							}
							paramindex ++ ; 

						} //for

						if(params.isEmpty()) {
							if(phone.debugLevel >= 5) {
								log(5, "EVENT,wpapi no command content b " + feed) ; 
							}
						}					
					} // params mode

				} 

				extinner = executeCommand(feed, client) ; 	
			} 

			progress = 15 ; 
			
			if(extinner == null) {
				extinner = "" ; 
			}
			// The first non-error answer per connection kind is recorded as step 2 in the
			// persisted settings.
			if(cmode == 4 && tlsWsApiState < 2 && extinner.length()>0 && extinner.indexOf("ERROR")!=0) {
				tlsWsApiState = 2 ; 
				if(tlsWsApiFlag < 2) {
					tlsWsApiFlag = 2 ; 
					phone.setIntSetting("tlscert_wsapitlsconnect", tlsWsApiFlag) ; 
				}
			}
			else if(cmode != 4 && nonTlsWsApiState < 2 && extinner.length()>0 && extinner.indexOf("ERROR")!=0) {
				nonTlsWsApiState = 2 ; 
				if(tlsNonWsApiFlag < 2) {
					tlsNonWsApiFlag = 2 ; 
					phone.setIntSetting("tlscert_wsapinontlsconnect", tlsNonWsApiFlag) ; 
				}
			}

			String ft = feed.toLowerCase(Session.locale) ;

			// resultCode is 200 for a non-empty answer not starting with ERROR and 499 otherwise.
			// The HTTP status is 404 only when the command could not be run (errorFlag); otherwise
			// it is 200 with OK. An empty answer therefore gets 499 in the body and HTTP 200.
			if(resultCode < 1) {
				if(extinner.length()>=1 && extinner.indexOf("ERROR")!=0) { 
					resultCode = 200 ; 
				}
				else { 
					resultCode = 499 ; 
				}
			}

			String contentType = "text/plain" ; 

			if(resultCode != 200 && errorFlag) {
				if(httpcode < 1) {
					httpcode = 404 ; 
				}
				if(reasonPhrase.length()<1) {
					reasonPhrase = "Not found" ; 
				}
			}

			if(reasonPhrase.length() < 1) {
				reasonPhrase = "OK" ; 
			}
			if(httpcode < 1) {
				httpcode = 200 ; 
			}

			progress = 16 ;

			String newxinner = extinner ; 

			// The reply body follows hints in the request text. crossdomain gives XML. A SOAP
			// content type or action with markup gives a SOAP envelope. An xml content type with
			// markup, or an rdf element, gives an XML answer. A json content type with a
			// JSON-looking body gives JSON. Each of these carries the code, the text and the
			// function name; otherwise the text is sent as is.
			if(crossDomain) { 
				contentType = "text/xml" ; 
			}	
			
			else if((ft.indexOf("/soap+xml") >= 0 || ft.indexOf("soapaction") >= 0) && ft.indexOf("</")>=0 && ft.indexOf('>')>=0) { 
				newxinner = "" ; 
				newxinner += "<?xml version=\"1.0\"?>\r\n" ; 
				newxinner += "<soap:Envelope\r\n" ; 
				newxinner += "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n" ; 
				newxinner += "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n" ; 	
				newxinner += "<soap:Body xmlns:m=\"http://www." + phone.domainName + "/mvapi\">\r\n" ; 
				newxinner += "  <m:mvapianswer>\r\n" ; 
				newxinner += "\t<m:code>" + Session.toStr(resultCode) +"</m:code>\r\n" ; 
				newxinner += "\t<m:text>" + extinner + "</m:text>\r\n" ; 	
				newxinner += "\t<m:frequest>" + functionName + "</m:frequest>\r\n" ; 
				newxinner += "  </m:mvapianswer>\r\n" ; 
				newxinner += "</soap:Body>\r\n" ; 
				newxinner += "</soap:Envelope>\r\n" ; 
				contentType = "application/soap+xml" ; 
				
			}
			else if(ft.indexOf("/xml") >= 0 && ft.indexOf("</")>=0 && ft.indexOf('>')>=0 
			|| 
			(ft.indexOf("</rdf:") >= 0 && ft.indexOf('>')>=0) 
			) { 
				newxinner = "" ; 
				newxinner += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" ;
				newxinner += "<mvapianswer>\r\n" ; 
				newxinner += "  <code>" + Session.toStr(resultCode) +"</code>\r\n" ; 
				newxinner += "  <text>" + extinner + "</text>\r\n" ; 	
				newxinner += "  <frequest>" + functionName + "</frequest>\r\n" ; 	
				newxinner += "</mvapianswer>\r\n" ; 
				contentType = "text/xml" ; 			
			}
			else if(ft.indexOf("/json") >= 0 && ft.indexOf("{")>=0 && ft.indexOf(':')>=0 && ft.indexOf("\"")>=0) { 
				newxinner = "" ; 			
				newxinner += "{\r\n" ;	
				newxinner += "  \"code\": " + Session.toStr(resultCode) +",\r\n" ; 
				newxinner += "  \"text\": \"" + extinner + "\"\r\n" ; 	
				newxinner += "  \"frequest\": \"" + functionName + "\"\r\n" ; 	
				newxinner += "}\r\n" ; 
				contentType = "application/json" ; 
			}


			progress = 17; 

			// WebSocket sessions get the body as UTF-8 bytes directly through sendToClients, so it
			// is not cached. If the conversion gives nothing, the text path with caching is used.
			if(wsstate > 0) { 

				byte[] buf = Session.stringToBytesEnc(newxinner, "UTF-8") ; 				
				if(buf==null || buf.length < 1) {
					if(phone.debugLevel >= 5) {
						log(5, "WARNING, (websocket) cannot convert send buff") ; 
					}
					sendTextTo(client, cmode, newxinner + "\r\n", false) ; 
				}
				else { 
					sendToClients(client, cmode, buf, buf.length) ; 
				}
			}
			else if(httpstate > 0) {
				// The HTTP answer is built by hand: a status line in the request's version,
				// Server, a GMT Date and a wildcard CORS header. A 404 has no body. Otherwise
				// Content-Length is the byte count from Session.stringToBytes, the same conversion
				// sendTextTo uses, so the header matches what is written.
				progress = 18 ; 	

				String httpans = "" ;

				if(httpstate == 2) {
					httpans += "HTTP/1.0 " + Session.toStr(httpcode) + " " + reasonPhrase + "\r\n" ; 
				}
				else { 
					httpans += "HTTP/1.1 " + Session.toStr(httpcode) + " " + reasonPhrase + "\r\n" ; 
				}
				httpans += "Server: Examplesoft\r\n" ; 

				try { 
					// The formatter is pinned to GMT; the pattern gives the day name, day, month,
					// year and time used by HTTP Date headers.
					Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
					f.setTimeZone(TimeZone.getTimeZone("GMT"));
					String ts = f.format(c.getTime() );

					httpans += "Date: " + ts + " GMT\r\n" ; 	
				}
				catch(Throwable tt) {}

				httpans += "Access-Control-Allow-Origin: *\r\n" ; 

				if(httpcode == 404) {
					httpans += "Content-Length: 0\r\n" ; 
					httpans += "\r\n" ; 					
					if(phone.debugLevel >= 6) {
						log(5, "EVENT,wpapi answer http: \r\n" + httpans) ; 
					}
				}
				else {
					httpans += "Content-Type: " + contentType + "\r\n" ; 	
					httpans += "Content-Length: " + Session.toStr(Session.stringToBytes(newxinner).length) + "\r\n" ; 
					httpans += "\r\n" ; 
					httpans += newxinner ; 	
					if(phone.debugLevel >= 6) {
						log(5, "EVENT,wpapi answer http: \r\n" + httpans) ; 
					}
				}
				progress = 19 ; 
				sendTextTo(client, cmode, httpans, false) ;
			}
			else {
				// Answers that are neither HTTP nor WebSocket go out as one line ending in CR LF,
				// through the caching send path.
				progress = 20; 
				if(phone.debugLevel >= 6) {
					log(5, "EVENT,wpapi answer raw: " + extinner) ; 
				}
				sendTextTo(client, cmode, newxinner + "\r\n", false) ; 
			}

			// Session follow-up runs after the reply is sent: 10 starts a new browser session and
			// 11 replays cached notifications. Both move to 20, so this happens once until
			// handleTcpClient registers another connection.
			if(reconnectState == 10) {
				reconnectState = 20 ; 
				onNewBrowserSession() ; 

			}
			else if(reconnectState == 11) {
				reconnectState = 20 ; 
				resendCachedNotifications(null, 0, 3) ; 
			}			
			return consumed ; 
		}
		catch(Throwable t) {
			try {
				if(client != null) {
					client.buffer = "" ; 
				}
			}
			catch(Throwable xt) {
				
			}

			phone.logError(4, "(wpapi) ProcessCommandExtern (" + Session.toStr(progress) + ")", t) ; 	
		}

		return false ; 
	}


}
