/*
 * Uploads one local file in a background thread to a URL built from a template, and keeps the
 * session's pending-upload list in step with the outcome. Each constructor fills the fields and,
 * when pendingUploadMode is above 0 and the upload is not untracked, normalizes remoteName and
 * appends a remoteName,fileName pair to core.pendingUploads. run() chooses a URL, replaces tokens
 * in it, copies the file through a URLConnection and reports the outcome through sendStatus and
 * the log. On success the pair is removed from the list; afterwards a primary mode-2 upload may
 * delete the local file and its siblings, and a failed tracked upload is put back on the list.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

public class FtpUploadThread
  extends Thread
{
  /**
   * Session that supplies settings, logging, status reporting and the shared pendingUploads string
   * that all upload threads edit.
   */
  Session core = null;
  String fileName = "";
  String remoteName = "";
  /**
   * Values below 1 are replaced in run() by core.uploadMode, then by core.defaultUploadMode; only
   * mode 2 can lead to deletion of the local file.
   */
  int mode = 3;
  /**
   * A primary upload may fall back to recordUploadUrl, picks the first decrypted part for a
   * built-in URL, and is the only kind that can delete local files.
   */
  boolean primary = false;
  /**
   * Explicit target template; when it is empty, run() falls back to URLs from the session.
   */
  String url = "";
  /**
   * The call fields replace the CALLID, USER, CALLER and CALLED tokens; an empty value leaves its
   * token in the URL.
   */
  String callId = "";
  String userId = "";
  String callerId = "";
  String calledId = "";
  /**
   * Makes every status message end in USER rather than AUTO.
   */
  boolean manual = false;
  /**
   * Set only by the six-argument constructor, and before its tracking check, so an untracked
   * upload never enters the pending list.
   */
  boolean untracked = false;
  
  /**
   * A primary upload to the session's URLs; an upmode below 1 leaves the choice of mode to run().
   */
  public FtpUploadThread(String filename, String remotefilename, Session xcore, int upmode)
  {
    try
    {
      setName("FTPUp");
      this.primary = true;
      this.core = xcore;
      this.fileName = filename;
      this.remoteName = remotefilename;
      this.mode = upmode;
      this.core.lastActivity = Session.now();
      // untracked is still false here, so only pendingUploadMode decides whether the upload is
      // tracked.
      if ((this.core.pendingUploadMode > 0) && (!this.untracked))
      {
        // pendingUploads is a flat comma list of remoteName,fileName pairs; run() removes entries
        // by these same strings, so the remote name is normalized as run() does it.
        this.remoteName = this.core.normalizeFileName(this.remoteName.length() < 1 ? this.fileName : this.remoteName);
        this.core.pendingUploads = (this.core.pendingUploads + this.remoteName + "," + this.fileName + ",");
        this.core.quariVia.asynccfgsave = Session.now();
      }
    }
    catch (Throwable thr)
    {
      this.core.logError(2, "FTPUpload ctor", thr);
    }
  }
  
  /**
   * Same as the first constructor, plus the manual and untracked flags.
   */
  public FtpUploadThread(String filename, String remotefilename, Session xcore, int upmode, boolean x_manual, boolean x_untracked)
  {
    try
    {
      setName("FTPUp7");
      this.primary = true;
      this.manual = x_manual;
      this.untracked = x_untracked;
      this.core = xcore;
      this.fileName = filename;
      this.remoteName = remotefilename;
      this.mode = upmode;
      this.core.lastActivity = Session.now();
      if ((this.core.pendingUploadMode > 0) && (!this.untracked))
      {
        this.remoteName = this.core.normalizeFileName(this.remoteName.length() < 1 ? this.fileName : this.remoteName);
        this.core.pendingUploads = (this.core.pendingUploads + this.remoteName + "," + this.fileName + ",");
        this.core.quariVia.asynccfgsave = Session.now();
      }
    }
    catch (Throwable thr)
    {
      this.core.logError(2, "FTPUpload ctor", thr);
    }
  }
  
  /**
   * A primary upload whose call details fill the call tokens of the URL.
   */
  public FtpUploadThread(String filename, String remotefilename, Session xcore, int upmode, String callid, String userid, String callerid, String calledid)
  {
    try
    {
      setName("FTPUp4");
      this.primary = true;
      this.core = xcore;
      this.fileName = filename;
      this.remoteName = remotefilename;
      this.mode = upmode;
      this.core.lastActivity = Session.now();
      this.callId = callid;
      this.userId = userid;
      this.callerId = callerid;
      this.calledId = calledid;
      if ((this.core.pendingUploadMode > 0) && (!this.untracked))
      {
        if (this.remoteName.length() < 1) {
          this.remoteName = this.core.normalizeFileName(this.fileName);
        } else {
          this.remoteName = this.core.normalizeFileName(this.remoteName);
        }
        this.core.pendingUploads = (this.core.pendingUploads + this.remoteName + "," + this.fileName + ",");
        this.core.quariVia.asynccfgsave = Session.now();
      }
    }
    catch (Throwable thr)
    {
      this.core.logError(2, "FTPUpload ctor", thr);
    }
  }
  
  /**
   * A non-primary upload to an explicit URL; mode stays 3 and primary stays false, so run() never
   * deletes the local file.
   */
  public FtpUploadThread(String xurl, String filename, String remotefilename, Session xcore)
  {
    try
    {
      setName("FTPUp2");
      this.primary = false;
      this.url = xurl;
      this.core = xcore;
      this.fileName = filename;
      this.remoteName = remotefilename;
      this.core.lastActivity = Session.now();
      if ((this.core.pendingUploadMode > 0) && (!this.untracked))
      {
        if (this.remoteName.length() < 1) {
          this.remoteName = this.core.normalizeFileName(this.fileName);
        } else {
          this.remoteName = this.core.normalizeFileName(this.remoteName);
        }
        this.core.pendingUploads = (this.core.pendingUploads + this.remoteName + "," + this.fileName + ",");
        this.core.quariVia.asynccfgsave = Session.now();
      }
    }
    catch (Throwable thr)
    {
      this.core.logError(2, "FTPUpload ctor2", thr);
    }
  }
  
  /**
   * Same as the previous constructor, plus the manual flag for status messages.
   */
  public FtpUploadThread(String xurl, String filename, String remotefilename, Session xcore, boolean bmanual)
  {
    try
    {
      setName("FTPUp27");
      this.manual = bmanual;
      this.primary = false;
      this.url = xurl;
      this.core = xcore;
      this.fileName = filename;
      this.remoteName = remotefilename;
      this.core.lastActivity = Session.now();
      if ((this.core.pendingUploadMode > 0) && (!this.untracked))
      {
        if (this.remoteName.length() < 1) {
          this.remoteName = this.core.normalizeFileName(this.fileName);
        } else {
          this.remoteName = this.core.normalizeFileName(this.remoteName);
        }
        this.core.pendingUploads = (this.core.pendingUploads + this.remoteName + "," + this.fileName + ",");
        this.core.quariVia.asynccfgsave = Session.now();
      }
    }
    catch (Throwable thr)
    {
      this.core.logError(2, "FTPUpload ctor2", thr);
    }
  }
  
  /**
   * A non-primary upload that takes its session from Session.getInstance() and has no URL of its
   * own, so run() uses core.uploadUrl or the built-in URL.
   */
  public FtpUploadThread(String filename, String remotefilename)
  {
    try
    {
      setName("FTPUp2");
      this.primary = false;
      this.core = Session.getInstance();
      this.fileName = filename;
      this.remoteName = remotefilename;
      this.core.lastActivity = Session.now();
      if ((this.core.pendingUploadMode > 0) && (!this.untracked))
      {
        if (this.remoteName.length() < 1) {
          this.remoteName = this.core.normalizeFileName(this.fileName);
        } else {
          this.remoteName = this.core.normalizeFileName(this.remoteName);
        }
        this.core.pendingUploads = (this.core.pendingUploads + this.remoteName + "," + this.fileName + ",");
        this.core.quariVia.asynccfgsave = Session.now();
      }
    }
    catch (Throwable thr)
    {
      this.core.logError(2, "FTPUpload ctor3", thr);
    }
  }
  
  @Override
  public void run()
  {
    // step records the stage reached and goes into the error logs; e.g. 99002 in a log means
    // getOutputStream() threw.
    int step = 1;
    // Set only after the stream has closed and at least one byte was sent; it drives the cleanup
    // at the end.
    boolean success = false;
    String filestring = "";
    try
    {
      try
      {
        this.core.threadStarted("FTPUpload");
        // With no local name, the remote name is read as the file; if both are empty, the thread
        // returns without a status message or cleanup.
        if (this.fileName.length() < 1) {
          this.fileName = this.remoteName;
        }
        if (this.fileName.length() < 1) {
          return;
        }
        this.core.checkpoint("ftp9");
        BufferedInputStream bin = null;
        OutputStream fout = null;
        step = 2;
        this.core.lastActivity = Session.now();
        try
        {
          step = 3;
          if (this.mode < 1) {
            this.mode = this.core.uploadMode;
          }
          if (this.mode < 1) {
            this.mode = this.core.defaultUploadMode;
          }
          // URL priority: this object's url, then recordUploadUrl for primary uploads, then
          // uploadUrl.
          String urlstring = this.url;
          if ((urlstring.length() < 1) && (this.primary)) {
            urlstring = this.core.recordUploadUrl;
          }
          if (urlstring.length() < 1) {
            urlstring = this.core.uploadUrl;
          }
          filestring = urlstring;
          String sxu;
          // With no URL configured and serviceLevel at least 2, a URL is assembled from decrypted
          // parts and the resolved server address. The primary flag chooses between two of these
          // parts, and a FILENAME token is left in the URL for the next step.
          if ((urlstring.length() < 1) && (this.core.serviceLevel >= 2))
          {
            String sxu0 = "";
            if (this.primary) {
              sxu0 = this.core.decrypt("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==");
            } else {
              sxu0 = this.core.decrypt("encrypted__3__FiIQWVgCExRoAw8MVFYA");
            }
            sxu = this.core.decrypt("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + sxu0 + "@" + this.core.resolveAddress(this.core.serverAddress, 27) + "/FILENAME";
            urlstring = sxu;
          }
          // If normalization yields an empty name, extractFileName(fileName) supplies the remote
          // name.
          if (this.remoteName.length() < 1) {
            this.remoteName = this.core.normalizeFileName(this.fileName);
          } else {
            this.remoteName = this.core.normalizeFileName(this.remoteName);
          }
          if (this.remoteName.length() < 1) {
            this.remoteName = this.core.extractFileName(this.fileName);
          }
          step = 4;
          // The slice skips the token found: "FILENAME" (8 characters) or "THEFILE" (7).
          int p = urlstring.indexOf("FILENAME");
          if (p < 0) {
            p = urlstring.indexOf("THEFILE");
          }
          if (p >= 0)
          {
            step = 5;
            urlstring = 
            
              urlstring.substring(0, p) + this.remoteName + urlstring.substring(p + (urlstring.startsWith("FILENAME", p) ? 8 : 7));
          }
          else if (urlstring.length() > 0)
          {
            urlstring = urlstring + "/" + this.remoteName;
          }
          else if (urlstring.length() < 1)
          {
            urlstring = this.remoteName;
          }
          // DATETIME and DATE_TIME are handled before DATE and TIME, which they contain. The
          // replacements run on the whole URL, including the inserted remote name, so a name
          // containing DATE is changed as well.
          if (urlstring.indexOf("DATETIME") >= 0) {
            urlstring = this.core.replaceToken(urlstring, "DATETIME", Session.dateTimeString());
          }
          if (urlstring.indexOf("DATE_TIME") >= 0) {
            urlstring = this.core.replaceToken(urlstring, "DATE_TIME", Session.dateTimeString());
          }
          if (urlstring.indexOf("DATE") >= 0) {
            urlstring = this.core.replaceToken(urlstring, "DATE", Session.dateString());
          }
          if (urlstring.indexOf("TIME") >= 0) {
            urlstring = this.core.replaceToken(urlstring, "TIME", Session.timeString());
          }
          if (urlstring.indexOf("SERVER") >= 0) {
            urlstring = this.core.replaceToken(urlstring, "SERVER", this.core.toHostName(this.core.getSetting(5343)));
          }
          // The counter goes up on every attempt, and COUNTER is replaced in the URL, so that
          // remoteName stays the name the pending list holds.
          int counter;
          // Locking on Session.class makes the increment and the read one step across all upload
          // threads, so concurrent uploads never get the same value.
          synchronized (Session.class) {
            counter = Session.uploadCounter += 1;
          }
          if (urlstring.indexOf("COUNTER") >= 0) {
            urlstring = this.core.replaceToken(urlstring, "COUNTER", Session.intToString(counter));
          }
          // Call tokens are replaced only when a value was given; otherwise the literal token
          // stays in the URL.
          if ((this.callId.length() > 0) && (urlstring.indexOf("CALLID") >= 0)) {
            urlstring = this.core.replaceToken(urlstring, "CALLID", this.callId);
          }
          if ((this.userId.length() > 0) && (urlstring.indexOf("USER") >= 0)) {
            urlstring = this.core.replaceToken(urlstring, "USER", this.userId);
          }
          if ((this.callerId.length() > 0) && (urlstring.indexOf("CALLER") >= 0)) {
            urlstring = this.core.replaceToken(urlstring, "CALLER", this.callerId);
          }
          if ((this.calledId.length() > 0) && (urlstring.indexOf("CALLED") >= 0)) {
            urlstring = this.core.replaceToken(urlstring, "CALLED", this.calledId);
          }
          p = urlstring.indexOf("type=");
          if (p < 1) {
            urlstring = urlstring + ";type=i";
          }
          filestring = urlstring;
          // hide the credentials part of the url in logs unless detailed logging is on
          if ((filestring.indexOf('@') > 0) && (this.core.logLevel < 5))
          {
            filestring = 
              filestring.substring(filestring.indexOf('@'));
          }
          this.core.log(this.core.eventLogLevel, "EVENT, ftp upload to: " + filestring + " from file: " + this.fileName + " (" + this.remoteName + ")");
          step = 6;
          this.core.waitForFile(this.fileName, 40000L);
          bin = new BufferedInputStream(new FileInputStream(this.fileName));
          // The file is copied in chunks of 2048 bytes.
          byte[] buffer = new byte[2048];
          int n_read = 0;
          step = 7;
          // A malformed URL string throws here, and the catch below reports it with step 7.
          URL url = new URL(urlstring);
          step = 8;
          if (url == null)
          {
            this.core.sendStatus("VREC,-1,4,2," + this.core.escape(filestring) + ",cannot create url," + (this.manual ? "USER" : "AUTO"));
            this.core.log(2, "ERROR, cannot create ftp url " + this.remoteName);
          }
          else
          {
            step = 88;
            URLConnection conn = url.openConnection();
            step = 9;
            if (conn == null)
            {
              this.core.sendStatus("VREC,-1,4,2," + this.core.escape(filestring) + ",cannot open connection," + (this.manual ? "USER" : "AUTO"));
              this.core.log(2, "ERROR, cannot open ftp connection for  ftp upload to: " + filestring + " from file: " + this.fileName + " (" + this.remoteName + ")");
            }
            else
            {
              step = 99;
              this.core.lastActivity = Session.now();
              step = 99001;
              // A 10-second connect timeout and a 30-second read timeout stop an unresponsive
              // server from blocking the thread indefinitely.
              conn.setConnectTimeout(10000);
              conn.setReadTimeout(30000);
              conn.setAllowUserInteraction(false);
              step = 99002;
              
              fout = conn.getOutputStream();
              
              step = 99003;
              if (fout == null)
              {
                this.core.sendStatus("VREC,-1,4,2," + filestring + ",cannot open stream," + (this.manual ? "USER" : "AUTO"));
                this.core.log(2, "ERROR, cannot open ftp stream for  ftp upload to: " + filestring + " from file: " + this.fileName + " (" + this.remoteName + ")");
              }
              else
              {
                step = 10;
                this.core.lastActivity = Session.now();
                int total = 0;
                step = 11;
                while ((n_read = bin.read(buffer)) != -1)
                {
                  step = 111;
                  fout.write(buffer, 0, n_read);
                  step = 112;
                  total += n_read;
                  
                  // lastActivity is refreshed after every chunk, so a long transfer keeps showing
                  // activity.
                  this.core.lastActivity = Session.now();
                  step = 113;
                }
                step = 12;
                // The close completes the transfer, so a failure of it or of the flush fails the
                // upload.
                fout.flush();
                fout.close();
                // An empty source file counts as a failure even though the stream closed, so
                // success stays false and the file stays pending.
                if (total > 0)
                {
                  success = true;
                  if ((this.core.pendingUploadMode > 0) && (this.core.pendingUploads.length() > 0))
                  {
                    // Every entry of this upload goes, as a whole remoteName,fileName pair, so that
                    // the other entries stay as they are.
                    this.core.pendingUploads = ("," + this.core.pendingUploads).replaceAll("(?<=,)" + Pattern.quote(this.remoteName + "," + this.fileName + ","), "").substring(1);
                    this.core.quariVia.asynccfgsave = Session.now();
                  }
                  // The third status field is 3 only here, on success; every failure report in
                  // this class uses 4.
                  this.core.sendStatus("VREC,-1,3,2," + this.core.escape(filestring) + ",uploaded " + Session.intToString(total) + " bytes," + (this.manual ? "USER" : "AUTO"));
                  this.core.log(this.core.eventLogLevel, "EVENT, ftp upload finished successfully " + Session.intToString(total) + " bytes for ftp upload to: " + filestring + " from xfile: " + this.fileName + " (" + this.remoteName + ")");
                }
                else
                {
                  this.core.sendStatus("VREC,-1,4,2," + this.core.escape(filestring) + ",no upload data," + (this.manual ? "USER" : "AUTO"));
                  this.core.log(this.core.eventLogLevel, "WARNING, ftp upload error no data uploaded " + Session.intToString(total) + " bytes for ftp upload to: " + filestring + " from xfile: " + this.fileName + " (" + this.remoteName + ")");
                }
              }
            }
          }
        }
        catch (Throwable thr)
        {
          // Every failure inside the transfer block, including a throwing flush or close, ends up
          // here. The log gets step and, at logLevel 5 or above, filestring.
          if (thr != null) {
            this.core.sendStatus("VREC,-1,4,2," + this.core.escape(filestring) + "," + this.core.escape("upload error " + thr.getMessage()) + "," + (this.manual ? "USER" : "AUTO"));
          } else {
            this.core.sendStatus("VREC,-1,4,2," + this.core.escape(filestring) + ",upload error," + (this.manual ? "USER" : "AUTO"));
          }
          if (this.core.logLevel >= 5) {
            this.core.logError(2, "ftp upload error1 (" + this.remoteName + " " + Session.intToString(step) + ") to " + filestring, thr);
          } else {
            this.core.logError(2, "ftp upload error1 (" + this.remoteName + " " + Session.intToString(step) + ")", thr);
          }
        }
        // This close runs after every outcome of the transfer block, so the file handle is
        // released even after a failure partway through.
        try
        {
          this.core.lastActivity = Session.now();
          if (bin != null) {
            bin.close();
          }
          if (fout != null) {
            fout.close();
          }
        }
        catch (Throwable thr)
        {
          this.core.logError(4, "ftp upload error3 " + this.remoteName, thr);
        }
      }
      catch (Throwable thr)
      {
        // This catch covers failures outside the transfer block, such as in threadStarted or
        // checkpoint; their message is marked with "x".
        if (thr != null) {
          this.core.sendStatus("VREC,-1,4,2," + this.core.escape(filestring) + "," + this.core.escape("upload error x " + thr.getMessage()) + "," + (this.manual ? "USER" : "AUTO"));
        } else {
          this.core.sendStatus("VREC,-1,4,2," + this.core.escape(filestring) + ",upload error x," + (this.manual ? "USER" : "AUTO"));
        }
        this.core.logError(2, "ftp upload error4 " + this.remoteName, thr);
      }
      try
      {
        // Deletion needs a primary upload in mode 2 and one of three things: success, tracking
        // off, or an untracked upload while pendingUploadMode is 1. For example, a failed tracked
        // primary upload with pendingUploadMode 1 keeps its file and moves to the next branch.
        if ((this.primary) && (this.mode == 2) && (
          (success) || (this.core.pendingUploadMode < 1) || ((this.untracked) && (this.core.pendingUploadMode < 2))))
        {
          this.core.log(5, "EVENT, removing local file " + this.fileName);
          this.core.deleteFile(this.fileName);
          // Siblings with the same base name and the listed audio extensions are removed too.
          this.core.deleteFile(this.core.withExtension(this.fileName, "wav"));
          this.core.deleteFile(this.core.withExtension(this.fileName, "mp3"));
          this.core.deleteFile(this.core.withExtension(this.fileName, "ogg"));
          this.core.deleteFile(this.core.withExtension(this.fileName, "gsm"));
          this.core.lastRecordFile = "";
        }
        else if ((!success) && (this.core.pendingUploadMode > 0) && (!this.untracked))
        {
          this.core.log(5, "EVENT, not removing local file a " + this.fileName);
          // The pair is re-added only when its exact text is missing, so an entry still present
          // from the constructor is not duplicated.
          if (!this.core.pendingUploads.contains(this.remoteName + "," + this.fileName + ","))
          {
            this.core.pendingUploads = (this.core.pendingUploads + this.remoteName + "," + this.fileName + ",");
            this.core.quariVia.asynccfgsave = Session.now();
          }
        }
        else
        {
          this.core.log(5, "EVENT, not removing local file b " + this.fileName);
        }
        this.core.lastActivity = Session.now();
      }
      catch (Throwable thr)
      {
        this.core.logError(2, "ftp upload error5 " + this.remoteName, thr);
      }
    }
    catch (Throwable thrx)
    {
      Session.logFatal("FATALCATCH: hv564ddsd");
    }
  }
}
