/*
 * Cancels the echo of far-end playback from recorded microphone audio and can report silence, for
 * one call; it runs as a thread that initialises an engine and then idles until finished. Incoming
 * playback audio is appended by storeReceivedAudio to playbackBuf. processRecordedLocal queues
 * microphone frames in recBuf and, once enough are queued, pairs the oldest frame with an equal
 * number of playback bytes. It passes both to a Mediaench instance, to the native methods, or to
 * the in-class Java NLMS filter, and copies the result back into the caller's buffer. playbackBuf
 * also serves as the lock that keeps storing, processing and destroy from overlapping. Levels must
 * be set with configure before start(), because run calls initEngine, which passes them to the
 * engine; destroy releases the engine and sets finished so run returns.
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
 * Thread lifecycle: start() runs initEngine once, the thread then sleeps in 500 ms steps until
 * finished is set, and destroys the engine on the way out.
 */
public class AEC extends Thread {
	Session session=null;
	ActiveCall endpoint=null;
	/**
	 * echoLevel, denoiseLevel, agcLevel, silenceLevel and playbackLevel are set by configure and
	 * passed unchanged to the engine init; echoLevel of 1 or more also enables the echo path in
	 * processRecordedLocal.
	 */
	public int echoLevel=0;
	public int denoiseLevel=0;
	public int agcLevel=0;
	public int silenceLevel=0;
	public int playbackLevel=0;

	/**
	 * Passed to the engine init; configure overwrites it unconditionally.
	 */
	float volumeIn=1.0f;
	/**
	 * Passed to the engine init; configure replaces it only with a positive value.
	 */
	int frameSize=320;
	/**
	 * When non-null, this engine is used ahead of the native methods and the Java filter in
	 * process and destroy calls.
	 */
	Mediaench mediaench=null;
	/**
	 * Appears in log lines and the thread name; run compares it with "play" when deciding whether
	 * to overwrite session.aecInfo.
	 */
	String tag=" ";

	public static final double UNIT=1.0;
	public static final double COEF_071=0.71;
	public static final double HALF=0.5;
	public static final double COEF_035=0.35;
	public static final double QUARTER=0.25;
	public static final double EIGHTH=0.125;
	public static final double COEF_063=0.063;
	public static final double LEVEL_10362=10362.0;
	public static final double LEVEL_3277=3277.0;
	public static final double LEVEL_1843=1843.0;
	public static final double LEVEL_1026=1026.0;
	public static final double LEVEL_583=583.0;
	public static final double LEVEL_328=328.0;
	public static final double LEVEL_184=184.0;
	public static final double LEVEL_104=104.0;
	public static final double LEVEL_58=58.0;
	public static final double LEVEL_33=33.0;
	public static final double LEVEL_18=18.0;
	public static final double TEN=10.0;
	public static final double SIX=6.0;
	public static final double THREE=3.0;
	public static final double TWO=2.0;
	public static final double ONE=1.0;

	/**
	 * Clamp bound for filter output; the bound is symmetric, so the lowest output is -32767, not
	 * -32768.
	 */
	public static final double SAMPLE_MAX_D=32767.0;
	public static final int SAMPLE_MAX=32767;
	/**
	 * Number of NLMS taps, which also sizes refBuf, refFiltered, weights and blockPeaks. The
	 * filter loops step by two and read index i+1, so the value must be even.
	 */
	public int frameLen=1920;
	/**
	 * Number of recorded frames that must be queued before processRecordedLocal processes the
	 * oldest one.
	 */
	int bufferFactor=3;

	public static final double LEVEL_58_B=58.0;
	public static final double ONE_B=1.0;
	public static final int FRAME_480=480;
	public static final double TIME_2000=2000.0;
	/**
	 * Read by OnePoleFilter at construction. The power filters declared below are built from the
	 * default 8000, and configure rebuilds them when it receives a new rate.
	 */
	public double sampleRate=8000;
	public static final double ONE_C=1.0;

	public static final double ONE_D=1.0;
	/**
	 * adaptationRate falls linearly from 1 at a ratio of 1 to 0 at this ratio.
	 */
	public static final double RATIO_MAX=2.5;
	public static final double ZERO=0.0;
	/**
	 * Tracker rates: 0.01 gives a time constant of about 100 samples (12.5 ms at 8000 Hz), and
	 * 0.00005 gives about 20000 samples (2.5 s).
	 */
	public static final double RATE_SLOW=0.01;
	public static final double RATE_VERY_SLOW=0.00005;

	public static final double DECAY=0.9999;
	public static final double HALF_B=0.5;
	public static final double LEVEL_104_B=104.0;
	public static final double QUARTER_B=0.25;

	/**
	 * When both underrunCount and rapidOverflowCount exceed 1, storeReceivedAudio raises maxBufLen
	 * by 30%.
	 */
	int underrunCount=0;
	int rapidOverflowCount=0;

	/**
	 * Set only after the engine initialises successfully, and cleared first in destroy. The store
	 * and process paths check it again inside the playbackBuf lock, so a call already in progress
	 * stops once destroy has run.
	 */
	public boolean initialized=false;
	/**
	 * Cycles through 1..7 via session.aecCounter in initEngine.
	 */
	int instanceId=0;

	/**
	 * Copy of silenceLevel taken at init. When positive, a zero-length engine result is treated as
	 * silence and processRecordedLocal returns 0.
	 */
	int silenceHold=-1;
	/**
	 * True when samples go through the Java filter. destroy also sets it so the native instance is
	 * not destroyed a second time.
	 */
	boolean javaFallback=false;

	/**
	 * Smallest recorded frame accepted (in bytes) and the headroom at the front of refBuf through
	 * which writePos walks down.
	 */
	static final int MIN_PACKET=80;
	/**
	 * Samples per peak block in detectTalk.
	 */
	static final int BLOCK_16=16;

	// DC removal of the recorded signal
	SmoothingFilter inputSmoother=new SmoothingFilter();

	// DC removal of the playback reference
	SmoothingFilter refSmoother=new SmoothingFilter();

	/**
	 * 18-tap FIR applied to the DC-removed microphone signal before adaptation.
	 */
	FirFilter firFilter=new FirFilter();

	/**
	 * One-pole high-pass filters with a cutoff of 2000 at sampleRate; at 8000 Hz the pole is
	 * exp(-pi/2), about 0.208. The filtered reference and error drive the weight update.
	 */
	OnePoleFilter refPowerFilter=new OnePoleFilter(TIME_2000);
	OnePoleFilter errPowerFilter=new OnePoleFilter(TIME_2000);

	/**
	 * Multiplier applied to the FIR output; 1 leaves the signal unchanged.
	 */
	double gainScale=ONE;

	/**
	 * Fast (X = microphone, Y = reference) and slow level trackers used by adaptationRate, seeded
	 * at 6 and 3.
	 */
	double fastX=SIX;
	double fastY=SIX;
	double slowX=THREE;
	double slowY=THREE;

	double blockPeak=ZERO;             // peak of the reference over the recent blocks
	int holdCounter=0;                 // near-end hold-over countdown
	/**
	 * Ring of per-block reference peaks; with frameLen 1920 it holds 120 blocks of 16 samples,
	 * covering 1920 samples.
	 */
	double[] blockPeaks=new double[frameLen/BLOCK_16];
	int blockCount=0;
	int blockIndex=0;

	/**
	 * Reference delay line. The newest sample sits at writePos and older ones at higher indices,
	 * so weights[i] multiplies the sample i steps old; the extra 80 entries let writePos move down
	 * 81 times between shifts.
	 */
	double[] refBuf=new double[frameLen+MIN_PACKET];
	double[] refFiltered=new double[frameLen+MIN_PACKET];
	double[] weights=new double[frameLen];
	/**
	 * Index for the next reference sample; it counts down and is reset to MIN_PACKET when it
	 * passes 0.
	 */
	int writePos=MIN_PACKET;

	/**
	 * Running sum of squared filtered reference samples over the filter window; it is the divisor
	 * of the NLMS step.
	 */
	double powerSum=ZERO;
	double lastPowerTerm=ZERO;

	/**
	 * Per-rate caps on the queued playback bytes: sizeA below 9000 Hz, or sizeB when the peer has
	 * codecExtra; sizeC below 17000 Hz; sizeD below 33000 Hz; otherwise sizeMax.
	 */
	int sizeA=2000;
	int sizeB=3000;
	int sizeC=4000;
	int sizeD=8000;

	int sizeMax=12000;
	/**
	 * Queue of far-end playback bytes, oldest first. It is also the monitor for storing,
	 * processing and destroy.
	 */
	byte[] playbackBuf=new byte[sizeMax*2+1024];

	/**
	 * Number of valid bytes at the start of playbackBuf; lastStoreLen is the length of the
	 * previous stored packet.
	 */
	int playbackLen=0;
	int lastStoreLen=0;

	long spareTime=0;
	/**
	 * Fill-level score: it rises while the queue stays at least half full, rises by 50 per
	 * overflow, and is set to -100 on an underrun. Values above 300 and 200 trigger the shrink and
	 * the overflow trims.
	 */
	int bufferTrend=0;
	/**
	 * Timestamps from Session.now(); 0 means the event has not happened yet.
	 */
	long lastOverflowTime=0;
	long lastShrinkTime=0;
	long lastUnderrunTime=0;
	long lastNotEnoughTime=0;
	/**
	 * Count of frames processed with enough playback since the last underrun; above 450 it clears
	 * noBufferCount.
	 */
	int stableCount=0;
	/**
	 * Underrun episodes that occurred while playback was active; underrunArmed lets each episode
	 * count once until a frame with enough playback re-arms it.
	 */
	int noBufferCount=0;
	boolean underrunArmed=true;
	/**
	 * Effective playback cap. storeReceivedAudio recomputes it on each call from the rate caps,
	 * maxBufRaised and the 30% rule.
	 */
	int maxBufLen=sizeA;
	/**
	 * Stays true until the first frame with enough playback; that frame trims the queue to two
	 * frames, and underrun handling is skipped until then.
	 */
	boolean firstShrinkPending=true;
	/**
	 * Once set, storeReceivedAudio doubles its base cap.
	 */
	boolean maxBufRaised=false;
	long lastLogTime=0;
	boolean firstStoreLog=true;

	/**
	 * Call counts and summed durations, averaged into log lines by destroy.
	 */
	long storeCount=0;
	long storeTotal=0;
	long storeStart=0;
	long storeElapsed=0;
	long processCount=0;
	long processTotal=0;
	long processStart=0;
	long processElapsed=0;

	/**
	 * With the default bufferFactor of 3 this is 3840*4+320 = 15680 bytes, and recBuf gets 320
	 * more.
	 */
	int recBufLimit=3840*(bufferFactor+1)+320;
	byte[] recBuf=new byte[recBufLimit+320]; // extra room
	/**
	 * Number of bytes of queued recorded frames, oldest first.
	 */
	int recFill=0;
	int recUnderflows=0;

	byte[] scratchOut=new byte[32]; // return length only
	/**
	 * Set by the first recorded frame of valid length. Before that, oversized playback packets are
	 * stored whole, and several overflow cases log nothing and add no issues.
	 */
	boolean processedOnce=false;

	/**
	 * Work buffers reused across calls and reallocated with 32 spare bytes only when a longer
	 * frame arrives.
	 */
	byte[] workIn=null;
	byte[] workOut=null;
	int workLen=0;

	boolean firstProcessLog=true;

	/**
	 * Incremented per processed frame and shown in the buffer logs.
	 */
	int processCallCount=0;

	/**
	 * Counts frames whose output length differs from their input; it limits the mismatch log
	 * lines.
	 */
	int lengthMismatch=0;

	/**
	 * True while talk is assumed; set false when the engine reports silence and back to true on
	 * talk, on pass-through and on errors.
	 */
	boolean talkState=true;

	/**
	 * Ends run's sleep loop; destroy sets it. If autoTerminate is set, run destroys the engine
	 * right after init.
	 */
	public boolean finished=false;
	public boolean autoTerminate=false;

	/**
	 * Uses the given session, or the endpoint's session when none is given. Without either, the
	 * field defaults stay and later calls that read session fail.
	 */
	public AEC(ActiveCall ep,Session fi) {
		setName("AEC");
		endpoint=ep;
		if (fi!=null) {
			session=fi;
		} else if (endpoint!=null) {
			session=endpoint.session;
		}
		if (session!=null) {
			if (session.aecFilterLength>0) {
				frameLen=session.aecFilterLength;
			}
			if (session.aecRecBuffCount>0) {
				bufferFactor=session.aecRecBuffCount;
			}
			// Reallocates even when the defaults are kept, because the field initialisers already
			// sized the arrays from the default frameLen and bufferFactor.
			sizeBuffers();
		}
	}

	/**
	 * Same setup as the two-argument constructor, with the identifier added to the thread name and
	 * stored as tag.
	 */
	public AEC(ActiveCall ep,Session fi,String identifier) {
		setName("AEC "+identifier);
		endpoint=ep;
		tag=identifier;
		if (fi!=null) {
			session=fi;
		} else if (endpoint!=null) {
			session=endpoint.session;
		}
		if (session!=null) {
			if (session.aecFilterLength>0) {
				frameLen=session.aecFilterLength;
			}
			if (session.aecRecBuffCount>0) {
				bufferFactor=session.aecRecBuffCount;
			}
			sizeBuffers();
		}
	}

	// the filter and recording buffers for the frameLen and bufferFactor taken from the session
	void sizeBuffers() {
		// Integer division: a frameLen that is not a multiple of 16 leaves the remainder out of
		// the peak blocks.
		blockPeaks=new double[frameLen/BLOCK_16];
		refBuf=new double[frameLen+MIN_PACKET];
		refFiltered=new double[frameLen+MIN_PACKET];
		weights=new double[frameLen];
		recBufLimit=3840*(bufferFactor+1)+320;
		recBuf=new byte[recBufLimit+320];
	}

	/**
	 * Native entry points; they only work after initEngine has loaded a library that provides
	 * them. A call without one throws, and the callers' catch blocks handle that.
	 */
	public native int MizuSpeexDestroy(int id);
	public native int MizuSpeexInit(int id, int playback_level, int denoise_level,int agc_level, int echo_level,int vox_threshold,float volume_in,int sample_rate,int frame_size);
	public native int MizuSpeexProcess(int id,byte[] buffin,int lenin,byte[] buffout,int option);

	/**
	 * Returns the engine's destroy result, 1 when the engine was not initialised, or 0 if an error
	 * occurs. It always tries to set finished so run's loop ends.
	 */
	int destroy() {
		int ret=0;
		try {
			if (initialized) {
				// Cleared before taking the lock, so store and process calls that reach their
				// in-lock check afterwards return early.
				initialized=false;
				if (session!=null && session.logLevel>=5) {
					session.log(5,"EVENT,aec destory");
				}

				if (session!=null && session.logLevel>=5 && storeCount>0) {
					session.log(5,"EVENT,aec SoreReceivedAudio avgtime: "+Session.longStr(storeTotal/storeCount));
					storeCount=0;
					storeTotal=0;
				}

				if (session!=null && session.logLevel>=5 && processCount>0) {
					session.log(5,"EVENT,aec ProcessRecordedLocal avgtime: "+Session.longStr(processTotal/processCount));
					processCount=0;
					processTotal=0;
				}

				try {
					// Taking the buffer lock means the engine is not released while a process call
					// is using it.
					synchronized (playbackBuf) { // serialised with storing and processing
						if (mediaench!=null) {
							javaFallback=true;
							ret=mediaench.destroy(instanceId);
							mediaench=null;
						} else if (!javaFallback) {
							javaFallback=true;
							ret=MizuSpeexDestroy(instanceId);
						}
					}
				} catch (Throwable e5) {
				}

			} else {
				ret=1;
			}
			finished=true;
		} catch (Throwable e1) {
		}
		return(ret);
	}

	/**
	 * Copies a library from the classpath (first under /quarivia/, then by bare name) to path+file
	 * and loads it. The library extension is appended to either name when it is missing. The
	 * directory is libDir, then userDir, and the separator when both are empty and the file name
	 * is relative. Returns false on any exception; p records the step reached for the log.
	 */
	private boolean copyAndLoad(String lib,String file){
		int p=0;
		String path="";
		try {

			p=1;

			// indexOf matches the extension anywhere in the name, so a name that already contains
			// ".<ext>" followed by more text is left unchanged.
			if (lib.indexOf("."+session.libExtension())<0) {
			    lib=lib+ "." + session.libExtension();
			}
			if (file.indexOf("."+session.libExtension())<0) {
			    file=file+ "." + session.libExtension();
			}

			path=session.libDir;
			if (path.length()<1) {
				path=session.userDir;
			}
			p=1112;
			if (path.length()<1
					&& file.length()>0
					&& file.charAt(0)!=session.separator.charAt(0)) {
				path=session.separator;
			}

			p=2;
			InputStream is=AEC.class.getResourceAsStream("/quarivia/"+lib);
			if (is==null) {
				p=222;
				is=AEC.class.getResourceAsStream(lib);
			}

			p=3;
			File f=new File(path+file);
			p=4;
			OutputStream os=new FileOutputStream(f);
			p=5;
			byte[] buffer=new byte[1024];
			int len;
			while((len=is.read(buffer)) > 0){
				os.write(buffer, 0, len);
			}

			p=6;
			is.close();
			p=66;
			os.close();
			p=7;
			System.load(path+file);
			p=77;

			return(true);
		} catch (Throwable e3) {
			if (session.logLevel>3) {
				session.logError(3,"loadlib9 from "+path+" ("+Session.intStr(p)+")",e3);
			}
			return(false);
		}
	}

	/**
	 * Loads the library in up to three steps: a build-specific cached file, then an unversioned
	 * cached file, then a download from the code base or the default host. After a download it
	 * loads the file the same way as in step two. Returns true once System.load succeeds and false
	 * otherwise; p and the log lines mark how far it got.
	 */
	private boolean loadFromWeb(String lib){
		int p=0;
		String path="";
		String filewithvers="";
		String httppath="";
		try {
			session.log(5,"EVENT,mediaench load from web starting...");

			p=1;
			// Remote file name: lib plus libVersion when one is set, otherwise lib plus the
			// library extension.
			String libnamefilewithvers=lib;
			if (session.libVersion.length()>0) {
				libnamefilewithvers=libnamefilewithvers+ "."+session.libVersion;
			} else {
				libnamefilewithvers=libnamefilewithvers+ "."+session.libExtension();
			}

			String loadingfile=lib;
			// A name with no "64" after its first character counts as 32-bit. For example,
			// "mediaench" becomes "mediaenchx32.<ext>", while "mediaenchx64" keeps its name.
			if (libnamefilewithvers.indexOf("64")<1) {
				loadingfile=loadingfile+"x32";
			}
			loadingfile=loadingfile+ "."+session.libExtension();

			filewithvers=loadingfile;
			path=session.libDir;
			if (path.length()<1) {
				path=session.userDir;
			}
			path=session.fixPath(path);

			// Static counter, seeded once from session.randomInt(0,7), then stepped by one and
			// wrapped back to 1 when it reaches 10.
			if (Session.libCounter==0) {
				Session.libCounter=session.randomInt(0,7);
			}
			Session.libCounter++;
			if (Session.libCounter>=10) {
				Session.libCounter=1;
			}

			// Build-specific cache name. For 32-bit, build 123 gives "mediaench123x32.<ext>"; for
			// 64-bit it equals filewithvers.
			loadingfile=lib;
			if (libnamefilewithvers.indexOf("64")<1) {
				loadingfile=loadingfile+Session.intStr(session.buildNumber)+"x32";
			}
			loadingfile=loadingfile+ "."+session.libExtension();

			session.log(5,"EVENT,mediaench load from web checking file cache1 "+path+loadingfile);
			// First cache: the build-specific file, if session.fileExists with 50000 and isBadFile
			// accept it. A failed load only logs and falls through.
			if (session.fileExists(path+loadingfile,50000) && !session.isBadFile(path+loadingfile)) {
				try {
					session.log(5,"EVENT,mediaench load from web load from file cache1 "+path+loadingfile);
					System.load(path+loadingfile);
					session.log(5,"EVENT,mediaench loaded1 from "+path+loadingfile);
					return(true);
				} catch (Throwable e1) {
					session.logWarning(3,"loadlib0 from "+path+loadingfile,e1);
				}
			}

			session.log(5,"EVENT,mediaench load from web checking file cache2 "+path+filewithvers);
			// Second cache: the unversioned file is copied to the build-specific name and loaded
			// from there. If the copy or that load fails, the unversioned file is loaded directly.
			if (session.fileExists(path+filewithvers,50000) && !session.isBadFile(path+filewithvers)) {
				session.log(5,"EVENT,mediaench load from web copy file cache2 "+path+filewithvers);
				if (session.copyFile(path+filewithvers,path+loadingfile)) {
					try {
						session.log(5,"EVENT,mediaench load from web load file cache2 "+path+filewithvers);
						System.load(path+loadingfile);
						session.log(5,"EVENT,mediaench loaded2 from "+path+loadingfile);
						return(true);
					} catch (Throwable e1) {
						session.logWarning(3,"loadlib1 from "+path+loadingfile,e1);
					}
				}
				try {
					session.log(5,"EVENT,mediaench load from web load file cache3 "+path+filewithvers);
					System.load(path+filewithvers);
					session.log(5,"EVENT,mediaench loaded3 from "+path+filewithvers);
					return(true);
				} catch (Throwable e1) {
					session.logWarning(3,"loadlib2 from "+path+filewithvers,e1);
				}
			}

			p=2;
			session.log(5,"EVENT,mediaench load from web 3");
			InputStream istream=null;
			p=510;
			httppath=session.codeBase();
			session.log(5,"EVENT,mediaench load from web4  "+httppath+" ("+libnamefilewithvers+")");
			// An empty or file-based code base is replaced by the default host.
			if (httppath.length()<1 || httppath.startsWith("file")) {
				httppath=session.defaultHost+("/");
			}
			if (httppath.length()>0) {
				// Adds a trailing separator; a backslash is used only when the path has a
				// backslash but no forward slash.
				if (httppath.charAt(httppath.length()-1)!='/') {
					if (httppath.indexOf('/')<0 && httppath.indexOf('\\')>0) {
						httppath=httppath+("\\");
					} else {
						httppath=httppath+("/");
					}
				}
			}
			httppath=httppath+(libnamefilewithvers);
			p=511;

			if (httppath.startsWith("https") || httppath.startsWith("HTTPS")) {
				session.prepareHttps();
			}

			URL url=session.toUrl(httppath);
			URLConnection connection=session.openLibraryDownload(url);

			p=512;
			// The connection may wait 6 s to connect and 14 s for each read.
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(14000);
			connection.setAllowUserInteraction(false);
			p=513;
			session.log(5,"EVENT,mediaench load from web5 "+httppath);
			// A failure here is only logged and leaves istream null, so the default-host fallback
			// below can still run.
			try {
				p=514;
				istream=connection.getInputStream();
			} catch (Throwable e2) {
				session.logIssue(3, "loadlib from a "+httppath,e2);
			}

			p=515;
			if (istream==null && session.hostFallback>0 && !httppath.contains(session.defaultHost)) { // fallback to the default host if the host was not already the default host
				session.log(5,"EVENT,mediaench load from web611");
				p=516;
				istream=null;
				url=null;
				connection=null;
				httppath=session.defaultHost;
				httppath=httppath+"/"+libnamefilewithvers;
				url=session.toUrl(httppath);
				p=517;
				if (httppath.startsWith("https") || httppath.startsWith("HTTPS")) {
					session.prepareHttps();
				}
				connection=session.openLibraryDownload(url);
				connection.setConnectTimeout(6000);
				connection.setReadTimeout(14000);
				p=518;
				// Unlike the first attempt, a failure here throws to the outer catch and the
				// method returns false.
				istream=connection.getInputStream();
			}
			p=519;
			if (istream==null){
				session.log(3,"WARNING,cannot download "+httppath);
				return(false);
			}
			session.log(5,"EVENT,mediaench download from "+httppath);
			p=520;
			DataInputStream in=new DataInputStream(new BufferedInputStream(istream));
			session.log(5,"EVENT,mediaench load from web622");
			p=3;
			File f=new File(path+filewithvers);
			p=4;
			// Both streams are closed when the block ends. On a read or write error the partial
			// file is deleted and the error goes to the outer catch.
			try (in; OutputStream os=new FileOutputStream(f)) {
				p=5;
				byte[] buffer=new byte[1024];
				int len=0;
				while((len=in.read(buffer)) > 0){
					os.write(buffer, 0, len);
				}
			} catch (Throwable e1) {
				f.delete();
				throw e1;
			}

			p=7;
			session.log(5,"EVENT,mediaench load from web7 from "+path+filewithvers+" to "+path+loadingfile);
			// Same order as the second cache: copy to the build-specific name and load that, else
			// load the downloaded file itself.
			if (session.copyFile(path+filewithvers,path+loadingfile)) {
				try {
					session.log(5,"EVENT,mediaench load from web8");
					System.load(path+loadingfile);
					session.log(5,"EVENT,mediaench loaded5 from "+path+loadingfile);
					return(true);
				} catch (Throwable e1) {
					session.logWarning(3,"loadlib5 from "+path+loadingfile,e1);
				}
			}
			try {
				session.log(5,"EVENT,mediaench load from web9");
				System.load(path+filewithvers);
				session.log(5,"EVENT,mediaench loaded6 from "+path+filewithvers);
				return(true);
			} catch (Throwable e1) {
				session.logWarning(3,"loadlib6 from "+path+filewithvers,e1);
				session.log(5,"EVENT,mediaench load from web ready");
				p=77;
				return(false);
			}
		} catch (Throwable e2) {
			if (session.logLevel>3) {
				session.logError(3,"loadlib from b "+path+" ("+Session.intStr(p)+") "+httppath,e2);
			}
			return(false);
		}
	}

	/**
	 * Stores the engine settings: p_l playback, d_l denoise, a_l agc, e_l echo, s_l silence, v_l
	 * input volume, r_l sample rate, f_l frame size. Returns 0 when AEC is disabled for the
	 * session (the values are still stored), else 1. Must run before initEngine, which passes
	 * these values on.
	 */
	int configure(int p_l, int d_l, int a_l,int e_l, int s_l, float v_l, int r_l,int f_l) {
		echoLevel=e_l;
		denoiseLevel=d_l;
		agcLevel=a_l;
		silenceLevel=s_l;
		playbackLevel=p_l;
		// A positive rate rebuilds both power filters, because their pole depends on sampleRate;
		// their previous state is discarded.
		if (r_l>0) {
			sampleRate=r_l;
			refPowerFilter=new OnePoleFilter(TIME_2000);
			errPowerFilter=new OnePoleFilter(TIME_2000);
		}
		volumeIn=v_l;
		if (f_l>0) {
			frameSize=f_l;
		}
		if (session.aecDisabled) {
			return(0);
		}
		if (session.logLevel>=5) {
			if (endpoint!=null) {
				session.log(5,"EVENT,new aec "+tag+" for playback: "+Session.intStr(p_l)+", denoise: "+Session.intStr(d_l)+", agc: "+Session.intStr(a_l)+", echo: "+Session.intStr(e_l)+", silence: "+Session.intStr(s_l)+", denoise: "+Session.intStr(d_l)+", volumein: "+Session.floatStr(v_l)+", rate: "+Session.intStr(r_l)+", framesize: "+Session.intStr(f_l)
						+", ep: "+Session.intStr(endpoint.endpointId)+" "+endpoint.endpointName);
			} else {
				session.log(5,"EVENT,new aec "+tag+" for playback: "+Session.intStr(p_l)+", denoise: "+Session.intStr(d_l)+", agc: "+Session.intStr(a_l)+", echo: "+Session.intStr(e_l)+", silence: "+Session.intStr(s_l)+", denoise: "+Session.intStr(d_l)+", volumein: "+Session.floatStr(v_l)+", rate: "+Session.intStr(r_l)+", framesize: "+Session.intStr(f_l)
						+", ep: "+"null");
			}
		}
		return(1);
	}

	/**
	 * Starts one engine and returns a positive code on success. On Windows with a usable Mediaench
	 * it tries that engine, and any failure there still succeeds by switching to the Java filter.
	 * Other platforms load the library, from the web first or from the system first depending on
	 * webLibSetting, then call init. A failed load, or a load that takes more than 10 s, disables
	 * AEC for the session. A failed init falls back to Java only when buildVersion exceeds 2700.
	 */
	int initEngine() {
		int p=0;
		try {
			if (initialized) {
				return(1);
			} else {
				if (session.logLevel>=5) {
					session.log(5,"EVENT,mediaench and aec instance initx");
				}

				if (session.aecDisabled) {
					return(0);
				}
				// Unsupported desktop platforms return 0 without disabling AEC for the session.
				if (session.platformType<3 && !session.isSupportedPlatform()) {
					if (session.logLevel>=5) {
						session.log(5,"WARNING,skip aec init on non supported OS");
					}
					return(0);
				}

				p=1;
				// Instance ids cycle 1..7: a counter reaching 8 goes back to 1.
				session.aecCounter++;
				if (session.aecCounter>=8) {
					session.aecCounter=1;
				}
				instanceId=session.aecCounter;
				// Clears any pause, so storing and processing are active from the start.
				session.aecPauseUntil=0;

				// Silence suppression is taken from the level set before init; later changes to
				// silenceLevel do not affect this instance.
				silenceHold=silenceLevel;

				javaFallback=false;
				int code=0;
				try {
					if (Session.isWindows() && Mediaench.isUsable()) {
						if (Mediaench.isUsable()) {
							try {
								if (session.logLevel>=5) {
									session.log(5,"EVENT,loading new mediaench for aec");
								}
								mediaench=new Mediaench(session,instanceId,false);
								if(mediaench.loadNativeLibrary()>0){
									code=mediaench.init(instanceId,playbackLevel,denoiseLevel,agcLevel,echoLevel,silenceLevel,volumeIn,(int) sampleRate,frameSize);
									p=4;
									p=5;
									if (session.logLevel>=5) {
										session.log(5,"EVENT,mediaench and aec instance "+Session.intStr(instanceId)+" type winaudio "+(code>0?"loaded successfully":"failed to load")+" (code "+Session.intStr(code)+")");
									}
									if (code>0) {
										session.aecState=2;
										initialized=true;
										return(code);
									} else {
										if (session.logLevel>=5) {
											session.log(5,"EVENT,mench init failed");
										}
									}
								} else {
									if (session.logLevel>=5) {
										session.log(5,"EVENT,lib not loaded");
									}
								}
								// Reached when the library did not load or init returned a code of
								// 0 or less.
								mediaench=null;
							} catch (Throwable e5) {
								mediaench=null;
								session.logWarning(3,"aec.winaudiosetup ("+Session.intStr(p)+")",e5);
							}
						} else if (session.logLevel>=5) {
							session.log(5,"EVENT,mediaench not usable for aec");
						}

						// Whatever happened above, this branch ends initialised on the Java
						// filter, so the steps below are only reached off this branch.
						mediaench=null;
						javaFallback=true; // failback to java integrated mini aec
						session.aecState=2;
						initialized=true;
						if (session.logLevel>=5) {
							session.log(5,"EVENT,failback to java aec a");
						}
						return(1);
					} else {
						if (Session.isAndroid()) {
							if (session.logLevel>=5) {
								session.log(5,"EVENT,use android mediaench for aec "+Session.intStr(Mediaench.lastVersion));
							}
						} else {
							// Non-Android platforms here use the Java filter (code 1 below), but
							// the library load below still runs and can disable AEC if it fails.
							javaFallback=true;
							if (session.logLevel>=5) {
								session.log(5,"EVENT,use crossplatform mediaench for aec "+Session.intStr(Mediaench.lastVersion));
							}
						}
					}

					p=2;

					long ep3starttime=Session.now();
					String osp3=Session.property("sun.arch.data.model");
					if (osp3.length()<1) {
						osp3=Session.property("os.arch");
					}
					String libnameweb="mediaench";
					// The 64-bit build uses a library name with the x64 suffix.
					if (!Session.is32Bit()) {
						libnameweb="mediaenchx64";
					}

					if (session.isTrue(session.webLibSetting)) {
						if (session.logLevel>=5) {
							session.log(5,"EVENT,mediaench and aec load from web "+session.webLibSetting);
						}
						// Web first, then session.loadLibrary; AEC is disabled only when both
						// fail.
						if(!loadFromWeb(libnameweb) && !session.loadLibrary(libnameweb)) {
							if (session.logLevel>=5) {
								session.log(5,"EVENT,mediaench and aec load from web failed a");
							}
							session.aecDisabled=true;
							return(0);
						}
					} else {
						if (session.logLevel>=5) {
							session.log(5,"EVENT,mediaench and aec load from system");
						}
						// Tried in order until one succeeds: system library, local library, web
						// download.
						if (!session.loadLibrary(libnameweb) && !session.loadLocalLibrary(libnameweb)
								&& !loadFromWeb(libnameweb)) {
							if (session.logLevel>=5) {
								session.log(5,"EVENT,mediaench and aec load from web failed b");
							}
							session.aecDisabled=true;
							return(0);
						}
						if (session.logLevel>=5) {
							session.log(5,"EVENT,mediaench and aec load from system finished");
						}
					}
					// A load that took longer than 10 s disables AEC even though the library is
					// loaded.
					if(Session.now()-ep3starttime>10000) {
						p=3456;
						if (session.logLevel>=5) {
							session.log(5,"WARNING,aec download took too much time to complete "+Session.longStr(Session.now()-ep3starttime));
						}
						session.aecDisabled=true;
						return(0);
					}
					p=3;

					if (session.logLevel>=5) {
						session.log(5,"EVENT,mediaench and aec initex");
					}
					if (mediaench!=null) {
						p=301;
						code=mediaench.init(instanceId,playbackLevel,denoiseLevel,agcLevel,echoLevel,silenceLevel,volumeIn,(int) sampleRate,frameSize);
					} else {
						if (javaFallback) {
							code=1;
						} else {
							p=302;
							code=MizuSpeexInit(instanceId,playbackLevel,denoiseLevel,agcLevel,echoLevel,silenceLevel,volumeIn,(int) sampleRate,frameSize);
						}
					}
				} catch (Throwable e1) {
					mediaench=null;
					if (session.logLevel>3) {
						session.logWarning(3,"mediaench and aec InitInner "+Session.intStr(p),e1);
					}
				}

				p=4;
				// Falls back to the Java filter only on builds newer than 2700; otherwise the
				// failing code is returned and initialized stays false.
				if (code<=0 && session.buildVersion()>2700) {
					code=1;
					mediaench=null;
					javaFallback=true; // failback to java integrated mini aec
					if (session.logLevel>=5) {
						session.log(5,"EVENT,failback to java aec b");
					}
				}

				p=5;
				if (session.logLevel>=5) {
					session.log(5,"EVENT,mediaench and aec instance "+Session.intStr(instanceId)+" type "+(mediaench!=null?"winaudio":javaFallback?"java":"android")+" "+(code>0?"loaded successfully":"failed to load")+" (code "+Session.intStr(code)+")");
				}
				if (code>0) {
					session.aecState=2;
					initialized=true;
				}
				return(code);
			}
		} catch (Throwable e2) {
			session.aecDisabled=true;
			if (session.logLevel>3) {
				session.logError(3,"mediaench and aec Init "+Session.intStr(p),e2);
			}
			return(0);
		}
	}

	/**
	 * Sums pairs of products into two accumulators. With len 4, terms 0 and 2 go to sumEven and
	 * terms 1 and 3 to sumOdd. An odd len reads one element past len.
	 */
	public static double dotProduct(double[] first,int firstOffset,double[] second,int secondOffset,int len) {
		double sumEven=0.0;
		double sumOdd=0.0;
		for (int i=0;i<len;i+=2) {
			sumEven+=first[i+firstOffset]*second[i+secondOffset];
			sumOdd+=first[i+firstOffset+1]*second[i+secondOffset+1];
		}
		return(sumEven+sumOdd);
	}

	/**
	 * Swaps the term this method last added to powerSum for (frameLen-1)*value*value; with
	 * frameLen 1920 and value 10 that is 191900. Calling it again replaces the term rather than
	 * adding another.
	 */
	void setPowerTerm(double value) {
		powerSum-=lastPowerTerm;
		lastPowerTerm=(frameLen-1)*value*value;
		powerSum+=lastPowerTerm;
	}

	void setGainScale(double gainScale) {
		this.gainScale=gainScale;
	}

	// NLMS step: removes the estimated echo of ref from mic and adapts the weights with the given rate
	public double adaptFilter(double mic,double ref,double rate) {
		// Writes the newest reference sample at writePos, which makes it the first element of the
		// window used by dotProduct.
		refBuf[writePos]=ref;
		refFiltered[writePos]=refPowerFilter.process(ref);
		double err=mic;
		// The echo estimate is subtracted only while holdCounter is positive. After the reference
		// has been quiet for the hold period, the microphone passes through unchanged.
		if (holdCounter>0) {
			err-=dotProduct(weights,0,refBuf,writePos,frameLen);
		}
		double errFiltered=errPowerFilter.process(err);
		// Sliding-window update: adds the newest filtered square and subtracts the square that has
		// just left the frameLen-sample window.
		powerSum+=refFiltered[writePos]*refFiltered[writePos]-refFiltered[writePos+frameLen-1]*refFiltered[writePos+frameLen-1];
		// A rate of 0 from adaptationRate freezes the weights while the echo is still subtracted.
		// The step is normalised by powerSum.
		if (rate>0.0) {
			double step=rate*errFiltered/powerSum;
			for (int i=0;i<frameLen;i+=2) {
				weights[i]+=step*refFiltered[i+writePos];
				weights[i+1]+=step*refFiltered[i+writePos+1];
			}
		}
		// When writePos drops below 0, the newest frameLen-1 samples are copied back up to start
		// at MIN_PACKET+1 and writing continues at MIN_PACKET. The shift therefore happens once
		// every 81 samples instead of on every sample.
		if (--writePos<0) {
			writePos=MIN_PACKET;
			System.arraycopy(refBuf,0,refBuf,writePos+1,frameLen-1);
			System.arraycopy(refFiltered,0,refFiltered,writePos+1,frameLen-1);
		}
		// The error signal is the output, clamped to plus or minus 32767.
		if (err>SAMPLE_MAX_D) {
			return(SAMPLE_MAX_D);
		}
		if (err<-SAMPLE_MAX_D) {
			return(-SAMPLE_MAX_D);
		}
		return(err);
	}

	/**
	 * Tracks the reference peak over frameLen/16 blocks of 16 samples. A microphone sample of at
	 * least half that peak holds talk for 480 samples. Returns true when the reference peak is
	 * below 104 or the hold is still active. For example, with a peak of 2000, a microphone sample
	 * of 1000 starts the hold.
	 */
	public boolean detectTalk(double mic,double ref) {
		double abs=Math.abs(ref);
		if (abs>blockPeaks[blockIndex]) {
			blockPeaks[blockIndex]=abs;
			if (abs>blockPeak) {
				blockPeak=abs;
			}
		}
		// Every 16 samples the peak is recomputed over all blocks, the ring advances, and the slot
		// it moves to is cleared for new data.
		if (++blockCount>=BLOCK_16) {
			blockCount=0;
			blockPeak=0.0;
			for (int i=0;i<frameLen/BLOCK_16;i++) {
				if (blockPeaks[i]>blockPeak) {
					blockPeak=blockPeaks[i];
				}
			}
			if (++blockIndex>=frameLen/BLOCK_16) {
				blockIndex=0;
			}
			blockPeaks[blockIndex]=0.0;
		}
		if (Math.abs(mic)>=0.5*blockPeak) {
			holdCounter=480;
		}
		if (holdCounter>0) {
			holdCounter--;
		}
		if (blockPeak<LEVEL_104) {
			return(true);
		}
		return(holdCounter>0);
	}

	// adaptation rate from the ratio of fast and slow level trackers (0 = freeze, 1 = full step)
	double adaptationRate(double mic,double ref) {
		// Each tracker moves a fixed fraction of the way toward the new magnitude; the fast
		// trackers respond about 200 times faster than the slow ones.
		fastX+=RATE_SLOW*(Math.abs(mic)-fastX);
		fastY+=RATE_SLOW*(Math.abs(ref)-fastY);
		slowX+=RATE_VERY_SLOW*(Math.abs(mic)-slowX);
		slowY+=RATE_VERY_SLOW*(Math.abs(ref)-slowY);
		// Microphone or reference fast levels below 10 freeze adaptation.
		if (fastY<10.0) {
			return(0.0);
		}
		if (fastX<10.0) {
			return(0.0);
		}
		// Compares how far the microphone has risen above its long-term level with how far the
		// reference has. For example, a ratio of 1.75 gives a rate of 0.5, and a ratio above 2.5
		// gives 0.
		double ratio=fastX*slowY/(slowX*fastY);
		double rate;
		if (ratio<1.0) {
			rate=1.0;
		} else if (ratio>RATIO_MAX) {
			rate=0.0;
		} else {
			rate=-0.6666666666666666*(ratio-1.0)+1.0;
		}
		return(rate);
	}

	/**
	 * Keeps the hold at 480 samples while the reference fast level is 10 or more. The hold then
	 * counts down, and when it goes from 1 to 0 the weights are reset to zero, so the filter
	 * starts over after 480 quiet samples (60 ms at 8000 Hz).
	 */
	void updateHold() {
		if (fastY>=10.0) {
			holdCounter=480;
		} else if (holdCounter>1) {
			holdCounter--;
		} else if (1==holdCounter) {
			holdCounter--;
			weights=new double[frameLen];
		}
	}

	/**
	 * One sample through the chain: DC removal on both inputs, FIR and gain on the microphone,
	 * rate and hold updates, NLMS step, then clamping. The int cast truncates toward zero.
	 */
	public int filterSample(int mic,int ref) {
		double micIn=mic;
		double refIn=ref;
		double micClean=inputSmoother.smooth(micIn);
		double refClean=refSmoother.smooth(refIn);
		double micLow=firFilter.process(micClean);
		if (gainScale!=1.0) {
			micLow*=gainScale;
		}
		double rate=adaptationRate(micLow,refClean);
		updateHold();
		double out=adaptFilter(micLow,refClean,rate);
		if (out>SAMPLE_MAX_D) {
			return(SAMPLE_MAX);
		}
		if (out<-SAMPLE_MAX_D) {
			return(-SAMPLE_MAX);
		}
		return((int) out);
	}

	/**
	 * Same chain for short samples. The gain is always multiplied in, and the result is truncated
	 * to a short.
	 */
	public short processSample(short mic,short ref) {
		double micIn=mic;
		double refIn=ref;
		double micClean=inputSmoother.smooth(micIn);
		double refClean=refSmoother.smooth(refIn);
		double micLow=firFilter.process(micClean)*gainScale;
		double rate=adaptationRate(micLow,refClean);
		updateHold();
		double out=adaptFilter(micLow,refClean,rate);
		if (out>SAMPLE_MAX_D) {
			return(SAMPLE_MAX);
		}
		if (out<-SAMPLE_MAX_D) {
			return(-SAMPLE_MAX);
		}
		return((short) out);
	}

	/**
	 * Clamps the inputs to plus or minus 32767 first and rounds the output instead of truncating
	 * it.
	 */
	public short processSample(int mic,int ref) {
		if (mic>SAMPLE_MAX) {
			mic=SAMPLE_MAX;
		} else if (mic<-SAMPLE_MAX) {
			mic=-SAMPLE_MAX;
		}
		if (ref>SAMPLE_MAX) {
			ref=SAMPLE_MAX;
		} else if (ref<-SAMPLE_MAX) {
			ref=-SAMPLE_MAX;
		}
		double micIn=mic;
		double refIn=ref;
		double micClean=inputSmoother.smooth(micIn);
		double refClean=refSmoother.smooth(refIn);
		double micLow=firFilter.process(micClean)*gainScale;
		double rate=adaptationRate(micLow,refClean);
		updateHold();
		double out=adaptFilter(micLow,refClean,rate);
		if (out>SAMPLE_MAX_D) {
			return(SAMPLE_MAX);
		}
		if (out<-SAMPLE_MAX_D) {
			return(-SAMPLE_MAX);
		}
		return((short) Math.round(out));
	}

	/**
	 * Ignores out and returns a new zero-filled array as long as in.
	 */
	public byte[] newOutput(byte[] out,byte[] in) {
		return(new byte[in.length]);
	}

	/**
	 * Replaces each 16-bit microphone sample at byte offset i*2 with its echo-cancelled value;
	 * with an odd len the last byte is left as it is.
	 */
	public void processInPlace(byte[] mic,byte[] ref,int len) {
		for (int i=0;i<len/2;i++) {
			PcmUtil.putSample(processSample(PcmUtil.getSample(mic,i*2,false),PcmUtil.getSample(ref,i*2,false)),mic,i*2,false);
		}
	}

	/**
	 * Writes the result into a new array that has 4 more bytes than len; those extra bytes stay
	 * zero.
	 */
	public byte[] processToNew(byte[] mic,byte[] ref,int len) {
		byte[] out=new byte[len+4];
		for (int i=0;i<len/2;i++) {
			PcmUtil.putSample(processSample(PcmUtil.getSample(mic,i*2,false),PcmUtil.getSample(ref,i*2,false)),out,i*2,false);
		}
		return(out);
	}

	/**
	 * Same in-place processing as processInPlace, but it returns len, which processRecordedLocal
	 * uses as the Java filter's output length.
	 */
	public int processInPlaceLen(byte[] mic,int len,byte[] ref) {
		for (int i=0;i<len/2;i++) {
			PcmUtil.putSample(processSample(PcmUtil.getSample(mic,i*2,false),PcmUtil.getSample(ref,i*2,false)),mic,i*2,false);
		}
		return(len);
	}

	/**
	 * FIR with the newest input at history[0]; the taps are mirrored around index 8 and the last
	 * tap is 0.
	 */
	class FirFilter {

		final double[] taps={
			-0.034870606, -0.039650206, -0.044063766, -0.04800318, -0.051370874, -0.054082647,
			-0.056070227, -0.057283327, 0.8214126, -0.057283327, -0.056070227, -0.054082647,
			-0.051370874, -0.04800318, -0.044063766, -0.039650206, -0.034870606, 0.0
		};

		double[] history=new double[18];

		double process(double x){
			// Shifts the history by one each call, dropping the oldest of the 18 entries.
			System.arraycopy(history,0,history,1,17);
			history[0]=x;

			double sumEven=ZERO;
			double sumOdd=ZERO;

			for(int i=0;i<18;i+=2) {
				sumEven+=taps[i]*history[i];
				sumOdd+=taps[i+1]*history[i+1];
			}

			return(sumEven+sumOdd);
		}
	}

	/**
	 * Direct-form biquad with the fixed coefficients below and two samples of input and output
	 * history.
	 */
	class BiquadFilter {

		// b0, b1, b2 and a1, a2
		final double[] feedforward={0.29289323,-0.58578646,0.29289323};
		final double[] feedback={1.3007072e-16,0.17157288};

		double[] xHist=new double[2];
		double[] yHist=new double[2];

		double process(double x){

			// y=b0*x+b1*x[n-1]+b2*x[n-2]-a1*y[n-1]-a2*y[n-2]
			double y=
					feedforward[0]*x+
					feedforward[1]*xHist[0]+
					feedforward[2]*xHist[1]-
					feedback[0]*yHist[0]-
					feedback[1]*yHist[1];

			// shift history
			xHist[1]=xHist[0];
			xHist[0]=x;

			yHist[1]=yHist[0];
			yHist[0]=y;

			return(y);
		}
	}

	/**
	 * b0 = -b1, so a constant input decays to 0. a1 is the pole, which sets how fast that happens.
	 */
	class OnePoleFilter {

		// one-pole high-pass with the given cut-off frequency
		double b0;
		double b1;
		double a1;
		double prevIn;
		double prevOut;

		OnePoleFilter(double cutoff){
			// The pole depends on the sampleRate of the enclosing instance at construction, so
			// these filters must be rebuilt when the rate changes.
			double pole=Math.exp(-6.283185307179586*cutoff/AEC.this.sampleRate);
			b0=(1.0+pole)/2.0;
			b1=-(1.0+pole)/2.0;
			a1=pole;
			prevIn=0.0;
			prevOut=0.0;
		}

		double process(double in){

			double out=b0*in+
					b1*prevIn+
					a1*prevOut;

			prevIn=in;
			prevOut=out;

			return(out);
		}
	}

	/**
	 * Cascade of 12 smoothing sections that share stateA between forward and backward.
	 */
	class AllPassCascade {

		static final int STAGES=6;

		static final double COEF_FWD=0.075;
		static final double COEF_BWD=0.15;
		static final double OUT_GAIN=1.45;

		double[] stateA=new double[(STAGES*2)+1];
		double[] stateB=new double[(STAGES*2)+1];

		AllPassCascade() {
			for(int i=0;i<(STAGES*2)+1;i++) {
				stateA[i]=0.0;
				stateB[i]=0.0;
			}
		}

		/**
		 * Each section smooths its input into stateA[i+1] at 0.075 and passes the difference to
		 * the next section; the last difference is scaled by 1.45.
		 */
		public double forward(double input) {

			stateB[0]=input;

			for(int i=0;i<STAGES*2;i++) {
				stateA[i+1]+=COEF_FWD*(stateB[i]-stateA[i+1]);
				stateB[i+1]=stateB[i]-stateA[i+1];
			}

			return(OUT_GAIN*stateB[STAGES*2]);
		}

		/**
		 * Runs the input through 12 one-pole smoothing sections at 0.15 and returns the last one.
		 */
		public double backward(double input) {

			stateA[0]=input;

			for(int i=0;i<STAGES*2;i++) {
				stateA[i+1]+=COEF_BWD*(stateA[i]-stateA[i+1]);
			}

			return(stateA[STAGES*2]);
		}
	}

	/**
	 * Removes DC by subtracting a running mean that moves 1% of the way toward each input.
	 */
	public class SmoothingFilter {

		double smoothed=0.0;

		static final double RATE_SMOOTH=0.01;

		SmoothingFilter() {}

		double smooth(double in){
			// For example, a constant 100 from zero state first returns 99, and later outputs
			// decay toward 0 as the mean approaches 100.
			smoothed+=RATE_SMOOTH*(in-smoothed);
			return(in-smoothed);
		}
	}

	/**
	 * Appends a far-end playback packet to playbackBuf for later pairing with recorded frames. It
	 * stores only when the engine is initialised, platformType is not 0, and no pause is active (a
	 * pause counts only with pauseMode 1 and aecPauseUntil in the future). Before appending, it
	 * trims or clears the queue according to the cap, the fill trend and recent underruns. Errors
	 * are logged and dropped.
	 */
	public void storeReceivedAudio(byte[] buffin, int lenin, PeerState partystate) {
		int p=0;
		try {
			p=1;
			if (!initialized) {
				if (session.logLevel>4) {
					session.log(5,"WARNING,aec not initialised on SoreReceivedAudio "+Session.intStr(lenin));
				}
				return;
			}
			if (session.platformType!=0
					&& (session.aecPauseUntil==0
							|| session.aecPauseUntil<=Session.now()
							|| session.pauseMode!=1) ) {

				storeStart=Session.now();

				p=2;

				int useMaxBuf=sizeA;
				if (sampleRate<9000) {
					if (partystate.codecExtra==null) {
						useMaxBuf=sizeA;
					} else {
						useMaxBuf=sizeB;
					}
				} else if (sampleRate<17000) {
					useMaxBuf=sizeC;
				} else if (sampleRate<33000) {
					useMaxBuf=sizeD;
				} else {
					useMaxBuf=sizeMax;
				}

				p=3;

				if (maxBufRaised) {
					useMaxBuf=useMaxBuf*2;
				}

				if (maxBufLen!=useMaxBuf){
					maxBufLen=useMaxBuf;
				}
				// With both counters above 1 the cap grows by 30%, for example from 2000 to 2600,
				// up to sizeMax.
				if (underrunCount>1 && rapidOverflowCount>1 && maxBufLen<sizeMax) {
					maxBufLen=(maxBufLen*130)/100;
				}

				p=22222;

				int sdelta=0;
				// An oversized packet keeps its last maxBufLen bytes. For example, with lenin 2500
				// and a cap of 2000, sdelta is 500 and bytes 500..2499 are stored.
				if (lenin>maxBufLen && processedOnce) {
					p=3333;
					session.log(5,"EVENT,("+tag+")"+" aec buffer too big play packet received "+Session.intStr(playbackLen)+" "+Session.intStr(lenin)+" "+Session.intStr(maxBufLen));
					sdelta=lenin-maxBufLen;
					lenin=maxBufLen;
					session.aecIssues++;
				}

				if (firstStoreLog) {
					firstStoreLog=false;
					if (session.logLevel>=5) {
						session.log(5,"EVENT,aec SoreReceivedAudio call with "+Session.intStr(lenin)+". playback buffer length is "+Session.intStr(playbackLen));
					}
				}

				// packet size to keep when the playback buffer is cut
				int buffc=lastStoreLen;
				// The previous packet length is used unless it is below 160 or above 1920.
				if (buffc<160) {
					buffc=lenin;
				} else if (buffc>1920) {
					buffc=lenin;
				}

				// Reduces the kept size to one basic packet for the rate. At 8000 Hz, 960 becomes
				// 480 and 640 becomes 320; at 16000 Hz, 960 becomes 320. The result is then
				// clamped to 80..1920.
				if (sampleRate>7000 && sampleRate<9000 && buffc>=480  && buffc%480==0) {
					buffc=480;
				} else if (sampleRate>7000 && sampleRate<9000 && buffc>=320  && buffc%320==0) {
					buffc=320;
				} else if (sampleRate>7000 && sampleRate<9000 && buffc>=160  && buffc%160==0) {
					buffc=160;
				} else if(sampleRate>15000 && sampleRate<17000 && buffc>=640 && buffc%640==0) {
					buffc=640;
				} else if(sampleRate>15000 && sampleRate<17000 && buffc>=640 && buffc%320==0) {
					buffc=320;
				} else if(sampleRate>31000 && sampleRate<33000 && buffc>=1280 && buffc%1280==0) {
					buffc=1280;
				} else if(sampleRate>33000 && sampleRate<70000 && buffc>=1920 && buffc%1920==0) {
					buffc=1920;
				}
				if (buffc<80) {
					buffc=80;
				} else if (buffc>1920) {
					buffc=1920;
				}

				p=5;
				synchronized(playbackBuf) {
					// destroy may have run while this call waited for the lock.
					if (!initialized) {
						return;
					}

					p=6;

					// Normal path: packets below the cap, and every packet before the first
					// processed frame.
					if ((lenin<maxBufLen && lenin<=sizeMax) || !processedOnce) {
						if (playbackLen+lenin<maxBufLen && playbackLen+lenin<sizeMax) {
							// A low fill with no overflow in the last 3 s resets the trend.
							if (playbackLen<=buffc && (lastOverflowTime==0 || Session.now()-lastOverflowTime>3000)) {
								p=16;
								bufferTrend=0;
							} else if (playbackLen+lenin>=maxBufLen/2) {
								p=17;
								if (bufferTrend<400){
									bufferTrend++;
								}
								if (bufferTrend>300
										&& Session.now()-lastUnderrunTime>7000
										&& (lastShrinkTime==0 || Session.now()-lastShrinkTime>4000)
										&& (partystate.lastBufferReset==0 || Session.now()-partystate.lastBufferReset>4000)
										&& (partystate.lastDelayChange==0 || Session.now()-partystate.lastDelayChange>4000)
										){
									p=18;
									if (session.logLevel>4 && processedOnce && !session.aecDisabled) {
										session.log(5,"EVENT,aec buffer shrink "+Session.intStr(playbackLen)+" "+Session.intStr(lenin)+" "+Session.intStr(buffc)+" "+Session.intStr(maxBufLen)+" "+Session.intStr(processCallCount));
									}
									System.arraycopy(playbackBuf,playbackLen-buffc,playbackBuf,0,buffc); // keep only the newest packet
									playbackLen=buffc;
									lastShrinkTime=Session.now();
									bufferTrend=bufferTrend/2;
								}
							}
						} else {
							p=8;
							// Counts overflows that come within 500 ms of an underrun, up to 3;
							// any other overflow resets the count while it is below 3.
							if (rapidOverflowCount<3) {
								if (lastUnderrunTime!=0
										&& Session.now()-lastUnderrunTime<=500) {
									rapidOverflowCount++;
								} else {
									rapidOverflowCount=0;
								}
							}
							// A persistently high trend keeps only the newest packet when packet
							// sizes are steady and under half the cap, and otherwise clears the
							// queue.
							if(bufferTrend>200
									&& Session.now()-lastUnderrunTime>5000
									&& (partystate.lastBufferReset==0 || Session.now()-partystate.lastBufferReset>4000)
									&& (partystate.lastDelayChange==0 || Session.now()-partystate.lastDelayChange>4000)
									){
								p=9;
								if((lastStoreLen<maxBufLen/2
										&& lastStoreLen==lenin)) {
									p=10;
									if (session.logLevel>4 && processedOnce && !session.aecDisabled) {
										session.log(5,"EVENT,aec buffer overflow on avg high (keep only last) "+Session.intStr(playbackLen)+" "+Session.intStr(lenin)+" "+Session.intStr(buffc)+" "+Session.intStr(maxBufLen)+" "+Session.intStr(processCallCount));
									}
									System.arraycopy(playbackBuf,playbackLen-buffc,playbackBuf,0,buffc); // keep only the newest packet
									playbackLen=buffc;
									lastOverflowTime=Session.now();
								} else {
									p=11;
									if (session.logLevel>4 && processedOnce && !session.aecDisabled) {
										session.log(5,"WARNING,aec buffer overflow on avg high (del all) "+Session.intStr(playbackLen)+" "+Session.intStr(lenin)+" "+Session.intStr(buffc)+" "+Session.intStr(maxBufLen)+" "+Session.intStr(processCallCount)+" "+Session.intStr(lastStoreLen));
									}
									playbackLen=0;
									lastOverflowTime=Session.now();
									if (processedOnce) {
										session.aecIssues++;
									}
								}
							} else {
								// Drops the oldest keepbuf bytes. For example, with 1800 queued,
								// buffc 320 and lenin 480, keepbuf becomes 480 and 1320 bytes
								// remain.
								if (playbackLen>=buffc ) {
									int keepbuf=buffc;

									if(keepbuf<lenin
											&& lenin<1920
											&& playbackLen>=lenin) {
										keepbuf=lenin;
									}
									p=12;
									if (session.logLevel>4 && processedOnce && !session.aecDisabled) {
										session.log(5,"EVENT,aec buffer overflow. dropp last. "+Session.intStr(playbackLen)+" "+Session.intStr(lenin)+" "+Session.intStr(keepbuf)+" "+Session.intStr(buffc)+" "+Session.intStr(maxBufLen)+" "+Session.intStr(processCallCount));
									}
									System.arraycopy(playbackBuf,keepbuf,playbackBuf,0,playbackLen-keepbuf);
									playbackLen=playbackLen-keepbuf;
									lastOverflowTime=Session.now();
								} else if (lastStoreLen<maxBufLen/2
										&& lastStoreLen==lenin
										) {
									p=13;
									if (session.logLevel>4  && processedOnce && !session.aecDisabled) {
										session.log(5,"EVENT,aec buffer overflow (keep last 2) "+Session.intStr(playbackLen)+" "+Session.intStr(lenin)+" "+Session.intStr(buffc)+" "+Session.intStr(maxBufLen)+" "+Session.intStr(processCallCount));
									}
									System.arraycopy(playbackBuf,playbackLen-lastStoreLen,playbackBuf,0,lastStoreLen);
									playbackLen=lastStoreLen;
									lastOverflowTime=Session.now();
								} else {
									p=14;
									if (session.logLevel>4 && processedOnce && !session.aecDisabled) {
										session.log(5,"WARNING,aec buffer overflow (del all 2) "+Session.intStr(playbackLen)+" "+Session.intStr(lenin)+" "+Session.intStr(buffc)+" "+Session.intStr(maxBufLen)+" "+Session.intStr(processCallCount));
									}
									playbackLen=0;
									lastOverflowTime=Session.now();
									if (processedOnce) {
										session.aecIssues++;
									}
								}
							}

							// Adds 50 to the trend while it is below 500.
							if(bufferTrend<500){
								bufferTrend+=50;
							}

							p=15;
						}
					} else {
						p=7;
						session.log(5,"WARNING,aec buffer big play packet received "+Session.intStr(playbackLen)+" "+Session.intStr(lenin)+" "+Session.intStr(maxBufLen));
						playbackLen=0;
					}
					p=19;
					// Final guard: if the packet still does not fit, the queue is cleared so the
					// copy stays within the cap and sizeMax.
					if (playbackLen+lenin>maxBufLen
							|| playbackLen+lenin>=sizeMax
							) {
						p=7;
						session.log(5,"EVENT,aec buffer overflow c "+Session.intStr(playbackLen)+" "+Session.intStr(lenin)+" "+Session.intStr(maxBufLen));
						playbackLen=0;
					}
					System.arraycopy(buffin,sdelta,playbackBuf,playbackLen,lenin);
					playbackLen+=lenin;
					lastStoreLen=lenin;
					p=21;
				}
				logStoreTime();
				return;
			}
			return;
		} catch (Throwable e1) {
			if (session.logLevel>4) {
				session.logError(3,"aec StoreReceivedAudio ("+Session.intStr(p)+")",e1);
			}
			return;
		}
	}

	// processes the recorded buffer in place; returns the number of bytes to use (0 on detected silence)
	public int processRecordedLocal(byte[] buffin,int lenin){
		// Echo path: queue the frame, wait for bufferFactor frames, cancel the oldest against the
		// oldest playback bytes, and return its length. Other path: send the frame to the engine
		// for denoise and silence only. Returns 0 while filling or on silence, the engine's length
		// on success, and lenin with buffin unchanged on failure or pass-through. Any exception
		// disables AEC for the session.
		int p=0;
		try {
			if (!initialized) {
				if (session.logLevel>4) {
					session.log(5,"WARNING,aec not initialised on ProcessRecordedLocal "+Session.intStr(lenin));
				}
				if (!talkState) {
					talkState=true;
				}
				return(lenin);
			} else {
				p=1;
				// A pause applies here for pauseMode 0 or 1; storeReceivedAudio honours it only
				// for pauseMode 1.
				if (session.aecPauseUntil!=0 && session.aecPauseUntil>Session.now() && session.pauseMode<=1) {
					if (!talkState) {
						talkState=true;
					}
					if (session.logLevel>=9) {
						session.log(9,"EVENT,aec ret a");
					}
					return(lenin);
				}

				processStart=Session.now();

				if (session.aecIssues<0) {
					session.aecIssues=0;
				}

				// Frames outside 80..3840 bytes pass through unchanged.
				if (buffin==null
						|| lenin<MIN_PACKET
						|| lenin>3840
						) {
					if (session.logLevel>4) {
						if (buffin==null) {
							session.log(5,"WARNING,aec wrong buffer on ProcessRecordedLocal "+Session.intStr(lenin));
						} else {
							if (lenin<MIN_PACKET) {
								session.log(5,"WARNING,aec wrong length on ProcessRecordedLocal "+Session.intStr(lenin));
							} else {
								session.log(5,"EVENT,aec wrong length on ProcessRecordedLocal "+Session.intStr(lenin)+" (maybe because recent prebuffering)");
							}
						}
					}
					if (processedOnce) {
						session.aecIssues++;
					}
					if (!talkState) {
						talkState=true;
					}
					return(lenin);
				}
				processedOnce=true;

				p=2;
				processCallCount++;

				// Cancels echo only when playback is queued for this frame or has been heard in
				// the last 1000 ms; otherwise the denoise-only branch runs.
				if (echoLevel>=1 && (playbackLen>=lenin
						|| (session.lastPlaybackTime!=0 && Session.now()-session.lastPlaybackTime<=1000)
						)) {
					if (firstProcessLog) {
						firstProcessLog=false;
						if (session.logLevel>5) {
							session.log(5,"EVENT,aec ProcessRecordedLocal call with "+Session.intStr(lenin));
						}
					}

					p=4;
					// Discards the whole recorded queue when it would overflow or already holds
					// more than bufferFactor+1 frames. For example, with a factor of 3 and
					// 320-byte frames, more than 1280 queued bytes trigger it.
					if (lenin+recFill>recBufLimit || recFill>(bufferFactor+1)*lenin) {
						if (session.logLevel>4) {
							session.log(5,"WARNING,("+tag+") "+" aec buffer rec overflow "+Session.intStr(lenin)+" "+Session.intStr(recFill)+" "+Session.intStr(recBufLimit)+" "+Session.intStr(bufferFactor));
						}
						session.aecIssues++;
						recFill=0;
					}

					p=5;
					System.arraycopy(buffin,0,recBuf,recFill,lenin);
					recFill=recFill+lenin;

					p=6;
					// With a factor of 3 and 320-byte frames, the first two calls return 0 and the
					// third processes the oldest frame, so output lags input by two frames.
					if (recFill<bufferFactor*lenin) { // wait until enough recorded frames are buffered
						if (session.logLevel>4) {
							recUnderflows++;
							if (recUnderflows==bufferFactor*2) {
								session.log(5,"WARNING,("+tag+")"+" not aec buffer rec underflow");
								session.aecIssues++;
							}
						}
						if (session.logLevel>=9) {
							session.log(9,"EVENT,aec ret e");
						}
						logProcessTime();
						return(0);
					}

					// This value means no engine call happened (playback underrun); such results
					// are not counted as issues below.
					int workReturn=-84;
					p=7;
					synchronized(playbackBuf) {
						p=8;
						if (!initialized) {
							if (session.logLevel>=9) {
								session.log(9,"EVENT,aec ret f");
							}
							logProcessTime();
							return(lenin);
						}

						// Too little playback: no processing, the oldest recorded frame is still
						// dequeued below, and buffin is returned unchanged.
						if (playbackLen<lenin) {
							p=9;
							underrunCount++;
							// Only underruns while playback is active (within 350 ms) after the
							// first shrink count as issues; warnings are limited to one every 2 s.
							if (!firstShrinkPending
									&& session.lastPlaybackTime!=0 && Session.now()-session.lastPlaybackTime<350
									) {
								if ((lastNotEnoughTime==0 || Session.now()-lastNotEnoughTime>7000)) {
									underrunCount=1;
								}
								session.aecIssues++;
								if (lastNotEnoughTime==0 || Session.now()-lastNotEnoughTime>2000) { // log at most every 2 sec
									lastNotEnoughTime=Session.now();
									if (session.logLevel>4) {
										if (underrunCount>1) {
											session.log(5,"WARNING,not enough aec buffer "+Session.intStr(playbackLen)+" "+Session.intStr(lenin)+" "+Session.intStr(noBufferCount));
										} else {
											session.log(5,"EVENT,not enough aec buffer "+Session.intStr(playbackLen)+" "+Session.intStr(lenin)+" "+Session.intStr(noBufferCount));
										}
									}
								}
							}
							if (!firstShrinkPending) {
								p=10;
								if (bufferTrend>-500) {
									bufferTrend=-100;
								}
								lastUnderrunTime=Session.now();
								// Counts one episode per run of underruns while playback is recent
								// (within 400 ms); the next frame with enough playback re-arms
								// counting.
								if (underrunArmed && session.lastPlaybackTime!=0 && Session.now()-session.lastPlaybackTime<400) {
									noBufferCount++;
									underrunArmed=false;
								}
								stableCount=0;
								// After more than 14 episodes the cap grows by half once, for
								// example from 2000 to 3000. storeReceivedAudio recomputes it on
								// its next call and doubles its base cap instead.
								if (noBufferCount>14 && !maxBufRaised
										&& maxBufLen<sizeMax
										&& session.lastPlaybackTime!=0 && Session.now()-session.lastPlaybackTime<300) {
									p=11;
									maxBufRaised=true;
									maxBufLen=maxBufLen+maxBufLen/2;
									if (session.logLevel>4) {
										session.log(5,"EVENT,(warn) aec maxbufflen was increased to "+Session.intStr(maxBufLen));
									}
								}
							}
						} else {
							underrunCount=0;
							if (lastNotEnoughTime!=0 && session.logLevel>=5) {
								session.log(5,"EVENT, aec processing restart after "+Session.longStr(Session.now()-lastNotEnoughTime)+" msec");
								lastNotEnoughTime=0;
							}
							p=12;
							underrunArmed=true;
							// On the first frame with enough playback, the queue keeps only the
							// newest two frames when it holds more. For example, with 320-byte
							// frames and 1500 bytes queued, 640 are kept.
							if (firstShrinkPending
									&& playbackLen>lenin*2
									&& lenin>70
									&& lenin<1290
									) {
								p=13;
								firstShrinkPending=false;
								if (session.logLevel>=5) {
									session.log(5,"EVENT,aec buffer first shrink at first rec to "+Session.intStr(playbackLen));
								}
								System.arraycopy(playbackBuf,playbackLen-lenin*2,playbackBuf,0,lenin*2); // keep the newest two frames
								playbackLen=lenin*2;
								lastOverflowTime=Session.now();
								session.aecIssues++;
							}
							p=14;
							stableCount++;
							if (stableCount>450) {
								noBufferCount=0;
							}
							if (session.logLevel>4 && (Session.now()-lastLogTime>3000 || lastLogTime==0)) {
								lastLogTime=Session.now();
								session.log(5,"EVENT, aec processing recordings for "+Session.intStr(lenin)+" bytes. playback buffer length is "+Session.intStr(playbackLen));
							}

							p=15;
							if (workLen<lenin) {
								workIn=null;
								workOut=null;

								workIn=new byte[lenin+32];
								workOut=new byte[lenin+32];

								workLen=lenin;
							}
							// Pairs the oldest queued recorded frame with the oldest lenin
							// playback bytes.
							System.arraycopy(recBuf,0,workIn,0,lenin);
							System.arraycopy(playbackBuf,0,workOut,0,lenin);

							p=153;
							if (lenin>=3841
									|| !initialized
									) {
								session.log(5,"WARNING,AEC length b "+Session.intStr(lenin));
								logProcessTime();
								return(lenin);
							}
							if (mediaench!=null) {
								workReturn=mediaench.process(instanceId,workIn,lenin,workOut,lenin);
							} else if (javaFallback) {
								workReturn=processInPlaceLen(workIn,lenin,workOut);
							} else {
								workReturn=MizuSpeexProcess(instanceId,workIn,lenin,workOut,lenin);
							}

							p=16;
							// Negative results or results above four times lenin are failures, and
							// positive out-of-range values become -5. With silence suppression on,
							// a negative result is logged as an event rather than a warning.
							if (workReturn<0 || workReturn>lenin*4) {
								if (silenceHold>0 && workReturn<0) {
									if (session.logLevel>5) {
										session.log(6,"EVENT, aec ret b "+Session.intStr(workReturn)+" for "+Session.intStr(lenin));
									}
								} else if (session.logLevel>5) {
									session.log(6,"WARNING, aec ret b "+Session.intStr(workReturn)+" for "+Session.intStr(lenin));
								}
								if (workReturn>0) {
									workReturn=-5;
								}
							}

							// Consumes the playback bytes just used, whatever the result.
							if (playbackLen-lenin>0) {
								p=17;
								System.arraycopy(playbackBuf,lenin,playbackBuf,0,playbackLen-lenin);
								playbackLen=playbackLen-lenin;
							} else {
								p=18;
								playbackLen=0;
							}
						}
					}

					p=19;
					// Only a positive result is copied back; recorded audio is dequeued below
					// either way.
					if (recFill>=workReturn && workReturn>0) {
						p=20;
						System.arraycopy(workIn,0,buffin,0,workReturn);
					}
					p=21;
					if (recFill-lenin>0) {
						p=21;
						System.arraycopy(recBuf,lenin,recBuf,0,recFill-lenin);
						recFill=recFill-lenin;
					} else {
						recFill=0;
					}

					p=22;
					// A zero result with suppression on means silence: the method returns 0 and
					// logs each change between talk and silence once.
					if (silenceHold>0) {
						if (workReturn==0) {
							if (talkState) {
								session.log(5,"EVENT,AEC silence supression detect Silence");
								talkState=false;
							}
							if (session.logLevel>=9) {
								session.log(9,"EVENT,aec ret g");
							}
							logProcessTime();
							return(0);
						}
						if (workReturn>0 && !talkState) {
							session.log(5,"EVENT,AEC silence supression detect Talk");
							talkState=true;
						}
					}

					if (workReturn>0) {
						if (endpoint!=null && endpoint.aecStatus<2) {
							endpoint.aecStatus=2;
						}
						logProcessTime();
						return(workReturn);
					}

					// Failures other than an underrun count as issues when suppression is off.
					if (workReturn<=0 && silenceHold<=0) {
						if (workReturn!=-84 && (session.logLevel>5 || (session.logLevel>=5 && session.aecIssues<4))) {
							session.log(5,"WARNING,AEC ret c "+Session.intStr(workReturn)+" for "+Session.intStr(lenin));
						}
						if (workReturn!=-84) {
							session.aecIssues++;
						}
					}

					if (session.logLevel>=9) {
						session.log(9,"EVENT,aec ret i");
					}
					logProcessTime();
					return(lenin);
				} else {
					p=3;
					if (session.logLevel>7) {
						session.log(7,"EVENT,aec ProcessRecordedLocal ret "+Session.intStr(lenin));
					}

					// Denoise-only branch: the frame goes to the engine with the small scratch
					// output and option 0, and the Java filter leaves it unchanged.
					if (workLen<lenin) {
						workIn=null;
						workOut=null;

						workIn=new byte[lenin+32];
						workOut=new byte[lenin+32];

						workLen=lenin;
					}
					System.arraycopy(buffin,0,workIn,0,lenin);

					int workReturn=-12;

					if (lenin>3840) {
						session.log(5,"WARNING,AEC length "+Session.intStr(lenin));
						return(lenin);
					}
					if (mediaench!=null) {
						workReturn=mediaench.process(instanceId,workIn,lenin,scratchOut,0);
					} else if (javaFallback) {
						workReturn=lenin;
					} else {
						workReturn=MizuSpeexProcess(instanceId,workIn,lenin,scratchOut,0);
					}

					// Same silence handling as the echo path.
					if (workReturn==0
							&& silenceHold>0
							) {
						if (talkState) {
							session.log(5,"EVENT,AEC silence supression detect Silence");
							talkState=false;
						}
						if (session.logLevel>=9) {
							session.log(9,"EVENT,aec ret b");
						}
						logProcessTime();
						return(0);
					}
					if (workReturn>0 && silenceHold>0 && !talkState) {
						session.log(5,"EVENT,AEC silence supression detect Talk");
						talkState=true;
					}

					if (workReturn<=0
							&& silenceHold<=0
							) {
						session.aecIssues++;
						if (session.logLevel>5 || (session.logLevel>=5 && session.aecIssues<5)) {
							session.log(5,"WARNING,AEC ret a "+Session.intStr(workReturn)+" for "+Session.intStr(lenin));
						}
					}
					if (endpoint!=null && endpoint.aecStatus<1 && workReturn>0) {
						endpoint.aecStatus=1;
					}
					// log length differences
					if (session.logLevel>=6) {
						// Logs the first 19 length mismatches. When lengths match again after more
						// than 10, it logs once and sets the count to 10 so later matches stay
						// silent.
						if (workReturn!=lenin) {
							lengthMismatch++;
							if (lengthMismatch<20) {
								session.log(7,"EVENT,aec input was "+Session.intStr(lenin)+" output is "+Session.intStr(workReturn));
							}
						} else if (lengthMismatch>10) {
							lengthMismatch=10;
							session.log(7,"EVENT,aec input is back to normal. was "+Session.intStr(lenin)+" output is "+Session.intStr(workReturn));
						}
					}

					// Accepts a positive length below four times lenin, or any positive length up
					// to 1280.
					if (workReturn>0
							&& (workReturn<lenin*4 || workReturn<=1280)
							) {
						System.arraycopy(workIn,0,buffin,0,workReturn);
						logProcessTime();
						return(workReturn);
					}

					if (session.logLevel>=9) {
						session.log(9,"EVENT,aec ret d");
					}
					logProcessTime();
					return(lenin);
				}
			}
		} catch (Throwable e1) {
			// Any exception turns AEC off for the session and passes the frame through.
			session.aecDisabled=true;
			if (session.logLevel>4) {
				session.logError(3,"aec ProcessRecordedLocal ("+Session.intStr(p)+")",e1);
			}
			if (!talkState) {
				talkState=true;
			}
			return(lenin);
		}
	}

	/**
	 * Measures only when logLevel is at least 5, warns above 400 ms, and adds the time to the
	 * totals that destroy averages.
	 */
	void logStoreTime() {
		if (session.logLevel>=5) {
			storeElapsed=Session.now()-storeStart;
			if (storeElapsed>400) {
				session.log(3,"WARNING, aec SoreReceivedAudio took "+Session.longStr(storeElapsed)+" msec");
			}
			storeCount++;
			storeTotal+=storeElapsed;
		}
	}

	/**
	 * Same timing as logStoreTime for processRecordedLocal.
	 */
	void logProcessTime() {
		if (session.logLevel>=5) {
			processElapsed=Session.now()-processStart;
			if (processElapsed>400) {
				session.log(3,"WARNING, aec ProcessRecordedLocal took "+Session.longStr(processElapsed)+" msec");
			}
			processCount++;
			processTotal+=processElapsed;
		}
	}

	/**
	 * Returns talkState, which is true while talk is assumed and false after silence was reported.
	 */
	boolean isSuppressingSilence() {
		return(talkState);
	}

	/**
	 * Registers the thread, sets session.aecInitStart if it is 0, and initialises under
	 * session.aecLock so instances start one at a time. It then records its settings in
	 * session.aecInfo (a "play" instance only when aecInfo is empty) and either destroys at once
	 * for autoTerminate or reports ready and sleeps until finished. destroy runs on exit in every
	 * case; a second call returns 1.
	 */
	@Override
	public void run() {
		try {
			int p=0;
			try {
				session.registerThread("aec");
				session.threadStarted("aec1");
				if (session.logLevel>=5) {
					session.log(5, "EVENT,aec thread started "+tag);
				}

				if(session.aecInitStart==0){
					session.aecInitStart=Session.now();
				}

				synchronized(session.aecLock) {
					initEngine();
				}

				// Resets the start time unless it is 0 or 1.
				if (session.aecInitStart!=0 && session.aecInitStart!=1) {
					session.aecInitStart=0;
				}

				if (session.aecInfo.length()<1 || !tag.equals("play")) {
					session.aecInfo=tag+" aec"+": "+Session.intStr(echoLevel)+", denoise: "+Session.intStr(denoiseLevel)+", agc: "+Session.intStr(agcLevel)+", silencesupress: "+Session.intStr(silenceLevel);
				}
				if (session.logLevel>=5) {
					session.log(5, "EVENT,aec thread initialised "+session.aecInfo);
				}
				p=1;
				if (autoTerminate) {
					if (session.logLevel>=5) {
						session.log(5, "EVENT,aec thread autoterminated "+tag);
					}
					destroy();
					finished=true;
				} else {
					session.threadReady("aec2");
				}

				while (!finished) {
					sleep(500);
				}
			} catch (Throwable e5) {
				// Only errors before init finished (p still 0) are logged; an interrupt during the
				// sleep loop just leads to destroy.
				if (p==0 && session!=null) {
					session.logError(3,"aec.run",e5);
				}
			}
			try {
				if (session.logLevel>=5) {
					session.log(5, "EVENT,aec thread terminated");
				}
				destroy();
				finished=true;
			} catch (Throwable e4) {}
		} catch (Throwable e3) {
			Session.logFatal("FATALCATCH: j6g5yft34rc");
		}
	}

}
