package quarivia;

/** A queue element of SockSender. type 5 is RTP, 98222 the wake-up marker. */
public class SendItem {
    public int type = 0;
    public byte[] data = null;
    /** set to 0 once sent */
    public int length = 0;
    public long createdTime = 0;

    public SendItem(Object owner, int type, byte[] data, int length) {
        this.type = type;
        this.data = data;
        this.length = length;
        // Stamped when built, so an item's age counts from its creation, not from when it was
        // queued.
        createdTime = Session.now();
    }
}
