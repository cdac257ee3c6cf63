/*
 * NatChecker runs on its own thread to learn the public UDP address and port that this host has
 * behind a NAT. It binds a local UDP socket on a chosen even port and may first wait for a
 * Mediaench object to report UPnP progress. It then sends short probes to one or two servers and
 * parses their text replies. The results go into shared Session fields such as stunPublicIp,
 * publicIp, publicPort, natMatch, natCheckState, natBindPort and natCheckFailed, where other code
 * reads them. Another thread may call terminate() at any time; it sets the stopped flag and closes
 * the socket, which ends a blocked receive so that the probe loop can exit.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// STUN class
//

public class NatChecker extends Thread{
     InetAddress address = null;
     /**
      * The session that supplies the port choices, settings and logging, and that receives every
      * result; most uses check it for null first.
      */
     Session phone = null;
     /**
      * Set only by terminate(). detectNat checks it between binds, host lookups, sends and
      * receives, so the thread stops soon after a terminate() call.
      */
     boolean stopped = false; 
     /**
      * Holds the socket from bind until it is closed, either by terminate() or at the end of
      * detectNat; terminate() may set it to null at any moment.
      */
     DatagramSocket socket = null; 
     /**
      * When true, detectNat does not poll Mediaench for up to mediaenchWaitMs before it checks the
      * UPnP result.
      */
     boolean skipMediaWait = false;
     
     /**
      * The constructor only names the thread and keeps the session; the caller must still call
      * start() before run() executes.
      */
     public NatChecker(Session _phone)
     {
          setName("Natcheck"); 
          phone = _phone; 
     }
     
     /**
      * Marks the start time, runs the whole detection, then clears phone.natChecker so the session
      * drops its reference to this finished thread. Any Throwable is swallowed, so the thread
      * always ends quietly.
      */
     public void run()
     {

          try
          {
               phone.threadStarted("natcheck"); 
               
               if (phone != null)
                    phone.natCheckStart = quarivia.Session.now();

               detectNat();
               
               if (phone != null)
               {
                    // Once detection returns, the start timestamp is replaced by the value 1.
                    phone.natCheckStart = 1;
                    phone.natChecker = null; // GC
               }
          }
          catch (Throwable t)
          {
          }
     }
     
     /**
      * Meant to be called from another thread while detectNat may be blocked in receive. Closing
      * the socket makes that receive throw, and the probe loop then sees stopped and breaks.
      */
     public void terminate()
     {
          try
          {
               stopped = true; 
               if (socket != null)
               {
                    log(5, "EVENT,udp nat terminated"); 
                    try
                    {
                         socket.close();
                    }
                    catch(Throwable t){}
                    // After this, detectNat's final cleanup finds a null field and skips its own
                    // close.
                    socket = null;
               }
          }
          catch (Throwable t)
          {
          }
     }
     
     /**
      * Messages at level 1 or below are always written; higher levels are written only up to
      * phone.logLevel. For example, with logLevel 3, levels 0 to 3 pass and 4 is dropped. The
      * suffix marks the line as coming from this checker.
      */
     void log(int level, String logstr)
     {
          if (phone == null || 
              ( ! (level <= 1 || level <= phone.logLevel) ) )
               return;
          logstr = logstr + " [stun natcheck]";
          phone.writeLog(level, logstr); 
     }
     
     /**
      * Runs in order: choose a start port, bind, optionally check UPnP, then probe and parse
      * replies. The step variable is updated as it goes, so an exception log shows how far it got.
      * natupdated starts true, so a failure before probing begins does not set natCheckFailed.
      */
     public void detectNat()
     {
          boolean natupdated = true;
          try{
               socket = null; 
               
               int portSource = 0; 
               // Progress marker copied into the exception log text, such as "udp nat in (20)", to
               // show which stage threw.
               int step = 0;
          
               try{
            	   step = 1;
                    // natCheckState is 1 while binding and probing, 2 after the probe loop ends,
                    // and 3 when no port could be bound.
                    phone.natCheckState = 1;
                    // try to bind socket
                    
                    int portstart = 0;
                    
                    // Start port priority: random ports first, then a signaling port above 70
                    // other than 16100, a saved port above 70, a last local port above 1024, then
                    // the same signaling and saved ports with any positive value, then
                    // natLocalPort, publicPort, and finally a random port. portSource records the
                    // branch (1 to 10) for the logs. Example: randomPorts false, signalingPort
                    // 16100 and savedPort 5060 gives portSource 3 and portstart 5060.
                    if (phone.randomPorts )
                    {
                         portstart =  phone.randomInt(10000, 20000);
                         portSource = 1;  
                    }
                    else if (phone.signalingPort > 70 && phone.signalingPort != 16100)
                    {
                         portstart = phone.signalingPort;
                         portSource = 2; 
                    }
                    else if (phone.savedPort > 70)
                    {
                         portstart = phone.savedPort;
                         portSource = 3; 
                    }
                    else if (phone.lastLocalPort > 1024)
                    {
                         portstart = phone.lastLocalPort;
                         portSource = 4; 
                    }
                    else if (phone.signalingPort > 0 && phone.signalingPort != 16100)
                    {
                         portstart = phone.signalingPort;
                         portSource = 5; 
                    }
                    else if (phone.savedPort > 0)
                    {
                         portstart = phone.savedPort;
                         portSource = 6; 
                    }
                    else if (phone.natLocalPort > 0)
                    {
                         portstart = phone.natLocalPort;
                         portSource = 7; 
                    }
                    else if (phone.publicPort > 0)
                    {
                         portstart = phone.publicPort;
                         portSource = 8; 
                    }
                    else
                    {
                         if (phone.wideRandomPorts || Session.forceWideRandomPorts)
                         {
                              // The wide range reaches 63000; the default range stays between
                              // 10000 and 20000.
                              portstart =  phone.randomInt(10000, 63000);
                              portSource = 9; 
                         }
                         else
                         {
                              portstart =  phone.randomInt(10000, 20000);
                              portSource = 10; 
                         }
                         if (portstart%2 != 0 )
                              portstart++; 
                    }
                    step = 2;
                    // Every source is rounded up to an even port here, so 5061 becomes 5062. The
                    // bind loop then steps by 2 and tries only even ports.
                    if (portstart%2 != 0 )
                         portstart++; 
                    
                    // -12 means that no bind is in progress. During the loop the field shows the
                    // port being tried, and every exit path sets -12 again.
                    phone.natBindPort = -12;
                    boolean bindfailed = false; 
                    boolean bindok = false; 
                    // Tries at most 15 ports, from portstart to portstart + 28. For 5062 that is
                    // 5062, 5064 and so on up to 5090. The first success breaks the loop and
                    // leaves portstart equal to the bound port.
                    for (int bind = portstart; bind < portstart + 30; bind+=2)
                    {
                         try{
                              phone.natBindPort = bind; 
                              socket = new DatagramSocket(bind);
                              if (bind == portstart)
                              {
                                   socket.setReuseAddress(true);
                              }
                              if (phone.traceLevel >= 3)
                                   log(3, "EVENT,udp nat bind to port " + Session.intToStr(bind) + " (byf: " + Session.intToStr(portSource) + ")" ); 
                              portstart = bind; 
                            
                              bindok = true; 
                              break; 
                         }catch(Throwable udpex)
                         {
                              if (phone.traceLevel >= 3)
                                   phone.logException(3, "udp nat bind (" + Session.intToStr(bind) + "/" + Session.intToStr(portSource) + ")", udpex);
                              // Records that at least one port failed, so a later success can be
                              // logged as a fallback.
                              bindfailed = true;
                              // After terminate() there are no more bind attempts; bindok stays
                              // false and the method takes the state 3 return below.
                              if (stopped)
                                   break;
                         }
                    }
                    // Logged only when a fallback port was used, meaning an earlier candidate
                    // failed before one bound.
                    if (bindfailed && bindok && phone.traceLevel >= 3)
                         log(3, "EVENT,udp nat bind succ to port " + Session.intToStr(portstart) + " (byf: " + Session.intToStr(portSource) + ")" ); 
                    
                    // With no socket the method returns from inside the try. The cleanup and the
                    // natCheckFailed block at the end are both skipped, and natCheckState 3 is
                    // left for callers.
                    if ( ! bindok)
                    {
                         socket = null;
                         phone.natCheckState = 3;
                         phone.natBindPort = -12; 
                         return;
                    }
                    else if (portstart > 0)
                    {
                         // lastLocalPort feeds source 4 of the port priority on the next run, so a
                         // later check tends to reuse this port.
                         phone.localUdpPort = portstart;
                         phone.lastLocalPort = portstart;
                    }


                    step = 3;
                    // do a call to upnp also .. to test upnp 
                    
                    try{
                         step = 4;
                         // The UPnP check needs both the global upnpMode and the session's
                         // permission. Any Throwable inside is logged at level 2 with the step,
                         // and probing then continues anyway.
                         if ((quarivia.Session.upnpMode > 0) && phone.upnpAllowed())
                         {
                              step = 5;
                              long startupnp = quarivia.Session.now();
                              if (phone.mediaench == null)
                              {
                                   // Mediaench is created once and kept on the session, so later
                                   // runs reuse it together with its current state.
                                   phone.mediaench = new Mediaench(phone, 0, true);
                              }
                              
                         
                              // A failure count kept in settings across runs: each failed check
                              // adds 1 up to 7, and a success resets it to 0.
                              int mediaenchfailcount = phone.getIntSetting("stat_mediaenchfailcount", 0);
                              
                              // Setting mediaenchWaitMs to 0 affects the session itself, so later
                              // checks skip the wait as well.
                              if (mediaenchfailcount >= 17)
                              {
                                   // stop the checks entire 
                                   phone.mediaenchWaitMs = 0;
                              }
                              
                              // Makes sure the waiting message is logged only once, on the first
                              // poll.
                              boolean firstinitupnp = true; 
                              
                              // wait for mediaench to load, at most mediaenchWaitMs
                              if (phone.mediaenchWaitMs > 0 && ! skipMediaWait && mediaenchfailcount < 4)
                              {
                                   step = 6;
                                   // maxPolls counts 100 ms polls. For example,
                                   // mediaenchWaitMs = 3000 gives up to 30 polls. The elapsed-time
                                   // check also caps the wait, because pause may take longer than
                                   // asked.
                                   int maxPolls = phone.mediaenchWaitMs/100; // 100 ms
                                   
                                   for (int i=0; i<maxPolls; i++)
                                   {
                                        if (quarivia.Session.now() - startupnp > phone.mediaenchWaitMs)
                                             break; 
                                        // A state of 2 or more ends the wait early, even though
                                        // only state 5 or more counts as success below.
                                        if (phone.mediaench.state >= 2)
                                             break; 
                                        
                                        if (firstinitupnp){
                                             firstinitupnp = false; 
                                             if (phone.traceLevel >= 4)
                                                  log(4, "EVENT,waiting for mediaench to load and init");
                                        }
                                        // A false result from pause also ends the wait at once.
                                        if ( ! quarivia.Session.pause(100))
                                             break; 
                                   }
                              }
                              step = 7;
                              // mediaench.state 5 or higher counts as a UPnP success. Values 2 to 4 only
                              // end the wait early.
                              if (phone.mediaench.state >= 5)
                              {
                                   if (phone.traceLevel >= 4)
                                        log(4, "EVENT,mediaench upnp ok " + Session.intToStr(phone.mediaench.state) +" " + Session.intToStr(Mediaench.maxState));
                                   
                                   // The setting is written only when it is not already 0.
                                   if (mediaenchfailcount > 0)
                                        phone.setIntSetting("stat_mediaenchfailcount", 0);
                              }
                              else
                              {
                                   if (phone.traceLevel >= 4)
                                        log(4, "EVENT,mediaench upnp fail " + Session.intToStr(phone.mediaench.state) +" " + Session.intToStr(Mediaench.maxState));
                                   
                                   // The count stops growing at 7. With the check above, counts 0
                                   // to 3 still wait for Mediaench, while counts 4 to 7 check its
                                   // state without waiting.
                                   if (mediaenchfailcount < 7)
                                        phone.setIntSetting("stat_mediaenchfailcount", mediaenchfailcount+1 );
                              }
                         }
                    }catch(Throwable step4ex)
                    {
                         phone.logException(2,"upnp nat inin (" + Session.intToStr(step) + ")", step4ex);
                    }
                    
                    step = 8;		
                    // Each probe carries this fixed short payload. The 1600-byte buffer can hold
                    // any reply, but replies longer than 1550 bytes are ignored below.
                    byte[] buf       = Session.stringToBytes("GG2");
                    byte[] receivebuf= new byte[1600]; 
                    
                    DatagramPacket packet;
                    // Both the 10 s overall limit and the 5 s limit for no reply are measured from
                    // this moment.
                    long startime = quarivia.Session.now();
                    int dotimes = 0;
                    String firstip = ""; 
                    int answers = 0;
                    
                    // Each receive blocks for at most 1200 ms, so a round with no reply takes
                    // about 1.2 s.
                    socket.setSoTimeout(1200); 
                    // From here on, natupdated turns true only when a non-empty reply arrives or a
                    // public address or port is filled in. Otherwise natCheckFailed is set at the
                    // end.
                    natupdated = false;
               
                    // firstServer and firstip hold the sender address and the reported ip:port of
                    // an accepted reply. A later reply from a different server that reports the
                    // same mapping counts as confirmation.
                    String firstServer = "";
                    
                    // When no server host is set, it is resolved from the session's server domain,
                    // and a fixed address is used when that does not give a valid IP. The value is
                    // kept on the session for later runs.
                    if (phone.stunServerHost.length() < 1)
                    {
                         phone.stunServerHost = phone.resolveHost("mnt." + phone.serverDomain );
                         if ( ! phone.isValidIp(phone.stunServerHost))
                              phone.stunServerHost = "203.0.113.180";
                    }
                    
                    step = 9;
                    // At most 5 rounds. Each round sends one or two probes and then waits for one
                    // reply, so a round can end early or break the loop.
                    for (dotimes = 0; dotimes < 5; dotimes++)
                    {
                         step = 10;
                         if (stopped)
                              break; 
                         
                         // Global server settings take priority. Both configured servers are
                         // probed every round, on ports 44446 and 44447, without the firstServer
                         // skipping used below.
                         if (quarivia.Session.stunServer1.length() > 1)
                         {
                              step = 11;
                              // test by send 2 requests
                              DatagramPacket testpacket1  = new DatagramPacket(buf, buf.length,InetAddress.getByName(quarivia.Session.stunServer1), 44446);    
                              socket.send(testpacket1); 
                              
                              step = 12;
                              if (quarivia.Session.stunServer2.length() > 1)
                              {
                                   testpacket1  = new DatagramPacket(buf, buf.length,InetAddress.getByName(quarivia.Session.stunServer2), 44447);    
                                   socket.send(testpacket1); 
                              }
                              step = 13;
                         }
                         else
                         {
                              step = 14;
                              boolean sendrequest = false; 
                              
                              // The host is resolved again each round. Because name lookup can
                              // block, stopped is checked right after it.
                              String stunip1 = phone.resolveHost(phone.stunServerHost); 
                              if (stopped)
                                   break;
                              step = 1401;
                              if ( ! phone.isValidIp(stunip1))
                                   stunip1 = "203.0.113.180";
                              
                              step = 1402;
                              // firstServer is empty until the first valid reply, then holds the
                              // address that replied. Once it matches the host name string the
                              // first probe is no longer sent.
                              if ( ! firstServer.equals(phone.stunServerHost))
                              {
                                   step = 1408;
                                   // sendrequest records whether this round sent anything, which
                                   // decides below whether to wait for a reply.
                                   sendrequest = true;
                                   InetAddress netaddr = InetAddress.getByName(stunip1); 
                                   step = 1409;
                                   if (netaddr == null)
                                   {
                                        step = 1423;
                                   }
                                   DatagramPacket testpacket1   = new DatagramPacket(buf, buf.length,netaddr, 44446);    
                                   socket.send(testpacket1); 
                              }
                              
                              step = 1403;
                              String stunip2 = phone.resolveHost("stun.phonevendor.example"); 
                              if (stopped)
                                   break;
                              
                              step = 1404;
                              if ( ! phone.isValidIp(stunip2))
                                   stunip2 = "203.0.113.179";

                              step = 1405;
                              // The second server on port 44447 is probed unless it was the one
                              // that already answered.
                              if ( ! firstServer.equals(stunip2))
                              {
                                   sendrequest = true;
                                   step = 1406;
                                   InetAddress netaddr = InetAddress.getByName(stunip2); 
                                   step = 1410;
                                   if (netaddr == null)
                                   {
                                        step = 1421;
                                   }
                                   DatagramPacket testpacket2  = new DatagramPacket(buf, buf.length,netaddr, 44447);    
                                   socket.send(testpacket2);
                              }

                              else if (dotimes > 1 && ! firstServer.equals("203.0.113.180"))
                              {
                                   // Reached from the third round on when the second server
                                   // answered first and that answer did not come from the fallback
                                   // address; the first server's address is then probed on port
                                   // 44447 instead.
                                   sendrequest = true;
                                   step = 1407;
                                   InetAddress netaddr = InetAddress.getByName(stunip1); 
                                   step = 1411;
                                   if (netaddr == null)
                                   {
                                        step = 1422;
                                   }
                                   DatagramPacket testpacket2  = new DatagramPacket(buf, buf.length,netaddr, 44447);    
                                   socket.send(testpacket2);
                              }
                              
                              step = 15;
                              // If nothing was sent this round, no reply is expected, so the loop
                              // ends instead of waiting.
                              if ( ! sendrequest || stopped)
                                   break; 
                         }
                         
                         if (stopped)
                              break; 
                         
                         step = 16;
                         packet = null;
                         // A timeout or a socket closed by terminate() lands in this catch. The
                         // packet is then left empty, so the flag and time checks below decide
                         // whether to go on.
                         try{
                              packet   = new DatagramPacket(receivebuf, receivebuf.length);    
                              socket.receive(packet);    
                         }
                         catch(Throwable t){
                              packet.setLength(0);
                         }

                         if (stopped)
                              break;                          
                         
                         // The session shutting down, or more than 10 s since probing began, ends
                         // the loop whatever state it is in.
                         if (phone.shuttingDown || quarivia.Session.now() - startime > 10000)   // too long not detected
                              break;

                         if (packet != null) {
                              step = 17;
                              // Any non-empty datagram, even one that cannot be parsed, counts as
                              // proof that UDP traffic arrives.
                              if (packet.getLength() > 0)
                              {
                                   phone.lastUdpReceived = quarivia.Session.now();
                                   phone.udpFailCount = 0; 
                              }
                              
                              if (packet.getLength() > 1550)
                              {
                                   // procedure error
                              }
                              else if (packet.getLength() < 1)
                              {
                                   // A round without data ends the loop once 5 s have passed. With
                                   // 1.2 s timeouts, the fifth empty receive comes at about 6 s,
                                   // which is past that limit.
                                   if ((quarivia.Session.now() - startime > 5000))      // there have been no reply
                                   {
                                        break; 
                                   } 
                                   else
                                        quarivia.Session.pause(1);
                              }
                              else
                              {
                                   step = 18;
                                   // Any non-empty reply of 1550 bytes or less counts as an
                                   // update, even when the text below does not parse into a usable
                                   // address.
                                   natupdated = true;
                                   
                                   String returnip = phone.addressToString(packet.getAddress());
                                   
                                   int returnport = packet.getPort();
                                   String stunresp = quarivia.Session.bytesToString(packet.getData(), 0, packet.getLength());
                                   
                                   step = 19;
                                   int ie = stunresp.indexOf(" is ");
                                   if (ie > 0)
                                   {
                                        step = 20;
                                        stunresp = stunresp.substring( ie + 4); 
                                        String arip = stunresp.substring(0, stunresp.indexOf(':'));
                                        String arpo = stunresp.substring(stunresp.indexOf(':') + 1, stunresp.indexOf(';'));
                                        
                                        step = 21;
                                        // An optional field between ";k1= " and ";k2=" is decoded
                                        // and read as year-month. It is used only when the year is
                                        // 2021 to 2069 and the month is 0 to 13. A missing month
                                        // defaults to 99 and is rejected, and any parse error is
                                        // ignored. When accepted, serverDateExpiry is set to 5 to
                                        // 186 seconds from now.
                                        if (stunresp.indexOf(";k1= ") > 0)
                                        {
                                             try
                                             {
                                                  String vuilweg = stunresp.substring(stunresp.indexOf(";k1= ") + 5, stunresp.indexOf(";k2=")); 
                                                  String skype = phone.decodeString(vuilweg);
                                                  
                                                  int year_log = quarivia.Session.toInt(skype.substring(0, skype.indexOf('-')), 0);
                                                  int month_log = quarivia.Session.toInt(skype.substring(skype.indexOf('-') + 1), 99);
                                                  
                                                  if (year_log > 2020 && year_log < 2070 && month_log >= 0 && month_log < 14)
                                                  {
                                                       phone.serverYear = year_log;
                                                       phone.serverMonth = month_log;
                                                       phone.serverDateExpiry = quarivia.Session.now() + 1000 * phone.randomBetween(5, 186);
                                                  }
                                                  
                                             }catch(Throwable t)
                                             {
                                             }
                                        }
                                        
                                        
                                        step = 22;
                                        arip = phone.normalizeIp(arip, 10, false);                        
                                        // A port that is not a number parses as 0 and fails the
                                        // apor > 0 test below.
                                        int apor = quarivia.Session.toInt(arpo, 0);
                                        step = 23;
                                        // A reply is used only with a positive port and an IP
                                        // longer than 3 characters that is valid, not ignored and
                                        // not reserved. answers counts these accepted replies.
                                        if (apor > 0
                                             && arip.length() > 3 
                                             && phone.isValidIp(arip) 
                                             && ! phone.isIgnoredIp(arip)
                                             && ! phone.isReservedIp(arip))
                                        {
                                             step = 24;
                                             answers++;
                                             
                                             // successfull get a stun from a server       
                                             phone.stunPublicIp = arip;
                                             phone.stunPublicPort = apor;
                                             // The reported address is recorded as known and
                                             // stored in stunPublicIp whatever the useStun setting
                                             // is.
                                             phone.addKnownAddress(arip);
                                             
                                             if (phone.traceLevel >= 6)
                                                  log(6, "EVENT,stun answer received for local: " 
                                                      + phone.formatAddress(phone.getLocalIp(), portstart) 
                                                      + " as extern: " + phone.formatAddress(arip, apor) 
                                                      + " from server: " 
                                                      + phone.formatAddress(returnip, returnport)
                                                      ); 
                                             
                                             else if (phone.traceLevel >= 5) 
                                                  log(5, "EVENT,stun answer received for local: " 
                                                      + phone.formatAddress(phone.getLocalIp(), portstart) 
                                                      + " as extern: " + phone.formatAddress(arip, apor) 
                                                      + " from server port: " 
                                                      + Session.intToStr(returnport) 
                                                      ); 

                                             step = 25;
                                             // useStun rules: 0 never takes the address. 1
                                             // or 3 take it only when the public port equals the
                                             // local port (no port translation). 2 takes it with
                                             // any port. 4 and up also set publicIp without a
                                             // second server, and 5 and up set publicPort as well.
                                             if (Session.useStun > 0 && (Session.useStun == 2 || Session.useStun >= 4 || apor == portstart) ) 
                                             {
                                                  
                                                  step = 26;
                                                  // The reply matches the public address already set.
                                                  // natMatch becomes 2 when the port was kept and a
                                                  // second server at another address reported the same
                                                  // ip:port as the first. Under useStun 2 that
                                                  // confirmation alone is enough, under useStun 3 a
                                                  // kept port is enough, and under 4 or more natMatch
                                                  // becomes 1. In other cases natMatch keeps its old
                                                  // value.
                                                  if (apor == phone.publicPort 
                                                       && arip.equalsIgnoreCase(phone.publicIp))
                                                  {
                                                       // same port as its already set
                                                       
                                                       if (apor == portstart && firstServer.length() > 0 && ! firstServer.equals(returnip) && firstip.equals(phone.formatAddress(arip, apor)))
                                                                 phone.natMatch = 2;
                                                       else if (Session.useStun == 2 && firstServer.length() > 0 && ! firstServer.equals(returnip) && firstip.equals(phone.formatAddress(arip, apor)))
                                                            phone.natMatch = 2;
                                                       else if (Session.useStun == 3 && apor == portstart)
                                                            phone.natMatch = 2;
                                                       else if (Session.useStun >= 4)
                                                            phone.natMatch = 1;
                                                       
                                                       if (phone.traceLevel >= 3 )
                                                            log(3, "EVENT,stun addr is same as already changed addr: " 
                                                                + phone.formatAddress(phone.publicIp, phone.publicPort) 
                                                                + " match: " 
                                                                + Session.intToStr(phone.natMatch) 
                                                                );
                                                  }
                                                  else if (Session.useStun == 3 || (firstServer.length() > 0 && ! firstServer.equals(returnip) && firstip.equals(phone.formatAddress(arip, apor))  ))
                                                  {
                                                       // Taken under useStun 3, or when a second server at
                                                       // a different address confirms the first mapping.
                                                       // publicIp is filled only when it holds under 3
                                                       // characters, and publicPort only when it is below 3
                                                       // and the mode allows it. natMatch is 1 for a
                                                       // matching IP and 2 when the port is also confirmed
                                                       // by two servers. The loop then ends.
                                                       step = 27;
                                                       
                                                       if (phone.publicIp.length() < 3)
                                                       {
                                                            phone.detectedPublicIp = arip;   // keep this before setting publicIp!
                                                            phone.publicIp = arip;
                                                            natupdated = true;
                                                       }
                                                       
                                                       if (phone.publicPort < 3)
                                                       {
                                                            if (Session.useStun == 2 || Session.useStun >= 4 || portstart == phone.signalingPort)
                                                            {
                                                                 phone.detectedPublicPort = apor;
                                                                 phone.publicPort = apor;
                                                                 natupdated = true;
                                                            }
                                                       }
                                                       
                                                       if (arip.equalsIgnoreCase(phone.publicIp))
                                                       {
                                                            phone.natMatch = 1;
                                                            
                                                            if (apor == portstart || phone.publicPort == apor)
                                                                 if (firstServer.length() > 0 && ! firstServer.equals(returnip) && firstip.equals(phone.formatAddress(arip, apor)))
                                                                      phone.natMatch = 2;
                                                       }
                                                       
                                                       
                                                       // With fixed ports, the bound port is kept as
                                                       // natLocalPort, which is source 7 of the port
                                                       // priority on later runs.
                                                       if ( ! phone.randomPorts)
                                                       {
                                                            phone.natLocalPort  = portstart;
                                                       }
                                                       
                                                       step = 28;
                                                       
                                                       phone.addKnownAddress(arip);
                                                       phone.addKnownAddress(phone.formatAddress(arip, apor));
                                                       
                                                       if (phone.traceLevel >= 3)
                                                            log(3, "EVENT,udp nat detected public: " + phone.formatAddress(arip, apor) + 
                                                                " match: " + Session.intToStr(phone.natMatch) + 
                                                                " private: " +  phone.formatAddress(phone.getLocalIp(), portstart)
                                                                + " public: " 
                                                                + phone.formatAddress(phone.publicIp, phone.publicPort)
                                                                );
                                                       break; //  no second stun            
                                                  }
                                                  else if (Session.useStun >= 4)
                                                  {
                                                       // Under useStun 4 or more without confirmation, the
                                                       // address is still taken, and the port only under 5
                                                       // or more. There is no break here, so the loop goes
                                                       // on to record this reply and may collect another.
                                                       step = 29;    
                                                       
                                                       
                                                       if (phone.publicIp.length() < 4) 
                                                       {
                                                            phone.detectedPublicIp = arip;   // keep this before setting publicIp!
                                                            phone.publicIp = arip;
                                                            natupdated = true;
                                                            
                                                            phone.addKnownAddress(arip);
                                                       }
                                                       
                                                       
                                                       if (Session.useStun >= 5 && phone.publicPort < 4) 
                                                       {
                                                            phone.detectedPublicPort = apor;
                                                            phone.publicPort = apor;
                                                            natupdated = true;
                                                       }
                                                       
                                                       if (arip.equalsIgnoreCase(phone.publicIp))
                                                       {
                                                            phone.natMatch = 1;
                                                       }
                                                  }
                                                  else
                                                  {
                                                       // Reached under useStun 1 or 2 without confirmation.
                                                       // If an earlier reply reported a different ip:port,
                                                       // the NAT maps each destination differently, so
                                                       // natMatch becomes 0 and probing stops. It also
                                                       // clears a pending natRecheck value of 1.
                                                       if (firstip.length() > 0 && ! firstip.equals(phone.formatAddress(arip, apor)))
                                                       {
                                                            step = 30;  
                                                            // niet gelijk, indi geen sterke nat detectie
                                                            if (phone.traceLevel >= 3)
                                                                 log(3, "EVENT,udp nat not stable. local: " + phone.formatAddress(phone.getLocalIp(), portstart) 
                                                                     + " public: " + phone.formatAddress(arip, apor) + " oldchanged: " 
                                                                     + phone.formatAddress(phone.publicIp, phone.publicPort));
                                                            
                                                            phone.natMatch = 0;
                                                            
                                                            if (quarivia.Session.natRecheck == 1)
                                                            {
                                                                 quarivia.Session.natRecheck = 0;
                                                            }
                                                            break;  // no second chance
                                                       }
                                                  }
                                             }
                                             else
                                             {
                                                  // Reached when useStun is 0 or lower, or when it is
                                                  // 1 or 3 and the port was translated. A translated
                                                  // port sets natMatch to 0 and stops probing. An
                                                  // unchanged port only logs that detection is
                                                  // skipped, and the loop ends as well.
                                                  if (apor != portstart)
                                                  {
                                                       if (phone.traceLevel >= 3)
                                                            log(3, "EVENT,udp nat not simmetric. local: " + phone.formatAddress(phone.getLocalIp(), portstart) 
                                                                + " public: " + phone.formatAddress(arip, apor) + " oldchanged: " 
                                                                + phone.formatAddress(phone.publicIp, phone.publicPort));
                                                       
                                                       phone.natMatch = 0;
                                                       
                                                       if (quarivia.Session.natRecheck == 1)
                                                       {
                                                            quarivia.Session.natRecheck = 0;
                                                       }
                                                       break;
                                                  }
                                                  if (phone.traceLevel >= 3)
                                                       log(3, "EVENT,udp nat skip stun detect");
                                                  break;
                                             }
                                             
                                             step = 31;
                                             // Only branches that do not break reach this point,
                                             // so these fields hold the latest such reply, and the
                                             // next one is compared against them.
                                             firstServer = returnip; 
                                             firstip =  phone.formatAddress(arip, apor);
                                             if (phone.traceLevel >= 3)
                                                  log(3, "EVENT,udp nat from first server " + firstip);
                                             
                                        }
                                   }
                              }
                         }
                    } // for 
                    
                    // The loop has ended, either by a break or after 5 rounds, so the state is 2
                    // and the port marker goes back to -12.
                    phone.natCheckState = 2;
                    phone.natBindPort = -12;
               } 
               catch(Throwable e2)
               {
                    // An exception from bind, lookup, send or reply parsing ends all probing. The
                    // message includes the step number, and an access-denied message sets
                    // accessDenied unless terminate() caused the failure.
                    if (phone != null)
                         phone.logException(2, "udp nat in (" + Session.intToStr(step) + ") ", e2);
                    if (! stopped)
                         if (phone != null && e2 != null && e2.getMessage() != null && e2.getMessage().indexOf("cess deni") > 0)
                         {
                              phone.accessDenied = true; 
                         }
               }
               DatagramSocket s = socket; // terminate() may clear the field meanwhile
               if (s != null)
               {
                    // Closing here frees the port after both a normal end and an exception.
                    s.close();
                    socket = null;
               }
               
          } 
          catch(Throwable e2)
          {
               if (phone != null)    
                    phone.logException(2, "udp nat ex ", e2);
          }
          
          // Set only when probing started and no reply data arrived before the end or before an
          // exception; a bind failure returns earlier and never gets here.
          if ( ! natupdated && phone != null)
          {
               try
               {
                    phone.natCheckFailed = true;
                    phone.natBindPort = -12;
               }
               catch(Throwable t303){
                    
               }
          }

     }

}
