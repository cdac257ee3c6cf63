/*
 * Downloads one file through a URL connection on its own thread, then either writes it to a local
 * file or appends it as text to the session's downloadedText. run() first fills in missing values.
 * The file name comes from the URL's last separator segment, the target from the file name, and
 * the URL from the session settings. It then substitutes the FILENAME placeholder or appends the
 * name, and forces a binary transfer type. The byte count decides the outcome: zero is logged and
 * reported as a failure, while a positive count in MODE_SAVE hands the target file to the session.
 * downloadToMemory is cleared after every attempt, so each in-memory download has to set it again.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FtpDownloader extends  Thread
{

  /**
   * Shared session that supplies settings, logging, the separator and the in-memory buffer, and
   * receives the result.
   */
  Session phone=null;
  String url="";
  String fileName="";
  String targetFile="";
  public static final int MODE_DEFAULT=0;
  /**
   * With MODE_SAVE, run passes a non-empty download to handleDownloadedFile; with MODE_DEFAULT the
   * file is only stored.
   */
  public static final int MODE_SAVE=1;
  int mode=MODE_DEFAULT;
  
  public FtpDownloader(Session n,String url2,String f1,String t1,int modex)
   {
    phone=n;
    url=url2;
    fileName=f1;
    targetFile=t1;
    mode=modex;
   }
  /**
   * Leaves url empty, so run takes it from the session's ftpUrl, and keeps MODE_DEFAULT.
   */
  public FtpDownloader(String f1,String t1)
   {
    phone=Session.getInstance();
    fileName=f1;
    targetFile=t1;
   }

  // hides the user info part of an url so that no password is logged
  private static String maskCredentials(String u)
   {
    if (u==null) { return u; }
    int start=u.indexOf("://");
    int at=u.lastIndexOf('@');
    if (start>=0 && at>start)
       {
        return u.substring(0,start+3)+"***"+u.substring(at);
       }
    return u;
   }

  @Override
  public void run()
  {
  try
  {  
  // s records the last step reached and is included in the error logs; sum is the total number of
  // bytes read and alone decides success.
  int s=0;
  int sum=0;
  try
  {
    s=1;
    phone.setThreadName("FTPDownload");
    phone.setCheckpoint("ftp8");
    s=2;
    if (fileName.length()<1)
       {
        if (url.length()>0 && url.lastIndexOf(phone.fileSeparator)>=0)
              {
                fileName=url.substring(url.lastIndexOf(phone.fileSeparator)+1);
              }
        else
              {
                fileName=url;
              }
       }
       if (targetFile.length()<1)
           {
            if (fileName.length()>0 && fileName.lastIndexOf(phone.fileSeparator)>=0)
              {
                targetFile=fileName.substring(fileName.lastIndexOf(phone.fileSeparator)+1);
              }
        else
              {
                targetFile=fileName;
              }
           }
     if (url.length()<1)
        {
          url=phone.ftpUrl;
        }
      // A URL with credentials is built from session values only when no URL was configured and
      // ftpAccess is at least 2.
      if (url.length()<1 && phone.ftpAccess>=2)
       {
        String pw=phone.decrypt("encrypted__3__FiIQWVgCExRoAw8MVFYA");
        url=phone.decrypt("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==")+pw+"@"+phone.decode(phone.ftpHost,27)+"/FILENAME";
       }
      int p1=url.indexOf("FILENAME");
      if (p1>0)
            {
             s=5;
             url=url.substring(0,p1)+fileName+url.substring(p1+8);
            }
      else if (url.length()>0 )
             {
              url=url+"/"+fileName;
             }
             else
             {
              url=fileName;
             }
     if (url.indexOf("type=")<1)
           {
            // ";type=i" is the FTP URL typecode for image (binary) transfer.
            url=url+";type=i";
           }
     phone.log(phone.ftpLogLevel,"EVENT, ftp download from: "+maskCredentials(url)+" to file: "+targetFile);
     s=6;
     FileOutputStream fileOut=null;
     BufferedInputStream inStream =null;
     try
      {
       s=7;
       URL url2=new URL(url);
       s=8;
       URLConnection urlConnection=url2.openConnection();
       s=9;
       // Ten-second connect and read limits make a stalled server end the download with an error
       // instead of blocking the thread.
       urlConnection.setConnectTimeout(10000);
       urlConnection.setReadTimeout(10000);
       urlConnection.setAllowUserInteraction(false); 
       s=10;
       inStream=new BufferedInputStream(urlConnection.getInputStream());
       s=11;
       // In memory mode no file is opened and the bytes go to downloadedText instead.
       if (phone.downloadToMemory==0)
           {
            fileOut=new FileOutputStream(targetFile);
           }
      s=12;
      int readbytes=0;
      byte[]  data = new byte[1024];
      while ((readbytes = inStream.read(data)) >= 0)
          {
                if (phone.downloadToMemory!=0)
                     {
                      phone.downloadedText+=Session.bytesToString(data,0,readbytes);
                      }
                      else if (fileOut!=null)
                      {
                       fileOut.write(data,0,readbytes);
                      }
                sum+= readbytes;
          }
     s=13;
     }
     catch (Throwable e)
      {
         phone.logError(2,"ftp dowload error A ("+Session.intToStr(s)+")",e);
      }
      // Closing happens in its own block, so the streams are released even after a transfer error;
      // close failures are ignored.
      try
       {
        if (fileOut!=null) { fileOut.close(); }
        if (inStream!=null) { inStream.close(); }
        }
      catch (Throwable ca)
       {
       }
       phone.downloadToMemory=0L;
       if (sum>0)
           {
            phone.log(phone.ftpLogLevel,"EVENT, ftp download finished successfully "+Session.intToStr(sum)+" bytes from "+maskCredentials(url)+" to file: "+targetFile);
           }
           else
           {
            phone.log(2,"WARNING, ftp download failed from "+maskCredentials(url)+" to file: "+targetFile);
           }
        // The file is handed on only if bytes arrived and the instance was created with MODE_SAVE.
        if (sum>0 && mode==FtpDownloader.MODE_SAVE)
           {
             phone.handleDownloadedFile(false,targetFile);
           }

        }
        catch (Throwable e1)
        {
           phone.logError(2,"ftp dowload error B ("+Session.intToStr(s)+")",e1);
        }
        try
        {
          // Runs even if the block above threw, so the memory flag is always cleared and an empty
          // download is always reported.
          phone.downloadToMemory=0L;
          if (sum<1)
             {
             phone.reportDownloadError("ERROR: download failed",targetFile);
             }
        }
        catch (Throwable e5)
        {
           phone.logError(2,"ftp dowload error BB ("+Session.intToStr(s)+")",e5);
        }
}
  catch (Throwable e2)
     {
        Session.logFatal("FATALCATCH: hv99955aadsd");
     }
}
}
