/*
 * Runs one background job per thread on behalf of a Session. A constructor stores the job's inputs
 * and task code and starts the thread. run() then dispatches on that code to license, DNS, HTTP,
 * contact-list, SIP stop/exit, ringtone, file-write, API socket and ffmpeg/ffplay video work.
 * Results come back in the task's result and answer fields, but most jobs write them straight into
 * owner fields or send them through owner.sendAnswer. Other threads cancel through the volatile
 * stopped flag, poll isDone, or block in waitWithTimeout until finish() wakes them through the
 * lock monitor. Ringtone tasks share the static ringState, and the video start and stop tasks hand
 * the owner's process and reader fields to one another.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Each instance runs exactly one task. Every constructor except the one taking only a Session
 * starts the thread at once. With that one, inputs must be assigned before start(), because run()
 * reads them once and without locking.
 */
public class AsyncTask extends Thread {
	/**
	 * Session whose state the task reads and writes. The API stop and exit branches set it to null
	 * when they finish, which also skips the closing log line.
	 */
	Session owner = null;
	
	/**
	 * Cancellation flag. cancel() and finish() set it, and waitFor, waitWithTimeout, isDone and
	 * the stream reader loops poll it. It is volatile so threads other than the task see the
	 * change without a lock.
	 */
	volatile boolean stopped = false;
	/**
	 * True from the start of run() until finish() clears it.
	 */
	boolean running = false;	
	/**
	 * Task code, one of the TASK_ constants. It selects the branch taken in run() and the label
	 * returned by taskName.
	 */
	int taskType = TASK_NONE;
	/**
	 * Numeric output. It holds startMedia's return, getAudioCfg's return, or 1 or 2 from the
	 * delayed startup cleanup; other tasks leave it at 0.
	 */
	int result = 0;	
	/**
	 * Reply text of the HTTP, contact, DNS and local address tasks. The contact reply is cut to
	 * 100 characters here; DNS and address replies use '-' when nothing came back.
	 */
	String answer = "";

	/**
	 * Ringing flag for the ringtone and audio close tasks, also passed to writeTextFile. No
	 * constructor takes it, so it needs the single-argument constructor followed by start().
	 */
	boolean ringing = false;
	/**
	 * Sub-mode. It means different things per task: DNS resolver variant, ringtone variant, ffplay
	 * camera preview when 2, ffplay binary when above 1, the value echoed in VIDEO,STOP, the file
	 * mode for binary writes, or the client value for socket handling.
	 */
	int variant = 0;
	/**
	 * Main string input and second string input of a task, such as a host name with 'forced', an
	 * HTTP request with its argument, or a file write pair.
	 */
	String request =  "";
	String argument = "";
	
	/**
	 * Set only by the SipStackFacade constructor. stopSip, fullStop, exit and exitEx dereference
	 * it.
	 */
	SipStackFacade apiHolder = null;
	
	/**
	 * Audio objects closed by the AUDICLOSE tasks. A null object turns that task into a no-op.
	 */
	AudioPlayer audioPlayer = null;
	AudioRecorder audioRecorder = null;
	
	/**
	 * Call whose startMedia runs in the STARTMEDIA task. Nothing happens when it is null.
	 */
	ActiveCall mediaStarter = null;
	/**
	 * Monitor created per task by init or startTask. finish() notifies it, and waitWithTimeout
	 * waits on it in 100 ms slices.
	 */
	Object lock = null;
	
	/**
	 * Accepted connection handed to the API by SRVTCPCLIENT.
	 */
	Socket socket = null;
	/**
	 * Bytes written by WRITEBINARYFILE.
	 */
	byte[] binaryData = null;		
	
	// ringtone start state shared between tasks: 1 while starting, 0 if a stop came in meanwhile, -1 idle
	static int ringState = -1;

	/**
	 * Task codes run from 1 to 46 without gaps. taskName maps each one to a MATASK_ label used in
	 * logs and in the owner's task markers.
	 */
	public static final int TASK_NONE = 1;
    public static final int TASK_CHECKLICENSE = 2;
	public static final int TASK_CHECKGEO = 3;
	public static final int TASK_HTTPREQ = 4;
	public static final int TASK_APIREQ = 5;
	public static final int TASK_USERLICENSEKEYINPUT = 6;
	public static final int TASK_DNSLOOKUP_SRV = 7;
	public static final int TASK_DNSLOOKUP_A = 8;
	public static final int TASK_COMMONINIT2 = 9;
	public static final int TASK_API_STOP = 10;
	public static final int TASK_API_FULLSTOP = 11;
	public static final int TASK_API_EXIT = 12;
	public static final int TASK_API_EXITEX = 13;
	public static final int TASK_LOCALIPFROMGOO = 14;
	public static final int TASK_AUDICLOSE_PLAYER = 15;
	public static final int TASK_AUDICLOSE_RECORDER = 16;
	public static final int TASK_STARTMEDIA = 17;
	public static final int TASK_PLAYRINGTONE = 18;
	public static final int TASK_GETAUDIOCFG = 19;
	public static final int TASK_REFRESHMIXERS = 20;
	public static final int TASK_LCCERRDSPLAY = 21;
	public static final int TASK_WPAPI_TCPSERVER = 22;
	public static final int TASK_WPAPI_TLSSERVER = 23;
	public static final int TASK_WPAPI_TCPCLIENT = 24;
	public static final int TASK_WPAPI_TCPUDP = 25;
	public static final int TASK_WPAPI_SRVTCPCLIENT = 26;
	public static final int TASK_TLSCERTDOWNLOAD = 27;
	public static final int TASK_ASKFORWHITELIST = 28;
	public static final int TASK_WRITETEXTFILE = 29;
	public static final int TASK_WRITEBINARYFILE = 30;
	public static final int TASK_START_FFMPEG = 31;
	public static final int TASK_START_FFPLAY = 32;
	public static final int TASK_STOP_FFMPEG = 33;
	public static final int TASK_STOP_FFMPEG2 = 34;
	public static final int TASK_STOP_FFPLAY = 35;
	public static final int TASK_STOP_FFPLAY2 = 36;
	public static final int TASK_FFMPEG_STDOUT = 37;
	public static final int TASK_FFMPEG_STDERR = 38;
	public static final int TASK_FFPLAY_STDOUT = 39;
	public static final int TASK_FFPLAY_STDERR = 40;
	public static final int TASK_GETVIDEODEVICES = 41;
	public static final int TASK_CHECKFFMPEGBIN = 42;
	public static final int TASK_TEST = 43;
	public static final int TASK_MAINLOGICPREINIT = 44;
	public static final int TASK_DNSLOOKUP_G = 45;
	public static final int TASK_DELAYEDSTARTUPTASKS = 46;

	/**
	 * Passes -1 so that taskName falls back to this task's own code.
	 */
	String getTaskName() {
		return taskName(-1);
	}
	
	/**
	 * A negative argument selects this task's taskType; any other value is looked up as a task
	 * code.
	 */
	String taskName(int taskInt) {
		int tt = taskInt;
		if (tt < 0) tt = taskType;		
		switch (tt) {
		case TASK_NONE  : return "MATASK_NONE";
		case TASK_CHECKLICENSE: return "MATASK_CHECKLICENSE";
		case TASK_CHECKGEO: return "MATASK_CHECKGEO";
		case TASK_HTTPREQ: return "MATASK_HTTPREQ";
		case TASK_APIREQ: return "MATASK_APIREQ";
		case TASK_USERLICENSEKEYINPUT: return "MATASK_USERLICENSEKEYINPUT";
		case TASK_DNSLOOKUP_SRV: return "MATASK_DNSLOOKUP_SRV";		
		case TASK_DNSLOOKUP_A: return "MATASK_DNSLOOKUP_A";
		case TASK_COMMONINIT2: return "MATASK_COMMONINIT2";
		case TASK_API_STOP: return "MATASK_API_Stop";
		case TASK_API_FULLSTOP: return "MATASK_API_FullStop";
		case TASK_API_EXIT: return "MATASK_API_Exit";
		case TASK_API_EXITEX: return "MATASK_API_ExitEx";
		case TASK_LOCALIPFROMGOO: return "MATASK_LOCALIPFROMGOO";
		case TASK_AUDICLOSE_PLAYER: return "MATASK_AUDICLOSE_PLAYER";
		case TASK_AUDICLOSE_RECORDER: return "MATASK_AUDICLOSE_RECORDER";
		case TASK_STARTMEDIA: return "MATASK_STARTMEDIA";
		case TASK_PLAYRINGTONE: return "MATASK_PLAYRINGTONE";
		case TASK_GETAUDIOCFG: return "MATASK_GETAUDIOCFG";
		case TASK_REFRESHMIXERS: return "MATASK_REFRESHMIXERS";
		case TASK_LCCERRDSPLAY: return "MATASK_LCCERRDSPLAY";
		case TASK_WPAPI_TCPSERVER: return "MATASK_WPAPI_TCPSERVER";	
		case TASK_WPAPI_TLSSERVER: return "MATASK_WPAPI_TLSSERVER";	
		case TASK_WPAPI_TCPCLIENT: return "MATASK_WPAPI_TCPCLIENT";
		case TASK_WPAPI_TCPUDP: return "MATASK_WPAPI_TCPUDP";			
		case TASK_WPAPI_SRVTCPCLIENT: return "MATASK_WPAPI_SRVTCPCLIENT";
		case TASK_TLSCERTDOWNLOAD: return "MATASK_TLSCERTDOWNLOAD";				    
		case TASK_ASKFORWHITELIST: return "MATASK_ASKFORWHITELIST";
		case TASK_WRITETEXTFILE: return "MATASK_WRITETEXTFILE";
		case TASK_WRITEBINARYFILE: return "MATASK_WRITEBINARYFILE";
		case TASK_START_FFMPEG: return "MATASK_START_FFMPEG";
		case TASK_START_FFPLAY: return "MATASK_START_FFPLAY";
		case TASK_STOP_FFMPEG: return "MATASK_STOP_FFMPEG";
		case TASK_STOP_FFMPEG2: return "MATASK_STOP_FFMPEG2";
		case TASK_STOP_FFPLAY: return "MATASK_STOP_FFPLAY";
		case TASK_STOP_FFPLAY2: return "MATASK_STOP_FFPLAY2";
		case TASK_FFMPEG_STDOUT: return "MATASK_FFMPEG_STDOUT";
		case TASK_FFMPEG_STDERR: return "MATASK_FFMPEG_STDERR";		
		case TASK_FFPLAY_STDOUT: return "MATASK_FFPLAY_STDOUT";
		case TASK_FFPLAY_STDERR: return "MATASK_FFPLAY_STDERR";
		case TASK_GETVIDEODEVICES: return "MATASK_GETVIDEODEVICES";
		case TASK_CHECKFFMPEGBIN: return "MATASK_CHCECKFFMPEGBIN";
		case TASK_TEST: return "MATASK_TEST";
		case TASK_MAINLOGICPREINIT: return "MATASK_MAINLOGICPREINIT";
		case TASK_DNSLOOKUP_G: return "MATASK_DNSLOOKUP_G";
		case TASK_DELAYEDSTARTUPTASKS: return "MATASK_DELAYEDSTARTUPTASKS";
		}
		// Codes outside the table give a readable fallback instead of failing, e.g. 99 gives
		// MATASK_UNKNOWN_99.
		return "MATASK_UNKNOWN_" + Session.intToString(tt);

	} 
	
	
	/**
	 * Prepares a task without starting its thread. The caller then sets fields that no other
	 * constructor takes (socket, binaryData, ringing, audio and media objects) and starts it.
	 */
	void init(Session owner) {
		this.setName("MAsyncTask");
		this.owner = owner;
		lock = new Object();
	}
	
	/**
	 * Sets owner, code and a fresh lock, then starts the thread. Thread.start makes every field a
	 * constructor assigned before this call visible to run().
	 */
	void startTask(Session owner, int taskType) {
		this.setName("MAsyncTask");
		this.owner = owner;
		this.taskType = taskType;
		lock = new Object();
		this.start();
	}
	
	public AsyncTask(Session owner) {
		init(owner);
	}
	
	/**
	 * Starts at once with only a task code. run() itself uses this form for the stdout/stderr
	 * readers and the second-stage stop tasks.
	 */
	public AsyncTask(Session owner, int taskType) {		
		startTask(owner, taskType);
	}
	
	/**
	 * Assigns apiHolder before startTask so the stop and exit tasks find it when run() begins.
	 */
	public AsyncTask(Session owner, int taskType, SipStackFacade api) {
		this.apiHolder = api;		
		startTask(owner, taskType);
	}
	
	/**
	 * Request-only start, e.g. for the license check or contact lookups.
	 */
	public AsyncTask(Session owner, int taskType, String req) {
		this.request = req;
		startTask(owner, taskType);
	}
	
	/**
	 * Request plus argument start, e.g. a DNS host with 'forced', or an HTTP request with its
	 * argument.
	 */
	public AsyncTask(Session owner, int taskType, String req, String arg) {
		this.request = req;
		this.argument = arg;
		startTask(owner, taskType);
	}
	
	/**
	 * Adds a variant, e.g. a DNS resolver variant or the media start mode.
	 */
	public AsyncTask(Session owner, int taskType, String req, String arg, int vari) {
		this.request = req;
		this.argument = arg;
		this.variant = vari;
		startTask(owner, taskType);
	}
	
	/**
	 * Variant-only start, e.g. the ffmpeg binary check or a stop message value.
	 */
	public AsyncTask(Session owner, int taskType, int var) {
		this.variant = var;
		startTask(owner, taskType);
	}
    
	

	
	/**
	 * Only raises the flag and wakes no one. A task inside a blocking call keeps going until it
	 * next checks stopped, and waitWithTimeout notices within one 100 ms slice.
	 */
	public void cancel() {
		try {
			stopped = true;
			
		} catch (Throwable te) { }
	}
	
	/**
	 * Reports done when the task is cancelled, the owner is stopping, or the thread is not alive.
	 * A task built by the single-argument constructor and never started therefore counts as done.
	 * Any exception, such as from a null owner, also yields true.
	 */
	public boolean isDone() {
		try {
			
			boolean out = false;
			if (stopped || owner.stopping) out = true;			
			if (this.isAlive() == false) out = true;
			
			return out;
		} catch (Throwable te) { }
		return true;
	}
	
	/**
	 * Called at the end of run() and before early returns. stopped is set before notifyAll, so
	 * waiters woken in waitWithTimeout see it and leave their loop at once.
	 */
	public void finish() {
		try {
			stopped = true;
			synchronized(lock) {
				lock.notifyAll();
			}
			running = false;
		} catch (Throwable te) { }
	}
	
	/**
	 * Cancellable sleep run on the task's own thread, in 100 ms steps. Returns true only if the
	 * whole time passed with the task still live. Returns false as soon as stopped, owner.stopping
	 * or a dead thread is seen.
	 */
	private boolean waitFor(long waitMsec) {
		try {
			// The cast applies before the division, so the step count is whole: 4000 gives 40
			// steps, 150 gives 1, and anything under 100 gives 0, leaving only the final state
			// check.
			int loopCnt = (int)waitMsec / 100;
			long i = 0;
			long start = Session.nowMillis();
			for (i = 0; i < loopCnt; i++) {
				if (stopped || owner.stopping || (this.isAlive() == false)) {
					return false;
				}
				// Leaves early by the clock, because the 100 ms sleeps can overrun the budget.
				if (Session.nowMillis() - start > waitMsec) return true;
				Thread.sleep(100);
			}
			// Reached when all steps ran: reports success only if nothing cancelled the task in
			// the meantime.
			if (stopped==false && owner.stopping==false && this.isAlive()) return true;
			return false;
		} catch (Throwable e) { 
			if (owner != null) {
				owner.logException(3, "MAsyncTask Wait", e);
			}
		}
		return false;
	}
	

	
	/**
	 * Waits up to 10 s for the task.
	 */
	boolean waitDefault() {
		return waitWithTimeout(10000);
	}
	
	/**
	 * Called by another thread to wait for this task, waiting on lock in 100 ms slices so finish()
	 * wakes it at once. Returns false only if the task was already done before the first slice or
	 * the timeout is under 100 ms. After any slice it returns true whether the task finished or
	 * time ran out, so callers check isDone or the result fields.
	 */
	boolean waitWithTimeout(long timeoutMsec) {
		boolean out = false;
		try {
			
			int loopCnt = (int)timeoutMsec / 100;			
			long i = 0;
			long start = Session.nowMillis();
			for (i = 0; i < loopCnt; i++) {
				if (stopped || owner.stopping || (this.isAlive() == false)) {
					break;
				}
				if (Session.nowMillis() - start > timeoutMsec) break;
				out = true;
				synchronized(lock) {				
		    		lock.wait(100);		                
		        }
				
			}
			// The timeout warning is logged only at log level 3 or higher, and only when the time
			// ran out while the task and owner were still live and not stopping.
			if (owner != null && owner.logLevel >= 3) {
				if (i >= loopCnt || Session.nowMillis() - start > timeoutMsec) {
					if (stopped==false) {
						if (owner.stopping==false) {
							if (this.isAlive()) {
									
								owner.logMessage(3, "EVENT,(warn) thread wait timeout " + Session.longToString(timeoutMsec) + " " + Session.longToString(loopCnt) + " for task: " + this.taskName(this.taskType));
							}
						}
					}
				}
			}
		} catch (Throwable e) { 
			// An interrupt while waiting is logged with the task name, and the flag gathered so
			// far is returned.
			if (owner != null) {
				owner.logException(3, "MAsyncTask abrupt termination " + this.taskName(this.taskType), e);
			}
		}
		return out;
	}
	

	
	/**
	 * Runs the selected task once, then reaches finish() unless a branch already called it and
	 * returned. Any exception from a branch is logged and the task still finishes.
	 */
	public void run()  {
		try {  
			this.running = true;
			try {
				if (this.owner != null) {
					this.owner.setCurrentTask(taskName(this.taskType));
					// License, geo, HTTP, API request, key input, certificate, text write, stream
					// reader, ffmpeg check, server DNS and delayed startup tasks are reported with
					// markAsyncTaskLong. TCP/TLS/UDP servers, the TCP client and the ffmpeg/ffplay
					// stop tasks use markAsyncTaskStart. Other codes are not reported.
					if (taskType == TASK_CHECKLICENSE || taskType == TASK_CHECKGEO || taskType == TASK_HTTPREQ || taskType == TASK_APIREQ || taskType == TASK_USERLICENSEKEYINPUT || taskType == TASK_TLSCERTDOWNLOAD || taskType == TASK_WRITETEXTFILE || taskType == TASK_FFMPEG_STDOUT || taskType == TASK_FFMPEG_STDERR || taskType == TASK_FFPLAY_STDOUT || taskType == TASK_FFPLAY_STDERR || taskType == TASK_CHECKFFMPEGBIN || taskType == TASK_DNSLOOKUP_G || taskType == TASK_DELAYEDSTARTUPTASKS) {						
						owner.markAsyncTaskLong("MAsyncTask_" + taskName(this.taskType));
					} else  if (taskType == TASK_WPAPI_TCPSERVER || taskType == TASK_WPAPI_TLSSERVER || taskType == TASK_WPAPI_TCPCLIENT || taskType == TASK_WPAPI_TCPUDP || taskType == TASK_STOP_FFMPEG || taskType == TASK_STOP_FFPLAY || taskType == TASK_STOP_FFMPEG2 || taskType == TASK_STOP_FFPLAY2) {
						owner.markAsyncTaskStart("MAsyncTask_" + taskName(this.taskType));
					}
					if (this.owner.logLevel >= 5) {
						// At level 5 the start line shows ringing, variant and argument, and also
						// the request for every task except text writes.
						if (taskType == TASK_WRITETEXTFILE) {
							this.owner.logMessage(5, "EVENT,async task start " + taskName(this.taskType) + " (" + Session.boolToString(this.ringing) + "/" + Session.intToString(this.variant) + "/" + this.argument + ")");
						} else {
							this.owner.logMessage(5, "EVENT,async task start " + taskName(this.taskType) + " (" + Session.boolToString(this.ringing) + "/" + Session.intToString(this.variant) + "/" + this.request + "/" + this.argument + ")");
						}						
					}
				}
				// Start time for the duration in the closing log line.
				long start = Session.nowMillis();
				// A task cancelled before its thread got here does no work; it only wakes waiters
				// and ends.
				if (stopped) {
					this.finish();
					
					return ;
				}
			    	if (taskType == AsyncTask.TASK_CHECKLICENSE) {
						this.owner.checkLicense(this.request);							
					} else if (taskType == AsyncTask.TASK_CHECKGEO) {
						this.owner.checkGeo(false);							
					} else if (taskType == AsyncTask.TASK_HTTPREQ) {
						// An empty reply becomes an error text, so the client always gets a
						// RESULT. The answer is framed as ANSWER,RESULT:<reply>,
						// REQUEST:<request>,EOFANSWER.
						String reply = this.owner.httpApiRequest(this.request, this.argument);
						
						if (reply.length() < 1) {
							reply = "ERROR: no answers";
						}
						this.answer = reply;
						
						this.owner.sendAnswer("ANSWER,RESULT:" + reply + ", REQUEST:" + this.request + ",EOFANSWER");
						this.owner.logMessage(5, "EVENT,http async api req answer is " + reply);
					} else if (taskType == AsyncTask.TASK_APIREQ) {
						// The full reply is sent and matched against the contact list first; only
						// the copy stored in answer is cut to 100 characters. An empty reply
						// becomes 'noneexists', which contains no 'name:' entry, so every contact
						// is then recorded as missing.
						String reply = this.owner.getServerContacts(this.request);
						if (reply.length() < 1) {
							reply = "noneexists";
						}
						this.owner.sendAnswer("SERVERCONTACTS:" + reply);
						this.handleContactListAnswer(reply);
						if (reply.length() > 100) {
							reply = reply.substring(0, 100);
						}
						this.answer = reply;
						this.owner.logMessage(5, "EVENT,api req answer is " + reply);
					} else if (taskType == AsyncTask.TASK_USERLICENSEKEYINPUT) {
						this.owner.inputLicenseKey(this.request);							
					} else if (taskType == AsyncTask.TASK_DNSLOOKUP_SRV) {
			    		if (this.request != null && this.request.length() >= 1) {
			    			// Pending counter covers the lookup and is lowered afterwards, never
			    			// below zero.
			    			this.owner.dnsSrvPending++;
			    			boolean forced = false;
			    			// Only the exact lowercase argument 'forced' forces the lookup.
			    			if (this.argument.equals("forced") == true) forced = true;
			    			String reply = "";
			    			// Queue mark records kind, thread id and host, e.g. thread 42
			    			// resolving sip.example gives 's+42+sip.example;'. It is appended
			    			// unless already present after a ';' and removed with replaceToken
			    			// once the lookup ends.
			    			String markstr = "s" + "+" + Session.longToString(Thread.currentThread().getId()) + "+" + this.request + ";";
			    			if (this.owner.dnsSrvQueue.contains(";" + markstr) == false) {
			    				this.owner.dnsSrvQueue += markstr; 				    				
			    			}
			    			
			    			// Blocks this thread for the lookup; variant is passed through to the
			    			// resolver unchanged.
			    			reply = this.owner.resolveSrv(this.request, forced, this.variant);
			    			 			    			
				    		// Null or empty results become '-', so answer and owner.dnsSrvAnswer
				    		// are never empty after a lookup.
				    		if (reply == null || reply.length() < 1) {
				    			reply = "-";
				    		}
				    		
				    		answer = reply;				    			
			    			if (this.owner.logLevel >= 5) {
			    				// Lookups of status.example are logged only from level 7; other
			    				// hosts are logged from level 5.
			    				if (this.owner.logLevel >= 7 || this.request.equalsIgnoreCase("status.example") == false) {
			    					this.owner.logMessage(5, "EVENT,async task dns srv finished for " + this.request + ": " + reply);				    					
			    				}							    					
						    }
			    			if (this.owner.dnsSrvPending > 0) this.owner.dnsSrvPending--;
			    			 
			    			// Name and answer are stored before dnsSrvDone is raised to 1, then
			    			// this task's mark leaves the queue.
			    			this.owner.lastDnsSrvName = this.request;
							this.owner.dnsSrvAnswer = reply;
							this.owner.dnsSrvDone = 1;								
							this.owner.dnsSrvQueue = this.owner.replaceToken(this.owner.dnsSrvQueue, markstr, "");
			    		} else {
			    			this.owner.logMessage(5, "EVENT,async task no dns lookup parameter a");
			    		}
					} else if (taskType == AsyncTask.TASK_DNSLOOKUP_A) {
			    		// Same flow as the SRV branch, using resolveA, an 'a+' mark, and the dnsA
			    		// counter and fields. Its marks share dnsSrvQueue with SRV marks and
			    		// differ by the leading letter.
			    		if (this.request != null && this.request.length() >= 1) {
			    			this.owner.dnsAPending++;
			    			boolean forced = false;
			    			if (this.argument.equals("forced") == true) forced = true;
			    			String reply = "";
			    			String markstr = "a" + "+" + Session.longToString(Thread.currentThread().getId()) + "+" + this.request + ";";
			    			if (this.owner.dnsSrvQueue.contains(";" + markstr) == false) {
			    				this.owner.dnsSrvQueue += markstr; 				    				
			    			}
			    			
			    			reply = this.owner.resolveA(this.request, forced, this.variant);
			    			
				    		if (reply == null || reply.length() < 1) {
				    			reply = "-";				    			
				    		}
				    		
				    		answer = reply;
			    			if (this.owner.logLevel >= 5) {
			    				if (this.owner.logLevel >= 7 || this.request.equalsIgnoreCase("status.example") == false) {
			    					this.owner.logMessage(5, "EVENT,async task dns a finished for " + this.request + ": " + reply);
			    				}							    					
						    }
			    			if (this.owner.dnsAPending > 0) this.owner.dnsAPending--;
			    			
			    			this.owner.lastDnsAName = this.request;
							this.owner.dnsAAnswer = reply;
							this.owner.dnsADone = 1;
							this.owner.dnsSrvQueue = this.owner.replaceToken(this.owner.dnsSrvQueue, markstr, "");
			    		} else {
			    			this.owner.logMessage(5, "EVENT,async task no dns lookup parameter a");
			    		}
					} else if (taskType == AsyncTask.TASK_COMMONINIT2) {
						// Second init stage: only flushes the owner's logs off the caller's
						// thread.
						if (this.owner != null) { 
							this.owner.flushLogs();
						}							
					} else if (taskType == AsyncTask.TASK_API_STOP) {
				    	// The four stop and exit branches call the facade through apiHolder and
				    	// then drop owner, so the closing log line is skipped for them.
				    	this.stopSip();
				    	this.owner = null;   					    					    	
					} else if (taskType == AsyncTask.TASK_API_FULLSTOP) {
				    	this.fullStop();
				    	this.owner = null;
					} else if (taskType == AsyncTask.TASK_API_EXIT) {
				    	this.exit();
				    	this.owner = null;
					} else if (taskType == AsyncTask.TASK_API_EXITEX) {
				    	this.exitEx();
				    	this.owner = null;					    	
					} else if (taskType == AsyncTask.TASK_LOCALIPFROMGOO) {
						// In-flight counter around the lookup. The result, or '-' when nothing
						// came back, replaces owner.localAddress.
						this.owner.localAddrLookups++;
						String reply = this.owner.getLocalAddrFromGoogle();
						if (reply == null || reply.length() < 1) {
		    				reply = "-";
		    			}
		    			answer = reply;
		    			this.owner.logMessage(6, "EVENT,async task local addr from google: " + reply);
		    			
		    			this.owner.localAddress = reply;			    			
						this.owner.localAddrLookups--;
					} else if (taskType == AsyncTask.TASK_AUDICLOSE_PLAYER) {
						// Player and recorder are closed off the caller's thread; ringing is
						// passed on to the close call.
						if (this.audioPlayer != null) {
							this.audioPlayer.closePlayer(this.ringing);								
						}							
					} else if (taskType == AsyncTask.TASK_AUDICLOSE_RECORDER) {
						if (this.audioRecorder != null) {
							this.audioRecorder.closeRecorder(this.ringing);								
						}							
					} else if (taskType == AsyncTask.TASK_STARTMEDIA) {
						// Marks the media start on the owner and keeps startMedia's return in
						// result.
						if (this.mediaStarter != null) {
							this.owner.markStart("startmedia");
							this.result = this.mediaStarter.startMedia(this.variant, this.request);								
						}							
					} else if (taskType == AsyncTask.TASK_PLAYRINGTONE) {
				    	// A ring request is downgraded to a stop while outgoing ringing is
				    	// disabled on the owner.
				    	if (this.ringing && this.owner.outgoingRingDisabled) {
				    		this.ringing = false;
				    	}
			    		// ringState is set before the inner call, 1 for a start and 0 for a stop,
			    		// so a stop task running meanwhile can overwrite a start's 1 with 0.
			    		if (this.ringing) {
			    			ringState = 1;
			    		} else {
			    			ringState = 0;
			    		}				    		
			    		boolean outgoingCall = false;
			    		// Case-insensitive 'outgoingcall' argument marks the ring as one for an
			    		// outgoing call.
			    		if (this.argument.length() > 0 && this.argument.equalsIgnoreCase("outgoingcall")) {
			    			outgoingCall = true;
			    		}
			    		
						if (this.owner.phone != null) {
							this.owner.phone.PlayRingToneInner(this.ringing, this.variant, outgoingCall);
							// If a stop set ringState to 0 during PlayRingToneInner, the start is
							// undone by a second call with ringing false. A start then resets
							// ringState to -1, while stop tasks leave it at 0.
							if (this.ringing) {
								if (ringState == 0) {
									if (owner.logLevel >= 5) {
										owner.logMessage(5, "EVENT,ring stopped while start finished. Stopping again");
									}
									owner.phone.PlayRingToneInner(false, this.variant, outgoingCall);
								}
								ringState = -1;
							}
						}
					} else if (taskType == AsyncTask.TASK_GETAUDIOCFG) {
						// Audio configuration read; its code is kept in result.
						this.result = this.owner.getAudioCfg();							
					} else if (taskType == AsyncTask.TASK_REFRESHMIXERS) {
						this.owner.refreshMixers();								
					} else if (taskType == AsyncTask.TASK_LCCERRDSPLAY) {
						this.owner.lccErrDisplay();
					} else if (taskType == AsyncTask.TASK_WPAPI_TCPSERVER) {
						// Mode 2 runs the plain TCP server and mode 4 the TLS one, on this task's
						// thread.
						this.owner.phone.wpapi.runTcpServer(2);
					} else if (taskType == AsyncTask.TASK_WPAPI_TLSSERVER) {
						this.owner.phone.wpapi.runTcpServer(4);
					} else if (taskType == AsyncTask.TASK_WPAPI_TCPCLIENT) {
						this.owner.phone.wpapi.runTcpClient();
					} else if (taskType == AsyncTask.TASK_WPAPI_TCPUDP) {
						this.owner.phone.wpapi.runUdp();
					} else if (taskType == AsyncTask.TASK_WPAPI_SRVTCPCLIENT) {
						// Passes this task, its variant and the accepted socket to the API, so
						// that connection is handled on this thread.
						this.owner.phone.wpapi.handleTcpClient(this, this.variant, this.socket);
					} else if (taskType == AsyncTask.TASK_TLSCERTDOWNLOAD) {
						this.owner.stopSessions(false);
					} else if (taskType == AsyncTask.TASK_WRITETEXTFILE) {
			    		// owner.runningTask points at this task only during the write. Afterwards
			    		// the argument, wrapped in commas, is removed from owner.pendingWrites
			    		// while holding that object's lock.
			    		this.owner.runningTask = this;
			    		this.owner.writeTextFile(this.request, this.argument, this.ringing);
			    		{
				    		synchronized(this.owner.pendingWrites) {
				    			this.owner.pendingWrites = this.owner.replaceToken(this.owner.pendingWrites, "," + this.argument + ",", "");
				    		}
			    		}
			    		this.owner.runningTask = null;
					} else if (taskType == AsyncTask.TASK_WRITEBINARYFILE) {
			    		// Binary write passes bytes, variant and request. Here the request,
			    		// wrapped in commas, is the key removed from pendingWrites.
			    		this.owner.runningTask = this;
			    		this.owner.writeBinaryFile(this.binaryData, this.variant, this.request);
			    		{
				    		synchronized(this.owner.pendingWrites) {
				    			this.owner.pendingWrites = this.owner.replaceToken(this.owner.pendingWrites, "," + this.request + ",", "");
				    		}
			    		}
			    		this.owner.runningTask = null;
					} else if (taskType == AsyncTask.TASK_START_FFMPEG) {
				    	// Each start first closes readers and destroys any ffmpeg left from an
				    	// earlier start. Each owner field is set to null so the reader loops see
				    	// it and end.
				    	if (this.owner.ffmpegStdout != null) {
				    		try {
				    			this.owner.ffmpegStdout.close();
				    		} catch (Throwable e) {}					    		
				    		this.owner.ffmpegStdout = null;
				    	}
				    	if (this.owner.ffmpegStderr != null) {
				    		try {
				    			this.owner.ffmpegStderr.close();
				    		} catch (Throwable e) {}
				    						    		
				    		this.owner.ffmpegStderr = null;
				    	}
				    	if (this.owner.ffmpegProcess != null) {
				    		try {
				    			this.owner.ffmpegProcess.destroy();
				    		} catch (Throwable e) {}
				    		
				    		this.owner.ffmpegProcess = null;
				    	}
				    	
				    	// Payload type and codec id both come from owner.videoCfg.
				    	int payloadType = this.owner.getVideoPayloadType(this.owner.videoCfg);
				    	int codec = this.owner.getVideoCodec(this.owner.videoCfg);
				    	// videoWidth also serves below as the default RTP target port. Values
				    	// under 6 fall back to defaultWidth, then fallbackWidth, then
				    	// randomRange(15020, 16000) bumped to the next even number, e.g. 15021
				    	// becomes 15022.
				    	if (this.owner.videoWidth < 6) this.owner.videoWidth = this.owner.defaultWidth;
				    	if (this.owner.videoWidth < 6) this.owner.videoWidth = this.owner.fallbackWidth;
				    	if (this.owner.videoWidth < 6) {
			    			this.owner.videoWidth = owner.randomRange(15020, 16000);
			    			if (this.owner.videoWidth % 2 != 0) this.owner.videoWidth++;
			    		}					    	
				    	if (this.owner.videoEndpoint == null) {
				    		if (this.owner.logLevel > 3) this.owner.logMessage(3, "WARNING,video ep is null on recording");
				    	}
				    	// Placeholder template. A non-empty cmdVideoRecCamera replaces it in mode
				    	// 3 and cmdVideoRecScreen in mode 4, and the custom text gets the same
				    	// substitutions.
				    	String tmpl = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
				    	if (owner.videoMode == 3 && owner.cmdVideoRecCamera.length() > 0) {
				    		tmpl = owner.cmdVideoRecCamera;
				    	} else { 
				    		if (owner.videoMode == 4 && owner.cmdVideoRecScreen.length() > 0) {
				    			tmpl = owner.cmdVideoRecScreen;
				    		}
				    	}
				    	// These fragments carry their own placeholders (LOGLEVEL, VDEVICETYPE,
				    	// VDEVICEINPUT, VFPS, VWIDTH, VHEIGHSTR, VPAYLOAD, VTARGETIP,
				    	// VTARGETPORT), which the later replace calls fill.
				    	String vgeneral = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
				    	String vdeviceall = "-f VDEVICETYPE VDEVICEINPUT";
				    	String vprocessing = "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
				    	String vsdp =  "-f rtp";
				    	String vrtp = "-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
				    	String devicetype = "dshow";	
				    	String deviceinput = "-i video=\"VDEVICENAME\"";	
				    	String devicename = owner.videoDeviceName;
				    	String targetip = owner.videoTargetIp;
				    	int targetport = owner.videoWidth;
				    	// Initial encoder limits. The level table below covers every integer level
				    	// and overwrites fps, size, bandwidth, crf, qscale, profile, pixel format
				    	// and level.
				    	int maxFps = 25;
				    	int crf = 23;
				    	int qscale = 10;
				    	int bandwidthK = 1000;
				    	int bufferSizeK = 2000;
				    	int maxwidth = 1280;
				    	int maxheight = 720;
				    	// '-2' lets ffmpeg's scale filter pick an even height that keeps the
				    	// aspect ratio. An overrideHeight swaps in a min(height, input height) cap
				    	// instead.
				    	String scalecrit = "-2";
				    	String loglevstr = "warning";					    	
				    	String vcodec = "h264";	
				    	String vparams = "";
				    	String profilestr = "main";
				    	String pxlfmt = "yuv420p";					    	
				    	String levelstr = "4.1";
				    	String extraparams = "";					    	
				    	String sdpcodecinfo = "";
				    	
				    	// An external recorder (3) with endpointMode 0 takes target address and
				    	// port from the endpoint's SDP; the current port is the fallback passed to
				    	// getVideoPort.
				    	if (owner.externalRecorder == 3 && owner.endpointMode == 0 && owner.videoEndpoint != null) {
				    		String sdpData = owner.videoEndpoint.getSdp();
				    		targetip = owner.parseTargetIp(sdpData);
				    		targetport = owner.getVideoPort(sdpData, targetport); 					    		
				    	}
				    	if (owner.videoEndpoint != null) {
				    		// SDP codec name for the chosen payload type, sent in the start
				    		// message.
				    		sdpcodecinfo = owner.videoEndpoint.codecInfo.getCodecName(payloadType);
				    	}
				    	
				    	// An SDP file named video_rec.sdp is written into workDirPath when input
				    	// comes from a file or the log level is above 5.
				    	if (owner.fileInputMode > 0 || owner.logLevel > 5) {					    		
				    		vsdp += " -sdp_file \"" + owner.workDirPath+ owner.fileSep + "video_rec.sdp\"";
				    	}
				    	// File input replaces the whole capture device part with movie.mkv.
				    	if (owner.fileInputMode > 0) {
				    		vdeviceall = "-i movie.mkv";
				    	}
				    	
				    	// Codec ids choose the encoder: -1020 h264, -1029 libx265, -1025 vp8,
				    	// -1028 vp9, -1022 h263, -1023 h261, -1024 theora, -1021 libxvid, -1027
				    	// mpeg2video. Any other id keeps h264 with no codec parameters.
				    	if (codec == -1020) {
				    		vcodec = "h264";
					    	// The h264 string places H264_LEVEL directly before H264_EXTRA, so
					    	// extraparams is joined right after the level text.
					    	vparams = "-x264-params keyint=60 -profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
					    	// Single NAL mode 1 from the endpoint puts -rtpflags h264_mode0 in
					    	// front of the RTP output.
					    	int profile = owner.getSingleNalMode(owner.videoEndpoint, payloadType);
					    	if (profile == 1) {
					    		vrtp = "-rtpflags h264_mode0 " + vrtp;
					    	}
						    
				    	}
				    	if (codec == -1029) {
				    		vcodec = "libx265";
					    	vparams = "-x265-params keyint=60 -profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
				    	}
				    	if (codec == -1025) {
				    		vcodec = "vp8";
					    	vparams = "-crf VCRF -b:v VBANDWIDTHk";
				    	}
				    	if (codec == -1028) {
				    		vcodec = "vp9";
					    	vparams = "-crf VCRF -b:v VBANDWIDTHk";
				    	}
				    	if (codec == -1022) {
				    		vcodec = "h263";
					    	vparams = "";
				    	}
				    	if (codec == -1023) {
				    		vcodec = "h261";
					    	vparams = "";
				    	}
				    	if (codec == -1024) {
				    		vcodec = "theora";
					    	vparams = "";
				    	}
				    	if (codec == -1021) {
				    		vcodec = "libxvid";
					    	vparams = "-qscale:v VQSCALE";
				    	}
				    	if (codec == -1027) {
				    		vcodec = "mpeg2video";
					    	vparams = "-qscale:v VQSCALE";
				    	}
				    	
				    	
				    	// Tiers are tested in order, so levels below 1 and 7, 8 and 9 all take the
				    	// first 1280x720 tier. Levels 1-2 give 176x144 at 5 fps, 3-4 give 320x240,
				    	// 5-6 give 640x480, 10 gives 1600x1200, 11-12 give 1920x1080, 13-17 give
				    	// 2560x1440, and above 17 give 3840x2160. E.g. level 6 ends with 18 fps,
				    	// 800k and crf 35.
				    	int videoLevel = owner.getVideoLevel(owner.videoEndpoint, payloadType);
				    	
				    	if (videoLevel < 1 || videoLevel == 7 || videoLevel == 8 || videoLevel == 9) {				    	
					    	maxFps = 24;
					    	maxwidth = 1280;
					    	maxheight = 720;
					    	bandwidthK = 2000;
					    	crf = 28;
					    	qscale = 14;
					    	// In the first tier codecProfile 7 picks baseline, 8 picks main, and
					    	// anything else picks high.
					    	if (owner.codecProfile == 7) {
					    		profilestr = "baseline";
					    	} else {
					    		if (owner.codecProfile == 8) {
					    			profilestr = "main";
					    		} else {
					    			profilestr = "high";
					    		}
					    	}
					    	pxlfmt = "yuv420p";
					    	levelstr = "4.1";
				    	} else if (videoLevel <= 2) {
					    	maxFps = 5;
					    	maxwidth = 176;
					    	maxheight = 144;
					    	bandwidthK = 192;
					    	crf = 40;
					    	qscale = 20;
					    	profilestr = "baseline";
					    	pxlfmt = "yuv420p";
					    	levelstr = "1.1";
				    	} else if (videoLevel <= 4 && videoLevel > 2) {
					    	maxFps = 10;
					    	maxwidth = 320;
					    	maxheight = 240;
					    	bandwidthK = 192;
					    	crf = 38;
					    	qscale = 18;
					    	profilestr = "baseline";
					    	pxlfmt = "yuv420p";
					    	levelstr = "1.2";
				    	} else if (videoLevel < 9 && videoLevel > 4) {
					    	maxFps = 18;
					    	maxwidth = 640;
					    	maxheight = 480;
					    	bandwidthK = 800;
					    	crf = 35;
					    	qscale = 16;
					    	profilestr = "baseline";
					    	pxlfmt = "yuv420p";
					    	levelstr = "2.2";
				    	} else if (videoLevel <= 10 && videoLevel >= 9) {
					    	maxFps = 25;
					    	maxwidth = 1600;
					    	maxheight = 1200;
					    	bandwidthK = 3000;
					    	crf = 24;
					    	qscale = 10;
					    	profilestr = "high";
					    	pxlfmt = "yuv420p";
					    	levelstr = "4.2";
				    	} else if (videoLevel <= 12 && videoLevel > 10) {
					    	maxFps = 30;
					    	maxwidth = 1920;
					    	maxheight = 1080;
					    	bandwidthK = 5000;
					    	crf = 22;
					    	qscale = 8;
					    	profilestr = "high";
					    	pxlfmt = "yuv420p";
					    	levelstr = "4.2";
				    	} else if (videoLevel <= 17 && videoLevel > 12) {
					    	maxFps = 30;
					    	maxwidth = 2560;
					    	maxheight = 1440;
					    	bandwidthK = 8000;
					    	crf = 20;
					    	qscale = 6;
					    	profilestr = "high";
					    	pxlfmt = "yuv420p";
					    	levelstr = "5.1";
				    	} else if (videoLevel > 17) {
					    	maxFps = 30;
					    	maxwidth = 3840;
					    	maxheight = 2160;
					    	bandwidthK = 11000;
					    	crf = 18;
					    	qscale = 4;
					    	profilestr = "high";
					    	pxlfmt = "yuv420p";
					    	levelstr = "6.2";
				    	}
				    	
				    	// For h264 only, valid fmtp parameters switch to the owner's parsed
				    	// profile, pixel format, level and extra. Non-empty videoProfile,
				    	// videoPixelFmt and videoLevel settings win over both.
				    	if (codec == -1020) {
				    		String fmtp = owner.getFmtpParams(owner.videoEndpoint, payloadType, false);
				    		if (owner.isValidParams(fmtp)) {
				    			profilestr = owner.h264Profile;
				    			pxlfmt = owner.h264PixFmt;
				    			levelstr = owner.h264Level;
				    			extraparams = owner.h264Extra;
				    		}
				    		if (owner.videoProfile.length() > 0) profilestr = owner.videoProfile;
				    		if (owner.videoPixelFmt.length() > 0) pxlfmt = owner.videoPixelFmt;
				    		if (owner.videoLevel.length() > 0) levelstr = owner.videoLevel;
				    	}

				    	
				    	
				    	// Remote limits can only lower tier values. With the first tier's 2000k, a
				    	// remote 768 gives 768 and 5000 leaves 2000. Fps limits count only from 3
				    	// upward, so a remote 2 is ignored.
				    	int val = owner.getVideoBandwidth(owner.videoEndpoint, payloadType);
				    	if (val > 0 && val < bandwidthK) bandwidthK = val;
				    	val = owner.getMaxFps(owner.videoEndpoint, payloadType);
				    	if (val >= 3 && val < maxFps) maxFps = val;
				    		
				    	// Positive override width and height replace the tier's size.
				    	if (owner.overrideWidth > 0) maxwidth = owner.overrideWidth;
				    	if (owner.overrideHeight > 0) {
				    		maxheight = owner.overrideHeight;
				    		scalecrit = "'min(VHEIGH,ih)'";
				    	}					    	
				    	// ffmpeg's log level follows owner.logLevel: above 10 debug, 9-10 verbose,
				    	// 6-8 info, exactly 5 with file input info, otherwise 4-5 warning, 2-3
				    	// error, and 1 or less quiet.
				    	if (owner.logLevel > 10) {
				    		loglevstr = "debug";
				    	} else if (owner.logLevel > 8) {
				    		loglevstr = "verbose";
				    	} else if (owner.logLevel > 5) {
				    		loglevstr = "info";
				    	} else if (owner.logLevel >= 5 && owner.fileInputMode > 0) {
				    		loglevstr = "info";
				    	} else if (owner.logLevel > 3) {
				    		loglevstr = "warning";					    		
				    	} else if (owner.logLevel > 1) {
				    		loglevstr = "error";
				    	} else {
				    		loglevstr = "quiet";
				    	}					    	
				    	
				    	// Capture backend is dshow unless the platform is Mac (avfoundation) or
				    	// Linux (v4l2).
				    	if (owner.isMac()) devicetype = "avfoundation";
				    	else if (owner.isLinux()) devicetype = "v4l2";
				    	// Screen mode 4 uses screen-capture-recorder on Windows, device 0 on Mac,
				    	// and an x11grab display grab elsewhere.
				    	if (owner.videoMode == 4) {
					    	if (owner.isWindows()) {
					    		devicename = "screen-capture-recorder";						    		
					    	}
					    	else if (owner.isMac()) {
					    		devicename = "0";
					    	} else {
					    		devicetype = "x11grab";
					    		devicename = ":0.0+100,200";
					    	}
				    	} else {
				    		// Without file input, an empty or 'default' device name is resolved
				    		// per platform. Windows takes the first listed device and falls back
				    		// to vfwcap index 0 if none is listed; Mac keeps 'default'; others
				    		// read /dev/video0.
				    		if ((devicename.length() < 1 || devicename.equalsIgnoreCase("default"))
				    			&& owner.fileInputMode < 1) {					    		
						    	if (owner.isWindows()) {
						    		String devices = owner.listVideoDevices(1, false);
						    		String firstDevice = owner.firstToken(devices, "\r\n", false).trim();
						    		if (firstDevice.length() > 0) {
						    			devicename = firstDevice;
						    		}
						    		if (devicename.length() < 1 || devicename.equalsIgnoreCase("default")) {
						    			vdeviceall = "-f vfwcap -i 0";
						    		}						    			
						    	}
						    	else if (owner.isMac()) {
						    		devicename = "default";
						    	} else {
						    		deviceinput = "-i /dev/video0";
						    	}
				    		}
				    	}
				    	// Order matters here. Fragments go in first so their own placeholders are
				    	// filled later. VCODECPARAMS precedes its prefix VCODEC, and VDEVICEINPUT
				    	// precedes VDEVICENAME. VHEIGHSTR precedes VHEIGH, so a min(VHEIGH,ih)
				    	// criterion inserted by the first is resolved by the second.
				    	tmpl = tmpl.replace("FFMPEGPATH", owner.getFfmpegPath(true));
				    	tmpl = tmpl.replace("VGENERAL", vgeneral);
				    	tmpl = tmpl.replace("VDEVICEALL", vdeviceall);
				    	tmpl = tmpl.replace("VCODECPARAMS", vparams);
				    	tmpl = tmpl.replace("VPROCESSING", vprocessing);
				    	tmpl = tmpl.replace("VSDP", vsdp);
				    	tmpl = tmpl.replace("VRTP", vrtp);					    	
				    	tmpl = tmpl.replace("VDEVICETYPE", devicetype);
				    	tmpl = tmpl.replace("VDEVICEINPUT", deviceinput);
				    	tmpl = tmpl.replace("VDEVICENAME", devicename);
				    	tmpl = tmpl.replace("VCODECPARAMS", vparams);					    	
				    	tmpl = tmpl.replace("VTARGETIP", targetip);
				    	tmpl = tmpl.replace("VTARGETPORT", Session.intToString(targetport));
				    	tmpl = tmpl.replace("VCODEC", vcodec);
				    	tmpl = tmpl.replace("VPAYLOAD", Session.intToString(payloadType));
				    	tmpl = tmpl.replace("H264_PROFILE", profilestr);
				    	tmpl = tmpl.replace("H264_PIXELFORMAT", pxlfmt);					    	
				    	tmpl = tmpl.replace("H264_LEVEL", levelstr);
				    	tmpl = tmpl.replace("H264_EXTRA", extraparams);					    	
				    	tmpl = tmpl.replace("VFPS", Session.intToString(maxFps));
				    	tmpl = tmpl.replace("VCRF", Session.intToString(crf));
				    	tmpl = tmpl.replace("VQSCALE", Session.intToString(qscale));
				    	tmpl = tmpl.replace("VBANDWIDTH", Session.intToString(bandwidthK));
				    	// Buffer size is twice the bandwidth, e.g. 800k gives VBUFFSIZE 1600k.
				    	tmpl = tmpl.replace("VBUFFSIZE", Session.intToString(bandwidthK * 2));
				    	tmpl = tmpl.replace("VWIDTH", Session.intToString(maxwidth));
				    	tmpl = tmpl.replace("VHEIGHSTR", scalecrit);
				    	tmpl = tmpl.replace("VHEIGH", Session.intToString(maxheight));
				    	tmpl = tmpl.replace("LOGLEVEL", loglevstr);
				    	
				    	owner.logMessage(5, "EVENT,ffmpgeg video cmd: " + tmpl);
				    	int epId = -1;
				    	if (owner.videoEndpoint != null) {
				    		epId = owner.videoEndpoint.endpointId;
				    		owner.logMessage(5, "EVENT,video endpoint is " + Session.intToString(epId) + " " + owner.videoEndpoint.endpointName);
				    	} else {
				    		owner.logMessage(5, "EVENT,video endpoint is null");
				    	}
				    	// Start message: type, endpoint id, session, target IP and port, codec
				    	// name, payload type, level, chosen and remote bandwidth, chosen and
				    	// remote fps, width, height, fmtp parameters, profile, pixel format,
				    	// level, NAL mode, fmtp, remote host/port/extra, device and SDP codec.
				    	// Every field ends with a comma.
				    	String st = "VIDEO,START,";
				    	int stTyp = 3;
				    	// Type is 3 unless videoMode is 3 or 4, which is sent as it is.
				    	if (owner.videoMode ==  3 ||  owner.videoMode ==  4) stTyp = owner.videoMode;
				    	st += Session.intToString(stTyp) + ",";
				    	st += Session.intToString(epId) + ",";
				    	st += owner.sessionId + ",";
				    	st += targetip + ",";
				    	st += Session.intToString(targetport) + ",";
				    	st += owner.getCodecNameById(codec) + ",";
				    	st += Session.intToString(payloadType) + ",";
				    	st += Session.intToString(videoLevel) + ",";
				    	st += Session.intToString(bandwidthK) + ",";
				    	st += Session.intToString(owner.getVideoBandwidth(owner.videoEndpoint, payloadType)) + ",";
				    	st += Session.intToString(maxFps) + ",";
				    	st += Session.intToString(owner.getMaxFps(owner.videoEndpoint, payloadType)) + ",";
				    	
				    	st += Session.intToString(maxwidth) + ",";
				    	st += Session.intToString(maxheight) + ",";
				    	st += owner.getFmtpParams(owner.videoEndpoint, payloadType, false) + ",";
				    	st += profilestr + ",";
				    	st += pxlfmt + ",";
				    	st += levelstr + ",";
				    	st += owner.getSingleNalMode(owner.videoEndpoint, payloadType) + ",";
				    	
				    	String fmtpP = owner.getFmtp(owner.videoEndpoint, payloadType);
				    	// The fmtp value in-band-parameter-sets=1 is sent as an empty field.
				    	if (fmtpP.equals("in-band-parameter-sets=1")) fmtpP = "";					    	
				    	st += fmtpP + ",";					    	
				    	
						// Remote host, port and codec extra are sent only with an endpoint and
						// endpointMode below 1. Otherwise three empty fields keep the field count
						// fixed.
						if (owner.videoEndpoint != null && owner.endpointMode < 1) {
							st += owner.videoEndpoint.remoteHost + ",";
							st += owner.videoEndpoint.remotePort + ",";
							st += owner.videoEndpoint.codecInfo.codecExtra + ",";
							
						} else {
							st +=  ",,,";
						}
						st += devicename + ",";
						st += sdpcodecinfo + ",";
				    	owner.sendAnswer(st);
				    	
				    	// With externalRecorder 3 no process starts; the start message is the only
				    	// signal, and recordSuppressed is raised.
				    	if (owner.externalRecorder == 3) {					    		
				    		owner.recordSuppressed = true;
				    		owner.logMessage(5, "EVENT,suppressing ffmpgeg recording. handled from external module");					    		
				    	} else {
					    	// exec with an argument array runs ffmpeg directly rather than through
					    	// a shell.
					    	String[] cmdArray = owner.splitCommand(tmpl);
					    	
					    	Process made = Runtime.getRuntime().exec(cmdArray), other;
					    	synchronized (owner) { other = owner.ffmpegProcess; if (other == null) owner.ffmpegProcess = made; }
					    	if (other != null) made.destroy(); // a start that ran meanwhile made one, which stays (one ffmpeg sends the video)
					    	else if (owner.ffmpegProcess != null) {
					    		owner.recordSuppressed = true;
					    		if (owner.logLevel >= 5) {
					    			owner.logMessage(5, "EVENT,ffmpgeg video recording started");
					    			new AsyncTask(owner, AsyncTask.TASK_FFMPEG_STDOUT);
					    			new AsyncTask(owner, AsyncTask.TASK_FFMPEG_STDERR);
					    		}						    					    		
					    	} else {
					    		if (owner.logLevel >= 2) {
					    			owner.logMessage(2, "WARNING,ffmpgeg failed to start video record");
					    		}						    		
					    	}
					    	ActiveCall vep = owner.videoEndpoint;
					    	if (other == null && (vep == null || !vep.sending)) { // its video was stopped (or its call ended) while it started
					    		owner.ffmpegProcess = null;
					    		made.destroy();
					    	}
				    	}					    	
					} else if (taskType == AsyncTask.TASK_START_FFPLAY) {
				    	// Same reset as the ffmpeg start: old readers are closed and any old
				    	// ffplay is destroyed first.
				    	if (this.owner.ffplayStdout != null) {
				    		try {
				    			this.owner.ffplayStdout.close();
				    		} catch (Throwable e) {}					    		
				    		this.owner.ffplayStdout = null;
				    	}
				    	if (this.owner.ffplayStderr != null) {
				    		try {
				    			this.owner.ffplayStderr.close();
				    		} catch (Throwable e) {}
				    						    		
				    		this.owner.ffplayStderr = null;
				    	}
				    	if (this.owner.ffplayProcess != null) {
				    		try {
				    			this.owner.ffplayProcess.destroy();
				    		} catch (Throwable e) {}
				    		
				    		this.owner.ffplayProcess = null;
				    	}
				    	

				    	if (owner.videoEndpoint == null) {
				    		if (owner.logLevel > 3) owner.logMessage(3, "WARNING,video ep is null on playback");
				    	}
				    	
				    	String sdpCodecInfo = "";					    	
				    	String targetip = owner.videoTargetIp;
				    	int targetport = owner.recordPort;
				    	
				    	// An external recorder with endpointMode 0 outside the preview variant
				    	// takes the target from the endpoint's SDP text, then stops and closes the
				    	// endpoint's own video sink.
				    	if (owner.externalRecorder == 3 && owner.endpointMode == 0
				    		&& owner.videoEndpoint != null && this.variant != 2) {
				    		String sdpData = owner.videoEndpoint.getSdpText();
				    		targetip = owner.parseTargetIp(sdpData);
				    		targetport = owner.getVideoPort(sdpData, targetport);
				    		if (owner.videoEndpoint.videoSink != null) {
				    			try {
						    		owner.videoEndpoint.stopVideo();
						    		owner.videoEndpoint.videoSink.close();
						    		owner.videoEndpoint.videoSink = null;
				    			} catch (Throwable e) {}
				    		}
				    	}
				    	String devicename = owner.videoDeviceName;
				    	String tmpl;
				    	// Variant 2 previews the local camera with the same per-platform device
				    	// rules as recording; a non-empty cmdVideoPlaySelf replaces the built-in
				    	// template.
				    	if (this.variant == 2) {
					    	String vdeviceall = "-f VDEVICETYPE VDEVICEINPUT";
					    	String devicetype = "dshow";
					    	String deviceinput = "-i video=\"VDEVICENAME\"";
					    	if (devicename.length() < 1 || devicename.equalsIgnoreCase("default")) {						    		
					    		if (owner.isWindows()) {
						    		String devices = owner.listVideoDevices(1, false);
						    		String firstDevice = owner.firstToken(devices, "\r\n", false).trim();
						    		if (firstDevice.length() > 0) {
						    			devicename = firstDevice;
						    		}
						    		if (devicename.length() < 1 || devicename.equalsIgnoreCase("default")) {							    			
						    			vdeviceall = "-f vfwcap -i 0";
						    		}
					    		}
					    		else if (owner.isMac()) {
					    			devicename = "default";
					    		} else {
					    			deviceinput = "-i /dev/video0";
					    		}
					    	}
					    	tmpl = "FFPLAYPATH VDEVICEALL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf -hide_banner -window_title MVoIP -an -preset ultrafast -tune zerolatency";
					    	if (owner.cmdVideoPlaySelf.length() > 0) {
					    		tmpl = owner.cmdVideoPlaySelf;
					    	}						    	
					    	tmpl = tmpl.replace("VDEVICEALL", vdeviceall);
					    	tmpl = tmpl.replace("VDEVICETYPE", devicetype);
					    	tmpl = tmpl.replace("VDEVICEINPUT", deviceinput);
					    	tmpl = tmpl.replace("VDEVICENAME", devicename);
				    	} else {
					    	// Other variants play the stream described by the SDP file. A missing
					    	// file triggers one local stream start to create it. If it is still
					    	// missing, the task finishes and returns without launching anything.
					    	devicename = "rtp";
					    	String sdpFile = owner.workDirPath + owner.fileSep + owner.sdpName;
					    	if (sdpFile.length() < 2 || owner.fileExists(sdpFile) == false) {
					    		owner.startLocalStream(null, 2, "", "play_selfcamera");
					    		sdpFile  = owner.workDirPath + owner.fileSep + owner.sdpName;
					    		if (sdpFile.length() < 2 || owner.fileExists(sdpFile) == false) {
					    			owner.logMessage(5, "WARNING,ffplay failed because no sdp found");
					    			this.finish();
					    			return;
					    		}
					    	}					    	
					    	
					    	tmpl = "FFPLAYPATH -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf -hide_banner -window_title MVoIP -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
					    	if (owner.cmdVideoPlay.length() > 0) {
					    		tmpl = owner.cmdVideoPlay;
					    	}						    	
					    	tmpl = tmpl.replace("SDPFILE", sdpFile);
					    	// With videoNeedLocalPlayback set, file input and protocol whitelist
					    	// are swapped for the API's RTP address. The swap only happens when
					    	// the template holds the exact text 'file,rtp,udp -i <sdpFile>'.
					    	if (owner.videoNeedLocalPlayback > 0)
					    		tmpl = tmpl.replace("file,rtp,udp -i " + sdpFile, "rtsp,tcp,rtp,udp -i " + owner.quariVia.API_GetVideoRTPAddrForPlayback());
				    	}
				    	tmpl = tmpl.replace("FFPLAYPATH", owner.getFfmpegPath(false));					    					    	
				    	owner.logMessage(5, "EVENT,ffplay video cmd: " + tmpl);
				    	// Playback takes payload type and codec from owner.playCfg, not videoCfg.
				    	int payloadType = owner.getVideoPayloadType(owner.playCfg);
				    	int codec = owner.getVideoCodec(owner.playCfg);
				    	
				    	int videoLevel = owner.getVideoLevel(owner.videoEndpoint, payloadType);
						String profilestr = "main";
				    	String pxlfmt = "yuv420p";					    	
				    	String levelstr = "4.1";
				    	
				    	if (codec == -1020) {
				    		String fmtp = owner.getFmtpParams(owner.videoEndpoint, payloadType, false);
				    		if (owner.isValidParams(fmtp)) {
				    			profilestr = owner.h264Profile;
				    			pxlfmt = owner.h264PixFmt;
				    			levelstr = owner.h264Level;
				    		}
				    		if (owner.videoProfile.length() > 0) profilestr = owner.videoProfile;
				    		if (owner.videoPixelFmt.length() > 0) pxlfmt = owner.videoPixelFmt;
				    		if (owner.videoLevel.length() > 0) levelstr = owner.videoLevel;
				    	}
				    	
				    	String sdpcodecinfo = "";
				    	if (owner.videoEndpoint != null) {
				    		sdpcodecinfo = owner.videoEndpoint.codecInfo.getCodecName(payloadType);
				    	}					    	
				    	int epId = -1;
				    	if (owner.videoEndpoint != null) {
				    		epId = owner.videoEndpoint.endpointId;
				    	}
				    	// Playback message type is 2, or 5 for the preview. The chosen bandwidth
				    	// and fps fields stay empty, and width and height carry the override
				    	// values.
				    	String st = "VIDEO,START,";
				    	int styp = 2;
				    	if (this.variant == 2) styp = 5;
				    	st += Session.intToString(styp) + ",";
				    	st += Session.intToString(epId) + ",";
				    	st += owner.sessionId + ",";
				    	st += targetip + ",";
				    	st += Session.intToString(targetport) + ",";
				    	st += owner.getCodecNameById(codec) + ",";
				    	st += Session.intToString(payloadType) + ",";
				    	st += Session.intToString(videoLevel) + ",";
				    	st += Session.intToString(owner.getVideoBandwidth(owner.videoEndpoint, payloadType)) + ",";
				    	st += "," ;
				    	st += Session.intToString(owner.getMaxFps(owner.videoEndpoint, payloadType)) + ",";
				    	st += ",";
				    	st += Session.intToString(owner.overrideWidth) + ",";
				    	st += Session.intToString(owner.overrideHeight) + ",";
				    	st += owner.getFmtpParams(owner.videoEndpoint, payloadType, false) + ",";
				    	st += profilestr + ",";
				    	st += pxlfmt + ",";
				    	st += levelstr + ",";
				    	st += owner.getSingleNalMode(owner.videoEndpoint, payloadType) + ",";
				    	
				    	String fmtpP = owner.getFmtp(owner.videoEndpoint, payloadType);
				    	if (fmtpP.equals("in-band-parameter-sets=1")) fmtpP = "";					    	
				    	st += fmtpP + ",";
						if (owner.videoEndpoint != null && owner.endpointMode < 1) {
							st += owner.videoEndpoint.remoteHost + ",";
							st += owner.videoEndpoint.remotePort + ",";
							st += owner.videoEndpoint.codecInfo.codecExtra + ",";								
						} else {
							st +=  ",,,";
						}					
						st += devicename + ",";
						st += sdpcodecinfo + ",";
				    	// Preview starts send no VIDEO,START message.
				    	if (this.variant != 2) {
				    		owner.sendAnswer(st);
				    	}
				    	// External recorder: no ffplay starts, and playSuppressed is raised.
				    	if (owner.externalRecorder == 3) {					    		
				    		owner.playSuppressed = true;
				    		owner.logMessage(5, "EVENT,suppressing ffplay playback. handled from external module");
				    	} else {
					    	String[] cmdArray = owner.splitCommand(tmpl);
					    	
					    	Process made = Runtime.getRuntime().exec(cmdArray), other;
					    	synchronized (owner) { other = owner.ffplayProcess; if (other == null) owner.ffplayProcess = made; }
					    	if (other != null) made.destroy(); // a start that ran meanwhile made one, which stays (an ffplay holds the video port)
					    	else if (owner.ffplayProcess != null) {
					    		owner.playSuppressed = true;
					    		if (owner.logLevel >= 5) {
					    			owner.logMessage(5, "EVENT,ffplay video playback started");
					    			new AsyncTask(owner, AsyncTask.TASK_FFPLAY_STDOUT);
					    			new AsyncTask(owner, AsyncTask.TASK_FFPLAY_STDERR);
					    		}						    					    		
					    	} else {
					    		if (owner.logLevel >= 2) {
					    			owner.logMessage(2, "WARNING,ffplay failed to start video record");
					    		}						    		
					    	}
					    	ActiveCall vep = owner.videoEndpoint;
					    	if (other == null && (vep == null || !vep.playing)) { // its video was stopped (or its call ended) while it started
					    		owner.ffplayProcess = null;
					    		made.destroy();
					    	}
				    	}
					} else if (taskType == AsyncTask.TASK_STOP_FFMPEG) {
				    	// Flags are cleared first. The stop message carries type 3 (or videoMode 3
				    	// or 4), the variant and the session id, and is sent even when an external
				    	// recorder handles the video.
				    	owner.recordStopping = false;
				    	owner.recordSuppressed = false;
				    	String st = "VIDEO,STOP,";
				    	int stTyp = 3;
				    	if (owner.videoMode ==  3 ||  owner.videoMode ==  4) stTyp = owner.videoMode;
				    	st += Session.intToString(stTyp) + ",";
				    	st += Session.intToString(variant) + ",";
				    	st += owner.sessionId + ",";
						owner.sendAnswer(st);
						
				    	if (owner.externalRecorder == 3) {
				    		if (owner.logLevel >= 5) {
				    			owner.logMessage(5, "EVENT,video recording stop");
				    		}							
						} else {
					    	if (owner.logLevel >= 5 && owner.ffmpegProcess != null) {
				    			owner.logMessage(5, "EVENT,ffmpgeg video recording stop");
				    		}
				    		// STOP_FFMPEG2 starts first as a backstop. After 1-3 s it destroys
				    		// whatever process and readers the owner still holds.
				    		new AsyncTask(owner, AsyncTask.TASK_STOP_FFMPEG2);
					    	Process ffProc = owner.ffmpegProcess;
					    	if (ffProc != null) {				    		
					    		try {
					    			// Writes q, then ESC (27) and Ctrl-C (3), to ffmpeg's standard
					    			// input so it can end its output itself. recordStopping marks
					    			// that this attempt got as far as writing q, and it gates the
					    			// extra waits here and in STOP_FFMPEG2.
					    			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ffProc.getOutputStream()));
					    			if (bw != null) {
					    				bw.write("q");
					    				owner.recordStopping = true;
					    				bw.flush();
					    				bw.write(27);
					    				bw.flush();
					    				bw.write(3);    		
					    				bw.flush();
					    				bw.close();
					    				bw = null;
					    			}
					    		} catch (Throwable e) {}				    		
					    	}
					    	// Each owner field is copied and set to null before closing, so reader
					    	// loops and the second-stage task see null.
					    	BufferedReader ffoStr = owner.ffmpegStdout; 
					    	owner.ffmpegStdout = null;
					    	if (ffoStr != null) {
				    			try {
				    				ffoStr.close();
				    			} catch (Throwable e) {}
				    			ffoStr = null;
				    		}
					    	BufferedReader ffeStr = owner.ffmpegStderr;
					    	owner.ffmpegStderr = null;
				    		if (ffeStr != null) {
				    			try {
				    				ffeStr.close();
				    			} catch (Throwable e) {}
				    			ffeStr = null;
				    		}
				    		// The owner's process field is cleared first. The process then gets up
				    		// to 4 s, cut short if this task is cancelled, before destroy().
				    		owner.ffmpegProcess = null;
				    		if (ffProc != null) {
				    			try {
					    			if (owner.recordStopping) waitFor(4000);
				    				ffProc.destroy();
				    			} catch (Throwable e) {
				    				
				    			}	
				    			ffProc = null;
				    		}
						}					    	
					} else if (taskType == AsyncTask.TASK_STOP_FFMPEG2) {
			    		// Waits 1 s, plus 2 s after a graceful quit. It then takes over any
			    		// process and readers still on the owner, such as ones left by a start
			    		// that ran during the stop.
			    		if (owner.logLevel >= 5 && owner.ffmpegProcess != null) {
			    			owner.logMessage(5, "EVENT,ffmpgeg video recording stop2");
			    		}
			    		waitFor(1000);
			    		if (owner.recordStopping) {
			    			waitFor(2000);
			    		}
			    		
				    	BufferedReader ffoStr = owner.ffmpegStdout; 
				    	owner.ffmpegStdout = null;
				    	BufferedReader ffeStr = owner.ffmpegStderr;
				    	owner.ffmpegStderr = null;
				    	Process ffProc = owner.ffmpegProcess;
					    owner.ffmpegProcess = null;
					    if (ffoStr != null) {
			    			try {
			    				ffoStr.close();
			    			} catch (Throwable e) {}
			    			ffoStr = null;
			    		}
			    		if (ffeStr != null) {
			    			try {
			    				ffeStr.close();
			    			} catch (Throwable e) {}
			    			ffeStr = null;
			    		}				    		
			    		if (ffProc != null) {
			    			try {
			    				if (owner.recordStopping) waitFor(2000);
			    				ffProc.destroy();
			    			} catch (Throwable e) {
			    				
			    			}
			    			ffProc = null;
			    		}
			    		// On Windows taskkill /F /IM ends every process named ffmpeg.exe, not only
			    		// the one this session started.
			    		try {
			    			if (owner.isWindows()) {
			    				Runtime.getRuntime().exec("taskkill /F /IM ffmpeg.exe");
			    			}
			    		} catch (Throwable e) {}			    			
					} else if (taskType == AsyncTask.TASK_STOP_FFPLAY) {
				    	// Same two-stage stop for ffplay: type 2 unless playVideoMode is 2 or 5,
				    	// the same quit keys and the same waits.
				    	owner.playStopping = false;
				    	owner.playSuppressed = false;
				    	String st = "VIDEO,STOP,";
				    	int stTyp = 2;
				    	if (owner.playVideoMode ==  2 || owner.playVideoMode ==  5) stTyp = owner.playVideoMode;
				    	st += Session.intToString(stTyp) + ",";
				    	st += Session.intToString(this.variant) + ",";
				    	st += owner.sessionId + ",";
						owner.sendAnswer(st);

				    	if (owner.externalRecorder == 3) {
				    		if (owner.logLevel >= 5) {
				    			owner.logMessage(5, "EVENT,video play stop");
				    		}							
						} else {
					    	if (owner.logLevel >= 5 && owner.ffplayProcess != null) {
				    			owner.logMessage(5, "EVENT,ffplay video play stop");
				    		}
				    		new AsyncTask(owner, AsyncTask.TASK_STOP_FFPLAY2);
					    	Process ffProc = owner.ffplayProcess;
					    	if (ffProc != null) {				    		
					    		try {
					    			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ffProc.getOutputStream()));
					    			if (bw != null) {
					    				bw.write("q");
					    				owner.playStopping = true;
					    				bw.flush();
					    				bw.write(27);
					    				bw.flush();
					    				bw.write(3);    		
					    				bw.flush();
					    				bw.close();
					    				bw = null;
					    			}
					    		} catch (Throwable e) {}				    		
					    	}
					    	
					    	BufferedReader ffoStr = owner.ffplayStdout; 
					    	owner.ffplayStdout = null;
					    	if (ffoStr != null) {
				    			try {
				    				ffoStr.close();
				    			} catch (Throwable e) {}
				    			ffoStr = null;
				    		}
					    	BufferedReader ffeStr = owner.ffplayStderr;
					    	owner.ffplayStderr = null;
				    		if (ffeStr != null) {
				    			try {
				    				ffeStr.close();
				    			} catch (Throwable e) {}
				    			ffeStr = null;
				    		}
				    		
				    		owner.ffplayProcess = null;
				    		if (ffProc != null) {
				    			try {
					    			if (owner.playStopping) waitFor(4000);
				    				ffProc.destroy();
				    			} catch (Throwable e) {
				    				
				    			}	
				    			ffProc = null;
				    		}
						}					    	
					} else if (taskType == AsyncTask.TASK_STOP_FFPLAY2) {
			    		// Second ffplay stage mirrors STOP_FFMPEG2: 1 s wait, 2 s more after a
			    		// graceful quit, then it clears, closes and destroys what remains.
			    		if (owner.logLevel >= 5 && owner.ffplayProcess != null) {
			    			owner.logMessage(5, "EVENT,ffplay video play stop2");
			    		}
			    		waitFor(1000);
			    		
				    	
			    		if (owner.playStopping) {
			    			waitFor(2000);
			    		}
				    	Process ffProc = owner.ffplayProcess;
				    	BufferedReader ffOutS = owner.ffplayStdout;
				    	BufferedReader ffErrS = owner.ffplayStderr;
					    owner.ffplayProcess = null;
					    owner.ffplayStdout = null;
					    owner.ffplayStderr = null;
					    if (ffOutS != null) {
			    			try {
			    				ffOutS.close();
			    			} catch (Throwable e) {}
			    			ffOutS = null;
			    		}
			    		if (ffErrS != null) {
			    			try {
			    				ffErrS.close();
			    			} catch (Throwable e) {}
			    			ffErrS = null;
			    		}
			    		if (ffProc != null) {
			    			try {
			    				if (owner.playStopping) waitFor(2000);
			    				ffProc.destroy();
			    			} catch (Throwable e) {
			    				
			    			}
			    			ffProc = null;
			    		}
			    		try {
			    			if (owner.isWindows()) {
			    				// Ends every process named ffplay.exe on Windows.
			    				Runtime.getRuntime().exec("taskkill /F /IM ffplay.exe");
			    			}
			    		} catch (Throwable e) {}			
					} else if (taskType == AsyncTask.TASK_FFMPEG_STDOUT) {
				    	// Runs only while ffmpeg exists and the log level is 5 or higher. It
				    	// creates the owner's stdout reader and logs each line until end of
				    	// stream, cancellation, owner closing, or a stop task setting the owner's
				    	// fields to null.
				    	if (owner.ffmpegProcess != null && owner.logLevel >= 5) {
				    		owner.logMessage(5, "EVENT,ffmpgeg video start reading stdout");
				    		owner.ffmpegStdout = new BufferedReader(new InputStreamReader(owner.ffmpegProcess.getInputStream()));
				    		String strLine = "";
				    		while (owner.ffmpegStdout != null && owner.ffmpegProcess != null && this.stopped == false && owner.closing == false && this.isAlive()) {
				    			strLine = owner.ffmpegStdout.readLine();					    			
								if (strLine == null) {
									break;
								}
								owner.logMessage(5, "EVENT,ffmpeg: " + strLine)	;						
				    		}
				    		if (owner.ffmpegStdout != null) {
				    			owner.ffmpegStdout.close();
				    			owner.ffmpegStdout = null;
				    		}
				    	}					    	
					} else if (taskType == AsyncTask.TASK_FFMPEG_STDERR) {
				    	// Same loop for ffmpeg's error stream, which carries ffmpeg's log output.
				    	if (owner.ffmpegProcess != null && owner.logLevel >= 5) {
				    		owner.logMessage(5, "EVENT,ffmpgeg video start reading stde");
				    		owner.ffmpegStderr = new BufferedReader(new InputStreamReader(owner.ffmpegProcess.getErrorStream()));
				    		String strLine = "";
				    		while (owner.ffmpegStderr != null && owner.ffmpegProcess != null && this.stopped == false && owner.closing == false && this.isAlive()) {
				    			strLine = owner.ffmpegStderr.readLine();					    			
								if (strLine == null) {
									break;
								}
								owner.logMessage(5, "EVENT,ffmpeg: " + strLine);						
				    		}
				    		if (owner.ffmpegStderr != null) {
				    			owner.ffmpegStderr.close();
				    			owner.ffmpegStderr = null;
				    		}
				    	}					    	
					} else if (taskType == AsyncTask.TASK_FFPLAY_STDOUT) {
				    	// Same loop for ffplay's standard output.
				    	if (owner.ffplayProcess != null && owner.logLevel >= 5) {
				    		owner.logMessage(5, "EVENT,ffplay video start reading stdout");
				    		owner.ffplayStdout = new BufferedReader(new InputStreamReader(owner.ffplayProcess.getInputStream()));
				    		String strLine = "";
				    		while (owner.ffplayStdout != null && owner.ffplayProcess != null && this.stopped == false && owner.closing == false && this.isAlive()) {
				    			strLine = owner.ffplayStdout.readLine();					    			
								if (strLine == null) {
									break;
								}
								owner.logMessage(5, "EVENT,ffplay: " + strLine);						
				    		}
				    		if (owner.ffplayStdout != null) {
				    			owner.ffplayStdout.close();
				    			owner.ffplayStdout = null;
				    		}
				    	}					    	
					} else if (taskType == AsyncTask.TASK_FFPLAY_STDERR) {
				    	// Same loop for ffplay's error stream.
				    	if (owner.ffplayProcess != null && owner.logLevel >= 5) {
				    		owner.logMessage(5, "EVENT,ffplay video start reading stde");
				    		owner.ffplayStderr = new BufferedReader(new InputStreamReader(owner.ffplayProcess.getErrorStream()));
				    		String strLine = "";
				    		while (owner.ffplayStderr != null && owner.ffplayProcess != null && this.stopped == false && owner.closing == false && this.isAlive()) {
				    			strLine = owner.ffplayStderr.readLine();					    			
								if (strLine == null) {
									break;
								}
								owner.logMessage(5, "EVENT,ffplay: " + strLine);						
				    		}
				    		if (owner.ffplayStderr != null) {
				    			owner.ffplayStderr.close();
				    			owner.ffplayStderr = null;
				    		}
				    	}					    	
					} else if (taskType == AsyncTask.TASK_GETVIDEODEVICES) {					    	
						// Video device listing is run off the caller's thread.
						owner.getVideoDevices();
					} else if (taskType == AsyncTask.TASK_CHECKFFMPEGBIN) {
						// Variant above 1 resolves the ffplay binary (false); otherwise it
						// resolves ffmpeg (true), matching the flags the start tasks use.
						if (this.variant > 1) { 
							owner.getFfmpegPath(false);
						} else {
							owner.getFfmpegPath(true);
						}					    					    	
					} else if (taskType == AsyncTask.TASK_TEST) {
			    		// Load test: places ten calls to testivr3 300 ms apart, waits 12 s, then
			    		// calls API_Hangup(-2) three times 100 ms apart.
			    		for (int ccnt = 0; ccnt < 10; ccnt++) {
			    			owner.logMessage(3, "EVENT, starting call " + Session.intToString(ccnt));
			    			owner.phone.API_Call(-1, "testivr3");
			    			Thread.sleep(300);
			    		}
			    		Thread.sleep(12000);
			    		for (int ccnt = 0; ccnt < 3; ccnt++) {
			    			owner.phone.API_Hangup(-2);				    			
			    			Thread.sleep(100);
			    		}					    	
					} else if (taskType == AsyncTask.TASK_MAINLOGICPREINIT) {
			    		// Stack initialisation is run here only when a stack object exists.
			    		if (owner.sipStack != null) {
			    			owner.sipStack.init();
			    		}					    	
					} else if (taskType == AsyncTask.TASK_DNSLOOKUP_G) {
			    		// Compares the cached address from resolveServer with a fresh lookup
			    		// through the DNS server chosen by argument. The host always leaves
			    		// badServers, and a valid new answer is added to changedServers.
			    		if (this.request != null && this.request.length() >= 1) {
			    			String currentAddr = owner.resolveServer(this.request, false);				    			
			    			String answer = owner.resolveServerAddr(this.request, this.variant, owner.getDnsServer(argument), true);				    			
			    			
			    			if (answer != null) this.answer = answer;
				    		// Replacing ',host,' with ',' keeps the comma-wrapped list intact,
				    		// e.g. ',a,host,b,' becomes ',a,b,'.
				    		owner.badServers = owner.replaceToken(owner.badServers, "," + this.request + ",", ",");				    			
			    			if (answer != null && answer.length() > 1 && owner.isValidAddr(answer)) {
			    				owner.changedServers += this.request + ",";				    				
			    				// For a known server whose address really changed, while the owner
			    				// is not closing or stopping: update the address, count a restart,
			    				// reset the stack, raise the global restart request and set
			    				// restartDelay to 6.
			    				if (currentAddr != null && currentAddr.length() > 0 && currentAddr.equals(answer) == false
			    					&& owner.isKnownServer(this.request) && owner.closing == false && owner.stopping == false && owner.sipStack != null) {
			    					if (owner.logLevel >= 2) {
			    						owner.logMessage(2, "EVENT,server address changed for " + this.request + " from " + currentAddr + " to " + answer);
			    					}				    					
			    					owner.updateServerAddr(this.request, answer, true);
			    					// Restart count and elapsed time are read before they are
			    					// updated, so the back-off uses earlier restarts only. With no
			    					// earlier restart time the elapsed value is 9999999 ms.
			    					long prevRestartCnt = owner.restartCount;
			    					long lastRestartTs = 9999999;
			    					if (owner.lastRestartTime != 0) {
			    						lastRestartTs = Session.nowMillis() - owner.lastRestartTime;
			    					}
			    					owner.restartCount++;
			    					owner.lastRestartTime = Session.nowMillis();
			    					owner.resetSipStack();
			    					Session.sipRestartRequested = true;
			    					owner.restartDelay = 6;
			    					// A direct stack restart is tried only when the stack was busy
			    					// or restarting. It waits up to 10 s (100 steps of 100 ms) for
			    					// a running restart to end, then restarts only if the stack is
			    					// not running.
			    					if (owner.sipBusy || owner.sipRestarting) {
			    						if (owner.sipRestarting) {
			    							for (int ccnt = 0; ccnt < 100; ccnt++) {
			    								if (owner.sipRestarting == false || this.stopped || owner.stopping || this.isAlive() == false) break;
			    								Thread.sleep(100);
			    							}				    							
			    						}
			    						
			    						// Worked back-off: after 2 earlier restarts, more than
			    						// 60000*8 = 480000 ms must have passed. With no recorded
			    						// time, 9999999 ms passes for up to 5 earlier restarts
			    						// (7500000) but not for 6 (12960000).
			    						if (this.stopped == false && this.isAlive() && owner.closing == false && owner.stopping == false && owner.sipStack != null
			    								&& owner.isSipStackRunning() == false) {
			    							// restart backs off with the cube of the number of earlier restarts
			    							if (prevRestartCnt < 1
			    								|| lastRestartTs > 60000L * prevRestartCnt * prevRestartCnt * prevRestartCnt) {
			    								if (owner.logLevel >= 2) {
			    									owner.logMessage(2, "EVENT,restart sipstack on server address change");
			    								}
			    								owner.sipStack.restart(true);
			    							}
			    						}
			    					}
			    					
			    				}				    				
			    			}					    			
			    		} else {
			    			owner.logMessage(5, "EVENT,async task no dns lookup parameter g");
			    		}				    		
					} else if (taskType == AsyncTask.TASK_DELAYEDSTARTUPTASKS) {
			    		// Waits 4 s, cancellable. If not cancelled, result is 1, or 2 when any of
			    		// the listed stderr log files existed and was deleted.
			    		boolean started = this.waitFor(4000);
			    		if (started) {
			    			result = 1;
			    			if (owner.fileExists("quarivia_ns_lin64.bin.stderr.log")) {
			    				owner.deleteFile("quarivia_ns_lin64.bin.stderr.log");
			    				result = 2;
			    			}
			    			if (owner.fileExists("quarivia_lin64.bin.stderr.log")) {
			    				owner.deleteFile("quarivia_lin64.bin.stderr.log");
			    				result = 2;
			    			}
			    			if (owner.fileExists("quarivia_ns_lin32.bin.stderr.log")) {
			    				owner.deleteFile("quarivia_ns_lin32.bin.stderr.log");
			    				result = 2;
			    			}
			    			if (owner.fileExists("quarivia_lin32.bin.stderr.log")) {
			    				owner.deleteFile("quarivia_lin32.bin.stderr.log");
			    				result = 2;
			    			}
			    			if (owner.fileExists("quarivia_ns_lin.bin.stderr.log")) {
			    				owner.deleteFile("quarivia_ns_lin.bin.stderr.log");
			    				result = 2;
			    			}
			    			if (owner.fileExists("quarivia_lin.bin.stderr.log")) {
			    				owner.deleteFile("quarivia_lin.bin.stderr.log");
			    				result = 2;
			    			}
			    		}					    	
					}
				// Skipped when a branch set owner to null, as the stop and exit tasks do.
				if (owner != null && owner.logLevel >= 5) {
					if (taskType == AsyncTask.TASK_WRITETEXTFILE) {
						owner.logMessage(5, "EVENT,async task " + this.taskName(this.taskType)  + " finished in " + Session.longToString(Session.nowMillis() - start) + " msec with " + Session.intToString(this.result) + " " + this.answer + " (" + Session.boolToString(this.ringing) + "/" + Session.intToString(this.variant) + "/" + this.argument + ")");
					} else {
						owner.logMessage(5, "EVENT,async task " + this.taskName(this.taskType)  + " finished in " + Session.longToString(Session.nowMillis() - start) + " msec with " + Session.intToString(this.result) + " " + this.answer + " (" + Session.boolToString(this.ringing) + "/" + Session.intToString(this.variant) + "/" + this.request + "/" + this.argument + ")");
					}						
				}
			} catch (Throwable e) {
				// Any Throwable from a branch is logged at level 2, and the task still reaches
				// finish() below.
				if (this.owner != null) {
					owner.logError(2, "MAsyncTask", e); 
				}				
			}
			finish();
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Sorts each name in owner.contactList into existingContacts or missingContacts, depending on
	 * whether the reply holds 'name:'. Both lists are comma-wrapped sets without duplicates. E.g.
	 * contacts 'ext1,ext2' and reply 'ext1:on' put ',ext1,' in existing and ',ext2,' in missing.
	 * At most 5000 names are read.
	 */
	void handleContactListAnswer(String contactData) {
		try {
			String dataCpy = "," + contactData + ",";
			String clist1 = "," + owner.contactList + ",";
			String token = "";
			int exaPos = 0;
			for (int ccnt = 0; ccnt < 5000; ccnt++) {
				token = owner.firstToken(clist1, ",", false);
				clist1 = owner.removeFirstToken(clist1, ",", false);
				if (token.length() > 0) {
					// The leading comma keeps 'ext1' from matching inside an entry such as
					// 'xext1:'.
					exaPos = dataCpy.indexOf("," + token + ":");
					if (exaPos >= 0) {
						if (owner.existingContacts.contains("," + token + ",") == false) {
							if (owner.existingContacts.length() < 1) owner.existingContacts = ",";
							owner.existingContacts += token + ",";
						}
					} else {
						if (owner.missingContacts.contains("," + token + ",") == false) {
							if (owner.missingContacts.length() < 1) owner.missingContacts = ",";
							owner.missingContacts += token + ",";
						}
					}
				}
				// Stops once the remaining list holds no name.
				if (clist1.length() < 2) break;
			}
		} catch (Throwable e) {
			owner.logException(3, "HandleContactlistExistAnswera", e);
		}
		try {
			// After sorting, a pending contact list request with a non-trivial full list is sent
			// to the stack with request code 27.
			if (owner.contactListPending && owner.contactListAll.length() > 1 && owner.sipStack != null) {			
				owner.sipStack.sendContactListRequest(27, null, -1, "", "");					
			}
		} catch (Throwable e) {
			owner.logException(3, "HandleContactlistExistAnswerb", e);				
		}
						
	}
	
	
	
	/**
	 * Raises the global full-stop flag even when there is no stack, then stops the stack with
	 * Session.stopMode; failures are logged at level 2.
	 */
	public void fullStop() {
		try {		
			Session.fullStopRequested = true;
			if (apiHolder.stack == null) return;
			apiHolder.stack.API_Stop(Session.stopMode);
			
		} catch (Throwable e) {
			owner.logError(2, "SIPStack FullStop", e);
		}
	}
	
	
	/**
	 * Plain stop with Session.stopMode; it does nothing without a stack and logs failures.
	 */
	public void stopSip() {
		try {
			if (apiHolder.stack == null) return;
			apiHolder.stack.API_Stop(Session.stopMode);
		} catch (Throwable e) {
			owner.logError(2, "SIPStack Stop", e);
		}
	}

	/**
	 * Not wrapped in a try, so exceptions reach run()'s handler. After API_Exit the facade's
	 * common reference is dropped.
	 */
	public void exit() {
		if (apiHolder.stack == null) return;
		apiHolder.stack.API_Exit();		
		apiHolder.common = null;
	}

	/**
	 * Same as exit() but through API_ExitEx.
	 */
	public void exitEx() {
		if (apiHolder.stack == null) return;
		apiHolder.stack.API_ExitEx();
		apiHolder.common = null;
	}



}
