/*
 * Sends one plain-text mail over a raw SMTP socket, either on its own thread or by a direct call.
 * configure only stores the message fields, and send does the same with sender, login, host and
 * port left empty. run then passes the stored fields to sendMail, so they must be set before
 * start. sendMail fills in defaults from session.localDomain, opens the socket and runs the SMTP
 * dialogue through sendLine, which writes one command and reads one reply line using the reader
 * and writer fields that sendMail sets up.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class SmtpClient extends Thread
{

    /**
     * Both are opened by sendMail for each connection; sendLine uses them, so it may only run
     * after they are set.
     */
    BufferedReader reader;
    PrintWriter writer;
    Session session;
    String subject;
    String body;
    String recipient;
    String sender;
    String username;
    String password;
    String host;
    /**
     * -1 means unset; sendMail then picks 25, or 2025 when the host is empty too.
     */
    int port;

    public SmtpClient()
    {
        session = null;
        subject = "";
        body = "";
        recipient = "";
        sender = "";
        username = "";
        password = "";
        host = "";
        port = -1;
        setName("SMTPClient");
    }

    private void sendLine(String s)
        throws IOException
    {
        sendLine(s, false);
    }

    // hidden lines are sent as usual but masked in the log
    private void sendLine(String s, boolean hidden)
        throws IOException
    {
        if(session != null)
        {
            session.logMessage(5, "EVENT, SMTP send: " + (hidden ? "***" : s));
        }
        if(s != null)
        {
            writer.println(s);
            writer.flush();
        }
        // Reads one reply line per call and only logs it; the dialogue goes on whatever reply code
        // the server sends.
        String t = reader.readLine();
        if(session != null)
        {
            session.logMessage(5, "EVENT, SMTP rec: " + t);
        }
    }

    /**
     * Stores the message with every connection setting empty or -1, so sendMail fills in its
     * defaults; nothing is sent until run.
     */
    public boolean send(String subj_, String body_, String recip_)
    {
        return configure(subj_, body_, recip_, "", "", "", "", -1);
    }

    public boolean configure(String subj_, String body_, String recip_, String sender_, String usr_, String pas_, String host_, int port_)
    {
        subject = subj_;
        body = body_;
        recipient = recip_;
        sender = sender_;
        username = usr_;
        password = pas_;
        host = host_;
        port = port_;
        return true;
    }

    public void run()
    {
        sendMail(subject, body, recipient, sender, username, password, host, port);
    }

    public boolean sendMail(String subj_, String body_, String recip_, String sender_, String usr_, String pas_, String host_, int port_)
    {
        // step marks progress so that the catch can log how far the dialogue got.
        int step = 0;
        Socket s = null;
        try
        {
            step = 2;
            if(session == null)
            {
                session = Session.instance();
            }
            session.beginThread("SMTPClient");
            session.setState("ftp9");
            if(session == null)
            {
                return false;
            }
            if(subj_.length() < 1 && body_.length() < 1)
            {
                session.logMessage(5, "WARNING, SMTP no subjecjt ");
                return false;
            }
            step = 3;
            session.logMessage(5, "EVENT, SMTP begin");
            // With neither login nor sender given, both become the cmailer address at localDomain,
            // with the fixed default password.
            if(usr_.length() < 1 && sender_.length() < 1)
            {
                step = 4;
                usr_ = "cmailer@" + session.localDomain;
                sender_ = "cmailer@" + session.localDomain;
                pas_ = "SMTP_PASSWORD_PLACEHOLDER";
            }
            step = 5;
            // A sender given alone is also used as the login, and a login given alone as the
            // sender.
            if(sender_.length() < 1)
            {
                sender_ = usr_;
            }
            if(usr_.length() < 1)
            {
                usr_ = sender_;
            }
            if(pas_.length() < 1 && usr_.equals("cmailer@" + session.localDomain))
            {
                pas_ = "SMTP_PASSWORD_PLACEHOLDER";
            }
            if(recip_.length() < 1)
            {
                recip_ = "support@" + session.localDomain;
            }
            // Example: an empty host with port -1 connects to localDomain on port 2025; a host
            // given with port 0 connects on port 25.
            if(host_.length() < 1)
            {
                host_ = session.localDomain;
                port_ = 2025;
            }
            if(port_ < 1)
            {
                port_ = 25;
            }
            step = 6;
            s = new Socket(host_, port_);
            step = 7;
            // Each readLine waits at most 5 seconds; a timeout throws and ends in the catch, which
            // logs the current step.
            s.setSoTimeout(5000);
            step = 71;
            // SMTP lines end with CRLF whatever this system's line separator is
            writer = new PrintWriter(s.getOutputStream()) { @Override public void println() { print("\r\n"); } };
            step = 8;
            reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
            step = 9;
            if(writer == null || reader == null)
            {
                session.logMessage(5, "WARNING, SMTP cannot get connection");
                return false;
            }
            step = 10;
            session.logMessage(5, "EVENT, SMTP start to sent");
            step = 11;
            // Reads the server greeting without sending anything first.
            sendLine(null);
            step = 12;
            session.refresh();
            try
            {
                InetAddress.getLocalHost().getHostName();
            }
            catch(Throwable _ex) { }
            step = 13;
            String myhost = "mail." + session.localDomain;
            sendLine("HELO " + myhost);
            // AUTH LOGIN runs only when a password is set; it sends the login and the password
            // Base64-encoded and masks the password in the log.
            if(pas_.length() > 0)
            {
                step = 14;
                sendLine("AUTH LOGIN");
                sendLine(Base64Codec.encode(usr_));
                sendLine(Base64Codec.encode(pas_), true);
            }
            step = 15;
            sendLine("MAIL FROM: " + sender_);
            sendLine("RCPT TO: " + recip_);
            sendLine("DATA");
            step = 16;
            session.logMessage(6, "EVENT, SMTP send: Subject: " + subj_);
            // Header lines and the body are written without reading replies, because the server
            // answers only after the terminating dot.
            writer.println("Subject:" + subj_);
            writer.println("From:" + sender_);
            writer.println("To:" + recip_);
            writer.println("Content-Type: text/plain");
            writer.println("");
            step = 17;
            // A body over 15 characters is logged as its first 10 characters plus "..."; for
            // example, a 20-character body logs 10 characters, while a 15-character body is logged
            // whole.
            if(body_.length() > 15)
            {
                session.logMessage(6, "EVENT, SMTP send body: " + body_.substring(0, 10) + "...");
            } else
            {
                session.logMessage(6, "EVENT, SMTP send body: " + body_);
            }
            writer.println(body_);
            // A line holding a single dot ends the DATA section; its reply is read before the
            // socket is closed.
            sendLine(".");
            step = 18;
            s.close();
            step = 19;
            session.logMessage(5, "EVENT, SMTP finished");
            return true;
        }
        catch(Throwable t)
        {
            // step names the last step reached, so the log shows which stage failed.
            Session.instance().log(5, "EVENT, SMTP send (" + Session.intStr(step) + ") ", t);
            // closing the socket closes its streams too
            if(s != null)
            {
                try { s.close(); } catch(IOException _ex) { }
            }
        }
        return false;
    }
}
