/*
 * A single consumer thread does the sending: producers call enqueue, which appends under the
 * queue's lock and notifies, while run loops on take and passes each non-empty string to sendToJs.
 * take blocks in timed waits until the queue holds an item. It maps null entries and the close
 * marker to an empty string, so the loop sends nothing for them. shutdown sets stopped and wakes
 * the waiter so the loop sees the flag and exits.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Drains a queue of strings on its own thread and hands each one to session.sendData, so producers
 * never block on sending.
 */
public class JsSenderThread extends Thread
{

    /**
     * A synchronized list, but enqueue and take also lock on it explicitly so that the emptiness
     * check, the wait and the removal happen as one step.
     */
    public List queue = null;
    /**
     * Checked by run on each pass; once it is true, the loop exits after the current take returns.
     */
    boolean stopped = false;
    Session session = null;
    SipStack owner = null;

    public JsSenderThread(Session session_)
    {
        session = session_;
        queue = Collections.synchronizedList(new LinkedList());
    }

    public void shutdown()
    {
        try
        {
            stopped = true;
            wakeWaiters();
        }
        catch(Throwable t) { }
    }

    public void wakeWaiters()
    {
        try
        {
            if(queue == null)
            {
                return;
            }
            // notifyAll here runs without holding the queue's monitor, which makes Java throw
            // IllegalMonitorStateException unless the caller already holds it; the catch then
            // enqueues the close marker, and enqueue notifies under the lock.
            queue.notifyAll();
        }
        catch(Throwable t)
        {
            try
            {
                enqueue("CLOSEDATA98222");
            }
            catch(Throwable _ex) { }
        }
    }

    /**
     * Returns true only when sendData returned without throwing; a failure is logged and reported
     * as false.
     */
    boolean sendToJs(String s)
    {
        try
        {
            if(s == null)
            {
                return false;
            }
            session.sendData(s);
            return true;
        }
        catch(Throwable t)
        {
            session.log(2, "jssenderSend", t);
        }
        return false;
    }

    public boolean enqueue(String s)
    {
        if(queue == null || s == null)
        {
            return false;
        }
        synchronized(queue)
        {
            queue.add(s);
            // Wakes a waiting take so it picks the item up at once instead of at the end of its
            // wait slice.
            queue.notifyAll();
        }
        return true;
    }

    /**
     * Returns the next item; returns an empty string when there is no queue or the entry is null
     * or the close marker, and null if waiting or removal throws.
     */
    public String take()
    {
        try
        {
            String data = "";
            if(queue == null)
            {
                return "";
            }
            synchronized(queue)
            {
                // Waits in slices: 200 ms while connected or with no session, 2000 ms otherwise,
                // rechecking emptiness after each wake.
                for(; queue != null && queue.isEmpty(); queue.wait(session == null || session.connected ? 200L : 2000L))
                {
                }
                if(queue != null && !queue.isEmpty())
                {
                    data = (String)queue.remove(0);
                    if(data == null)
                    {
                        data = "";
                    }
                    if(data.equals("CLOSEDATA98222"))
                    {
                        data = "";
                    }
                }
            }
            return data;
        }
        catch(Throwable t)
        {
            if(session.connected != true)
            {
                session.logError(3, "JSSenderGetData", t);
            }
            return null;
        }
    }

    public void run()
    {
        try
        {
            // pos records the last stage reached, so the error log names where a failure happened.
            int pos = 0;
            session.beginThread("jssender");
            session.logEvent(5, "EVENT, start jssender thread", true);
            session.endThread("jssender");
            while(stopped == false) 
            {
                try
                {
                    pos = 17;
                    String s = take();
                    pos = 18;
                    if(s != null && s.length() > 0)
                    {
                        pos = 19;
                        sendToJs(s);
                    } else
                    if(!stopped)
                    {
                        // The 10 ms sleep keeps an empty result, such as the close marker, from
                        // spinning the loop.
                        session.sleep(10L);
                    }
                    pos = 20;
                }
                catch(Throwable t)
                {
                    session.logError(3, "jssenderthread " + Session.intStr(pos), t);
                    if(!stopped)
                    {
                        // Backs off 100 ms after a failure so a repeating error does not flood the
                        // log.
                        Session.pause(100L);
                    }
                }
            }
            shutdown();
        }
        catch(Throwable t)
        {
            Session.fatal("FATALCATCH: yf5455wevt23");
            return;
        }
    }
}
