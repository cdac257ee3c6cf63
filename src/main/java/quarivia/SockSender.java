/*
 * Runs a background thread that sends queued SendItem buffers through one TunnelClientSocket.
 * Producers call enqueue, which appends to the synchronized sendQueue and notifies. run waits on
 * that queue, moves all of its entries into pendingBatch under the queue's lock, then sends each
 * item outside the lock through sendBytes and marks it sent by zeroing its length. getCacheSize,
 * getCacheCount and getDelayLevel read the two lists and oldestItemTime from other threads to
 * report the backlog. shutdown sets stopRequested, so the loop sends what is still queued and then
 * ends.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends Thread so that the send loop in run works on its own thread, apart from the producers
 * that call enqueue.
 */
class SockSender extends Thread
{
        /**
         * Shared between producers and the sender thread. It is a Collections.synchronizedList
         * whose monitor is the list itself, so synchronized(sendQueue) blocks guard multi-step
         * work and also serve as the wait/notify monitor.
         */
        public List sendQueue = null;
        /**
         * Holds the batch taken from sendQueue in the current pass. Entries stay here after
         * sending, with length 0, until the batch is cleared, and getCacheCount and getCacheSize
         * rely on that.
         */
        public List pendingBatch = null;
        /**
         * Set true once run starts and false when run returns.
         */
        boolean running = false;
        /**
         * Set by shutdown; the loop turns it into finished on its next pass.
         */
        boolean stopRequested = false;
        /**
         * Loop exit flag. Once it is set, the current pass still sends any queued items before the
         * while condition ends the loop.
         */
        boolean finished = false;   
        TunnelClientSocket client = null;
        /**
         * Manager taken from the client. It provides logging, the mode queries and switches,
         * fastPoll and the warning timestamp.
         */
        Session util = null;
        QuariVia netSettings = null;
        TunnelThread tunnel = null;
        /**
         * Time the latest send started or finished; sendBytes sets it before and after the call.
         */
        long sendStartTime = 0;
        /**
         * createdTime of the item being sent, or 0 while the thread waits on an empty queue or
         * after a reset; getDelayLevel reads it.
         */
        long oldestItemTime = 0;
            
        /** Asks the thread to stop and wakes it up */
        public void shutdown()
        {
                try
                {
                        // The flag is set before waking, so the woken loop sees it and uses the
                        // short 400 poll.
                        stopRequested = true;
                        wakeWaiters();
                }
                catch(Throwable t)
                {
                }
        }
        
        /** Wakes the sender thread; if that fails, a marker item is queued to wake it instead */
        public void wakeWaiters()
        {
                try
                {
                        // With no queue it returns silently, so shutdown on such an object only
                        // sets the flag.
                        if(sendQueue == null) return;
                        sendQueue.notifyAll();
                }
                catch(Throwable t)
                {
                        try
                        {
                                // The marker has type 98222, which the send loop logs and skips
                                // without sending. Its only effect is that enqueue adds it and
                                // notifies under the lock, and a non-empty queue also ends the
                                // thread's wait loop.
                                enqueue(new SendItem(null, 98222, null, 0));
                        }
                        catch(Throwable x)
                        {
                        }
                }
        }

        /** Sends data through the client socket
         * @param mode - Send mode of the item
         * @param buffer - Data to send
         * @param len - Bytes to send
         * @return Result of the send
         */
        boolean sendBytes(int mode,byte[] buffer, int len)
        {
                // Timestamp taken right before the call, so that only the time spent in sendDirect
                // is measured.
                sendStartTime = Session.now();
                // Sends len bytes from offset 0 of buffer to the client's remote host and port,
                // passing the item's mode through, and returns the result unchanged.
                boolean result = client.sendDirect(client.getRemoteHost(), client.getRemotePort(), buffer, 0, len, mode);
                if (util.traceLevel > 3)
                {
                        // Checked only at trace levels above 3. A send longer than 900 logs a
                        // warning, with the elapsed value divided by 1000 for the seconds figure,
                        // and stamps util.lastWarningTime. The byte count printed is the full
                        // buffer length, not len.
                        if ((Session.now() - sendStartTime) > 900)
                        {
                                util.lastWarningTime = Session.now();
                                util.log(4, "WARNING, sock sender send took " + Session.longToString((Session.now() - sendStartTime)/1000) + " sec for " + Session.intToString(buffer.length) + " bytes");
                        }
                }
                // Reset so that the field holds the end of the latest send.
                sendStartTime = Session.now();
                return result;
        }
        

        // *****************************************************************************************
        // Background Sender Thread
        // *****************************************************************************************
	/** Schedule an item to be sent
	 @param item Send item to be scheduled
	 @return True if item is actually scheduled */
	public boolean enqueue(SendItem item)
	{
                // Returns false without queuing when there is no queue, so callers can tell the
                // item was not accepted.
                if(sendQueue == null) return false;
                // Add and notify happen under the monitor the sender waits on, so a notification
                // cannot fall between the sender's empty check and its wait.
                synchronized(sendQueue)
                {
                        sendQueue.add(item);
                        sendQueue.notifyAll();
                }
                return true;
        }

        /** Delete all pending queued send items */
        void resetQueues()
        {
                try
                {
                        // oldestItemTime is zeroed before and after clearing, so getDelayLevel
                        // reports 0 for the discarded backlog.
                        oldestItemTime = 0;
                        if(!sendQueue.isEmpty())
                        {
                                util.log(5, "EVENT, socksender reset a");
                                // Items dropped here are never sent. run's error handler calls
                                // this, so a failure in one pass discards the whole backlog.
                                synchronized(sendQueue)
                                {
                                        sendQueue.clear();
                                }
                        }
                        if(!pendingBatch.isEmpty())
                        {
                                util.log(5, "EVENT, socksender reset b");
                                pendingBatch.clear();

                        }
                        oldestItemTime = 0;
                }               
                catch(Throwable t)
                {
                        // Any failure is logged at level 3 and swallowed; callers get no signal.
                        util.logException(3, "SockSenderReset", t);
                }
        }
        
         /** Get # bytes cached in send thread queue 
         * @return # bytes cached */
        int getCacheSize()
        {
                // Sums the length of every item in both lists. Items already sent in the current
                // batch have length 0 and add nothing. A batch of three 100 byte items with one
                // sent, plus one queued 50 byte item, gives 250.
                int size = 0;
                int max = 0;
                SendItem item = null;
                try
                {
                        if(pendingBatch != null)
                        {
                                // under the list's lock, so that the sender thread cannot clear it
                                // while it is counted
                                synchronized(pendingBatch)
                                {
                                        if(!pendingBatch.isEmpty())
                                        {
                                                max = pendingBatch.size();
                                                for(int n=0; n<max; n++)
                                                {
                                                        item = (SendItem)pendingBatch.get(n);
                                                        size += item.length;
                                                }
                                        }
                                }
                        }
                        if(sendQueue != null)
                        {
                                // under the queue's lock, which the sender thread takes to drain it
                                synchronized(sendQueue)
                                {
                                        if(!sendQueue.isEmpty())
                                        {
                                                max = sendQueue.size();
                                                for(int n=0; n<max; n++)
                                                {
                                                        item = (SendItem)sendQueue.get(n);
                                                        size += item.length;
                                                }
                                        }
                                }
                        }
                }
                catch(Throwable t)
                {
                        // On any error, the partial sum reached so far is returned.
                        util.logException(3, "SockSender.GetCacheSize", t);
                }
                return size;
        }    
        
// # items in send thread cache
        int getCacheCount()
        {
                // Counts every queued item, plus only those batch items whose length is above 0,
                // that is, not yet sent. With 3 queued and a batch of 5 of which 2 are sent, the
                // result is 3 + 3 = 6.
                int size = 0;
                int max = 0;
                SendItem item = null;
                try
                {
                        // Unlike getCacheSize, this reads the lists without taking their locks, so
                        // the two sizes come from separate moments.
                        if(sendQueue != null)
                        {
                                if(!sendQueue.isEmpty())
                                {
                                        max = sendQueue.size();
                                        size = max;
                                }
                        }

                        if(pendingBatch != null)
                        {
                                if(!pendingBatch.isEmpty())
                                {
                                        max = pendingBatch.size();
                                        for(int n=0; n<max; n++)
                                        {
                                                item = (SendItem)pendingBatch.get(n);
                                                if(item.length > 0) size++;
                                        }
                                }

                        }
                }
                catch(Throwable t)
                {
                        // On error, the count reached so far is returned.
                        util.logException(3, "SockSender.GetCacheCount", t);
                }
                return size;                                
        }
        

        // Delay level (0-3) based on the age of the item currently being sent
        int getDelayLevel()
        {
                // A time of 0 means idle. A time later than now is treated as level 0 rather than
                // producing a negative age. Read once, as the sender thread resets it.
                long oldest = oldestItemTime;
                if(oldest == 0 || oldest > Session.now()) return 0;
                // The thresholds are 60, 600 and 6000 in Session.now() units. An age of 700 gives
                // level 2, and an age of 30 gives level 0.
                if((Session.now() - oldest) > 60)
                {
                        if((Session.now() - oldest) > 600)
                        {
                                if((Session.now() - oldest) > 6000)
                                {
                                        return 3; // too slow, cannot get out data fast enough
                                }
                                return 2;
                        }
                        return 1;
                }
                return 0;
        }

        
        
	/** Actual send data thread. */
	@Override
	public void run()
	{
                try // main catch
                {
          	        // Names the thread both through Session and through Thread.setName, so it
          	        // shows as socksender in both places.
          	        final String threadname = "socksender";
                        Session.nameThread(threadname);
                        setName(threadname);

                        // Last mode switched to: 0 none yet, 1 primary, 2 default, 3 secondary. A
                        // switch is made only when the manager's state differs from this value, so
                        // each enter call happens once per change rather than on every pass.
                        int lastMode = 0;

                        // Records how far the current pass got and is appended to the exception
                        // log, for example 2501 while copying the queue or 8 while reading a batch
                        // entry.
                        int step = 1;
                        
                        
                        running = true;
            
                        SendItem item = null;
                        int max = 0;


			// *****************************
			// **** Send Loop ****
			// *****************************
			while(!finished)
			{
                                try
                                {
                                        // finished ends the loop after this pass, which still sends
                                        // what is queued. The break exits right away when nothing is
                                        // left queued.
                                        if(stopRequested)
                                        {
                                                finished = true;
                                                if(sendQueue.isEmpty()) break; // if requested to shutdown and queue is already empty
                                        }
        

                                        step = 2;
				
                                        // Secondary takes precedence. Primary is entered only when
                                        // the manager reports primary and not secondary, secondary
                                        // whenever it reports secondary, and default when it
                                        // reports neither. The check runs at the top of each pass,
                                        // before the next wait and batch.
                                        if(lastMode != 1 && util.isPrimaryMode() && !util.isSecondaryMode())
                                        {
                                                lastMode = 1;
                                             
                                                util.enterPrimaryMode("tss1");
                                        }
                                        else if(lastMode != 3 && util.isSecondaryMode())
                                        {
                                                lastMode = 3;
                    
                                                util.enterSecondaryMode("tss2");
                                        }
                                        else if(lastMode != 2 && !util.isPrimaryMode() && !util.isSecondaryMode())
                                        {
                                                lastMode = 2;
                                                util.enterDefaultMode("tss3");
                                        }


                                        // *******************************************************************
                                        // Wait for work to send (Theres a brief poll also, in case notify had lost race)
                                        if(!stopRequested || !sendQueue.isEmpty())
                                        {
        
                                                long gett = Session.now();
                                        
                                                // Waiting and taking the batch both happen under the
                                                // queue's monitor, the same one enqueue uses, so
                                                // producers block only while the queue is being
                                                // copied and cleared.
                                                synchronized(sendQueue)
                                                {
                                                        step = 6;
                                                        while(sendQueue.isEmpty())
                                                        {
                                                                // Nothing is in flight while waiting, so
                                                                // getDelayLevel drops to 0.
                                                                oldestItemTime = 0;
                                                                // Waits are bounded: 400 when stopping, without a
                                                                // manager or with fastPoll set, and 2000 otherwise.
                                                                // The queue is re-checked after each wait, so a
                                                                // missed notify costs at most one timeout, and the
                                                                // loop leaves only once an item is present.
                                                                if(stopRequested || util == null || util.fastPoll == true)
                                                                {
                                                                        sendQueue.wait(400); // Short poll
                                                                }
                                                                else
                                                                {
                                                                        sendQueue.wait(2000);
                                                                }
                                                        }
                                                        if(sendQueue.isEmpty())
                                                        {
                                                                Session.sleepMillis(10);
                                                                continue;
                                                        }
                
                                                        step = 2501;
                                                        // Restarted after the wait, so the delay warning
                                                        // below measures only the copy and clear under the
                                                        // lock, not the idle time.
                                                        gett = Session.now();
				
                                                        // Copy it to pendingBatch, so we can send it from there without destroying our pendingBatch pointer
                                                        pendingBatch.clear();
                                                        final int listsize = sendQueue.size();
                                                        for(int scannum = 0; scannum < listsize; scannum++)
                                                        {
                                                                SendItem listItem = (SendItem)sendQueue.get(scannum);
                                                                pendingBatch.add(listItem);
                                                        }
                                                        step = 2502;
                                                        sendQueue.clear();

                                                } // Synchronized

                                                // Logs at level 5 and stamps lastWarningTime when
                                                // taking the batch took longer than 400.
                                                if(Session.now() - gett > 400)
                                                {
                                                        util.lastWarningTime = Session.now();

                                                        if(util.logLevel >= 5) util.log(5, "WARNING,delayed oop socksender synchronized list get2 " + Session.longToString(Session.now() - gett));
                                                }
                                                
                                                // Once set, it stays true for the rest of this
                                                // batch; each new batch starts with it false.
                                                boolean dropallrtp = false;

                                                // The batch size, which also serves as the backlog
                                                // measure for the drop rule.
                                                max = pendingBatch.size();
                                                step = 2503;

                                                for(int i = 0; i < max; i++)
                                                {
                                                        step = 8;
                                                        item= (SendItem)pendingBatch.get(i);
                                                        step = 8001;
                                                        // Null entries and wake markers of type 98222 are
                                                        // logged and not sent.
                                                        if(item == null || item.type == 98222) 
                                                        {
                                                                step = 9;
                                                                if(util.logLevel >= 4)util.log(4, "WARNING, socksender buff null");
                                                        }
                                                        else
                                                        {
                                                                step = 8002;
                                                                
                                                                if(!dropallrtp)
                                                                {
                                                                        // Dropping starts only in a backlog: more than 15
                                                                        // items in the batch and an item older than 2000. In
                                                                        // a batch of 20 where item 4 is 2500 old, items of
                                                                        // type 5 from item 4 onward are skipped, while all
                                                                        // other types are still sent.
                                                                        if(!dropallrtp && max > 15 && (Session.now() - item.createdTime) > 2000)
                                                                        {
                                                                                dropallrtp = true;
                                                                                step = 8019;
                                                                                util.lastWarningTime = Session.now();
                                                                                if(util.logLevel >= 5) util.log(5, "WARNING,delayed oop for socksender buff item r " + Session.longToString(Session.now() - item.createdTime) + " " + Session.intToString(max) + ". drop all rtp");
                                                                        }
                                                                }

                                                                // Set before sending, so getDelayLevel measures the
                                                                // age of the item in flight, including the time
                                                                // spent blocked in sendDirect.
                                                                oldestItemTime = item.createdTime;

                                                                // Type 5 items are skipped once dropping has
                                                                // started. Skipped items are still marked done
                                                                // below, like sent ones.
                                                                if(!dropallrtp || item.type != 5) // RTP
                                                                {
                                                                        sendBytes(item.type, item.data, item.length);
                                                                }

                                                                // A zero length marks the entry as done for
                                                                // getCacheSize and getCacheCount while it stays in
                                                                // pendingBatch.
                                                                item.length = 0; // done sending

                                                                
                                                                // Warn if the item waited too long before being sent
                                                                if(Session.now() - item.createdTime > 900)
                                                                {
                                                                        // Measured after the send, so the age covers both
                                                                        // the wait in the queue and the send itself.
                                                                        step = 8011;
                                                                        util.lastWarningTime = Session.now();
                                                                        if(util.logLevel >= 5) util.log(5, "WARNING,delayed oop for socksender buff item a " + Session.longToString(Session.now() - item.createdTime) + " " + Session.intToString(max));
                                                                }
                                                        } // If ok to send
                                                }
                                        
                                                step = 8018;
                                                pendingBatch.clear(); // All items sent, list entries no longer required
                
                                        } // If not shutting down, or items left to send

                                        // *******************************************************************
                
                        
					step = 16;
				}
				catch(Throwable t)
				{
                                        // Logs the step reached. The 20 pause is skipped while
                                        // stopping, so it does not slow shutdown.
                                        util.logException(3, "tsocksenderthread " + Session.intToString(step), t);

                                        if(!stopRequested) Session.sleepMillis(20); // throttle lots of errors


                                        // Both lists are cleared after a failure, so the rest of
                                        // the failed batch and anything queued since are
                                        // discarded, and the loop resumes with an empty backlog.
                                        resetQueues();
                                        try
                                        {
                                                if(pendingBatch != null) pendingBatch.clear();
                                        }
                                        catch(Throwable x)
                                        {
                                        }
				}
			} // while(!finished)

			// Runs after the loop ends; it sets stopRequested again and wakes any thread waiting
			// on the queue.
			shutdown();
		}
		catch(Throwable t)
		{
                    // An error outside the per-pass handler ends the thread; running is still
                    // cleared below.
                    Session.logFatal("FATALCATCH: jhf5fdssd56gf");
		}
		running = false;
	} // run()


	/** Constructor
	 @param client Client socket this thread sends through */


	public SockSender(TunnelClientSocket client)
	{
                super();
		this.client = client;
                // The manager, settings and tunnel are read from the client here, so the client
                // must already have its manager set when this thread is built.
                util = client.manager;
                netSettings = util.quariVia;
                tunnel = util.tunnel;
                // Both lists are created here as synchronized LinkedLists, so they are non-null
                // from construction on.
                sendQueue = Collections.synchronizedList(new LinkedList());
                pendingBatch = Collections.synchronizedList(new LinkedList());
	}
}
