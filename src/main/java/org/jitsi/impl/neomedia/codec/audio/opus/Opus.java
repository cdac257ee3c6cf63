/*
 * Wraps native Opus encoder and decoder calls in a thread that loads the native library, creates
 * one encoder or one decoder, then idles until told to stop. Init stores the session, picks
 * presets from the codec number, applies the session's overrides and starts the thread. run then
 * calls initCodec, which calls Load to find the library (system, fallback or a downloaded, cached
 * copy) and InitInner to create the native handle and apply the settings. The state field moves
 * from 1 to 2, 3 and 4 (ready) or -1, and encode and decode do nothing unless it is 4. Failed
 * encode and decode calls raise subserrors and set needreinit, which the run loop polls every 200
 * ms to re-create the codec. Destroy frees the handles and sets terminated, which ends the loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.Session;

/**
 * One instance serves one direction only: isencoder, set by Init, decides whether InitInner
 * creates an encoder or a decoder.
 */
public class Opus extends Thread
{
    /**
     * Bandwidth codes passed to encoder_set_bandwidth and matched against encoder_get_bandwidth in
     * InitInner's log line.
     */
    public static final int BANDWIDTH_NARROWBAND = 1101;
    public static final int BANDWIDTH_MEDIUMBAND = 1102;
    public static final int BANDWIDTH_WIDEBAND = 1103;
    public static final int BANDWIDTH_SUPERWIDEBAND = 1104;
    public static final int BANDWIDTH_FULLBAND = 1105;
    
    public static final int OPUS_OK = 0;
    /**
     * Bandwidth value used when forcedMode is positive or when InitInner finds no mapping for the
     * bandwidth field.
     */
    public static final int OPUS_AUTO = -1000;
    public static final int INVALID_PACKET = -4;
    /**
     * The instance encode passes this as the output limit, so the encoded array given to it should
     * hold at least 1276 bytes.
     */
    public static final int MAX_PACKET = 1276;
    
    /**
     * Nonzero only between a successful decoder_create and Destroy. Zero makes decode return 0 at
     * once.
     */
    private long decoderHandle = 0;
    /**
     * Passed to both encoder_create and decoder_create. It is never changed here, so the codec
     * runs mono unless a caller sets it before the thread starts.
     */
    public int channels = 1;
    
    private long pendingHandle;    
    private boolean useDefaults = false;
    
    private byte[] scratchBuffer = null;
    private int packetCount=0;
    
    private long encoderHandle = 0;
    private double frameDurationMs = 20;
    private int frameCount = 1;
    /**
     * Bitrate in bits per second, derived from bitrate and clamped in InitInner.
     */
    private int encoderBitrate;
    private boolean dtxEnabled;
    private boolean reinitPending;
    /**
     * Bandwidth code actually sent to the encoder after InitInner maps the bandwidth field.
     */
    private int opusBandwidth;
    
    /**
     * Session that supplies logging, overrides, cache paths and shared load state. Init must set
     * it before the thread starts, because initCodec dereferences it right away.
     */
    Session common = null;
    int complexity = 10;
    int FEC = 0;

    /**
     * Exit flag for the run loop. Destroy sets it, and autoterminate sets it too.
     */
    boolean terminated = false;
    /**
     * When true at thread start, run initialises the codec and then destroys it without entering
     * the wait loop.
     */
    public boolean autoterminate = false;
    
    /**
     * 1 constructed, 2 initialising, 3 library loaded, 4 ready, -1 failed, 5 destroyed. Only 4
     * lets encode and decode reach native code.
     */
    private int state = 0;
    public boolean isencoder = false;
    public int sampleRate = 48000;
    public int bandwidth = -1;
    /**
     * Values under 1000 are taken as kbit/s and values from 1000 up as bit/s (see InitInner).
     */
    public int bitrate = 32;
    public int DTX = 0;
    /**
     * -1 leaves the encoder's VBR setting untouched. Any value of 0 or more is passed to
     * encoder_set_vbr.
     */
    public int VBR = -1;
    public int packetloss = 0;
    
    /**
     * Set by encode and decode after repeated failures. The run loop clears it and calls
     * reinitialize.
     */
    boolean needreinit = false;
    /**
     * Counts reinitialize calls. After 10, further requests are ignored.
     */
    int reinitcount = 0;
    /**
     * Consecutive-failure counter shared by encode and decode. A success resets it to 0.
     */
    int subserrors = 0;
    
    
    public Opus()
    {
        super();
        // State 1 marks a constructed instance that has not yet run initCodec.
        state = 1;
    }
    
    
    /**
     * Native handles are long values returned by the create calls, and 0 means creation failed.
     * Setter results are ignored throughout this class.
     */
    public static native int encoder_get_size(int channels);
    public static native long encoder_create(int sampleRate, int channels);
    public static native void encoder_destroy(long encoder);
    public static native int encoder_set_bitrate(long encoder, int bitrate);
    public static native int encoder_get_bitrate(long encoder);
    public static native int encoder_set_bandwidth(long encoder, int bandwidth);
    public static native int encoder_get_bandwidth(long encoder);       
    public static native int encoder_set_vbr(long encoder, int vbr);
    public static native int encoder_get_vbr(long encoder);
    public static native int encoder_set_vbr_constraint(long encoder,int vbr_constraint);
    public static native int encoder_get_vbr_constraint(long encoder);      
    public static native int encoder_set_complexity(long encoder, int complexity);    
    public static native int encoder_set_inband_fec(long encoder, int enabled);
    public static native int encoder_set_force_channels(long encoder, int forceChannels);
    public static native int encoder_set_dtx(long encoder, int value);
    public static native int encoder_get_dtx(long encoder);
    public static native int encoder_set_packet_loss_perc(long encoder, int lossPercent);    
    public static native int encoder_set_max_bandwidth(long encoder, int bandwidth);
    
    
    /**
     * frameSize counts 16-bit samples, which is why the instance encode passes half the byte
     * length.
     */
    public static native int encode(long encoder, byte[] pcm, int offset, int frameSize, byte[] encoded, int maxEncodedBytes);        
    
    public static native int decoder_get_size(int channels);
    
    public static native long decoder_create(int sampleRate, int channels);
    
    public static native void decoder_destroy(long decoder);
    
    /**
     * The instance decode treats a positive return as a sample count and doubles it to get a byte
     * count.
     */
    public static native int decode(long decoder, byte[] buffer, int offset,
            int length, byte[] pcm, int frameSize, int decodeFec);
    
    public static native int packet_get_bandwidth(byte[] data, int length);
    
    public static native int packet_get_nb_channels(byte[] data, int length);
    
    public static native int packet_get_nb_frames(byte[] data, int offset, int length);
    
    /**
     * Used by decode to size the frame before decoding.
     */
    public static native int decoder_get_nb_samples(long decoder, byte[] data,
            int offset, int length);
    
    public static native int get_version();        
    
    
    /**
     * Loads the library and creates the codec, moving state to 4 on success or -1 on failure, and
     * returns true only at state 4. Any other outcome sets common.initFailed, so later calls in
     * instances sharing this session skip loading.
     */
    private boolean initCodec()
    {
        try {
            try {
                this.state = 2;
            
                common.log(5, "EVENT,opus thread started");
                
                // A failure recorded earlier on the session stops this attempt, leaving state at
                // 2.
                if(common.initFailed) { 
                    common.log(5, "WARNING,skip opus because init failed before");
                } else {
                    // Records when loading started, unless a stamp is already present.
                    if(common.loadStamp == 0) {
                        common.loadStamp = common.currentTime();
                    }
                    
                    // The shared lock keeps instances on the same session from loading the library
                    // and creating handles at the same time.
                    synchronized(common.loadLock) {            
                        if (Load()) { 
                            this.state = 3;
                            
                            // Set only after the library loaded, before the handle is created.
                            common.nativeMode = 2;
                            
                            if (InitInner()) {
                                this.state = 4;
                            } else {
                                this.state = -1;
                            }
                        } else {
                            this.state = -1;
                        }
                    }
                    
                    // Clears the stamp after the attempt. The value 1 is left in place.
                    if(common.loadStamp != 0 && common.loadStamp != 1) { 
                        common.loadStamp = 0; 
                    }
                }

                if (this.state != 4){
                    common.log(5,"WARNING,opus init failed");
                    common.initFailed = true;
                }   

                common.log(5,"EVENT,opus thread init finished");

                if (this.state == 4) {
                    return true;
                }
            } catch(Throwable tt) {
                common.initFailed = true;
                common.logError(3,"opus.run", tt);
            }
        } catch(Throwable tt) {
            Session.logRaw("FATALCATCH: ggcr");
        }
        return false;
    }
    
    
    
    
    /**
     * Re-runs initCodec at most 10 times per instance, e.g. the 11th request returns without doing
     * anything. A failed re-init marks the session initFailed through initCodec.
     */
    private void reinitialize()
    {
        if(++reinitcount > 10) { return; }
               
        initCodec();        
        subserrors = 0;
        needreinit = false;
    }
    
    
    
    @Override
    public void run() {
        try {
            try {
                initCodec();
                            
                try {
                    // Priority changes are best effort, and failures are ignored. The thread idles
                    // at minimum priority.
                    this.setPriority(Thread.MIN_PRIORITY);
                } catch(Throwable tt) {
                }            
               
                
                if(autoterminate) {
                    common.log(5,"EVENT,opus thread autoterminated");
                    Destroy();
                    terminated = true;                
                } 
                
                // Not entered when autoterminate already set terminated.
                while(!terminated)  {                  
                    if(needreinit) {
                        needreinit = false;                    
                        try {
                            // Re-initialisation runs at normal priority, then drops back to
                            // minimum.
                            this.setPriority(Thread.NORM_PRIORITY);
                        } catch(Throwable tt) {
                        }                    
                        reinitialize();                    
                        try {
                            this.setPriority(Thread.MIN_PRIORITY);
                        } catch(Throwable tt) {
                        }                    
                    }                
                    common.sleep(200);                
                }            
            } catch(Throwable tt) {
                common.initFailed = true;
                common.logError(3,"opus.run", tt);
            }
            
            try {
                common.log(5,"EVENT,opus thread terminated");
                // Runs even after Destroy was already called, because handles are zeroed before
                // release, so a second call frees nothing twice.
                Destroy();
            
                terminated = true;            
            } catch(Throwable tt) {
            }
        } catch(Throwable tt) {
            Session.logRaw("FATALCATCH: ggcr");
        }
    }

    /**
     * Tries, in order: load a rotated cache copy, copy the base cached file to that name and load
     * the copy, load the base cached file, then download to the base cached name and repeat the
     * copy-and-load and direct-load steps. Returns true on the first successful System.load. Any
     * exception returns false, and step records how far it got.
     */
    boolean loadLibFromWeb(String source) {
        String cachedFile;
        String cacheDir = "";
        int step = 0;
       
        try{
            common.log(5, "EVENT,opus load from web starting...");                     
            step = 1;
            String webfilename = source;
            String srcName = "";
            
            // The remote name uses fileExtension when set, but the local cached name always uses
            // the platform library extension.
            if (common.fileExtension.length() > 0) {
                srcName = source + "." + common.fileExtension;    
            }
            else {
                srcName = source + "." + common.getLibExtension();
            }
            cachedFile = source + "." + common.getLibExtension();

            cacheDir = common.cacheDir;
            // Falls back to the user directory when no cache directory is set, then makes sure the
            // path ends with the separator.
            if(cacheDir.length() < 1) {
                cacheDir = common.userDir;
            }
            if(cacheDir.length() > 0) {
                if(cacheDir.charAt(cacheDir.length() - 1) != common.fileSeparator.charAt(0)) {
                    cacheDir += common.fileSeparator;
                }
            }

            // Rotates the shared index through 1 to 8, so successive loads in one process use
            // different copy names. For example, index 8 wraps to 1, and source "opx64" with index
            // 3 becomes "opx64" plus the formatted 3 plus the extension.
            common.cacheIndex++;
            if(common.cacheIndex > 8) {
                common.cacheIndex = 1;
            }
            
            
            String webuniquecachefilename = webfilename + common.formatInt(common.cacheIndex) + "."+common.getLibExtension();
            common.log(5, "EVENT,opus load from web checking file cache1 " + cacheDir + webuniquecachefilename);
            
            // Both checks must pass: isFileUsable with 50000, then isCorrupt false. Otherwise it
            // falls through to the next tier.
            if(common.isFileUsable(cacheDir + webuniquecachefilename, 50000))
            if(common.isCorrupt(cacheDir + webuniquecachefilename) == false) {               
                try {
                    common.log(5, "EVENT,opus load from web load from file cache1 " + cacheDir + webuniquecachefilename);
                    System.load(cacheDir + webuniquecachefilename);
                    common.log(5, "EVENT,opus loaded1 from " + cacheDir + webuniquecachefilename);
                    return true;
                } catch (Throwable tt) {
                    common.logWarning(3, "opusloadlib0 from " + cacheDir + webuniquecachefilename, tt);
                }
            }

            common.log(5, "EVENT,opus load from web checking file cache2 " + cacheDir + cachedFile);
            
            if(common.isFileUsable(cacheDir + cachedFile, 50000))            
            if(common.isCorrupt(cacheDir + cachedFile) == false) {                    
                
                common.log(5, "EVENT,opus load from web copy file cache2 " + cacheDir + cachedFile);
                // If the copy or its load fails, the base cached file is loaded directly below.
                if(common.copyFile(cacheDir + cachedFile, cacheDir + webuniquecachefilename)) {
                    try  {
                        common.log(5, "EVENT,opus load from web load file cache2 "+cacheDir+cachedFile );
                        System.load(cacheDir + webuniquecachefilename);
                        common.log(5, "EVENT,opus loaded2 from " + cacheDir+webuniquecachefilename);
                        return true;
                    } catch (Throwable tt1) {
                        common.logWarning(3, "loadlib1 from " + cacheDir + webuniquecachefilename, tt1);
                    }
                }
                
                try  {
                    common.log(5,"EVENT,opus load from web load file cache3 "+cacheDir+cachedFile);
                    System.load(cacheDir+cachedFile);
                    common.log(5,"EVENT,opus loaded3 from "+cacheDir+cachedFile);
                    return true;
                } catch(Throwable tt2) {
                    common.logWarning(3,"loadlib2 from "+cacheDir+cachedFile, tt2);
                }
            }   
                        
            step = 2;
            
            common.log(5,"EVENT,opus load from web 3");
            
            step = 510;
            // An empty mirror host, or one starting with "file", is replaced by the install
            // directory with "/".
            String baseUrl = common.getMirrorHost();
            common.log(5,"EVENT,opus load from web4  "+baseUrl);
            if(baseUrl.length() < 1 || baseUrl.indexOf("file") == 0) { baseUrl = common.installDir + "/"; }              
            if(baseUrl.length() > 0) {
                // Adds a trailing separator. A backslash is used only when there is no '/' and a
                // '\' appears after the first character, e.g. "C:\libs" becomes "C:\libs\".
                // Otherwise '/' is used.
                if(baseUrl.charAt(baseUrl.length() - 1) != '/') {
                    if(baseUrl.indexOf("/") < 0 && baseUrl.indexOf("\\") > 0) {
                        baseUrl = baseUrl + "\\";
                    } else {
                        baseUrl = baseUrl + "/";
                    }
                }
            }
            
            String url3 = baseUrl + srcName;                                                             

            step = 511;
            URL furl = common.toUrl(url3);              
            URLConnection connection = common.openLibraryDownload(furl);
            step = 512;
            // Connect waits up to 6 s and reads up to 14 s, so a slow mirror fails rather than
            // blocking the thread for long.
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(14000);
                    
            step = 513;
            common.log(5,"EVENT,opus load from web5");
            InputStream in = null;
            // A failure is logged and turned into null, so the retry below gets its chance.
            try {
                step = 514;  
                in = connection.getInputStream();
            } catch (Throwable err) {
                common.logWarning(3,"loadlib from " + url3, err);
                in = null;
            }
         
            step = 515;
            // retry from the install location unless the first url was the default download host
            if(in == null) {
                if(url3.indexOf("codec-mirror.example") < 1) {
                    common.log(5,"EVENT,opus load from web6");
                    step = 516;
                    in = null;
                    furl = null;
                    connection = null;
                    // The retry builds the URL from the install directory with "/". If this fails
                    // it throws, and the outer catch returns false.
                    baseUrl = common.installDir;
                    url3 = baseUrl + "/" + srcName;
                    furl = common.toUrl(url3);              
                    step = 517;
                    connection = common.openLibraryDownload(furl);
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(14000);            
                    step = 518;
                    in = connection.getInputStream();                                
                }
            }
            
            step = 519;
            if(in == null) {
                common.log(3,"WARNING,opus cannot download " + url3);
                return false;
            }
            
            common.log(5,"EVENT,opus download from " + url3);
            
            step = 520;
            DataInputStream dis = new DataInputStream(new BufferedInputStream(in));
            
            common.log(5,"EVENT,opus load from web6");
            step = 3;
            File ofile = new File(cacheDir + cachedFile);               
            step = 4;
            // Both streams are closed on every path. On any error the partial file is deleted and
            // the exception goes to the outer catch.
            try (dis; OutputStream outs = new FileOutputStream(ofile)) {
                step = 5;
                byte[] buf = new byte[1024];
                int len = 0;
                // Stops at end of stream (-1) and also on a zero-length read.
                while ((len = dis.read(buf)) > 0) {
                    outs.write(buf, 0, len);
                }
            } catch (Throwable tt) {
                ofile.delete();
                throw tt;
            }

            
            step = 7;
            common.log(5,"EVENT,opus load from web7 from " + cacheDir+cachedFile + " to " + cacheDir+webuniquecachefilename);                
            // Same copy-then-load order as the cached tier, falling back to loading the downloaded
            // file directly.
            if (common.copyFile(cacheDir+cachedFile,cacheDir+webuniquecachefilename)){
                try  {
                    common.log(5,"EVENT,opus load from web8");                        
                    System.load(cacheDir+webuniquecachefilename);
                    common.log(5,"EVENT,opus loaded5 from "+cacheDir+webuniquecachefilename);
                    return true;
                } catch(Throwable tt1) {
                    common.logWarning(3,"loadlib5 from "+cacheDir+webuniquecachefilename,tt1);                        
                }
            }    
                
            try  {
                common.log(5,"EVENT,opus load from web9");
                System.load(cacheDir+cachedFile);
                common.log(5,"EVENT,opus loaded6 from "+cacheDir+cachedFile);
                return true;
            } catch(Throwable tt2) {
                common.logWarning(3,"opusloadlib6 from " + cacheDir + cachedFile, tt2);                                        
            }                

            common.log(5,"EVENT,opus load from web ready");
            step = 77;            
            return false;            
        } catch (Throwable tt) {
            if(common.logLevel > 3) {
                common.logWarning(3,"loadlib from " + cacheDir + " ("+common.formatInt(step)+")", tt);
            }
            return false;
        }
    }
    
    /**
     * Builds the library name and tries the sources in an order that depends on session flags.
     * Returns false on failure, on initFailed, or when loading took over 10 s.
     */
    boolean Load()
    {
        int step = 0;
        
        try {
            common.log(5,"EVENT,opus instance initx");
            
            step = 1;
            if(common.initFailed) return false;

            String libName = "op";            
            
            if(common.debugEnabled) {
                if(common.isMacOs()) {
                   common.log(5,"EVENT,ismac: yes");
                } else {
                   common.log(5,"EVENT,ismac: no");
                }
                if(common.use32BitLib) {
                   common.log(5,"EVENT,use32bitjnlib: yes");
                } else {
                   common.log(5,"EVENT,use32bitjnlib: no");
                }                
            }
            
            // choose between the x64 and x32 library builds
            if (common.is64BitJvm() && (!common.isMacOs() || !common.use32BitLib) ) {
                // Reached for a 64-bit JVM unless on macOS with use32BitLib set. For example, a
                // 64-bit JVM on macOS with that flag gives "opx32".
                libName = libName + "x64";
            } else {
                libName = libName + "x32";
            }
            
            step = 2;
            long t1 = common.currentTime();
            
            // With web loading enabled the order is web, system, fallback, and the empty branches
            // mean that source succeeded.
            if(common.isWebLoadEnabled(common.opusSource)) {
                common.log(5,"EVENT,opus load from web "+ common.opusSource);
                if(loadLibFromWeb(libName) ) {
                } else if(common.loadSystemLibrary(libName) ) {                    
                } else if(common.loadFallbackLibrary(libName) ) {                    
                } else {
                    common.log(5,"EVENT,opus  load from web failed");                    
                    return false;
                }                
            } else {
                common.log(5,"EVENT,opus load from system "+ libName);
                if(!common.loadSystemLibrary(libName)) {
                    // When system loading fails, a preferred or forced web load tries fallback,
                    // then web, then fallback again. Otherwise it tries web, then fallback.
                    if(common.preferWebLoad || common.webLoadForced) {
                        if(!common.loadFallbackLibrary(libName)) {
                            if(!loadLibFromWeb(libName) && !common.loadFallbackLibrary(libName)) {
                                common.log(5,"EVENT,opus load from system failed");
                                return false;
                            }
                        }
                    } else {
                        if(!loadLibFromWeb(libName) && !common.loadFallbackLibrary(libName)) {
                            common.log(5,"EVENT,opus load from system failed");
                            return false;
                        }
                    }
                }                
            }
            
            // A load that took over 10 s counts as failure even though the library is loaded, so
            // initCodec ends at -1 and marks initFailed.
            if((common.currentTime() - t1) > 10000) {
                step = 3456;
                common.log(5,"WARNING,opus download took too much time to complete "+Session.formatDuration(common.currentTime() - t1));
                return false;
            }
            step = 3;
            
            common.log(5,"EVENT,opus load ready");                        
            
            return true;
        } catch(Throwable tt) {
            if(common.logLevel > 3) {
                common.logError(3,"opus Load "+common.formatInt(step),tt);
            }
            return false;
        }
    }
     
    /**
     * Configures and starts the thread. It must be called once per instance: a second start
     * throws, which the catch turns into initFailed on the session.
     */
    public void Init(Session common, boolean isEncoder, int codec) {
        try {
            this.common = common;
            this.isencoder = isEncoder;

            if(isencoder) {
                common.log(5,"EVENT,opus encoder preinit " + common.formatInt(codec));
            } else {
                common.log(5,"EVENT,opus decorder preinit " + common.formatInt(codec));                
            }
            
            
            // Presets per codec number. Any number not listed gets the 16 kHz wideband preset.
            switch(codec) {
                case -109:
                    sampleRate = 8000; //8khz
                    complexity = 6;
                    FEC = 0;
                    bitrate = 10;
                    bandwidth = BANDWIDTH_NARROWBAND;
                    break;
                case -1013:
                    sampleRate = 48000;
                    complexity = 10;
                    FEC = 1;
                    bitrate = 40;
                    bandwidth = BANDWIDTH_FULLBAND;
                    break;  
                case -1012:
                     sampleRate = 24000;
                     complexity = 10;
                     FEC = 1;
                     bitrate = 20;
                     bandwidth = BANDWIDTH_SUPERWIDEBAND;
                     break;        
                default:
                    sampleRate = 16000; //16khz
                    complexity = 8;
                    FEC = 1;                    
                    bitrate = 20;
                    bandwidth = BANDWIDTH_WIDEBAND;
                    break;
            }
            
            // Slower processors lose two complexity steps, e.g. the -1013 preset goes from 10 to 8
            // and the default from 8 to 6. complexityOverride below still wins.
            if(common.getProcessorSpeed() < 4000) {
                complexity = complexity - 2;
            }

            // bandwidthOverride, applied later, can replace this auto setting.
            if(common.forcedMode > 0) {
                bandwidth = OPUS_AUTO;
            }
            
            if(common.fecOverride >= 0) {
                FEC = common.fecOverride;
            }
            
            if(common.dtxOverride >= 0) {
                DTX = common.dtxOverride;
            }
            
            // An explicit dtxOverride of 0 keeps DTX off. Otherwise any silence seen so far turns
            // it on, e.g. override -1 with silenceCount 3 gives DTX 1.
            if(common.dtxOverride != 0)
            if(common.silenceCount > 0) {
                DTX = 1;
            }
            
            if(common.vbrOverride >= 0) {
                VBR = common.vbrOverride;
            }


            // Each override applies only when 0 or more and comes after the presets, so it
            // replaces the preset value.
            if(common.sampleRateOverride >= 0) {
                sampleRate = common.sampleRateOverride;
            }
                    
            if(common.bitrateOverride >= 0) {
                bitrate = common.bitrateOverride;
            }
            
            
            if(common.bandwidthOverride >= 0) {
                bandwidth = common.bandwidthOverride;
            }
            
            if(common.packetlossOverride >= 0) {
                packetloss = common.packetlossOverride;
            }
            
            if(common.complexityOverride >= 0) {
                complexity = common.complexityOverride;
            }
            
            this.start();
        } catch(Throwable ttt) {
            this.common.initFailed = true;
            this.common.logError(3,"opus.init", ttt);
        }
    }
    
    
    /**
     * Creates the native encoder or decoder at the chosen sample rate and, for the encoder, sends
     * bandwidth, bitrate, complexity, FEC, loss, DTX and VBR. Returns true only when a handle was
     * created.
     */
    boolean InitInner() {
        try {
            common.log(5, "EVENT, opus initialising");

        if (isencoder) {
            encoderHandle = encoder_create(sampleRate, channels);
            if (encoderHandle == 0) {
                return false;
            }

            String bandwidthName = "auto";
            opusBandwidth = OPUS_AUTO;
            // Accepts either the index 0 to 4 or the bandwidth code. Anything else, such as -1 or
            // OPUS_AUTO, stays on auto.
            switch(bandwidth) {
                case 0:
                case BANDWIDTH_NARROWBAND:
                    opusBandwidth = BANDWIDTH_NARROWBAND;
                    bandwidthName = "NARROWBAND";
                    break;
                case 1:
                case BANDWIDTH_MEDIUMBAND:
                    opusBandwidth = BANDWIDTH_MEDIUMBAND;
                    bandwidthName = "MEDIUMBAND";                        
                    break;
                case 2:
                case BANDWIDTH_WIDEBAND:
                    opusBandwidth = BANDWIDTH_WIDEBAND;
                    bandwidthName = "WIDEBAND";              
                    break;
                case 3: 
                case BANDWIDTH_SUPERWIDEBAND:
                    opusBandwidth = BANDWIDTH_SUPERWIDEBAND;
                    bandwidthName = "SUPERWIDEBAND";                         
                    break;                        
                case 4:
                case BANDWIDTH_FULLBAND:
                    opusBandwidth = BANDWIDTH_FULLBAND;
                    bandwidthName = "FULLBAND";
                    break;
            }

            encoder_set_bandwidth(encoderHandle, opusBandwidth);
            this.encoderBitrate = bitrate;
            // Kbit/s values are scaled, e.g. 40 becomes 40000. The result is then clamped to 500
            // through 512000, so 0 becomes 500 and 600000 becomes 512000.
            if (encoderBitrate < 1000) {
                encoderBitrate = encoderBitrate * 1000;
            }
            if (this.encoderBitrate < 500) {
                this.encoderBitrate = 500;
            }
            if (this.encoderBitrate > 512 * 1000) {
                this.encoderBitrate = 512 * 1000;
            }            
                    
            int bitref = encoderBitrate;               
            // In forced mode 2 or higher with no positive bitrate override, the encoder keeps its
            // own bitrate, and -9 only marks this in the debug log.
            if(common.forcedMode >= 2 && common.bitrateOverride <= 0) {
                bitref = -9;
            } else {
                encoder_set_bitrate(encoderHandle, this.encoderBitrate);
            }
            
            encoder_set_complexity(encoderHandle, complexity);          
            encoder_set_inband_fec(encoderHandle, FEC);
            encoder_set_packet_loss_perc(encoderHandle, packetloss);        
            encoder_set_dtx(encoderHandle, DTX);         
            
            if(VBR >= 0) {
                encoder_set_vbr(encoderHandle, VBR);
            }
            
            // Read back only for the log. Codes not listed appear as "AUTO".
            int bandget = encoder_get_bandwidth(encoderHandle);
            
            String currBan = "AUTO";
            switch(bandget) {
                    case BANDWIDTH_NARROWBAND:
                        currBan = "NARROWBAND";
                        break;
                    case BANDWIDTH_MEDIUMBAND:
                        currBan = "MEDIUMBAND";                        
                        break;
                    case BANDWIDTH_WIDEBAND:
                        currBan = "WIDEBAND";              
                        break;
                    case BANDWIDTH_SUPERWIDEBAND: 
                        currBan = "SUPERWIDEBAND";                         
                        break;                        
                    case BANDWIDTH_FULLBAND:
                        currBan = "FULLBAND";
                        break;
       
            }
            
            String more = "";
            if(common.debugEnabled) {
                more += ", VBR: "+common.formatInt(VBR)+", DTX: "+common.formatInt(DTX)+", FEC: "+common.formatInt(FEC)+", packetloss: "+common.formatInt(packetloss)+", complexity: "+common.formatInt(complexity)+", bitrate: "+common.formatInt(bitref);
            }
            common.log(5, "EVENT, opus encoder init with samplerate: " + common.formatInt(sampleRate)+",bandwidth: "+bandwidthName + " " +currBan+", kbits: "+common.formatInt(bitrate)+more);            

            return true;
        } else {
            // The decoder needs only the sample rate and channel count. A zero handle falls
            // through to return false.
            decoderHandle = decoder_create(sampleRate, channels);
            if (decoderHandle != 0) {              
                common.log(5,"EVENT, opus decoder init with samplerate: " + common.formatInt(sampleRate)+", channels: "+common.formatInt(channels));                
                return true;
            }
        }

        } catch(Throwable tt) {
            common.logError(3,"opus.InitInner",tt);        
        }
        
        return false;
    }

    
    /**
     * Encodes 16-bit PCM and returns the packet length in bytes, or 0 on any failure. For example,
     * 640 input bytes give a frame of 320 samples. More than 10 failures in a row request a
     * re-init.
     */
    public int encode(byte[] input,int inputlen,byte[] encoded) {
        try {
            if(this.state != 4) {
                return 0;
            }
            
            if(inputlen < 1) { 
                common.log(3,"ERROR,invalid opus packet length on encode " + common.formatInt(inputlen)); 
                return 0; 
            }

        if (encoderHandle == 0) { return 0;}
        int ret = encode(encoderHandle,input,0, inputlen/2, encoded,MAX_PACKET);    
        if (ret < 1){
                if(++subserrors > 10) { needreinit = true; }
                common.log(5,"ERROR, opus encode error " + common.formatInt(ret)+" for " + common.formatInt(inputlen) + " bytes");
                return 0;
        }
            subserrors = 0;
        return ret;
        } catch (Throwable ttt) {
            this.common.logError(3,"opusencode",ttt);
            if(++subserrors > 10) { needreinit = true; }
            return 0;
        }
    }

    /**
     * Decodes one packet into pcm and returns bytes written, or 0. For a packet of 320 samples,
     * frameSize is 640 and a return of 320 gives 640 bytes. decodeCount rises only for successful
     * calls with decodeFec above 0.
     */
    public int decode(byte[] encbuffer, int length, byte[] pcm, int decodeFec) {
        try {
            if(this.state != 4) {
                return 0;
            }
            
            if(length < 1) { 
                common.log(3,"ERROR,invalid opus packet length on decode " + common.formatInt(length)); 
                return 0; 
            }


            if (decoderHandle == 0) { return 0; }
        
            int frameSize = decoder_get_nb_samples(decoderHandle, encbuffer,0,length) * 2;
            int ret = this.decode(decoderHandle,encbuffer,0,length,pcm,frameSize,decodeFec);
            if (ret > 0) {
                if(decodeFec > 0) { common.decodeCount++; }
                subserrors = 0;
                return ret * 2;
            } else {
                // A failed native decode counts here and again at the shared check below, so it
                // adds two to subserrors. An exception adds one.
                if(++subserrors > 15) { needreinit = true; }
            }
        } catch (Throwable tt) {
            this.common.logError(3,"opusdecode",tt);
        }
        
        if(++this.subserrors > 10) { this.needreinit = true; }
        return 0;        
    }

    /**
     * Frees both handles and sets state 5, so encode and decode return 0 from then on. Handles are
     * zeroed before release, so repeat calls are harmless. Setting terminated ends the run loop
     * within one 200 ms poll.
     */
    public void Destroy()
    {
        try {
            common.log(5,"EVENT,opus destroy");
            state = 5;
            if(decoderHandle != 0) {
                long decl = decoderHandle;                
                decoderHandle = 0;
                decoder_destroy(decl);
            }
            if (encoderHandle != 0) {
                long encl = encoderHandle;
                encoderHandle = 0;
                encoder_destroy(encl);
            }
            common.log(5,"EVENT,opus destroy finished");
        
            terminated = true;
        } catch (Throwable tt) {
            common.logError(5,"opus.Destroy", tt);
        }
    }    
    
}
