package quarivia;

/**
 * The SIP main worker thread of one stack: receives and sends SIP, registers, runs the calls and
 * IM. Work from other threads is posted to it through postAction (1 send IM, 5 re-register,
 * 27 contact list request, 34 re-init via gateway/push).
 */
public class ConfigStore extends Thread {
    public NetUtil netUtil = null;
    /** the account is enabled/registered */
    public boolean isActive = false;
    public boolean busy = false;

    /**
     * Parses one complete SIP message received over TLS or the tunnel and dispatches it; conn lets
     * it answer on the same connection. Returns false if the message was not accepted.
     */
    public boolean processReceived(String host, int port, byte[] buf, int len, int localPort, int source,
            Object udpHandle, Object tcpHandle, TlsThread conn) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void postAction(int action, ActiveCall call, int line, String target, String text) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void reregister(int action, ActiveCall call, int line, String target, String reason) {
        postAction(action, call, line, target, reason);
    }

    public void sendChatMessage(int action, ActiveCall call, int line, String target, String text) {
        postAction(action, call, line, target, text);
    }

    public void sendContactListRequest(int action, ActiveCall call, int line, String target, String text) {
        postAction(action, call, line, target, text);
    }

    public boolean hasCallInProgress() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean hasCallInSpeaking() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getCallCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getConnectedCallCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public ActiveCall getIncomingCall() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void update() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void init() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void restart(boolean force) {
        throw new UnsupportedOperationException("not written yet");
    }
}
