/*
 * Runs a consumer thread that takes audio packets from a synchronized FIFO list and passes each
 * one to the owning AudioPlayer's play method. Producers call enqueue, which appends a packet and
 * notifies the list's monitor, while run blocks inside dequeue until a packet arrives or a stop is
 * requested. requestClear makes the loop empty the list before its next take, and skipNext drops
 * the next packet taken. requestStop sets the stop flag and wakes a blocked dequeue so run can
 * leave its loop; running is true only while run is active.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Thread that takes queued audio packets and hands them to the audio player.
 */
public class AudioPlayQueue extends Thread
{
	/**
	 * The list is also the monitor for wait/notify between enqueue and dequeue, so every wait and
	 * notify synchronizes on it.
	 */
	public List queue = null;
	boolean stopRequested = false;
	Session phone = null;
	boolean running = false;
	AudioPlayer parent = null;
	int queueCount = 0;
	boolean flushRequested = false;
	boolean skipNext = false;

	public AudioPlayQueue(AudioPlayer player)
	{
		parent = player;
		phone = parent.engine;
		queue = Collections.synchronizedList(new LinkedList());
		queueCount++;
		phone.log(5, "EVENT, create new audio queue " + phone.intToString(queueCount));
	}


	public void requestStop()
	{
		try
		{
			stopRequested = true;
			// A thread blocked in dequeue only rechecks stopRequested when notified, so without
			// this wake it would keep waiting until the next enqueue.
			wakeUp();
		}
		catch (Throwable t)
		{}
	}


	public void requestClear()
	{
		try
		{
			flushRequested = true;
			synchronized (queue)
			{
				queue.notifyAll();
			}
		}
		catch (Throwable t9)
		{

		}
	}

	/* the next packet taken from the queue is dropped instead of played */
	public void skipNext()
	{
		skipNext = true;
	}


	public int size()
	{
		try
		{
			return queue.size();
		}
		catch (Throwable t9)
		{
			// On failure this reports 1, so callers see a non-empty queue rather than an empty
			// one.
			return 1;
		}
	}


	public void wakeUp()
	{
		try
		{
			if (queue != null)
			{
				synchronized (queue)
				{
					queue.notifyAll();
				}
			}
		}
		catch (Throwable t9)
		{
		}
	}


	boolean sendPacket(AudioPacket packet)
	{
		try
		{
			if (parent == null || stopRequested)
			{
				return false;
			}

			long nb1 = phone.currentTime();
			boolean b = parent.play(packet.data,packet.length,packet.format,packet.timestamp,packet.sequence,packet.marker,packet.payloadType);

			// The timing check runs only above verbosity 3 and warns when one play call took more
			// than 800 ms.
			if (phone.verbosity > 3)
			{
				if (phone.currentTime() - nb1 > 800)
				{
					phone.log(4, "WARNING, AudioPlayQueue send took " + phone.longToString(phone.currentTime() - nb1) + " msec for " + phone.intToString(packet.length) + " bytes");
				}
			}

			return b;
		}
		catch (Throwable t)
		{
			phone.logException(3, "AudioPlayQueuePlay", t);
		}

		return false;
	}


	public boolean enqueue(AudioPacket packet)
	{
		if (queue == null)
			return false;

		synchronized (queue)
		{
			queue.add(packet);
			queue.notifyAll();
		}

		return true;
	}


	public AudioPacket dequeue()
	{
		try
		{
			AudioPacket rc = null;

			if (queue == null)
				return null;

			synchronized (queue)
			{
				// The condition is rechecked after each wake, so a notify on an empty queue waits
				// again; once a stop is requested with nothing queued, null is returned.
				while (queue != null && queue.isEmpty() && !stopRequested)
				{
					queue.wait();
				}

				if (queue != null)
				{
					// Removing index 0 takes the oldest packet, keeping playback in arrival order.
					if (!queue.isEmpty())
						rc = (AudioPacket)queue.remove(0);
				}
			}
			return rc;
		}
		catch (Throwable gd)
		{
			// Exceptions thrown while the session is shutting down are not logged.
			if (phone.shuttingDown)
			{
			}
			else
			{
				phone.logException(3, "AudioPlayQueueGetData", gd);
			}
		}
		return null;
	}


	public void run()
	{
		try
		{
			int n = 0;

			phone.setThreadName("AudioPlayQueue");
			phone.log(5, "EVENT, start audio playback queue");
			ExceptionReporter.installExceptionHandler();

			boolean debuffering = false;

			phone.enterThreadState("playerqueue1");

			running = true;


			while (!stopRequested)
			{
				// n records the last step reached and goes into the exception log label, so
				// "AudioPlayQueuethread 19" means the failure came from sendPacket.
				n = 2;

				try
				{
					n = 17;
					if (flushRequested)
					{
						flushRequested = false;
						n = 101;

						if (!queue.isEmpty())
						{
							n = 102;

							synchronized (queue)
							{
								queue.clear();
							}
						}
						if (stopRequested)
						{
							break;
						}
					}

					AudioPacket pkt = dequeue();

					n = 18;

					// A packet taken while skipNext or flushRequested is set is dropped and
					// skipNext is cleared; a flush flag still set makes the next pass clear the
					// list.
					if (!skipNext && !flushRequested)
					{
						if (pkt != null)
						{
							if (stopRequested)
							{
								break;
							}

							if (!debuffering)
							{
								if (parent != null && parent.line != null)
								{
									// Once the line state is in 12 to 14, debuffering latches true
									// for the rest of the thread, so the thread state changes only
									// once.
									if (parent.line.state >= 12 && parent.line.state < 15)
									{
										debuffering = true;
										n = 104;
										phone.changeThreadState("playerqueue2");
									}
								}
							}

							n = 19;
							sendPacket(pkt);
						}
					}
					else
					{
						skipNext = false;
					}

					n = 20;
				}
				catch (Throwable t)
				{
					phone.logException(3, "AudioPlayQueuethread " + phone.intToString(n), t);
					// The 20 ms pause keeps a repeating exception from spinning the loop.
					if (!stopRequested)
						Session.sleep(20);
				}
			}

			if (!phone.shuttingDown)
			{
				phone.log(5, "EVENT, stop audio playback queue " + phone.intToString(queueCount));
			}

			// The loop only ends with stopRequested set, so this call serves to wake any other
			// thread still waiting in dequeue.
			requestStop();
		}
		catch (Throwable t9)
		{
			Session.logFatal("FATALCATCH: gh45fff");
		}

		// running is cleared outside the try, so it is reset even after the fatal catch.
		running = false;
	}


}
