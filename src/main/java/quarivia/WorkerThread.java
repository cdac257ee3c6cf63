/*
 * The run loop polls the session for pending send and receive work and calls a trace method only
 * when the phase changes among sending (1), idle (2) and receiving (3). It keeps polling until
 * requestStop sets the volatile flag. startThread never starts the thread, because its start mode
 * is fixed at 0, so it marks the thread stopped and returns false.
 */
package quarivia;

// Worker thread base class.
// Runs a background loop and reports lifecycle + state to the server.
public class WorkerThread extends Thread {
    Session server = null;
    volatile boolean stopRequested = false;
    boolean stopped = false;

    /**
     * Levels 0 and 1 always pass, and higher levels pass only up to server.logLevel. The suffix is
     * left off only for those low levels, and only when logLevel is at most 5.
     */
    void log(int level, String msg) {
        if (server == null)
            return;
        if (level <= 1 || level <= server.logLevel) {
            if (level < 2 && server.logLevel <= 5)
                server.log(level, msg);
            else
                server.log(level, msg + " [ThreadTemplate]");
        }
    }
    public WorkerThread(Session S) {
        server = S;
    }

    boolean startThread() {
        // the thread is only started when the start mode is non-zero
        int startMode = 0;
        try {
            if (startMode != 0) {
                start();
                return true;
            }
        } catch (Throwable ex) {
            server.logError(3, "ThreadTemplate.Init", ex);
        }
        markStopped();
        return false;
    }

    void requestStop() {
        stopRequested = true;
    }

    /**
     * Only the first call changes anything; repeated calls return at once.
     */
    void markStopped() {
        if (stopped)
            return;
        stopped = true;
    }

    @Override
    public void run() {
        int phase = 0;
        try {
            if (server != null)
                server.bindThreadName("ThreadTemplate");
            else
                Session.nameCurrentThread("ThreadTemplate");
            server.traceState("ThreadTemplate1");
            while (!stopRequested) {
                // Sending is checked before receiving. When both stay pending, the phase
                // alternates between 1 and 3 on every pass and traces each switch.
                if (phase != 1 && server.hasPendingSend()) {
                    phase = 1;
                    server.traceSend("ThreadTemplate2");
                    continue;
                }
                if (phase != 3 && server.hasPendingReceive()) {
                    phase = 3;
                    server.traceReceive("ThreadTemplate3");
                    continue;
                }
                if (phase != 2 && !server.hasPendingReceive() && !server.hasPendingSend()) {
                    phase = 2;
                    server.traceState("ThreadTemplate4");
                }
            }
        } catch (Throwable ex) {
            server.logError(3, "ThreadTemplate.Run", ex);
        }
        markStopped();
        // A loop ended by requestStop returns here. An exception out of the loop reaches the tail
        // instead: it traces a send unless already in phase 1, then waits up to 12 s (120 × 100
        // ms), ending early if a stop is requested.
        if (stopRequested)
            return;
        try {
            if (phase != 1)
                server.traceSend("ThreadTemplate5");
            for (long i = 0; i < 120; i++) {
                if (stopRequested) break;
                sleep(100);
            }
        } catch (Throwable ignored) {
        }
        requestStop();
    }

}
