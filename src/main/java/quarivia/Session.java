package quarivia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Session {
    static NetUtil current;
    /** In the user directory: the log file (while file logging is on) and the persisted settings. */
    static final String LOG_FILE = "quarivia.log", STORE_FILE = "settings.properties";
    /** Start bookkeeping that a settings reset keeps. */
    static final Set<String> KEPT_ON_RESET = new HashSet<>(Arrays.asList("oldcommandline", "oldserverdetails", "prevconfigversion"));
    private final Hashtable<String,String> apiValues = new Hashtable<>();
    private final Object logLock = new Object();
    private final long createdAt = now();
    private final File storeFile;
    private int idCounter, appliedLevel = 5;
    private File logFile;
    private PrintWriter logWriter;

    /** User directory ${user.home}/.quarivia/, whose persisted settings are read back; then the built-in defaults. */
    public Session() {
        String home = normalizeDir(System.getProperty("user.home", ""));
        userDir = userDirectory = homeDirectory = home + ".quarivia" + File.separator;
        baseDir = getExecPath();
        altDir = home;
        tempDir = normalizeDir(System.getProperty("java.io.tmpdir", ""));
        storeFile = new File(userDir, STORE_FILE);
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(storeFile)) { p.load(in); } catch (Exception e) { /* nothing stored yet */ }
        for (String k : p.stringPropertyNames()) storedValues.put(k, p.getProperty(k));
        if (this instanceof NetUtil) current = (NetUtil) this;
        loadDefaults();
    }

    private static String key(String name) { return name.trim().toLowerCase(Locale.ROOT); }
    private static String formatNow(String pattern) { return new SimpleDateFormat(pattern).format(new Date()); }
    private static String osName() { return property("os.name").toLowerCase(Locale.ROOT); }
    private static String stamp(String line) { return formatNow("HH:mm:ss.SSS") + " " + line; }

    /** One log line to the console (logtoconsole != 0), the log file and the log window. */
    private void emit(String text) {
        String line = stamp(text);
        if (logToConsole != 0) System.out.println(line);
        synchronized (logLock) { if (logWriter != null) logWriter.println(line); }
        if (phone != null && phone.logframe != null) phone.logframe.appendLine(line);
    }

    private void saveStore() {
        Properties p = new Properties();
        p.putAll(storedValues);
        synchronized (storeFile) {
            storeFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(storeFile)) { p.store(out, "QuariVia settings"); }
            catch (IOException e) { log(2, "ERROR,cannot save settings to " + storeFile + ": " + e); }
        }
    }

    // ===== (a) Address utilities
    public String addressToString(java.net.InetAddress a0) {
        if (a0 == null) return "";
        String s = a0.getHostAddress();
        if (cropIpv6ScopeId && s.indexOf('%') > 0) s = s.substring(0, s.indexOf('%'));
        return s;
    }
    public String addressToString(java.net.InetSocketAddress a0) { throw new UnsupportedOperationException("not written yet"); }
    public String endpointString(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public String formatAddress(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public boolean hasPort(String a0) {
        String s = a0 == null ? "" : a0.trim();
        if (s.toLowerCase(Locale.ROOT).startsWith("sip:")) s = s.substring(4);
        else if (s.toLowerCase(Locale.ROOT).startsWith("sips:")) s = s.substring(5);
        if (s.indexOf(';') >= 0) s = s.substring(0, s.indexOf(';'));
        if (s.startsWith("[")) return s.indexOf("]:") > 0;
        return s.indexOf(':') > 0 && s.indexOf(':') == s.lastIndexOf(':');
    }
    public String hostOf(java.net.InetAddress a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isIpAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isLanAddress(String a0) {
        InetAddress a = ipLiteral(a0);
        return a != null && (a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isLoopbackAddress()
            || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc));
    }
    public boolean isLocalAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isLoopbackIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isPrivateIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isReservedIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isSameSubnet(String a0, String a1) {
        InetAddress a = ipLiteral(a0), b = ipLiteral(a1);
        if (a == null || b == null || a.getClass() != b.getClass()) return false;
        // the prefix of the local interface that holds the first address, else the usual LAN prefix
        int prefix = a instanceof Inet4Address ? 24 : 64;
        try {
            NetworkInterface ni = NetworkInterface.getByInetAddress(a);
            if (ni != null) for (InterfaceAddress ia : ni.getInterfaceAddresses())
                if (a.equals(ia.getAddress())) prefix = ia.getNetworkPrefixLength();
        } catch (Exception e) { }
        byte[] x = a.getAddress(), y = b.getAddress();
        for (int i = 0; i < prefix; i++)
            if (((x[i / 8] >> (7 - i % 8)) & 1) != ((y[i / 8] >> (7 - i % 8)) & 1)) return false;
        return true;
    }
    public boolean isValidAddr(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isValidAddress(String a0) {
        String h = hostPart(a0);
        if (h.equalsIgnoreCase("localhost")) return true;
        // a name with no dot and no colon is an operator code, not a server address
        if (h.length() < 1 || (h.indexOf('.') < 0 && h.indexOf(':') < 0) || h.startsWith(".") || h.endsWith(".")) return false;
        for (int i = 0; i < h.length(); i++) {
            char c = h.charAt(i);
            if (!Character.isLetterOrDigit(c) && ".-_:%".indexOf(c) < 0) return false;
        }
        return true;
    }
    public boolean isValidIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isValidParams(String a0) {
        return a0 != null && a0.trim().length() > 0 && a0.trim().matches("[\\w.-]+=[^;=]*(;\\s*[\\w.-]+=[^;=]*)*;?");
    }
    public String normalizeIp(String a0, int a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public String parseTargetIp(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String withPort(String a0, int a1) {
        String s = a0 == null ? "" : a0.trim();
        String params = "";
        if (s.indexOf(';') >= 0) { params = s.substring(s.indexOf(';')); s = s.substring(0, s.indexOf(';')); }
        // a bare IPv6 literal gets its brackets so the port stays separate
        if (!s.startsWith("[") && s.indexOf(':') != s.lastIndexOf(':')) s = "[" + s + "]";
        return s + ":" + a1 + params;
    }

    // ===== (a) Bytes ↔ text
    public static String bytesToStr(byte[] a0, int a1, int a2) { return bytesToString(a0, a1, a2); }
    public static String bytesToString(byte[] a0, int a1, int a2) { return new String(a0, a1, a2, StandardCharsets.UTF_8); }
    public static String decodeBytes(byte[] a0, int a1, int a2) { return bytesToString(a0, a1, a2); }
    public static byte[] packetToBytes(String a0) { return stringToBytes(a0); }
    public static byte[] stringToBytes(String a0) { return a0.getBytes(StandardCharsets.UTF_8); }
    public static byte[] stringToBytesEnc(String a0, String a1) {
        try { return a0.getBytes(a1); } catch (java.io.UnsupportedEncodingException e) { return stringToBytes(a0); }
    }
    public static byte[] strToBytes(String a0) { return stringToBytes(a0); }

    // ===== (a) Clock and date
    public static long createSaveToken() { return now(); }
    public static long currentTime() { return now(); }
    public static long currentTimeMs() { return now(); }
    public static String dateString() { return formatNow("yyyy-MM-dd"); }
    public static String dateTimeString() { return formatNow("yyyy-MM-dd_HH-mm-ss"); }
    public static String getDateString() { return dateString(); }
    public static String getDateTimeString() { return dateTimeString(); }
    public static long getTickCount() { return now(); }
    public static String getTimestamp() { return formatNow("yyyy-MM-dd HH:mm:ss"); }
    public static String getTimeString() { return timeString(); }
    public static long now() { return System.currentTimeMillis(); }
    public static long nowMillis() { return now(); }
    public static String timeString() { return formatNow("HH-mm-ss"); }
    public long uptimeMillis() { return now() - createdAt; }

    // ===== (a) Files, paths, URLs
    public void applyDirectory(String a0) {
        if (a0 == null || a0.length() < 1) return;
        java.io.File f = new java.io.File(a0);
        if (f.isDirectory()) return;
        if (f.mkdirs()) log(5, "EVENT, created directory " + a0);
        else log(2, "WARNING, cannot create directory " + a0);
    }
    public String changeExtension(String a0, String a1) { return withExtension(a0, a1); }
    public String codeBase() {
        try { return phone.getCodeBase().toString(); } catch (Throwable e) { return new File(getExecPath()).toURI().toString(); }
    }
    public boolean copyFile(String a0, String a1) {
        try { Files.copy(Paths.get(a0), Paths.get(a1), StandardCopyOption.REPLACE_EXISTING); return true; }
        catch (Exception e) { logError(3, "copy " + a0 + " to " + a1, e); return false; }
    }
    public URL createUrl(String a0) { return toUrl(a0); }
    public void deleteFile(String a0) { new File(a0).delete(); }
    public String ensureTrailingSeparator(String a0) { return normalizeDir(a0); }
    public String extractFileName(String a0) { return a0.substring(Math.max(a0.lastIndexOf('/'), a0.lastIndexOf('\\')) + 1); }
    public boolean fileExists(String a0) { return a0 != null && new File(a0).isFile(); }
    public boolean fileExists(String a0, int a1) { return fileExists(a0) && new File(a0).length() > a1; }
    public boolean fileIsLarger(String a0, int a1) { return fileExists(a0, a1); }
    public String fixPath(String a0) { return a0.replace('/', File.separatorChar).replace('\\', File.separatorChar); }
    public String getAppDir() { return getExecPath(); }
    public String getBaseUrl() { return codeBase(); }
    public String getCodeBase() { return codeBase(); }
    public String getCodeBasePath() { return codeBase(); }
    public String getExecPath() {
        try {
            File f = new File(Session.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return normalizeDir((f.isFile() ? f.getParentFile() : f).getPath());
        } catch (Exception e) { return normalizeDir(System.getProperty("user.dir", "")); }
    }
    public long getFileLength(String a0) { return new File(a0).length(); }
    public String getFileName(String a0) { return extractFileName(a0); }
    public String getMirrorHost() { return codeBase(); }
    public boolean isBadFile(String a0) { File f = new File(a0); return !f.isFile() || !f.canRead(); }
    public boolean isCorrupt(String a0) { return isBadFile(a0); }
    public boolean isFileBlocked(String a0) { return isBadFile(a0); }
    public boolean isFileInvalid(String a0) { return isBadFile(a0); }
    public boolean isFileUsable(String a0, int a1) { return fileExists(a0, a1); }
    public String loadFileText(String a0) { return readFile(a0); }
    public String normalizeDir(String a0) { return a0.length() == 0 || a0.endsWith("/") || a0.endsWith("\\") ? a0 : a0 + File.separator; }
    public String normalizeFileName(String a0) { return a0.replaceAll("[^A-Za-z0-9._-]", "_"); }
    public String parentPath(String a0) {
        String p = new java.io.File(trimPath(a0)).getParent();
        return p == null ? "" : p;
    }
    public String readFile(String a0) {
        try { return new String(Files.readAllBytes(Paths.get(a0)), StandardCharsets.UTF_8); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public String resolvePath(String a0) {
        if (a0 == null) return "";
        String r = a0.trim();
        if (r.equals("~") || r.startsWith("~/") || r.startsWith("~\\")) r = System.getProperty("user.home") + r.substring(1);
        // %NAME% and ${NAME} take the environment variable, else the system property of that name
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("%([A-Za-z0-9_.]+)%|\\$\\{([A-Za-z0-9_.]+)\\}").matcher(r);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String n = m.group(1) != null ? m.group(1) : m.group(2);
            String v = System.getenv(n);
            if (v == null) v = System.getProperty(n);
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
    public void saveFile(String a0, String a1) { writeTextFile(a1, a0, false); }
    public URL toUrl(String a0) {
        try { return new URL(a0); } catch (MalformedURLException e) { throw new IllegalArgumentException(a0, e); }
    }
    public String trimPath(String a0) {
        String s = a0 == null ? "" : a0.trim();
        if (s.length() > 1 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'")))
            s = s.substring(1, s.length() - 1).trim();
        return s;
    }
    public void waitForFile(String a0, long a1) {
        File f = new File(a0);
        for (long end = now() + a1, last = -1, len; now() < end; last = len, sleep(500))
            if ((len = f.length()) > 0 && len == last) return;
    }
    public String withExtension(String a0, String a1) {
        int dot = a0.lastIndexOf('.');
        return (dot > Math.max(a0.lastIndexOf('/'), a0.lastIndexOf('\\')) ? a0.substring(0, dot) : a0) + "." + a1;
    }
    public void writeBinaryFile(byte[] a0, int a1, String a2) {
        try (OutputStream out = new FileOutputStream(a2)) { out.write(a0, 0, a1); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public void writeTextFile(String a0, String a1, boolean a2) {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(a0, a2), StandardCharsets.UTF_8)) { w.write(a1); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    // ===== (a) Number/bool → text
    public static String boolStr(boolean a0) { return boolToString(a0); }
    public static String boolToStr(boolean a0) { return boolToString(a0); }
    public static String boolToString(boolean a0) { return a0 ? "true" : "false"; }
    public static int compareInt(int a0, int a1) { return Integer.compare(a0, a1); }
    public static String floatStr(float a0) { return Float.toString(a0); }
    public static String formatDuration(long a0) { return String.format("%d.%03d s", a0 / 1000, Math.abs(a0 % 1000)); }
    public String formatInt(int a0) { return intToString(a0); }
    public static String inetToString(int a0) { return String.valueOf(a0); }
    /** Notifications waiting for API_Poll. */
    final List<String> notifications = new ArrayList<>();
    boolean idle;
    public static String instanceInfo(int a0) { return intToString(a0) + " (pid " + ProcessHandle.current().pid() + ")"; }
    public static String intStr(int a0) { return intToString(a0); }
    public static String intToStr(int a0) { return intToString(a0); }
    public static String intToString(int a0) { return Integer.toString(a0); }
    public static String intToString(byte a0) { return Integer.toString(a0); }
    public static String longStr(long a0) { return longToString(a0); }
    public static String longToStr(long a0) { return longToString(a0); }
    public static String longToString(long a0) { return Long.toString(a0); }
    public static String longToString(int a0) { return Integer.toString(a0); }
    public static String preferIpvToString(int a0) { return String.valueOf(a0); }
    public static String protocolName(int a0) {
        // the transport codes of the "transport" setting: 0 udp, 1 tcp, 2 tls; the others by number
        return a0 == 0 ? "udp" : a0 == 1 ? "tcp" : a0 == 2 ? "tls" : String.valueOf(a0);
    }
    public static String pushStateToString(int a0) { return "pushstate " + a0; }
    public static String toStr(int a0) { return intToString(a0); }

    // ===== (a) Platform / system
    public int buildVersion() { return buildNumber; }
    public String downloadLibExtension() { return libExtension(); }
    public String getLibExtension() { return libExtension(); }
    public String getNativeLibExtension() { return libExtension(); }
    public int getProcessorSpeed() { return Runtime.getRuntime().availableProcessors() * 1000; }
    public static String getStackTraceString(Throwable a0) {
        StringWriter w = new StringWriter();
        if (a0 != null) a0.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
    public static String getSysProp(String a0) { return property(a0); }
    public static String getSystemProperty(String a0) {
        try { return System.getProperty(a0, ""); } catch (SecurityException e) { return ""; }
    }
    public static boolean is32Bit() {
        String model = property("sun.arch.data.model");
        return model.length() > 0 ? model.equals("32") : !property("os.arch").contains("64");
    }
    public boolean is64BitJvm() { return !is32Bit(); }
    public static boolean isAndroid() { return isAndroid || property("java.vendor").toLowerCase(Locale.ROOT).contains("android"); }
    public static boolean isJvm32() { return is32Bit(); }
    public boolean isLinux() { return osName().contains("linux"); }
    public boolean isMac() { return osName().contains("mac"); }
    public boolean isMacOs() { return isMac(); }
    public boolean isSupportedPlatform() { return isWindows() || isLinux() || isMac(); }
    public static boolean isWindows() { return osName().startsWith("windows"); }
    public String libExtension() { return isWindows() ? "dll" : isMac() ? "dylib" : "so"; }
    public String nativeLibExtension() { return libExtension(); }
    public static String property(String a0) { return System.getProperty(a0, ""); }
    public static boolean setSystemProperty(String a0, String a1) {
        try { System.setProperty(a0, a1); return true; } catch (Exception e) { return false; }
    }

    // ===== (a) Random / ids
    public synchronized int nextId() { return ++idCounter; }
    public int nextRandom(int a0, int a1) { return randomInt(a0, a1); }
    public int random(int a0, int a1) { return randomInt(a0, a1); }
    public long randomBetween(int a0, int a1) { return randomInt(a0, a1); }
    public static int randomInt(int a0, int a1) { return a1 <= a0 ? a0 : (int) ThreadLocalRandom.current().nextLong(a0, a1 + 1L); }
    public static long randomNumber(int a0, int a1) { return randomInt(a0, a1); }
    public int randomPort(int a0, int a1) { return randomInt(a0, a1); }
    public int randomRange(int a0, int a1) { return randomInt(a0, a1); }

    // ===== (a) Sleep
    public static boolean pause(int a0) {
        try { Thread.sleep(Math.max(0, a0)); } catch (InterruptedException e) { return false; }
        NetUtil c = current;
        return c == null || !c.stopping;
    }
    public static void pause(long a0) { sleep(a0); }
    public static void sleep(int a0) { sleep((long) a0); }
    public static void sleep(long a0) { try { Thread.sleep(Math.max(0, a0)); } catch (InterruptedException e) { } }
    public static void sleepMillis(int a0) { sleep((long) a0); }
    public static void sleepMs(int a0) { sleep((long) a0); }
    public static void sleepMs(long a0) { sleep(a0); }

    // ===== (a) String / token parsing
    /** Text after the first (a2: last) a1; "" when a1 is absent. */
    public String after(String a0, String a1, boolean a2) {
        int i = a2 ? a0.lastIndexOf(a1) : a0.indexOf(a1);
        return i < 0 ? "" : a0.substring(i + a1.length());
    }
    public String afterKey(String a0, String a1) { return removeToken(a0, a1, false); }
    /** Text before the first (a2: last) a1; the whole text when a1 is absent. */
    public String before(String a0, String a1, boolean a2) {
        int i = a2 ? a0.lastIndexOf(a1) : a0.indexOf(a1);
        return i < 0 ? a0 : a0.substring(0, i);
    }
    /** Text before the first a1; when a1 is absent the whole text (a2) or "". */
    public String beforeToken(String a0, String a1, boolean a2) {
        int i = a0.indexOf(a1);
        return i < 0 ? (a2 ? a0 : "") : a0.substring(0, i);
    }
    /** Text between the first a1 and the next a2 (to the end when a2 is absent); "" without a1. a3: ignore case. */
    public String between(String a0, String a1, String a2, boolean a3) {
        String h = a3 ? a0.toLowerCase(Locale.ROOT) : a0;
        int i = h.indexOf(a3 ? a1.toLowerCase(Locale.ROOT) : a1);
        if (i < 0) return "";
        i += a1.length();
        int j = h.indexOf(a3 ? a2.toLowerCase(Locale.ROOT) : a2, i);
        return j < 0 ? a0.substring(i) : a0.substring(i, j);
    }
    public String cleanValue(String a0) {
        return trimPath(a0);
    }
    public String escape(String a0) { return a0.replace(",", "%2C").replace('\r', ' ').replace('\n', ' '); }
    public String extract(String a0, String a1, String a2, boolean a3) { return between(a0, a1, a2, a3); }
    public String extractBefore(String a0, String a1, boolean a2) { return beforeToken(a0, a1, a2); }
    public String extractBetween(String a0, String a1, String a2) { return a0.contains(a1) ? between(a0, a1, a2, false) : a0; }
    /** beforeToken, cut to at most a3 characters when a3 >= 0. */
    public String extractToken(String a0, String a1, boolean a2, int a3) {
        String s = beforeToken(a0, a1, a2);
        return a3 >= 0 && s.length() > a3 ? s.substring(0, a3) : s;
    }
    public String extractValue(String a0, String a1, String a2, boolean a3) { return between(a0, a1, a2, a3); }
    public String firstToken(String a0, String a1, boolean a2) { return before(a0, a1, a2); }
    public boolean hasValue(String a0) { return a0 != null && a0.length() > 0; }
    public boolean isNotEmpty(String a0) { return hasValue(a0); }
    public boolean isTrue(String a0, boolean a1) { return parseBool(a0, a1); }
    public boolean isTrue(boolean a0) { return a0; }
    public boolean isTrue(String a0) { return parseBool(a0, false); }
    /** The command line as trimmed, non-empty lines joined by CRLF. */
    public String normalize(String a0) {
        return Arrays.stream(a0.split("[\r\n]+")).map(String::trim).filter(l -> l.length() > 0).collect(Collectors.joining("\r\n"));
    }
    /** true/1/yes/on and false/0/no/off, ignoring case; anything else gives a1. */
    public boolean parseBool(String a0, boolean a1) {
        String v = a0 == null ? "" : a0.trim().toLowerCase(Locale.ROOT);
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on") ? true
            : v.equals("false") || v.equals("0") || v.equals("no") || v.equals("off") ? false : a1;
    }
    public java.awt.Color parseColor(String a0, java.awt.Color a1) {
        String v = a0 == null ? "" : a0.trim();
        if (v.length() < 1) return a1;
        // colour names as java.awt.Color spells them ("black", "lightgray", "light_gray"), or hex
        String n = v.replace("_", "").replace(" ", "");
        for (java.lang.reflect.Field f : java.awt.Color.class.getFields())
            if (f.getType() == java.awt.Color.class && f.getName().replace("_", "").equalsIgnoreCase(n)) {
                try { return (java.awt.Color) f.get(null); } catch (Exception e) { }
            }
        try {
            if (v.startsWith("#") || v.startsWith("0x") || v.startsWith("0X")) return java.awt.Color.decode(v);
            if (v.matches("[0-9a-fA-F]{6}")) return java.awt.Color.decode("#" + v);
        } catch (NumberFormatException e) { }
        log(3, "WARNING, unknown colour " + v);
        return a1;
    }
    public static float parseFloat(String a0, float a1) { try { return Float.parseFloat(a0.trim()); } catch (RuntimeException e) { return a1; } }
    public static int parseInt(String a0, int a1) { try { return Integer.parseInt(a0.trim()); } catch (RuntimeException e) { return a1; } }
    public static int parseIntOr(String a0, int a1) { return parseInt(a0, a1); }
    public static int parseLevel(String a0, int a1) { return parseInt(a0, a1); }
    public String removeFirstToken(String a0, String a1, boolean a2) { return after(a0, a1, a2); }
    /** Text after the first a1; when a1 is absent the whole text (a2) or "". */
    public String removeToken(String a0, String a1, boolean a2) {
        int i = a0.indexOf(a1);
        return i < 0 ? (a2 ? a0 : "") : a0.substring(i + a1.length());
    }
    public String replaceStr(String a0, String a1, String a2, boolean a3) { return replaceToken(a0, a1, a2, a3); }
    public String replaceString(String a0, String a1, String a2) { return replaceToken(a0, a1, a2); }
    public String replaceString(String a0, String a1, String a2, boolean a3) { return replaceToken(a0, a1, a2, a3); }
    public String replaceText(String a0, String a1, String a2) { return replaceToken(a0, a1, a2); }
    /** Replaces every a1 by a2; a3: ignore case. */
    public String replaceToken(String a0, String a1, String a2, boolean a3) {
        return a3 ? Pattern.compile(Pattern.quote(a1), Pattern.CASE_INSENSITIVE).matcher(a0).replaceAll(Matcher.quoteReplacement(a2)) : a0.replace(a1, a2);
    }
    public String replaceToken(String a0, String a1, String a2) { return replaceToken(a0, a1, a2, false); }
    /** Decodes %xx escapes of a value taken from a request line; '+' stays '+'. */
    public String sanitize(String a0) {
        try { return a0.indexOf('%') < 0 ? a0 : URLDecoder.decode(a0.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { return a0; }
    }
    /** Splits at blanks; a "double-quoted" part is one argument. */
    public String[] splitCommand(String a0) {
        List<String> out = new ArrayList<>();
        for (Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(a0); m.find(); ) out.add(m.group(1) != null ? m.group(1) : m.group(2));
        return out.toArray(new String[0]);
    }
    public static int toInt(String a0, int a1) { return parseInt(a0, a1); }
    public String truncateAt(String a0, String a1, boolean a2) { return beforeToken(a0, a1, a2); }

    // ===== (a) Thread naming and progress marks (used for watchdog/trace)
    public void beginThread(String a0) { nameCurrentThread(a0); }
    public void bindThreadName(String a0) { nameCurrentThread(a0); }
    public void changeThreadState(String a0) { checkpoint(a0); }
    /** Progress mark of the current thread: a trace line at log level 9. */
    public void checkpoint(String a0) { if (logLevel >= 9) log(9, "TRACE," + Thread.currentThread().getName() + " " + a0); }
    public void endThread(String a0) { checkpoint(a0); }
    public void enterThreadState(String a0) { checkpoint(a0); }
    public void markAsyncTaskLong(String a0) { checkpoint(a0); }
    public void markAsyncTaskStart(String a0) { checkpoint(a0); }
    public void markStage(String a0) { checkpoint(a0); }
    public void markStart(String a0) { checkpoint(a0); }
    public static void markThread(String a0) { nameCurrentThread(a0); }
    public static void nameCurrentThread(String a0) { Thread.currentThread().setName(a0); }
    public static void nameThread(String a0) { nameCurrentThread(a0); }
    public void registerThread(String a0) { nameCurrentThread(a0); }
    public void setCheckpoint(String a0) { checkpoint(a0); }
    public void setCurrentTask(String a0) { checkpoint(a0); }
    public void setState(String a0) { checkpoint(a0); }
    public void setThreadHigh(String a0) { Thread.currentThread().setPriority(Thread.MAX_PRIORITY); checkpoint(a0); }
    public void setThreadLow(String a0) { Thread.currentThread().setPriority(Thread.MIN_PRIORITY); checkpoint(a0); }
    public void setThreadName(String a0) { nameCurrentThread(a0); }
    public void setThreadNormal(String a0) { Thread.currentThread().setPriority(Thread.NORM_PRIORITY); checkpoint(a0); }
    public void startTask(String a0) { checkpoint(a0); }
    public void threadCheckpoint(String a0) { checkpoint(a0); }
    public void threadReady(String a0) { checkpoint(a0); }
    public void threadStarted(String a0) { checkpoint(a0); }
    public void threadWaitpoint(String a0) { checkpoint(a0); }
    public void traceReceive(String a0) { checkpoint(a0); }
    public void traceSend(String a0) { checkpoint(a0); }
    public void traceState(String a0) { checkpoint(a0); }
    public void traceTask(String a0) { checkpoint(a0); }

    // ===== (b) configuration values
    public static int platformType;
    public static int buildNumber;
    public int videoWidth;
    public static boolean keepLocale;
    public static boolean localeSet;
    public static boolean quietErrors;
    public static boolean suppressErrors;
    public static int handleExceptions;
    public String bindIp = "";
    public int bindToLocalIp;
    public static int changeSystemSettings;
    public String configFileName = "";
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
    public String favLocalIp = "";
    public static boolean fromExe;
    public String ftpAddr = "";
    public String ftpAutoProvisioning = "";
    public String ftpContacts = "";
    public int handleSipAlg;
    public boolean hasIpv4;
    public String homeDirectory = "";
    public String httpAddr = "";
    public int inet;
    public boolean ipv4Checked;
    public boolean ipv6Checked;
    public static boolean ipv6Supported;
    public boolean ipvDualStack;
    public int ipvMode;
    public static int languageId;
    public static String languageName = "";
    public static boolean linMacService;
    public boolean listenOnIpv6;
    public int loadContacts;
    public String localIp = "";
    public String localSdpIp = "";
    public int localSdpPort;
    public static Locale lowerCaseLocale = Locale.ENGLISH;
    public int maxForwards;
    public static String passPhrase = "";
    public static String platform = "";
    public int portAlt;
    public int portBase;
    public int portIndex;
    public static boolean portOverride;
    public int preferIpv;
    public int processMutedRtp;
    public int pttId;
    public static String serverAddressDefault = "";
    public boolean singleInstance;
    public static boolean skipDefaults;
    public boolean subsActive;
    public int subsBackoff;
    public int subsCount;
    public int subsCounter;
    public Thread subscriber;
    public String subsDomain = "";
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
    public String subsToken = "";
    public String subsUser = "";
    public static String upperProxy = "";
    public String upperServerAddress = "";
    public static String upperServerDomain = "";
    public static String upperServerIp = "";
    public static int upperServerTransport;
    public static boolean webPlatform;
    public static boolean winSdk;
    public int wpApiConnectPort;
    public static String proxyAddress = "";
    public static boolean serviceMode;
    public static int serviceModeType = -1;
    public String acceptHeader = "";
    public int acceptHoldChange;
    public int acceptSettingsFromSip;
    public int acceptSrvExpire;
    public String acceptText = "";
    public int ackForAuthRequest;
    public String activeBusyForward = "";
    public float actualRegisterExpiresDiv;
    public long actualRegisterExpiresVal;
    public int addContactToRoute;
    public int aecFilterLength;
    public int aecRecBuffCount;
    public int agcFast;
    public static int allowCallRedirect;
    public int allowEcho;
    public String allowEventsHeader = "";
    public int allowFirstDrop;
    public boolean allowHttpUserInteraction;
    public String allowList = "";
    public int allowRecall;
    public int allowRecordRouteComma;
    public int allowReplace;
    public int allowRuntimeCodecChange;
    public int allowShortPackets;
    public static boolean allowSimpleUdpEncrypt;
    public int allowSpeedup;
    public boolean allowTransferNotConnectedCalls;
    public int allowVendorServices;
    public static String alternateLocalPorts = "";
    public int altExternPublicIp;
    public static int alwaysAllowLowCodec;
    public int answerWithAllCodec;
    public int aqTest;
    public static int askForWhitelist;
    public int aSpeakerMode;
    public int asyncAudioOpen;
    public int asyncFileSave;
    public int audioBufferLength;
    public String audioDeviceIn = "";
    public String audioDeviceOut = "";
    public String audioDeviceRing = "";
    public int audioPlayer;
    public int audioPlayThread;
    public int audioPlayThread2;
    public int audioRecorder;
    public int audioRecThread;
    public int authType;
    public int autoAcceptDelay;
    public String autoAcceptHeader = "";
    public int autoAcceptPresenceRequests;
    public int autoDisableCodec;
    public int autoHold;
    public int autoIgnore;
    public int autoMute;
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
    public static String backupServer = "";
    public static String backupServerDomain = "";
    public static int base64Chat;
    public int beepOnConnect;
    public int beepOnIncoming;
    public int beepType;
    public String blacklist = "";
    public String blfUserList = "";
    public static int brandId;
    public static int brandingLevel;
    public int callerIdDisplay;
    public String callForwardAlways = "";
    public String callForwardOnBusy = "";
    public String callForwardOnNoAnswer = "";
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
    public static String charsetBytes = "";
    public static String charsetMedia = "";
    public static String charsetSip = "";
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
    public String deviceAddress = "";
    public static String directServerAddress = "";
    public static String directServerDomain = "";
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
    public String dndExceptions = "";
    public int dnsCanFailover;
    public int dnsLookup;
    public int dnsRecordTimeout;
    public int doubleSendRtp;
    public int dropDuplicatePackets;
    public int dtmfPayload;
    public int dtmfWait;
    public String email = "";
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
    public String exContactList = "";
    public int extCheckLocalIp;
    public String extraRegisterAccounts = "";
    public boolean fastEncrypt;
    public static String fastEncryptKey = "";
    public byte[] fastEncryptKeyData;
    public int favorizeContactAddr;
    public static int fcmSent;
    public String fineTuneHistory = "";
    public static String fixedServerAddress = "";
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
    public static String headerText = "";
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
    public static String ims3gppSmsc = "";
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
    public String jobTime = "";
    public int jsAsyncSend;
    public int jsEvents;
    public long keepAliveInterval;
    public int keepAliveType;
    public int keepDeviceAwakeInCall;
    public int keepRecFiles;
    public int keepVideoSdpOnHold;
    public int lastEpVoiceRecording;
    public static int lastHasFcm;
    public String lastPresence = "";
    public static String licenseId = "";
    public static int licenseTier;
    public int localAddrFromSock;
    public long maxCallDuration;
    public int maxJitterPackets;
    public int maxLinesEx;
    public int maxMaxSipMessageSize;
    public int maxSimCalls;
    public int maxSipMessageSize;
    public int maxVoiceRecDiff;
    public String mediaEncHext = "";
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
    public String networkChecksDomain = "";
    public int newDialogForRefer;
    public static int normalizeNumber;
    public int noStopRing;
    public static int notifyChatId;
    public String numberRewriteRules = "";
    public String numberRewriteRulesAdv = "";
    public static int offlineChat;
    public static String offlineChatText = "";
    public String oldFcmAccounts = "";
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
    public String opusExt = "";
    public boolean opusOnMac32bit;
    public int opusPayload;
    public int opusSwbPayload;
    public int opusUwbPayload;
    public int opusWbPayload;
    public static int p2pRtp;
    public static int p2pRtpEncrypt;
    public static int p2pSignaling;
    public static boolean passiveMode;
    public String password = "";
    public String passwordHash = "";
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
    public static String preconfigServerAddress = "";
    public boolean preferUserSettings;
    public int preinitWinAudio;
    public long presenceExpire;
    public String presenceUserList = "";
    public String profileStatusText = "";
    public int proximitySensor;
    public String proxyUsername = "";
    public int ptime;
    public boolean pushInitialized;
    public static int pushNotifications;
    public int pushType;
    public int pwdEncrypted;
    public int quariviaToJsMode;
    public String rDeviceId = "";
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
    public String rejectText = "";
    public boolean releaseAfterWidebandCheck;
    public boolean reloadingSettings;
    public String remoteProxyPassword = "";
    public String remoteProxyUsername = "";
    public int reopenWithDifferentSampleRate;
    public int ringInCall;
    public long ringTimeout;
    public String ringtone = "";
    public String ringtoneOut = "";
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
    public static String sdpSessionName = "";
    public int searchForLocalAddress;
    public static int sendChatIsComposing;
    public int sendEarlyAck;
    public int sendEarlyDtmf;
    public String sendEarlyDtmfText = "";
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
    public String sendMediaToIp = "";
    public int sendMediaType;
    public int sendRegisterNotifications;
    public boolean sendRegistrationEvent;
    public int sendRtpOnDisabled;
    public int sendRtpOnFailed;
    public boolean sendRtpOnMuted;
    public int sendSessionId;
    public static int sendSessionProgress;
    public String sendSipLine = "";
    public int separateAudioPlayerForEp;
    public static int separateChatDialog;
    public static int serverVadLevel;
    public static String serviceClassName = "";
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
    public String sipDomain = "";
    public int sipMsgNotifications;
    public static String sipProto = "";
    public int speakerMode;
    public int speakerphoneOutput;
    public int speakerphonePlayer;
    public String srtpSuite = "";
    public int srvAllWeight;
    public static String ssidCode = "";
    public static int ssidMatched;
    public static String ssidValue = "";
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
    public String supportList = "";
    public int syncVoiceRec;
    public static boolean systemOut;
    public static String systemUsername = "";
    public String techPrefix = "";
    public static int textMessaging;
    public long timer2Interval;
    public long timerInterval;
    public String tlsClientCertFile = "";
    public String tlsClientCertPass = "";
    public String tlsClientCertType = "";
    public String tlsContext = "";
    public int tlsPolicy;
    public String tlsVersion = "";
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
    public int useH264 = 1;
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
    /** G.711 is on unless a use_ setting or the codec list turns it off */
    public int usePcma = 1;
    public int usePcmu = 1;
    public static String userAgent = "";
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
    public static String voicemailNumber = "";
    public int voiceRecFilename;
    public String voiceRecFilenamePrefix = "";
    public int voiceRecFormat;
    public String voiceRecFtpAddr = "";
    public String voiceRecHttpAddr = "";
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
    public static String webrtcServerAddress = "";
    public int wpApiCache;
    public int wrongPubRegDetected;
    public static int xDidChange;
    public static Locale locale = Locale.ENGLISH;
    public static String tunnelServerAddress = "";
    public int aec;
    public int aecFast;
    public int aecVolume;
    public int agc;
    public int denoise;
    public static boolean hasGui;
    public static String brandName = "";
    public static boolean autoAnswer;
    public static int autoRegister;
    public static int dtmfMode;
    public static int maxLines;
    public int useRport;
    public static int vadMode;
    public static String serverAddress = "";
    public int httpUploadMode;
    public int useNativeAudio;
    public static String fcmClientId = "";
    public static String fcmGateway = "";
    public static String packageName = "";
    public String proxyPassword = "";
    public int transport;
    public static boolean autoProvisioningDisabled;
    public static int autoProvisioningMode;
    public int autoProvisioningState;
    public static String callTo = "";
    public int configOrigin;
    public static String defaultServerAddress = "";
    public static int defaultTransportType;
    public static String defaultUpperServer = "";
    public static String fallbackUpperServer = "";
    public static String forcedServerAddress = "";
    public static String gatewayAddress = "";
    public static String gatewayDomain = "";
    public boolean keepServerAddress;
    public String lastOpCode = "";
    public String opCode = "";
    public String provisionedServer = "";
    public int sipTransport;
    public String storedPassword = "";
    public static int transportLimit;
    public static int transportStartTry;
    public String upperServer = "";
    public String upperServerConfig = "";
    public static String upperServerDomains = "";
    public static int upperServerMode;
    public String vendorDomain = "vendor.invalid"; // licence exemption domains: a reserved name no server matches
    public static String presetUsername = "";
    public static int configLevel;
    public static int transportType;
    public int aecFastManual;
    public int allCallCount;
    public int allSuccCallCount;
    public String apiKey = "";
    public String archive = "";
    public int audioDeviceHash;
    public int audioDeviceHash2;
    public String bargeInHeader = "";
    public static int callMode;
    public String cmdVideoDevices = "";
    public String cmdVideoPlay = "";
    public String cmdVideoPlaySelf = "";
    public String cmdVideoRecCamera = "";
    public String cmdVideoRecScreen = "";
    public static String contactExportFtp = "";
    public String continuousCallTo = "";
    public int cpuSpeed;
    public int currTunneledCall;
    public String customSdpField = "";
    public String customSdpMediaField = "";
    public String customSipHeader = "";
    public int encryptionMode;
    public String eventTag = "";
    public int exitMethod;
    public String exitUrl = "";
    public static int fastExit;
    public String ffmpegPath = "";
    public String ffplayPath = "";
    public static String fileTransferFtp = "";
    public static String fileTransferUrl = "";
    public static String fileTransferWeb = "";
    public int h263Payload;
    public int h264Payload;
    public int h265Payload;
    public static String httpServerAddress = "";
    public int keepOldCustomValues;
    public static String knownDomain = "";
    public static String knownIp = "";
    public int lastCodecUsed;
    public static int licenseAddon;
    public int licenseCheckResult;
    public static int licenseLevel;
    public int licenseUserAbort;
    public String lineSeparator = "";
    public int mediaTos;
    public int mpeg4Payload;
    public int mvideLaunchType;
    public int networkSpeed;
    public static int previousProtocolMode;
    public String profileLevelId = "";
    public static String profilePicDownloadUrl = "";
    public static String profilePicFtp = "";
    public static int protocolMode;
    public static String quariviaForVideoUrl = "";
    public static int remoteHttpPort;
    public int remoteTcpTunnelingPort;
    public static int remoteTunnelTlsPort;
    public String rtpExtraHeader = "";
    public int rtpExtraHeaderNotify;
    public int rtpExtraHeaderProfile;
    public int sendReinviteOnNoAudio;
    public String serverApiKey = "";
    public String serverApiUrl = "";
    public String serverDomainMarker = "vendor.invalid";
    public String serverKey = "";
    public static String serverSalt = "";
    public static int serverType;
    public int setQos;
    public int sigTos;
    public int siprecSrc;
    public int siprecSrcStart;
    public int siprecSrs;
    public int siprecSrsHide;
    public String siprecSrsUri = "";
    public String sipUui = "";
    public int skipAudioDevFail;
    public String sprop = "";
    public int statJitterAll;
    public int statJitterStart;
    public int stunIsNotOkCount;
    public int stunIsNotOkCount2;
    public int stunIsNotOkCount3;
    public static int systemExit;
    public static int transportMode;
    public int transportOption;
    public static boolean useEncryption;
    public static int useTunneling;
    public int vibrate;
    public String videoAddParam1 = "";
    public String videoAddParam2 = "";
    public String videoAddParam3 = "";
    public int videoAutoAccept;
    public int videoAutoSend;
    public int videoAutoSendOnRec;
    public int videoBitrate;
    public int videoCaching;
    public String videoCodecParams = "";
    public int videoCodecUse;
    public String videoDevice = "";
    public int videoDownloadMode;
    public int videoExitMethod;
    public String videoExitUrl = "";
    public String videoExtraParams = "";
    public String videoFfConfig = "";
    public int videoFHeight;
    public int videoFps;
    public int videoFWidth;
    public int videoHoldOnStop;
    public String videoHtmlPageMode = "";
    public String videoHtmlPageName = "";
    public String videoHtmlPageNameRec = "";
    public String videoIp = "";
    public String videoLevel = "";
    public int videoLiveCache;
    public String videoMlibDirPlay = "";
    public String videoMlibDirRec = "";
    public String videoMrl = "";
    public String videoMuxer = "";
    public int videoNeedLocalPlayback;
    public int videoNetworkCache;
    public String videoPacketizationMode = "";
    public String videoParam1 = "";
    public String videoParam2 = "";
    public String videoParam3 = "";
    public String videoParam4 = "";
    public String videoParam5 = "";
    public String videoParam6 = "";
    public String videoParam7 = "";
    public String videoParam8 = "";
    public String videoParam9 = "";
    public int videoPayloadRewrite;
    public int videoPayloadRewriteRtp;
    public String videoPixelFmt = "";
    public int videoPlatform;
    public String videoPlayerAddParam1 = "";
    public String videoPlayerAddParam2 = "";
    public String videoPlayerAddParam3 = "";
    public String videoPlayerIp = "";
    public int videoPlayerLaunchMode;
    public String videoPlayerMrl = "";
    public String videoPlayerParam1 = "";
    public String videoPlayerParam2 = "";
    public String videoPlayerParam3 = "";
    public String videoPlayerParam4 = "";
    public String videoPlayerParam5 = "";
    public String videoPlayerParam6 = "";
    public String videoPlayerParam7 = "";
    public String videoPlayerParam8 = "";
    public String videoPlayerParam9 = "";
    public int videoPlayerPort;
    public int videoPort;
    public String videoProfile = "";
    public int videoQuality;
    public String videoRecAddParam1 = "";
    public String videoRecAddParam2 = "";
    public String videoRecAddParam3 = "";
    public String videoRecIp = "";
    public String videoRecMrl = "";
    public int videoRecorderLaunchMode;
    public String videoRecordParams = "";
    public String videoRecParam1 = "";
    public String videoRecParam2 = "";
    public String videoRecParam3 = "";
    public String videoRecParam4 = "";
    public String videoRecParam5 = "";
    public String videoRecParam6 = "";
    public String videoRecParam7 = "";
    public String videoRecParam8 = "";
    public String videoRecParam9 = "";
    public int videoRecPort;
    public int videoRelay;
    public int videoRelayOpenNat;
    public int videoRtpRewrite;
    public String videoScreenAddParam1 = "";
    public String videoScreenAddParam2 = "";
    public String videoScreenAddParam3 = "";
    public String videoScreenIp = "";
    public String videoScreenMrl = "";
    public String videoScreenParam1 = "";
    public String videoScreenParam2 = "";
    public String videoScreenParam3 = "";
    public String videoScreenParam4 = "";
    public String videoScreenParam5 = "";
    public String videoScreenParam6 = "";
    public String videoScreenParam7 = "";
    public String videoScreenParam8 = "";
    public String videoScreenParam9 = "";
    public int videoScreenPort;
    public String videoSdpFileName = "";
    public String videoSdpFilePath = "";
    public int videoSendSdp;
    public int videoSeparateJvm;
    public int videoSeparateLocalPlayback;
    public int videoStartPlay;
    public int videoStopOnStop;
    public int videoTestMode;
    public String videoVenc = "";
    public int videoVHeight;
    public int videoVWidth;
    public int vp8Payload;
    public int vp9Payload;
    public String wpNotificationPrefix = "";
    public static String stunServer2 = "";
    public int advancedAltCodec;
    public int advancedAltCodecSaved;
    public int advancedCodec;
    public int advancedCodecSaved;
    public boolean advancedFeatureEnabled;
    public int aecBias;
    public int aecNative;
    public int aecOrig;
    public String aecType = "";
    public int agcNative;
    public int agcOrig;
    public int basicCodec;
    public int basicCodecSaved;
    public int basicExtraCodec;
    public int basicExtraCodecSaved;
    public int basicOption;
    public static int buildType;
    public static String codec = "";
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
    public static String prefCodec = "";
    public int premiumAltCodec;
    public int premiumAltCodecSaved;
    public int premiumCodec;
    public int premiumCodecSaved;
    public int premiumThirdCodec;
    public int premiumThirdCodecSaved;
    public boolean reloadSettings;
    public int restrictedCodec;
    public String unrestrictedDomain = "unrestricted.invalid";
    public static String videoCodec = "";
    public static String videoPrefCodec = "";
    public static int featureLevel;
    public boolean advancedGui;
    public static String appUrl = "";
    public int button17Mode;
    public boolean callButtonsDisabled;
    public String defaultCallTo = "";
    public String defaultPassword = "";
    public static String defaultServer = "";
    public int extraButtonCount;
    public static boolean guiEnabled;
    public int guiLevel;
    public boolean hideLoginFields;
    public static boolean hideServer;
    public String md5 = "";
    public static String moduleName = "";
    public int passwordEncryption;
    public static String presetCallTo = "";
    public static String presetPassword = "";
    public static String presetServer = "";
    public String quariviaToJs = "";
    public String realm = "";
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
    public static String buildDate = "";
    public static int buildDay;
    public static String buildHash = "";
    public static int buildMonth;
    public static int buildYear;
    public static int callLimit;
    public static int codecMode;
    public static String compileDate = "";
    public static int conferenceMode;
    public static String configKey = "";
    public int connectMode;
    public static boolean demoMode;
    public static int denoiseMode;
    public static int echoMode;
    public static String encryptedConfig = "";
    public static int expiryDay;
    public static int expiryMonth;
    public static int expiryYear;
    public static int frameTime;
    public static boolean hideUi;
    public static String homepage = "";
    public static int iceMode;
    public int keepAliveMode;
    public static boolean lockSettings;
    public static int maxCalls;
    public static int natMode;
    public int presenceMode;
    public static boolean recordCalls;
    public static int registerTimeout;
    public static String releaseDate = "";
    public static boolean restricted;
    public static int retryCount;
    public static int rtpMode;
    public static String serverFieldHint = "";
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
    public int logLevel = 5;
    /** Takes logLevel when it was changed since the last call, else debugLevel; clamps it to
     * minloglevel/maxloglevel (when set) and makes logLevel, debugLevel and verboseLevel that value. */
    public void applyLogLevel() {
        int l = logLevel != appliedLevel ? logLevel : debugLevel;
        if (maxLogLevel > 0 && l > maxLogLevel) l = maxLogLevel;
        if (minLogLevel > 0 && l < minLogLevel) l = minLogLevel;
        appliedLevel = logLevel = debugLevel = verboseLevel = l;
    }
    /** Applies the level and showlogwindow, then opens or closes the log file: LOG_FILE in logPath (or userDir) while canLogToFile. */
    public void applyLogSettings() {
        applyLogLevel();
        showLogWindow = getBool("showlogwindow", showLogWindow);
        File f = canLogToFile ? new File(logPath.length() > 0 ? logPath : userDir, LOG_FILE) : null;
        synchronized (logLock) {
            if (Objects.equals(f, logFile)) return;
            if (logWriter != null) logWriter.close();
            logWriter = null;
            logFile = f;
            if (f == null) return;
            try {
                f.getParentFile().mkdirs();
                logWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8), true);
            } catch (IOException e) { logFile = null; System.err.println(stamp("ERROR,cannot open log file " + f + ": " + e)); }
        }
        if (logWriter != null) log(3, "EVENT,log file " + f);
    }
    public static boolean diagnosticsEnabled;
    public static boolean traceEnabled;
    public static boolean verboseEnabled;
    public static boolean debugEnabled;
    public int debugLevel = 5;
    public boolean canLogToFile;
    public static boolean canOpenLogView;
    public static boolean debugNet;
    public String logPath = "";
    public int logPolling;
    public static String logTag = "";
    public static int maxLogLevel;
    public static int minLogLevel;
    public static int useLoggerThread;
    public int verboseLevel = 5;
    public boolean debugGui;
    public int debugStreaming;
    public static boolean logcat;
    public static int logQueueSize;
    public static int logToConsole = 1;
    public int mainLogicWaitMultiplier;
    public long maxLogSize;
    public static boolean showLogWindow;
    public void debugLog(int a0, String a1) { log(a0, a1); }
    public void debugLog(String a0) { log(5, a0); }
    public static boolean debugMode;
    public static int logMode;
    public static void fatal(String a0) { logRaw(a0); }
    public void flushLogs() { synchronized (logLock) { if (logWriter != null) logWriter.flush(); } System.out.flush(); }
    public int ftpLogLevel;
    public int eventLogLevel;
    public void handleException(int a0, String a1, Throwable a2) { logError(a0, a1, a2); }
    public int uploadLogLevel;
    /** Writes the line when a0 <= logLevel: to the console (logtoconsole != 0), the log file and the log window. */
    public void log(int a0, String a1) { if (a0 <= logLevel) emit(a1); }
    public void log(int a0, String a1, Throwable a2) { logError(a0, a1, a2); }
    public void logError(int a0, String a1, Throwable a2) { if (a0 <= logLevel) emit("ERROR," + a1 + ": " + getStackTraceString(a2)); }
    public void logEvent(int a0, String a1) { log(a0, a1); }
    public void logEvent(int a0, String a1, boolean a2) { if (a2) emit(a1); else log(a0, a1); }
    public void logException(int a0, String a1, Throwable a2) { logError(a0, a1, a2); }
    public static void logException(String a0, Throwable a1) { logRaw("ERROR," + a0 + ": " + getStackTraceString(a1)); }
    public void logFailure(int a0, String a1, Throwable a2) { logError(a0, a1, a2); }
    public static void logFatal(String a0) { logRaw(a0); }
    public void logIssue(int a0, String a1, Throwable a2) { logError(a0, a1, a2); }
    public void logLine(int a0, String a1) { log(a0, a1); }
    public void logMessage(int a0, String a1) { log(a0, a1); }
    /** Last-resort line, whatever the level: through the current engine, or to stderr before one exists. */
    public static void logRaw(String a0) {
        Session c = current;
        if (c != null) c.emit(a0); else System.err.println(stamp(a0));
    }
    public void logThrowable(int a0, String a1, Throwable a2) { logError(a0, a1, a2); }
    public void logWarning(int a0, String a1, Throwable a2) { if (a0 <= logLevel) emit("WARNING," + a1 + ": " + getStackTraceString(a2)); }
    public int traceLevel;
    public static void printError(String a0) { logRaw(a0); }
    public static void printLog(String a0) { logRaw(a0); }
    public void recordEvent(String a0) { log(5, "EVENT," + a0); }
    public static void reportError(String a0) { logRaw(a0); }
    public void reportError(int a0, String a1, Throwable a2) { logError(a0, a1, a2); }
    public void reportEvent(String a0) { log(5, "EVENT," + a0); }
    public void reportException(int a0, String a1, Throwable a2) { logError(a0, a1, a2); }
    public void reportQueue(AudioQueue a0, String a1) { log(5, "EVENT," + a1); }
    public void saveNote(String a0, String a1) { putString(a0, a1); }
    public int apiLogLevel;
    public Vector<String> apiLogQueue;
    public int clearLogFlag;
    public StringBuilder logBuffer;
    public static boolean logEnabled;
    public void writeLog(int a0, String a1, boolean a2) { logEvent(a0, a1, a2); }
    public void writeLog(int a0, String a1) { log(a0, a1); }

    // ===== (d) settings storage
    public String altDir = "";
    public String baseDir = "";
    public Hashtable<String,String> cachedDefaults = new Hashtable<>();
    public Hashtable<String,String> cachedValues = new Hashtable<>();
    public static String configFile = "";
    public Hashtable configSettings = new Hashtable<String,String>();
    public Hashtable<String,String> defaultsMap = new Hashtable<>();
    public boolean initComplete;
    public static int instanceCount;
    public Hashtable<String,String> overrides = new Hashtable<>();
    public boolean ready;
    public static String secondaryConfigFile = "";
    public static boolean skipDocParams;
    public Hashtable<String,String> storedValues = new Hashtable<>();
    public String tempDir = "";
    public String userDir = "";
    public String configFileNameEx = "";
    public static int configVersion;
    public int expectedConfigVersion;
    public static int prevConfigVersion;
    public int resetSettingsOnVersionChange;
    public String shortUserDirectory = "";
    public String storageDir = "";
    public String userDirectory = "";
    public int autoCfgSave;
    public QuariVia config;
    public String getApiValue(String a0) { return apiValues.getOrDefault(key(a0), ""); }
    public boolean getBool(String a0, boolean a1) { return parseBool(getString(a0, boolToString(a1)), a1); }
    public boolean getBoolSetting(String a0, boolean a1) { return getBool(a0, a1); }
    public int getByte(String a0, int a1) { return getInt(a0, a1); }
    public int getCfgFlag(String a0, int a1) { return getInt(a0, a1); }
    public int getCfgInt(String a0, int a1) { return getInt(a0, a1); }
    public String getCfgString(String a0, String a1) { return getString(a0, a1); }
    public String getCfgValue(String a0) { return getValue(a0); }
    /** An int setting; true/false read as 1/0, anything unparsable gives a1. */
    public int getInt(String a0, int a1) {
        String v = getString(a0, intToString(a1)).trim();
        return v.equalsIgnoreCase("true") ? 1 : v.equalsIgnoreCase("false") ? 0 : parseInt(v, a1);
    }
    public int getIntSetting(String a0, int a1) { return getInt(a0, a1); }
    public long getLongSetting(String a0, long a1) { try { return Long.parseLong(getString(a0, longToString(a1)).trim()); } catch (NumberFormatException e) { return a1; } }
    public long getLongSetting(String a0, int a1) { return getLongSetting(a0, (long) a1); }
    /** The page whose query string holds parameters: setting "pageurl"; null when not set. */
    public URL getPageUrl() {
        String u = getString("pageurl", "");
        try { return u.length() > 0 ? new URL(u) : null; } catch (MalformedURLException e) { return null; }
    }
    public String getSetting(int a0) { return getStoredValue(a0); }
    public String getSetting(String a0, String a1) { return getString(a0, a1); }
    public String getStored(String a0) { return getValue(a0); }
    /** A setting: overrides (API, command line), then config files, then persisted values, then a1.
     * a1 is remembered in defaultsMap as the key's default (for "DEF"). */
    public String getString(String a0, String a1) {
        String k = key(a0), v = overrides.get(k);
        if (v == null) v = (String) configSettings.get(k);
        if (v == null) v = storedValues.get(k);
        if (a1 != null) defaultsMap.putIfAbsent(k, a1);
        return v != null ? v : a1;
    }
    public String getStringSetting(String a0) { return getValue(a0); }
    public String getValue(String a0) { return getString(a0, ""); }
    public QuariVia settings;
    public String keySuffix(String a0) { return a0.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_"); }
    /** The built-in defaults: DefaultSettings and ResetHandler. */
    public void loadDefaults() {
        if (this instanceof NetUtil) new DefaultSettings((NetUtil) this).applyDefaults();
        new ResetHandler(this).resetState();
    }
    public String lookupDefault(Hashtable<String,String> a0, String a1) { return a0 == null ? null : a0.get(key(a1)); }
    /** Reads name=value lines (# starts a comment) into configSettings. Returns the server details
     * (serveraddress, proxyaddress, upperserver as found in this text), "" when none. */
    public String parseSettings(String a0, int a1) {
        StringBuilder server = new StringBuilder();
        int count = 0;
        for (String line : a0.split("[\r\n]+")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 1) continue;
            String k = key(line.substring(0, eq)), v = line.substring(eq + 1).trim();
            if (v.length() > 1 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') v = v.substring(1, v.length() - 1).trim();
            configSettings.put(k, v);
            count++;
            if (k.equals("serveraddress") || k.equals("proxyaddress") || k.equals("upperserver")) server.append(k).append('=').append(v).append(';');
        }
        if (logLevel >= 5) log(5, "EVENT,config parsed (" + a1 + "): " + count + " settings");
        return server.toString();
    }
    /** Persists a value in STORE_FILE under the user directory. */
    public void putString(String a0, String a1) {
        storedValues.put(key(a0), a1 == null ? "" : a1);
        saveStore();
    }
    public int readIntSetting(String a0, int a1) { return getInt(a0, a1); }
    public static void resetDefaults() { getInstance().loadDefaults(); }
    /** a0: wipes the persisted settings (keeping the start bookkeeping KEPT_ON_RESET); a1: clears the caches. */
    public void resetSettings(boolean a0, boolean a1, int a2) {
        if (logLevel >= 3) log(3, "EVENT,reset settings (" + a2 + ")");
        if (a0) {
            storedValues.keySet().retainAll(KEPT_ON_RESET);
            saveStore();
        }
        if (a1) {
            cachedValues.clear();
            cachedDefaults.clear();
        }
    }
    public void resetSettingsTo(boolean a0, int a1) { resetSettings(true, a0, a1); }
    public String resolveValue(String a0, String a1) { String v = resolveValue(a0); return v.length() > 0 ? v : a1; }
    /** Expands ${name} from the system properties or the environment; unknown names stay. */
    public String resolveValue(String a0) {
        Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(a0);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String v = System.getProperty(m.group(1), System.getenv(m.group(1)));
            m.appendReplacement(b, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        return m.appendTail(b).toString();
    }
    public void saveIntSetting(String a0, int a1) { setInt(a0, a1); }
    public void saveSetting(String a0, String a1) { putString(a0, a1); }
    public void saveSetting(String a0, int a1) { setInt(a0, a1); }
    public void saveStringSetting(String a0, String a1) { putString(a0, a1); }
    /** The reset ConfigLoader schedules on a changed configversion; done at once, so the store on disk
     * is already reset when this start goes on reading it. */
    public void scheduleSave(boolean a0, boolean a1, int a2) { resetSettings(a0, a1, a2); }
    public void setInt(String a0, int a1) { putString(a0, intToString(a1)); }
    public void setIntSetting(String a0, int a1) { setInt(a0, a1); }
    /** Applies one parameter as an override. a3 is its source: 777 = command line, any other source
     * counts as set through the API (see getApiValue). a2 also persists it. a4: the value is a default. */
    public void setParam(String a0, String a1, boolean a2, int a3, boolean a4) {
        setValue(a0, a1);
        if (a3 != 777) apiValues.put(key(a0), a1);
        if (a2) putString(a0, a1);
    }
    public void setValue(String a0, String a1) { overrides.put(key(a0), a1); }
    public void writeIntSetting(String a0, int a1) { setInt(a0, a1); }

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
    /** the packets an audio queue holds before it drops (setting audioqueuemaxsize) */
    public int maxQueueSize = 30;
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
    public static String stunServer1 = "";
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
    public static Locale LOCALE = Locale.ENGLISH;
    public String sdpBody = "";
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
    public String connectHost = "";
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
    /** Stores the back-references to the main object and makes this the current engine. */
    public void attach(QuariVia a0) {
        phone = quariVia = settings = config = api = a0;
        if (this instanceof NetUtil) current = (NetUtil) this;
    }
    public static NetUtil getInstance() { return current; }
    /** 2 registered, 1 the stack runs but is not registered, 0 not started. */
    public int getOnlineState() { return sipStack == null || sipStack.stopped ? 0 : sipStack.regState == ConfigStore.REG_REGISTERED ? 2 : 1; }
    public void initDialing() {
        // ED-137 radio sessions carry the PTT state in RTP that keeps flowing while nobody talks,
        // so muted RTP is processed there; the processmutedrtp key read next can still change it
        if (ed137 > 0 && processMutedRtp < 1) processMutedRtp = 1;
    }
    public static Session instance() { return current; }
    public void notifyStateChange(int a0) { sendNotification("STATE," + a0); }
    public void recordRestart(String a0) {
        lastRestart++;
        log(3, "EVENT,restart " + a0 + " (" + lastRestart + ")");
    }
    /** Refreshes the local domain name (the host name less its first label), which mail greetings use. */
    public void refresh() {
        try {
            String h = InetAddress.getLocalHost().getCanonicalHostName();
            localDomain = h.indexOf('.') > 0 && ipLiteral(h) == null ? h.substring(h.indexOf('.') + 1) : h;
        } catch (Exception e) {
            localDomain = "localdomain";
        }
    }
    public void refreshServer() {
        String s = phone != null ? phone.GetFieldServer() : serverAddress;
        serverAddress = s == null ? "" : s.trim();
        serverDomain = hostPart(serverAddress);
    }
    /** The part named stopped working: WpApi restarts itself on its next pass when restartRequested is set. */
    public void requestRestart(String a0) {
        log(3, "EVENT,restart requested: " + a0);
        restartRequested = true;
    }
    public void resetPlatform() {
        platform = "";
        webPlatform = false;
        desktopPlatform = false;
        serviceMode = false;
        linMacService = false;
        winSdk = false;
    }
    /** a0: the host app went idle (or back); a1 the reason, a2 notify the pages. True when the state changed. */
    public boolean setIdle(boolean a0, int a1, boolean a2) {
        if (idle == a0) return false;
        idle = a0;
        log(4, "EVENT,idle " + a0 + " (" + a1 + ")");
        if (a2) sendNotification("IDLE," + (a0 ? 1 : 0));
        return true;
    }
    /** Window closing: marks the current engine as stopping and closes its log file. */
    public static void terminateAll() {
        appExiting = true;
        NetUtil c = current;
        if (c == null) return;
        c.stopping = c.shuttingDown = c.stopRequested = c.terminateRequested = true;
        c.canLogToFile = false;
        c.applyLogSettings();
    }
    public void touchCommand() { lastActivity = now(); }
    public void updatePort() {
        // API ports by platform: desktop 18421/18422, web 19421/19422, service 18521/18522, sdk 18621/18622
        if (winSdk) { portBase = 18622; portAlt = 18622; wpApiConnectPort = 18621; }
        else if (serviceMode) { portBase = 18522; portAlt = 18522; wpApiConnectPort = 18521; }
        else if (webPlatform) { portBase = 19422; portAlt = 0; wpApiConnectPort = 19421; }
        else { portBase = 18422; portAlt = 18422; wpApiConnectPort = 18421; }
    }

    // ===== (f) DNS / NAT / network / proxy
    public void addKnownAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String alternateAddress(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String basicAuthHeader(String a0, String a1, String a2) { throw new UnsupportedOperationException("not written yet"); }
    public String bindHost() { throw new UnsupportedOperationException("not written yet"); }
    public boolean canAskProxyAuth() { throw new UnsupportedOperationException("not written yet"); }
    public void configureNetwork(String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7) {
        // a0..a7: inet, hasipv4, hasipv6, preferipv, listenonipv6, bindip, serveraddress, proxyaddress;
        // the configured ones are already in their fields, the empty ones are filled from this host
        try { inet = Integer.parseInt(a0.trim()); } catch (Exception e) { }
        boolean v4 = false, v6 = false;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
                    if (ia instanceof Inet4Address) v4 = true;
                    else if (!ia.isLinkLocalAddress()) v6 = true;
                }
            }
        } catch (Exception e) {
            logError(3, "ipv check", e);
        }
        ipv4Checked = true;
        ipv6Checked = true;
        ipv6Supported = v6;
        if (a1 == null || a1.length() < 1) hasIpv4 = v4 || !v6;
        if (a2 == null || a2.length() < 1) {
            InetAddress s = ipLiteral(hostPart(a6)), p = ipLiteral(hostPart(a7));
            if (s instanceof Inet6Address || p instanceof Inet6Address) enableIpv6 = true;
        }
        if (a5 != null && a5.trim().length() > 0) bindIp = a5.trim();
    }
    public boolean detectNetworkChange(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    /**
     * The Digest answer (MD5, qop auth when offered) to the challenge a0 for uri a1, method a2, user
     * a3 and password a4; with no password the md5 setting is taken as the precomputed user:realm:password hash.
     */
    public String digestAuthHeader(String a0, String a1, String a2, String a3, String a4) {
        String realm = ConfigStore.param(a0, "realm"), nonce = ConfigStore.param(a0, "nonce"), opaque = ConfigStore.param(a0, "opaque");
        boolean qop = Arrays.asList(ConfigStore.param(a0, "qop").split(",")).contains("auth");
        String ha1 = (a4 == null || a4.length() < 1) && md5.length() > 0 ? md5 : md5Hex(a3 + ":" + realm + ":" + a4);
        String ha2 = md5Hex(a2 + ":" + a1), cnonce = ConfigStore.newId(), nc = "00000001";
        String response = md5Hex(ha1 + ":" + nonce + ":" + (qop ? nc + ":" + cnonce + ":auth:" : "") + ha2);
        return "Digest username=\"" + a3 + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + a1
            + "\", response=\"" + response + "\", algorithm=MD5" + (qop ? ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"" : "")
            + (opaque.length() > 0 ? ", opaque=\"" + opaque + "\"" : "");
    }
    static String md5Hex(String a0) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : java.security.MessageDigest.getInstance("MD5").digest(stringToBytes(a0))) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    public void enterDefaultMode(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void enterPrimaryMode(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void enterSecondaryMode(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public int fastNetworkLevel() {
        // the configured network speed class (cfgnetworkspeed); 0 when none is configured
        return networkSpeed > 0 ? networkSpeed : 0;
    }
    public String getDnsServer(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public int getLatency() {
        return measuredLatency;
    }
    public String getLocalAddrFromGoogle() { throw new UnsupportedOperationException("not written yet"); }
    /** The configured local IP, else the address of this host that faces the SIP server (no packet is sent). */
    public String getLocalIp() {
        if (localIp.length() > 0) return localIp;
        String to = sipStack != null && sipStack.routeHost.length() > 0 ? sipStack.routeHost : hostPart(serverAddress);
        try (DatagramSocket d = new DatagramSocket()) {
            d.connect(InetAddress.getByName(to.length() > 0 ? to : "127.0.0.1"), 5060);
            String a = addressToString(d.getLocalAddress());
            return a.length() > 0 && !a.equals("0.0.0.0") ? a : "127.0.0.1";
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }
    public int getLocalPort() { return sipStack != null ? sipStack.localPort : 0; }
    public boolean hasNetworkPermission() { throw new UnsupportedOperationException("not written yet"); }
    public boolean hasPendingReceive() { return sipStack != null && sipStack.regState == ConfigStore.REG_REGISTERING; }
    public boolean hasPendingRequest() { return sipStack != null && !sipStack.pending.isEmpty(); }
    public boolean hasPendingSend() { return sipStack != null && !sipStack.actions.isEmpty(); }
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
    public java.net.InetAddress resolveAddress(String a0) {
        String h = hostPart(a0);
        if (h.length() < 1) return null;
        try {
            return InetAddress.getByName(h);
        } catch (Exception e) {
            log(5, "EVENT, cannot resolve " + h);
            return null;
        }
    }
    public String resolveHost(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void resolveHost(String a0, boolean a1, boolean a2) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveName(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveServer(String a0, boolean a1) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveServerAddr(String a0, int a1, String a2, boolean a3) { throw new UnsupportedOperationException("not written yet"); }
    public String resolveSrv(String a0, boolean a1, int a2) { throw new UnsupportedOperationException("not written yet"); }
    public int routeFor(String a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    public int runInetCheck(boolean a0, boolean a1) { throw new UnsupportedOperationException("not written yet"); }
    public int sendBufferSize() { throw new UnsupportedOperationException("not written yet"); }
    public void setLocalIp(String a0) {
        localIp = a0 == null ? "" : a0.trim();
        InetAddress a = ipLiteral(localIp);
        try {
            if (a != null && NetworkInterface.getByInetAddress(a) == null)
                log(2, "WARNING, localip " + localIp + " is not an address of this host");
        } catch (Exception e) { }
    }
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

    // ===== (f) hidden or encrypted values: they are used as they are, nothing here decodes them
    public String decode(String a0, int a1) { return a0 == null ? "" : a0; }
    public String decodeCredential(String a0) {
        // credentials are used as configured: nothing here decodes a hidden value
        return a0 == null ? "" : a0;
    }
    public String decodeString(String a0) { return a0 == null ? "" : a0; }
    public String decodeString(byte[] a0, int a1, int a2) { return bytesToString(a0, a1, a2); }
    public String decrypt(String a0) { return a0 == null ? "" : a0; }
    public String decryptString(boolean a0, String a1) {
        // no decryption: the stored text is used as it is
        return a1 == null ? "" : a1;
    }
    /** The key material of the fast packet encryption: the configured key's bytes. */
    public static byte[] deriveKey(String a0) { return a0 == null ? new byte[0] : a0.getBytes(java.nio.charset.StandardCharsets.UTF_8); }
    /** The setting stored under the opaque id a0 (its decimal text); "" if none. Decodes nothing. */
    public String getStoredValue(int a0) { return getValue(intToString(a0)); }

    // ===== (f) LICENCE CHECK - keep in force
    public void applyFeatureLimits() {
        // the extra video codecs follow the premium audio codecs' limit
        if (featureLevel < 40 && featureGrade < 2) {
            extraVideoCodec = 0;
            extraVideoAltCodec = 0;
        }
    }
    public void checkGeo(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public void checkLicense(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public void inputLicenseKey(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isPrivilegedBuild() {
        return licenseLevel >= 50;
    }
    public static boolean isTunnelLicensed() {
        return licenseLevel >= 40;
    }
    public void lccErrDisplay() { throw new UnsupportedOperationException("not written yet"); }
    public void verifyLicense() {
        licenseUserAbort = 0;
        String key = getSetting("lickey", getSetting("licensekey", "")).trim();
        if (key.length() < 1) {
            licenseCheckResult = 0;
            return;
        }
        // no verifier ships with this build and none may be made here: a key fails closed
        licenseCheckResult = 1;
        log(1, "ERROR, license key cannot be verified");
    }

    // ===== (f) Media, codecs, native libraries, video
    public void applyBrandSettings() {
        brandingLevel = getIntSetting("brandinglevel", brandingLevel);
        headerText = getSetting("headertext", headerText == null ? "" : headerText);
        log(5, "EVENT, brand " + brandId + " level " + brandingLevel);
    }
    public void applyEncryptionSeries() {
        // series 2 and up frame the tunnel with the second encryption version
        encv2 = encryptionSeries >= 2;
        log(5, "EVENT, encryption series " + encryptionSeries + " method " + encryptionMethod);
    }
    public void applyIms3gpp() {
        // IMS mode turns the 3GPP features on by default; the ims3gpp_* keys read next can change each
        if (ims3gpp > 0) {
            if (ims3gppSms < 1) ims3gppSms = 1;
            if (ims3gppUssd < 1) ims3gppUssd = 1;
            if (ims3gppPhoneNum < 1) ims3gppPhoneNum = 1;
        } else {
            ims3gppSms = 0;
            ims3gppUssd = 0;
            ims3gppPhoneNum = 0;
        }
    }
    public void applyJobTime() {
        // jmin with jhour (-1: every hour) gives the job time as "HH:MM" ("*:MM")
        if (jobMinute > 59 || jobHour > 23) {
            log(2, "WARNING, invalid job time " + jobHour + ":" + jobMinute);
            return;
        }
        jobTime = (jobHour < 0 ? "*" : (jobHour < 10 ? "0" : "") + jobHour) + ":" + (jobMinute < 10 ? "0" : "") + jobMinute;
        log(5, "EVENT, job time " + jobTime);
    }
    public boolean audioProcessingAllowed() {
        // with hardware media (1) the device does echo, noise and gain processing itself
        return hardwareMedia != 1;
    }
    public boolean canLoadNative() { return Mediaench.canUseNative(this); }
    public String defaultNumberRewriteRules() {
        String d = lookupDefault(defaultsMap, "numrewriterules");
        return d == null ? "" : d;
    }
    public int getAudioCfg() { throw new UnsupportedOperationException("not written yet"); }
    /** the A lookup of the alternate-DNS path: the same resolution as resolveA */
    public String getCodecNameAlt(String a0, boolean a1, int a2) { return resolveA(a0, a1, a2); }
    /** The video codecs: SDP encoding name and the codec id the ffmpeg task switches on (-1020 H.264 ... -1029 H.265). */
    static final String[] VIDEO_CODEC_NAMES = { "H264", "MP4V-ES", "H263-1998", "H261", "theora", "VP8", "MPV", "VP9", "H265" };
    static final int[] VIDEO_CODEC_IDS = { -1020, -1021, -1022, -1023, -1024, -1025, -1027, -1028, -1029 };
    public String getCodecNameById(int a0) {
        for (int i = 0; i < VIDEO_CODEC_IDS.length; i++)
            if (VIDEO_CODEC_IDS[i] == a0) return VIDEO_CODEC_NAMES[i];
        return "";
    }
    /** The video codecs to offer as payload type and SDP name, the preferred one (videoPrefCodec) first; use_h264 and the like turn them on. */
    public List<Object[]> videoCodecs() {
        List<Object[]> l = new ArrayList<>();
        int[] use = { useH264, useMpeg4, useH263, useH261, useTheora, useVp8, useMpeg2, useVp9, useH265 };
        int[] pt = { h264Payload > 0 ? h264Payload : 96, mpeg4Payload > 0 ? mpeg4Payload : 101, h263Payload > 0 ? h263Payload : 100, 31, 102,
            vp8Payload > 0 ? vp8Payload : 97, 32, vp9Payload > 0 ? vp9Payload : 98, h265Payload > 0 ? h265Payload : 99 };
        for (int i = 0; i < use.length; i++)
            if (use[i] > 0) {
                Object[] c = { pt[i], VIDEO_CODEC_NAMES[i] };
                if (videoPrefCodec.replace(".", "").equalsIgnoreCase(VIDEO_CODEC_NAMES[i])) l.add(0, c); else l.add(c);
            }
        return l;
    }
    /** ffmpeg (true) or ffplay (false): the ffmpegpath/ffplaypath setting, else the program beside us or on the PATH. */
    public String getFfmpegPath(boolean a0) {
        String set = a0 ? ffmpegPath : ffplayPath, name = (a0 ? "ffmpeg" : "ffplay") + (isWindows() ? ".exe" : "");
        if (set.length() > 0) return set;
        List<String> dirs = new ArrayList<>(List.of(baseDir));
        dirs.addAll(List.of(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)));
        for (String d : dirs)
            if (d.length() > 0 && new File(d, name).canExecute()) {
                String f = new File(d, name).getPath();
                if (a0) ffmpegPath = f; else ffplayPath = f;
                log(5, "EVENT,found " + f);
                return f;
            }
        log(3, "WARNING," + name + " not found");
        return name;
    }
    /** The video part of the far end's SDP (a0 is the call); "" without one. */
    String videoSdpOf(Object a0) {
        String sdp = a0 instanceof ActiveCall ? ((ActiveCall) a0).getSdpText() : "";
        int i = sdp.indexOf("m=video");
        return i < 0 ? "" : sdp.substring(i);
    }
    /** The a=fmtp value of payload type a1 in the far end's video. */
    public String getFmtp(Object a0, int a1) {
        return between(videoSdpOf(a0), "a=fmtp:" + a1 + " ", "\r", false).trim();
    }
    /** The far end's H.264 fmtp parameters when they hold a profile-level-id, which also sets the ffmpeg profile, level and pixel format (h264Profile...). */
    public String getFmtpParams(Object a0, int a1, boolean a2) {
        String fmtp = getFmtp(a0, a1).replace(" ", ""), id = between(fmtp + ";", "profile-level-id=", ";", false).trim();
        if (!id.matches("[0-9a-fA-F]{6}")) return "";
        int profile = Integer.parseInt(id.substring(0, 2), 16), level = Integer.parseInt(id.substring(4, 6), 16);
        h264Profile = profile == 66 ? "baseline" : profile == 77 ? "main" : "high";
        h264Level = level / 10 + "." + level % 10;
        h264PixFmt = "yuv420p";
        h264Extra = "";
        return fmtp;
    }
    /** The frame rate the far end asks (a=framerate, fmtp max-fr), else the video_fps setting. */
    public int getMaxFps(Object a0, int a1) {
        String v = between(videoSdpOf(a0), "a=framerate:", "\r", false).trim();
        if (v.length() < 1) v = between(getFmtp(a0, a1) + ";", "max-fr=", ";", false);
        try { return v.length() > 0 ? (int) Double.parseDouble(v.trim()) : videoFps; } catch (NumberFormatException e) { return videoFps; }
    }
    /** The bandwidth in kbit/s for the video: the far end's b=AS, else the video_bandwidth setting. */
    public int getMaxWidth(Object a0, int a1) {
        return parseInt(between(videoSdpOf(a0), "b=AS:", "\r", false), videoBandwidth);
    }
    /** The port of the video line of an SDP, a1 when it has none. */
    public int getProfileBitrate(String a0, int a1) {
        String m = between(a0, "m=video ", " ", false);
        return parseInt(m, a1);
    }
    /** 1 when the far end takes H.264 only in single NAL units (packetization-mode=0). */
    public int getProfileLevel(Object a0, int a1) {
        return getFmtp(a0, a1).replace(" ", "").contains("packetization-mode=0") ? 1 : 0;
    }
    /** The codec id of a video payload type a0 (its name in the far end's SDP, else in ours); H.264 when unknown. */
    public int getVideoCodec(int a0) {
        String name = between(videoSdpOf(videoEndpoint), "a=rtpmap:" + a0 + " ", "/", false).trim();
        for (Object[] c : videoCodecs())
            if (name.length() < 1 && (int) c[0] == a0) name = (String) c[1];
        for (int i = 0; i < VIDEO_CODEC_NAMES.length; i++)
            if (VIDEO_CODEC_NAMES[i].equalsIgnoreCase(name)) return VIDEO_CODEC_IDS[i];
        return -1020;
    }
    /** The RTP payload type of video setting a0 (the one chosen for the call), else the first we offer. */
    public int getVideoDevice(int a0) {
        List<Object[]> l = videoCodecs();
        return a0 > 0 ? a0 : l.isEmpty() ? 96 : (int) l.get(0)[0];
    }
    /** The cameras ffmpeg finds; the first is used when none is chosen. */
    public void getVideoDevices() {
        String l = listVideoDevices(1, false);
        videoDeviceList = l;
        if ((videoDeviceName == null || videoDeviceName.length() < 1) && l.length() > 0) videoDeviceName = firstToken(l, "\r\n", false).trim();
        log(5, "EVENT,video devices: " + l.replace("\r\n", ", "));
    }
    public String videoDeviceList = "";
    /** The quality level of the video (video_quality): 1-2 QCIF, 3-4 QVGA, 5-8 VGA, 9-10 UXGA, 11-12 1080p, 13-17 1440p, above 4K; 0 HD. */
    public int getVideoLevel(Object a0, int a1) {
        return videoQuality;
    }
    public static boolean hasDeviceSettings() {
        try {
            return javax.sound.sampled.AudioSystem.getMixerInfo().length > 0;
        } catch (Throwable e) {
            return false;
        }
    }
    public boolean isAecAvailable() {
        // the native echo canceller or, failing it, the built-in Java one, until an init disables it
        return !aecDisabled;
    }
    public boolean isCommDeviceEnabled() { throw new UnsupportedOperationException("not written yet"); }
    public static boolean isVideoEnabled() {
        return isVideoSupported() && videoEnabled;
    }
    public static boolean isVideoSupported() {
        // video runs in windows of its own (ffplay and the local preview)
        return !java.awt.GraphicsEnvironment.isHeadless();
    }
    public boolean isWebLoadEnabled(String a0) { return isTrue(a0); }
    /** The cameras as ffmpeg lists them (cmd_video_devices, else dshow, avfoundation or v4l2), one a line. */
    public String listVideoDevices(int a0, boolean a1) {
        String cmd = cmdVideoDevices.length() > 0 ? cmdVideoDevices.replace("FFMPEGPATH", getFfmpegPath(true))
            : getFfmpegPath(true) + (isWindows() ? " -hide_banner -list_devices true -f dshow -i dummy"
                : isMac() ? " -hide_banner -f avfoundation -list_devices true -i \"\"" : " -hide_banner -sources v4l2");
        StringBuilder out = new StringBuilder();
        try {
            Process p = new ProcessBuilder(splitCommand(cmd)).redirectErrorStream(true).start();
            boolean video = true;
            for (String l : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
                if (l.contains("audio devices")) video = false;
                String name = isLinux() ? (l.trim().startsWith("/dev/") ? l.trim().split("\\s")[0] : "")
                    : l.indexOf('"') >= 0 && !l.contains("Alternative name") && !l.contains("(audio)") ? between(l, "\"", "\"", false)
                    : isMac() && l.matches(".*\\[\\d+\\] .*") ? l.substring(l.lastIndexOf("] ") + 2).trim() : "";
                if (video && name.length() > 0) out.append(name).append("\r\n");
            }
            p.waitFor();
        } catch (Exception e) {
            logError(3, "list video devices", e);
        }
        return out.toString();
    }
    public boolean loadFallbackLibrary(String a0) {
        // the other build of the library: "...x32" for "...x64" and the reverse
        if (!a0.endsWith("x32") && !a0.endsWith("x64")) return false;
        return loadSystemLibrary(a0.substring(0, a0.length() - 3) + (a0.endsWith("x64") ? "x32" : "x64"));
    }
    public boolean loadLibrary(String a0) {
        try { System.loadLibrary(a0); log(5, "EVENT,library " + a0 + " loaded"); return true; }
        catch (Throwable e) { log(5, "EVENT,library " + a0 + " not loaded from the library path: " + e); return false; }
    }
    public boolean loadLocalLibrary(String a0) {
        // beside the program: its folder (the jar's, or the classes folder) and the "native" folder in
        // it or beside it (the build puts its natives in target/native)
        String app = getExecPath(), file = System.mapLibraryName(a0);
        for (String dir : new String[] { app, app + "native", new File(app).getParent() + File.separator + "native" }) {
            File f = new File(dir, file);
            if (!f.isFile()) continue;
            try { System.load(f.getAbsolutePath()); log(5, "EVENT,library loaded from " + f); return true; }
            catch (Throwable e) { logWarning(3, "cannot load " + f, e); }
        }
        return false;
    }
    public boolean loadSystemLibrary(String a0) { return loadLibrary(a0) || loadLocalLibrary(a0); }
    public String localize(String a0) {
        // no translation tables ship with the phone: every text is its own English original
        return a0 == null ? "" : a0;
    }
    public String mergeCustomValue(String a0, String a1, boolean a2) {
        // a1 holds lines (CRLF, LF or the configured line separator) added to a0; with a2 a new line
        // replaces the old ones of its name (the text before ':'), else only exact repeats are dropped
        String sep = lineSeparator == null || lineSeparator.length() < 1 ? "\n" : lineSeparator;
        List<String> lines = new ArrayList<String>();
        for (String l : (a0 == null ? "" : a0).split("\r\n|\n")) if (l.trim().length() > 0) lines.add(l.trim());
        for (String l : (a1 == null ? "" : a1).replace(sep, "\n").split("\r\n|\n")) {
            l = l.trim();
            if (l.length() < 1) continue;
            int c = l.indexOf(':');
            String name = (c > 0 ? l.substring(0, c + 1) : l).toLowerCase(Locale.ROOT);
            boolean known = false;
            for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                String o = it.next();
                if (a2 && o.toLowerCase(Locale.ROOT).startsWith(name)) it.remove();
                else known |= o.equalsIgnoreCase(l);
            }
            if (!known) lines.add(l);
        }
        return String.join("\r\n", lines);
    }
    public boolean needsCodecCap() {
        // a device below the lowest echo-cancelling score keeps the heavy codecs capped
        return performanceScore() < 850;
    }
    public String parseRtpExtraHeader(String a0) {
        // "id,value" (also "id:value" or "id=value"): a one-byte RTP header extension, id 1..14
        String s = a0 == null ? "" : a0.trim();
        String[] p = s.split("\\s*[,:=]\\s*", 2);
        try {
            int id = Integer.parseInt(p[0]);
            if (p.length == 2 && id >= 1 && id <= 14 && p[1].length() > 0) return id + "," + p[1];
        } catch (NumberFormatException e) { }
        log(2, "WARNING, invalid rtpextraheader " + s);
        return "";
    }
    public int performanceScore() {
        // the configured cpu speed (cfgcpuspeed), else 500 for each processor
        return cpuSpeed > 0 ? cpuSpeed : Runtime.getRuntime().availableProcessors() * 500;
    }
    public void refreshMixers() { throw new UnsupportedOperationException("not written yet"); }
    public void setLanguage(String a0) {
        String s = a0 == null ? "" : a0.trim();
        if (s.length() < 1) return;
        try {
            languageId = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            languageName = s;
        }
    }
    public void setLocale(String a0) {
        String s = a0 == null ? "" : a0.trim();
        if (s.length() < 1) return;
        Locale.setDefault(Locale.forLanguageTag(s.replace('_', '-')));
        localeSet = true;
    }
    public static void setVideoEnabled(boolean a0) {
        videoEnabled = a0;
    }
    public void setVoiceRecUpload(String a0) {
        // an http(s) target goes to the HTTP uploader, any other (ftp) to the recording upload
        String s = a0.trim();
        if (s.toLowerCase(Locale.ROOT).startsWith("http")) httpUploadUrl = s;
        else recordUploadUrl = s;
    }
    /** Writes the SDP of the call's incoming video (a0, else videoEndpoint) for ffplay (the sdpName file in workDirPath) and for a local
     * player, which the RTSP server (API_GetVideoRTPAddrForPlayback) gives it (sdpBody). */
    public void startLocalStream(Object a0, int a1, String a2, String a3) {
        ActiveCall c = a0 instanceof ActiveCall ? (ActiveCall) a0 : videoEndpoint;
        fileSep = File.separator;
        workDirPath = videoSdpFilePath.length() > 0 ? videoSdpFilePath : userDir.replaceAll("[/\\\\]$", "");
        sdpName = videoSdpFileName.length() > 0 ? videoSdpFileName : "video_play.sdp";
        if (c == null || !c.video) {
            log(5, "EVENT,no video to play for " + a3);
            return;
        }
        int pt = c.videoPayload;
        String fmtp = getFmtp(c, pt);
        sdpBody = "v=0\r\no=- " + c.sdpSession + " 1 IN IP4 127.0.0.1\r\ns=" + a3 + "\r\nc=IN IP4 " + c.videoRemoteHost + "\r\nt=0 0\r\n"
            + "m=video " + c.localVideoPort() + " RTP/AVP " + pt + "\r\na=rtpmap:" + pt + " " + getCodecNameById(getVideoCodec(pt)) + "/90000\r\n"
            + (fmtp.length() > 0 ? "a=fmtp:" + pt + " " + fmtp + "\r\n" : "") + "a=control:streamid=0\r\na=recvonly\r\n";
        try {
            Files.write(Paths.get(workDirPath + fileSep + sdpName), stringToBytes(sdpBody));
            log(5, "EVENT,video sdp for " + a3 + " in " + workDirPath + fileSep + sdpName + ", local playback at " + api.API_GetVideoRTPAddrForPlayback());
        } catch (IOException e) {
            logError(3, "video sdp", e);
        }
    }
    /** A window of the phone gets its texts translated like the main window's. */
    public void styleComponent(javax.swing.JLabel a0) { a0.setText(localize(a0.getText())); }
    public void styleComponent(javax.swing.JButton a0) { a0.setText(localize(a0.getText())); }

    // ===== (f) SIP / call / server control
    public void autoProvision(String a0, boolean a1, boolean a2, int a3) {
        // asks the provisioning service at http_addr for the server of operator code a0; the answer's
        // first line is the address ("serveraddress=" may precede it). No http_addr: it fails.
        provisionedServer = "";
        String base = httpAddr == null ? "" : httpAddr.trim();
        if (base.length() < 1 || a0 == null || a0.length() < 1) {
            log(2, "WARNING, autoprovisioning " + a3 + ": no provisioning address (http_addr) or operator code");
            return;
        }
        if (base.indexOf("://") < 0) base = "http://" + base;
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(base + (base.indexOf('?') < 0 ? "?" : "&")
                + "opcode=" + URLEncoder.encode(a0, "UTF-8")).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            String line = "";
            if (c.getResponseCode() == 200) {
                BufferedReader r = new BufferedReader(new java.io.InputStreamReader(c.getInputStream(), "UTF-8"));
                for (String l = r.readLine(); l != null && line.length() < 1; l = r.readLine()) line = l.trim();
                r.close();
            }
            c.disconnect();
            String server = line.substring(line.indexOf('=') + 1).trim();
            if (isValidAddress(server)) {
                provisionedServer = server;
                lastOpCode = a0;
                saveSetting("lastopcode", a0);
                log(5, "EVENT, autoprovisioning " + a3 + " " + a0 + ": " + server);
            } else {
                log(2, "WARNING, autoprovisioning " + a3 + " " + a0 + " failed (" + c.getResponseCode() + ")");
            }
        } catch (Exception e) {
            logError(2, "autoprovisioning " + a3, e);
        }
    }
    /** A registration may be sent: the stack runs, the account is enabled and the phone is not stopping. */
    public boolean canRegister() { return sipStack != null && !sipStack.stopped && !stopping && phone != null && phone.auto_register > 0; }
    public boolean canUseGateway() { throw new UnsupportedOperationException("not written yet"); }
    public int connectionType() {
        // the effective SIP transport: 0 udp, 1 tcp, 2 tls, 3..5 the tunnelled kinds
        return transport;
    }
    public String getAccountKey() { throw new UnsupportedOperationException("not written yet"); }
    public String getAppPackageName() { throw new UnsupportedOperationException("not written yet"); }
    public int getPushState(boolean a0) { throw new UnsupportedOperationException("not written yet"); }
    public int getPushStatus() { throw new UnsupportedOperationException("not written yet"); }
    public String getServerContacts(String a0) { throw new UnsupportedOperationException("not written yet"); }
    public int getServerType() {
        return serverType;
    }
    public int getVolume(boolean a0, int a1) {
        // true: speaker, false: microphone; the saved value, else the slider's own
        int v = getIntSetting(a0 ? "speakervolume" : "microphonevolume", a1);
        return v < 0 ? 0 : v > 100 ? 100 : v;
    }
    public boolean hasCallsActive() { return sipStack != null && sipStack.hasCallInProgress(); }
    public boolean hasPendingRegistration() { return sipStack != null && sipStack.regState == ConfigStore.REG_REGISTERING; }
    public String httpApiRequest(String a0, String a1) { throw new UnsupportedOperationException("not written yet"); }
    public boolean isIdle() { return idle; }
    public boolean isInCall() { return hasCallsActive(); }
    /** The name is the SIP server or the outbound proxy (with or without the port). */
    public boolean isKnownServer(String a0) {
        String h = hostPart(a0);
        return h.length() > 0 && sipStack != null && (h.equalsIgnoreCase(hostPart(sipStack.domain)) || h.equalsIgnoreCase(sipStack.routeHost));
    }
    public boolean isSipStackRunning() { return sipStack != null && sipStack.isAlive() && !sipStack.stopped; }
    /** A local need of the call's media (tag a3, e.g. "play_rtsp": a local player asks for the call's video): the call adds video
     * (receiving) when it has none, else the stream's SDP is prepared for the player. */
    public void notifyPeer(ActiveCall a0, int a1, String a2, String a3) {
        log(5, "EVENT,notify peer " + a3 + " " + a2);
        if (a0 == null || sipStack == null) return;
        synchronized (sipStack) {
            if (a0.video) startLocalStream(a0, a1, a2, a3);
            else if (a0.isConnected() && isVideoEnabled()) a0.addVideo(false, 3);
        }
    }
    /** The server's address changed: the transports are closed so that the next start resolves it again. */
    public void resetSipStack() {
        sipRestarting = true;
        if (sipStack != null) synchronized (sipStack) { sipStack.closeTransports(); }
        sipRestarting = false;
    }
    public void sendAnswer(String a0) { sendNotification(a0); }
    /** Hands a notification to the pages connected to the local API. */
    public void sendData(String a0) {
        if (quariVia != null && quariVia.wpapi != null) quariVia.wpapi.sendText(a0.endsWith("\n") ? a0 : a0 + "\r\n");
    }
    /** A notification for the API: queued for API_Poll. */
    public void sendNotification(String a0) {
        synchronized (notifications) {
            notifications.add(a0);
            notifications.notifyAll();
        }
    }
    /** The queued notifications, one per line; waits up to a0 ms for one when none is queued. */
    public String takeNotifications(long a0) {
        synchronized (notifications) {
            if (notifications.isEmpty() && a0 > 0) try { notifications.wait(a0); } catch (InterruptedException e) { }
            String r = String.join("\r\n", notifications);
            notifications.clear();
            return r;
        }
    }
    public void sendStatus(String a0) { sendNotification(a0); }
    public void setPushNotifications(int a0, int a1) {
        int state = a0 < -1 || a0 > 3 ? pushSetting : a0;
        if (state > 0 && (pushLocked || pushLicense < 1)) {
            log(2, "EVENT,push is not available with this license");
            state = 0;
        }
        pushNotifications = state;
        pushSetting = state;
        pushInitialized = true;
        log(5, "EVENT, push notifications " + state + " (source " + a1 + ")");
    }
    public void setPushState(int a0, int a1) { throw new UnsupportedOperationException("not written yet"); }
    /** the address the local streams are sent from */
    public String sourceAddress() { return getLocalIp(); }
    /** Ends the SIP stack's sessions: a0 forced (no unregister), otherwise the registration is removed first. */
    public void stopSessions(boolean a0) {
        if (sipStack != null) sipStack.shutdown(!a0);
    }
    public String toOpCode(String a0) {
        return hostPart(a0).toLowerCase(Locale.ROOT);
    }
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
    /** Round-trip time in ms of the last network measurement; 0 until one is made. */
    int measuredLatency;
    static boolean videoEnabled;

    /** The host of a "[sip:]host[:port][;params]" text, without brackets. */
    static String hostPart(String s) {
        String h = s == null ? "" : s.trim();
        if (h.toLowerCase(Locale.ROOT).startsWith("sip:")) h = h.substring(4);
        else if (h.toLowerCase(Locale.ROOT).startsWith("sips:")) h = h.substring(5);
        if (h.indexOf(';') >= 0) h = h.substring(0, h.indexOf(';'));
        if (h.startsWith("[")) return h.indexOf(']') > 0 ? h.substring(1, h.indexOf(']')) : h.substring(1);
        if (h.indexOf(':') > 0 && h.indexOf(':') == h.lastIndexOf(':')) h = h.substring(0, h.indexOf(':'));
        return h;
    }

    /** The address of an IPv4/IPv6 literal, without any name lookup; null for anything else. */
    private static InetAddress ipLiteral(String s) {
        String h = s == null ? "" : s.trim();
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        if (!h.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !(h.indexOf(':') >= 0 && h.matches("[0-9A-Fa-f:.]+(%[\\w.]+)?"))) return null;
        try { return InetAddress.getByName(h); } catch (Exception e) { return null; }
    }
}
