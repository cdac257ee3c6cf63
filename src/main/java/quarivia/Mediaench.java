/*
 * Loads a native audio library on a background thread and wraps its entry points for recording,
 * playback, speech processing, device listing and UPnP port mapping. The constructor starts the
 * thread only when no instance has begun loading; run calls loadNativeLibrary, which tries the
 * system path, local folders and a web download with a file cache, then initializes the library
 * and reads its version. Each wrapper checks this instance's state (at least 3 or 4) and often the
 * library version before the native call, catches any Throwable, logs it and returns a sentinel
 * code. Static fields shared by all instances hold the highest load state, call timestamps, the
 * UPnP result and the cached headset answer. Recording and playback results push the session's
 * error scores up or down, and canUseNative reads those scores to decide whether native audio
 * stays in use.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Extends Thread only so the library load can run off the caller's thread; after loading, run
 * idles until shutdown is called.
 */
public class Mediaench extends Thread
{
	/**
	 * Session supplying logging, settings, paths and the recording and playback error scores; set
	 * in the constructor and used by nearly every method.
	 */
	Session core = null;
	/**
	 * Set by shutdown; ends the idle loop in run and makes loadLibFromWeb return false before it
	 * reaches the network.
	 */
	boolean stopRequested = false;

	//state of the native library: 1 loading, 2 load failed, 3 initialized, 4 version ok, 5 upnp checked
	//maxState is the highest state reached by any instance
	public static int maxState = 0;
	/**
	 * Per-instance load state; wrappers call native code only when it is at least 3 (speech calls)
	 * or 4 (all others).
	 */
	int state = 0;
	/**
	 * Set true when a record or playback init or open call fails and false when one succeeds.
	 */
	boolean audioError = false;
	/**
	 * Clamped to zero or more in the constructor; appears in log suffixes and in the cached
	 * library file name built by loadLibFromWeb.
	 */
	int instanceId = 0;
	public Object lock = null;

	/**
	 * Raises maxState but never lowers it, so after state 5 a later setState(1) leaves state at 1
	 * and maxState at 5.
	 */
	void setState(int x)
	{
		state = x;
		if (state > maxState)	{ maxState = state; }
	}

	/**
	 * Version reported by the library; gates features at 5 (UPnP, device lists, comm device), 7
	 * (headset, idle), 8 (log level), 10 (large writes), 24 (jitter), 26 (set speedup) and 27 (get
	 * speedup).
	 */
	public int version = 0;
	public static int lastVersion = 0;
	/**
	 * Start time of the native record call in progress, set only when zero and reset to zero
	 * afterwards; audioRecRead's failure log reads it to show how long the call took.
	 */
	public static long recTime = 0;
	public static long playTime = 0;
	/**
	 * Shared by all instances, so checkUPNP runs its port mapping at most once per process.
	 */
	public static int upnpState = -1; //-1 not, 0 started, 1 done
	/**
	 * Lets audioPlayWrite log the full-queue event once per run of -105 results instead of on
	 * every write.
	 */
	boolean writeReady = true;
	long timestamp = 0;
	/**
	 * Set when loading starts; isUsable and canUseNative give up on a load still at state 1 after
	 * 10000 ms.
	 */
	static long loadStartTime = 0;
	static boolean volumeChecked = false;
	/**
	 * -2 means the headset question has not been asked yet; any other value is the cached native
	 * answer.
	 */
	static int headsetState = -2;

	/**
	 * Answers from the highest state any instance reached: true once initialized, false after a
	 * failed load, true before any load begins, and while loading true only for the first 10000
	 * ms. Example: maxState 1 with a load started 12000 ms ago gives false.
	 */
	static boolean isUsable()
	{
		if (maxState >= 3) { return true; }
		if (maxState == 2) { return false;}
		if (maxState == 1)
		{
			// A zero start time means no load has stamped a time yet, so the timeout is not
			// applied.
			if (loadStartTime != 0 && Session.currentTimeMs() - loadStartTime > 10000) { return false;}
		}
		return true;
	}

	/**
	 * Entry points in the loaded native library; calling one before it is loaded throws
	 * UnsatisfiedLinkError, which the wrappers catch as a Throwable. Most take the instance handle
	 * as the first argument.
	 */
	public static native int GInit(int unusedHandle, int logLevel);
	public static native int GDestroy(int instanceId);
	public static native int GetVersion(int instanceId);
	public static native int GDisableCommDevice(int instanceId);
	public static native int GUPNP(int instanceId, int localPort, int mode);
	public static native int GSetLoglevel(int instanceId, int logLevel);
	public static native int GSetJittersize(int instanceId, int jitterSize);
	public static native int GSetSpeedup(int instanceId, int speedup);
	public static native int GGetUPNPExtIp(int instanceId, byte[] buffer);
	public static native int GMizuSpeexInit(int instanceId, int playbackLevel, int denoiseLevel, int agcLevel, int echoLevel, int silenceLevel, float volumeIn, int sampleRate, int frameSize);
	public static native int GMizuSpeexDestroy(int instanceId);
	public static native int GMizuSpeexProcess(int instanceId, byte[] inputBuffer, int inputLength, byte[] outputBuffer, int outputLength);
	public static native int GAudioCheckVolume(int instanceId);
	public static native int GAudioRecInit(int instanceId, byte[] config, int configLengthHint, int chid, int handle);
	public static native int GAudioRecOpen(int instanceId);
	public static native int GAudioRecClose(int instanceId);
	public static native int GAudioRecRead(int instanceId, byte[] buffer, int offset, int length);
	public static native int GAudioRecDevList(int instanceId, byte[] buffer, int bufferSize);
	public static native int GAudioPlayInit(int instanceId, byte[] config, int configLengthHint, int chid, int handle);
	public static native int GAudioPlayOpen(int instanceId);
	public static native int GAudioPlayClose(int instanceId);
	public static native int GAudioPlayWrite(int instanceId, byte[] buffer, int samples);
	public static native int GAudioPlayGetQueue(int instanceId);
	public static native int GAudioPlayGetSpeedup(int instanceId);
	public static native int GAudioPlayDevList(int instanceId, byte[] buffer, int bufferSize);
	public static native int GDefDevIsHeadset(int instanceId);
	public static native int GGetIfIdle(int isOutputCheck, int handle);
	public static native int GUTFTest(int instanceId, byte[] buffer);

	/**
	 * Returns the native result, or 0 when the library is below state 4 or version 5, or when the
	 * call throws.
	 */
	public int disableCommDevice(int instanceId)
	{
		try
		{
			if (state < 4) { return 0; }
			if (version < 5) { return 0; }
			if (state < 4) { return 0; }

			return Mediaench.GDisableCommDevice(instanceId);
		}
		catch (Throwable e) { core.logError(3,"mediaench.DisableCommDevice",e); }
		return 0;
	}

	/**
	 * Pushes the session's current log level to the library; needs version 8 or later and always
	 * uses handle 0.
	 */
	public void SetLoglevel()
	{
		try
		{
			if (state < 4) { return; }
			if (version < 8) { return; }

			Mediaench.GSetLoglevel(0,core.logLevel);
		}
		catch (Throwable e) { core.logError(4,"mediaench.SetLoglevel",e); }
	}

	/**
	 * Needs version 24 or later; otherwise the call is skipped without any result.
	 */
	public void SetJitterSize(int size)
	{
		try
		{
			if (state < 4) { return; }
			if (version < 24) { return; }

			Mediaench.GSetJittersize(0,size);
		}
		catch (Throwable e) { core.logError(4,"mediaench.SetJittersize",e); }
	}

	/**
	 * Needs version 26 or later; reading the speedup back needs 27, see audioPlayGetSpeedup.
	 */
	public void SetSpeedup(int speedup)
	{
		try
		{
			if (state < 4) { return; }
			if (version < 26) { return; }

			Mediaench.GSetSpeedup(0,speedup);
		}
		catch (Throwable e) { core.logError(4,"mediaench.SetSpeedup",e); }
	}

	//returns 1 if the upnp port mapping succeeded, 0 if it failed, -1 if it was not attempted
	public int checkUPNP()
	{
		try
		{
			// Any earlier attempt, whether it succeeded or failed, leaves upnpState at 0 or 1, so
			// later calls return -1 right away.
			if (upnpState >= 0) { return -1; }
			if (Session.upnpMode < 1) { return -1; }
			if (state < 4) { return -1; }
			if (version < 5) { return -1; }
			int port = core.getLocalPort();
			// Ports below 7 are treated as having no local port to map.
			if (port < 7) { return -1; }

			// Marked as started before the native call, so a second caller returns -1 even if this
			// attempt throws.
			upnpState = 0;
			int res = assignUPNPPort(0, port, 0);
			if (res > 0)
			{
				upnpState = 1;
				if (core.logLevel >= 4) { core.logLine(4,"EVENT,upnp port assigment succeed " + Session.intToStr(res)); }

				// The three extra ports are tried only after the base port succeeded, and their
				// results are ignored.
				assignUPNPPort(0, port+2, 0);
				assignUPNPPort(0, port+4, 0);
				assignUPNPPort(0, port+6, 0);
			}
			else
			{
				if (core.logLevel >= 4) { core.logLine(4,"EVENT,upnp port assigment failed " + Session.intToStr(res)); }
			}

			// The external address is asked for even when the mapping failed.
			String extIp = getUPNPExtIp(0);
			if (extIp != null)
			{
				// The address must be longer than 3 characters, valid and neither private nor
				// loopback; publicIp is set only when the session does not already know it, but
				// onExternalIp is called in both cases.
				if (extIp.length() > 3)
				{
					if (core.isValidIp(extIp))
					{
						if (!core.isPrivateIp(extIp) && !core.isLoopbackIp(extIp))
						{
							if (!core.isExtIpKnown(extIp))
							{
								core.publicIp = extIp;
							}
							core.onExternalIp(extIp);
						}
					}
				}
			}
		}
		catch (Throwable e) { core.logError(3,"mediaench.CheckUPNP",e); }

		return upnpState;
	}

	/**
	 * Returns the native mapping result, which checkUPNP counts as success when it is greater than
	 * 0, or 0 when not ready or on an exception.
	 */
	public int assignUPNPPort(int instanceId, int preferedExtPort, int mode)
	{
		try
		{
			if (state < 4) { return 0; }
			if (version < 5) { return 0; }

			if (state < 4) { return 0; }
			return Mediaench.GUPNP(instanceId, preferedExtPort, mode);
		}
		catch (Throwable e) { core.logError(3,"mediaench.GUPNP",e);}
		return 0;
	}

	/**
	 * The native call fills a 90-byte buffer and returns the byte count; zero, a negative count or
	 * any failure gives an empty string.
	 */
	public String getUPNPExtIp(int instanceId)
	{
		try
		{
			if (state < 4) { return ""; }
			if (version < 5) { return ""; }

			byte[] buffer = new byte[90];
			int len = 0;

			int r = 0;
			if (state < 4) { return ""; }
			r = Mediaench.GGetUPNPExtIp(instanceId, buffer);
			if (r <= 0) { return ""; }

			len = r;
			String s = Session.bytesToStr(buffer,0,len);
			if (s == null) { s = ""; }
			return s;
		}
		catch (Throwable e) { core.logError(3,"mediaench.GetUPNPExtIp",e); }

		return "";
	}

	/**
	 * Needs only state 3, so it works once GInit has run even if the version check has not passed;
	 * returns 0 otherwise or on an exception.
	 */
	public int init(int instanceId, int playbackLevel, int denoiseLevel, int agcLevel, int echoLevel, int silenceLevel, float volumeIn, int sampleRate, int frameSize)
	{
		try
		{
			if (state < 3) { return 0; }

			if (state < 3) { return 0; }
			return GMizuSpeexInit(instanceId, playbackLevel, denoiseLevel, agcLevel, echoLevel, silenceLevel, volumeIn, sampleRate, frameSize);
		}
		catch (Throwable e) { core.logError(3,"mediaench.SpeexInit",e); }

		return 0;
	}

	/**
	 * Has no try block, so an error thrown by the native call reaches the caller.
	 */
	public int destroy(int instanceId)
	{
		if (state < 3) { return 0; }

		if (state < 3) { return 0; }
		return GMizuSpeexDestroy(instanceId);
	}

	/**
	 * Passes recorded and playback buffers straight to the native processor; like destroy, native
	 * errors propagate to the caller.
	 */
	public int process(int instanceId, byte[] recPcm, int recordedLen, byte[] playback, int playbackLen)
  {
    if (state < 3) { return 0; }

    if (state < 3) { return 0; }
    return GMizuSpeexProcess(instanceId, recPcm, recordedLen, playback, playbackLen);
  }

	/**
	 * Returns -7 when not ready, the native result otherwise, or 0 on an exception. A null config
	 * is sent as an empty string. Each failure adds 100 to recErrorScore only while it is below
	 * 500: a score of 450 becomes 550 and then stays there.
	 */
	public int audioRecInit(int instanceId, String config, int chid, int handle)
	{
		try
		{
			if (state < 4) { return -7; }

			String extra = config;
			byte[] extrabuffer = null;
			if (extra == null) { extra = ""; }
			extrabuffer = Session.strToBytes(extra);

			int r = 0;
			if (state < 4) { return -7; }
			// Stamps the start of the native call so audioRecRead's failure log can report elapsed
			// time; cleared right after the call.
			if (Mediaench.recTime == 0) { recTime = Session.currentTimeMs(); }
			r = Mediaench.GAudioRecInit(instanceId, extrabuffer, extrabuffer.length, chid, handle);

			// When the session keeps the communication device disabled, a successful init is
			// followed by a native disable call, which needs version 5.
			if (!core.isCommDeviceEnabled() && r > 0 && version >= 5 && state >= 4)
			{
				GDisableCommDevice(instanceId);
			}

			Mediaench.recTime = 0;

			if (r <= 0) { audioError = true; if (core.recErrorScore < 500) { core.recErrorScore += 100; }  }
			else { audioError = false; }

			return r;
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioRec_Init",e); }

		return 0;
	}

	/**
	 * Returns -391 when not ready, 0 if the state drops before the call, -392 on an exception,
	 * else the native result. A result of 2 is logged as a fallback open but counts as success.
	 */
	public int audioRecOpen(int instanceId)
	{
		try
		{
			if (state < 4) { return -391; }

			int r = 0;

			if (core.logLevel >= 5) { log(5,"EVENT, mediaench open record " + Session.intToStr(instanceId)); }

			if (state < 4) { return 0; }
			if (Mediaench.recTime == 0) { recTime = Session.currentTimeMs(); }
			r = Mediaench.GAudioRecOpen(instanceId);
			Mediaench.recTime = 0;

			if (core.logLevel >= 5) { log(5,"EVENT, mediaench open record done " + Session.intToStr(instanceId)); }

			if (r <= 0)
			{
				audioError = true;
				if (core.recErrorScore < 500) { core.recErrorScore += 100; }
				if (core.logLevel >= 5) { core.logLine(5,"WARNING,audiorec open error: " + Session.intToStr(r));}
			}
			else if (r == 2)
			{
				audioError = false;
				if (core.logLevel >= 5) { core.logLine(5,"EVENT,audiorec opened with failback"); }
			}
			else { audioError = false; }

			return r;
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioRec_Open",e); }

		return -392;
	}

	/**
	 * After closing, clears the session's current recorder only when it is this instance with this
	 * handle, so closing a different handle leaves it set.
	 */
	public int audioRecClose(int instanceId)
	{
		try
		{
			if (state < 4) { return 0; }
			if (state < 4) { return 0; }

			if (core.logLevel >= 9) { log(9,"EVENT, close winaudio rec " + Session.intToStr(instanceId)); }

			if (Mediaench.recTime == 0) { recTime = Session.currentTimeMs(); }
			int r = Mediaench.GAudioRecClose(instanceId);
			Mediaench.recTime = 0;
			if (this == core.recMediaench && instanceId == core.recHandle) { core.recMediaench = null; }

			return r;
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioRec_Close",e); }
		return 0;
	}

	/**
	 * Returns the byte count, or -301 when not ready, -302 for a null buffer, -303 if the state
	 * drops, or -304 on an exception. Success pulls recErrorScore to -3 and then down by 6 per
	 * read; failure resets a score below -3 to -3 and otherwise adds 1. From -3, 34 failed reads
	 * reach 31, above the limit of 30 in canUseNative.
	 */
	public int audioRecRead(int instanceId, byte[] out, int offset, int length)
	{
		try
		{
			if (state < 4) { return -301; }
			if (out == null) { return -302; }

			if (state < 4) { return -303; }
			if (Mediaench.recTime == 0) { recTime = Session.currentTimeMs(); }
			int readed = Mediaench.GAudioRecRead(instanceId, out, offset, length);
			if (readed > 0) { if (core.recErrorScore > -3) { core.recErrorScore = -3; } else { core.recErrorScore -= 6; } }
			else
			{
				if (core.recErrorScore < -3) { core.recErrorScore = -3; } else { core.recErrorScore += 1; }
				// Logs the elapsed time since recTime was stamped, before it is reset on the next
				// line.
				if (core.logLevel > 8) { core.logLine(9,"WARNING, winaudio read failed " + Session.intToStr(readed) + " " + Session.intToStr(offset) + " " + Session.intToStr(length) + " " + Session.longToStr(Session.currentTimeMs() - Mediaench.recTime));}
			}
			Mediaench.recTime = 0;

			return readed;
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioRec_Read",e); }
		return -304;
	}

	/**
	 * Allocates 9000 bytes but lets the library write at most 8192; the returned length is decoded
	 * by the session.
	 */
	public String audioRecDevList(int instanceId)
	{
		try
		{
			if (state < 4) { return ""; }
			if (version < 5) { return ""; }

			byte[] buffer = new byte[9000];
			int len = 0;

			int r = 0;
			if (state < 4) { return ""; }
			r = Mediaench.GAudioRecDevList(instanceId, buffer, 8192);
			if (r <= 0) { return ""; }

			len = r;
			String s = core.decodeString(buffer,0,len);
			if (s == null) { s = ""; }
			return s;
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioRecDevList",e); }

		return "";
	}

	/**
	 * Builds the string from the first ten characters of the array; the trailing zero characters
	 * are left out.
	 */
	public String getLabel()
	{
		char[] chars = {'x', '\u00e1', '\u00f3', '\u00e9', '\u00ed', '\u00f3', '\u00fa', '\u00d1', '\u00bf', '\u00ba', 0, 0, 0};
		String s = new String(chars, 0, 10);
		if (s != null) { return s; }
		return "";
	}

	/**
	 * Decodes as ISO-8859-1, which maps each byte to exactly one character, so every returned byte
	 * keeps its value in the string.
	 */
	public String UTFTest()
	{
		try
		{
			if (state < 4) { return ""; }
			if (version < 5) { return ""; }

			byte[] buffer = new byte[128];
			int len = 0;

			int r = 0;
			if (state < 4) { return ""; }
			r = Mediaench.GUTFTest(0,buffer);
			if (r <= 0) { return ""; }

			len = r;
			String s = new String(buffer,0,len,"ISO_8859_1");
			if (s == null) { s = ""; }
			return s;
		}
		catch (Throwable e) { core.logError(3,"mediaench.UTFTest",e); }

		return "";
	}

	/**
	 * Returns -211 when not ready, -213 if the state drops, -214 on an exception, else the native
	 * result. Each failure adds 100 to playErrorScore only while it is below 500.
	 */
	public int audioPlayInit(int instanceId, String extra, int extra2, int baseFrames)
	{
		try
		{
			if (state < 4) { return -211; }

			String extraStr = extra;
			byte[] extrabuffer = null;
			if (extraStr == null) { extraStr = ""; }
			extrabuffer = Session.strToBytes(extraStr);

			int ret = 0;
			if (state < 4) { return -213; }
			if (Mediaench.playTime == 0) { playTime = Session.currentTimeMs(); }
			ret = Mediaench.GAudioPlayInit(instanceId, extrabuffer, extrabuffer.length, extra2, baseFrames);
			Mediaench.playTime = 0;

			if (ret <= 0)
			{
				if (core.playErrorScore < 500) { core.playErrorScore += 100; }
				audioError = true;
			}
			else { audioError = false; }

			return ret;
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioPlay_Init",e); }

		return -214;
	}

	/**
	 * Returns -813 when not ready, 0 if the state drops before the call, -814 on an exception,
	 * else the native result.
	 */
	public int audioPlayOpen(int instanceId)
	{
		try
		{
			if (state < 4) { return -813; }

			int ret = 0;

			if (core.logLevel >= 5) { log(5,"EVENT, mediaench open playback " + Session.intToStr(instanceId)); }

			if (state < 4) { return 0; }
			if (Mediaench.playTime == 0) { playTime = Session.currentTimeMs(); }
			ret = Mediaench.GAudioPlayOpen(instanceId);
			Mediaench.playTime = 0;

			if (core.logLevel >= 5) { log(5,"EVENT, mediaench open playback done " + Session.intToStr(instanceId) + " " + Session.intToStr(ret)); }

			if (ret <= 0)
			{
				if (core.playErrorScore < 500) { core.playErrorScore += 100; }
				audioError = true;
			}
			else { audioError = false; }

			return ret;
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioPlay_Open",e); }

		return -814;
	}

	/**
	 * Like audioRecClose, clears the session's current player only when it matches both this
	 * instance and the handle.
	 */
	public int audioPlayClose(int instanceId)
	{
		try
		{
			if (state < 4) { return 0; }
			if (state < 4) { return 0; }

			if (core.logLevel >= 9) { log(9,"EVENT, close winaudio playback " + Session.intToStr(instanceId)); }

			if (Mediaench.playTime == 0) { playTime = Session.currentTimeMs(); }
			int r = Mediaench.GAudioPlayClose(instanceId);
			Mediaench.playTime = 0;
			if (this == core.playMediaench && instanceId == core.playHandle) { core.playMediaench = null; }

			return r;
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioPlay_Close",e); }
		return 0;
	}

	/**
	 * Accepts 1 to 3840 bytes, and below 3000 for versions under 10: 3200 bytes is refused at
	 * version 9 and accepted at 10. A result of -105, logged as a full output queue, leaves the
	 * score unchanged. Success pulls playErrorScore to -3 and then down by 6 while above -500;
	 * failure resets a score below -3 to -3 and otherwise adds 1 up to 500. From -3, nine failures
	 * reach 6, above the limit of 5 in canUseNative.
	 */
	public int audioPlayWrite(int instanceId, byte[] data, int dataLen)
	{
		try
		{
			if (state < 4) { return 0; }
			if (dataLen < 1 || dataLen > 3840 || (dataLen >= 3000 && version < 10))
			{
				if (core.logLevel >= 5) { log(5,"ERROR, audio write buffer size is " + Session.intToStr(dataLen)); }
				return 0;
			}

			int ret = 0;
			if (state < 4) { return 0; }
			if (Mediaench.playTime == 0) { playTime = Session.currentTimeMs(); }
			ret = Mediaench.GAudioPlayWrite(instanceId, data, dataLen);
			Mediaench.playTime = 0;

			if (ret == -105)
			{
				if (writeReady)
				{
					writeReady = false;
					if (core.logLevel >= 5) { core.logLine(5,"EVENT,(warn) audio out is full"); }
				}
			}
			else if (ret > 0) { writeReady = true; if (core.playErrorScore > -3) { core.playErrorScore = -3; } else if (core.playErrorScore > -500) { core.playErrorScore -= 6; } }
			else
			{
				if (core.playErrorScore < -3) { core.playErrorScore = -3; } else if (core.playErrorScore < 500) { core.playErrorScore += 1; }
				if (core.logLevel > 8) { core.logLine(9,"WARNING, winaudio write failed " + Session.intToStr(ret)); }
			}

			return ret;
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioPlay_Write",e); }

		return 0;
	}

	/**
	 * Returns the native queue value, or -1 when not ready or on an exception.
	 */
	public int audioPlayGetQueue(int instanceId)
  {
		try
		{
			if (state < 4) { return -1; }

			if (state < 4) { return -1; }

			return Mediaench.GAudioPlayGetQueue(instanceId);
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioPlay_GetQueue",e); }

		return -1;
	}

	/**
	 * Codes written as -1-n stay apart from the native -1: -3 not ready, -2 version below 27, -4
	 * exception. getSpeedupName turns them into text.
	 */
	public int audioPlayGetSpeedup(int instanceId)
	{
		try
		{
			if (state < 4) { return -1-2; }

			if (version < 27) { return -1-1; }

			if (state < 4) { return -1-2; }

			return Mediaench.GAudioPlayGetSpeedup(instanceId);
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioPlayGetSpeedup",e); }

		return -1-3;
	}

	/**
	 * Maps each speedup code to a short name; any value without a case becomes "unknown" followed
	 * by the number.
	 */
	public String getSpeedupName(int instanceId)
	{
		String s;
		int r = audioPlayGetSpeedup(instanceId);
		switch (r)
		{
			case -1: s = "notsupported"; break;
			case 0: s = "normal"; break;
			case 1: s = "fast"; break;
			case -1-1: s = "novers"; break;
			case -1-2: s = "noinit"; break;
			case -1-3: s = "err"; break;
			default: s = "unknown" + Session.intToStr(r); break;
		}
		return s;
	}

	public String audioPlayDevList(int instanceId)
	{
		try
		{
			if (state < 4) { return ""; }
			if (version < 5) { return ""; }

			byte[] buffer = new byte[9000];
			int len = 0;

			int r = 0;
			if (state < 4) { return ""; }
			r = Mediaench.GAudioPlayDevList(instanceId, buffer, 8192);
			if (r <= 0) { return ""; }

			len = r;
			String s = core.decodeString(buffer,0,len);
			if (s == null) { s = ""; }
			return s;
		}
		catch (Throwable e) { core.logError(3,"mediaench.AudioPlayDevList",e); }

		return "";
	}

	/**
	 * Drops messages above traceLevel unless their level is 0 or 1. The instance suffix is added
	 * at level 2 or more, or at any level when traceLevel is above 5. Example: level 5 with
	 * traceLevel 4 is dropped; level 1 with traceLevel 3 is logged without the suffix.
	 */
	private void log(int loglevel, String text)
	{
		if (core == null) { return; }
		if (loglevel > 1 && loglevel > core.traceLevel) { return; }
		if (loglevel >= 2 || core.traceLevel > 5) { core.logLine(loglevel,text + " [mediaench " + Session.intToStr(instanceId) + "]");	}
		else { core.logLine(loglevel,text); }
	}

  /**
   * Starts the loading thread only when doStart is set and no instance has reached state 1,
   * because maxState is static; later instances keep state 0.
   */
  public Mediaench(Session core, int instanceId, boolean doStart)
	{
		try
		{
			this.core = core;
			this.instanceId = instanceId;
			if (this.instanceId < 0) { this.instanceId = 0; }

			lock = new Object();
			if (maxState < 1 && doStart) { start(); }
		}
		catch (Throwable e) { core.logError(3,"mediaench.ctor",e); }
	}

	/**
	 * Checks run in order: a disabled setting or too high error score (record above 30, playback
	 * above 5) gives false, then it must be Windows, and useNativeAudio above 1 forces true.
	 * Otherwise the load state decides: version ok is true, failed or stuck at state 3 is false,
	 * loading is true for 10000 ms, and before any load true.
	 */
	static boolean canUseNative(Session session)
	{
		if (session.nativeAudioDisabled > 0 || session.recErrorScore > 30 || session.playErrorScore > 5) { return false; }
		if (session.useNativeAudio < 1) { return false; }
		if (!Session.isWindows()) { return false; }
		if (session.useNativeAudio > 1) { return true; }

		if (maxState >= 4) { return true; }
		if (maxState == 2) { return false; }
		if (maxState == 3) { return false; }

		if (maxState == 1 && loadStartTime != 0 && Session.currentTimeMs() - loadStartTime > 10000) { return false; }
		return true;
	}

	/**
	 * Runs once per process unless volumeCheckMode is 2 or more. The flag is set before the state
	 * check, so a call before the library is ready still uses up the single check.
	 */
	public void checkVolume()
	{
		try
		{
			if (volumeChecked && Session.volumeCheckMode < 2) { return; }
			volumeChecked = true;
			if (state < 4)  { return; }
			if (Session.volumeCheckMode < 1) { return; }

			GAudioCheckVolume(0);
		}
		catch (Throwable e) {}
	}

	/**
	 * Needs version 7 and state 4; the first native answer is cached in the static headsetState.
	 * An exception returns whatever is cached, which may still be -2.
	 */
	public int checkHeadset()
	{
		try
		{
			if (version < 7) { return -1; }
			if (state < 4)  { return -1; }
			if (headsetState > -2) { return headsetState; }

			headsetState = GDefDevIsHeadset(0);
		}
		catch (Throwable e) {}

		return headsetState;
	}

	/**
	 * Needs version 7 and state 4; passes 0 as the first native argument and returns -1 when not
	 * ready or on an exception.
	 */
	public int getIfIdle(final int handle)
	{
		try
		{
			if (version < 7) { return -1; }
			if (state < 4)  { return -1; }

			return GGetIfIdle(0, handle);
		}
		catch (Throwable e) {}

		return -1;
	}

	/**
	 * System.loadLibrary maps the name to the platform's file name and searches java.library.path;
	 * any failure returns false.
	 */
	boolean loadLibFromSystem(String libName)
	{
		try
		{
			System.loadLibrary(libName);
			return true;
		}
		catch (Throwable e) { if (core.traceLevel > 3) { core.logThrowable(3,"loadlib from local m",e); } }
		return false;
	}

	/**
	 * Tries in order the code base folder, its native subfolder, the application folder, user.dir
	 * and finally the bare file name, returning true on the first load that succeeds.
	 */
	boolean loadLibFromLocalPath(String libName)
	{
		try
		{
			String basePath = core.getCodeBase();
			if (basePath.length() > 1)
			{
				if (basePath.indexOf("file:") == 0)
				{
					basePath = basePath.substring(6);
					for (int i = 0; i < 6; i++)
					{
						if (basePath.length() > 0 && (basePath.charAt(0) == '/' || basePath.charAt(0) == '\\'))
						{
							basePath = basePath.substring(1);
						}
						else if (i > 0)
						{
							break;
						}
					}
				}
				else if (basePath.indexOf("http") == 0)
				{
					// A web code base gives no local folder; a drive-letter path is kept, and any
					// other path is dropped on Windows but kept elsewhere.
					basePath = "";
				}
				else if (basePath.charAt(1) == ':')
				{
					//a path with a drive letter is used as it is
				}
				else if (Session.isWindows())
				{
					basePath = "";
				}
			}
			else { basePath = ""; }

			if (basePath.length() > 0)
			{
				// Separators are switched to the platform's before library file names are
				// appended.
				String dir = core.replaceStr(basePath,"/",core.fileSeparator, true);
				if (core.logLevel >= 5) { log(5,"EVENT,checking exact file path " + dir); }
				String libPath = dir + libName + "." + core.libExtension();
				if (core.fileExists(libPath,50000))
				{
					try { System.load(libPath); if (core.logLevel >= 5) { log(5,"EVENT,mediaench loaded from file b5 " + libName); } return true; } catch (Throwable e) {}
				}
				libPath = dir + "native" + core.fileSeparator + libName + "." + core.libExtension();
				if (core.fileExists(libPath,50000))
				{
					try { System.load(libPath); if (core.logLevel >= 5) { log(5,"EVENT,mediaench loaded from file b6 " + libName); } return true; } catch (Throwable e) {}
				}
			}

			String dir = core.getAppDir();
			if (dir.length() > 0)
			{
				dir = core.normalizeDir(dir);
				String libPath = dir + libName + "." + core.libExtension();
				if (dir.length() > 0 && core.fileExists(libPath,50000))
				{
					if (core.logLevel >= 6) { log(6,"EVENT,checking exact file path bb " + libPath); }
					try { System.load(libPath); if (core.logLevel >= 5) { log(5,"EVENT,mediaench loaded from file b7b " + libPath); } return true; } catch (Throwable e) {}
				}
			}

			basePath = Session.getSysProp("user.dir");
			if (basePath.length() > 0)
			{
				dir = core.normalizeDir(basePath);
				String libPath = dir + libName + "." + core.libExtension();
				if (dir.length() > 0 && core.fileExists(libPath,50000))
				{
					if (core.logLevel >= 6) { log(6,"EVENT,checking exact file path b " + libPath); }
					try { System.load(libPath); if (core.logLevel >= 5) { log(5,"EVENT,mediaench loaded from file b7 " + libPath); } return true; } catch (Throwable e) {}
				}
			}

			if (core.logLevel >= 6) { log(6,"EVENT,checking exact system file path b"); }
			// Last attempt with a bare file name; a failure is caught and the method returns
			// false.
			try { System.load(libName + "." + core.libExtension()); if (core.logLevel >= 5) { log(5,"EVENT,mediaench loaded from file b8 " + libName); } return true; } catch (Throwable e) {}
		}
		catch (Throwable e) { if (core.traceLevel > 3) { core.logThrowable(3,"loadlib from local exact path m",e); } }
		return false;
	}

	/**
	 * Synchronized so only one load runs per instance. Returns 1 if already initialized, -1 while
	 * loading or after a failure (state 1 or 2), -2 when the session forbids native code, -3 on
	 * failure, and 2 after a load reaching at least state 3. y1 records progress for the failure
	 * logs.
	 */
	public synchronized int loadNativeLibrary()
	{
		int y1 = 0;
		try
		{
			y1 = 1;
			if (state >= 3) { return 1; }
			if (state >= 1) { return -1; }
			loadStartTime = Session.currentTimeMs();
			setState(1); //starting
			if (!core.canLoadNative())
			{
				y1 = 2;
				setState(2); //load failed
				// Only the first reason code is saved (5 here, 6 or 7 below); later failures leave
				// the stored value alone.
				if (core.nativeAudioOffAt == 0) { core.nativeAudioOffAt = 5; core.saveSetting("usenativeaudioturnedoffat",core.nativeAudioOffAt); }
				core.useNativeAudio = 0;
				return -2;
			}

			y1 = 3;
			boolean is32 = Session.isJvm32();
			String name = "mediaench";
			// A 64-bit JVM loads a separately named library.
			if (!is32) { name = "mediaench2x64"; }

			int src = 0;

			// With a web path configured the download is tried first and the system path second;
			// otherwise the order is system, local folders, then web.
			if (core.hasValue(core.webLibPath))
			{
				y1 = 4;
				if (core.logLevel >= 5) { log(5,"EVENT,mediaench and aec load from web " + core.webLibPath); }
				if (!loadLibFromWeb(name))
				{
					if (core.logLevel >= 5) { log(5,"EVENT,mediaench and aec load from web failed. load from local..."); }
					if (!loadLibFromSystem(name))
					{
						if (core.logLevel >= 5) { log(5,"EVENT,mediaench and aec load from local failed"); }
						setState(2); //fail web and local
					}
					else { src = 10; }
				}
				else { src = 11; }
			}
			else
			{
				y1 = 5;
				if (core.logLevel >= 5) { log(5,"EVENT,mediaench and aec load from system " + name); }
				if (!loadLibFromSystem(name))
				{
					if (core.logLevel >= 5) { log(5,"EVENT,mediaench and aec load from system failed. load from local path..."); }
					if (!loadLibFromLocalPath(name))
					{
						if (core.logLevel >= 5) { log(5,"EVENT,mediaench and aec load from local failed. load from web..."); }
						if (!loadLibFromWeb(name))
						{
							if (core.logLevel >= 5) { log(5,"EVENT,mediaench and aec load from web failed"); }
							setState(2); //fail web, sys and local
						}
						else { src = 12; }
					}
					else { src = 13; }
				}
				else
				{
					src = 14;
					if (core.logLevel >= 5) { log(5,"EVENT,mediaench and aec load from system finished"); }
				}
			}
			y1 = 6;
				if (src > 0)
				{
					try
					{
						y1 = 7;
						// State 3 is reached right after GInit even if the version later proves
						// too old; state 4 needs version 2 or more, and state 5 follows the UPnP
						// check for version 5 or more.
						Mediaench.GInit(0, core.traceLevel);
						setState(3); //inited
						y1 = 8;
						version = Mediaench.GetVersion(0);
						lastVersion = version;
						if (version >= 2)
						{
							y1 = 9;
						setState(4); //version ok
						if (core.logLevel >= 5) { log(5,"EVENT,mediaench vx found " + Session.intToStr(version)); }
							if (version >= 8) { y1 = 999; SetLoglevel(); }
							y1 = 97;
							if (!core.isCommDeviceEnabled()) { y1 = 98; disableCommDevice(0); }
							if (version >= 5) { y1 = 99; checkUPNP(); setState(5); } //upnp checked
						}
					}
          catch (Throwable e) { core.logFailure(3,"mediaench.initlib " + Session.intToStr(y1),e); }
				}
				else
				{
					// No source loaded the library, so native audio is switched off for the
					// session.
					if (core.nativeAudioOffAt == 0) { core.nativeAudioOffAt = 6; core.saveSetting("usenativeaudioturnedoffat",core.nativeAudioOffAt); }
					core.useNativeAudio = 0;
				}
			// State 2 or lower means no load reached GInit.
			if (state <= 2) { return -3; }
			return 2;
		}
		catch (Throwable e)
		{
			core.logError(3,"mediaench.loadlib " + Session.intToStr(y1),e);
			setState(2); //failed
			if (core.nativeAudioOffAt == 0) { core.nativeAudioOffAt = 7; core.saveSetting("usenativeaudioturnedoffat",core.nativeAudioOffAt); }
			core.useNativeAudio = 0;
		}
		return -3;
  }

  /**
   * Uses three names. endName1 is the remote file; endName2 is the local download, with "x32"
   * added when "64" is not found past the first character; endName3 adds the build id and instance
   * id. Example: "mediaench", extension ext, build 12, instance 0 gives "mediaench.ext",
   * "mediaenchx32.ext" and "mediaenchx32120.ext". The cached per-build copy is tried first, then a
   * fresh copy of the download, then the download itself, and only then the network.
   */
  private boolean loadLibFromWeb(String libName)
	{
		int y1 = 0;
		String cacheDir = "";
		String urlS = "";
		try
		{
			if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web starting..."); }
			y1 = 1;
			String name = libName;
			String endName1;
			// Only the remote name follows libExtOverride; the two local names always use the
			// platform extension.
			if (core.libExtOverride.length() > 0) { endName1 = libName + "." + core.libExtOverride; }
			else { endName1 = libName + "." + core.libExtension(); }
			String endName2 = name;
			if (endName1.indexOf("64") < 1) { endName2 += "x32"; }
			endName2 += "." + core.libExtension();
			cacheDir = core.workDir;
			if (cacheDir.length() < 1) { cacheDir = core.userDir; }
			cacheDir = core.normalizeDir(cacheDir);
			String endName3 = name;
			if (endName1.indexOf("64") < 1) { endName3 += "x32"; }
			endName3 += Session.intToStr(core.buildId) + Session.intToStr(instanceId);
			endName3 += "." + core.libExtension();
			if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web checking file cache1 " + cacheDir + endName3); }
			if (core.fileExists(cacheDir + endName3, 50000))
			{
				if (!core.isFileBlocked(cacheDir + endName3))
				{
					try
					{
						log(5,"EVENT,mediaench load from web load from file cache1 " + cacheDir + endName3);
						System.load(cacheDir + endName3);
						log(5,"EVENT,mediaench loaded1 from " + cacheDir + endName3);
						return true;
					}
					catch (Throwable e) { core.logThrowable(3,"loadlib0 from " + cacheDir + endName3, e); }
				}
			}
			if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web checking file cache2 " + cacheDir + endName2); }
			if (core.fileExists(cacheDir + endName2, 50000))
			{
				if (!core.isFileBlocked(cacheDir + endName2))
				{
					if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web copy file cache2 " + cacheDir + endName2); }
					if (core.copyFile(cacheDir + endName2, cacheDir + endName3))
					{
						try
						{
							if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web load file cache2 " + cacheDir + endName2); }
							System.load(cacheDir + endName3);
							if (core.logLevel >= 5) { log(5,"EVENT,mediaench loaded2 from " + cacheDir + endName3); }
							return true;
						}
						catch (Throwable e) { core.logThrowable(3,"loadlib1 from " + cacheDir + endName3, e); }
					}
					try
					{
						if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web load file cache3 " + cacheDir + endName2); }
						System.load(cacheDir + endName2);
						if (core.logLevel >= 5) { log(5,"EVENT,mediaench loaded3 from " + cacheDir + endName2); }
						return true;
					}
					catch (Throwable e) { core.logThrowable(3,"loadlib2 from " + cacheDir + endName2, e); }
				}
			}
			if (stopRequested) { return false; }
			y1 = 2;
			if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web 3"); }

			y1 = 510;
			urlS = core.getCodeBase();
			if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web4  " + urlS + " (" + endName1 + ")"); }
			// A short, file or drive-letter code base cannot serve the download, so the session's
			// server URL is used.
			if ((urlS.length() < 3) || (urlS.indexOf("file") == 0) || (urlS.charAt(1) == ':')) { urlS = core.serverUrl + "/"; }
			if (urlS.length() > 0 && urlS.charAt(urlS.length()-1) != '/')
			{
				// A backslash is appended only when the string has backslashes and no forward
				// slash.
				if ((urlS.indexOf('/') < 0) && (urlS.indexOf('\\') > 0)) { urlS = urlS + "\\"; } else { urlS = urlS + "/"; }
			}
			urlS = urlS + endName1;
			y1 = 511;
			if (urlS.indexOf("https") == 0 || urlS.indexOf("HTTPS") == 0) { core.setupHttps(); }
			URL libUrl = core.toUrl(urlS);
			URLConnection connection = null;
			InputStream in = null;
			if (libUrl != null)
			{
				connection = core.openLibraryDownload(libUrl);
				y1 = 512;
			}
			if (connection != null)
			{
				connection.setAllowUserInteraction(false);
				connection.setConnectTimeout(6000);
				connection.setReadTimeout(14000);
				y1 = 513;
				if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web5 " + urlS); }
				try
				{
					y1 = 514;
					in = connection.getInputStream();
				}
				catch (Throwable e) { core.logThrowable(3,"loadlib from d " + urlS, e); }
			}
			y1 = 515;
			// Retries once against the server URL when the first attempt gave no stream, fallback
			// is enabled and that URL was not already tried; failures here reach the outer catch
			// and give false.
			if (in == null && core.webFallback > 0 && !stopRequested && !urlS.contains(core.serverUrl))
			{
				if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web61"); }
				y1 = 516;
				urlS = core.serverUrl;
				urlS = urlS + "/" + endName1;
				if (urlS.indexOf("https") == 0 || urlS.indexOf("HTTPS") == 0) { core.setupHttps(); }
				URL url = new URL(urlS);
				y1 = 517;
				connection = core.openLibraryDownload(url);
				connection.setConnectTimeout(6000);
				connection.setReadTimeout(14000);
				y1 = 518;
				in = connection.getInputStream();
			}
			y1 = 519;
			if (in == null)
			{
				if (core.logLevel >= 3) { log(3,"WARNING,cannot download " + urlS); }
				return false;
			}
			if (core.logLevel >= 5) { log(5,"EVENT,mediaench download from " + urlS); }
			y1 = 520;
			DataInputStream is = new DataInputStream(new BufferedInputStream(in));
			if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web62"); }
			y1 = 3;
			File file = new File(cacheDir + endName2);
			y1 = 4;
			// Both streams are closed when the block ends; on any failure the partial file is
			// deleted and the error rethrown to the outer catch.
			try (is; OutputStream out = new FileOutputStream(file))
			{
				y1 = 5;
				byte[] buffer = new byte[1024];
				int lengthUrl = 0;
				// read returns -1 at end of stream, which ends the copy.
				while ((lengthUrl = is.read(buffer)) > 0)
				{
					out.write(buffer, 0, lengthUrl);
				}
			}
			catch (Throwable e) { file.delete(); throw e; }
			y1 = 7;
			if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web7 from " + cacheDir + endName2 + " to " + cacheDir + endName3); }
			// The downloaded file is copied to the per-build name and loaded from there, with the
			// download itself as the fallback.
			if (core.copyFile(cacheDir + endName2, cacheDir + endName3))
			{
				try
				{
					if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web8"); }
					System.load(cacheDir + endName3);
					if (core.logLevel >= 5) { log(5,"EVENT,mediaench loaded5 from " + cacheDir + endName3); }
					return true;
				}
				catch (Throwable e) { core.logThrowable(3,"loadlib5 from " + cacheDir + endName3, e); }
			}
			try
			{
				if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web9"); }
				System.load(cacheDir + endName2);
				if (core.logLevel >= 5) { log(5,"EVENT,mediaench loaded6 from " + cacheDir + endName2); }
				return true;
			}
			catch (Throwable e) { core.logThrowable(3,"loadlib6 from " + cacheDir + endName2, e); }
			if (core.logLevel >= 5) { log(5,"EVENT,mediaench load from web ready"); }

			y1 = 77;
			return false;
		}
		catch (Throwable e)
		{
			if (core.traceLevel > 3) { core.logFailure(3,"loadlib from e " + cacheDir + " (" + Session.intToStr(y1) + ") " + urlS, e); }
		}
		return false;
	}

	/**
	 * Registers with the session, loads the library once, then polls every 100 ms until shutdown
	 * sets stopRequested, which keeps the thread alive until then.
	 */
	@Override
	public void run()
	{
		try
		{
			try
			{
				core.registerThread("mediaench");
				core.threadCheckpoint("mediaench1");

				if (core.logLevel >= 5) { log(5,"EVENT,mediaench thread start"); }
				int res = loadNativeLibrary();

				if (res > 0)
				{
					if (core.logLevel >= 5) { log(5,"EVENT,mediaench thread stop with succ " + Session.intToStr(version)); }
				}
				else
				{
					if (core.logLevel >= 5) { log(5,"EVENT,mediaench thread stop with fail " + Session.intToStr(res)); }
				}
			}
			catch (Throwable e) { core.logError(3,"mediaench.run",e); }

			try
			{
				core.threadWaitpoint("mediaench122");
				while (!stopRequested)	{ sleep(100L); }
			}
			catch (Throwable e) {}
		}
		catch (Throwable e) { Session.logFatal("FATALCATCH: gf45t44"); }
	}

	/**
	 * Sets state to 1, so this instance's wrappers return early, but maxState keeps its value;
	 * GDestroy is called whenever any instance reached initialization.
	 */
	public synchronized void shutdown()
	{
		try
		{
			stopRequested = true;
			setState(1);
			if (maxState >= 3) { GDestroy(0); }
		}
		catch (Throwable e) {}
	}
}
