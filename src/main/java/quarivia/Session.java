package quarivia;

import java.io.BufferedReader;
import java.net.*;
import java.util.*;

public class Session {
    static NetUtil current;
    public Session() {}

    // ===== (a) Address utilities
    public String addressToString(java.net.InetAddress a0) { throw new UnsupportedOperationException("not written yet"); }
    public String addressToString(java.net.InetSocketAddress a0) { throw new UnsupportedOperationException("not written yet"); }
    public String endpointString(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public String formatAddress(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public boolean hasPort(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String hostOf(java.net.InetAddress a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isIpAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isLanAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isLocalAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isLoopbackIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isPrivateIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isReservedIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isSameSubnet(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isValidAddr(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isValidAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isValidIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isValidParams(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String normalizeIp(String a0, int a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public String parseTargetIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String withPort(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (a) Bytes ↔ text
    public static String bytesToStr(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException("not written yet"); }
    public static String bytesToString(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException("not written yet"); }
    public static String decodeBytes(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException("not written yet"); }
    public static byte[] packetToBytes(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static byte[] stringToBytes(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static byte[] stringToBytesEnc(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public static byte[] strToBytes(String a0) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (a) Clock and date
    public static long createSaveToken() { throw new UnsupportedOperationException("not written yet"); }
    public static long currentTime() { throw new UnsupportedOperationException("not written yet"); }
    public static long currentTimeMs() { throw new UnsupportedOperationException("not written yet"); }
    public static String dateString() { throw new UnsupportedOperationException("not written yet"); }
    public static String dateTimeString() { throw new UnsupportedOperationException("not written yet"); }
    public static String getDateString() { throw new UnsupportedOperationException("not written yet"); }
    public static String getDateTimeString() { throw new UnsupportedOperationException("not written yet"); }
    public static long getTickCount() { throw new UnsupportedOperationException("not written yet"); }
    public static String getTimestamp() { throw new UnsupportedOperationException("not written yet"); }
    public static String getTimeString() { throw new UnsupportedOperationException("not written yet"); }
    public static long now() { throw new UnsupportedOperationException("not written yet"); }
    public static long nowMillis() { throw new UnsupportedOperationException("not written yet"); }
    public static String timeString() { throw new UnsupportedOperationException("not written yet"); }
    public long uptimeMillis() { throw new UnsupportedOperationException("not written yet"); }

    // ===== (a) Files, paths, URLs
    public void applyDirectory(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String changeExtension(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public String codeBase() { throw new UnsupportedOperationException("not written yet"); }
    public boolean copyFile(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public URL createUrl(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void deleteFile(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String ensureTrailingSeparator(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String extractFileName(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean fileExists(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean fileExists(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public boolean fileIsLarger(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public String fixPath(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String getAppDir() { throw new UnsupportedOperationException("not written yet"); }
    public String getBaseUrl() { throw new UnsupportedOperationException("not written yet"); }
    public String getCodeBase() { throw new UnsupportedOperationException("not written yet"); }
    public String getCodeBasePath() { throw new UnsupportedOperationException("not written yet"); }
    public String getExecPath() { throw new UnsupportedOperationException("not written yet"); }
    public long getFileLength(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String getFileName(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String getMirrorHost() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isBadFile(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isCorrupt(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isFileBlocked(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isFileInvalid(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isFileUsable(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public String loadFileText(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String normalizeDir(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String normalizeFileName(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String parentPath(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String readFile(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String resolvePath(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void saveFile(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public URL toUrl(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String trimPath(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void waitForFile(String a0, long a1) { throw new UnsupportedOperationException("not written yet"); }
    public String withExtension(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public void writeBinaryFile(byte[] a0, int a1, String a2) { throw new UnsupportedOperationException("not written yet"); }
    public void writeTextFile(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (a) Number/bool → text
    public static String boolStr(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String boolToStr(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String boolToString(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public static int compareInt(int a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public static String floatStr(float a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String formatDuration(long a0) { throw new UnsupportedOperationException("not written yet"); }
    public String formatInt(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String inetToString(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String instanceInfo(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String intStr(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String intToStr(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String intToString(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String intToString(byte a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String longStr(long a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String longToStr(long a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String longToString(long a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String longToString(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String preferIpvToString(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String protocolName(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String pushStateToString(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String toStr(int a0) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (a) Platform / system
    public int buildVersion() { throw new UnsupportedOperationException("not written yet"); }
    public String downloadLibExtension() { throw new UnsupportedOperationException("not written yet"); }
    public String getLibExtension() { throw new UnsupportedOperationException("not written yet"); }
    public String getNativeLibExtension() { throw new UnsupportedOperationException("not written yet"); }
    public int getProcessorSpeed() { throw new UnsupportedOperationException("not written yet"); }
    public static String getStackTraceString(Throwable a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String getSysProp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static String getSystemProperty(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static boolean is32Bit() { throw new UnsupportedOperationException("not written yet"); }
    public boolean is64BitJvm() { throw new UnsupportedOperationException("not written yet"); }
    public static boolean isAndroid() { throw new UnsupportedOperationException("not written yet"); }
    public static boolean isJvm32() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isLinux() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isMac() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isMacOs() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isSupportedPlatform() { throw new UnsupportedOperationException("not written yet"); }
    public static boolean isWindows() { throw new UnsupportedOperationException("not written yet"); }
    public String libExtension() { throw new UnsupportedOperationException("not written yet"); }
    public String nativeLibExtension() { throw new UnsupportedOperationException("not written yet"); }
    public static String property(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static boolean setSystemProperty(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (a) Random / ids
    public int nextId() { throw new UnsupportedOperationException("not written yet"); }
    public int nextRandom(int a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int random(int a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public long randomBetween(int a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public static int randomInt(int a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public static long randomNumber(int a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int randomPort(int a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int randomRange(int a0, int a1) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (a) Sleep
    public static boolean pause(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void pause(long a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void sleep(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void sleep(long a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void sleepMillis(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void sleepMs(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void sleepMs(long a0) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (a) String / token parsing
    public String after(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public String afterKey(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public String before(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public String beforeToken(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public String between(String a0, String a1, String a2, boolean a3) { throw new UnsupportedOperationException("not written yet"); }
    public String cleanValue(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String escape(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String extract(String a0, String a1, String a2, boolean a3) { throw new UnsupportedOperationException("not written yet"); }
    public String extractBefore(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public String extractBetween(String a0, String a1, String a2) { throw new UnsupportedOperationException("not written yet"); }
    public String extractToken(String a0, String a1, boolean a2, int a3) { throw new UnsupportedOperationException("not written yet"); }
    public String extractValue(String a0, String a1, String a2, boolean a3) { throw new UnsupportedOperationException("not written yet"); }
    public String firstToken(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public boolean hasValue(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isNotEmpty(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isTrue(String a0, boolean a1) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isTrue(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isTrue(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String normalize(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean parseBool(String a0, boolean a1) { throw new UnsupportedOperationException("not written yet"); }
    public java.awt.Color parseColor(String a0, java.awt.Color a1) { throw new UnsupportedOperationException("not written yet"); }
    public static float parseFloat(String a0, float a1) { throw new UnsupportedOperationException("not written yet"); }
    public static int parseInt(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public static int parseIntOr(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public static int parseLevel(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public String removeFirstToken(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public String removeToken(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public String replaceStr(String a0, String a1, String a2, boolean a3) { throw new UnsupportedOperationException("not written yet"); }
    public String replaceString(String a0, String a1, String a2) { throw new UnsupportedOperationException("not written yet"); }
    public String replaceString(String a0, String a1, String a2, boolean a3) { throw new UnsupportedOperationException("not written yet"); }
    public String replaceText(String a0, String a1, String a2) { throw new UnsupportedOperationException("not written yet"); }
    public String replaceToken(String a0, String a1, String a2, boolean a3) { throw new UnsupportedOperationException("not written yet"); }
    public String replaceToken(String a0, String a1, String a2) { throw new UnsupportedOperationException("not written yet"); }
    public String sanitize(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String[] splitCommand(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static int toInt(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public String truncateAt(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (a) Thread naming and progress marks (used for watchdog/trace)
    public void beginThread(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void bindThreadName(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void changeThreadState(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void checkpoint(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void endThread(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void enterThreadState(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void markAsyncTaskLong(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void markAsyncTaskStart(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void markStage(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void markStart(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void markThread(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void nameCurrentThread(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void nameThread(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void registerThread(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void setCheckpoint(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void setCurrentTask(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void setState(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void setThreadHigh(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void setThreadLow(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void setThreadName(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void setThreadNormal(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void startTask(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void threadCheckpoint(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void threadReady(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void threadStarted(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void threadWaitpoint(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void traceReceive(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void traceSend(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void traceState(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void traceTask(String a0) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (b) configuration values
    public static int platformType;
    public static int buildNumber;
    public int videoWidth;
    public static boolean keepLocale;
    public static boolean localeSet;
    public static boolean quietErrors;
    public static boolean suppressErrors;
    public static int handleExceptions;
    public String bindIp;
    public int bindToLocalIp;
    public static int changeSystemSettings;
    public String configFileName;
    public boolean cropIpv6ScopeId;
    public int defPtt;
    public static boolean desktopPlatform;
    public int disconEd137RtpTimeout;
    public int ed137;
    public boolean enableIpv6;
    public int encv2ProxyMode;
    public int encv2TMode;
    public static int extClockDiff;
    public int fAutoProvisioning;
    public String favLocalIp;
    public static boolean fromExe;
    public String ftpAddr;
    public String ftpAutoProvisioning;
    public String ftpContacts;
    public int handleSipAlg;
    public boolean hasIpv4;
    public String homeDirectory;
    public String httpAddr;
    public int inet;
    public boolean ipv4Checked;
    public boolean ipv6Checked;
    public static boolean ipv6Supported;
    public boolean ipvDualStack;
    public int ipvMode;
    public static int languageId;
    public static String languageName;
    public static boolean linMacService;
    public boolean listenOnIpv6;
    public int loadContacts;
    public String localIp;
    public String localSdpIp;
    public int localSdpPort;
    public static Locale lowerCaseLocale;
    public int maxForwards;
    public static String passPhrase;
    public static String platform;
    public int portAlt;
    public int portBase;
    public int portIndex;
    public static boolean portOverride;
    public int preferIpv;
    public int processMutedRtp;
    public int pttId;
    public static String serverAddressDefault;
    public boolean singleInstance;
    public static boolean skipDefaults;
    public boolean subsActive;
    public int subsBackoff;
    public int subsCount;
    public int subsCounter;
    public Thread subscriber;
    public String subsDomain;
    public static boolean subsEnabled;
    public int subsExpiry;
    public int subsFailCount;
    public int subsFlag;
    public int subsLast;
    public int subsMark;
    public int subsPending;
    public int subsRenew;
    public int subsRetries;
    public int subsSeq;
    public int subsSession;
    public int subsState;
    public int subsTimer;
    public String subsToken;
    public String subsUser;
    public static String upperProxy;
    public String upperServerAddress;
    public static String upperServerDomain;
    public static String upperServerIp;
    public static int upperServerTransport;
    public static boolean webPlatform;
    public static boolean winSdk;
    public int wpApiConnectPort;
    public static String proxyAddress;
    public static boolean serviceMode;
    public static int serviceModeType = -1;
    public String acceptHeader;
    public int acceptHoldChange;
    public int acceptSettingsFromSip;
    public int acceptSrvExpire;
    public String acceptText;
    public int ackForAuthRequest;
    public String activeBusyForward;
    public float actualRegisterExpiresDiv;
    public long actualRegisterExpiresVal;
    public int addContactToRoute;
    public int aecFilterLength;
    public int aecRecBuffCount;
    public int agcFast;
    public static int allowCallRedirect;
    public int allowEcho;
    public String allowEventsHeader;
    public int allowFirstDrop;
    public boolean allowHttpUserInteraction;
    public String allowList;
    public int allowRecall;
    public int allowRecordRouteComma;
    public int allowReplace;
    public int allowRuntimeCodecChange;
    public int allowShortPackets;
    public static boolean allowSimpleUdpEncrypt;
    public int allowSpeedup;
    public boolean allowTransferNotConnectedCalls;
    public int allowVendorServices;
    public static String alternateLocalPorts;
    public int altExternPublicIp;
    public static int alwaysAllowLowCodec;
    public int answerWithAllCodec;
    public int aqTest;
    public static int askForWhitelist;
    public int aSpeakerMode;
    public int asyncAudioOpen;
    public int asyncFileSave;
    public int audioBufferLength;
    public String audioDeviceIn;
    public String audioDeviceOut;
    public String audioDeviceRing;
    public int audioPlayer;
    public int audioPlayThread;
    public int audioPlayThread2;
    public int audioQueueMaxSize;
    public int audioRecorder;
    public int audioRecThread;
    public int authType;
    public int autoAcceptDelay;
    public String autoAcceptHeader;
    public int autoAcceptPresenceRequests;
    public int autoDisableCodec;
    public int autoHold;
    public int autoIgnore;
    public int autoMute;
    public static int autoProvisioning;
    public boolean autoServerSelect;
    public static boolean autoTransportDetect;
    public static boolean autoTransportHttp;
    public boolean autoTransportProxyConnect;
    public boolean autoTransportRemoteProxyConnect;
    public boolean autoTransportRemoteTunnel;
    public boolean autoTransportTcpDirect;
    public boolean autoTransportTcpDirect2;
    public boolean autoTransportTcpProxy;
    public boolean autoTransportTcpProxySocks;
    public boolean autoTransportTcpRemoteProxySocks;
    public boolean autoTransportTls;
    public boolean autoTransportUdp;
    public int autoTransportUdpPacketLoss1;
    public int autoTransportUdpPacketLoss2;
    public static long autoUnregister;
    public int autoUseBluetooth;
    public static String backupServer;
    public static String backupServerDomain;
    public static int base64Chat;
    public int beepOnConnect;
    public int beepOnIncoming;
    public int beepType;
    public String blacklist;
    public String blfUserList;
    public static int brandId;
    public static int brandingLevel;
    public int callerIdDisplay;
    public String callForwardAlways;
    public String callForwardOnBusy;
    public String callForwardOnNoAnswer;
    public int callForwardOnNoAnswerTimeout;
    public int callReceiver;
    public int callRetryOnReject;
    public long callTimeout;
    public int canCloseAudioLine;
    public int canCreateMultipleTcpClients;
    public int canLoadG729;
    public int canLoadGsm;
    public boolean canTransportSwitch;
    public boolean canTryUdpDirectEp;
    public int canUseUdpNotifications;
    public boolean changeAudioDevImmediate;
    public int changeCodecForConf;
    public int changeSpToRing;
    public static String charsetBytes;
    public static String charsetMedia;
    public static String charsetSip;
    public boolean checkHeadset;
    public int checkIfSdpReceived;
    public int checkLastSdpConnect;
    public int checkMicrophone;
    public int checkMultiARecords;
    public int checkNativeCall;
    public int checkPermissions;
    public int checkSrvRecords;
    public int checkSubscriptionState;
    public int checkSystemHttpProxy;
    public int checkTargetBranch;
    public int checkViaAddress;
    public static int checkVolumeLevel;
    public static int checkVolumeSettings;
    public int ciscoTest;
    public int clearCredentialsOnUnreg;
    public int codecFrameCount;
    public boolean codecRetry;
    public boolean compactByDefault;
    public int conferenceAddAllLines;
    public int conferenceTrackLines;
    public int configuredMediaEncryption;
    public int configuredPolling;
    public int configuredTransport;
    public int connectionMode;
    public int contactAddress;
    public int contactAddressFailback;
    public int contactAddressTransport;
    public boolean cpuAlwaysPartialLock;
    public boolean cpuPartialLock;
    public int defaultTransport;
    public int defMute;
    public int defSetHolded;
    public int defSetHoldedVideo;
    public int defSetMuted;
    public int detectDtmf;
    public int detectLanPeers;
    public String deviceAddress;
    public static String directServerAddress;
    public static String directServerDomain;
    public int disableLocalhostQuery;
    public int disableNagle;
    public static int disableSameCall;
    public int disableTransferRequests;
    public int disableWbForPstn;
    public int disableWbOnMac;
    public int disableWriteToDesktop;
    public int discCode;
    public int discMode;
    public int disconIncomingRefer;
    public int disconTransfer;
    public int disconUnregister;
    public boolean displayDisplayName;
    public boolean displaySipUsername;
    public String dndExceptions;
    public int dnsCanFailover;
    public int dnsLookup;
    public int dnsRecordTimeout;
    public int doubleSendRtp;
    public int dropDuplicatePackets;
    public int dtmfPayload;
    public int dtmfWait;
    public String email;
    public static int enable3pcc;
    public boolean enableAecOnMac;
    public int enableAudioStreams;
    public int enableAutoAccept;
    public static int enableBlf;
    public int enableDirectCalls;
    public int enableNoMicVoiceWarning;
    public boolean enablePrack;
    public static int enablePresence;
    public int enablePresenceSip;
    public boolean enableRtcp;
    public static int encryptionMethod;
    public static int encryptionSeries;
    public String exContactList;
    public int extCheckLocalIp;
    public String extraRegisterAccounts;
    public boolean fastEncrypt;
    public static String fastEncryptKey;
    public byte[] fastEncryptKeyData;
    public int favorizeContactAddr;
    public static int fcmSent;
    public String fineTuneHistory;
    public static String fixedServerAddress;
    public int focusAudio;
    public int forceGc;
    public int forceReregister;
    public int forceSingleAudioStream;
    public int forceVad;
    public int forceWifi;
    public int g7221Bitrate;
    public int g7221Payload;
    public int g7221UwbBitrate;
    public int g7221UwbPayload;
    public int geolocation;
    public int getSockLocalIp;
    public boolean handleAppletStop;
    public boolean hasAudio;
    public int hasCall;
    public boolean hasConference;
    public boolean hasConnect;
    public boolean hasHold;
    public int hasIncomingCall;
    public boolean hasLogo;
    public boolean hasMute;
    public boolean hasRedial;
    public int hasVolume;
    public static String headerText;
    public int hideAutoCalls;
    public boolean hideUsernamePwdInput;
    public int holdExplicit;
    public int holdOnTransfer;
    public int holdType;
    public int honorAirplane;
    public int honorDataSaver;
    public int honorDnd;
    public int httpContentLength;
    public int httpMode;
    public int httpRecStreaming;
    public long httpSessionTimeout;
    public long idleSeconds;
    public long idleTimeout;
    public int ignorePrevHoldState;
    public static int ims3gpp;
    public static int ims3gppAuthUname;
    public static int ims3gppMinPhoneLen;
    public static int ims3gppPhoneNum;
    public static int ims3gppSms;
    public static String ims3gppSmsc;
    public static int ims3gppSmsMultipart;
    public static int ims3gppUssd;
    public int incCodecFrameCount;
    public int incCodecFrameCountHttp;
    public int incomingCallAlert;
    public boolean increasePriority;
    public int incRtpPort;
    public int initError;
    public int inverseTransfer;
    public long invisibleSince;
    public boolean invRecordRoute;
    public static boolean isAndroid;
    public static boolean isAppletBuild;
    public static boolean isGatewayBuild;
    public static boolean isMobileBuild;
    public static boolean isServerBuild;
    public static boolean isTabletBuild;
    public static boolean isWebBuild;
    public int jitterSize;
    public int jobHour;
    public int jobMinute;
    public String jobTime;
    public int jsAsyncSend;
    public int jsEvents;
    public long keepAliveInterval;
    public int keepAliveType;
    public int keepDeviceAwakeInCall;
    public int keepRecFiles;
    public int keepVideoSdpOnHold;
    public int lastEpVoiceRecording;
    public static int lastHasFcm;
    public String lastPresence;
    public static String licenseId;
    public static int licenseTier;
    public int localAddrFromSock;
    public long maxCallDuration;
    public int maxJitterPackets;
    public int maxLinesEx;
    public int maxMaxSipMessageSize;
    public int maxSimCalls;
    public int maxSipMessageSize;
    public int maxVoiceRecDiff;
    public String mediaEncHext;
    public int mediaEncryption;
    public int mediaOpenRst;
    public long mediaOpenTimeout;
    public long mediaTimeout;
    public long mediaTimeoutNotify;
    public boolean multilineGui;
    public int multipleRtp;
    public boolean mustConnect;
    public int muteOnHold;
    public static int nativeCallIntegration;
    public int natOpenPackets;
    public int natOpenPacketsAlways;
    public int natOpenPacketType;
    public boolean needUnregister;
    public int networkChecks;
    public String networkChecksDomain;
    public int newDialogForRefer;
    public static int normalizeNumber;
    public int noStopRing;
    public static int notifyChatId;
    public String numberRewriteRules;
    public String numberRewriteRulesAdv;
    public static int offlineChat;
    public static String offlineChatText;
    public String oldFcmAccounts;
    public static int operationMode;
    public int optimizeCodecOnConf;
    public int optionsAnswer;
    public int opusAutoBiw;
    public int opusCfgBitrate;
    public int opusCfgBw;
    public int opusCfgComplexity;
    public int opusCfgDtx;
    public int opusCfgFec;
    public int opusCfgLoss;
    public int opusCfgSampleRate;
    public int opusCfgVbr;
    public int opusChannels;
    public String opusExt;
    public boolean opusOnMac32bit;
    public int opusPayload;
    public int opusSwbPayload;
    public int opusUwbPayload;
    public int opusWbPayload;
    public static int p2pRtp;
    public static int p2pRtpEncrypt;
    public static int p2pSignaling;
    public static boolean passiveMode;
    public String password;
    public String passwordHash;
    public int pastMaxCallCount;
    public int pcmaEncMode;
    public int permissiveSrtpDecode;
    public int playbackStreamFormat;
    public int playDisc;
    public int playDtmfSound;
    public int playRing;
    public int playSideAec;
    public boolean plc;
    public int polling;
    public static String preconfigServerAddress;
    public boolean preferUserSettings;
    public int preinitWinAudio;
    public long presenceExpire;
    public String presenceUserList;
    public String profileStatusText;
    public int proximitySensor;
    public String proxyUsername;
    public int ptime;
    public boolean pushInitialized;
    public static int pushNotifications;
    public int pushType;
    public int pwdEncrypted;
    public int quariviaToJsMode;
    public String rDeviceId;
    public int realtimePlayback;
    public int recAudioBuffers;
    public int recAudioMode;
    public int refreshMixers;
    public long registerInterval;
    public int registerState;
    public int rejectAction;
    public int rejectCallsFromUnknown;
    public int rejectCallTo;
    public boolean rejectOnBusy;
    public int rejectOnPhoneBusy;
    public String rejectText;
    public boolean releaseAfterWidebandCheck;
    public boolean reloadingSettings;
    public String remoteProxyPassword;
    public String remoteProxyUsername;
    public int reopenWithDifferentSampleRate;
    public int ringInCall;
    public long ringTimeout;
    public String ringtone;
    public String ringtoneOut;
    public int rrOrder;
    public long rtpKeepAliveInterval;
    public long rtpKeepAliveMultiplier;
    public int rtpPort;
    public int rtpStat;
    public static int rtpStun;
    public static int runService;
    public int saveDnsResults;
    public static int scheduledWakeup;
    public static int scheduledWakeupStarted;
    public static String sdpSessionName;
    public int searchForLocalAddress;
    public static int sendChatIsComposing;
    public int sendEarlyAck;
    public int sendEarlyDtmf;
    public String sendEarlyDtmfText;
    public int sendEarlyMedia;
    public int sendHighLoadNotifications;
    public boolean sendMac;
    public int sendMediaFrom;
    public int sendMediaInConf;
    public int sendMediaInTo;
    public int sendMediaLine;
    public int sendMediaMarks;
    public int sendMediaOutTo;
    public int sendMediaSeq;
    public String sendMediaToIp;
    public int sendMediaType;
    public int sendRegisterNotifications;
    public boolean sendRegistrationEvent;
    public int sendRtpOnDisabled;
    public int sendRtpOnFailed;
    public boolean sendRtpOnMuted;
    public int sendSessionId;
    public static int sendSessionProgress;
    public String sendSipLine;
    public int separateAudioPlayerForEp;
    public static int separateChatDialog;
    public static int serverVadLevel;
    public static String serviceClassName;
    public int setFinalCodec;
    public int setInstanceId;
    public int setRInstance;
    public int setRoutePath;
    public static int showServerInput;
    public boolean showToasts;
    public int signalingPort;
    public int silenceSuppress;
    public int silenceSuppressFast;
    public int silenceSuppressForce;
    public int singleAudioStream;
    public String sipDomain;
    public int sipMsgNotifications;
    public static String sipProto;
    public int speakerMode;
    public int speakerphoneOutput;
    public int speakerphonePlayer;
    public String srtpSuite;
    public int srvAllWeight;
    public static String ssidCode;
    public static int ssidMatched;
    public static String ssidValue;
    public boolean startRecordingFirst;
    public int startSipStack;
    public int stats;
    public boolean stereoMode;
    public int stopRingBeforePlay;
    public static int streamingLicense;
    public int streamSoundIsRtp;
    public int strictAudioCheck;
    public boolean strictIp;
    public int strictSrtp;
    public int strictSsrc;
    public int subscribeForTransfer;
    public String supportList;
    public int syncVoiceRec;
    public static boolean systemOut;
    public static String systemUsername;
    public String techPrefix;
    public static int textMessaging;
    public long timer2Interval;
    public long timerInterval;
    public String tlsClientCertFile;
    public String tlsClientCertPass;
    public String tlsClientCertType;
    public String tlsContext;
    public int tlsPolicy;
    public String tlsVersion;
    public int tonePlayerMode;
    public int transferDelay;
    public int transferType;
    public int transferWithReplace;
    public int translateMode;
    public int udpConnect;
    public int udpReadTimeout;
    public int unbindBeforeReregister;
    public boolean unlockPhone;
    public int unregExtraAccounts;
    public int uploadRetry;
    public static int upnpNat;
    public boolean useAudioDevicePlayback;
    public boolean useAudioDeviceRecord;
    public static int useCommDevice;
    public int useG7221;
    public int useG7221Uwb;
    public int useG729;
    public int useGsm;
    public int useH261;
    public int useH263;
    public int useH264;
    public int useH265;
    public int useHttpProxy;
    public int useIlbc;
    public int useLastRecvFrameCount;
    public int useMpeg1;
    public int useMpeg2;
    public int useMpeg4;
    public int useNativeAudioTurnedOffAt;
    public int useOpus;
    public int useOpusSwb;
    public int useOpusUwb;
    public int useOpusWb;
    public int usePcma;
    public int usePcmu;
    public static String userAgent;
    public int userDirType;
    public int useRoutingApi;
    public int userRejectDiscCode;
    public int useServerDomainForRefer;
    public int useSpeex;
    public int useSpeexUwb;
    public int useSpeexWb;
    public static int useStun;
    public int useTheora;
    public int useVp8;
    public int useVp9;
    public int vadByLine;
    public int vadStat;
    public long vadStatInterval;
    public int videoBandwidth;
    public int videoHeight;
    public int videoMaxHeight;
    public int videoMaxWidth;
    public int videoMinHeight;
    public int videoMinWidth;
    public int videoPortFfmpegSendTo;
    public int videoPortFfplayListen;
    public int voicemail;
    public int voicemailFailed;
    public static String voicemailNumber;
    public int voiceRecFilename;
    public String voiceRecFilenamePrefix;
    public int voiceRecFormat;
    public String voiceRecFtpAddr;
    public String voiceRecHttpAddr;
    public int voiceRecording;
    public int voiceRecordingBuff;
    public int voiceRecordingUploadSec;
    public static int voiceRecordLicense;
    public int volumeIcons;
    public int waitForClose;
    public int waitForMediaEnc;
    public int waitForStun;
    public int waitForTransferNotify;
    public long waitForUnregister;
    public static int waveHeaderLen;
    public static String webrtcServerAddress;
    public int wpApiCache;
    public String wpApiConnectAddress;
    public static int wpApiForceTls;
    public int wpApiListenPort;
    public int wpApiListenPortTls;
    public int wpApiUdpListenPort;
    public int wrongPubRegDetected;
    public static int xDidChange;
    public static Locale locale;
    public static String tunnelServerAddress;
    public int aec;
    public int aecFast;
    public int aecVolume;
    public int agc;
    public int denoise;
    public static boolean hasGui;
    public static String brandName;
    public static boolean autoAnswer;
    public static int autoRegister;
    public static int dtmfMode;
    public static int maxLines;
    public int useRport;
    public static int vadMode;
    public static String serverAddress;
    public int httpUploadMode;
    public int useNativeAudio;
    public static String fcmClientId;
    public static String fcmGateway;
    public static String packageName;
    public String proxyPassword;
    public int transport;
    public static boolean autoProvisioningDisabled;
    public static int autoProvisioningMode;
    public int autoProvisioningState;
    public static String callTo;
    public int configOrigin;
    public static String defaultServerAddress;
    public static int defaultTransportType;
    public static String defaultUpperServer;
    public static String fallbackUpperServer;
    public static String forcedServerAddress;
    public static String gatewayAddress;
    public static String gatewayDomain;
    public boolean keepServerAddress;
    public String lastOpCode;
    public String opCode;
    public String provisionedServer;
    public int sipTransport;
    public String storedPassword;
    public static int transportLimit;
    public static int transportStartTry;
    public String upperServer;
    public String upperServerConfig;
    public static String upperServerDomains;
    public static int upperServerMode;
    public String vendorDomain;
    public static String presetUsername;
    public static int configLevel;
    public static int transportType;
    public int aecFastManual;
    public int allCallCount;
    public int allSuccCallCount;
    public String apiKey;
    public String archive;
    public int audioDeviceHash;
    public int audioDeviceHash2;
    public String bargeInHeader;
    public static int callMode;
    public String cmdVideoDevices;
    public String cmdVideoPlay;
    public String cmdVideoPlaySelf;
    public String cmdVideoRecCamera;
    public String cmdVideoRecScreen;
    public static String contactExportFtp;
    public String continuousCallTo;
    public int cpuSpeed;
    public int currTunneledCall;
    public String customSdpField;
    public String customSdpMediaField;
    public String customSipHeader;
    public int encryptionMode;
    public String eventTag;
    public int exitMethod;
    public String exitUrl;
    public static int fastExit;
    public String ffmpegPath;
    public String ffplayPath;
    public static String fileTransferFtp;
    public static String fileTransferUrl;
    public static String fileTransferWeb;
    public int h263Payload;
    public int h264Payload;
    public int h265Payload;
    public static String httpServerAddress;
    public int keepOldCustomValues;
    public static String knownDomain;
    public static String knownIp;
    public int lastCodecUsed;
    public static int licenseAddon;
    public int licenseCheckResult;
    public static int licenseLevel;
    public int licenseUserAbort;
    public String lineSeparator;
    public int mediaTos;
    public int mpeg4Payload;
    public int mvideLaunchType;
    public int networkSpeed;
    public static int previousProtocolMode;
    public String profileLevelId;
    public static String profilePicDownloadUrl;
    public static String profilePicFtp;
    public static int protocolMode;
    public static String quariviaForVideoUrl;
    public static int remoteHttpPort;
    public int remoteTcpTunnelingPort;
    public static int remoteTunnelTlsPort;
    public String rtpExtraHeader;
    public int rtpExtraHeaderNotify;
    public int rtpExtraHeaderProfile;
    public int sendReinviteOnNoAudio;
    public String serverApiKey;
    public String serverApiUrl;
    public String serverDomainMarker;
    public String serverKey;
    public static String serverSalt;
    public static int serverType;
    public int setQos;
    public int sigTos;
    public int siprecSrc;
    public int siprecSrcStart;
    public int siprecSrs;
    public int siprecSrsHide;
    public String siprecSrsUri;
    public String sipUui;
    public int skipAudioDevFail;
    public String sprop;
    public int statJitterAll;
    public int statJitterStart;
    public int stunIsNotOkCount;
    public int stunIsNotOkCount2;
    public int stunIsNotOkCount3;
    public static String stunServer;
    public static int systemExit;
    public static int transportMode;
    public int transportOption;
    public static boolean useEncryption;
    public static int useTunneling;
    public int vibrate;
    public String videoAddParam1;
    public String videoAddParam2;
    public String videoAddParam3;
    public int videoAutoAccept;
    public int videoAutoSend;
    public int videoAutoSendOnRec;
    public int videoBitrate;
    public int videoCaching;
    public String videoCodecParams;
    public int videoCodecUse;
    public String videoDevice;
    public int videoDownloadMode;
    public int videoExitMethod;
    public String videoExitUrl;
    public String videoExtraParams;
    public String videoFfConfig;
    public int videoFHeight;
    public int videoFps;
    public int videoFWidth;
    public int videoHoldOnStop;
    public String videoHtmlPageMode;
    public String videoHtmlPageName;
    public String videoHtmlPageNameRec;
    public String videoIp;
    public String videoLevel;
    public int videoLiveCache;
    public String videoMlibDirPlay;
    public String videoMlibDirRec;
    public String videoMrl;
    public String videoMuxer;
    public int videoNeedLocalPlayback;
    public int videoNetworkCache;
    public String videoPacketizationMode;
    public String videoParam1;
    public String videoParam2;
    public String videoParam3;
    public String videoParam4;
    public String videoParam5;
    public String videoParam6;
    public String videoParam7;
    public String videoParam8;
    public String videoParam9;
    public int videoPayloadRewrite;
    public int videoPayloadRewriteRtp;
    public String videoPixelFmt;
    public int videoPlatform;
    public String videoPlayerAddParam1;
    public String videoPlayerAddParam2;
    public String videoPlayerAddParam3;
    public String videoPlayerIp;
    public int videoPlayerLaunchMode;
    public String videoPlayerMrl;
    public String videoPlayerParam1;
    public String videoPlayerParam2;
    public String videoPlayerParam3;
    public String videoPlayerParam4;
    public String videoPlayerParam5;
    public String videoPlayerParam6;
    public String videoPlayerParam7;
    public String videoPlayerParam8;
    public String videoPlayerParam9;
    public int videoPlayerPort;
    public int videoPort;
    public String videoProfile;
    public int videoQuality;
    public String videoRecAddParam1;
    public String videoRecAddParam2;
    public String videoRecAddParam3;
    public String videoRecIp;
    public String videoRecMrl;
    public int videoRecorderLaunchMode;
    public String videoRecordParams;
    public String videoRecParam1;
    public String videoRecParam2;
    public String videoRecParam3;
    public String videoRecParam4;
    public String videoRecParam5;
    public String videoRecParam6;
    public String videoRecParam7;
    public String videoRecParam8;
    public String videoRecParam9;
    public int videoRecPort;
    public int videoRelay;
    public int videoRelayOpenNat;
    public int videoRtpRewrite;
    public String videoScreenAddParam1;
    public String videoScreenAddParam2;
    public String videoScreenAddParam3;
    public String videoScreenIp;
    public String videoScreenMrl;
    public String videoScreenParam1;
    public String videoScreenParam2;
    public String videoScreenParam3;
    public String videoScreenParam4;
    public String videoScreenParam5;
    public String videoScreenParam6;
    public String videoScreenParam7;
    public String videoScreenParam8;
    public String videoScreenParam9;
    public int videoScreenPort;
    public String videoSdpFileName;
    public String videoSdpFilePath;
    public int videoSendSdp;
    public int videoSeparateJvm;
    public int videoSeparateLocalPlayback;
    public int videoStartPlay;
    public int videoStopOnStop;
    public int videoTestMode;
    public String videoVenc;
    public int videoVHeight;
    public int videoVWidth;
    public int vp8Payload;
    public int vp9Payload;
    public String wpNotificationPrefix;
    public static String stunServer2;
    public int advancedAltCodec;
    public int advancedAltCodecSaved;
    public int advancedCodec;
    public int advancedCodecSaved;
    public boolean advancedFeatureEnabled;
    public int aecBias;
    public int aecNative;
    public int aecOrig;
    public String aecType;
    public int agcNative;
    public int agcOrig;
    public int basicCodec;
    public int basicCodecSaved;
    public int basicExtraCodec;
    public int basicExtraCodecSaved;
    public int basicOption;
    public static int buildType;
    public static String codec;
    public static boolean codecCapDefault;
    public int codecCapLevel;
    public int codecCapMode;
    public int defaultCodec;
    public int denoiseNative;
    public int denoiseOrig;
    public int doAecCalculated;
    public boolean extendedFeaturesEnabled;
    public int extraAudioProcessing;
    public static int extraFeatureLevel;
    public int extraVideoAltCodec;
    public int extraVideoCodec;
    public int extraVideoLoadState;
    public int fallbackCodec;
    public static int featureGrade;
    public int g729Codec;
    public int g729LoadState;
    public int hardwareMedia;
    public int initLevel;
    public static int loadFailedState;
    public boolean plcDefault;
    public boolean plcEnabled;
    public int plcOrig;
    public int pluginCodec;
    public int pluginCodecLoadState;
    public static String prefCodec;
    public int premiumAltCodec;
    public int premiumAltCodecSaved;
    public int premiumCodec;
    public int premiumCodecSaved;
    public int premiumThirdCodec;
    public int premiumThirdCodecSaved;
    public boolean reloadSettings;
    public int restrictedCodec;
    public String unrestrictedDomain;
    public static String videoCodec;
    public static String videoPrefCodec;
    public static int featureLevel;
    public boolean advancedGui;
    public static String appUrl;
    public int button17Mode;
    public boolean callButtonsDisabled;
    public String defaultCallTo;
    public String defaultPassword;
    public static String defaultServer;
    public int extraButtonCount;
    public static boolean guiEnabled;
    public int guiLevel;
    public boolean hideLoginFields;
    public static boolean hideServer;
    public String md5;
    public static String moduleName;
    public int passwordEncryption;
    public static String presetCallTo;
    public static String presetPassword;
    public static String presetServer;
    public String quariviaToJs;
    public String realm;
    public boolean serverEditable;
    public boolean showButton1;
    public boolean showButton18;
    public boolean showButton19;
    public boolean showButton23;
    public boolean showButton25;
    public static boolean showExtraControls;
    public boolean showLogo;
    public int volumeControlMode;
    public static int agcMode;
    public static boolean allowRedirect;
    public static String buildDate;
    public static int buildDay;
    public static String buildHash;
    public static int buildMonth;
    public static int buildYear;
    public static int callLimit;
    public static int codecMode;
    public static String compileDate;
    public static int conferenceMode;
    public static String configKey;
    public int connectMode;
    public static boolean demoMode;
    public static int denoiseMode;
    public static int echoMode;
    public static String encryptedConfig;
    public static int expiryDay;
    public static int expiryMonth;
    public static int expiryYear;
    public static int frameTime;
    public static boolean hideUi;
    public static String homepage;
    public static int iceMode;
    public int keepAliveMode;
    public static boolean lockSettings;
    public static int maxCalls;
    public static int natMode;
    public int presenceMode;
    public static boolean recordCalls;
    public static int registerTimeout;
    public static String releaseDate;
    public static boolean restricted;
    public static int retryCount;
    public static int rtpMode;
    public static String serverFieldHint;
    public static boolean silentMode;
    public static int startupMode;
    public static int stunMode;
    public static int transferMode;
    public static boolean useProxy;
    public static int voicemailMode;
    public static int chatMode;
    public static int defaultCount;
    public static boolean defaultFlag;
    public static int defaultLevel;
    public static int defaultMode;
    public static int defaultState;

    // ===== (c) logging
    public int logLevel;
    public void applyLogLevel() { throw new UnsupportedOperationException("not written yet"); }
    public void applyLogSettings() { throw new UnsupportedOperationException("not written yet"); }
    public static boolean diagnosticsEnabled;
    public static boolean traceEnabled;
    public static boolean verboseEnabled;
    public static boolean debugEnabled;
    public int debugLevel;
    public boolean canLogToFile;
    public static boolean canOpenLogView;
    public static boolean debugNet;
    public String logPath;
    public int logPolling;
    public static String logTag;
    public static int maxLogLevel;
    public static int minLogLevel;
    public static int useLoggerThread;
    public int verboseLevel;
    public boolean debugGui;
    public int debugStreaming;
    public static boolean logcat;
    public static int logQueueSize;
    public static int logToConsole;
    public int mainLogicWaitMultiplier;
    public long maxLogSize;
    public static boolean showLogWindow;
    public void debugLog(int a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public void debugLog(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static boolean debugMode;
    public static int logMode;
    public static void fatal(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void flushLogs() { throw new UnsupportedOperationException("not written yet"); }
    public int ftpLogLevel;
    public int eventLogLevel;
    public void handleException(int a0, String a1, Throwable a2) { throw new UnsupportedOperationException("not written yet"); }
    public int uploadLogLevel;
    public void log(int a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public void log(int a0, String a1, Throwable a2) { throw new UnsupportedOperationException("not written yet"); }
    public void logError(int a0, String a1, Throwable a2) { throw new UnsupportedOperationException("not written yet"); }
    public void logEvent(int a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public void logEvent(int a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public void logException(int a0, String a1, Throwable a2) { throw new UnsupportedOperationException("not written yet"); }
    public static void logException(String a0, Throwable a1) { throw new UnsupportedOperationException("not written yet"); }
    public void logFailure(int a0, String a1, Throwable a2) { throw new UnsupportedOperationException("not written yet"); }
    public static void logFatal(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void logIssue(int a0, String a1, Throwable a2) { throw new UnsupportedOperationException("not written yet"); }
    public void logLine(int a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public void logMessage(int a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public static void logRaw(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void logThrowable(int a0, String a1, Throwable a2) { throw new UnsupportedOperationException("not written yet"); }
    public void logWarning(int a0, String a1, Throwable a2) { throw new UnsupportedOperationException("not written yet"); }
    public int traceLevel;
    public static void printError(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void printLog(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void recordEvent(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void reportError(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void reportError(int a0, String a1, Throwable a2) { throw new UnsupportedOperationException("not written yet"); }
    public void reportEvent(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void reportException(int a0, String a1, Throwable a2) { throw new UnsupportedOperationException("not written yet"); }
    public void reportQueue(AudioQueue a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public void saveNote(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public int apiLogLevel;
    public Vector<String> apiLogQueue;
    public int clearLogFlag;
    public StringBuilder logBuffer;
    public static boolean logEnabled;
    public void writeLog(int a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public void writeLog(int a0, String a1) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (d) settings storage
    public String altDir;
    public String baseDir;
    public Hashtable<String,String> cachedDefaults;
    public Hashtable<String,String> cachedValues;
    public static String configFile;
    public Hashtable configSettings;
    public Hashtable<String,String> defaultsMap;
    public boolean initComplete;
    public static int instanceCount;
    public Hashtable<String,String> overrides;
    public boolean ready;
    public static String secondaryConfigFile;
    public static boolean skipDocParams;
    public Hashtable<String,String> storedValues;
    public String tempDir;
    public String userDir;
    public String configFileNameEx;
    public static int configVersion;
    public int expectedConfigVersion;
    public static int prevConfigVersion;
    public int resetSettingsOnVersionChange;
    public String shortUserDirectory;
    public String storageDir;
    public String userDirectory;
    public int autoCfgSave;
    public QuariVia config;
    public String getApiValue(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean getBool(String a0, boolean a1) { throw new UnsupportedOperationException("not written yet"); }
    public boolean getBoolSetting(String a0, boolean a1) { throw new UnsupportedOperationException("not written yet"); }
    public int getByte(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int getCfgFlag(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int getCfgInt(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public String getCfgString(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public String getCfgValue(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public int getInt(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int getIntSetting(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public long getLongSetting(String a0, long a1) { throw new UnsupportedOperationException("not written yet"); }
    public long getLongSetting(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public URL getPageUrl() { throw new UnsupportedOperationException("not written yet"); }
    public String getSetting(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public String getSetting(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public String getStored(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String getString(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public String getStringSetting(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String getValue(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public QuariVia settings;
    public String keySuffix(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void loadDefaults() { throw new UnsupportedOperationException("not written yet"); }
    public String lookupDefault(Hashtable<String,String> a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public String parseSettings(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public void putString(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public int readIntSetting(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public static void resetDefaults() { throw new UnsupportedOperationException("not written yet"); }
    public void resetSettings(boolean a0, boolean a1, int a2) { throw new UnsupportedOperationException("not written yet"); }
    public void resetSettingsTo(boolean a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveValue(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveValue(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void saveIntSetting(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public void saveSetting(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public void saveSetting(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public void saveStringSetting(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public void scheduleSave(boolean a0, boolean a1, int a2) { throw new UnsupportedOperationException("not written yet"); }
    public void setInt(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public void setIntSetting(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public void setParam(String a0, String a1, boolean a2, int a3, boolean a4) { throw new UnsupportedOperationException("not written yet"); }
    public void setValue(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public void writeIntSetting(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (e) worker-thread state
    public int aecBufferFactor;
    public int aecCounter;
    public boolean aecDisabled;
    public int aecFrameLen;
    public String aecInfo;
    public long aecInitStart;
    public int aecIssues;
    public Object aecLock = new Object();
    public long aecPauseUntil;
    public int aecState;
    public String defaultHost;
    public int hostFallback;
    public long lastPlaybackTime;
    public static int libCounter;
    public String libVersion;
    public int pauseMode;
    public String separator;
    public String webLibSetting;
    public String libDir;
    public String badServers;
    public String changedServers;
    public boolean closing;
    public int codecProfile;
    public String contactList;
    public String contactListAll;
    public boolean contactListPending;
    public String customFfplayCmd;
    public String customLevel;
    public String customPixFmt;
    public String customPlayCmd;
    public String customProfile;
    public String customRecordCmd;
    public String defaultRecordCmd;
    public int defaultWidth;
    public String dnsAAnswer;
    public int dnsADone;
    public int dnsAPending;
    public String dnsSrvAnswer;
    public int dnsSrvDone;
    public int dnsSrvPending;
    public String dnsSrvQueue;
    public int endpointMode;
    public String existingContacts;
    public int externalRecorder;
    public int fallbackWidth;
    public Process ffmpegProcess;
    public BufferedReader ffmpegStderr;
    public BufferedReader ffmpegStdout;
    public Process ffplayProcess;
    public BufferedReader ffplayStderr;
    public BufferedReader ffplayStdout;
    public int fileInputMode;
    public String fileSep;
    public static boolean fullStopRequested;
    public String h264Extra;
    public String h264Level;
    public String h264PixFmt;
    public String h264Profile;
    public String lastDnsAName;
    public String lastDnsSrvName;
    public long lastRestartTime;
    public String localAddress;
    public int localAddrLookups;
    public String missingContacts;
    public boolean outgoingRingDisabled;
    public int overrideHeight;
    public int overrideWidth;
    public String pendingWrites;
    public QuariVia phone;
    public int playCfg;
    public boolean playStopping;
    public boolean playSuppressed;
    public int playVideoMode;
    public int recordPort;
    public boolean recordStopping;
    public boolean recordSuppressed;
    public long restartCount;
    public int restartDelay;
    public AsyncTask runningTask;
    public String sdpName;
    public String sessionId;
    public boolean sipBusy;
    public boolean sipRestarting;
    public static boolean sipRestartRequested;
    public ConfigStore sipStack;
    public static boolean stopMode;
    public boolean stopping;
    public int useAltDns;
    public int videoCfg;
    public String videoDeviceName;
    public ActiveCall videoEndpoint;
    public int videoMode;
    public String videoTargetIp;
    public String workDirPath;
    public int verbosity;
    public boolean shuttingDown;
    public int maxQueueSize;
    public int[] queueTimes;
    public static int exceptionHandling;
    public static boolean testEnabled;
    public int osType;
    public int activeDnsThreads;
    public String downloadedText;
    public long downloadToMemory;
    public int ftpAccess;
    public String ftpHost;
    public String ftpUrl;
    public String fileSeparator;
    public int defaultUploadMode;
    public int pendingUploadMode;
    public String recordUploadUrl;
    public int serviceLevel;
    public int uploadMode;
    public String uploadUrl;
    public String lastRecordFile;
    public String pendingUploads;
    public static int uploadCounter;
    public long lastActivity;
    public int downloadFallback;
    public String libCacheDir;
    public String nativeLibUrl;
    public String serverUrl;
    public Object codecLock = new Object();
    public G7221 g7221;
    public static boolean appExiting;
    public String httpUploadUrl;
    public String httpUploadUrlFallback;
    public long lastHttpUploadTime;
    public int recordKeepSetting;
    public boolean stopRequested;
    public boolean terminateRequested;
    public String tlsProtocolSetting;
    public int uploadRetryMode;
    public boolean inetWatchdogEnabled;
    public long lastInetCheckTime;
    public int managerCheckState;
    public boolean randomizeTiming;
    public boolean stopped;
    public boolean wakeUpRequested;
    public boolean connected;
    public int buildId;
    public String libExtOverride;
    public int nativeAudioDisabled;
    public int nativeAudioOffAt;
    public int playErrorScore;
    public int playHandle;
    public Mediaench playMediaench;
    public int recErrorScore;
    public int recHandle;
    public Mediaench recMediaench;
    public static int volumeCheckMode;
    public int webFallback;
    public String webLibPath;
    public String workDir;
    public String publicIp;
    public static int upnpMode;
    public boolean accessDenied;
    public int configuredPort;
    public String detectedPublicIp;
    public int detectedPublicPort;
    public static boolean forceWideRandomPorts;
    public long lastUdpReceived;
    public int localUdpPort;
    public Mediaench mediaench;
    public int mediaenchWaitMs;
    public int natBindPort;
    public NatChecker natChecker;
    public boolean natCheckFailed;
    public long natCheckStart;
    public int natCheckState;
    public static int natDetectMode;
    public int natLocalPort;
    public int natMatch;
    public static int natRecheck;
    public int publicPort;
    public boolean randomPorts;
    public int savedPort;
    public long serverDateExpiry;
    public String serverDomain;
    public int serverMonth;
    public int serverYear;
    public String stunPublicIp;
    public int stunPublicPort;
    public static String stunServer1;
    public String stunServerHost;
    public int udpFailCount;
    public boolean wideRandomPorts;
    public int lastLocalPort;
    public int bandwidthOverride;
    public int bitrateOverride;
    public String cacheDir;
    public int cacheIndex;
    public int complexityOverride;
    public int decodeCount;
    public int dtxOverride;
    public int fecOverride;
    public String fileExtension;
    public int forcedMode;
    public boolean initFailed;
    public String installDir;
    public Object loadLock = new Object();
    public long loadStamp;
    public int nativeMode;
    public String opusSource;
    public int packetlossOverride;
    public boolean preferWebLoad;
    public int sampleRateOverride;
    public int silenceCount;
    public boolean use32BitLib;
    public int vbrOverride;
    public boolean webLoadForced;
    public int audioRoute;
    public int directState;
    public int gatewayState;
    public int initState;
    public long lastChatTime;
    public long ownerThreadId;
    public boolean pushConfigured;
    public static int pushLicense;
    public static boolean pushLocked;
    public static int pushSetting;
    public static boolean shutdownRequested;
    public long startTime;
    public int videoSetting;
    public String localDomain;
    public int authLevel;
    public boolean encv2;
    public int keyA;
    public int keyB;
    public int keyC;
    public int keyD;
    public static int level;
    public byte magic;
    public int protocol;
    public boolean fastPoll;
    public long lastWarningTime;
    public TunnelThread tunnel;
    public QuariVia api;
    public int clientPortNum;
    public int defaultPort;
    public static Locale LOCALE;
    public String sdpBody;
    public int serverPort;
    public int allowMultiple;
    public int callCount;
    public String clientCertPath;
    public int connectCapability;
    public long connectStartTime;
    public Proxy detectedProxy;
    public int forcedPort;
    public int frameKey1;
    public int frameKey2;
    public int frameKey3;
    public int frameKey4;
    public int frameMarker;
    public static int keyOffset;
    public String keyStorePassword;
    public String keyStoreType;
    public long lastReceiveTime;
    public long lastRegisterTime;
    public boolean multiConnect;
    public int osVersion;
    public static boolean permissionDenied;
    public String proxyAuthHeader;
    public boolean proxyEnabled;
    public boolean proxyFirst;
    public String proxyHostSetting;
    public int proxyPortSetting;
    public String proxyString;
    public String proxyUser;
    public boolean randomizeTos;
    public boolean reregisterOnReconnect;
    public javax.net.ssl.SSLContext sslContext;
    public int tlsFailures;
    public String tlsProtocol;
    public int tlsSendState;
    public int tlsVerifyLevel;
    public int tosMode;
    public int unreachable;
    public byte xorKey;
    public static int xorLevel;
    public int tcpNoDelay;
    public String defaultServerUrl;
    public int libCopyIndex;
    public boolean webcamFailed;
    public long webcamInitTime;
    public Object webcamLock = new Object();
    public LinkedList<String> webcamNames;
    public int webcamState;
    public boolean webcamWebLoad;
    public StringBuilder cachedNotifications;
    public ConfigStore callMgr;
    public String certAltDir;
    public String certDir;
    public static String certHost;
    public String certReason;
    public String connectHost;
    public boolean connectingFlag;
    public int connectPort;
    public String domainName;
    public int errorRepeats;
    public String folderPrefix;
    public static int forceTls;
    public long lastCommandTime;
    public int lastRestart;
    public long lastSessionTime;
    public int maxLine;
    public int maxStreams;
    public int popupState;
    public QuariVia quariVia;
    public static boolean resetFlag;
    public boolean restartRequested;
    public int sessionCount;
    public boolean sessionReset;
    public long sessionStart;
    public int sipLevel;
    public int startupState;
    public int stateFlag;
    public int tcpListenPort;
    public int tlsListenPort;
    public String tlsProtocolPref;
    public static boolean udpBlocked;
    public static boolean udpBlocked2;
    public int udpListenPort;
    public static boolean unregisterOnExit;
    public static int versionCode;
    public boolean waitingFlag;

    // ===== (f) Attach / lifecycle
    public void attach(QuariVia a0) { throw new UnsupportedOperationException("not written yet"); }
    public static NetUtil getInstance() { return current; }
    public int getOnlineState() { throw new UnsupportedOperationException("not written yet"); }
    public void initDialing() { throw new UnsupportedOperationException("not written yet"); }
    public static Session instance() { throw new UnsupportedOperationException("not written yet"); }
    public void notifyStateChange(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public void recordRestart(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void refresh() { throw new UnsupportedOperationException("not written yet"); }
    public void refreshServer() { throw new UnsupportedOperationException("not written yet"); }
    public void requestRestart(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void resetPlatform() { throw new UnsupportedOperationException("not written yet"); }
    public boolean setIdle(boolean a0, int a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public static void terminateAll() { throw new UnsupportedOperationException("not written yet"); }
    public void touchCommand() { throw new UnsupportedOperationException("not written yet"); }
    public void updatePort() { throw new UnsupportedOperationException("not written yet"); }

    // ===== (f) DNS / NAT / network / proxy
    public void addKnownAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String alternateAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String basicAuthHeader(String a0, String a1, String a2) { throw new UnsupportedOperationException("not written yet"); }
    public String bindHost() { throw new UnsupportedOperationException("not written yet"); }
    public boolean canAskProxyAuth() { throw new UnsupportedOperationException("not written yet"); }
    public void configureNetwork(String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7) { throw new UnsupportedOperationException("not written yet"); }
    public boolean detectNetworkChange(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public String digestAuthHeader(String a0, String a1, String a2, String a3, String a4) { throw new UnsupportedOperationException("not written yet"); }
    public void enterDefaultMode(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void enterPrimaryMode(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void enterSecondaryMode(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public int fastNetworkLevel() { throw new UnsupportedOperationException("not written yet"); }
    public String getDnsServer(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public int getLatency() { throw new UnsupportedOperationException("not written yet"); }
    public String getLocalAddrFromGoogle() { throw new UnsupportedOperationException("not written yet"); }
    public String getLocalIp() { throw new UnsupportedOperationException("not written yet"); }
    public int getLocalPort() { throw new UnsupportedOperationException("not written yet"); }
    public boolean hasNetworkPermission() { throw new UnsupportedOperationException("not written yet"); }
    public boolean hasPendingReceive() { throw new UnsupportedOperationException("not written yet"); }
    public boolean hasPendingRequest() { throw new UnsupportedOperationException("not written yet"); }
    public boolean hasPendingSend() { throw new UnsupportedOperationException("not written yet"); }
    public String hostForPort(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isConnectionStable() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isExtIpKnown(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isIgnoredIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isPrimaryMode() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isSecondaryMode() { throw new UnsupportedOperationException("not written yet"); }
    public String lookupHost(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int lookupPort(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public void markHostFailed(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public int networkType() { throw new UnsupportedOperationException("not written yet"); }
    public void onExternalIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String proxyAddress(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public int proxyPort(int a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public int receiveBufferSize() { throw new UnsupportedOperationException("not written yet"); }
    public void reportNetworkProblem() { throw new UnsupportedOperationException("not written yet"); }
    public String resolveA(String a0, boolean a1, int a2) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveAddress(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public java.net.InetAddress resolveAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveHost(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void resolveHost(String a0, boolean a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveName(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveServer(String a0, boolean a1) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveServerAddr(String a0, int a1, String a2, boolean a3) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveSrv(String a0, boolean a1, int a2) { throw new UnsupportedOperationException("not written yet"); }
    public int routeFor(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int runInetCheck(boolean a0, boolean a1) { throw new UnsupportedOperationException("not written yet"); }
    public int sendBufferSize() { throw new UnsupportedOperationException("not written yet"); }
    public void setLocalIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String toHostName(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String toServerAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public int udpRecvBuf() { throw new UnsupportedOperationException("not written yet"); }
    public int udpSendBuf() { throw new UnsupportedOperationException("not written yet"); }
    public boolean upnpAllowed() { throw new UnsupportedOperationException("not written yet"); }
    public boolean useShortConnectTimeout() { throw new UnsupportedOperationException("not written yet"); }
    public boolean wasHostReachable(String a0) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (f) File transfer bookkeeping
    public void accountFileTransfer(String a0, long a1) { throw new UnsupportedOperationException("not written yet"); }
    public void handleDownloadedFile(boolean a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public void reportDownloadError(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (f) HIDDEN/ENCRYPTED - do not implement a decoder
    public String decode(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public String decodeCredential(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String decodeString(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String decodeString(byte[] a0, int a1, int a2) { throw new UnsupportedOperationException("not written yet"); }
    public String decrypt(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String decryptString(boolean a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public static byte[] deriveKey(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String getStoredValue(int a0) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (f) LICENCE CHECK - keep in force
    public void applyFeatureLimits() { throw new UnsupportedOperationException("not written yet"); }
    public void checkGeo(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public void checkLicense(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void inputLicenseKey(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isPrivilegedBuild() { throw new UnsupportedOperationException("not written yet"); }
    public static boolean isTunnelLicensed() { throw new UnsupportedOperationException("not written yet"); }
    public void lccErrDisplay() { throw new UnsupportedOperationException("not written yet"); }
    public void verifyLicense() { throw new UnsupportedOperationException("not written yet"); }

    // ===== (f) Media, codecs, native libraries, video
    public void applyBrandSettings() { throw new UnsupportedOperationException("not written yet"); }
    public void applyEncryptionSeries() { throw new UnsupportedOperationException("not written yet"); }
    public void applyIms3gpp() { throw new UnsupportedOperationException("not written yet"); }
    public void applyJobTime() { throw new UnsupportedOperationException("not written yet"); }
    public boolean audioProcessingAllowed() { throw new UnsupportedOperationException("not written yet"); }
    public boolean canLoadNative() { throw new UnsupportedOperationException("not written yet"); }
    public String defaultNumberRewriteRules() { throw new UnsupportedOperationException("not written yet"); }
    public int getAudioCfg() { throw new UnsupportedOperationException("not written yet"); }
    public String getCodecNameAlt(String a0, boolean a1, int a2) { throw new UnsupportedOperationException("not written yet"); }
    public String getCodecNameById(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public String getFfmpegPath(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public String getFmtp(Object a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public String getFmtpParams(Object a0, int a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public int getMaxFps(Object a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int getMaxWidth(Object a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int getProfileBitrate(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int getProfileLevel(Object a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int getVideoCodec(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public int getVideoDevice(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public void getVideoDevices() { throw new UnsupportedOperationException("not written yet"); }
    public int getVideoLevel(Object a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public static boolean hasDeviceSettings() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isAecAvailable() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isCommDeviceEnabled() { throw new UnsupportedOperationException("not written yet"); }
    public static boolean isVideoEnabled() { throw new UnsupportedOperationException("not written yet"); }
    public static boolean isVideoSupported() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isWebLoadEnabled(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String listVideoDevices(int a0, boolean a1) { throw new UnsupportedOperationException("not written yet"); }
    public boolean loadFallbackLibrary(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean loadLibrary(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean loadLocalLibrary(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean loadSystemLibrary(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String localize(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String mergeCustomValue(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public boolean needsCodecCap() { throw new UnsupportedOperationException("not written yet"); }
    public String parseRtpExtraHeader(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public int performanceScore() { throw new UnsupportedOperationException("not written yet"); }
    public void refreshMixers() { throw new UnsupportedOperationException("not written yet"); }
    public void setLanguage(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void setLocale(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public static void setVideoEnabled(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public void setVoiceRecUpload(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void startLocalStream(Object a0, int a1, String a2, String a3) { throw new UnsupportedOperationException("not written yet"); }
    public void styleComponent(javax.swing.JLabel a0) { throw new UnsupportedOperationException("not written yet"); }
    public void styleComponent(javax.swing.JButton a0) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (f) SIP / call / server control
    public void autoProvision(String a0, boolean a1, boolean a2, int a3) { throw new UnsupportedOperationException("not written yet"); }
    public boolean canRegister() { throw new UnsupportedOperationException("not written yet"); }
    public boolean canUseGateway() { throw new UnsupportedOperationException("not written yet"); }
    public int connectionType() { throw new UnsupportedOperationException("not written yet"); }
    public String getAccountKey() { throw new UnsupportedOperationException("not written yet"); }
    public String getAppPackageName() { throw new UnsupportedOperationException("not written yet"); }
    public int getPushState(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public int getPushStatus() { throw new UnsupportedOperationException("not written yet"); }
    public String getServerContacts(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public int getServerType() { throw new UnsupportedOperationException("not written yet"); }
    public int getVolume(boolean a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public boolean hasCallsActive() { throw new UnsupportedOperationException("not written yet"); }
    public boolean hasPendingRegistration() { throw new UnsupportedOperationException("not written yet"); }
    public String httpApiRequest(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isIdle() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isInCall() { throw new UnsupportedOperationException("not written yet"); }
    public boolean isKnownServer(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isSipStackRunning() { throw new UnsupportedOperationException("not written yet"); }
    public void notifyPeer(ActiveCall a0, int a1, String a2, String a3) { throw new UnsupportedOperationException("not written yet"); }
    public void resetSipStack() { throw new UnsupportedOperationException("not written yet"); }
    public void sendAnswer(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void sendData(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void sendNotification(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void sendStatus(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void setPushNotifications(int a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public void setPushState(int a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public String sourceAddress() { throw new UnsupportedOperationException("not written yet"); }
    public void stopSessions(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public String toOpCode(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void updateServerAddr(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }

    // ===== (f) TLS / HTTPS / packet framing
    public int buildKeyPacket(byte[] a0, byte a1, boolean a2, boolean a3, boolean a4) { throw new UnsupportedOperationException("not written yet"); }
    public int certState(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public int detectHandshake(byte[] a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public boolean enableTls(int a0) { throw new UnsupportedOperationException("not written yet"); }
    public int encrypt(byte[] a0, int a1, byte[] a2, int a3, boolean a4) { throw new UnsupportedOperationException("not written yet"); }
    public void initHttps() { throw new UnsupportedOperationException("not written yet"); }
    public void loadCertificates() { throw new UnsupportedOperationException("not written yet"); }
    public void prepareHttps() { throw new UnsupportedOperationException("not written yet"); }
    public void prepareTls() { throw new UnsupportedOperationException("not written yet"); }
    public void setupHttps() { throw new UnsupportedOperationException("not written yet"); }
    public int unchunk(byte[] a0, int a1, byte[] a2, int a3) { throw new UnsupportedOperationException("not written yet"); }
}
