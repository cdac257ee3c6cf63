package quarivia;

/**
 * A queue element of the audio pipeline. port 98222 with no data is the wake-up marker.
 */
public class AudioPacket {
    public byte[] data = null;
    public int length = 0;
    public int format = 0;
    public long timestamp = 0;
    public int sequence = 0;
    public boolean marker = false;
    public int payloadType = 0;
    public boolean rtp = false;
    public String address = null;
    public int port = 0;
    public boolean ignored = false;

    /**
     * Reports length rather than data.length, so it shows the bytes in use; a null buffer prints
     * no data.
     */
    public String describe() {
        return (data == null ? "no data" : length + " bytes") + (rtp ? " rtp" : "") + (marker ? " marker" : "")
            + (ignored ? " ignored" : "") + " from " + address + ":" + port;
    }
}
