/*
 * Uploads one local file, usually a recording, to an HTTP or HTTPS endpoint as a
 * multipart/form-data POST, on its own thread once started. A constructor stamps the shared
 * Session and, when retries are enabled, appends a "short,path," entry to its pendingUploads list.
 * run() builds the target URL by expanding placeholder tokens, opens the connection with TLS and
 * path fallbacks, streams the file and reads the response code. On success it removes the entry
 * and keeps the working TLS protocol in a static field for later uploads. Finally it deletes or
 * keeps the local file according to keepmode and the retry settings.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

/*-----------------------------------------------------------------------------*/
public class HttpFileUploader extends Thread {
    
    /**
     * Session that supplies settings, logging, notifications, the pending-upload list and the name
     * and file helpers; every constructor sets it, the last one from Session.getInstance().
     */
    Session c = null;
    /**
     * Explicit target URL; only the constructor that takes a URL sets it, and the others leave it
     * empty so run() falls back to the session's upload URLs.
     */
    String url = "";
    String filepath = "";
    /**
     * Before run() it may hold placeholder tokens; run() reduces it to a bare name and expands its
     * tokens, and the result is what the server receives in X-filename and as the multipart
     * filename.
     */
    String fileshort = ""; // filename at storage location
    /**
     * Only the value 2 lets run() delete the local file; the constructors that don't take this
     * value leave the default 3, so their files are kept.
     */
    int keepmode = 3;
    /**
     * True when the URL may come from the session's httpUploadUrl or its fallback; it is also
     * required before the local file can be deleted.
     */
    boolean useDefaults = false;
    /**
     * Set only by the first constructor; a retry upload isn't added to pendingUploads on
     * construction or re-queued on failure, and with uploadRetryMode 1 its file may be deleted
     * after a failure.
     */
    boolean isretry = false;
    /**
     * Call data for the CALLID, USER, CALLER and CALLED tokens and the X- request headers; only
     * the second constructor sets them, so otherwise those tokens stay unreplaced and the headers
     * are set to empty strings.
     */
    String callid = "";
    String suser = "";
    String scaller = "";
    String scalled = "";
    
    /**
     * Protocol of the last successful upload, shared by all instances; once set it overrides the
     * session setting and makes run() skip the TLS-switch retry stage.
     */
    static String preferredTlsProtocol = "";
    /**
     * Protocol most recently written to the https.protocols system property; being static, a value
     * chosen by one upload, including a retry switch, carries over to the next.
     */
    static String tlsProtocol = "";

    /*-------------------------*/
    public HttpFileUploader(String filepath_, String fileshort_, Session c_, int keepmode_, boolean isretry_) {
        // Each constructor stamps lastHttpUploadTime and, when retries are on and this isn't a
        // retry, appends "short,path," to pendingUploads and sets asynccfgsave to now. run()
        // rebuilds the same string from these fields before it rewrites them, so it can find this
        // entry again.
        try {
            c = c_;
            setName("HTTPUp");
            useDefaults = true;
            isretry = isretry_;
            filepath = filepath_;
            fileshort = fileshort_;
            keepmode = keepmode_;
            c.lastHttpUploadTime = Session.currentTime();
            // Example: fileshort "a.wav" and filepath "/r/a.wav" append "a.wav,/r/a.wav,", so the
            // list is a run of name and path pairs, each followed by a comma.
            if (c.uploadRetryMode > 0 && !isretry) {
                c.pendingUploads = c.pendingUploads + fileshort + "," + filepath + ",";
                c.quariVia.asynccfgsave = Session.currentTime();
            }
        } catch (Throwable e) {
            c.logError(2, "HTTPFileUpload ctor", e);
        }
    }
    
    /*-------------------------*/
    public HttpFileUploader(String filepath_, String fileshort_, Session c_, int keepmode_, String callid_, String suser_, String scaller_, String scalled_) {
        // Same as the first constructor but with call data; isretry stays false here, so the entry
        // is queued whenever retries are on.
        try {
            c = c_;
            setName("HTTPU4p");
            useDefaults = true;
            filepath = filepath_;
            fileshort = fileshort_;
            keepmode = keepmode_;
            callid = callid_;
            suser = suser_;
            scaller = scaller_;
            scalled = scalled_;
            c.lastHttpUploadTime = Session.currentTime();
            if (c.uploadRetryMode > 0 && !isretry) {
                c.pendingUploads = c.pendingUploads + fileshort + "," + filepath + ",";
                c.quariVia.asynccfgsave = Session.currentTime();
            }
        } catch (Throwable e) {
            c.logError(2, "HTTPFileUpload ctor", e);
        }
    }
    
    /*-------------------------*/
    public HttpFileUploader(String url_, String filepath_, String fileshort_, Session c_) {
        // Uses the given URL only: with useDefaults false run() never substitutes the session URLs
        // and never deletes the local file, and keepmode keeps its default.
        try {
            c = c_;
            setName("HTTPUp2");
            useDefaults = false;
            url = url_;
            filepath = filepath_;
            fileshort = fileshort_;
            c.lastHttpUploadTime = Session.currentTime();
            if (c.uploadRetryMode > 0 && !isretry) {
                c.pendingUploads = c.pendingUploads + fileshort + "," + filepath + ",";
                c.quariVia.asynccfgsave = Session.currentTime();
            }
        } catch (Throwable e) {
            c.logError(2, "HTTPUpload ctor2", e);
        }
    }
    
    /*-------------------------*/
    public HttpFileUploader(String filepath_, String fileshort_) {
        try {
            // If Session.getInstance() gives no session, the next access throws and the catch
            // skips logging because c is still null.
            c = Session.getInstance();
            setName("HTTPUp2");
            useDefaults = true;
            filepath = filepath_;
            fileshort = fileshort_;
            c.lastHttpUploadTime = Session.currentTime();
            if (c.uploadRetryMode > 0 && !isretry) {
                c.pendingUploads = c.pendingUploads + fileshort + "," + filepath + ",";
                c.quariVia.asynccfgsave = Session.currentTime();
            }
        } catch (Throwable e) {
            if (c != null) {
                c.logError(2, "HTTPUpload ctor3", e);
            }
        }
    }
    
    /*-------------------------*/
    @Override
    public void run() {
        // The outer try keeps any throwable from leaving the thread; the next try covers setup and
        // the upload, and a separate block afterwards decides about the local file from success.
        try {
            boolean success = false;
            // the entry the constructor put in pendingUploads, before run() rewrites the names
            String queued = fileshort + "," + filepath + ",";
            try {
                c.registerThread("HTTPFileUpload");
                int step = 0; // step information
                // An empty path falls back to the short name; if both are empty run() returns at
                // once, without a notification, a file deletion or a change to pendingUploads.
                if (filepath.length() < 1) {
                    filepath = fileshort;
                }
                if (filepath.length() < 1) {
                    return;
                }
                c.checkpoint("http9");
                
                // Protocol choice, highest first: the one that last succeeded, the session
                // setting, the value left in the static field by an earlier run, then TLSv1.2. The
                // result is written to the https.protocols system property, which is process-wide.
                if (preferredTlsProtocol.length() > 0) {
                    tlsProtocol = preferredTlsProtocol;
                } else {
                    if (c.tlsProtocolSetting.length() > 0) {
                        tlsProtocol = c.tlsProtocolSetting;
                    } else {
                        if (tlsProtocol.length() < 1) {
                            tlsProtocol = "TLSv1.2"; // default to tls 1.2
                        }
                    }
                }
                Session.setSystemProperty("https.protocols", tlsProtocol);
                
                URLConnection conn = null;
                OutputStream out = null;
                PrintWriter writer = null;
                
                // mparam is the text sent as the value of the first form field, named param.
                String charset = "UTF-8";
                String mparam = "filename";
                String boundary = Long.toHexString(System.currentTimeMillis()); // Just generate some unique value.
                String CRLF = "\r\n"; // Line separator required by multipart/form-data.
                BufferedInputStream in = null;
                // responseCode starts at 200 but is always overwritten before use, because failing
                // to read the real code throws.
                int responseCode = 200;
                String sfinalurl = "";
                try {
                    // step records how far the run got; its value is printed by the connect-retry
                    // log and by the main error handler, so a log line shows where a failure
                    // happened.
                    step = 3;
                    // URL choice: the explicit url, else httpUploadUrl, else
                    // httpUploadUrlFallback; the fallbacks apply only with useDefaults, so the URL
                    // constructor given an empty url keeps an empty URL.
                    sfinalurl = url;
                    if (sfinalurl.length() < 1 && useDefaults) {
                        sfinalurl = c.httpUploadUrl;
                    }
                    if (sfinalurl.length() < 1 && useDefaults) {
                        sfinalurl = c.httpUploadUrlFallback;
                    }
                    // The stored name is passed through getFileName, taken from the path when no
                    // name was given, and extractFileName on the path is the last fallback when
                    // the result is empty.
                    if (fileshort.length() < 1) {
                        fileshort = c.getFileName(filepath);
                    } else {
                        fileshort = c.getFileName(fileshort);
                    }
                    if (fileshort.length() < 1) {
                        fileshort = c.extractFileName(filepath);
                    }
                    step = 4;
                    int fi = sfinalurl.indexOf("FILENAME");
                    int tokenlen = "FILENAME".length();
                    if (fi < 0) {
                        fi = sfinalurl.indexOf("THEFILE");
                        tokenlen = "THEFILE".length();
                    }
                    if (fi >= 0) {
                        step = 5;
                        sfinalurl = sfinalurl.substring(0, fi) + fileshort + sfinalurl.substring(fi + tokenlen);
                    }
                    // DATETIME and DATE_TIME are handled before DATE and TIME, so "rec_DATETIME"
                    // receives one date-time string instead of having its DATE and TIME parts
                    // replaced separately.
                    if (sfinalurl.indexOf("DATETIME") >= 0) {
                        sfinalurl = c.replaceString(sfinalurl, "DATETIME", Session.getDateTimeString());
                    }
                    if (sfinalurl.indexOf("DATE_TIME") >= 0) {
                        sfinalurl = c.replaceString(sfinalurl, "DATE_TIME", Session.getDateTimeString());
                    }
                    if (sfinalurl.indexOf("DATE") >= 0) {
                        sfinalurl = c.replaceString(sfinalurl, "DATE", Session.getDateString());
                    }
                    if (sfinalurl.indexOf("TIME") >= 0) {
                        sfinalurl = c.replaceString(sfinalurl, "TIME", Session.getTimeString());
                    }
                    // SERVER becomes the address built from setting 5343, the same value sent in
                    // the X-server header.
                    if (sfinalurl.indexOf("SERVER") >= 0) {
                        sfinalurl = c.replaceString(sfinalurl, "SERVER", c.toServerAddress(c.getSetting(5343)));
                    }
                    // A DATE still present after the passes above is given the full date-time
                    // string here, not the date alone.
                    if (sfinalurl.indexOf("DATE") >= 0) {
                        sfinalurl = c.replaceString(sfinalurl, "DATE", Session.getDateTimeString());
                    }
                    // Call tokens are replaced only when the matching value is non-empty;
                    // otherwise the literal word remains in the URL.
                    if (callid.length() > 0 && sfinalurl.indexOf("CALLID") >= 0) {
                        sfinalurl = c.replaceString(sfinalurl, "CALLID", callid);
                    }
                    if (suser.length() > 0 && sfinalurl.indexOf("USER") >= 0) {
                        sfinalurl = c.replaceString(sfinalurl, "USER", suser);
                    }
                    if (scaller.length() > 0 && sfinalurl.indexOf("CALLER") >= 0) {
                        sfinalurl = c.replaceString(sfinalurl, "CALLER", scaller);
                    }
                    if (scalled.length() > 0 && sfinalurl.indexOf("CALLED") >= 0) {
                        sfinalurl = c.replaceString(sfinalurl, "CALLED", scalled);
                    }
                    // The counter is static and increments for every upload, including those whose
                    // name has no "COUNTER" token; the name in the URL gets it too.
                    int counter;
                    // The increment runs under a lock on Session.class, so parallel upload threads
                    // each get a distinct value.
                    synchronized (Session.class) {
                        counter = ++Session.uploadCounter;
                    }
                    if (fileshort.indexOf("COUNTER") >= 0) {
                        fileshort = c.replaceString(fileshort, "COUNTER", Session.intToString(counter));
                    }
                    if (sfinalurl.indexOf("COUNTER") >= 0) {
                        sfinalurl = c.replaceString(sfinalurl, "COUNTER", Session.intToString(counter));
                    }
                    // The stored name gets the same token passes in the same order as the URL, so
                    // both carry matching values, apart from date and time strings, which each
                    // call reads afresh.
                    if (fileshort.indexOf("DATETIME") >= 0) {
                        fileshort = c.replaceString(fileshort, "DATETIME", Session.getDateTimeString());
                    }
                    if (fileshort.indexOf("DATE_TIME") >= 0) {
                        fileshort = c.replaceString(fileshort, "DATE_TIME", Session.getDateTimeString());
                    }
                    if (fileshort.indexOf("DATE") >= 0) {
                        fileshort = c.replaceString(fileshort, "DATE", Session.getDateString());
                    }
                    if (fileshort.indexOf("TIME") >= 0) {
                        fileshort = c.replaceString(fileshort, "TIME", Session.getTimeString());
                    }
                    if (fileshort.indexOf("SERVER") >= 0) {
                        fileshort = c.replaceString(fileshort, "SERVER", c.toServerAddress(c.getSetting(5343)));
                    }
                    if (fileshort.indexOf("DATE") >= 0) {
                        fileshort = c.replaceString(fileshort, "DATE", Session.getDateTimeString());
                    }
                    if (callid.length() > 0 && fileshort.indexOf("CALLID") >= 0) {
                        fileshort = c.replaceString(fileshort, "CALLID", callid);
                    }
                    if (suser.length() > 0 && fileshort.indexOf("USER") >= 0) {
                        fileshort = c.replaceString(fileshort, "USER", suser);
                    }
                    if (scaller.length() > 0 && fileshort.indexOf("CALLER") >= 0) {
                        fileshort = c.replaceString(fileshort, "CALLER", scaller);
                    }
                    if (scalled.length() > 0 && fileshort.indexOf("CALLED") >= 0) {
                        fileshort = c.replaceString(fileshort, "CALLED", scalled);
                    }
                    // Backslashes become slashes and quote characters become underscores before
                    // the URL is logged and used; the retry path stage below does the same for
                    // more characters.
                    if (sfinalurl.contains("\\")) {
                        sfinalurl = c.replaceString(sfinalurl, "\\", "/");
                    }
                    if (sfinalurl.contains("'")) {
                        sfinalurl = c.replaceString(sfinalurl, "'", "_");
                    }
                    if (sfinalurl.contains("\"")) {
                        sfinalurl = c.replaceString(sfinalurl, "\"", "_");
                    }
                    c.log(c.uploadLogLevel, "EVENT, http upload to: " + sfinalurl + " from file: " + filepath + " (" + fileshort + ")");
                    step = 6;
                    // Only URLs starting with lowercase "https" or uppercase "HTTPS" trigger
                    // prepareHttps; a mixed-case scheme doesn't.
                    if (sfinalurl.indexOf("https") == 0 || sfinalurl.indexOf("HTTPS") == 0) {
                        c.prepareHttps();
                    }
                    boolean bprotocolchanged = false;
                    boolean burlmodprotocolchanged = false;
                    int retrystage = 0; // 0: tls version, 3: modified path
                    step = 64310;
                    // Five passes are allowed, but retrystage only grows and a failure with
                    // retrystage at 4 is rethrown. Traced with no preferred protocol and a
                    // successful property write: pass 1 fails, pass 2 switches TLS and ends with
                    // retrystage 1, pass 3 moves it through 2 and 3, may rewrite the path and ends
                    // at 4, so a third failure is thrown. If the TLS switch is skipped or its
                    // write fails, the path stage runs on pass 2 and the second failure is thrown.
                    for (int trycount = 0; trycount <= 4; trycount++) {
                        try {
                            step = 64311;
                            // A stream left from a failed pass is closed before reconnecting;
                            // close errors are ignored.
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Throwable e) {
                                }
                                out = null;
                            }
                            if (conn != null) {
                                conn = null;
                            }
                            step = 64000;
                            if (trycount > 0) { //retry
                                if (retrystage == 0) {
                                    if (preferredTlsProtocol.length() < 1) {
                                        step = 64001;
                                        String oldTls = tlsProtocol;
                                        // Toggle: an empty value, TLS, TLSv1.1 or TLSv1.0 becomes
                                        // TLSv1.2, and anything else becomes TLS. Example: the
                                        // default TLSv1.2 retries with TLS.
                                        if (tlsProtocol.length() < 1 || tlsProtocol.equalsIgnoreCase("TLS") || tlsProtocol.equalsIgnoreCase("TLSv1.1") || tlsProtocol.equalsIgnoreCase("TLSv1.0")) { // step down in preference
                                            tlsProtocol = "TLSv1.2";
                                        } else {
                                            tlsProtocol = "TLS";
                                        }
                                        // If the property can't be set, the TLS stage is given up
                                        // and the same pass goes straight on to the path stage.
                                        if (Session.setSystemProperty("https.protocols", tlsProtocol)) {
                                            c.log(5, "EVENT, retry with TLS version: " + tlsProtocol + " (old was: " + oldTls + ")");
                                            bprotocolchanged = true;
                                        } else {
                                            retrystage++;
                                        }
                                    } else {
                                        retrystage++;
                                    }
                                }
                                // Stages 1 and 2 only advance the counter, leading into the path
                                // stage within the same pass.
                                if (retrystage == 1) {
                                    retrystage++;
                                }
                                
                                if (retrystage == 2) {
                                    step = 64002;
                                    retrystage++;
                                }
                                
                                if (retrystage == 3) { // modify the path
                                    step = 64004;
                                    // The path is changed only when the URL holds one of these
                                    // characters or ends with an audio extension; otherwise this
                                    // pass retries the URL unchanged.
                                    if (sfinalurl.contains("?") || sfinalurl.contains("|")
                                            || sfinalurl.contains("{") || sfinalurl.contains("}")
                                            || sfinalurl.contains("<") || sfinalurl.contains(">")
                                            || sfinalurl.contains("^") || sfinalurl.contains("'")
                                            || sfinalurl.contains("\"") || sfinalurl.contains("\\")
                                            || sfinalurl.contains("[") || sfinalurl.contains("]")
                                            || sfinalurl.endsWith(".wav") || sfinalurl.endsWith(".mp3") || sfinalurl.endsWith(".gsm") || sfinalurl.endsWith(".ogg")) {
                                        step = 64005;
                                        if (burlmodprotocolchanged) { // put back protocol
                                            sfinalurl = "https" + sfinalurl.substring("http".length());
                                        }
                                        // The TLS toggle is applied again, so a switch from
                                        // TLSv1.2 to TLS goes back to TLSv1.2 for the path retry.
                                        if (bprotocolchanged) { // undo from before protocol change
                                            if (tlsProtocol.length() < 1 || tlsProtocol.equalsIgnoreCase("TLS") || tlsProtocol.equalsIgnoreCase("TLSv1.1") || tlsProtocol.equalsIgnoreCase("TLSv1.0")) { // step down in preference
                                                tlsProtocol = "TLSv1.2";
                                            } else {
                                                tlsProtocol = "TLS";
                                            }
                                            Session.setSystemProperty("https.protocols", tlsProtocol);
                                        }
                                        // The query part is cut at the question mark by
                                        // truncateAt, then each remaining special character
                                        // becomes an underscore and backslashes become slashes.
                                        if (sfinalurl.contains("?")) {
                                            sfinalurl = c.truncateAt(sfinalurl, "?", true);
                                        }
                                        if (sfinalurl.contains("\\")) {
                                            sfinalurl = c.replaceString(sfinalurl, "\\", "/");
                                        }
                                        if (sfinalurl.contains("[")) {
                                            sfinalurl = c.replaceString(sfinalurl, "[", "_");
                                        }
                                        if (sfinalurl.contains("]")) {
                                            sfinalurl = c.replaceString(sfinalurl, "]", "_");
                                        }
                                        if (sfinalurl.contains("|")) {
                                            sfinalurl = c.replaceString(sfinalurl, "|", "_");
                                        }
                                        if (sfinalurl.contains("{")) {
                                            sfinalurl = c.replaceString(sfinalurl, "{", "_");
                                        }
                                        if (sfinalurl.contains("}")) {
                                            sfinalurl = c.replaceString(sfinalurl, "}", "_");
                                        }
                                        if (sfinalurl.contains("<")) {
                                            sfinalurl = c.replaceString(sfinalurl, "<", "_");
                                        }
                                        if (sfinalurl.contains(">")) {
                                            sfinalurl = c.replaceString(sfinalurl, ">", "_");
                                        }
                                        if (sfinalurl.contains("'")) {
                                            sfinalurl = c.replaceString(sfinalurl, "'", "_");
                                        }
                                        if (sfinalurl.contains("\"")) {
                                            sfinalurl = c.replaceString(sfinalurl, "\"", "_");
                                        }
                                        if (sfinalurl.contains("^")) {
                                            sfinalurl = c.replaceString(sfinalurl, "^", "_");
                                        }
                                        if (sfinalurl.endsWith(".wav") || sfinalurl.endsWith(".mp3") || sfinalurl.endsWith(".gsm") || sfinalurl.endsWith(".ogg")) {
                                            int f = sfinalurl.lastIndexOf("/");
                                            if (f > ("http" + "://x/").length()) {
                                                sfinalurl = sfinalurl.substring(0, f);
                                            }
                                        }
                                        c.log(5, "EVENT, retry with changed http path: " + sfinalurl);
                                    }
                                }
                                // Moves past the stage just used, so the next failure goes on to
                                // the next stage.
                                retrystage++;
                                
                                step = 64006;
                            }
                            step = 65000;
                            URL uploadUrl = new URL(sfinalurl);
                            conn = uploadUrl.openConnection();
                            step = 65001;
                            conn.setDoOutput(true); // Triggers POST.
                            step = 65002;
                            // 10 s to connect and 20 s per read. The X- headers carry the expanded
                            // name, the call data and the server address; the boundary in
                            // Content-Type must match the one written into the body.
                            conn.setConnectTimeout(10000);
                            conn.setAllowUserInteraction(false);
                            conn.setReadTimeout(20000);
                            conn.setRequestProperty("X-type", "fileupload");
                            conn.setRequestProperty("X-filename", fileshort);
                            conn.setRequestProperty("X-user", suser);
                            conn.setRequestProperty("X-caller", scaller);
                            conn.setRequestProperty("X-called", scalled);
                            conn.setRequestProperty("X-callid", callid);
                            conn.setRequestProperty("X-server", c.toServerAddress(c.getSetting(5343)));
                            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                            step = 65003;
                            // Getting the output stream opens the connection, so it is the last
                            // step that can fail inside the retry loop; once it succeeds the loop
                            // ends.
                            out = conn.getOutputStream();
                            break;
                        } catch (Throwable e) {
                            c.logException(5, "upload error cannot open url oop: " + Session.intToString(step) + " at trycount: " + Session.intToString(trycount) + " url: " + sfinalurl + " short: " + fileshort, e);
                            // A retry happens only while the app isn't exiting and no stop was
                            // requested; otherwise, or when the stages are used up, the error goes
                            // to the handler below, which notifies and logs.
                            if (trycount < 4 && retrystage < 4 && !Session.appExiting && !c.stopRequested) {
                                continue; // retry
                            }
                            throw e;
                        }
                    }
                    step = 6003;
                    // autoFlush matters because header text goes through writer while the file
                    // bytes go straight to out. Each part must be flushed before the raw write so
                    // the bytes arrive in order.
                    writer = new PrintWriter(new OutputStreamWriter(out, charset), true); // true = autoFlush, important!
                    
                    step = 6004;
                    // First part: a text field named param whose value is "filename".
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
                    writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                    writer.append(CRLF).append(mparam).append(CRLF).flush();
                    
                    // Send binary file.
                    step = 6005;
                    File binaryFile = new File(filepath);
                    step = 6006;
                    // Second part: the file, named with the expanded stored name.
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileshort + "\"").append(CRLF);
                    String guessedContentType = "";
                    // The audio types match the extension anywhere after the first character, not
                    // only at the end: "a.wav.bak" is sent as audio/x-wav. Other names use the JDK
                    // guess from the local file's name, then application/octet-stream when that
                    // yields nothing.
                    if (fileshort.indexOf(".wav") > 0) {
                        guessedContentType = "audio/x-wav";
                    } else {
                        if (fileshort.indexOf(".mp3") > 0) {
                            guessedContentType = "audio/mpeg";
                        } else {
                            if (fileshort.indexOf(".gsm") > 0) {
                                guessedContentType = "audio/x-gsm";
                            } else {
                                if (fileshort.indexOf(".ogg") > 0) {
                                    guessedContentType = "audio/ogg";
                                }
                            }
                        }
                    }
                    if (guessedContentType.length() < 1) {
                        try {
                            guessedContentType = URLConnection.guessContentTypeFromName(binaryFile.getName());
                        } catch (Throwable ex) {
                        }
                    }
                    if (guessedContentType == null || guessedContentType.length() < 1) {
                        guessedContentType = "application/octet-stream";
                    }
                    writer.append("Content-Type: " + guessedContentType).append(CRLF);
                    writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                    writer.append(CRLF).flush();
                    
                    step = 6007;
                    try {
                        // httpUploadMode picks how the body length is sent. Any non-zero value
                        // below 3 asks for fixed-length streaming with the file size when that is
                        // between 1 and 2147483645 bytes: mode 2 always, other such modes only
                        // above 5242880 bytes. Mode 3 uses chunked streaming in 1 MiB chunks for
                        // files of at least 5242880 bytes, mode 4 for every file, and 0 or values
                        // above 4 set nothing. Errors from these calls are only logged.
                        if (c.httpUploadMode != 0 && c.httpUploadMode < 3) {
                            long lenprecalc = c.getFileLength(filepath);
                            if (lenprecalc > 0 && lenprecalc < 2147483646L) {
                                if (c.httpUploadMode == 2 || lenprecalc > 5242880) {
                                    c.log(5, "EVENT, http set precalculated content length " + Session.longToString(lenprecalc));
                                    ((HttpURLConnection) conn).setFixedLengthStreamingMode((int)lenprecalc);
                                }
                            } else {
                                c.log(5, "EVENT, http (warn) content length was not preset " + Session.longToString(lenprecalc));
                            }
                        } else {
                            if (c.httpUploadMode == 3 || c.httpUploadMode == 4) {
                                boolean bsetchunked = true;
                                long lenprecalc = -2;
                                if (c.httpUploadMode == 3) {
                                    lenprecalc = c.getFileLength(filepath);
                                    // Example: mode 3 with a 3,000,000-byte file stays below
                                    // 5242880, so chunked streaming is not set.
                                    if (lenprecalc < 5242880) {
                                        bsetchunked = false;
                                    }
                                }
                                if (bsetchunked) {
                                    c.log(5, "EVENT, http set chuned streaming " + Session.longToString(lenprecalc));
                                    ((HttpURLConnection) conn).setChunkedStreamingMode(1048576);
                                } else {
                                    c.log(5, "EVENT, http (warn) not set chuned streaming " + Session.longToString(lenprecalc));
                                }
                            }
                        }
                    } catch (Throwable ez) {
                        c.logException(5, "http apply httpuploadmode", ez);
                    }
                    
                    c.accountFileTransfer(filepath, 40000L);
                    in = new BufferedInputStream(new FileInputStream(filepath));
                    int reallenwritten = 0;
                    step = 11;
                    
                    byte[] buffer = new byte[2048];
                    // The file is copied in 2048-byte blocks straight to the request stream,
                    // bypassing writer; reallenwritten counts the bytes and later decides success.
                    for (int lenread = 0; (lenread = in.read(buffer)) != -1;) {
                        out.write(buffer, 0, lenread);
                        reallenwritten += lenread;
                    }
                    
                    step = 6009;
                    try {
                        out.flush();
                    } catch (Throwable e) {
                        c.logException(5, "http upload flush a", e);
                    }
                    writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.
                    
                    // End of multipart/form-data.
                    writer.append("--" + boundary + "--").append(CRLF).flush();
                    
                    step = 6010;
                    try {
                        writer.flush();
                    } catch (Throwable e) {
                        c.logException(5, "http upload flush b", e);
                    }
                    try {
                        out.flush();
                    } catch (Throwable e) {
                        c.logException(5, "http upload flush c", e);
                    }
                    try {
                        // The response code is read whether or not writing succeeded. If it cannot
                        // be read, the upload failed.
                        responseCode = ((HttpURLConnection) conn).getResponseCode(); // force response
                        c.log(5, "EVENT, http response: " + Session.intToString(responseCode));
                    } catch (Throwable e) {
                        c.logException(4, "http upload cannot obtain response code", e);
                        throw e;
                    }
                    step = 6011;
                    // Codes 400 to 699 count as failure; any other code, 3xx included, counts as
                    // success when at least one byte was sent.
                    if (responseCode >= 400 && responseCode < 700) {
                        c.sendNotification("VREC,-1,4,3," + sfinalurl + ",server response code " + Session.intToString(responseCode) + ",AUTO");
                        c.log(c.uploadLogLevel, "WARNING, http upload server response code is " + Session.intToString(responseCode) + " with data uploaded " + Session.intToString(reallenwritten) + " bytes for http upload to: " + sfinalurl + " from file: " + filepath + " (" + fileshort + ")");
                    } else {
                        if (reallenwritten > 0) {
                            success = true; // at least one byte written
                            // Keeping the working protocol makes later uploads start with it and
                            // skip the TLS retry stage.
                            if (tlsProtocol.length() > 0) {
                                preferredTlsProtocol = tlsProtocol;
                            }
                            if (c.uploadRetryMode > 0 && c.pendingUploads.length() > 0) {
                                // Every entry of this upload is cleared from the list, as a whole
                                // "short,path," pair, including duplicate entries.
                                c.pendingUploads = ("," + c.pendingUploads).replaceAll("(?<=,)" + Pattern.quote(queued), "").substring(1);
                                c.quariVia.asynccfgsave = Session.currentTime();
                            }
                            c.sendNotification("VREC,-1,3,3," + sfinalurl + ",uploaded " + Session.intToString(reallenwritten) + " bytes,AUTO");
                            c.log(c.uploadLogLevel, "EVENT, http upload finished successfully " + Session.intToString(reallenwritten) + " bytes for http upload to: " + sfinalurl + " from file: " + filepath + " (" + fileshort + ")");
                        } else {
                            c.sendNotification("VREC,-1,4,3," + sfinalurl + ",no upload data,AUTO");
                            c.log(c.uploadLogLevel, "WARNING, http no data uploaded " + Session.intToString(reallenwritten) + " bytes for http upload to: " + sfinalurl + " from file: " + filepath + " (" + fileshort + ") to " + sfinalurl);
                        }
                    }
                } catch (Throwable e) {
                    // The URL here is the one the upload went to (the default one for the default-URL
                    // constructors).
                    if (e != null) {
                        // Any error from building the URL through reading the response lands here;
                        // the URL and message are escaped before going into the comma-separated
                        // notification.
                        c.sendNotification("VREC,-1,4,3," + c.escape(sfinalurl) + "," + c.escape("upload error7 " + e.getMessage()) + ",AUTO");
                    } else {
                        c.sendNotification("VREC,-1,4,3," + c.escape(sfinalurl) + ",upload error6,AUTO");
                    }
                    c.logError(2, "http upload error1 to " + sfinalurl + " (" + fileshort + " " + Session.intToString(step) + ")", e);
                }
                // The input stream is closed first, then the request stream, then the writer, then
                // the connection; each close ignores its own failure.
                try {
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (Throwable e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        }
                        catch (Throwable e) {
                        }
                    }
                    if (writer != null) {
                        try {
                            writer.close();
                        }
                        catch (Throwable e) {
                        }
                    }
                    // Only an HTTP connection can be disconnected; clearing the locals drops the
                    // references to the streams and connection.
                    if (conn instanceof HttpURLConnection) {
                        ((HttpURLConnection) conn).disconnect();
                    }
                    conn = null;
                    out = null;
                    writer = null;
                    in = null;
                } catch (Throwable e) {
                    c.logException(5, "http upload close err " + fileshort, e);
                }
                
            } catch (Throwable e) {
                if (e != null) {
                    // Reached when setup before the main handler fails or a handler itself throws;
                    // the notification uses the url field, which stays empty for the constructors
                    // that don't take a URL.
                    c.sendNotification("VREC,-1,4,3," + c.escape(url) + "," + c.escape("upload error x " + e.getMessage()) + ",AUTO");
                } else {
                    c.sendNotification("VREC,-1,4,3," + c.escape(url) + ",upload error x,AUTO");
                }
                c.logError(2, "http upload error4 " + fileshort, e);
            }
            try {
                // Deletion needs useDefaults and keepmode 2, plus one of: the upload succeeded,
                // retries are off, or this is a retry with uploadRetryMode 1. Example: with
                // uploadRetryMode 2 a failed retry keeps its file. Besides the path, the variants
                // changeExtension yields for wav, mp3, ogg and gsm are deleted and lastRecordFile
                // is cleared.
                if (useDefaults && keepmode == 2
                        && (success || c.uploadRetryMode < 1
                        || (isretry && c.uploadRetryMode < 2))
                        ) {
                    c.log(5, "EVENT, removing local file " + filepath);
                    c.deleteFile(filepath);
                    c.deleteFile(c.changeExtension(filepath, "wav"));
                    c.deleteFile(c.changeExtension(filepath, "mp3"));
                    c.deleteFile(c.changeExtension(filepath, "ogg"));
                    c.deleteFile(c.changeExtension(filepath, "gsm"));
                    c.lastRecordFile = "";
                } else {
                    // When an upload fails and retries are enabled, the file is kept and
                    // re-queued, unless its "short,path," entry is already in the list.
                    if (!success && c.uploadRetryMode > 0 && !isretry) { // on failure always try saving the file if enabled
                        c.log(5, "EVENT, not removing local file h on fail and later retry: " + filepath);
                        // Example: while the constructor's "a.wav,/r/a.wav," is still listed
                        // nothing is appended, so repeated failures don't stack duplicate entries.
                        if (!c.pendingUploads.contains(queued)) {
                            c.pendingUploads = c.pendingUploads + queued;
                            c.quariVia.asynccfgsave = Session.currentTime();
                        }
                    } else {
                        c.log(5, "EVENT, not removing local file i on cfg keep (" + Session.intToString(keepmode) + " / " + Session.intToString(c.recordKeepSetting) + ") " + filepath);
                    }
                }
            } catch (Throwable e) {
                c.logError(2, "http upload error5 " + fileshort, e);
            }
        } catch (Throwable e) {
            // Catches anything the inner handlers throw themselves; only a fixed marker is logged,
            // not the exception.
            Session.logFatal("FATALCATCH: hv564ddsdhhh");
        }
    }
    /*---------------------------*/
}
