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

/**
 * The engine's settings, state and helpers in one object. A Session that is also a NetUtil becomes
 * the current engine, which the static helpers (logRaw, pause, getInstance) use.
 */
public class Session {
    /**
     * Null until a NetUtil is built or attached. Until then logRaw writes to stderr and pause only
     * sleeps.
     */
    static Session current;
    /** In the user directory: the log file (while file logging is on) and the persisted settings. */
    static final String LOG_FILE = "quarivia.log", STORE_FILE = "settings.properties";
    /** Start bookkeeping that a settings reset keeps. */
    static final Set<String> KEPT_ON_RESET = new HashSet<>(Arrays.asList("oldcommandline", "oldserverdetails", "prevconfigversion"));
    /**
     * Keys are in key() form. Only setParam writes here, and only for an origin other than 777.
     */
    private final Hashtable<String,String> apiValues = new Hashtable<>();
    /**
     * Guards logWriter and logFile, which emit, flushLogs and applyLogSettings reach from
     * different threads.
     */
    private final Object logLock = new Object();
    private final long createdAt = now();
    private final File storeFile;
    /**
     * appliedLevel starts at logLevel's default of 5, so applyLogLevel takes debugLevel until
     * logLevel is set to another value. nextId hands out 1 first.
     */
    private int idCounter, appliedLevel = 5;
    private File logFile;
    private PrintWriter logWriter;

    /** User directory ${user.home}/.quarivia/, whose persisted settings are read back; then the built-in defaults. */
    public Session() {
        // An unset user.home gives "", and the user directory then becomes ".quarivia/" relative
        // to the working directory.
        String home = normalizeDir(System.getProperty("user.home", ""));
        userDir = userDirectory = homeDirectory = home + ".quarivia" + File.separator;
        baseDir = getExecPath();
        altDir = home;
        tempDir = normalizeDir(System.getProperty("java.io.tmpdir", ""));
        // the local API's certificate (wpcert.dat) and its data files: the user directory, else beside the program
        certDir = userDir;
        certAltDir = baseDir;
        // the local API's ports start as the desktop ones; ConfigLoader moves them for the platform setting
        updatePort();
        // The store sits in the user directory. A missing or unreadable file just leaves
        // storedValues empty.
        storeFile = new File(userDir, STORE_FILE);
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(storeFile)) { p.load(in); } catch (Exception e) { /* nothing stored yet */ }
        // The persisted values are in place before loadDefaults runs below.
        for (String k : p.stringPropertyNames()) storedValues.put(k, p.getProperty(k));
        // current is set before the defaults load, so logRaw and getInstance reach this engine
        // while they apply.
        if (this instanceof NetUtil) current = (NetUtil) this;
        loadDefaults();
    }

    /**
     * All settings maps use this form, so " Name " and "name" are one key. A null name throws.
     */
    private static String key(String name) { return name.trim().toLowerCase(Locale.ROOT); }
    /**
     * A new formatter is made per call because SimpleDateFormat is not thread-safe, and lines are
     * stamped from many threads.
     */
    private static String formatNow(String pattern) { return new SimpleDateFormat(pattern).format(new Date()); }
    private static String osName() { return property("os.name").toLowerCase(Locale.ROOT); }
    /**
     * Example: "12:03:04.005 EVENT,...", in local time.
     */
    private static String stamp(String line) { return formatNow("HH:mm:ss.SSS") + " " + line; }

    /** One log line to the console (logtoconsole != 0), the log file and the log window. */
    private void emit(String text) {
        // The level is not checked here. log, logError and the others filter; logRaw and logEvent
        // with always do not.
        String line = stamp(text);
        if (logToConsole != 0) System.out.println(line);
        // Only the file write holds logLock, so applyLogSettings cannot close or swap the writer
        // in the middle of a line.
        synchronized (logLock) { if (logWriter != null) logWriter.println(line); }
        // Read without a lock. Lines reach a log window once phone and its logframe are set.
        if (phone != null && phone.logframe != null) phone.logframe.appendLine(line);
    }

    /**
     * Writes every stored value, not just the changed one, so each putString rewrites the whole
     * file.
     */
    private void saveStore() {
        Properties p = new Properties();
        p.putAll(storedValues);
        // storeFile is final, so it serves as the lock that keeps two saves from writing the file
        // at once.
        synchronized (storeFile) {
            // The user directory may not exist yet on a first start.
            storeFile.getParentFile().mkdirs();
            // A failed save is logged. The values stay in memory, and the next save writes them
            // all again.
            try (OutputStream out = new FileOutputStream(storeFile)) { p.store(out, "QuariVia settings"); }
            catch (IOException e) { log(2, "ERROR,cannot save settings to " + storeFile + ": " + e); }
        }
    }

    // ===== Address utilities
    public String addressToString(java.net.InetAddress address) {
        if (address == null) return "";
        String s = address.getHostAddress();
        // Example with cropIpv6ScopeId: "fe80::1%eth0" gives "fe80::1". indexOf > 0 keeps a text
        // that starts with '%' whole.
        if (cropIpv6ScopeId && s.indexOf('%') > 0) s = s.substring(0, s.indexOf('%'));
        return s;
    }
    /**
     * An unresolved socket address has no InetAddress, so its host text is used as given.
     */
    public String addressToString(java.net.InetSocketAddress address) { return address == null ? "" : address.getAddress() != null ? addressToString(address.getAddress()) : address.getHostString(); }
    public String endpointString(String host, int port) { return formatAddress(host, port); }
    public String formatAddress(String host, int port) {
        // host:port, an IPv6 address in brackets; the host alone without a port
        String h = host == null ? "" : host.trim();
        if (h.indexOf(':') >= 0 && !h.startsWith("[")) h = "[" + h + "]";
        return port > 0 ? h + ":" + port : h;
    }
    public boolean hasPort(String address) {
        String s = address == null ? "" : address.trim();
        // The sip: or sips: scheme and any ;params are dropped before the colons are counted.
        if (s.toLowerCase(Locale.ROOT).startsWith("sip:")) s = s.substring(4);
        else if (s.toLowerCase(Locale.ROOT).startsWith("sips:")) s = s.substring(5);
        if (s.indexOf(';') >= 0) s = s.substring(0, s.indexOf(';'));
        // Examples: "[::1]:5060" is true and "[::1]" is false.
        if (s.startsWith("[")) return s.indexOf("]:") > 0;
        // Counts only with one colon: "host:5060" is true, while "::1" has several colons and
        // counts as an address without a port.
        return s.indexOf(':') > 0 && s.indexOf(':') == s.lastIndexOf(':');
    }
    public String hostOf(java.net.InetAddress address) { return addressToString(address); }
    public boolean isIpAddress(String address) { return ipLiteral(address) != null; }
    public boolean isLanAddress(String address) {
        InetAddress a = ipLiteral(address);
        return a != null && (a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isLoopbackAddress()
            || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc));
    }
    public boolean isLocalAddress(String address) { return isLanAddress(address); }
    public boolean isLoopbackIp(String address) { InetAddress a = ipLiteral(address); return a != null && a.isLoopbackAddress(); }
    /**
     * isLanAddress counts loopback as LAN, but this method does not count it as private.
     */
    public boolean isPrivateIp(String address) { return isLanAddress(address) && !isLoopbackIp(address); }
    public boolean isReservedIp(String address) {
        // unspecified, multicast and the IPv4 blocks 0/8 and 240/4: never an address a host answers from
        InetAddress a = ipLiteral(address);
        if (a == null) return false;
        // Used only for IPv4. The first byte of an IPv6 address is read but never tested.
        int first = a.getAddress()[0] & 0xff;
        return a.isAnyLocalAddress() || a.isMulticastAddress() || (a instanceof Inet4Address && (first == 0 || first >= 240));
    }
    public boolean isSameSubnet(String address, String other) {
        InetAddress a = ipLiteral(address), b = ipLiteral(other);
        // Different families (IPv4 against IPv6) are never the same subnet, and neither is
        // anything that is not a literal.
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
    /** an address with an optional port: "ip", "ip:port" or "[ipv6]:port" */
    public boolean isValidAddr(String address) {
        String s = address == null ? "" : address.trim();
        // When a port is written, it must read as positive. An empty or reserved address fails.
        return isValidIp(hostPart(s)) && (!hasPort(s) || SipStack.portOf(s, 0) > 0);
    }
    public boolean isValidAddress(String address) {
        String h = hostPart(address);
        // "localhost" is accepted before the dot-or-colon rule below would refuse it.
        if (h.equalsIgnoreCase("localhost")) return true;
        // a name with no dot and no colon is an operator code, not a server address
        if (h.length() < 1 || (h.indexOf('.') < 0 && h.indexOf(':') < 0) || h.startsWith(".") || h.endsWith(".")) return false;
        for (int i = 0; i < h.length(); i++) {
            char c = h.charAt(i);
            // '%' lets an IPv6 zone through and '_' lets names with underscores through. Any other
            // character fails the whole name.
            if (!Character.isLetterOrDigit(c) && ".-_:%".indexOf(c) < 0) return false;
        }
        return true;
    }
    public boolean isValidIp(String address) { return isIpAddress(address) && !isReservedIp(address); }
    /** fmtp parameters: one or more name=value pairs separated by ';' */
    public boolean isValidParams(String fmtp) {
        // Examples: "mode=20;annexb=no" and "a=1;" pass; "a=b=c", "x" and "" fail.
        return fmtp != null && fmtp.trim().length() > 0 && fmtp.trim().matches("[\\w.-]+=[^;=]*(;\\s*[\\w.-]+=[^;=]*)*;?");
    }
    /**
     * An address as text in its plain form: without blanks, brackets or an IPv6 zone, the IPv4 parts
     * read in radix base (so "010.001.000.009" gives 10.1.0.9); an IPv6 address in brackets when bracketed.
     */
    public String normalizeIp(String address, int base, boolean bracketed) {
        String s = address == null ? "" : address.trim();
        if (s.startsWith("[") && s.indexOf(']') > 0) s = s.substring(1, s.indexOf(']'));
        if (s.indexOf('%') > 0) s = s.substring(0, s.indexOf('%'));
        String[] p = s.split("\\.");
        if (p.length == 4 && s.indexOf(':') < 0) {
            try {
                StringBuilder b = new StringBuilder();
                for (String x : p) b.append(b.length() > 0 ? "." : "").append(Integer.parseInt(x.trim(), base));
                return b.toString();
            } catch (NumberFormatException e) {
                // Returned without brackets or zone, as cut above.
                return s;
            }
        }
        InetAddress a = ipLiteral(s);
        // An IPv6 literal comes back in Java's full form: "::1" gives "0:0:0:0:0:0:0:1".
        if (a instanceof Inet6Address) s = addressToString(a);
        return bracketed && s.indexOf(':') >= 0 ? "[" + s + "]" : s;
    }
    /** The connection address of an SDP: the video media's own c= line, else the session's; "" when none. */
    public String parseTargetIp(String sdp) {
        String ip = "";
        boolean video = false;
        for (String line : (sdp == null ? "" : sdp).split("\r?\n")) {
            // Each m= line opens a new media section, so a later m=audio ends the video section.
            if (line.startsWith("m=")) video = line.startsWith("m=video");
            else if (line.startsWith("c=") && line.trim().split(" ").length >= 3 && (video || ip.length() < 1)) {
                ip = line.trim().split(" ")[2];
                if (ip.indexOf('/') > 0) ip = ip.substring(0, ip.indexOf('/'));
                // The video section's own address is final; no later line can replace it.
                if (video) break;
            }
        }
        return ip;
    }
    public String withPort(String address, int port) {
        String s = address == null ? "" : address.trim();
        String params = "";
        if (s.indexOf(';') >= 0) { params = s.substring(s.indexOf(';')); s = s.substring(0, s.indexOf(';')); }
        // a bare IPv6 literal gets its brackets so the port stays separate
        if (!s.startsWith("[") && s.indexOf(':') != s.lastIndexOf(':')) s = "[" + s + "]";
        return s + ":" + port + params;
    }

    // ===== Bytes ↔ text
    public static String bytesToStr(byte[] bytes, int offset, int length) { return bytesToString(bytes, offset, length); }
    /**
     * Always UTF-8, whatever the charset settings say. Invalid byte sequences become U+FFFD.
     */
    public static String bytesToString(byte[] bytes, int offset, int length) { return new String(bytes, offset, length, StandardCharsets.UTF_8); }
    public static String decodeBytes(byte[] bytes, int offset, int length) { return bytesToString(bytes, offset, length); }
    public static byte[] packetToBytes(String text) { return stringToBytes(text); }
    public static byte[] stringToBytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
    public static byte[] stringToBytesEnc(String text, String charset) {
        // An unknown charset name falls back to UTF-8 instead of failing.
        try { return text.getBytes(charset); } catch (java.io.UnsupportedEncodingException e) { return stringToBytes(text); }
    }
    public static byte[] strToBytes(String text) { return stringToBytes(text); }

    // ===== Clock and date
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
    /**
     * This is wall-clock time, so every timestamp and timeout here moves when the system clock is
     * set.
     */
    public static long now() { return System.currentTimeMillis(); }
    public static long nowMillis() { return now(); }
    public static String timeString() { return formatNow("HH-mm-ss"); }
    /**
     * Measured from this Session's construction.
     */
    public long uptimeMillis() { return now() - createdAt; }

    // ===== Files, paths, URLs
    public void applyDirectory(String dir) {
        if (dir == null || dir.length() < 1) return;
        java.io.File f = new java.io.File(dir);
        // An existing directory needs nothing. A path that names a file makes mkdirs fail and is
        // logged as a warning.
        if (f.isDirectory()) return;
        if (f.mkdirs()) log(5, "EVENT, created directory " + dir);
        else log(2, "WARNING, cannot create directory " + dir);
    }
    public String changeExtension(String path, String extension) { return withExtension(path, extension); }
    public String codeBase() {
        // Catching Throwable also covers a null phone, which falls back to the program's folder as
        // a file: URL.
        try { return phone.getCodeBase().toString(); } catch (Throwable e) { return new File(getExecPath()).toURI().toString(); }
    }
    public boolean copyFile(String source, String target) {
        // An existing target is overwritten. A failure returns false, with the cause in the log.
        try { Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING); return true; }
        catch (Exception e) { logError(3, "copy " + source + " to " + target, e); return false; }
    }
    public URL createUrl(String url) { return toUrl(url); }
    /**
     * The outcome is not checked, so a missing file passes silently.
     */
    public void deleteFile(String path) { new File(path).delete(); }
    public String ensureTrailingSeparator(String dir) { return normalizeDir(dir); }
    /**
     * Either separator ends the directory part: "a/b\\c.txt" gives "c.txt". A name without a
     * separator comes back whole.
     */
    public String extractFileName(String path) { return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1); }
    public boolean fileExists(String path) { return path != null && new File(path).isFile(); }
    /**
     * The file must be strictly longer, so minLength 0 asks for at least one byte.
     */
    public boolean fileExists(String path, int minLength) { return fileExists(path) && new File(path).length() > minLength; }
    public boolean fileIsLarger(String path, int minLength) { return fileExists(path, minLength); }
    public String fixPath(String path) { return path.replace('/', File.separatorChar).replace('\\', File.separatorChar); }
    public String getAppDir() { return getExecPath(); }
    public String getBaseUrl() { return codeBase(); }
    public String getCodeBase() { return codeBase(); }
    public String getCodeBasePath() { return codeBase(); }
    public String getExecPath() {
        try {
            File f = new File(Session.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The location is the jar for a packaged build (its folder is taken) or else the
            // classes folder itself. A location that is not a file falls back to the working
            // directory.
            return normalizeDir((f.isFile() ? f.getParentFile() : f).getPath());
        } catch (Exception e) { return normalizeDir(System.getProperty("user.dir", "")); }
    }
    /**
     * Gives 0 for a missing file.
     */
    public long getFileLength(String path) { return new File(path).length(); }
    public String getFileName(String path) { return extractFileName(path); }
    public String getMirrorHost() { return codeBase(); }
    /**
     * A directory or an unreadable file counts as bad too.
     */
    public boolean isBadFile(String path) { File f = new File(path); return !f.isFile() || !f.canRead(); }
    public boolean isCorrupt(String path) { return isBadFile(path); }
    public boolean isFileBlocked(String path) { return isBadFile(path); }
    public boolean isFileInvalid(String path) { return isBadFile(path); }
    public boolean isFileUsable(String path, int minLength) { return fileExists(path, minLength); }
    public String loadFileText(String path) { return readFile(path); }
    /**
     * "" stays "", so prefixes built on it stay relative. Either separator counts as already
     * there. A null dir throws.
     */
    public String normalizeDir(String dir) { return dir.length() == 0 || dir.endsWith("/") || dir.endsWith("\\") ? dir : dir + File.separator; }
    /**
     * Example: "my call/1.wav" gives "my_call_1.wav".
     */
    public String normalizeFileName(String name) { return name.replaceAll("[^A-Za-z0-9._-]", "_"); }
    public String parentPath(String path) {
        String p = new java.io.File(trimPath(path)).getParent();
        // A name without a parent folder gives "".
        return p == null ? "" : p;
    }
    public String readFile(String path) {
        // An IOException goes up unchecked, wrapped in UncheckedIOException.
        try { return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public String resolvePath(String path) {
        if (path == null) return "";
        String r = path.trim();
        // "~" is expanded only at the start: "~/rec" becomes the home directory plus "/rec".
        if (r.equals("~") || r.startsWith("~/") || r.startsWith("~\\")) r = System.getProperty("user.home") + r.substring(1);
        // %NAME% and ${NAME} take the environment variable, else the system property of that name
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("%([A-Za-z0-9_.]+)%|\\$\\{([A-Za-z0-9_.]+)\\}").matcher(r);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String n = m.group(1) != null ? m.group(1) : m.group(2);
            String v = System.getenv(n);
            if (v == null) v = System.getProperty(n);
            // quoteReplacement keeps a '$' or '\\' in a value, such as a Windows path, from being
            // read as a group reference. An unknown name stays as written.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
    public void saveFile(String content, String path) { writeTextFile(content, path, false); }
    public URL toUrl(String url) {
        // A malformed URL becomes an unchecked IllegalArgumentException carrying the text.
        try { return new URL(url); } catch (MalformedURLException e) { throw new IllegalArgumentException(url, e); }
    }
    public String trimPath(String path) {
        String s = path == null ? "" : path.trim();
        // One matching pair of quotes is removed; a lone quote character stays.
        if (s.length() > 1 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'")))
            s = s.substring(1, s.length() - 1).trim();
        return s;
    }
    public void waitForFile(String path, long timeout) {
        File f = new File(path);
        // Returns once the file is non-empty and its length is unchanged between two reads 500 ms
        // apart, or else when the timeout runs out. The first read compares with -1, so at least
        // two reads are needed, and a missing file never returns early.
        for (long end = now() + timeout, last = -1, len; now() < end; last = len, sleep(500))
            if ((len = f.length()) > 0 && len == last) return;
    }
    public String withExtension(String path, String extension) {
        int dot = path.lastIndexOf('.');
        // A dot inside a directory name is not an extension: ("dir.v2/rec", "wav") gives
        // "dir.v2/rec.wav", and ("rec.raw", "wav") gives "rec.wav".
        return (dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) ? path.substring(0, dot) : path) + "." + extension;
    }
    public void writeBinaryFile(byte[] data, int length, String path) {
        // Replaces an existing file. Only the first length bytes are written.
        try (OutputStream out = new FileOutputStream(path)) { out.write(data, 0, length); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    /** Writes the text content to the file path (appends with append), as AsyncTask's text file task hands them. */
    public void writeTextFile(String content, String path, boolean append) {
        // With append false the file is truncated. The text is always written as UTF-8.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8)) { w.write(content); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    // ===== Number/bool → text
    public static String boolStr(boolean value) { return boolToString(value); }
    public static String boolToString(boolean value) { return value ? "true" : "false"; }
    public static String floatStr(float value) { return Float.toString(value); }
    /**
     * Examples: 1234 gives "1.234 s" and -1234 gives "-1.234 s"; the fraction is always written
     * positive.
     */
    public static String formatDuration(long millis) { return String.format("%d.%03d s", millis / 1000, Math.abs(millis % 1000)); }
    public String formatInt(int value) { return intToString(value); }
    public static String inetToString(int value) { return String.valueOf(value); }
    /** Notifications waiting for API_Poll. */
    final List<String> notifications = new ArrayList<>();
    boolean idle;
    public static String instanceInfo(int value) { return intToString(value) + " (pid " + ProcessHandle.current().pid() + ")"; }
    public static String intStr(int value) { return intToString(value); }
    public static String intToStr(int value) { return intToString(value); }
    public static String intToString(int value) { return Integer.toString(value); }
    public static String intToString(byte value) { return Integer.toString(value); }
    public static String longStr(long value) { return longToString(value); }
    public static String longToStr(long value) { return longToString(value); }
    public static String longToString(long value) { return Long.toString(value); }
    public static String longToString(int value) { return Integer.toString(value); }
    public static String preferIpvToString(int value) { return String.valueOf(value); }
    public static String protocolName(int transport) {
        // the transport codes of the "transport" setting: 0 udp, 1 tcp, 2 tls; the others by number
        return transport == 0 ? "udp" : transport == 1 ? "tcp" : transport == 2 ? "tls" : String.valueOf(transport);
    }
    public static String pushStateToString(int state) { return "pushstate " + state; }
    public static String toStr(int value) { return intToString(value); }

    // ===== Platform / system
    public int buildVersion() { return buildNumber; }
    public String downloadLibExtension() { return libExtension(); }
    public String getLibExtension() { return libExtension(); }
    public String getNativeLibExtension() { return libExtension(); }
    /**
     * This is not a measurement: 1000 is counted for each processor, so 4 processors give 4000.
     */
    public int getProcessorSpeed() { return Runtime.getRuntime().availableProcessors() * 1000; }
    public static String getStackTraceString(Throwable error) {
        StringWriter w = new StringWriter();
        // A null error gives "".
        if (error != null) error.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
    public static String getSysProp(String name) { return property(name); }
    public static String getSystemProperty(String name) {
        try { return System.getProperty(name, ""); } catch (SecurityException e) { return ""; }
    }
    public static boolean is32Bit() {
        String model = property("sun.arch.data.model");
        // sun.arch.data.model ("32" or "64") decides when the JVM reports it. Otherwise an os.arch
        // without "64", such as "x86", counts as 32-bit.
        return model.length() > 0 ? model.equals("32") : !property("os.arch").contains("64");
    }
    public boolean is64BitJvm() { return !is32Bit(); }
    public static boolean isAndroid() { return isAndroid || property("java.vendor").toLowerCase(Locale.ROOT).contains("android"); }
    public static boolean isJvm32() { return is32Bit(); }
    public boolean isLinux() { return osName().contains("linux"); }
    public boolean isMac() { return osName().contains("mac"); }
    public boolean isMacOs() { return isMac(); }
    public boolean isSupportedPlatform() { return isWindows() || isLinux() || isMac(); }
    /**
     * Windows names start with "Windows" in os.name. isMac and isLinux only look for the word
     * anywhere in the name.
     */
    public static boolean isWindows() { return osName().startsWith("windows"); }
    public String libExtension() { return isWindows() ? "dll" : isMac() ? "dylib" : "so"; }
    public String nativeLibExtension() { return libExtension(); }
    public static String property(String name) { return System.getProperty(name, ""); }
    public static boolean setSystemProperty(String name, String value) {
        // A null name or value, or a refusal by a security manager, gives false.
        try { System.setProperty(name, value); return true; } catch (Exception e) { return false; }
    }

    // ===== Random / ids
    public synchronized int nextId() { return ++idCounter; }
    public int nextRandom(int min, int max) { return randomInt(min, max); }
    public int random(int min, int max) { return randomInt(min, max); }
    public long randomBetween(int min, int max) { return randomInt(min, max); }
    /**
     * Both bounds are inclusive: (10, 20) gives 10..20, and max <= min gives min. max + 1L is a
     * long, so max = Integer.MAX_VALUE does not overflow.
     */
    public static int randomInt(int min, int max) { return max <= min ? min : (int) ThreadLocalRandom.current().nextLong(min, max + 1L); }
    public static long randomNumber(int min, int max) { return randomInt(min, max); }
    public int randomPort(int min, int max) { return randomInt(min, max); }
    public int randomRange(int min, int max) { return randomInt(min, max); }

    // ===== Sleep
    public static boolean pause(int millis) {
        // An interrupt ends the wait early and returns false; the thread's interrupt flag stays
        // cleared.
        try { Thread.sleep(Math.max(0, millis)); } catch (InterruptedException e) { return false; }
        Session c = current;
        // True while the current engine is not stopping (or when there is none), so a loop of
        // pauses ends on shutdown.
        return c == null || !c.stopping;
    }
    public static void pause(long millis) { sleep(millis); }
    public static void sleep(int millis) { sleep((long) millis); }
    /**
     * An interrupt ends the sleep early and is dropped; the interrupt flag stays cleared.
     */
    public static void sleep(long millis) { try { Thread.sleep(Math.max(0, millis)); } catch (InterruptedException e) { } }
    public static void sleepMillis(int millis) { sleep((long) millis); }
    public static void sleepMs(int millis) { sleep((long) millis); }
    public static void sleepMs(long millis) { sleep(millis); }

    // ===== String / token parsing
    /** Text after the first (fromEnd: last) token; "" when token is absent. */
    public String after(String text, String token, boolean fromEnd) {
        // An empty token matches at index 0 (at the end with fromEnd), so it gives the whole text,
        // or "" with fromEnd.
        int i = fromEnd ? text.lastIndexOf(token) : text.indexOf(token);
        return i < 0 ? "" : text.substring(i + token.length());
    }
    public String afterKey(String text, String token) { return removeToken(text, token, false); }
    /** Text before the first (fromEnd: last) token; the whole text when token is absent. */
    public String before(String text, String token, boolean fromEnd) {
        int i = fromEnd ? text.lastIndexOf(token) : text.indexOf(token);
        return i < 0 ? text : text.substring(0, i);
    }
    /** Text before the first token; when token is absent the whole text (wholeIfAbsent) or "". */
    public String beforeToken(String text, String token, boolean wholeIfAbsent) {
        int i = text.indexOf(token);
        return i < 0 ? (wholeIfAbsent ? text : "") : text.substring(0, i);
    }
    /** Text between the first start and the next end (to the end when end is absent); "" without start. ignoreCase: ignore case. */
    public String between(String text, String start, String end, boolean ignoreCase) {
        String h = ignoreCase ? text.toLowerCase(Locale.ROOT) : text;
        // Indexes found in the lower-cased copy cut the original text, which relies on
        // lower-casing keeping the length.
        int i = h.indexOf(ignoreCase ? start.toLowerCase(Locale.ROOT) : start);
        if (i < 0) return "";
        i += start.length();
        int j = h.indexOf(ignoreCase ? end.toLowerCase(Locale.ROOT) : end, i);
        // Example: ("a=1;b=2", "b=", ";") gives "2", taken to the end because no ';' follows.
        return j < 0 ? text.substring(i) : text.substring(i, j);
    }
    public String cleanValue(String value) {
        return trimPath(value);
    }
    /**
     * Commas become %2C so the value stays one field of a comma-separated notification. CR and LF
     * become blanks so the notification stays one line.
     */
    public String escape(String text) { return text.replace(",", "%2C").replace('\r', ' ').replace('\n', ' '); }
    public String extract(String text, String start, String end, boolean ignoreCase) { return between(text, start, end, ignoreCase); }
    public String extractBefore(String text, String token, boolean wholeIfAbsent) { return beforeToken(text, token, wholeIfAbsent); }
    /**
     * Unlike between, a missing start gives the whole text.
     */
    public String extractBetween(String text, String start, String end) { return text.contains(start) ? between(text, start, end, false) : text; }
    /** beforeToken, cut to at most maxLength characters when maxLength >= 0. */
    public String extractToken(String text, String token, boolean wholeIfAbsent, int maxLength) {
        String s = beforeToken(text, token, wholeIfAbsent);
        return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }
    public String extractValue(String text, String start, String end, boolean ignoreCase) { return between(text, start, end, ignoreCase); }
    public String firstToken(String text, String token, boolean fromEnd) { return before(text, token, fromEnd); }
    public boolean hasValue(String value) { return value != null && value.length() > 0; }
    public boolean isNotEmpty(String value) { return hasValue(value); }
    public boolean isTrue(String value, boolean def) { return parseBool(value, def); }
    public boolean isTrue(String value) { return parseBool(value, false); }
    /** The command line as trimmed, non-empty lines joined by CRLF. */
    public String normalize(String commandLine) {
        // Example: "a\r\n\r\n  b " gives "a\r\nb". A null command line throws.
        return Arrays.stream(commandLine.split("[\r\n]+")).map(String::trim).filter(l -> l.length() > 0).collect(Collectors.joining("\r\n"));
    }
    /** true/1/yes/on and false/0/no/off, ignoring case; anything else gives def. */
    public boolean parseBool(String value, boolean def) {
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on") ? true
            : v.equals("false") || v.equals("0") || v.equals("no") || v.equals("off") ? false : def;
    }
    public java.awt.Color parseColor(String value, java.awt.Color def) {
        String v = value == null ? "" : value.trim();
        if (v.length() < 1) return def;
        // colour names as java.awt.Color spells them ("black", "lightgray", "light_gray"), or hex
        String n = v.replace("_", "").replace(" ", "");
        for (java.lang.reflect.Field f : java.awt.Color.class.getFields())
            if (f.getType() == java.awt.Color.class && f.getName().replace("_", "").equalsIgnoreCase(n)) {
                try { return (java.awt.Color) f.get(null); } catch (Exception e) { }
            }
        try {
            if (v.startsWith("#") || v.startsWith("0x") || v.startsWith("0X")) return java.awt.Color.decode(v);
            // Six hex digits without a prefix are read as hex: "123456" is #123456, never a
            // decimal number.
            if (v.matches("[0-9a-fA-F]{6}")) return java.awt.Color.decode("#" + v);
        } catch (NumberFormatException e) { }
        // A value that matches neither form logs a warning and keeps def.
        log(3, "WARNING, unknown colour " + v);
        return def;
    }
    /**
     * A null or unparsable value gives def, since the NullPointerException is a RuntimeException
     * too.
     */
    public static float parseFloat(String value, float def) { try { return Float.parseFloat(value.trim()); } catch (RuntimeException e) { return def; } }
    /**
     * Surrounding blanks are allowed, so " 12 " gives 12; "12.5" or "" gives def.
     */
    public static int parseInt(String value, int def) { try { return Integer.parseInt(value.trim()); } catch (RuntimeException e) { return def; } }
    public static int parseIntOr(String value, int def) { return parseInt(value, def); }
    public static int parseLevel(String value, int def) { return parseInt(value, def); }
    public String removeFirstToken(String text, String token, boolean fromEnd) { return after(text, token, fromEnd); }
    /** Text after the first token; when token is absent the whole text (wholeIfAbsent) or "". */
    public String removeToken(String text, String token, boolean wholeIfAbsent) {
        int i = text.indexOf(token);
        return i < 0 ? (wholeIfAbsent ? text : "") : text.substring(i + token.length());
    }
    public String replaceStr(String text, String target, String replacement, boolean ignoreCase) { return replaceToken(text, target, replacement, ignoreCase); }
    public String replaceString(String text, String target, String replacement) { return replaceToken(text, target, replacement); }
    public String replaceString(String text, String target, String replacement, boolean ignoreCase) { return replaceToken(text, target, replacement, ignoreCase); }
    public String replaceText(String text, String target, String replacement) { return replaceToken(text, target, replacement); }
    /** Replaces every target by replacement; ignoreCase: ignore case. */
    public String replaceToken(String text, String target, String replacement, boolean ignoreCase) {
        // The target is matched literally in both branches, and quoteReplacement keeps a '$' in
        // the replacement literal.
        return ignoreCase ? Pattern.compile(Pattern.quote(target), Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(Matcher.quoteReplacement(replacement)) : text.replace(target, replacement);
    }
    public String replaceToken(String text, String target, String replacement) { return replaceToken(text, target, replacement, false); }
    /** Decodes %xx escapes of a value taken from a request line; '+' stays '+'. */
    public String sanitize(String value) {
        // Worked example: "a%20b+c" gives "a b+c". '+' is escaped to %2B first because URLDecoder
        // would turn it into a blank. A malformed escape returns the value unchanged.
        try { return value.indexOf('%') < 0 ? value : URLDecoder.decode(value.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { return value; }
    }
    /** Splits at blanks; a "double-quoted" part is one argument. */
    public String[] splitCommand(String command) {
        List<String> out = new ArrayList<>();
        // Example: ffmpeg -i "my file.sdp" gives the arguments ffmpeg, -i and my file.sdp. An
        // empty pair of quotes becomes an empty argument, which the macOS device listing needs for
        // -i "".
        for (Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command); m.find(); ) out.add(m.group(1) != null ? m.group(1) : m.group(2));
        return out.toArray(new String[0]);
    }
    public static int toInt(String value, int def) { return parseInt(value, def); }
    public String truncateAt(String text, String token, boolean wholeIfAbsent) { return beforeToken(text, token, wholeIfAbsent); }

    // ===== Thread naming and progress marks (used for watchdog/trace)
    public void beginThread(String name) { nameCurrentThread(name); }
    public void bindThreadName(String name) { nameCurrentThread(name); }
    public void changeThreadState(String mark) { checkpoint(mark); }
    /** Progress mark of the current thread: a trace line at log level 9. */
    public void checkpoint(String mark) { if (logLevel >= 9) log(9, "TRACE," + Thread.currentThread().getName() + " " + mark); }
    public void endThread(String mark) { checkpoint(mark); }
    public void enterThreadState(String mark) { checkpoint(mark); }
    public void markAsyncTaskLong(String mark) { checkpoint(mark); }
    public void markAsyncTaskStart(String mark) { checkpoint(mark); }
    public void markStage(String mark) { checkpoint(mark); }
    public void markStart(String mark) { checkpoint(mark); }
    public static void markThread(String name) { nameCurrentThread(name); }
    /**
     * Renames the calling thread, whatever name it had before; all the naming aliases end here.
     */
    public static void nameCurrentThread(String name) { Thread.currentThread().setName(name); }
    public static void nameThread(String name) { nameCurrentThread(name); }
    public void registerThread(String name) { nameCurrentThread(name); }
    public void setCheckpoint(String mark) { checkpoint(mark); }
    public void setCurrentTask(String mark) { checkpoint(mark); }
    public void setState(String mark) { checkpoint(mark); }
    public void setThreadHigh(String mark) { Thread.currentThread().setPriority(Thread.MAX_PRIORITY); checkpoint(mark); }
    public void setThreadLow(String mark) { Thread.currentThread().setPriority(Thread.MIN_PRIORITY); checkpoint(mark); }
    public void setThreadName(String name) { nameCurrentThread(name); }
    public void setThreadNormal(String mark) { Thread.currentThread().setPriority(Thread.NORM_PRIORITY); checkpoint(mark); }
    public void startTask(String mark) { checkpoint(mark); }
    public void threadCheckpoint(String mark) { checkpoint(mark); }
    public void threadReady(String mark) { checkpoint(mark); }
    public void threadStarted(String mark) { checkpoint(mark); }
    public void threadWaitpoint(String mark) { checkpoint(mark); }
    public void traceReceive(String mark) { checkpoint(mark); }
    public void traceSend(String mark) { checkpoint(mark); }
    public void traceState(String mark) { checkpoint(mark); }
    public void traceTask(String mark) { checkpoint(mark); }

    // ===== configuration values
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
    public int opusChannels;
    public String opusExt = "";
    public boolean opusOnMac32bit;
    /** the dynamic payload type Opus is offered on (opuspayload) */
    public int opusPayload = 107;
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
    public String tlsContext = "";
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
    public boolean useAudioDevicePlayback;
    public boolean useAudioDeviceRecord;
    public static int useCommDevice;
    public int useG7221;
    public int useG7221Uwb;
    public int useG729;
    public int useGsm;
    public int useH261;
    public int useH263;
    /**
     * H.264 is the only video codec on by default. videoCodecs offers no other one unless its
     * field is set.
     */
    public int useH264 = 1;
    public int useH265;
    public int useHttpProxy;
    public int useIlbc;
    public int useLastRecvFrameCount;
    public int useMpeg1;
    public int useMpeg2;
    public int useMpeg4;
    public int useNativeAudioTurnedOffAt;
    /** Opus (opus/48000/2, coded at 8 kHz) is offered after G.711 unless a use_ setting or the codec list turns it off */
    public int useOpus = 1;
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
    /** the "wpapicahche" setting: notifications that found no page are kept and sent to the next one (0: dropped) */
    public int wpApiCache = 1;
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
    /** Set by DefaultSettings only. The settings read into autoAnswer, autoRegister and useRport
     * do not reach them; viaRport decides whether the Via header carries ;rport. */
    public static int defaultAutoAnswer;
    public static boolean defaultAutoRegister;
    public boolean viaRport;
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
    public boolean showButton1 = true;
    public boolean showButton18 = true;
    public boolean showButton19 = true;
    public boolean showButton23 = true;
    public boolean showButton25 = true;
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

    // ===== logging
    public int logLevel = 5;
    /** Takes logLevel when it was changed since the last call, else debugLevel; clamps it to
     * minloglevel/maxloglevel (when set) and makes logLevel, debugLevel and verboseLevel that value. */
    public void applyLogLevel() {
        // Worked example: logLevel set to 7 while appliedLevel is 5 gives 7. With maxloglevel 6
        // that becomes 6, and all five level fields end up 6.
        int l = logLevel != appliedLevel ? logLevel : debugLevel;
        // A maxLogLevel or minLogLevel of 0 means no bound on that side.
        if (maxLogLevel > 0 && l > maxLogLevel) l = maxLogLevel;
        if (minLogLevel > 0 && l < minLogLevel) l = minLogLevel;
        // traceLevel takes the value as well. appliedLevel remembers it, so the next call can tell
        // whether logLevel was changed in between.
        appliedLevel = logLevel = debugLevel = verboseLevel = traceLevel = l;
    }
    /** Applies the level and showlogwindow, then opens or closes the log file: LOG_FILE in logPath (or userDir) while canLogToFile. */
    public void applyLogSettings() {
        applyLogLevel();
        showLogWindow = getBool("showlogwindow", showLogWindow);
        File f = canLogToFile ? new File(logPath.length() > 0 ? logPath : userDir, LOG_FILE) : null;
        synchronized (logLock) {
            // The same file as before (or null both times) keeps the open writer and logs nothing.
            // Objects.equals covers the null cases.
            if (Objects.equals(f, logFile)) return;
            if (logWriter != null) logWriter.close();
            logWriter = null;
            logFile = f;
            // With canLogToFile off, logFile and logWriter stay null, so emit writes to the
            // console and the window only.
            if (f == null) return;
            try {
                f.getParentFile().mkdirs();
                // Opened for appending with autoflush, so each println reaches the file at once
                // and the lines of earlier runs are kept.
                logWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8), true);
            } catch (IOException e) { logFile = null; System.err.println(stamp("ERROR,cannot open log file " + f + ": " + e)); }
        }
        // Logged after the lock is left. The line goes through emit, which takes logLock itself,
        // and lands in the new file.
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
    public void debugLog(int level, String line) { log(level, line); }
    public void debugLog(String line) { log(5, line); }
    public static boolean debugMode;
    public static int logMode;
    public static void fatal(String line) { logRaw(line); }
    public void flushLogs() { synchronized (logLock) { if (logWriter != null) logWriter.flush(); } System.out.flush(); }
    public int ftpLogLevel;
    public int eventLogLevel;
    public void handleException(int level, String line, Throwable error) { logError(level, line, error); }
    public int uploadLogLevel;
    /** Writes the line when level <= logLevel: to the console (logtoconsole != 0), the log file and the log window. */
    public void log(int level, String line) { if (level <= logLevel) emit(line); }
    public void log(int level, String line, Throwable error) { logError(level, line, error); }
    /**
     * The whole stack trace follows ": " in the same entry, so the entry spans several lines.
     */
    public void logError(int level, String line, Throwable error) { if (level <= logLevel) emit("ERROR," + line + ": " + getStackTraceString(error)); }
    public void logEvent(int level, String line) { log(level, line); }
    /**
     * With always, the line is written even above logLevel.
     */
    public void logEvent(int level, String line, boolean always) { if (always) emit(line); else log(level, line); }
    public void logException(int level, String line, Throwable error) { logError(level, line, error); }
    public static void logException(String line, Throwable error) { logRaw("ERROR," + line + ": " + getStackTraceString(error)); }
    public void logFailure(int level, String line, Throwable error) { logError(level, line, error); }
    public static void logFatal(String line) { logRaw(line); }
    public void logIssue(int level, String line, Throwable error) { logError(level, line, error); }
    public void logLine(int level, String line) { log(level, line); }
    public void logMessage(int level, String line) { log(level, line); }
    /** Last-resort line, whatever the level: through the current engine, or to stderr before one exists. */
    public static void logRaw(String line) {
        Session c = current;
        if (c != null) c.emit(line); else System.err.println(stamp(line));
    }
    public void logThrowable(int level, String line, Throwable error) { logError(level, line, error); }
    public void logWarning(int level, String line, Throwable error) { if (level <= logLevel) emit("WARNING," + line + ": " + getStackTraceString(error)); }
    public int traceLevel;
    public static void printError(String line) { logRaw(line); }
    public static void printLog(String line) { logRaw(line); }
    public void recordEvent(String line) { log(5, "EVENT," + line); }
    public static void reportError(String line) { logRaw(line); }
    public void reportError(int level, String line, Throwable error) { logError(level, line, error); }
    public void reportEvent(String line) { log(5, "EVENT," + line); }
    public void reportException(int level, String line, Throwable error) { logError(level, line, error); }
    public void reportQueue(AudioQueue queue, String line) { log(5, "EVENT," + line); }
    /**
     * Persisted to disk at once, like putString.
     */
    public void saveNote(String key, String value) { putString(key, value); }
    public int apiLogLevel;
    public Vector<String> apiLogQueue;
    public int clearLogFlag;
    public StringBuilder logBuffer;
    public static boolean logEnabled;
    public void writeLog(int level, String line, boolean always) { logEvent(level, line, always); }
    public void writeLog(int level, String line) { log(level, line); }

    // ===== settings storage
    public String altDir = "";
    public String baseDir = "";
    public Hashtable<String,String> cachedDefaults = new Hashtable<>();
    public Hashtable<String,String> cachedValues = new Hashtable<>();
    public static String configFile = "";
    public Hashtable<String,String> configSettings = new Hashtable<>();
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
    /**
     * Gives "" when the key was never set through the API, even when it holds a value from
     * elsewhere.
     */
    public String getApiValue(String key) { return apiValues.getOrDefault(key(key), ""); }
    /**
     * def goes in as "true" or "false", so an unset key, or a value parseBool does not know, gives
     * def.
     */
    public boolean getBool(String key, boolean def) { return parseBool(getString(key, boolToString(def)), def); }
    public boolean getBoolSetting(String key, boolean def) { return getBool(key, def); }
    public int getByte(String key, int def) { return getInt(key, def); }
    public int getCfgInt(String key, int def) { return getInt(key, def); }
    public String getCfgString(String key, String def) { return getString(key, def); }
    /** An int setting; true/false read as 1/0, anything unparsable gives def. */
    public int getInt(String key, int def) {
        String v = getString(key, intToString(def)).trim();
        // Examples: "true" gives 1, " 7 " gives 7, and "7x" gives def.
        return v.equalsIgnoreCase("true") ? 1 : v.equalsIgnoreCase("false") ? 0 : parseInt(v, def);
    }
    public int getIntSetting(String key, int def) { return getInt(key, def); }
    /**
     * Surrounding blanks are allowed; anything else unparsable gives def.
     */
    public long getLongSetting(String key, long def) { try { return Long.parseLong(getString(key, longToString(def)).trim()); } catch (NumberFormatException e) { return def; } }
    public long getLongSetting(String key, int def) { return getLongSetting(key, (long) def); }
    /** The page whose query string holds parameters: setting "pageurl"; null when not set. */
    public URL getPageUrl() {
        String u = getString("pageurl", "");
        // A malformed URL is treated like an unset one.
        try { return u.length() > 0 ? new URL(u) : null; } catch (MalformedURLException e) { return null; }
    }
    public String getSetting(int id) { return getStoredValue(id); }
    public String getSetting(String key, String def) { return getString(key, def); }
    public String getStored(String key) { return getValue(key); }
    /** A setting: overrides (API, command line), then config files, then persisted values, then def.
     * def is remembered in defaultsMap as the key's default (for "DEF"). */
    public String getString(String key, String def) {
        String k = key(key), v = overrides.get(k);
        // configSettings comes from parseSettings; storedValues comes from the store file and
        // putString.
        if (v == null) v = configSettings.get(k);
        if (v == null) v = storedValues.get(k);
        // Only the first default asked for a key is recorded; a later call with another def does
        // not replace it. A null def is not recorded, and the call then returns null when the key
        // is unset.
        if (def != null) defaultsMap.putIfAbsent(k, def);
        return v != null ? v : def;
    }
    public String getValue(String key) { return getString(key, ""); }
    /**
     * Example: "My Server.com" gives "my_server_com".
     */
    public String keySuffix(String text) { return text.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_"); }
    /** The built-in defaults: DefaultSettings and ResetHandler. */
    public void loadDefaults() {
        // Only a NetUtil gets DefaultSettings. ResetHandler runs for every Session, after the
        // defaults.
        if (this instanceof NetUtil) new DefaultSettings((NetUtil) this).applyDefaults();
        new ResetHandler(this).resetState();
    }
    /**
     * A null map gives null, as does a key the map does not hold.
     */
    public String lookupDefault(Hashtable<String,String> defaults, String key) { return defaults == null ? null : defaults.get(key(key)); }
    /** Reads name=value lines (# starts a comment) into configSettings. Returns the server details
     * (serveraddress, proxyaddress, upperserver as found in this text), "" when none. */
    public String parseSettings(String text, int source) {
        StringBuilder server = new StringBuilder();
        int count = 0;
        for (String line : text.split("[\r\n]+")) {
            line = line.trim();
            int eq = line.indexOf('=');
            // Only whole lines starting with '#' are comments; a '#' later in a line is part of
            // the value. A line without '=', or one starting with it, is skipped.
            if (line.startsWith("#") || eq < 1) continue;
            // The line is split at the first '=' only, so the value may hold more: "a=b=c" gives
            // key "a" and value "b=c".
            String k = key(line.substring(0, eq)), v = line.substring(eq + 1).trim();
            // One pair of surrounding double quotes is removed: name = "a b" gives the value a b.
            if (v.length() > 1 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') v = v.substring(1, v.length() - 1).trim();
            // configSettings is not cleared first. Keys from earlier texts stay, and a repeated
            // key takes the last value read.
            configSettings.put(k, v);
            count++;
            if (k.equals("serveraddress") || k.equals("proxyaddress") || k.equals("upperserver")) server.append(k).append('=').append(v).append(';');
        }
        if (logLevel >= 5) log(5, "EVENT,config parsed (" + source + "): " + count + " settings");
        return server.toString();
    }
    /** Persists a value in STORE_FILE under the user directory. */
    public void putString(String key, String value) {
        // null is stored as "", since Properties cannot hold a null.
        storedValues.put(key(key), value == null ? "" : value);
        saveStore();
    }
    public int readIntSetting(String key, int def) { return getInt(key, def); }
    /**
     * Throws when no engine is current.
     */
    public static void resetDefaults() { getInstance().loadDefaults(); }
    /** wipeStored: wipes the persisted settings (keeping the start bookkeeping KEPT_ON_RESET); clearCaches: clears the caches. */
    public void resetSettings(boolean wipeStored, boolean clearCaches, int reason) {
        if (logLevel >= 3) log(3, "EVENT,reset settings (" + reason + ")");
        if (wipeStored) {
            // Removes through the key view, so every other key leaves storedValues. KEPT_ON_RESET
            // names are in key() form; a mixed-case name there would not match.
            storedValues.keySet().retainAll(KEPT_ON_RESET);
            saveStore();
        }
        // Overrides and configSettings are never cleared here, so command-line and config-file
        // values still win after a reset.
        if (clearCaches) {
            cachedValues.clear();
            cachedDefaults.clear();
        }
    }
    public void resetSettingsTo(boolean clearCaches, int reason) { resetSettings(true, clearCaches, reason); }
    /**
     * An expansion that gives "" falls back to def.
     */
    public String resolveValue(String text, String def) { String v = resolveValue(text); return v.length() > 0 ? v : def; }
    /** Expands ${name} from the system properties or the environment; unknown names stay. */
    public String resolveValue(String text) {
        // Example: "${user.home}/rec" gives the home directory plus "/rec".
        Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(text);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            // The system property wins over an environment variable of the same name. The variable
            // is read even when the property exists.
            String v = System.getProperty(m.group(1), System.getenv(m.group(1)));
            m.appendReplacement(b, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        return m.appendTail(b).toString();
    }
    public void saveIntSetting(String key, int value) { setInt(key, value); }
    public void saveSetting(String key, String value) { putString(key, value); }
    public void saveSetting(String key, int value) { setInt(key, value); }
    public void saveStringSetting(String key, String value) { putString(key, value); }
    /** The reset ConfigLoader schedules on a changed configversion; done at once, so the store on disk
     * is already reset when this start goes on reading it. */
    public void scheduleSave(boolean wipeStored, boolean clearCaches, int reason) { resetSettings(wipeStored, clearCaches, reason); }
    public void setInt(String key, int value) { putString(key, intToString(value)); }
    public void setIntSetting(String key, int value) { setInt(key, value); }
    /** Applies one parameter as an override. origin is its source: 777 = command line, any other source
     * counts as set through the API (see getApiValue). persist also persists it. isDefault: the value is a default. */
    public void setParam(String key, String value, boolean persist, int origin, boolean isDefault) {
        // The value always becomes an override, so it wins over config files and stored values at
        // once.
        setValue(key, value);
        if (origin != 777) apiValues.put(key(key), value);
        // With persist the value is also written to the store file, so it outlives this run's
        // overrides.
        if (persist) putString(key, value);
    }
    /**
     * Stays until the process ends; nothing here removes an override.
     */
    public void setValue(String key, String value) { overrides.put(key(key), value); }
    public void writeIntSetting(String key, int value) { setInt(key, value); }

    // ===== worker-thread state
    public int aecCounter;
    public boolean aecDisabled;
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
    public String badServers = "";
    public String changedServers = "";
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
    public String dnsSrvQueue = "";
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
    public String pendingWrites = "";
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
    public SipStack sipStack;
    public static boolean stopMode;
    public boolean stopping;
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
    public String downloadedText = "";
    public long downloadToMemory;
    public int ftpAccess;
    public String ftpHost;
    public String ftpUrl = "";
    public String fileSeparator = "/";
    public int defaultUploadMode;
    public int pendingUploadMode;
    public String recordUploadUrl = "";
    public int serviceLevel;
    public int uploadMode;
    public String uploadUrl = "";
    public String lastRecordFile = "";
    public String pendingUploads = "";
    public static int uploadCounter;
    public long lastActivity;
    public int downloadFallback;
    public String libCacheDir;
    public String nativeLibUrl;
    public String serverUrl;
    public Object codecLock = new Object();
    public G7221 g7221;
    public static boolean appExiting;
    public String httpUploadUrl = "";
    public String httpUploadUrlFallback = "";
    public long lastHttpUploadTime;
    public int recordKeepSetting;
    public boolean stopRequested;
    public boolean terminateRequested;
    public String tlsProtocolSetting = "";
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
    public String publicIp = "";
    public static int upnpMode;
    public boolean accessDenied;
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
    public String stunServerHost = "";
    public int udpFailCount;
    public boolean wideRandomPorts;
    public int lastLocalPort;
    /** the opus_cfg_* settings that Opus.Init applies over its presets (-1: not set) */
    public int bandwidthOverride = -1;
    public int bitrateOverride = -1;
    public String cacheDir;
    public int cacheIndex;
    public int complexityOverride = -1;
    public int decodeCount;
    public int dtxOverride = -1;
    public int fecOverride = -1;
    public String fileExtension;
    public int forcedMode;
    public boolean initFailed;
    public String installDir;
    public Object loadLock = new Object();
    public long loadStamp;
    public int nativeMode;
    public String opusSource;
    public int packetlossOverride = -1;
    public boolean preferWebLoad;
    public int sampleRateOverride = -1;
    public int silenceCount;
    public boolean use32BitLib;
    public int vbrOverride = -1;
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
    public boolean fastPoll;
    public long lastWarningTime;
    public TunnelThread tunnel;
    public int clientPortNum;
    public int defaultPort;
    public static Locale LOCALE = Locale.ENGLISH;
    public String sdpBody = "";
    public int serverPort;
    public int allowMultiple;
    public int callCount;
    public String clientCertPath = "";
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
    public String keyStorePassword = "";
    public String keyStoreType = "";
    public long lastReceiveTime;
    public long lastRegisterTime;
    public boolean multiConnect;
    public int osVersion;
    public static boolean permissionDenied;
    public String proxyAuthHeader = "";
    public boolean proxyEnabled;
    public boolean proxyFirst;
    public String proxyHostSetting = "";
    public int proxyPortSetting;
    public String proxyString = "";
    public String proxyUser = "";
    public boolean randomizeTos;
    public boolean reregisterOnReconnect;
    public javax.net.ssl.SSLContext sslContext;
    public int tlsFailures;
    public String tlsProtocol = "";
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
    public String certAltDir = "";
    public String certDir = "";
    public static String certHost;
    public String certReason = "";
    public String connectHost = "";
    public boolean connectingFlag;
    public int connectPort;
    public String domainName;
    public int errorRepeats;
    public String folderPrefix = "";
    public static int forceTls;
    public long lastCommandTime;
    public int lastRestart;
    public long lastSessionTime;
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
    public boolean waitingFlag;

    // ===== Attach / lifecycle
    /** Stores the back-references to the main object and makes this the current engine. */
    public void attach(QuariVia app) {
        phone = quariVia = app;
        if (this instanceof NetUtil) current = (NetUtil) this;
    }
    public static Session getInstance() { return current; }
    /** 2 registered, 1 the stack runs but is not registered, 0 not started. */
    public int getOnlineState() { return sipStack == null || sipStack.stopped ? 0 : sipStack.regState == SipStack.REG_REGISTERED ? 2 : 1; }
    public void initDialing() {
        // ED-137 radio sessions carry the PTT state in RTP that keeps flowing while nobody talks,
        // so muted RTP is processed there; the processmutedrtp key read next can still change it
        if (ed137 > 0 && processMutedRtp < 1) processMutedRtp = 1;
    }
    public static Session instance() { return current; }
    public void notifyStateChange(int state) { sendNotification("STATE," + state); }
    public void recordRestart(String reason) {
        // Counts for the whole run; nothing here resets it.
        lastRestart++;
        log(3, "EVENT,restart " + reason + " (" + lastRestart + ")");
    }
    /** Refreshes the local domain name (the host name less its first label), which mail greetings use. */
    public void refresh() {
        try {
            String h = InetAddress.getLocalHost().getCanonicalHostName();
            // Example: "pc1.lan.example" gives "lan.example". A name without a dot is kept whole,
            // as is an address text returned when the name is unknown.
            localDomain = h.indexOf('.') > 0 && ipLiteral(h) == null ? h.substring(h.indexOf('.') + 1) : h;
        } catch (Exception e) {
            localDomain = "localdomain";
        }
    }
    public void refreshServer() {
        String s = phone != null ? phone.GetFieldServer() : serverAddress;
        // A null field gives "", so serverAddress is never null after this.
        serverAddress = s == null ? "" : s.trim();
        serverDomain = hostPart(serverAddress);
    }
    /** The part named stopped working: WpApi restarts itself on its next pass when restartRequested is set. */
    public void requestRestart(String part) {
        log(3, "EVENT,restart requested: " + part);
        restartRequested = true;
    }
    /**
     * The API ports stay as they are: updatePort reads these flags, and nothing here calls it.
     */
    public void resetPlatform() {
        platform = "";
        webPlatform = false;
        desktopPlatform = false;
        serviceMode = false;
        linMacService = false;
        winSdk = false;
    }
    /** nowIdle: the host app went idle (or back); reason: why, notifyPages: notify the pages. True when the state changed. */
    public boolean setIdle(boolean nowIdle, int reason, boolean notifyPages) {
        // An unchanged state returns false and sends no notification, so repeated calls do not
        // repeat IDLE.
        if (idle == nowIdle) return false;
        idle = nowIdle;
        log(4, "EVENT,idle " + nowIdle + " (" + reason + ")");
        if (notifyPages) sendNotification("IDLE," + (nowIdle ? 1 : 0));
        return true;
    }
    /** Window closing: marks the current engine as stopping and closes its log file. */
    public static void terminateAll() {
        // Set even when no engine exists.
        appExiting = true;
        Session c = current;
        if (c == null) return;
        c.stopping = c.shuttingDown = c.stopRequested = c.terminateRequested = true;
        // With file logging off, applyLogSettings closes the log file. The console and the window
        // still get lines.
        c.canLogToFile = false;
        c.applyLogSettings();
    }
    public void touchCommand() { lastActivity = now(); }
    /**
     * The first flag that is set wins: winSdk over serviceMode over webPlatform. With none set,
     * the desktop ports are used.
     */
    public void updatePort() {
        // API ports by platform: desktop 18421/18422, web 19421/19422, service 18521/18522, sdk 18621/18622
        if (winSdk) { portBase = 18622; portAlt = 18622; wpApiConnectPort = 18621; }
        else if (serviceMode) { portBase = 18522; portAlt = 18522; wpApiConnectPort = 18521; }
        else if (webPlatform) { portBase = 19422; portAlt = 0; wpApiConnectPort = 19421; }
        else { portBase = 18422; portAlt = 18422; wpApiConnectPort = 18421; }
    }

    // ===== DNS / NAT / network / proxy
    /** an address (or address:port) seen as ours from outside: by the NAT probe or the router */
    public void addKnownAddress(String address) {
        // Blank texts are ignored, and the text is kept trimmed because isExtIpKnown compares it
        // trimmed.
        if (address != null && address.trim().length() > 0) knownAddresses.add(address.trim());
    }
    /**
     * A concurrent set, so addresses may be added while isExtIpKnown reads.
     */
    final Set<String> knownAddresses = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Another address of host that has not failed yet (its next DNS answer); "" when there is none. */
    public String alternateAddress(String host) {
        String h = hostPart(host);
        // An address literal has no other address to offer.
        if (h.length() < 1 || isIpAddress(h)) return "";
        try {
            for (InetAddress a : InetAddress.getAllByName(h)) {
                String ip = addressToString(a);
                // Skips addresses that failed and the host text itself.
                if (!failedHosts.containsKey(ip) && !ip.equals(h)) return ip;
            }
        } catch (Exception e) {
            // Logged at level 5 only; the caller just gets "".
            log(5, "EVENT, no alternate address for " + h);
        }
        return "";
    }
    /** hosts (names or addresses) by the time a connection to them last failed, and the ones reached */
    final Map<String, Long> failedHosts = new java.util.concurrent.ConcurrentHashMap<>();
    final Set<String> reachedHosts = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The answer to a Basic challenge (a Proxy-/WWW-Authenticate line) for user and password: the Proxy-Authorization line; "" for another scheme. */
    public String basicAuthHeader(String challenge, String user, String password) {
        // Any challenge line that mentions "basic", in any case, is answered as Basic.
        if (!challenge.toLowerCase(Locale.ROOT).contains("basic")) return "";
        // Example: user "a" with password "b" gives "Proxy-Authorization: Basic YTpi".
        return "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(stringToBytes(user + ":" + password));
    }
    /** the local API listens on this host's loopback address only */
    public String bindHost() { return InetAddress.getLoopbackAddress().getHostAddress(); }
    /** the window can ask the user for the proxy's credentials */
    public boolean canAskProxyAuth() { return phone != null && phone.mainframe != null && !java.awt.GraphicsEnvironment.isHeadless(); }
    public void configureNetwork(String inetSetting, String hasIpv4Setting, String hasIpv6Setting, String preferIpvSetting, String listenOnIpv6Setting, String bindIpSetting, String serverSetting, String proxySetting) {
        // inetSetting..proxySetting: inet, hasipv4, hasipv6, preferipv, listenonipv6, bindip, serveraddress, proxyaddress;
        // the configured ones are already in their fields, the empty ones are filled from this host
        try { inet = Integer.parseInt(inetSetting.trim()); } catch (Exception e) { }
        boolean v4 = false, v6 = false;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down do not count, and neither do loopback ones.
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
        // Reflects only the interfaces that are up at this moment.
        ipv6Supported = v6;
        // When neither family is found, IPv4 is assumed so that there is something to try.
        if (hasIpv4Setting == null || hasIpv4Setting.length() < 1) hasIpv4 = v4 || !v6;
        if (hasIpv6Setting == null || hasIpv6Setting.length() < 1) {
            InetAddress s = ipLiteral(hostPart(serverSetting)), p = ipLiteral(hostPart(proxySetting));
            // This only switches IPv6 on, because an IPv6 literal as server or proxy needs it.
            // Nothing here turns it off.
            if (s instanceof Inet6Address || p instanceof Inet6Address) enableIpv6 = true;
        }
        if (bindIpSetting != null && bindIpSetting.trim().length() > 0) bindIp = bindIpSetting.trim();
    }
    /**
     * Whether the addresses of this host's interfaces changed since the last call; recordOnly only records
     * them. A change has the server's address looked up again (AsyncTask.TASK_DNSLOOKUP_G), which restarts the
     * SIP stack when it moved.
     */
    public boolean detectNetworkChange(boolean recordOnly) {
        // Sorted, so a change in the order the interfaces are listed is not a change.
        Set<String> now = new TreeSet<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp()) for (InetAddress a : Collections.list(ni.getInetAddresses())) now.add(addressToString(a));
        } catch (Exception e) {
            // A failed listing returns false and keeps the last recorded set.
            return false;
        }
        // The first call only records, because interfaceAddresses is still null; recordOnly does
        // the same.
        boolean changed = !recordOnly && interfaceAddresses != null && !now.equals(interfaceAddresses);
        interfaceAddresses = now;
        if (changed) {
            log(3, "EVENT,network changed: " + now);
            String server = sipStack != null ? hostPart(sipStack.domain) : "";
            // Only a name is looked up again; a server given as an address has nothing to
            // re-resolve.
            if (server.length() > 0 && !isIpAddress(server)) new AsyncTask(this, AsyncTask.TASK_DNSLOOKUP_G, server, "");
        }
        return changed;
    }
    /**
     * Null until the first detectNetworkChange.
     */
    Set<String> interfaceAddresses;
    /**
     * The Digest answer (MD5, qop auth when offered) to the challenge for uri, method, user
     * and password; with no password the md5 setting is taken as the precomputed user:realm:password hash.
     */
    public String digestAuthHeader(String challenge, String uri, String method, String user, String password) {
        String realm = SipStack.param(challenge, "realm"), nonce = SipStack.param(challenge, "nonce"), opaque = SipStack.param(challenge, "opaque");
        boolean qop = Arrays.asList(SipStack.param(challenge, "qop").split(",")).contains("auth");
        String ha1 = (password == null || password.length() < 1) && md5.length() > 0 ? md5 : md5Hex(user + ":" + realm + ":" + password);
        // nc is always 00000001 here, with a cnonce from SipStack.newId on each call.
        String ha2 = md5Hex(method + ":" + uri), cnonce = SipStack.newId(), nc = "00000001";
        // Formula: with qop auth, response = MD5(HA1:nonce:nc:cnonce:auth:HA2); without it,
        // MD5(HA1:nonce:HA2). HA2 = MD5(method:uri).
        String response = md5Hex(ha1 + ":" + nonce + ":" + (qop ? nc + ":" + cnonce + ":auth:" : "") + ha2);
        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
            + "\", response=\"" + response + "\", algorithm=MD5" + (qop ? ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"" : "")
            + (opaque.length() > 0 ? ", opaque=\"" + opaque + "\"" : "");
    }
    static String md5Hex(String text) {
        try {
            StringBuilder b = new StringBuilder();
            // Lower-case hex with two digits per byte, so the result is always 32 characters.
            for (byte x : java.security.MessageDigest.getInstance("MD5").digest(stringToBytes(text))) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    /** the tunnel sender's modes: primary (media in a call) at high priority, secondary (fast polling) at normal, default at low */
    public void enterDefaultMode(String mark) { setThreadLow(mark); }
    public void enterPrimaryMode(String mark) { setThreadHigh(mark); }
    public void enterSecondaryMode(String mark) { setThreadNormal(mark); }
    public int fastNetworkLevel() {
        // the configured network speed class (cfgnetworkspeed); 0 when none is configured
        return networkSpeed > 0 ? networkSpeed : 0;
    }
    /** The DNS server to ask (host[:port]): dnsServer when given, else the dnsserver setting; "" for the system's resolver. */
    public String getDnsServer(String dnsServer) {
        // A blank dnsServer counts as not given.
        return dnsServer != null && dnsServer.trim().length() > 0 ? dnsServer.trim() : getSetting("dnsserver", "").trim();
    }
    /**
     * The records of one type for a name, as DNS text ("10 60 5060 sip1.example.org." for SRV):
     * asked through JNDI from dnsServer, or from the system's DNS servers when it is "".
     */
    List<String> dnsQuery(String name, String type, String dnsServer) throws javax.naming.NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", dnsServer.length() > 0 ? "dns://" + formatAddress(hostPart(dnsServer), SipStack.portOf(dnsServer, 53)) : "dns:");
        // In milliseconds. A dnsrecordtimeout of 0 or less gives 1000.
        env.put("com.sun.jndi.dns.timeout.initial", String.valueOf(dnsRecordTimeout > 0 ? dnsRecordTimeout : 1000));
        env.put("com.sun.jndi.dns.timeout.retries", "2");
        javax.naming.directory.DirContext ctx = new javax.naming.directory.InitialDirContext(env);
        List<String> r = new ArrayList<>();
        try {
            javax.naming.directory.Attribute a = ctx.getAttributes(name, new String[] { type }).get(type);
            // A name that has other records but none of this type gives an empty list.
            for (int i = 0; a != null && i < a.size(); i++) r.add(String.valueOf(a.get(i)));
        } catch (javax.naming.NameNotFoundException e) {
            // no such name: no records
        } finally {
            // Closed even when the query throws. NamingExceptions other than NameNotFoundException
            // reach the caller.
            ctx.close();
        }
        return r;
    }
    /** answers by "type:name": {the answer, when it was asked} */
    final Map<String, Object[]> dnsCache = new java.util.concurrent.ConcurrentHashMap<>();
    String cachedDns(String key, boolean forced) {
        Object[] c = forced ? null : dnsCache.get(key);
        // 300000 ms is 5 minutes. A forced call reads nothing from the cache, but its fresh answer
        // is stored for the next calls. An expired entry stays in the map.
        return c != null && now() - (Long) c[1] < 300000 ? (String) c[0] : null;
    }
    public int getLatency() {
        return measuredLatency;
    }
    /**
     * This host's address as a connection to the outside sees it: a TCP connection to the
     * networkchecksdomain host (host[:port], port 80 by default), else a UDP socket towards the SIP
     * server (no packet is sent); "" when neither works.
     */
    public String getLocalAddrFromGoogle() {
        String h = networkChecksDomain.trim();
        if (h.length() > 0) {
            try (Socket s = new Socket()) {
                // 4000 ms to connect. The local end of the connection is the address that the
                // route to the outside uses.
                s.connect(new InetSocketAddress(hostPart(h), SipStack.portOf(h, 80)), 4000);
                return addressToString(s.getLocalAddress());
            } catch (Exception e) {
                log(4, "EVENT,local address: cannot connect to " + h + ": " + e);
            }
        }
        String server = sipStack != null ? sipStack.routeHost : hostPart(serverAddress);
        if (server.length() < 1) return "";
        try (DatagramSocket d = new DatagramSocket()) {
            // Connecting a datagram socket sends nothing; it only makes the system choose the
            // outgoing interface. Port 5060 just completes the socket address.
            d.connect(InetAddress.getByName(server), 5060);
            // An any-local address means the system chose no interface.
            return d.getLocalAddress().isAnyLocalAddress() ? "" : addressToString(d.getLocalAddress());
        } catch (Exception e) {
            return "";
        }
    }
    /** The configured local IP, else the address of this host that faces the SIP server (no packet is sent). */
    public String getLocalIp() {
        // A configured localIp wins without any check.
        if (localIp.length() > 0) return localIp;
        String to = sipStack != null && sipStack.routeHost.length() > 0 ? sipStack.routeHost : hostPart(serverAddress);
        try (DatagramSocket d = new DatagramSocket()) {
            // With no server known, the loopback route is asked, which gives 127.0.0.1.
            d.connect(InetAddress.getByName(to.length() > 0 ? to : "127.0.0.1"), 5060);
            String a = addressToString(d.getLocalAddress());
            return a.length() > 0 && !a.equals("0.0.0.0") ? a : "127.0.0.1";
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }
    public int getLocalPort() { return sipStack != null ? sipStack.localPort : 0; }
    public boolean hasNetworkPermission() {
        try {
            NetworkInterface.getNetworkInterfaces();
            return true;
        } catch (SocketException | SecurityException e) {
            return false;
        }
    }
    public boolean hasPendingReceive() { return sipStack != null && sipStack.regState == SipStack.REG_REGISTERING; }
    public boolean hasPendingRequest() { return sipStack != null && !sipStack.pending.isEmpty(); }
    public boolean hasPendingSend() { return sipStack != null && !sipStack.actions.isEmpty(); }
    /** The name to present (and to validate) for a TLS connection on port when only an address is known: the server's domain. */
    public String hostForPort(int port) {
        String h = hostPart(sipStack != null && sipStack.domain.length() > 0 ? sipStack.domain : serverAddress);
        return h.length() > 0 ? h : "localhost";
    }
    /** no network problem reported in the last minute */
    public boolean isConnectionStable() { return networkProblems == 0 || now() - lastNetworkProblemTime > 60000; }
    /**
     * The address is compared trimmed; publicIp is compared as it is.
     */
    public boolean isExtIpKnown(String address) { return address != null && (knownAddresses.contains(address.trim()) || address.trim().equals(publicIp)); }
    /** the unspecified and the broadcast address: no reply can map us to them */
    public boolean isIgnoredIp(String address) {
        String s = normalizeIp(address, 10, false);
        return s.equals("0.0.0.0") || s.equals("255.255.255.255") || s.equals("::");
    }
    public boolean isPrimaryMode() { return isInCall(); }
    public boolean isSecondaryMode() { return fastPoll; }
    /** The address of host for a connection on port (its SRV target when it has one); "" when it cannot be resolved. */
    public String lookupHost(String host, int port) { return hostPart(resolveServerAddr(formatAddress(hostPart(host), port), 0, "", false)); }
    /** The port of a "host:port" text; def when it has none. */
    public int lookupPort(String address, int def) { return address == null ? def : SipStack.portOf(address.trim().replaceFirst("^\\w+://", "").split("/")[0], def); }
    public void markHostFailed(String host) {
        String h = hostPart(host);
        if (h.length() < 1) return;
        // A failure undoes an earlier success: the host leaves reachedHosts. routeFor does the
        // reverse.
        failedHosts.put(h, now());
        reachedHosts.remove(h);
        log(4, "EVENT, connection to " + h + " failed");
    }
    /** 2 with a wired or wireless interface up, 0 with none (a desktop has no mobile network, 1) */
    public int networkType() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp() && !ni.isLoopback()) return 2;
        } catch (Exception e) { }
        return 0;
    }
    public void onExternalIp(String address) {
        addKnownAddress(address);
        log(3, "EVENT, external address " + address + " (public address " + publicIp + ")");
    }
    /** The HTTP proxy host to reach host through: proxy when given, else the one found for it (httpProxyFor); "" for none. */
    public String proxyAddress(String proxy, String host) {
        if (proxy != null && proxy.trim().length() > 0) return hostPart(proxy);
        InetSocketAddress p = httpProxyFor(host);
        return p == null ? "" : p.getHostString();
    }
    /**
     * The HTTP proxy for host: proxyString ("host:port"), else the detected one, else the one
     * the system names for https to it (java.net.useSystemProxies, https.proxyHost); null for none.
     */
    InetSocketAddress httpProxyFor(String host) {
        // proxyString wins over a detected proxy and the system's. createUnresolved leaves the
        // name lookup to the connection.
        if (proxyString.length() > 0) return InetSocketAddress.createUnresolved(hostPart(proxyString), SipStack.portOf(proxyString, 8080));
        if (detectedProxy != null && detectedProxy.address() instanceof InetSocketAddress) return (InetSocketAddress) detectedProxy.address();
        try {
            // Only HTTP proxies are taken; DIRECT and SOCKS entries are passed over.
            for (Proxy p : ProxySelector.getDefault().select(URI.create("https://" + formatAddress(hostPart(host), 0) + "/")))
                if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) return (InetSocketAddress) p.address();
        } catch (Exception e) {
            log(4, "EVENT,no proxy for " + host + ": " + e);
        }
        return null;
    }
    /**
     * With checksystemhttpproxy or usehttpproxy, TLS connections to host go through the HTTP
     * proxy found for it (CONNECT), with the proxy credentials when the proxy asks for them.
     */
    public void detectProxy(String host) {
        // With neither setting on, nothing changes and no proxy is recorded.
        if (checkSystemHttpProxy < 1 && useHttpProxy < 1) return;
        InetSocketAddress p = httpProxyFor(host);
        if (p == null) return;
        // Once set, httpProxyFor returns this proxy without asking the system again.
        detectedProxy = new Proxy(Proxy.Type.HTTP, p);
        log(3, "EVENT,using http proxy " + formatAddress(p.getHostString(), p.getPort()) + " for " + host);
        // Basic is allowed for a CONNECT, and answered with the configured credentials
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        // Authenticator.setDefault is JVM-wide: it replaces any earlier authenticator for every
        // connection of the process.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Server (non-proxy) challenges get no credentials, and neither does a proxy when
                // no proxy user is set.
                if (getRequestorType() != RequestorType.PROXY || proxyUser.length() < 1) return null;
                return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
            }
        });
    }
    public int proxyPort(int port, String host) {
        // A given port wins; otherwise the proxy's port is used, or 0 with no proxy.
        if (port > 0) return port;
        InetSocketAddress p = httpProxyFor(host);
        return p == null ? 0 : p.getPort();
    }
    /** TCP/TLS socket buffers: 64 KiB, larger on a fast network (cfgnetworkspeed) */
    public int receiveBufferSize() { return fastNetworkLevel() > 1 ? 256 * 1024 : 64 * 1024; }
    /** A connection failed or went silent: counted, and the connectivity check runs early. */
    public void reportNetworkProblem() {
        networkProblems++;
        lastNetworkProblemTime = now();
        wakeUpRequested = true;
    }
    /**
     * A successful connectivity check sets this back to 0. useShortConnectTimeout reads it.
     */
    int networkProblems;
    long lastNetworkProblemTime;
    /**
     * The address of host (an IPv6 one with ipVersion == 6, else IPv4 first), one that has not failed
     * when there is such; "" when it has none. Asked again when fresh or after 5 minutes.
     */
    public String resolveA(String host, boolean fresh, int ipVersion) { return resolveA(host, fresh, ipVersion, getDnsServer("")); }
    String resolveA(String host, boolean fresh, int ipVersion, String server) {
        String h = hostPart(host);
        // An empty host or an address literal comes back as it is, without a lookup.
        if (h.length() < 1 || isIpAddress(h)) return h;
        // The cache key holds the family and the DNS server, so answers for IPv4, IPv6 and
        // different servers never mix. Example: "a4:host@" for IPv4 from the system's resolver.
        String key = "a" + ipVersion + ":" + h + "@" + server, c = cachedDns(key, fresh);
        if (c != null) return c;
        List<String> found = new ArrayList<>();
        try {
            if (server.length() > 0) {
                // With a DNS server given, AAAA is asked for 6 and A otherwise.
                found.addAll(dnsQuery(h, ipVersion == 6 ? "AAAA" : "A", server));
                // For a family other than 4 or 6, AAAA is asked only when there is no A record.
                if (found.isEmpty() && ipVersion != 4 && ipVersion != 6) found.addAll(dnsQuery(h, "AAAA", server));
            } else {
                for (InetAddress a : InetAddress.getAllByName(h))
                    if (ipVersion == 6 ? a instanceof Inet6Address : ipVersion != 4 || a instanceof Inet4Address) found.add(addressToString(a));
                // IPv4 comes first because false sorts before true. The sort is stable, so the
                // resolver's order stays within each family.
                if (ipVersion != 6) found.sort(Comparator.comparing(x -> x.indexOf(':') >= 0));
            }
        } catch (Exception e) {
            log(4, "EVENT,dns a lookup for " + h + " failed: " + e);
        }
        // Addresses that have not failed come first. When every one has failed, the first is
        // returned anyway, so a caller still gets an address to try.
        String r = found.stream().filter(x -> !failedHosts.containsKey(x)).findFirst().orElse(found.isEmpty() ? "" : found.get(0));
        // An empty answer is not cached, so the next call asks again.
        if (r.length() > 0) dnsCache.put(key, new Object[] { r, now() });
        return r;
    }
    /** The address of server as text (ipVersion as in resolveA: 4 IPv4, 6 IPv6, else either); server itself when it cannot be resolved. */
    public String resolveAddress(String server, int ipVersion) {
        String ip = resolveA(server, false, ipVersion);
        // An IPv6 answer comes back in brackets, as in "[::1]".
        return ip.length() > 0 ? formatAddress(ip, 0) : hostPart(server);
    }
    public java.net.InetAddress resolveAddress(String host) {
        String h = hostPart(host);
        if (h.length() < 1) return null;
        try {
            // An address literal is parsed, not looked up.
            return InetAddress.getByName(h);
        } catch (Exception e) {
            log(5, "EVENT, cannot resolve " + h);
            return null;
        }
    }
    /** The address of host as text; "" when it cannot be resolved. */
    public String resolveHost(String host) {
        String h = hostPart(host);
        if (h.length() < 1) return "";
        // A literal comes back normalized, an IPv6 one in Java's full form.
        if (isIpAddress(h)) return normalizeIp(h, 10, false);
        return addressToString(resolveAddress(h));
    }
    /** Looks host up (again when fresh) so its address is in the cache for later; logAnswer logs the answer. */
    public void resolveHost(String host, boolean fresh, boolean logAnswer) {
        String ip = resolveA(host, fresh, 0);
        if (logAnswer) log(4, "EVENT,dns " + host + " is " + (ip.length() > 0 ? ip : "not found"));
    }
    /** The host name in an address text ("scheme://host:port/path" or "host:port"). */
    public String resolveName(String address) {
        String s = address == null ? "" : address.trim().replaceFirst("^\\w+://", "");
        if (s.indexOf('/') >= 0) s = s.substring(0, s.indexOf('/'));
        return hostPart(s);
    }
    /**
     * The "ip:port" the SIP server address (host[:port]) is reached at for this transport: the address
     * in use (updateServerAddr) unless fresh; else its SRV target, else its own address on the
     * transport's default port. "" when it cannot be resolved.
     */
    public String resolveServer(String address, boolean fresh) {
        // Keyed by the trimmed address text. fresh skips the address in use but still stores the
        // new answer.
        String server = address.trim(), inUse = fresh ? null : serverAddrs.get(server);
        if (inUse != null) return inUse;
        String r = resolveServerAddr(server, transport, "", fresh);
        // An unresolved server is not stored, so the next call resolves it again.
        if (r.length() > 0) serverAddrs.put(server, r);
        return r;
    }
    /** the address each server is reached at, by server */
    final Map<String, String> serverAddrs = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * A fresh lookup of server address (host[:port]) for transport through DNS server dnsServer (the
     * dnsserver setting when ""): "ip:port" of its SRV target, else of its own address; fresh asks
     * DNS again instead of taking a cached answer. "" when it cannot be resolved.
     */
    public String resolveServerAddr(String address, int transport, String dnsServer, boolean fresh) {
        String server = address.trim(), host = hostPart(server);
        // 5061 for TLS (transport 2) and 5060 otherwise; an explicit port wins.
        int defport = transport == 2 ? 5061 : 5060, port = SipStack.portOf(server, defport);
        String dns = getDnsServer(dnsServer);
        // SRV is asked only for a name written without a port.
        if (!hasPort(server) && !isIpAddress(host)) {
            // Transports other than 1 and 2, the tunnelled ones included, use the _sip._udp
            // records.
            String srv = resolveSrv(host, fresh, transport == 2 ? 2 : transport == 1 ? 1 : 0, dns);
            if (srv.length() > 0) {
                host = hostPart(srv);
                port = SipStack.portOf(srv, defport);
            }
        }
        // The SRV target, or else the host itself, still needs its address. The port comes from
        // SRV or from the text.
        String ip = resolveA(host, fresh, 0, dns);
        return ip.length() > 0 ? formatAddress(ip, port) : "";
    }
    /**
     * The SRV target "host:port" for domain (a full "_service._proto.domain" name, or a domain to which
     * transport adds _sip._udp, _sip._tcp (1) or _sips._tcp (2)): the records are ranked (ServerEntry) by
     * priority, then weight, a target that failed goes last; "" when there is none. Asked again when
     * fresh or after 5 minutes.
     */
    public String resolveSrv(String domain, boolean fresh, int transport) { return resolveSrv(domain, fresh, transport, getDnsServer("")); }
    String resolveSrv(String domain, boolean fresh, int transport, String server) {
        String name = domain.trim();
        // Example: "example.org:5060" with transport 1 gives "_sip._tcp.example.org"; the port is
        // dropped.
        if (!name.startsWith("_")) name = (transport == 2 ? "_sips._tcp." : transport == 1 ? "_sip._tcp." : "_sip._udp.") + hostPart(name);
        String key = "srv:" + name + "@" + server, c = cachedDns(key, fresh);
        // A cached target that has failed since it was cached is not handed out again. The lookup
        // repeats and ranks that target last.
        if (c != null && !failedHosts.containsKey(hostPart(c))) return c;
        List<ServerEntry> found = new ArrayList<>();
        try {
            for (String rec : dnsQuery(name, "SRV", server)) {
                String[] f = rec.trim().split("\\s+");
                // An SRV record reads "priority weight port target"; records with fewer fields are
                // skipped.
                if (f.length < 4) continue;
                ServerEntry e = new ServerEntry(this);
                e.priority = parseInt(f[0], 0);
                e.weight = parseInt(f[1], 0);
                // The target's trailing dot is dropped, and a bad port field gives 5060.
                e.host = formatAddress(f[3].endsWith(".") ? f[3].substring(0, f[3].length() - 1) : f[3], parseInt(f[2], 5060));
                e.label = name;
                // Failed targets are kept, but the sort below ranks them last.
                e.enabled = !failedHosts.containsKey(hostPart(e.host));
                found.add(e);
            }
        } catch (Exception e) {
            log(4, "EVENT,dns srv lookup for " + name + " failed: " + e);
        }
        // Ranking: targets that have not failed come first, then the lower priority number, then
        // the higher weight. Weights order the list here; they are not drawn at random.
        found.sort(Comparator.comparing((ServerEntry e) -> !e.enabled).thenComparingInt(e -> e.priority).thenComparingInt(e -> -e.weight));
        for (int i = 0; i < found.size(); i++) found.get(i).type = i == 0 ? ServerEntry.TYPE_MAIN : ServerEntry.TYPE_BACKUP;
        // Replaced on every lookup, an empty answer included. failover then finds fewer than two
        // entries and returns false.
        srvEntries = found;
        String r = found.isEmpty() ? "" : found.get(0).host;
        // An empty answer is not cached.
        if (r.length() > 0) dnsCache.put(key, new Object[] { r, now() });
        log(5, "EVENT,dns srv " + name + ": " + found.stream().map(e -> e.host + " " + e.getTypeName()).collect(Collectors.joining(", ")));
        return r;
    }
    /** the servers of the last SRV answer, best first */
    List<ServerEntry> srvEntries = new ArrayList<>();
    /**
     * Server address did not answer at the SRV target it was reached at: that target is marked failed
     * and forgotten as its address, so the next lookup takes the next one. False when no other
     * target is left.
     */
    public boolean failover(String address) {
        List<ServerEntry> found = srvEntries;
        // Failed targets sort last, so a first entry that is already disabled means every target
        // has failed.
        if (found.size() < 2 || !found.get(0).enabled) return false;
        markHostFailed(found.get(0).host);
        // Forgetting the server's address makes the next resolveServer look it up again, and
        // resolveSrv then passes over the cached failed target.
        serverAddrs.remove(address.trim());
        log(2, "EVENT,server " + address + " fails over from " + found.get(0).host + " to " + found.get(1).host);
        return true;
    }
    /** The route to host: 1 on this host or its LAN, 2 beyond it; previous when the host is unknown. A connected host counts as reached. */
    public int routeFor(String host, int previous) {
        String h = hostPart(host);
        if (h.length() < 1) return previous;
        // Asking for the route counts the host as reached and clears its failure.
        reachedHosts.add(h);
        failedHosts.remove(h);
        InetAddress a = isIpAddress(h) ? ipLiteral(h) : resolveAddress(h);
        // Loopback, site-local and link-local addresses count as local (1); any other address
        // counts as beyond (2).
        return a == null ? previous : a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() ? 1 : 2;
    }
    /**
     * The connectivity check: an OPTIONS round trip to the SIP server, whose time becomes the
     * latency. 2 when it answered, 1 when not, 0 with no server. Unless forced, SIP traffic
     * received in the last 8 s counts as an answer; quick waits less.
     */
    public int runInetCheck(boolean forced, boolean quick) {
        SipStack m = sipStack;
        // Returns 0 when there is no SIP stack, no UDP transport or no route host, since there is
        // nothing to ask.
        if (m == null || m.udp == null || m.routeHost.length() < 1) return 0;
        if (!forced && now() - lastReceiveTime < 8000) {
            lastInetCheckTime = now();
            return 2;
        }
        // 2000 ms for a quick check, 4000 ms otherwise.
        long rtt = m.ping(m.routeHost, m.routePort, "sip:" + m.domain, quick ? 2000 : 4000);
        lastInetCheckTime = now();
        // A negative round trip means no answer came in time.
        if (rtt < 0) {
            log(3, "WARNING,connection check: no answer from " + formatAddress(m.routeHost, m.routePort));
            reportNetworkProblem();
            return 1;
        }
        measuredLatency = (int) rtt;
        // An answer clears the problem count and the unreachable mark, both of which shorten
        // connect timeouts while set.
        networkProblems = 0;
        unreachable = 0;
        log(4, "EVENT,connection check: " + formatAddress(m.routeHost, m.routePort) + " answered in " + rtt + " ms");
        return 2;
    }
    public int sendBufferSize() { return fastNetworkLevel() > 1 ? 256 * 1024 : 64 * 1024; }
    public void setLocalIp(String address) {
        localIp = address == null ? "" : address.trim();
        InetAddress a = ipLiteral(localIp);
        try {
            // Only a warning: the address is kept even when no interface of this host holds it.
            if (a != null && NetworkInterface.getByInetAddress(a) == null)
                log(2, "WARNING, localip " + localIp + " is not an address of this host");
        } catch (Exception e) { }
    }
    public String toHostName(String stored) { return hostPart(toServerAddress(stored)); }
    /** The server named in upload URLs and headers: stored (the stored value), else the configured SIP server. */
    public String toServerAddress(String stored) {
        String s = stored == null ? "" : stored.trim();
        // A blank stored value counts as none.
        return s.length() > 0 ? s : serverAddress;
    }
    public int udpRecvBuf() { return receiveBufferSize(); }
    public int udpSendBuf() { return sendBufferSize(); }
    /** port mapping through the router: the native library that does it exists for Windows only */
    public boolean upnpAllowed() { return upnpMode > 0 && isWindows() && !accessDenied; }
    /** after repeated failures or with the network unreachable a connect attempt waits less */
    public boolean useShortConnectTimeout() { return unreachable > 0 || tlsFailures > 2 || networkProblems > 2; }
    /**
     * Compared by host part, so a port or scheme in the text does not matter.
     */
    public boolean wasHostReachable(String host) { return reachedHosts.contains(hostPart(host)); }

    // ===== File transfer bookkeeping
    /** Counts bytes of the upload of file in the transfer total. */
    public void accountFileTransfer(String file, long bytes) {
        // A total for the whole run; nothing here resets it.
        transferredBytes += bytes;
        lastActivity = now();
        log(5, "EVENT, file transfer " + file + " accounted " + bytes + " bytes (total " + transferredBytes + ")");
    }
    long transferredBytes;
    /** A download saved to path is announced to the API (quiet: quietly, in the log only). */
    public void handleDownloadedFile(boolean quiet, String path) {
        log(5, "EVENT, downloaded file " + path);
        // escape keeps a comma in the path from splitting the notification's fields.
        if (!quiet) sendNotification("DOWNLOAD,OK," + escape(path));
    }
    public void reportDownloadError(String message, String path) {
        log(2, "WARNING, " + message + " (" + path + ")");
        // Always announced, unlike a success, which can be quiet.
        sendNotification("DOWNLOAD,ERROR," + escape(path) + "," + escape(message));
    }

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

    // ===== (f) Licence check: feature limits, licence server, geo
    public void applyFeatureLimits() {
        // the extra video codecs follow the premium audio codecs' limit
        if (featureLevel < 40 && featureGrade < 2) {
            extraVideoCodec = 0;
            extraVideoAltCodec = 0;
        }
    }
    /** Asks the geo service (setting geoserver) where this phone is, when geolocation is on or a0 asks anyway; its
     * answer (a country code) goes to the log and to the API as a GEO notification. */
    public void checkGeo(boolean a0) {
        String server = getSetting("geoserver", "").trim();
        // Needs a geo server and either the geolocation setting or a0.
        if ((geolocation < 1 && !a0) || server.length() < 1) return;
        String answer = httpApiRequest(server, "").trim();
        log(3, "EVENT, geo check: " + (answer.length() > 0 ? answer : "no answer"));
        // An empty or failed answer sends no GEO notification.
        if (answer.length() > 0) sendNotification("GEO," + escape(answer));
    }
    /** Sends the key a0 to the licence server (setting licenseserver). No verifier of its answer ships with this
     * build, so the key is refused whatever the answer says: licenseCheckResult 1. */
    public void checkLicense(String a0) {
        String server = getSetting("licenseserver", "").trim();
        String answer = "";
        try {
            if (server.length() > 0)
                answer = httpExchange(server + (server.indexOf('?') < 0 ? "?" : "&") + "key=" + URLEncoder.encode(a0, "UTF-8")
                    + "&device=" + URLEncoder.encode(getValue("rdeviceid"), "UTF-8"), "")[1].trim();
        } catch (java.io.UnsupportedEncodingException e) { }
        licenseCheckResult = 1;
        String why = answer.length() > 0 ? answer : server.length() < 1 ? "no license server" : "no answer";
        log(1, "ERROR, license key refused: " + why);
        sendNotification("LICENSE,ERROR," + escape(why));
    }
    /** Asks the user for a licence key (a0 is shown as the proposal) and checks it; a refusal is shown. */
    public void inputLicenseKey(String a0) {
        if (phone == null || java.awt.GraphicsEnvironment.isHeadless()) {
            log(2, "WARNING, no window to ask for a license key");
            return;
        }
        Object key = javax.swing.JOptionPane.showInputDialog(phone, localize("License key"), a0);
        if (key == null || key.toString().trim().length() < 1) return;
        checkLicense(key.toString().trim());
        if (licenseCheckResult != 2) lccErrDisplay();
    }
    public boolean isPrivilegedBuild() {
        return licenseLevel >= 50;
    }
    public static boolean isTunnelLicensed() {
        return licenseLevel >= 40;
    }
    public void lccErrDisplay() {
        log(1, "ERROR, License verification failed");
        if (phone != null && !java.awt.GraphicsEnvironment.isHeadless())
            javax.swing.JOptionPane.showMessageDialog(phone, localize("License verification failed"), "License", javax.swing.JOptionPane.ERROR_MESSAGE);
    }
    public void verifyLicense() {
        licenseUserAbort = 0;
        // lickey wins over licensekey. With neither set, the result is 0 and no request is made.
        String key = getSetting("lickey", getSetting("licensekey", "")).trim();
        if (key.length() < 1) {
            licenseCheckResult = 0;
            return;
        }
        // the licence server judges the key (checkLicense); one it does not accept fails
        checkLicense(key);
    }

    // ===== Media, codecs, native libraries, video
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
        // Examples: hour 7 and minute 5 give "07:05"; hour -1 and minute 30 give "*:30".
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
    /** The sound devices as javax.sound lists them now, as one number (kept in audioDeviceHash): it changes when a device comes or goes. */
    public int getAudioCfg() {
        // The capture list's hash times 31 plus the playback list's hash, so a device moving from
        // one list to the other also changes the number.
        audioDeviceHash = listMixers(true).hashCode() * 31 + listMixers(false).hashCode();
        return audioDeviceHash;
    }
    /** The names of the sound devices that capture (true) or play (false). */
    public List<String> listMixers(boolean capture) {
        List<String> l = new ArrayList<String>();
        javax.sound.sampled.Line.Info want = new javax.sound.sampled.Line.Info(capture ? javax.sound.sampled.TargetDataLine.class : javax.sound.sampled.SourceDataLine.class);
        for (javax.sound.sampled.Mixer.Info m : javax.sound.sampled.AudioSystem.getMixerInfo())
            if (javax.sound.sampled.AudioSystem.getMixer(m).isLineSupported(want)) l.add(m.getName());
        return l;
    }
    /** The sound device of that name that captures (capture true) or plays; null when there is none (an empty name: the system's default). */
    public javax.sound.sampled.Mixer.Info findMixer(String name, boolean capture) {
        // A name that is not in the list also gives null, so the caller uses the system's default.
        if (name == null || name.trim().length() < 1 || !listMixers(capture).contains(name.trim())) return null;
        for (javax.sound.sampled.Mixer.Info m : javax.sound.sampled.AudioSystem.getMixerInfo())
            if (m.getName().equals(name.trim())) return m;
        return null;
    }
    /** The video codecs: SDP encoding name and the codec id the ffmpeg task switches on (-1020 H.264 ... -1029 H.265). */
    static final String[] VIDEO_CODEC_NAMES = { "H264", "MP4V-ES", "H263-1998", "H261", "theora", "VP8", "MPV", "VP9", "H265" };
    static final int[] VIDEO_CODEC_IDS = { -1020, -1021, -1022, -1023, -1024, -1025, -1027, -1028, -1029 };
    public String getCodecNameById(int codecId) {
        for (int i = 0; i < VIDEO_CODEC_IDS.length; i++)
            if (VIDEO_CODEC_IDS[i] == codecId) return VIDEO_CODEC_NAMES[i];
        return "";
    }
    /** The video codecs to offer as payload type and SDP name, the preferred one (videoPrefCodec) first; use_h264 and the like turn them on. */
    public List<Object[]> videoCodecs() {
        List<Object[]> l = new ArrayList<>();
        int[] use = { useH264, useMpeg4, useH263, useH261, useTheora, useVp8, useMpeg2, useVp9, useH265 };
        // 31 and 32 are the static RTP payload types of H.261 and MPV, and Theora is fixed at 102.
        // The other codecs take their setting when it is positive.
        int[] pt = { h264Payload > 0 ? h264Payload : 96, mpeg4Payload > 0 ? mpeg4Payload : 101, h263Payload > 0 ? h263Payload : 100, 31, 102,
            vp8Payload > 0 ? vp8Payload : 97, 32, vp9Payload > 0 ? vp9Payload : 98, h265Payload > 0 ? h265Payload : 99 };
        for (int i = 0; i < use.length; i++)
            if (use[i] > 0) {
                Object[] c = { pt[i], VIDEO_CODEC_NAMES[i] };
                // The dot is ignored, so "H.264" prefers H264. The preferred codec moves to the
                // front of the list.
                if (videoPrefCodec.replace(".", "").equalsIgnoreCase(VIDEO_CODEC_NAMES[i])) l.add(0, c); else l.add(c);
            }
        return l;
    }
    /** ffmpeg (true) or ffplay (false): the ffmpegpath/ffplaypath setting, else the program beside us or on the PATH. */
    public String getFfmpegPath(boolean ffmpeg) {
        String set = ffmpeg ? ffmpegPath : ffplayPath, name = (ffmpeg ? "ffmpeg" : "ffplay") + (isWindows() ? ".exe" : "");
        if (set.length() > 0) return set;
        // The program's folder is searched before the PATH.
        List<String> dirs = new ArrayList<>(List.of(baseDir));
        dirs.addAll(List.of(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)));
        for (String d : dirs)
            if (d.length() > 0 && new File(d, name).canExecute()) {
                String f = new File(d, name).getPath();
                // The path found is kept in the setting's field, so later calls skip the search.
                if (ffmpeg) ffmpegPath = f; else ffplayPath = f;
                log(5, "EVENT,found " + f);
                return f;
            }
        log(3, "WARNING," + name + " not found");
        // When nothing is found, the bare name is returned and left to the system's own PATH
        // search when the program starts.
        return name;
    }
    /** The video part of the far end's SDP in call; "" without one. */
    String videoSdpOf(Object call) {
        String sdp = call instanceof ActiveCall ? ((ActiveCall) call).getSdpText() : "";
        int i = sdp.indexOf("m=video");
        // Runs from m=video to the end of the SDP, so sections after the video one are searched
        // too.
        return i < 0 ? "" : sdp.substring(i);
    }
    /** The a=fmtp value of payloadType in the far end's video. */
    public String getFmtp(Object call, int payloadType) {
        // The value ends at CR; in an SDP with LF-only lines it runs to the end of the text.
        return between(videoSdpOf(call), "a=fmtp:" + payloadType + " ", "\r", false).trim();
    }
    /** The far end's H.264 fmtp parameters when they hold a profile-level-id, which also sets the ffmpeg profile, level and pixel format (h264Profile...). */
    public String getFmtpParams(Object call, int payloadType, boolean option) {
        String fmtp = getFmtp(call, payloadType).replace(" ", ""), id = between(fmtp + ";", "profile-level-id=", ";", false).trim();
        // Needs exactly six hex digits; otherwise "" is returned and the h264 fields keep their
        // values.
        if (!id.matches("[0-9a-fA-F]{6}")) return "";
        // Worked example: profile-level-id 42e01f gives profile 0x42 = 66 (baseline) and level
        // 0x1f = 31, written "3.1". The middle byte is not read.
        int profile = Integer.parseInt(id.substring(0, 2), 16), level = Integer.parseInt(id.substring(4, 6), 16);
        // Any profile other than 66 and 77 is taken as high.
        h264Profile = profile == 66 ? "baseline" : profile == 77 ? "main" : "high";
        h264Level = level / 10 + "." + level % 10;
        h264PixFmt = "yuv420p";
        h264Extra = "";
        return fmtp;
    }
    /** The frame rate the far end asks (a=framerate, fmtp max-fr), else the video_fps setting. */
    public int getMaxFps(Object call, int payloadType) {
        String v = between(videoSdpOf(call), "a=framerate:", "\r", false).trim();
        if (v.length() < 1) v = between(getFmtp(call, payloadType) + ";", "max-fr=", ";", false);
        // Example: "29.97" gives 29. An unreadable rate gives the video_fps setting.
        try { return v.length() > 0 ? (int) Double.parseDouble(v.trim()) : videoFps; } catch (NumberFormatException e) { return videoFps; }
    }
    /** The bandwidth in kbit/s for the video: the far end's b=AS, else the video_bandwidth setting. */
    public int getVideoBandwidth(Object call, int payloadType) {
        // parseInt trims, so "b=AS:512" gives 512. A missing or unreadable value gives the
        // setting.
        return parseInt(between(videoSdpOf(call), "b=AS:", "\r", false), videoBandwidth);
    }
    /** The port of the video line of an SDP, defaultPort when it has none. */
    public int getVideoPort(String sdp, int defaultPort) {
        // Example: "m=video 5004 RTP/AVP 96" gives 5004. A rejected stream's port 0 gives 0.
        String m = between(sdp, "m=video ", " ", false);
        return parseInt(m, defaultPort);
    }
    /** 1 when the far end takes H.264 only in single NAL units (packetization-mode=0). */
    public int getSingleNalMode(Object call, int payloadType) {
        return getFmtp(call, payloadType).replace(" ", "").contains("packetization-mode=0") ? 1 : 0;
    }
    /** The codec id of the video payloadType (its name in the far end's SDP, else in ours); H.264 when unknown. */
    public int getVideoCodec(int payloadType) {
        // From "a=rtpmap:96 H264/90000" the name is "H264".
        String name = between(videoSdpOf(videoEndpoint), "a=rtpmap:" + payloadType + " ", "/", false).trim();
        for (Object[] c : videoCodecs())
            if (name.length() < 1 && (int) c[0] == payloadType) name = (String) c[1];
        for (int i = 0; i < VIDEO_CODEC_NAMES.length; i++)
            if (VIDEO_CODEC_NAMES[i].equalsIgnoreCase(name)) return VIDEO_CODEC_IDS[i];
        // An unknown name gives H.264 (-1020).
        return -1020;
    }
    /** The RTP payload type of the video: chosenPayload (the one chosen for the call), else the first we offer. */
    public int getVideoPayloadType(int chosenPayload) {
        List<Object[]> l = videoCodecs();
        // 96 when nothing is offered and no payload was chosen.
        return chosenPayload > 0 ? chosenPayload : l.isEmpty() ? 96 : (int) l.get(0)[0];
    }
    /** The cameras ffmpeg finds; the first is used when none is chosen. */
    public void getVideoDevices() {
        String l = listVideoDevices(1, false);
        videoDeviceList = l;
        // A device chosen earlier is kept; otherwise the first listed line is taken.
        if ((videoDeviceName == null || videoDeviceName.length() < 1) && l.length() > 0) videoDeviceName = firstToken(l, "\r\n", false).trim();
        log(5, "EVENT,video devices: " + l.replace("\r\n", ", "));
    }
    public String videoDeviceList = "";
    /** The quality level of the video (video_quality): 1-2 QCIF, 3-4 QVGA, 5-8 VGA, 9-10 UXGA, 11-12 1080p, 13-17 1440p, above 4K; 0 HD. */
    public int getVideoLevel(Object call, int payloadType) {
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
    /** usecommdevice: whether the native audio may use the system's communication device (1) or not (0) */
    public boolean isCommDeviceEnabled() { return useCommDevice > 0; }
    public static boolean isVideoEnabled() {
        // videoEnabled is false until setVideoEnabled, so video stays off by default.
        return isVideoSupported() && videoEnabled;
    }
    public static boolean isVideoSupported() {
        // video runs in windows of its own (ffplay and the local preview)
        return !java.awt.GraphicsEnvironment.isHeadless();
    }
    public boolean isWebLoadEnabled(String value) { return isTrue(value); }
    /** The cameras as ffmpeg lists them (cmd_video_devices, else dshow, avfoundation or v4l2), one a line. */
    public String listVideoDevices(int mode, boolean option) {
        // FFMPEGPATH in cmd_video_devices is replaced by the ffmpeg path found.
        String cmd = cmdVideoDevices.length() > 0 ? cmdVideoDevices.replace("FFMPEGPATH", getFfmpegPath(true))
            : getFfmpegPath(true) + (isWindows() ? " -hide_banner -list_devices true -f dshow -i dummy"
                : isMac() ? " -hide_banner -f avfoundation -list_devices true -i \"\"" : " -hide_banner -sources v4l2");
        StringBuilder out = new StringBuilder();
        try {
            // ffmpeg writes these listings to stderr, so stderr is merged into the stream read
            // below.
            Process p = new ProcessBuilder(splitCommand(cmd)).redirectErrorStream(true).start();
            boolean video = true;
            // The whole output is read before waitFor, so the process never stalls on a full pipe.
            for (String l : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
                // Lines after the audio section's heading are not cameras.
                if (l.contains("audio devices")) video = false;
                // Linux takes the /dev/ path at the start of a line. Windows takes the quoted
                // name, skipping alternative names and audio entries. macOS takes the text after
                // "[n] ".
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
    public boolean loadFallbackLibrary(String name) {
        // the other build of the library: "...x32" for "...x64" and the reverse
        if (!name.endsWith("x32") && !name.endsWith("x64")) return false;
        // Example: "codecx64" tries "codecx32", and the reverse.
        return loadSystemLibrary(name.substring(0, name.length() - 3) + (name.endsWith("x64") ? "x32" : "x64"));
    }
    public boolean loadLibrary(String name) {
        // Catches Throwable because a missing library raises UnsatisfiedLinkError, which is an
        // Error, not an Exception.
        try { System.loadLibrary(name); log(5, "EVENT,library " + name + " loaded"); return true; }
        catch (Throwable e) { log(5, "EVENT,library " + name + " not loaded from the library path: " + e); return false; }
    }
    public boolean loadLocalLibrary(String name) {
        // beside the program: its folder (the jar's, or the classes folder) and the "native" folder in
        // it or beside it (the build puts its natives in target/native)
        String app = getExecPath(), file = System.mapLibraryName(name);
        // app ends with a separator, so app + "native" is inside it. getParent of "/opt/q/lib/" is
        // "/opt/q", which gives "/opt/q/native".
        for (String dir : new String[] { app, app + "native", new File(app).getParent() + File.separator + "native" }) {
            File f = new File(dir, file);
            if (!f.isFile()) continue;
            // System.load needs an absolute path. When a file fails to load, the next folder is
            // tried.
            try { System.load(f.getAbsolutePath()); log(5, "EVENT,library loaded from " + f); return true; }
            catch (Throwable e) { logWarning(3, "cannot load " + f, e); }
        }
        return false;
    }
    public boolean loadSystemLibrary(String name) { return loadLibrary(name) || loadLocalLibrary(name); }
    public String localize(String text) {
        // no translation tables ship with the phone: every text is its own English original
        return text == null ? "" : text;
    }
    public String mergeCustomValue(String text, String added, boolean replaceByName) {
        // added holds lines (CRLF, LF or the configured line separator) added to text; with replaceByName a new line
        // replaces the old ones of its name (the text before ':'), else only exact repeats are dropped
        String sep = lineSeparator == null || lineSeparator.length() < 1 ? "\n" : lineSeparator;
        List<String> lines = new ArrayList<String>();
        for (String l : (text == null ? "" : text).split("\r\n|\n")) if (l.trim().length() > 0) lines.add(l.trim());
        for (String l : (added == null ? "" : added).replace(sep, "\n").split("\r\n|\n")) {
            l = l.trim();
            if (l.length() < 1) continue;
            int c = l.indexOf(':');
            // The name keeps its ':', so "X-A:" does not match "X-AB: 1". A line without ':' is
            // its own name.
            String name = (c > 0 ? l.substring(0, c + 1) : l).toLowerCase(Locale.ROOT);
            boolean known = false;
            for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                String o = it.next();
                // Example with replaceByName: "X-A: 1" plus "X-A: 2" gives "X-A: 2". Without it
                // both lines stay, and only a repeat that is equal ignoring case is dropped.
                if (replaceByName && o.toLowerCase(Locale.ROOT).startsWith(name)) it.remove();
                else known |= o.equalsIgnoreCase(l);
            }
            if (!known) lines.add(l);
        }
        // Joined by CRLF, whatever separator the input used.
        return String.join("\r\n", lines);
    }
    public boolean needsCodecCap() {
        // a device below the lowest echo-cancelling score keeps the heavy codecs capped
        return performanceScore() < 850;
    }
    public String parseRtpExtraHeader(String value) {
        // "id,value" (also "id:value" or "id=value"): a one-byte RTP header extension, id 1..14
        String s = value == null ? "" : value.trim();
        // Split once, so the value may hold separators: "3,a:b" gives id 3 and value "a:b".
        String[] p = s.split("\\s*[,:=]\\s*", 2);
        try {
            int id = Integer.parseInt(p[0]);
            // Returned as "id,value". Anything else logs a warning and gives "".
            if (p.length == 2 && id >= 1 && id <= 14 && p[1].length() > 0) return id + "," + p[1];
        } catch (NumberFormatException e) { }
        log(2, "WARNING, invalid rtpextraheader " + s);
        return "";
    }
    public int performanceScore() {
        // the configured cpu speed (cfgcpuspeed), else 500 for each processor
        return cpuSpeed > 0 ? cpuSpeed : Runtime.getRuntime().availableProcessors() * 500;
    }
    /** The device list read again: a device that came or went is logged, and used from the next sound on. */
    public void refreshMixers() {
        int old = audioDeviceHash;
        // audioDeviceHash starts at 0, so the first call logs the devices unless the hash happens
        // to be 0.
        if (getAudioCfg() != old) log(3, "EVENT,audio devices: capture " + listMixers(true) + ", playback " + listMixers(false));
    }
    public void setLanguage(String language) {
        String s = language == null ? "" : language.trim();
        if (s.length() < 1) return;
        try {
            // A number sets languageId and other text sets languageName; the other field keeps its
            // value.
            languageId = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            languageName = s;
        }
    }
    public void setLocale(String languageTag) {
        String s = languageTag == null ? "" : languageTag.trim();
        if (s.length() < 1) return;
        // Underscores become hyphens ("de_DE" becomes "de-DE"). Locale.setDefault is JVM-wide.
        Locale.setDefault(Locale.forLanguageTag(s.replace('_', '-')));
        localeSet = true;
    }
    public static void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }
    public void setVoiceRecUpload(String url) {
        // an http(s) target goes to the HTTP uploader, any other (ftp) to the recording upload
        String s = url.trim();
        // "https" starts with "http" too. A null url throws.
        if (s.toLowerCase(Locale.ROOT).startsWith("http")) httpUploadUrl = s;
        else recordUploadUrl = s;
    }
    /** Writes the SDP of the call's incoming video (call, else videoEndpoint) for ffplay (the sdpName file in workDirPath) and for a local
     * player, which the RTSP server (API_GetVideoRTPAddrForPlayback) gives it (sdpBody). */
    public void startLocalStream(Object call, int kind, String info, String tag) {
        ActiveCall c = call instanceof ActiveCall ? (ActiveCall) call : videoEndpoint;
        fileSep = File.separator;
        // The trailing separator is dropped because fileSep is put between the folder and the
        // name.
        workDirPath = videoSdpFilePath.length() > 0 ? videoSdpFilePath : userDir.replaceAll("[/\\\\]$", "");
        sdpName = videoSdpFileName.length() > 0 ? videoSdpFileName : "video_play.sdp";
        // The folder and file name are set before this check, so they are known even without
        // video.
        if (c == null || !c.video) {
            log(5, "EVENT,no video to play for " + tag);
            return;
        }
        int pt = c.videoPayload;
        String fmtp = getFmtp(c, pt);
        // c= is the far end's video host and m= is our local video port, with the 90000 Hz clock
        // that video RTP uses. Only the call's payload type is listed.
        sdpBody = "v=0\r\no=- " + c.sdpSession + " 1 IN IP4 127.0.0.1\r\ns=" + tag + "\r\nc=IN IP4 " + c.videoRemoteHost + "\r\nt=0 0\r\n"
            + "m=video " + c.localVideoPort() + " RTP/AVP " + pt + "\r\na=rtpmap:" + pt + " " + getCodecNameById(getVideoCodec(pt)) + "/90000\r\n"
            + (fmtp.length() > 0 ? "a=fmtp:" + pt + " " + fmtp + "\r\n" : "") + "a=control:streamid=0\r\na=recvonly\r\n";
        try {
            // Overwrites the file written for an earlier call.
            Files.write(Paths.get(workDirPath + fileSep + sdpName), stringToBytes(sdpBody));
            log(5, "EVENT,video sdp for " + tag + " in " + workDirPath + fileSep + sdpName + ", local playback at " + quariVia.API_GetVideoRTPAddrForPlayback());
        } catch (IOException e) {
            logError(3, "video sdp", e);
        }
    }
    /** A window of the phone gets its texts translated like the main window's. */
    public void styleComponent(javax.swing.JLabel component) { component.setText(localize(component.getText())); }
    public void styleComponent(javax.swing.JButton component) { component.setText(localize(component.getText())); }

    // ===== SIP / call / server control
    public void autoProvision(String operatorCode, boolean forced, boolean optional, int source) {
        // asks the provisioning service at http_addr for the server of operatorCode; the answer's
        // first line is the address ("serveraddress=" may precede it). No http_addr: it fails.
        provisionedServer = "";
        String base = httpAddr == null ? "" : httpAddr.trim();
        if (base.length() < 1 || operatorCode == null || operatorCode.length() < 1) {
            log(2, "WARNING, autoprovisioning " + source + ": no provisioning address (http_addr) or operator code");
            return;
        }
        if (base.indexOf("://") < 0) base = "http://" + base;
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(base + (base.indexOf('?') < 0 ? "?" : "&")
                + "opcode=" + URLEncoder.encode(operatorCode, "UTF-8")).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            String line = "";
            if (c.getResponseCode() == 200) {
                BufferedReader r = new BufferedReader(new java.io.InputStreamReader(c.getInputStream(), "UTF-8"));
                // The first non-blank line is the answer; later lines are not read.
                for (String l = r.readLine(); l != null && line.length() < 1; l = r.readLine()) line = l.trim();
                r.close();
            }
            c.disconnect();
            String server = line.substring(line.indexOf('=') + 1).trim();
            // A non-200 status leaves the line empty, which fails this check and is logged with
            // the status.
            if (isValidAddress(server)) {
                provisionedServer = server;
                lastOpCode = operatorCode;
                // The operator code is persisted only when an address came back.
                saveSetting("lastopcode", operatorCode);
                log(5, "EVENT, autoprovisioning " + source + " " + operatorCode + ": " + server);
            } else {
                log(2, "WARNING, autoprovisioning " + source + " " + operatorCode + " failed (" + c.getResponseCode() + ")");
            }
        } catch (Exception e) {
            logError(2, "autoprovisioning " + source, e);
        }
    }
    /** A registration may be sent: the stack runs, the account is enabled and the phone is not stopping. */
    public boolean canRegister() { return sipStack != null && !sipStack.stopped && !stopping && phone != null && phone.auto_register > 0; }
    /** Push through the gateway: push is licensed and a gateway, a client token and a package name are known. */
    public boolean canUseGateway() {
        return getPushStatus() > 0 && fcmGateway.length() > 0 && fcmClientId.length() > 0 && getAppPackageName().length() > 0;
    }
    public int connectionType() {
        // the effective SIP transport: 0 udp, 1 tcp, 2 tls, 3..5 the tunnelled kinds
        return transport;
    }
    /** The account this phone registers (user and server), as a part of a settings key. */
    public String getAccountKey() {
        return normalizeFileName((phone == null ? "" : phone.GetFieldUsername().trim()) + "_" + hostPart(serverAddress)).toLowerCase(Locale.ROOT);
    }
    public String getAppPackageName() { return packageName == null ? "" : packageName.trim(); }
    /** 0 push off; else the gateway's state (2x: 23 registered there), the direct one (1x), or the setting while
     * neither is known. refresh asks the gateway again: it answers "registered" or not. */
    public int getPushState(boolean refresh) {
        if (getPushStatus() < 1) return 0;
        // pushSetting 2 (direct only) never asks the gateway.
        if (refresh && pushSetting != 2 && canUseGateway()) {
            try {
                String answer = httpApiRequest(fcmGateway + (fcmGateway.indexOf('?') < 0 ? "?" : "&") + "token=" + URLEncoder.encode(fcmClientId, "UTF-8")
                    + "&package=" + URLEncoder.encode(getAppPackageName(), "UTF-8"), "").trim();
                // Any other answer gives 21, including an empty one after an error.
                gatewayState = answer.equalsIgnoreCase("registered") ? 23 : 21;
            } catch (java.io.UnsupportedEncodingException e) { }
        }
        // The gateway state comes first, then the direct one, then the setting itself.
        return gatewayState >= 20 ? gatewayState : directState >= 10 ? directState : pushSetting;
    }
    /** The push setting (1 direct or gateway, 2 direct, 3 gateway) while push is licensed, else 0. */
    public int getPushStatus() { return pushLicense < 1 || pushLocked ? 0 : Math.max(0, pushSetting); }
    /** The contacts of list known to the server's service (http_addr): "name:…" entries, "" when none. */
    public String getServerContacts(String list) {
        String base = httpAddr == null ? "" : httpAddr.trim();
        if (base.length() < 1) return "";
        if (base.indexOf("://") < 0) base = "http://" + base;
        // list is sent as a POST; an empty list makes it a GET.
        return httpApiRequest(base + (base.indexOf('?') < 0 ? "?" : "&") + "contacts", list).trim();
    }
    public int getServerType() {
        return serverType;
    }
    public int getVolume(boolean speaker, int def) {
        // true: speaker, false: microphone; the saved value, else the slider's own
        int v = getIntSetting(speaker ? "speakervolume" : "microphonevolume", def);
        // Clamped to 0..100.
        return v < 0 ? 0 : v > 100 ? 100 : v;
    }
    public boolean hasCallsActive() { return sipStack != null && sipStack.hasCallInProgress(); }
    public boolean hasPendingRegistration() { return sipStack != null && sipStack.regState == SipStack.REG_REGISTERING; }
    /** A GET of url, or a POST of postData to it when postData is given: the answer's body, "" on an error or an error status. */
    public String httpApiRequest(String url, String postData) {
        String[] r = httpExchange(url, postData);
        // Only a 2xx status gives the body. No status at all gives "".
        return r[0].startsWith("2") ? r[1] : "";
    }
    /** A GET of url (a POST of postData when postData is given): its status code ("" when none came) and body. */
    String[] httpExchange(String url, String postData) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url.trim()).openConnection();
            // 10 s to connect, 20 s to read.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            // A POST only with non-empty data; otherwise a GET.
            if (postData != null && postData.length() > 0) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) { out.write(postData.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            // The body of an error status is in the error stream, which may be absent.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (in != null) in.close();
            log(5, "EVENT, http " + (c.getDoOutput() ? "post to " : "get of ") + url + ": " + code);
            return new String[] { Integer.toString(code), body };
        } catch (Exception e) {
            log(3, "WARNING, http request to " + url + " failed: " + e);
            return new String[] { "", "" };
        }
    }
    public boolean isIdle() { return idle; }
    public boolean isInCall() { return hasCallsActive(); }
    /** The name is the SIP server or the outbound proxy (with or without the port). */
    public boolean isKnownServer(String host) {
        String h = hostPart(host);
        return h.length() > 0 && sipStack != null && (h.equalsIgnoreCase(hostPart(sipStack.domain)) || h.equalsIgnoreCase(sipStack.routeHost));
    }
    public boolean isSipStackRunning() { return sipStack != null && sipStack.isAlive() && !sipStack.stopped; }
    /** A local need of the call's media (tag, e.g. "play_rtsp": a local player asks for the call's video): the call adds video
     * (receiving) when it has none, else the stream's SDP is prepared for the player. */
    public void notifyPeer(ActiveCall call, int kind, String info, String tag) {
        log(5, "EVENT,notify peer " + tag + " " + info);
        if (call == null || sipStack == null) return;
        // Held under the stack's lock, so this runs apart from other code that holds the same
        // lock.
        synchronized (sipStack) {
            if (call.video) startLocalStream(call, kind, info, tag);
            else if (call.isConnected() && isVideoEnabled()) call.addVideo(false, 3);
        }
    }
    /** The server's address changed: the transports are closed so that the next start resolves it again. */
    public void resetSipStack() {
        // sipRestarting is true only while the transports close.
        sipRestarting = true;
        if (sipStack != null) synchronized (sipStack) { sipStack.closeTransports(); }
        sipRestarting = false;
    }
    public void sendAnswer(String notification) { sendNotification(notification); }
    /** Hands a notification to the pages connected to the local API that may be sent to (a WebSocket, a TCP client, the UDP peer; not a plain HTTP request). */
    public void sendData(String notification) {
        // Each notification is sent as one line ending in CRLF; one that already ends in LF is
        // sent as it is.
        if (quariVia != null && quariVia.wpapi != null) quariVia.wpapi.sendTextTo(null, -2, notification.endsWith("\n") ? notification : notification + "\r\n", false);
    }
    /** Sends the notifications to the pages (sendData) on its own thread, started with the first one. */
    JsSenderThread jsSender;
    /** A notification for the API: queued for API_Poll and for the pages. */
    public void sendNotification(String notification) {
        synchronized (notifications) {
            notifications.add(notification);
            // Wakes a takeNotifications call that is waiting for a first notification.
            notifications.notifyAll();
            // The sender thread is created under the lock, so concurrent first notifications start
            // only one thread.
            if (jsSender == null) {
                jsSender = new JsSenderThread(this);
                // A daemon thread, so a waiting sender does not keep the JVM from exiting.
                jsSender.setDaemon(true);
                jsSender.start();
            }
        }
        // Runs outside the lock; jsSender is set by then from the block above. Every notification
        // goes both to the API_Poll queue and to the pages.
        jsSender.enqueue(notification);
    }
    /** The queued notifications, one per line; waits up to maxWait ms for one when none is queued. */
    public String takeNotifications(long maxWait) {
        synchronized (notifications) {
            // There is one wait only. A wake-up or the timeout returns whatever is queued at that
            // moment, which may be "".
            if (notifications.isEmpty() && maxWait > 0) try { notifications.wait(maxWait); } catch (InterruptedException e) { }
            // Everything queued goes to this one caller and is then cleared, so two pollers never
            // receive the same notification.
            String r = String.join("\r\n", notifications);
            notifications.clear();
            return r;
        }
    }
    public void sendStatus(String notification) { sendNotification(notification); }
    public void setPushNotifications(int setting, int source) {
        // A setting outside -1..3 keeps the current one.
        int state = setting < -1 || setting > 3 ? pushSetting : setting;
        // Without a licence, push falls back to 0, whatever was asked.
        if (state > 0 && (pushLocked || pushLicense < 1)) {
            log(2, "EVENT,push is not available with this license");
            state = 0;
        }
        pushNotifications = state;
        pushSetting = state;
        pushInitialized = true;
        log(5, "EVENT, push notifications " + state + " (source " + source + ")");
    }
    /** Sets and saves the push setting (source names who asked); off forgets the gateway's and the direct state. */
    public void setPushState(int setting, int source) {
        setPushNotifications(setting, source);
        saveSetting("pushnotifications", pushSetting);
        // Turning push off forgets both states, so turning it on later starts from the setting.
        if (pushSetting < 1) gatewayState = directState = 0;
    }
    /** the address the local streams are sent from */
    public String sourceAddress() { return getLocalIp(); }
    /** Ends the SIP stack's sessions: forced (no unregister), otherwise the registration is removed first. */
    public void stopSessions(boolean forced) {
        // With forced false, the stack is asked to unregister first.
        if (sipStack != null) sipStack.shutdown(!forced);
    }
    public String toOpCode(String server) {
        return hostPart(server).toLowerCase(Locale.ROOT);
    }
    /** Server address is reached at reachedAt ("ip:port") from now on; persist keeps it across restarts (savednsresults). */
    public void updateServerAddr(String address, String reachedAt, boolean persist) {
        serverAddrs.put(address.trim(), reachedAt);
        if (persist && saveDnsResults > 0) setValue("dnsaddr_" + address.trim(), reachedAt);
        log(4, "EVENT,server " + address + " is at " + reachedAt);
    }

    // ===== TLS / HTTPS / packet framing
    /**
     * The key packet of the tunnel's key exchange into out: the xor key (lowered by the key offset
     * when offset, marked 3, else 1), the marker "Da6K", random padding when padding and a closing CRLF when crlf.
     * detectHandshake reads it back. Returns its length.
     */
    public int buildKeyPacket(byte[] out, byte key, boolean offset, boolean padding, boolean crlf) {
        int n = 0;
        // A keyOffset of 1 or less lowers the key by 7.
        out[n++] = offset ? (byte) (key - (keyOffset <= 1 ? 7 : keyOffset)) : key;
        out[n++] = 'D'; out[n++] = 'a'; out[n++] = '6'; out[n++] = 'K';
        out[n++] = (byte) (offset ? 3 : 1);
        // Padding bytes are in 1..126, never 0.
        if (padding) for (int i = 0; i < 4; i++) out[n++] = (byte) randomInt(1, 126);
        if (crlf) { out[n++] = 13; out[n++] = 10; }
        // 6 bytes, 10 with padding, 12 with padding and crlf; out must hold that many.
        return n;
    }
    /** 1 or 3 (the key's form) when packet holds a key packet of buildKeyPacket, else 0 */
    public int detectHandshake(byte[] packet, int length) {
        // Needs at least 7 bytes, with the marker at bytes 1 to 4.
        if (length < 7 || packet[1] != 'D' || packet[2] != 'a' || packet[3] != '6' || packet[4] != 'K') return 0;
        return packet[5] == 1 || packet[5] == 3 ? packet[5] : 0;
    }
    /**
     * The length bytes of data into out at offset, with fastencrypt XORed with the key data (fastencryptkey),
     * else as they are; the same call with reading set reads such data back. Returns the length written.
     */
    public int encrypt(byte[] out, int offset, byte[] data, int length, boolean reading) {
        byte[] k = fastEncrypt && fastEncryptKeyData != null ? fastEncryptKeyData : new byte[0];
        // XOR undoes itself, so the same call reads back what it wrote. The key restarts at its
        // first byte on each call.
        for (int i = 0; i < length; i++) out[offset + i] = k.length > 0 ? (byte) (data[i] ^ k[i % k.length]) : data[i];
        return length;
    }
    public void initHttps() { prepareHttps(); }
    /**
     * Once: the certificates (*.pem, *.crt, *.cer) in certDir become the trusted ones of sslContext,
     * with the client certificate when one is configured; nothing changes when there are none.
     */
    public synchronized void loadCertificates() {
        // Runs once per run. With no certDir, nothing is loaded.
        if (certificatesLoaded || certDir == null || certDir.length() < 1) return;
        // Set before the attempt, so a failure is not retried.
        certificatesLoaded = true;
        try {
            java.security.KeyStore trust = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
            trust.load(null, null);
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
            File[] files = new File(certDir).listFiles();
            int n = 0;
            for (File f : files == null ? new File[0] : files) {
                if (!f.getName().matches("(?i).*\\.(pem|crt|cer)")) continue;
                try (InputStream in = new FileInputStream(f)) {
                    // A file may hold several certificates; each gets its own alias c0, c1 and so
                    // on.
                    for (java.security.cert.Certificate c : cf.generateCertificates(in)) trust.setCertificateEntry("c" + n++, c);
                }
            }
            // With no certificate found, sslContext stays as it was.
            if (n < 1) return;
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            javax.net.ssl.KeyManager[] keys = null;
            if (clientCertPath.length() > 0) {
                // The client certificate store is PKCS #12 unless keystoretype names another type.
                java.security.KeyStore ks = java.security.KeyStore.getInstance(keyStoreType.length() > 0 ? keyStoreType : "pkcs12");
                try (InputStream in = new FileInputStream(clientCertPath)) { ks.load(in, keyStorePassword.toCharArray()); }
                javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, keyStorePassword.toCharArray());
                keys = kmf.getKeyManagers();
            }
            javax.net.ssl.SSLContext c = javax.net.ssl.SSLContext.getInstance(tlsProtocol.length() > 0 ? tlsProtocol : "TLS");
            c.init(keys, tmf.getTrustManagers(), null);
            sslContext = c;
            log(4, "EVENT, tls trusts " + n + " certificates from " + certDir);
        } catch (Exception e) {
            logError(3, "tls load certificates", e);
        }
    }
    boolean certificatesLoaded;
    /**
     * Before an https download or upload: with a verification level below 3 (tlspolicy) the
     * server's certificate and name are taken as they are, as for the TLS transport; the
     * certificates of certDir are trusted otherwise. Once per run.
     */
    public synchronized void prepareHttps() {
        if (httpsPrepared) return;
        // Set first, so this runs once per run even when the setup below fails.
        httpsPrepared = true;
        // The certificates load first so that sslContext is ready for the branch below.
        loadCertificates();
        try {
            if (tlsVerifyLevel < 3) {
                javax.net.ssl.SSLContext c = javax.net.ssl.SSLContext.getInstance(tlsProtocol.length() > 0 ? tlsProtocol : "TLS");
                c.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
                    public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) { }
                    public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) { }
                } }, null);
                javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
                javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier((h, sess) -> true);
            } else if (sslContext != null) {
                javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            }
        } catch (Exception e) {
            logError(3, "https init", e);
        }
    }
    boolean httpsPrepared;
    /**
     * The connection that downloads a native library from u: https only, checked by the JDK's own
     * trust store and host-name match whatever prepareHttps installed (a verifier that accepts
     * nothing leaves the match to the JDK alone). Another scheme is refused with a log line: the
     * connection returned then fails as a download does.
     */
    public URLConnection openLibraryDownload(URL u) throws IOException {
        if (!u.getProtocol().equalsIgnoreCase("https")) {
            log(2, "WARNING,native library not downloaded from " + u + ": https only");
            return new URLConnection(u) { public void connect() throws IOException { throw new IOException("https only: " + u); }
                public InputStream getInputStream() throws IOException { connect(); return null; } };
        }
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) u.openConnection();
        c.setSSLSocketFactory((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault());
        c.setHostnameVerifier((h, s) -> false);
        return c;
    }
    public void setupHttps() { prepareHttps(); }
    /**
     * Appends length bytes of data to buffer at offset, decoding HTTP chunked transfer coding ("<hex size>CRLF
     * data CRLF ... 0 CRLF CRLF") when data is in that form; returns the new length of buffer.
     */
    public int unchunk(byte[] buffer, int offset, byte[] data, int length) {
        // Worked example: "4\r\nWiki\r\n0\r\n\r\n" appends the 4 bytes "Wiki" and returns offset +
        // 4. buffer must have room for offset + length bytes, the most this can write.
        int i = 0, out = offset;
        while (i < length) {
            int j = i, size = 0;
            while (j < length && j - i < 8 && Character.digit(data[j], 16) >= 0) size = size * 16 + Character.digit(data[j++], 16);
            if (j == i || j + 1 >= length || (data[j] != 13 && data[j] != ';')) break;
            while (j + 1 < length && !(data[j] == 13 && data[j + 1] == 10)) j++;
            j += 2;
            // The zero-size chunk ends the body; anything after it, trailers included, is not
            // copied.
            if (size == 0) return out;
            // A chunk cut off by the end of data contributes only the bytes that are there.
            int n = Math.min(size, Math.max(0, length - j));
            System.arraycopy(data, j, buffer, out, n);
            out += n;
            // Steps over the chunk's data and its closing CRLF to the next size line.
            i = j + n + 2;
        }
        // Only an unreadable first size line counts as not chunked. A size line that fails after a
        // chunk was decoded ends the decoding, and the bytes from there on are not copied.
        if (i == 0) {
            // not chunked: copied as it is
            System.arraycopy(data, 0, buffer, offset, length);
            return offset + length;
        }
        return out;
    }
    /** 2 when the local API's TLS certificate is neither in certDir (wpcert.dat) nor among the program's resources, so it must be fetched; else 0. */
    public int certState(int mode) {
        // certDir ends with a separator (it is the user directory), so the file name is appended
        // directly.
        boolean local = fileExists(certDir + "wpcert.dat") || Session.class.getResource("/quarivia/wpcert.properties") != null;
        certReason = local ? "a local certificate is there" : "no local certificate";
        return local ? 0 : 2;
    }
    /**
     * 1: true when the JDK's TLS is usable for the local API. 2 (a TLS client failed before any
     * command went through): the API falls back once from its preferred protocol to "TLS"; true
     * when that changed, so a restart applies it.
     */
    public boolean enableTls(int stage) {
        if (stage == 2) {
            // A second fallback changes nothing and returns false, so the restart happens only
            // once.
            if ("TLS".equalsIgnoreCase(tlsProtocolPref)) return false;
            tlsProtocolPref = "TLS";
            return true;
        }
        try {
            return javax.net.ssl.SSLContext.getDefault() != null;
        } catch (Exception e) {
            return false;
        }
    }
    /** The protocol the local API's TLS listener asks for: the one chosen earlier, else the tlsversion setting. */
    public void prepareTls() {
        // Only fills an empty preference; one chosen earlier, such as the "TLS" fallback, is kept.
        if (tlsProtocolPref == null || tlsProtocolPref.length() < 1) tlsProtocolPref = tlsProtocol;
    }
    /** Round-trip time in ms of the last network measurement; 0 until one is made. */
    int measuredLatency;
    static boolean videoEnabled;

    /** The host of a "[sip:]host[:port][;params]" text, without brackets. */
    static String hostPart(String s) {
        String h = s == null ? "" : s.trim();
        // Example: "sips:[::1]:5061;transport=tls" gives "::1".
        if (h.toLowerCase(Locale.ROOT).startsWith("sip:")) h = h.substring(4);
        else if (h.toLowerCase(Locale.ROOT).startsWith("sips:")) h = h.substring(5);
        if (h.indexOf(';') >= 0) h = h.substring(0, h.indexOf(';'));
        // An unclosed '[' loses just the bracket and keeps the rest.
        if (h.startsWith("[")) return h.indexOf(']') > 0 ? h.substring(1, h.indexOf(']')) : h.substring(1);
        // Exactly one colon separates a port: "host:5060" gives "host", while a bare IPv6 literal
        // such as "::1" is kept whole.
        if (h.indexOf(':') > 0 && h.indexOf(':') == h.lastIndexOf(':')) h = h.substring(0, h.indexOf(':'));
        return h;
    }

    /** The address of an IPv4/IPv6 literal, without any name lookup; null for anything else. */
    private static InetAddress ipLiteral(String s) {
        String h = s == null ? "" : s.trim();
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        // Only dotted-decimal text or hex-and-colon text (with an optional zone) reaches
        // getByName, so no name is ever looked up. "1.2.3" or a host name gives null.
        if (!h.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !(h.indexOf(':') >= 0 && h.matches("[0-9A-Fa-f:.]+(%[\\w.]+)?"))) return null;
        try { return InetAddress.getByName(h); } catch (Exception e) { return null; }
    }
}
