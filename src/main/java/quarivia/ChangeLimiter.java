/*
 * Rate limiter: callers report each change with recordChange and then ask isAllowed. Changes are
 * counted in a fixed window that restarts once more than 60 seconds have passed. When the count
 * reaches the per-minute maximum, blockedSince is set, isAllowed turns false and a warning is
 * logged through the Session.
 */
package quarivia;

/**
 * Counts changes in one-minute windows and blocks permanently once the limit is reached; nothing
 * clears the block.
 */
public class ChangeLimiter {
  long maxChangesPerMin = 60;
  long changeCount = 0;
  long windowStart = 0;
  long blockDuration = 0;
  long blockedSince = 0;
  String label = "";
  Session logger = null;

  public ChangeLimiter(Session session, long changesPerMinute, String label1) {
    initialize(session, changesPerMinute, 0, label1);
  }
  public ChangeLimiter(Session session,long changesPerMinute, long blockDuration1, String label1) {
    initialize(session, changesPerMinute, blockDuration1, label1);
  }
  public ChangeLimiter(Session session,long changesPerMinute, long blockDuration1) {
    initialize(session, changesPerMinute, blockDuration1, "");
  }
  public ChangeLimiter(Session session, long changesPerMinute) {
    initialize(session, changesPerMinute, 0, "");
  }

  void logMessage(int level, String msgf) {
    // Skips formatting when there is no session or the level is above the session's log level. The
    // appended context shows seconds elapsed since the current window began.
    if (logger == null || level > logger.logLevel) return;
    logger.log(
        level,
        msgf + " [changelimiter " + label + " maxchangepermin: " +
        Session.longToString(maxChangesPerMin) +
        ", changedcount: " + Session.longToString(changeCount) +
        " blockdfor: " + Session.longToString(blockDuration) +
        " lastchanged: " +
        Session.longToString((Session.currentTime() - windowStart) / 1000));

  }

  private void initialize(Session session, long maxChangesPerMin1, long blockDuration1, String label1) {
    logger = session;
    maxChangesPerMin = maxChangesPerMin1;
    blockDuration = blockDuration1;
    windowStart = Session.currentTime();
    label = label1;
  }

  public void recordChange() {
    // Once blocked, further changes are neither counted nor logged again.
    if (blockedSince != 0) {
      return;
    }
    // A gap of more than 60000 ms, or a negative gap, restarts the window with a zero count.
    if (Session.currentTime() - windowStart > 60 * 1000 ||
        Session.currentTime() - windowStart < 0) { //detect also system time change
      windowStart = Session.currentTime();
      changeCount = 0;
    }
    ++changeCount;
    // The change that reaches the limit blocks. With a maximum of 60, the 60th change in one
    // window blocks; a maximum of 0 or 1 blocks on the first change.
    if (changeCount >= maxChangesPerMin) {
      blockedSince = Session.currentTime();
      if (label.length() > 0) {
        logMessage(3, "EVENT,(warn) blocking changes for " + label + " (" +
                            Session.longToString(changeCount) + ")");
      } else {
        logMessage(3, "EVENT,(warn) blocking changes (" +
                            Session.longToString(changeCount) + ")");
      }
    }
  }

  public boolean isAllowed() {
    if (blockedSince==0) return true;
    else return false;

  }
}
