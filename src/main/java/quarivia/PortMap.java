/*
 * Holds one peer's channels, address and timestamps, and turns the timestamps into activity
 * answers measured against Session.nowMillis(). Callers update the public time fields.
 * isRecentlyActive compares them with a timeout that the constructor derives from the session's
 * uptime, and isBusy uses fixed 120, 60 and 5 second windows. isPlaying adds a heartbeat check on
 * top of isBusy. destroy marks the map destroyed, which makes all three queries answer false from
 * then on, then closes each non-null channel and clears the six references.
 */
package quarivia;

// Port mapping and activity state for a remote peer.
// Summary: isBusy() and isRecentlyActive() queries rely on these timestamps.
public class PortMap {

    public String clientId = "";
    public int flags = 0;
    LocalListener udpChannel = null;
    LocalListener tcpChannel = null;
    LocalListener rtpChannel = null;
    LocalListener rtcpChannel = null;
    LocalListener audioChannel = null;
    LocalListener videoChannel = null;
    public String remoteHost = "";
    public int remotePort = 0;
    public int sessionState = 0;
    public int retryCount = 0;
    public int errorCount = 0;
    long startTime = 0;
    long lastActivity = 0;
    long lastSendTime = 0;
    public long lastRequestTime = 0;
    public long lastReceiveTime = 0;
    public long lastInput = 0;
    public long lastAckTime = 0;
    public long lastHeartbeat = 0;
    public long createdTime = 0;
    Session server = null;
    /**
     * Default of 130000 ms (2 minutes plus 10 seconds); the constructor may raise it but never
     * lowers it.
     */
    long timeoutMillis = 2 * 60 * 1000 + 10 * 1000;
    boolean disabled = false;
    boolean destroyed = false;
    ActiveCall peer = null;
    public long lastCheck = 0;
    public long lastUpdate = 0;

    public PortMap(Session S) {
        createdTime = Session.nowMillis();
        server = S;
        // Uses uptime plus 10 s when that exceeds the default: an uptime of 300000 ms gives 310000
        // ms, while 60000 ms gives 70000 and leaves 130000.
        if (server.uptimeMillis() + 10 * 1000 > timeoutMillis)
            timeoutMillis = server.uptimeMillis() + 10 * 1000;
    }

    /**
     * Elapsed seconds since the last request use integer division; with lastRequestTime still 0
     * the figure is nowMillis divided by 1000.
     */
    String describe() {
        return "client: " + server.formatAddress(remoteHost, remotePort) + " " + clientId
            + " " + Session.longToString((Session.nowMillis() - lastRequestTime)/1000); 
    }

    /**
     * True if any nonzero timestamp among request, receive, heartbeat and creation lies within
     * timeoutMillis of now; zero timestamps are skipped. Because the constructor sets createdTime,
     * a new map counts as active for its first timeout period.
     */
    boolean isRecentlyActive() {
        if (destroyed)
            return false;
        if (disabled)
            return false;
        if (lastRequestTime != 0)
            if (Session.nowMillis() - lastRequestTime < timeoutMillis)
                return true;
        if (lastReceiveTime != 0)
            if (Session.nowMillis() - lastReceiveTime < timeoutMillis)
                return true;
        if (lastHeartbeat != 0)
            if (Session.nowMillis() - lastHeartbeat < timeoutMillis)
                return true;
        if (createdTime != 0)
            if (Session.nowMillis() - createdTime < timeoutMillis)
                return true;
        return false;
    }

    /**
     * With no input recorded it is never busy. While the latest input is unacknowledged, it stays
     * busy for 120 s after the input, 120 s after a heartbeat or 60 s after a receive. Once
     * acknowledged, only a heartbeat newer than the ack and under 5 s old keeps it busy.
     */
    boolean isBusy() {
        if (lastInput == 0)
            return false;
        if (destroyed)
            return false;
        // Example: input at t=1000 and ack at t=900 takes this branch, and at t=100000 the gap of
        // 99000 ms is under 120000, so the map is busy.
        if (lastAckTime == 0 || lastAckTime < lastInput) {
            if (Session.nowMillis() - lastInput < 120000)
                return true;
            if (lastHeartbeat != 0)
                if (Session.nowMillis() - lastHeartbeat < 120000)
                    return true;
            if (lastReceiveTime != 0)
                if (Session.nowMillis() - lastReceiveTime < 60000)
                    return true;
            return false;
        } else {
            if (lastHeartbeat != 0 && lastHeartbeat > lastAckTime)
                if (Session.nowMillis() - lastHeartbeat < 5000)
                    return true;
            return false;
        }
    }

    /**
     * Requires a UDP channel, a busy state and a heartbeat from the last 5 s; in isBusy's
     * acknowledged branch, that heartbeat must also be newer than the ack.
     */
    boolean isPlaying() {
        if (udpChannel == null)
            return false;
        if (!isBusy())
            return false;
        if (lastHeartbeat != 0)
            if (Session.nowMillis() - lastHeartbeat < 5000)
                return true;
        return false;
    }

    /**
     * The flag is set before any close, so the queries already answer false if a close throws. A
     * throw skips the remaining closes and the nulling, and is logged rather than propagated.
     */
    void destroy() {
        try {
            destroyed = true;
            if (udpChannel != null)
                udpChannel.close();
            if (tcpChannel != null)
                tcpChannel.close();
            if (rtpChannel != null)
                rtpChannel.close();
            if (rtcpChannel != null)
                rtcpChannel.close();
            if (audioChannel != null)
                audioChannel.close();
            if (videoChannel != null)
                videoChannel.close();
            udpChannel = null;
            tcpChannel = null;
            rtpChannel = null;
            rtcpChannel = null;
            audioChannel = null;
            videoChannel = null;
        } catch (Throwable ex) {
            server.logException(3, "portmap.Destroy", ex);
        }
    }
}
