/*
 * Wraps one QuariVia stack and its NetUtil internals behind instance methods. Most of them check
 * that the stack exists, and often stack.common too, and return a fixed fallback such as false,
 * "", 0 or -1 when it does not; otherwise they pass their arguments straight to the matching API_
 * call. A caller creates a facade, which registers itself as the static instance, then calls
 * initStack or initAndStart to build the stack and attach a NetUtil to it, and startStack or
 * API_Start to run it. requestShutdown, requestStop, requestPause and requestResume hand an
 * AsyncTask the shared common object, and these and stop clear the static instance when it is this
 * facade. Some wrappers catch every Throwable and report it through logError into stack.common,
 * while others let exceptions reach the caller. setPushNotifications is the one method with real
 * logic: it validates and stores push settings, then re-registers when the push status changes.
 */
package quarivia;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

//
// Wrapper around QuariVia API
//

public class SipStackFacade 
{
	// Public access
	public QuariVia stack = null;
	/**
	 * Copy of stack.common, kept by initStack, initAndStart and getStack. getCommon fills it only
	 * when there is no stack. stop sets it to null while the stack and its own common stay in
	 * place. The request methods pass this field, not stack.common, to AsyncTask, so after stop
	 * they hand over null. setPushNotifications also writes pushConfigured through this field.
	 */
	public Session common = null;

	/**
	 * Every constructor call sets this, so the most recently constructed facade wins even if an
	 * earlier one is still in use. getInstance creates a facade only when this is null. The stop
	 * and request methods reset it to null only when it still refers to the facade being stopped.
	 */
	private static SipStackFacade instance = null;
	
	/**
	 * Reused by drainLogs. It is created on the first drain that finds entries and emptied at the
	 * start of each drain, so its contents last only until the next call; callers get a separate
	 * String from toString.
	 */
	StringBuilder logBuffer = null;

	/**
	 * Registering the new object as the static instance makes getInstance and getStack use it from
	 * now on. Clearing the static Session.shutdownRequested flag undoes an earlier
	 * requestShutdown, so the new facade does not start out flagged for shutdown.
	 */
	public SipStackFacade() 
	{
		instance = this;
		// reset shutdown request
		Session.shutdownRequested = false;
	}

	// create,init, do not start
	public boolean initStack()
	{
		// Builds the stack and its internals without starting anything, and may be called again:
		// an existing stack or common object is reused, not replaced. The owner thread id is
		// overwritten on every call, so whichever thread called last becomes the owner. Any
		// Throwable turns into false, and it is logged only if stack.common already existed when
		// it was thrown.
		try
		{
			// init ?
			if( stack == null )
			{
				stack = new QuariVia();
			}
			// init internals
			if( stack.common == null )
			{
				// The new NetUtil gets its back-reference to the stack right after creation,
				// before the owner id is set below.
				stack.common = new NetUtil();
				// circular reference
				stack.common.attach(stack);
			}
			stack.common.ownerThreadId = Thread.currentThread().getId();
			
			// Points the facade's own field at the same object; the request methods hand that
			// field to AsyncTask.
			common = stack.common;
			
			return true;
		}
		catch(Throwable e)
		{
			logError(1,"SIPStack Init", e);
			return false;
		}
	}

	// create, init, start
	public boolean initAndStart()
	{
		// Same creation steps as initStack, followed by API_Start. If API_Start throws, the method
		// returns false but stack and common stay assigned, so a retry reuses them instead of
		// building new ones.
		try
		{
			// init ?
			if( stack == null )
			{
				stack = new QuariVia();
			}
			// init internals
			if( stack.common == null )
			{
				stack.common = new NetUtil();
				// circular reference
				stack.common.attach(stack);
			}
			stack.common.ownerThreadId = Thread.currentThread().getId();
			
			common = stack.common;
			
			// API : start	
			stack.API_Start();
			
			return true;
		}
		catch(Throwable e)
		{
			logError(1,"SIPStack Start", e);
			return false;
		}
	}
	
	// start stack
	public boolean startStack()
	{
		// Needs only the stack, not common. There is no try block, so an exception from
		// API_StartStack reaches the caller.
		if( stack == null )
		{
			return false;
		}
		return stack.API_StartStack();
	}
	
	// returns the internals, creating them if needed; does not create the stack
	public Session getCommon()
	{
		// Three outcomes. An existing stack.common is returned as is. A stack without internals
		// gets a new NetUtil owned by the calling thread and attached to the stack, and this path
		// leaves the facade's common field unchanged. With no stack at all, the cached common
		// field is returned, or a new NetUtil is created, attached and cached.
		if( stack != null )
		{
			if( stack.common != null )
			{
				return stack.common;
			}
			// init internals
			stack.common = new NetUtil();
			stack.common.ownerThreadId = Thread.currentThread().getId();
			stack.common.attach(stack);
			return stack.common;
		}
		if( common != null )
		{
			return common;
		}
		// Reached only when stack is null, so attach receives null here.
		common = new NetUtil();
		common.ownerThreadId = Thread.currentThread().getId();
		common.attach(stack);
		return common;
	}

	public static SipStackFacade getInstance()
	{
		// After stop or a request method has cleared instance, the next call builds a fresh facade
		// that has no stack until an init method or getStack runs.
		if( instance != null )
		{
			return instance;
		}
		instance = new SipStackFacade();
		return instance;
	}	
	
	public static QuariVia getStack()
	{
		try
		{
			// Returns null when no facade exists, rather than creating one as getInstance does.
			if( instance == null )
			{
				return null;
			}
			// An existing stack is returned untouched. Only a newly built stack below gets the
			// caller as owner thread. Building it does not start it, and any Throwable yields null
			// without logging.
			if( instance.stack != null )
			{
				return instance.stack;
			}
			
			// API : init stack
			instance.stack = new QuariVia();	
			if( instance.stack.common == null )
			{
				instance.stack.common = new NetUtil();
				// circular reference
				instance.stack.common.attach(instance.stack);
			}
			instance.stack.common.ownerThreadId = Thread.currentThread().getId();
			// Keeps the facade's common field in step with the new stack's internals, as initStack
			// does.
			instance.common = instance.stack.common;
			return instance.stack;
		}
		catch(Throwable e)
		{
			return null;
		}
	}

	////// start
	
	public boolean restart()
	{
		isDisabled();
			
		if( stack == null )
		{
			return false;
		}
		// API_ReStart does the work; a missing stack gives false rather than creating one.
		return stack.API_ReStart();
	}
	
	public void requestShutdown()
	{
		try
		{
			// The static flag is raised before the task is created, so it stays set even if
			// creating the task throws. This class keeps no reference to the task, and any
			// Throwable is swallowed without logging.
			Session.shutdownRequested = true;
			new AsyncTask(common, AsyncTask.TASK_API_FULLSTOP); 
			// Dropping the static instance only when it is this facade keeps a newer facade,
			// registered by a later constructor call, in place.
			if( instance == this )
			{
				instance = null;
			}
		}
		catch(Throwable e)
		{
		}
	}
	
	public void requestStop()
	{
		try
		{
			// Unlike requestShutdown, this passes the facade itself to the task and leaves
			// Session.shutdownRequested unchanged.
			new AsyncTask(common, AsyncTask.TASK_API_STOP, this); 
			if( instance == this )
			{
				instance = null;
			}
		}
		catch(Throwable e)
		{
		}
	}
	
	public void stop(boolean async) 
	{
		try
		{
			isDisabled();
			
			if( stack == null )
			{
				return;
			}
			// API_Stop runs first; if it throws, the catch swallows the exception and common and
			// instance keep their values. Afterwards only the facade's common field is cleared;
			// stack and stack.common are left as they were.
			stack.API_Stop(async);
			common = null;
			if( instance == this )
			{
				instance = null;
			}
		}
		catch(Throwable e)
		{
		}
	}
	
	public void requestPause()
	{
		try
		{
			// Same pattern as requestStop with TASK_API_EXIT. The static instance is dropped here
			// as well, so getInstance afterwards builds a new facade.
			new AsyncTask(common, AsyncTask.TASK_API_EXIT, this); 
			if( instance == this )
			{
				instance = null;
			}
		}
		catch(Throwable e)
		{
		}
	}
	
	public void requestResume()
	{
		try
		{
			// Same as requestPause, but posts TASK_API_EXITEX.
			new AsyncTask(common, AsyncTask.TASK_API_EXITEX, this); 
			if( instance == this )
			{
				instance = null;
			}
		}
		catch(Throwable e)
		{
		}
	}
	
	public boolean waitFor() 
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			// The result comes from API_WaitFor. A missing stack and any Throwable both yield
			// false, and only the Throwable is logged, with type 2.
			return stack.API_WaitFor(); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack WaitFor", e);
			return false;
		}
	}
	
	public boolean waitForTimeout(int timeout) 
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			// timeout is passed through unchanged; API_WaitFor decides what its unit is.
			return stack.API_WaitFor(timeout); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack WaitFor", e);
			return false;
		}
	}
	
	public void mightStop() 
	{
		try
		{
			if( stack == null )
			{
				return;
			}
			// Errors are logged but not reported, so the caller gets no sign of failure.
			stack.API_MightStop(); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack API_MightStop", e);
		}
	}

	public void saveAllSettings()
	{
		try
		{
			if( stack == null )
			{
				return;
			}
			// Any failure while saving is logged and swallowed, so callers cannot tell whether the
			// settings were written.
			stack.SaveAllSettings(); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack SaveSettings", e);
		}
	}
	
	public void applyState()
	{
		if( stack == null )
		{
			return;
		}
		// Requires both the stack and its internals. The fixed value 14 goes straight to
		// notifyStateChange.
		if( stack.common == null )
		{
			return;
		}
		stack.common.notifyStateChange(14);
	}

	////// control

	public String getVersion()
	{
		// Before the stack exists, this and the status getters below answer with fixed text or 0
		// instead of calling into it.
		if( stack == null )
		{
			return "Unknown";
		}
			
		return stack.API_GetVersion();
	}
	
	public String getStatusText(int line)
	{
		if( stack == null )
		{
			return "Not Initialized";
		}
			
		// line is handed to API_GetStatus as given; there is no range check here.
		return stack.API_GetStatus(line);
	}
	
	public int getStatusId(int options)
	{
		if( stack == null )
		{
			return 0;
		}
			
		return stack.API_GetStatusId(options);
	}
	
	public String getStatusTextEx(int line, int options)
	{
		if( stack == null )
		{
			return "Not Initialized";
		}
			
		return stack.API_GetStatus(line, options );
	}
	
	////// call settings
	
	public boolean startVoiceRecord(int line, int recType, String filename)
	{
		if( stack == null )
		{
			return false;
		}
			
		// recType and filename are passed as given; startVoiceRecordEx adds a flags argument to
		// the same API call.
		return stack.API_VoiceRecord(line, recType, filename);
	}
	
	public boolean startVoiceRecordEx(int line, int recType, String filename, int flags)
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_VoiceRecord(line, recType, filename, flags);
	}
	
	public boolean setCredentialsMd5(String authName, String authHash, String domain, String realm)
	{
		if( stack == null )
		{
			return false;
		}
			
		// The API takes domain first: setCredentialsMd5("u","h","d","r") calls
		// API_SetCredentialsMD5("d","u","h","r").
		return stack.API_SetCredentialsMD5(domain, authName, authHash, realm);
	}
	
	public boolean setCredentials(String authname, String authpass, String domain)
	{
		if( stack == null )
		{
			return false;
		}
			
		// Arguments keep the caller's order, whereas setCredentialsFull puts domain first.
		return stack.API_SetCredentials(authname, authpass, domain);
	}
	
	public boolean setCredentialsFull(String authname, String authpass, String domain, String realm, String realmhost)
	{
		if( stack == null )
		{
			return false;
		}
			
		// realmhost is not forwarded either; the last two slots get empty strings.
		return stack.API_SetCredentials(domain, authname, authpass, "", ""); // (server, username, password, authname, displayname); the realm has no place
	}
	
	public boolean applyCredentials()
	{
		if( stack == null )
		{
			return false;
		}
			
		// The no-argument overload applies credentials stored earlier through the argument
		// versions.
		return stack.API_SetCredentials();
	}
	
	public boolean registerEx(String user)
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_RegisterEx(user);
	}
	
	public boolean register(String authname, String authpass, String domain, boolean unregFirst)
	{
		if( stack == null )
		{
			return false;
		}
			
		// Example: register("u","p","sip.d",true) calls API_Register("sip.d","u","p","","",true),
		// with the two empty strings in the authname and displayname positions named in
		// setCredentialsFull.
		return stack.API_Register(domain, authname, authpass, "", "", unregFirst);
	}
	
	public boolean registerFull(String authname, String authpass, String domain, String realm, String realmhost, boolean unregFirst)
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_Register(domain, authname, authpass, "", "", unregFirst); // the API's order, as setCredentialsFull
	}
	
	// use credentials set with SetCredentials API
	public boolean registerDefault()
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_Register();
	}

	
	public boolean unregister()
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			return stack.API_Unregister(0); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack Unregister", e);
			return false;
		}
	}
	
	public boolean unregisterEx(int line)
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			return stack.API_Unregister(line); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack Unregister", e);
			return false;
		}
	}
	
	public void checkConnection()
	{
		try
		{
			if( stack == null )
			{
				return;
			}
			// A failure is logged and swallowed; the method returns nothing either way.
			stack.API_CheckConnection(); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack API_CheckConnection", e);
		}
	}
	
	public boolean httpKeepAlive()
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			// false covers no stack, a false API answer and an exception alike.
			return stack.API_HTTPKeepAlive(); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack HTTPKeepAlive", e);
			return false;
		}
	}
	
	public boolean stopRing(int line)
	{
		if( stack == null )
		{
			return false;
		}
		// The ring wrappers have no try block, so API exceptions reach the caller.
		return stack.API_StopRing(line);
	}
	
	public boolean startRing(int line)
	{
		if( stack == null )
		{
			return false;
		}
		return stack.API_StartRing(line);
	}
	
	public boolean natKeepAlive(String stunname)
	{
		if( stack == null )
		{
			return false;
		}
		// stunname is forwarded as given.
		return stack.API_NATKeepAlive(stunname);
	}
	
	public boolean requestCapability(String server, String username)
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_CapabilityRequest(server, username);
	}
	
	public String lineToCallId(int line)
	{
		try
		{
			if( stack == null )
			{
				// "" signals either no stack or a failure; callIdToLine uses -1 in the same way.
				return "";
			}
			
			return stack.LineToCallID(line);
		}
		catch(Throwable e)
		{
			logError(2,"API_LineToCallID", e);
			return "";
		}
	}
	
	public int callIdToLine(String callid)
	{
		try
		{
			if( stack == null )
			{
				return -1;
			}
			
			return stack.CallIDToLine(callid);
		}
		catch(Throwable e)
		{
			logError(2,"API_CallIDToLine", e);
			return -1;
		}
	}
	
	public boolean setLine(int line)
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			
			// Selects the active line by number; setLineEx selects it by the phone number on that
			// line.
			return stack.API_SetLine(line);
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack SetLine", e);
			return false;
		}
	}
	
	public boolean setLineEx(String phonenumberInLine)
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			
			return stack.API_SetLineEx(phonenumberInLine);
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack SetLineEx", e);
			return false;
		}
	}
	
	public int getLine()
	{
		// Requires the internals as well as the stack; -1 means neither is ready.
		if(( stack != null )&&(stack.common != null))
		{
			return stack.API_GetLine();
		}
		return -1;
	}
	
	//////
	
	public boolean call(int line, String phonenumber) 
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			// false here can mean no stack, a refused call or a logged exception.
			return stack.API_Call(line, phonenumber); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack Call", e);
			return false;
		}
	}

	public boolean callEx(int line, String phonenumber, int flags) 
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			return stack.API_Call(line, phonenumber, flags); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack Call", e);
			return false;
		}
	}
	
	public boolean callWithFlag(int line, String phonenumber, boolean useVideo) 
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			// With useVideo the line argument is not used: the number alone goes to
			// API_SoftphoneVideoCall. Without it the method behaves like call.
			if( useVideo )
			{
				return stack.API_SoftphoneVideoCall(phonenumber); 
			}
			return stack.API_Call(line, phonenumber); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack Call", e);
			return false;
		}
	}

	public boolean callExtended(int line, String phonenumberOrFlag, int flags) 
	{
		if( stack == null )
		{
			return false;
		}
		// There is no try block, so unlike call and callEx an exception from API_CallEx reaches
		// the caller.
		return stack.API_CallEx(line, phonenumberOrFlag, flags); 
	}

	@SuppressWarnings("unused")
	private boolean checkUnsupported(String test)
	{
		return unsupportedPair(test, "");
	}
	
	private boolean unsupportedPair(String name, String value)
	{
		return false;
	}

	public boolean isDisabled()
	{
		return false;
	}

	public boolean addVideo(int line, int callType, int direction)
	{
		if( stack == null )
		{
			return false;
		}
		// callType and direction are handed to API_AddVideo unchanged.
		return stack.API_AddVideo(line, callType, direction);
	}
	
	private void acceptVideo(int accept, int direction, boolean remember)
	{
		if( stack == null )
		{
			return;
		}
		stack.API_VideoAccept(accept, direction, remember);
	}
	
	private boolean isVideoDisplayAccepted()
	{
		if( stack == null )
		{
			return false;
		}
		return stack.API_VideoDisplayAccept();
	}
	
	private String getVideoCodec()
	{
		if( stack == null )
		{
			return "";
		}
		return stack.API_VideoGetCodec();
	}
	
	private String getVideoContainer()
	{
		if( stack == null )
		{
			return "";
		}
		
		return stack.API_VideoGetCointainer();
	}
	
	private int getVideoSetting () {
		if(( stack != null )&&(stack.common != null))
		{
			return stack.common.videoSetting;
		}
		
		return 0;
	}
	private int getVideoPayload()
	{
		if( stack == null )
		{
			return 126;
		}
		return stack.API_VideoGetPayload();
	}
	
	private boolean stopVideo(int line, int direction)
	{
		if( stack == null )
		{
			return false;
		}
		return stack.API_StopVideo(line, direction);
	}
	
	private String getVideoPlaybackAddress()
{
	if( stack == null )
	{
		return "";
	}
	return stack.API_GetVideoRTPAddrForPlayback();
}
	
	private boolean sendVideoRtp(int line, byte[] rtpData, int length)
	{
		if( stack == null )
		{
			return false;
		}
		return stack.API_SendVideoRTP(line, rtpData, length);
	}

	//////

	public boolean accept(int line) 
	{
		// forced stays 0, so the test reduces to result: the method returns true exactly when
		// API_Accept did. The same shape repeats in acceptStrict, reject and rejectWithReason.
		int forced = 0;
		boolean result = false;
		if( stack == null )
		{
			return false;
		}
			
		result = stack.API_Accept(line);
		if(( 0 == forced ) && ( result == false ))
		{
			return false;
		}
		return true;
	}
	
	public boolean acceptStrict(int line) 
	{
		int forced = 0;
		boolean result = false;
		if( stack == null )
		{
			return false;
		}
			
		// Returns whatever API_AcceptStrict returned, by the same reduction as accept.
		result = stack.API_AcceptStrict(line);
		if(( 0 == forced ) && ( result == false ))
		{
			return false;
		}
		return true;
	}
	
	public boolean reject(int line) 
	{
		int forced = 0;
		boolean result = false;
		if( stack == null )
		{
			return false;
		}
			
		// Returns whatever API_Reject returned.
		result = stack.API_Reject(line);
		
		if(( 0 == forced ) && ( result == false ))
		{
			return false;
		}
		return true;
	}
	
	public boolean rejectWithReason(int line, String reason) 
	{
		int forced = 0;
		boolean result = false;
		if( stack == null )
		{
			return false;
		}
			
		// reason is passed as given to API_RejectEx.
		result = stack.API_RejectEx(line, reason);
		
		if(( 0 == forced ) && ( result == false ))
		{
			return false;
		}
		return true;
	}
	
	public boolean hangup() 
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			// The no-argument overload leaves the choice of line to API_Hangup; hangupLine and
			// hangupWithReason name the line.
			return stack.API_Hangup(); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack Hangup", e);
			return false;
		}
	}
	
	public boolean hangupLine(int line) 
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			return stack.API_Hangup(line); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack Hangup", e);
			return false;
		}
	}
	
	public boolean hangupWithReason(int line, String reason) 
	{
		try
		{
			if( stack == null )
			{
				return false;
			}
			// reason is forwarded unchanged; any failure is logged and returned as false.
			return stack.API_Hangup(line, reason); 
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack Hangup", e);
			return false;
		}
	}
	
	//////
	
	public boolean transfer(int line, String phonenumber)
	{
		if( stack == null )
		{
			return false;
		}
			
		// There is no try block; exceptions from API_Transfer reach the caller.
		return stack.API_Transfer(line, phonenumber);
	}

	//////
	
	public boolean conference(String phonenumber) 
	{
		if( stack == null )
		{
			return false;
		}
			
		// Passes only a number; the ConfEx wrappers below supply a line, an add flag and a
		// conference line.
		return stack.API_Conf(phonenumber);
	}
	
	public boolean conferenceWith(int line, String phonenumber) 
	{
		if( stack == null )
		{
			return false;
		}
			
		// add is fixed to true and confLine to -1. conferenceFull is the only wrapper that lets
		// the caller choose confLine.
		return stack.API_ConfEx(line, phonenumber, true, -1);
	}
	
	public boolean conferenceLine(int line) 
	{
		if( stack == null )
		{
			return false;
		}
			
		// Same call as conferenceWith, but with an empty number.
		return stack.API_ConfEx(line, "", true, -1);
	}
	
	public boolean conferenceEx(int line, String phonenumber, boolean add) 
	{
		if( stack == null )
		{
			return false;
		}
			
		// The caller chooses add; confLine stays -1.
		return stack.API_ConfEx(line, phonenumber, add, -1);
	}
	
	public boolean conferenceFull(int line, String phonenumber, boolean add, int confLine) 
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_ConfEx(line, phonenumber, add, confLine);
	}
	
	//////

	public boolean muteEx(int line, boolean yesno, int confmode) 
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_MuteEx(line, yesno, confmode);
	}
	
	public boolean mute(int line, boolean yesno) 
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_Mute(line, yesno);
	}
	
	public boolean muteInverted(int line, boolean yesno, int confmode) 
	{
		if( stack == null )
		{
			return false;
		}
			
		// The flag is negated before the call: muteInverted(2, true, m) sends API_MuteEx(2, false,
		// m).
		return stack.API_MuteEx(line, !yesno, confmode);
	}

	public int isMuted(int line) 
	{
		if( stack == null )
		{
			return -1;
		}
			
		// -1 stands for no stack and is kept apart from whatever API_IsMuted returns; isOnHold
		// uses -1 the same way.
		return stack.API_IsMuted(line);
	}

	public int isOnHold(int line) 
	{
		if( stack == null )
		{
			return -1;
		}
			
		return stack.API_IsOnHold(line);
	}
	
	//////
	
	public boolean ignoreCall(int line)
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_Ignore(line);
	}
	
	public boolean forwardCall(int line, String phonenumber) 
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_Forward(line, phonenumber);
	}
	
	public boolean hold(int line, boolean yesno) 
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_Hold(line, yesno);
	}
	
	public boolean holdChange(int line) 
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_HoldChange(line);
	}
	
	//////

	public boolean sendDtmf(int line, String dtmf)
	{
		if( stack == null )
		{
			return false;
		}
			
		// The dtmf string is forwarded as given.
		return stack.API_Dtmf(line, dtmf);
	}
	
	public boolean sendInfo(int line, String infoEventType)
	{
		if( stack == null )
		{
			return false;
		}
		return stack.API_Info(line, infoEventType);
	}
	
	public boolean sendUssd(int line, String method, String ussd)
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_SendUSSD(line, method, ussd);
	}
	

	//////
	
	// chat is refused while chat mode is 0 or 2
	public boolean sendChatFull(int line, String phonenumber, String subject, String text, int confMode) 
	{
		if( stack == null )
		{
			return false;
		}
			
		if( stack.common != null )
		{
			// lastChatTime is zeroed before the chat-mode check, so it is reset even when the
			// message is then refused.
			stack.common.lastChatTime = 0;
		}
		// Session.chatMode is static, so one global mode governs every facade.
		if(( Session.chatMode == 0 )||( Session.chatMode == 2 ))
		{
			return false;
		}
		return stack.API_SendChat(line, phonenumber, subject, text, confMode);
	}
	
	public boolean sendChat(int line, String phonenumber, String text) 
	{
		if( stack == null )
		{
			return false;
		}
			
		if( stack.common != null )
		{
			// Same reset-then-check order as sendChatFull.
			stack.common.lastChatTime = 0;
		}
		if(( Session.chatMode == 0 )||( Session.chatMode == 2 ))
		{
			return false;
		}
		return stack.API_SendChat(line, phonenumber, text);
	}
	
	public boolean sendChatTyped(int line, String phonenumber, String subject, String text) 
	{
		if( stack == null )
		{
			return false;
		}
			
		if( stack.common != null )
		{
			// Same reset-then-check order as the other chat senders.
			stack.common.lastChatTime = 0;
		}
		if(( Session.chatMode == 0 )||( Session.chatMode == 2 ))
		{
			return false;
		}
		return stack.API_SendChat(line, phonenumber, subject, text);
	}
	
	public boolean sendSms(int line, String phonenumber, String text) 
	{
		if( stack == null )
		{
			return false;
		}
			
		// SMS sending skips the chat-mode check and leaves lastChatTime alone.
		return stack.API_SendSMS(line, phonenumber, text);
	}
	
	public boolean sendSmsEx(int line, String sendto, String from, String text, int confmode) 
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_SendSMS(line, sendto, from, text, confmode);
	}

	public boolean sendComposingIndicator(int line, String remotePhone)
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_SendChatIsComposing(line, remotePhone);
	}
	
	//////

	public boolean setVolumeIn(int level)
	{
		if( stack == null )
		{
			return false;
		}
			
		// level is forwarded with no clamping here.
		return stack.API_SetVolumeIn(level);
	}
	
	public boolean setVolumeOut(int level)
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_SetVolumeOut(level);
	}
	
	public boolean setVolume(int line, int volumePercent)
	{
		if( stack == null )
		{
			return false;
		}
			
		// volumePercent is forwarded unchanged; any range check is left to API_SetVolume.
		return stack.API_SetVolume(line, volumePercent);
	}
	
	public boolean setVolumeEx(int line, int volumePercent, int deviceType)
	{
		if( stack == null )
		{
			return false;
		}
			
		return stack.API_SetVolume(line, volumePercent, deviceType);
	}
	
	public int getVolume(int line)
	{
		if( stack == null )
		{
			return -1;
		}
			
		// -1 means no stack.
		return stack.API_GetVolume(line);
	}
	
	public int getVolumeEx(int line, int deviceType)
	{
		if( stack == null )
		{
			return -1;
		}
			
		return stack.API_GetVolume(line, deviceType);
	}
	
	////// debugging support
	
	public boolean setDebugLevel(int level) 
	{	
		if( stack == null )
		{
			return false;
		}
	
		// The new level is stored before applyLogLevel is called. The method returns true once
		// both steps finish, whatever level was given.
		stack.common.logLevel = level;	
		
		stack.common.applyLogLevel();
		
		return true;
	}
	
	//////

	///// connection valid macros
	
	public boolean hasCallInProgress()
	{
		try
		{
			// The call-state queries check the main thread rather than common; until it exists
			// they report no call.
			if(( stack == null )||(stack.mainthread == null))
			{
				return false;
			}	
			
			return stack.mainthread.hasCallInProgress();
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack HasCallInProgress", e);
			return false;
		}
	}
	
	public boolean hasCallInSpeaking()
	{
		try
		{
			if(( stack == null )||(stack.mainthread == null))
			{
				return false;
			}
			return stack.mainthread.hasCallInSpeaking();
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack HasCallInSpeaking", e);
			return false;
		}
	}
	
	public int getInCallState()
	{
		try
		{
			if(( stack == null )||(stack.mainthread == null))
			{
				return 0;
			}
			// Returns a count of calls, not a flag. 0 covers no stack, no main thread and errors.
			return stack.mainthread.getCallCount();
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack IsInCall", e);
			return 0;
		}
	}
	
	public boolean isSpeaking()
	{
		if(( stack == null )||(stack.common == null))
		{
			return false;
		}
		// Needs the internals as well as the stack before asking API_IsSpeaking.
		return stack.API_IsSpeaking();
	}
	
	public int getConnectedCallCount()
	{
		try
		{
			if(( stack == null )||(stack.mainthread == null))
			{
				return 0;
			}
			return stack.mainthread.getConnectedCallCount();
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack GetCurrentConnectedCallCount", e);
			return 0;
		}
	}
	
	public boolean setIdle(boolean idle)
	{
		try
		{
			if(( stack == null )||(stack.common == null))
			{
				return false;
			}
			// The idle flag is forwarded with the fixed arguments 10 and true.
			return stack.common.setIdle(idle, 10, true);
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack SetIdle", e);
			return false;
		}
	}
	
	public boolean isIdle()
	{
		try
		{
			if(( stack == null )||(stack.common == null))
			{
				return false;
			}
			return stack.common.isIdle();
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack IsIdle", e);
			return false;
		}
	}
	
	public boolean isOnline()
	{
		try
		{
			if(( stack == null )||(stack.common == null))
			{
				return false;
			}
			
			return stack.API_IsOnline();
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack IsOnline", e);
			// An exception reports online (true), whereas a missing stack reports offline (false).
			return true;
		}
	}

	public int getOnlineState()
	{
		try
		{
			if(( stack == null )||(stack.common == null))
			{
				// The same value, 1, is returned when there are no internals and when an exception
				// occurs.
				return 1;
			}
			
			return stack.common.getOnlineState();
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack IsOnline", e);
			return 1;
		}
	}
	
	// returns true for rating
	public boolean needRatingRequest()
	{
		try
		{
			if( stack == null )
			{
				// A missing stack or an error both answer true.
				return true;
			}
			return stack.API_NeedRatingRequest();
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack NeedRatingRequest", e);
			return true;
		}
	}
	
	public String getRegFailReason(boolean whole)
	{
		if(( stack == null )||(stack.common == null))
		{
			return "";
		}
		
		return stack.API_GetRegFailReason(whole);
	}
	
	public int getAccountRegState(String domain, String proxy, String username, String sipUsername, boolean pushNotify, boolean strict)
	{
		if( stack == null )
		{
			return -1;
		}
		
		// -1 means no stack; every other value comes from API_GetAccountRegState.
		return stack.API_GetAccountRegState(domain, proxy, username, sipUsername, pushNotify, strict);
	}

	public String getAccountRegStateText(String domain, String proxy, String username, String sipUsername, boolean pushNotify, boolean strict)
	{
		if( stack == null )
		{
			return "SIP stack not initialized";
		}
		
		return stack.API_GetAccountRegStateString(domain, proxy, username, sipUsername, pushNotify, strict);
	}

	public String getGlobalStatus()
	{
		if( stack == null )
		{
			return "SIP stack not initialized";
		}
		
		return stack.API_GetGlobalStatus();
	}

	public boolean isPeerMizu(int line)
	{
		if( stack == null )
		{
			return false;
		}
		
		return stack.API_PeerIsMizu(line);
	}
	
	public boolean isServerMizu()
	{
		if( stack == null )
		{
			return false;
		}
		
		return stack.API_ServerIsMizu();
	}
	
	public String getDiscReasonText(String disconnectReason)
	{
		if(( stack == null )||(stack.common == null))
		{
			return "";
		}
		
		return stack.API_GetDiscReasonText(disconnectReason);
	}
	
	// app should restart ?
	public int shouldReset()
	{
		try
		{
			if( stack == null )
			{
				// 0 covers no stack and errors.
				return 0;
			}
			
			return stack.API_ShouldReset();
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack ShouldReset", e);
			return 0;
		}
	}
	
	// reset before calling ?
	public boolean shouldResetBeforeCall()
	{
		try
		{
			if( stack == null )
			{
				// Answers true when no stack exists but false when the API throws.
				return true;
			}
			
			return stack.API_ShouldResetBeforeCall();
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack ShouldResetBeforeCall", e);
			return false;
		}
	}
	
	// bluetooth state
	public boolean isBluetoothMode()
	{
		if(( stack != null )&&(stack.common != null))
		{
			// audioRoute values of 8 and above count as Bluetooth here and in isBluetoothEnabled.
			// setBluetooth moves the route into or out of that range.
			if( stack.common.audioRoute >= 8 )
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isBluetoothEnabled()
	{
		if(( stack != null )&&(stack.common != null))
		{
			if( stack.common.audioRoute >= 8 )
			{
				return true;
			}
		}
		return false;
	}
	
	// play sound file to line
	public boolean playSound(int line, String soundfile, boolean append, boolean cycle, int frameSize)
	{
		if( stack == null )
		{
			return false;
		}
		
		// Only line, file, append, cycle and frameSize come from the caller; the other API
		// arguments are fixed at 0, false, "" and false.
		return stack.API_PlaySound(line, soundfile, 0, false, append, cycle, frameSize, "", false);
	}
	
	// stream sound to line
	public boolean streamSound(int line, int flags, InputStream inputStream)
	{
		if( stack == null || stack.common == null ){
			return false;
		}
		
		// The stream is handed over as given; this class does not close it.
		return stack.API_StreamSoundStream(line, flags, inputStream);
	}
	
	// stream sound buffer to line
	public boolean streamSoundBuffer(int line, int flags, byte[] soundbytes, int sampleRate)
{
	if( stack == null || stack.common == null ){
		return false;
	}
	// sampleRate and the byte buffer are forwarded unchanged.
	return stack.API_StreamSoundBuff(line, flags, soundbytes, sampleRate);
}
	
	public boolean disabledTriple(int first, int second, int third)
	{
		if( stack == null )
		{
			return false;
		}
		return false;
	}
	
	public boolean disabledString(String value)
	{
		if( stack == null )
		{
			return false;
		}
		return false;
	}
	
	public boolean disabledStringFlag(String value, boolean flag)
	{
		if( stack == null )
		{
			return false;
		}
		return false;
	}
	
	// switches the audio route to Bluetooth or back
	public void setBluetooth(boolean enable)
	{
		try
		{
			if(( stack == null )||(stack.common == null))
			{
				return;
			}
			// Logged at level 5 before the route changes. Enabling sets audioRoute to 8 unless it
			// is already 10, which is kept. Disabling sets it to 4 only when it is 8 or more, so a
			// route below 8 is left alone. Example: route 10 with enable true stays 10; route 9
			// with enable false becomes 4.
			stack.common.logEvent(5,"EVENT,apicall SetBluetooth " +( enable ? "true" : "false"));
			if( enable )
			{
				if( stack.common.audioRoute != 10 )
				{
					stack.common.audioRoute = 8;
				}
			}
			else
			{
				if( stack.common.audioRoute >= 8 )
				{
					stack.common.audioRoute = 4;
				}
			}
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack SetBluetooth", e);
		}
	}	
	
	public boolean isStackReady()
	{
		if(( stack != null )&&(stack.common != null))
		{
			// Ready means an initState of 2 or more; a value of 1 still reports false.
			if( stack.common.initState > 1  )
			{
				return true;
			}
		}
		return false;
	}
	
	// set speaker on (true) off (false)
	public boolean setSpeakerMode(boolean output)
	{
		try
		{
			if(( stack == null )||(stack.common == null))
			{
				return false;
			}
			// true asks for the speaker, false turns it off; failures are logged and give false.
			return stack.API_SetSpeakerMode(output);
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack SetSpeakerMode", e);
			return false;
		}
	}
	
	public String getIncomingDisplay(int line)
	{
		try
		{
			if( stack == null )
			{
				return "";
			}
			return stack.API_GetIncomingDisplay(line);
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack GetIncomingDisplay", e);
			return "";
		}
	}

	///////////////
	
	boolean setSslContext(SSLContext sslContext)
	{
		try
		{
			if(( stack == null ))
			{
				return false;
			}
			// Package-private. The SSL context is handed to the stack as given.
			return stack.API_SetSSLContext(sslContext);
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack API_SetSSLContext", e);
			return false;
		}
	}

	///////////////	
	// API logs
	
	public String drainLogs() 
	{
		try
		{			
			// Returns "" when there are no internals, when API logging is below level 1, when
			// there is no queue, or when the queue is empty; in each of these cases the queue is
			// left as it is.
			if(( stack == null )||(stack.common == null))
			{
				return "";
			}
			
			if(( stack.common.apiLogLevel < 1 )||(stack.common.apiLogQueue == null))
			{
				return "";
			}
			
			// This size is read before the lock is taken, so the size is read again inside it.
			if( stack.common.apiLogQueue.size() <= 0 )
			{
				return "";
			}
			if( logBuffer == null )
			{
				logBuffer = new StringBuilder();
			}

			logBuffer.setLength(0);
			
			// Copying and clearing inside one synchronized block on the queue keeps the two steps
			// together for any code that locks the same queue.
			synchronized(stack.common.apiLogQueue)
			{
				int size = stack.common.apiLogQueue.size();
				
				for( int i = 0; i < size; i++ )
				{
					// Each entry is followed by a newline: entries "a" and "b" give "a\nb\n".
					logBuffer.append(stack.common.apiLogQueue.get(i));
					logBuffer.append('\n');
				}
				stack.common.apiLogQueue.clear();
			}
			
			return logBuffer.toString();
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack GetLogs", e);
			return "";
		}
	}
	
	///////////////
	// internals
	
	private void logError(int type, String desc, Throwable e)
	{
		try
		{
			// Nothing is logged before the stack and its internals exist. A failure inside
			// logException is swallowed, so a caller's catch block never throws.
			if(( stack == null )||(stack.common == null))
			{
				return;
			}
			stack.common.logException(type,desc, e);
		}
		catch(Throwable e2)
		{
		}
	}
	
	// poll events
	public String poll()
{
	if( stack == null || stack.common == null ){
		return "";
	}
	// poll and pollEvents both call API_Poll; pollSync calls API_PollSync.
	return stack.API_Poll();
}
	
	public String pollSync(){
	if( stack == null || stack.common == null ){
		return "";
	}
	return stack.API_PollSync();
}
	
	public String pollEvents(){
	if( stack == null || stack.common == null ){
		return "";
	}
	return stack.API_Poll();
}
	
	public String getAddress(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetAddress();
	}
	
	public String getLastRecordFileName(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetLastRecFileName();
	}
	
	public boolean test(){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_Test();
	}
	
	public String testEcho(String text){
		if( stack == null || stack.common == null ){
			return "Not started";
		}
		// Before start the fixed text "Not started" comes back instead of an echo.
		return stack.API_TestEcho(text);
	}
	
	public boolean setParameters(String data){
		if( stack == null || stack.common == null ){
			return false;
		}
		// setParameters needs the internals, while the typed setParameter overloads below only
		// need the stack.
		return stack.API_SetParameters(data);
	}
	
	public boolean setParameter(String key, String value){
		if( stack == null ){
			return false;
		}
		// Each overload picks the API_SetParameter variant by the Java type of value.
		return stack.API_SetParameter(key, value);
	}
	
	public boolean setParameterInt(String key, int value){
		if( stack == null ){
			return false;
		}
		return stack.API_SetParameter(key, value);
	}
	
	public boolean setParameterLong(String key, long value){
		if( stack == null ){
			return false;
		}
		return stack.API_SetParameter(key, value);
	}
	
	public boolean setParameterBool(String key, boolean value){
		if( stack == null ){
			return false;
		}
		return stack.API_SetParameter(key, value);
	}

	public boolean setLineParameter(int line, String key, String value, int flags){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetLineParameter(line, key, value, flags);
	}
	
	public String getLineParameter(int line, String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetLineParameter(line, key);
	}
	
	public String getParameter(String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetParameter(key);
	}
	
        public boolean setSsid(String ssid){
            if( stack == null || stack.common == null ){
		return false;
            }
            return stack.API_SetSSID(ssid);
        }
        
	public boolean deleteSettings(int flags){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_DelSettings(flags);
	}
	
	public String getConfigHash(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetConfigHash();
	}
	
	public int isEncrypted(){
		if( stack == null || stack.common == null ){
			return -1;
		}
		return stack.API_IsEncrypted();
	}
	
	public String getBinDir(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetBindir();
	}
	
	public String getWorkDir(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetWorkdir();
	}
	
	public String getAltWorkDir(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetAltWorkdir();
	}
	
	public boolean deleteRecordFiles(){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_RecFiles_Del();
	}
	
	public boolean clearRecordFiles(){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_RecFiles_Clear();
	}
	
	public boolean uploadRecordFiles(){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_RecFiles_Upload();
	}
	
	public String getVad(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_VAD();
	}
	
	public String getVadState(int line){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_VAD(line);
	}
	
	public String getRtpStat(int line){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_RTPStat(line);
	}
	
	public boolean isRegistered(){
		if( stack == null || stack.common == null ){
			return false;
		}
		// The three registration queries call different API methods: isRegistered uses
		// API_IsRegistered, isRegisteredState uses API_Registered, and getRegisteredState uses
		// API_IsRegisteredEx, with 0 as its fallback.
		return stack.API_IsRegistered();
	}
	
	public boolean isRegisteredState(){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_Registered();
	}
	
	public int getRegisteredState(){
		if( stack == null || stack.common == null ){
			return 0;
		}
		return stack.API_IsRegisteredEx();
	}
	
	public boolean saveFile(String key, String data){
		if( stack == null || stack.common == null ){
			return false;
		}
		// saveFile, saveFileRaw and saveFileRemote share the key and data shape but call separate
		// API methods.
		return stack.API_SaveFile(key, data);
	}
	
	public boolean saveFileRaw(String key, String data){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SaveFileRaw(key, data);
	}
	
	public boolean saveFileRemote(String key, String data){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SaveFileRemote(key, data);
	}
	
	public String loadFile(String filename){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_LoadFile(filename);
	}
	
	public boolean loadFileRemote(String filename){
		if( stack == null || stack.common == null ){
			return false;
		}
		// Returns only a boolean; loadFileRemoteSync returns the content, or "".
		return stack.API_LoadFileRemote(filename);
	}
	
	public String loadFileRemoteSync(String filename){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_LoadFileRemoteSync(filename);
	}
	
	public String httpGet(String url){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_HTTPGet(url);
	}
	
	public boolean httpPost(String url, String data){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_HTTPPost(url, data);
	}
	
	public String httpRequest(String requestType, String data){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_HTTPReq(requestType, data);
	}
	
	public boolean httpRequestAsync(String requestType, String data){
		if( stack == null || stack.common == null ){
			return false;
		}
		// The async variant reports only whether the request was accepted as a boolean, while
		// httpRequest returns the response text.
		return stack.API_HTTPReqAsync(requestType, data);
	}
	
	public boolean clearCredentials(){
		if( stack == null ){
			return false;
		}
		
		// Needs only the stack, not its internals.
		return stack.API_ClearCredentials();
	}
	
	public boolean sendSipMessage(int line, String to, String msgType, String msgBody){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SendSIPMessage(line, to, msgType, msgBody);
	}
	
	public boolean sendSip(String data){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SendSIP(data);
	}
	
	public String getSipHeader(int line, String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetSIPHeader(line, key);
	}
	
	public String getSdpField(int line, String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetSDPField(line, key);
	}
	
	public String getSipMessage(int line, int dir, int type){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetSIPMessage(line, dir, type);
	}
	
	public boolean setSipHeader(int line, String data){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetSIPHeader(line, data);
	}
	
	public boolean setSdpField(int line, String key, int value){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetSDPField(line, key, value);
	}
	
	public boolean setRtpHeaderExtension(int line, int key, int value){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_RTPHeaderExtension(line, key, value);
	}
	
	public boolean setRtpHeaderExtensionText(int line, int profile, String extension){
		if( stack == null || stack.common == null ){
			return false;
		}
		// Overloads of API_RTPHeaderExtension are chosen by whether the third argument is an int
		// or a String.
		return stack.API_RTPHeaderExtension(line, profile, extension);
	}
	
	public boolean setEd137Ptt(int line, int ptt, int pttId){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_ED137PTT(line, ptt, pttId);
	}
	
	public boolean setEd137PttDefault(int line, int ptt){
		if( stack == null || stack.common == null ){
			return false;
		}
		// Passes -1 as pttId.
		return stack.API_ED137PTT(line, ptt, -1);
	}
	
	public boolean setUui(int line, String value, int forTarget){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetUUI(line, value, forTarget);
	}
	
	public int getLineStatus(int line){
		if( stack == null || stack.common == null ){
			return -1;
		}
		// -1 means the stack or its internals are missing.
		return stack.API_GetLineStatus(line);
	}
	
	public String getLineStatusText(int line){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetLineStatusText(line);
	}
	
	public String getLastCallDetails(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetLastCallDetails();
	}
	
	public String getMySipUri(boolean full){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetMySIPURI(full);
	}
	
	public String getProfileStatusText(String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetProfileStatusText(key);
	}
	
	public boolean isIncomingVideo(){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_IsIncomingVideo();
	}
	
	public String getLastReceivedInvite(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetLastRecInvite();
	}
	
	public String getLastSentInvite(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetLastSentInvite();
	}
	
	public String getLastReceivedSipMessage(String number){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetLastRecSIPMessage(number);
	}
	
	public boolean addLog(String text){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_AddLog(text);
	}
	
	public boolean addLog(int level, String text){
		if( stack == null || stack.common == null ){
			return false;
		}
		// The leveled overload passes level through; the other lets API_AddLog pick.
		return stack.API_AddLog(level, text);
	}
	
	public boolean pushContactList(String contactList){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_PushContactlist(contactList);
	}
	
	public String getPresenceStatus(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetPresenceStatus();
	}
	
	public boolean setPresenceStatus(String text){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetPresenceStatus(text);
	}
	
	public boolean checkPresence(String key){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_CheckPresence(key);
	}
	
	public boolean checkBlf(String key){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_CheckBLF(key);
	}
	
	public boolean disableBlf(String key){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_DisableBLF(key);
	}
	
	public boolean unsubscribe(){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_Unsubscribe();
	}
	
	public boolean createUser(String data){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_NewUser(data);
	}
	
	public boolean setBlacklist(String list){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetBlacklist(list);
	}
	
	public boolean addToBlacklist(String number){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_AddToBlacklist(number);
	}
	
	public String getBlacklist(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetBlacklist();
	}
	
	public boolean numberExists(){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_NumExists();
	}
	
	public boolean setContact(String key, String value){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetContact(key, value);
	}
	
	public boolean setContactPhone(String key, String value){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetContactPhone(key, value);
	}
	
	public boolean setContactSip(String key, String value){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetContactSIP(key, value);
	}
	
	public boolean setContactName(String key, String value){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetContactName(key, value);
	}
	
	public boolean setContactSpeedDial(String key, String value){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetContactSpeedDial(key, value);
	}
	
	public boolean setContactStatus(String key, String value){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetContactStatus(key, value);
	}
	
	public String getContactPhone(String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetContactPhone(key);
	}
	
	public String getContactSip(String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetContactSIP(key);
	}
	
	public String getContactName(String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetContactName(key);
	}
	
	public String getContactSpeedDial(String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetContactSpeedDial(key);
	}
	
	public boolean addContact(String key){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_AddContact(key);
	}
	
	public boolean deleteContact(String key){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_DelContact(key);
	}
	
	public String getContact(String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetContact(key);
	}
	
	public String getContactPresence(String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetContactPresence(key);
	}
	
	public String getContactPresenceText(String key){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetContactPresenceStr(key);
	}
	
	public boolean setContacts(String contactList){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetContacts(contactList);
	}
	
	public String getContacts(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetContacts();
	}
	
	public boolean checkVoicemail(int line){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_CheckVoicemail(line);
	}
	
	public boolean startRecord(int line){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_Record(line);
	}
	
	public String getMacAddress(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetMAC();
	}
	
	public String getAudioDeviceList(int type){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetAudioDeviceList(type);
	}
	
	public boolean setAudioDevice(int type, String value){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetAudioDevice(type, value);
	}
	
	public String getAudioDevice(int type){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetAudioDevice(type);
	}
	
	public boolean setAudioDeviceEx(int type, String value, int data){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_SetAudioDevice(type, value, data);
	}
	
	public String getCallerId(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetCallerID();
	}
	
	public String getCallerIdByLine(int line){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetCallerID(line);
	}
	
	public String getCallerIdEx(int line, int display){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetCallerID(line, display);
	}


	public String getLineDetails(int line){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetLineDetails(line);
	}
	
	public int getHiddenLine(){
		if( stack == null || stack.common == null ){
			return -1;
		}
		// -1 when the stack or internals are missing.
		return stack.API_HiddenLine();
	}
	
	public boolean credentialsChanged(String key, String value){
		if( stack == null || stack.common == null ){
			return false;
		}
		return stack.API_CredentialsChanged(key, value);
	}
	
	public void noUnregister(){
		if( stack == null || stack.common == null ){
			return;
		}
		// Returns nothing, so a missing stack goes unnoticed by the caller.
		stack.API_NoUnregister();
	}
	
	public String getDeviceId(){
		if( stack == null || stack.common == null ){
			return "";
		}
		return stack.API_GetDeviceID();
	}
	
	public int getPushNotificationState(){
		try
		{
			if(( stack == null )||(stack.common == null))
			{
				return 1;
			}
			// Reads the state with getPushState(true) and logs it at level 5 or above before
			// mapping it.
			int ret = stack.common.getPushState(true);
			
			if( stack.common.logLevel >= 5 ){
				stack.common.debugLog("apireq2 " + Session.pushStateToString(ret));
			}
			
			// Raw states map to four values: 0 gives 0, 23 gives 3, 12 or 13 give 2, and any other
			// state gives 1. A missing stack or an error also gives 1.
			if( ret == 0 )
			{
				return 0;
			}
			else if( ret == 23 )
			{
				return 3;
			}
			else if(( ret == 12 )||( ret == 13 ))
			{
				return 2;
			}
			else
			{
				return 1;
			}
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack API_GetPushNotifications", e);
			return 1;
		}
	}

	public int getPushNotificationStateEx(boolean forcePush){
		try
		{
			if(( stack == null )||(stack.common == null))
			{
				return -1;
			}
			// The raw state is returned unmapped; -1 is returned for missing internals or an
			// exception.
			int state = stack.common.getPushState(forcePush);
			
			if( stack.common.logLevel >= 5 ){
				stack.common.debugLog("apireq1 " + Session.boolToString(forcePush) +" "+ Session.pushStateToString(state));
			}
			
			return state;
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack API_GetPushNotificationsEx", e);
			return -1;
		}
	}
	
	public boolean setPushNotifications(int pushState, String fcmClientid, String packagename, String gateway){
		try
		{
			if(( stack == null )||(stack.common == null))
			{
				return false;
			}
			
			// A request of 0 still passes while pushLocked is set; any other state is refused.
			if(( pushState != 0 )&&( NetUtil.pushLocked ))
			{
				return false;
			}
			
			// This runs after the lock check, so a locked request returns false without this log
			// line.
			if( NetUtil.pushLicense < 1 ){
				stack.common.logEvent(2,"EVENT,push is not available with this license");
				return false;
			}
			
			if( stack.common.logLevel >= 5 ){
				stack.common.logEvent(5,"EVENT,apicall API_SetPushNotifications " + Session.intToString(pushState) + " / " +  fcmClientid + " / " + packagename + " / " + gateway);
			}
			
			// Both values are captured before anything changes; origState is later compared with
			// the status after setPushState to decide whether to re-register.
			int origPushState = Session.pushSetting;
			int origState = stack.common.getPushStatus();
			
			// Values outside 0..3 are replaced by the current Session.pushSetting: with the
			// setting at 2, a request of -1 or 7 becomes 2.
			if(( pushState < 0 )||( pushState > 3 ))
			{
				pushState = origPushState;
			}
			
			// After that substitution this check can only fail when the stored setting itself lies
			// outside -1..3.
			if(( pushState < -1 )||( pushState > 3 ))
			{
				if( stack.common.logLevel >= 5 )
				{
					stack.common.logEvent(5,"WARNING,invalid push state " + Session.intToString(pushState));
				}
				return false;
			}
			
			// Set through the facade's common field, not stack.common, and before the strings are
			// checked, so the flag is raised even if later validation drops the token.
			common.pushConfigured = true;
			
			if( fcmClientid == null ) fcmClientid = "";
			if( packagename == null ) packagename = "";
			if( gateway == null ) gateway = "";
			
			// Tokens of 1 to 3 characters are discarded: "abc" becomes "", while "abcd" is kept.
			// An empty token leaves the stored one in place, since only non-empty tokens are
			// stored below.
			if(( fcmClientid.length() > 0 ) &&( fcmClientid.length() < 4 ))
			{
				if( stack.common.logLevel >= 5 )
				{
					stack.common.logEvent(5,"WARNING,invalid clientid / token: " + fcmClientid);
				}
				fcmClientid = "";
			}
			// Package names of 1 or 2 characters are discarded.
			if(( packagename.length() > 0 ) &&( packagename.length() < 3 ))
			{
				if( stack.common.logLevel >= 5 )
				{
					stack.common.logEvent(5,"WARNING,invalid packagename: " + packagename);
				}
				packagename = "";
			}
			
			// remove ;
			if(( packagename.length() > 0 )&&( packagename.charAt(packagename.length() -1) == ';'))
			{
				// One trailing semicolon is removed after the length check: "com.x;" becomes
				// "com.x", and "ab;" passes the check with 3 characters and becomes "ab".
				packagename = packagename.substring(0, packagename.length() -1);
			}
			
			// A request of 1 is raised to 3 when all of these hold: a gateway is given; a token is
			// available from the argument or the stored value; a package name is available from
			// the argument or the app; the stored setting is not 2; and neither gatewayState nor
			// directState is 12 or 23.
			if(( pushState == 1 )&&( gateway.length() > 0 )&&( fcmClientid.length() > 0 || Session.fcmClientId.length() > 0 )
					&&( packagename.length() > 0 || stack.common.getAppPackageName().length() > 0 )
					&&( Session.pushSetting != 2 && stack.common.gatewayState != 12 && stack.common.gatewayState != 23 && stack.common.directState != 12 && stack.common.directState != 23 ))
			{
				pushState = 3;
			}
			
			// The gateway is stored, in Session and as a parameter, only for enabled states other
			// than 2 and only when it differs from the stored value.
			if(( gateway.length() > 0 )&&( pushState > 0 )&&( pushState != 2 )&&( !gateway.equals(Session.fcmGateway) ))
			{
				Session.fcmGateway = gateway;
				stack.API_SetParameter("fcmgateway", gateway);
			}

			// Token and package name are stored whenever they are non-empty and changed, whatever
			// pushState is.
			if( fcmClientid.length() > 0 && !fcmClientid.equals(Session.fcmClientId) )
			{
				Session.fcmClientId = fcmClientid;
				stack.API_SetParameter("fcmclientid", fcmClientid);
			}

			if( packagename.length() > 0 && !packagename.equals(Session.packageName) )
			{
				Session.packageName = packagename;
				stack.API_SetParameter("packagename", packagename);
			}

			// The note is written before setPushState, so Session.pushSetting still holds the old
			// value for the "from" part.
			if( Session.pushSetting != pushState ){
				common.saveNote("note_lastpushapiset", "from "+ Session.intToString(Session.pushSetting) + " to " + Session.intToString(pushState) + "  " + Session.getTimestamp());
			}

			stack.common.setPushState(pushState, 5);
			
			
			if( stack.common.logLevel >= 5 )
			{
				stack.common.logEvent(5,"EVENT,push notification fcm state set to " + Session.pushStateToString(pushState) +" "+ Session.pushStateToString(stack.common.getPushState(false)));
			}
			
			// Re-registration is considered only when push is being enabled, the stack has started
			// (startTime not 0), the main thread exists and gatewayState is below 10.
			if(( pushState > 0 )&&( stack.common.startTime != 0 ) && ( stack.mainthread != null )&&(stack.common.gatewayState < 10))
			{
				int newState = stack.common.getPushStatus();
				
				// Direct path: the status was 0 before, the request is 1 or 2, and the new status
				// is 1 or 3; then API_Register runs.
				if((( pushState == 1 )||( pushState == 2 ))&&( origState == 0 )&&(( newState == 1 )||( newState == 3 )))
				{
					if( stack.common.logLevel >= 5 ){
						stack.common.debugLog("runtime init via direct");
					}
					// reinitialize connection
					stack.API_Register();
				}
				// Gateway path: the status was 0 before, the request is 1 or 3, the new status is
				// 2 or more, the gateway is usable and the main thread is not busy; then action 34
				// is posted. With request 1 and new status 3, both this and the direct path run.
				if((( pushState == 1 )||( pushState == 3 ))&&( origState == 0 )&&( newState >= 2 )&&( stack.common.canUseGateway() )&&( !stack.mainthread.busy ))
				{
					if( stack.common.logLevel >= 5 ){
						stack.common.debugLog("runtime init via gateway");
					}
					// reinitialize connection
					stack.mainthread.postAction(34, null, -1, "", "");
				}
			}
			
			// Succeeds when push was turned off (state 0 or below) or when the status afterwards
			// is at least 1. Otherwise it logs a warning at level 5 and returns false.
			if(( pushState <= 0 )||( stack.common.getPushStatus() >= 1 ))
			{
				return true;
			}
			
			if( stack.common.logLevel >= 5 )
			{
				stack.common.logEvent(5,"WARNING,unable to set push");
			}
			return false;
		}
		catch(Throwable e)
		{
			logError(2,"SIPStack API_SetPushNotifications", e);
			return false;
		}
	}
	
	/////
}
