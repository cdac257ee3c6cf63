package quarivia;

/**
 * Background watchdog that repeatedly runs internet checks until stopped; a result of 2 is treated
 * as the last check succeeding.
 */
public class InetCheckThread extends Thread {
  Session core = null;
  boolean  fastRetry   = false;
  volatile boolean  stopRequested = false;
  int  lastResult    = -1;

  public InetCheckThread(Session core) {
    this.core = core;
  }

  public InetCheckThread(Session core, boolean fastRetry) {
    this.core = core;
    this.fastRetry = fastRetry;
  }

  public void requestStop() {
    try { stopRequested = true; } catch (Throwable e) {
    }
  }

  // Sleeps in 200 ms steps; returns false if stopped, true when done or woken up
  boolean pause(long n) {
    try {
      if (stopRequested || core == null || core.stopped) return false;
      // Counted in whole 200 ms steps, so 1000 ms gives 5 sleeps and anything under 200 ms gives
      // none.
      n /= 200L;
      for (int i = 0; i <n; i++) {
        sleep(200L);
        if (core.wakeUpRequested) {
          // Cleared so one wake-up request ends only one pause.
          core.wakeUpRequested = false;
          return true;
        }
        if (stopRequested || core == null || core.stopped) return false;
      }
    } catch (Throwable e) {
      return false;
    }
    return true;
  }

  /**
   * Decides whether a network change may trigger an early recheck; false while in a call or when
   * watchdog is disabled.
   */
  boolean canRetry()
  {
    // not to check too often, especially if last inet OK
    if (lastResult == 2 && core.lastInetCheckTime != 0L
        && Session.now() - core.lastInetCheckTime < 8000L
        && Session.now() - core.lastInetCheckTime >= 0L) return false;
    // inet watchdog disabled
    if (!core.inetWatchdogEnabled) return false;
    // not in call
    if (core.isInCall()) return false;
    // pending request and last inet OK
    if (core.hasPendingRequest()) {
      if (lastResult == 2)
        return false;
    }
    return true;
  }

  public void run() {
    try {
      core.startTask("inetcheck");
      core.traceTask("inetcheck1");
      stopRequested = false;
      // interval between checks
      long pauseMs = 8000;
      if (core.randomizeTiming) {
        pauseMs = core.randomBetween(5000, 17000);
        // Random initial delay spreads start times when timing is randomized.
        pause(core.randomBetween(200, 10000));
      } else pause(3000);
      // Called with true once to record the starting network state before the loop.
      core.detectNetworkChange(true);
      boolean forceCheck = false;
      while (!stopRequested && !core.stopped) {
        if (core.inetWatchdogEnabled) {
          // check not to often, especially if last inet OK
          if (forceCheck || lastResult != 2 || core.lastInetCheckTime == 0L
              || Session.now() - core.lastInetCheckTime >= 8000L
              || Session.now() - core.lastInetCheckTime < 0L
              || !core.isConnectionStable())
            lastResult = core.runInetCheck(false, fastRetry || forceCheck);
        }
        // A forced check happens only once per network change.
        forceCheck = false;
        // wait up to 10 pauses, but only if conditions
        for (int j = 0; j < 10; j++) {
          if (!pause(pauseMs)) break;
          // During a call the wait stretches tenfold, e.g. 8000 ms becomes 80000 ms.
          if (core.isInCall() && !pause(pauseMs * 10)) break;
          if (core.managerCheckState > 0 && core.managerCheckState < 3) {
            // Set to 3 so this branch fires only once per activation.
            core.managerCheckState = 3; // enable manager check
            if (lastResult != 1)
              break; // break to check
          }
          if (canRetry()) {
            // network changed - break and check
            if (core.detectNetworkChange(false)) {
              forceCheck = true;
              break;
            }
          }
        }
      }
    }
    catch (Throwable e) {
    }
  }
}
