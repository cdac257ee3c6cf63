/*
 * Builds one outgoing datagram for a Session. The constructor either copies the payload unchanged
 * or, for framed transports, wraps it in a header and trailer and encrypts any payload longer than
 * 4 bytes. The result lives in buffer, with length counting the valid bytes. getType later reports
 * which transport the datagram belongs to, taken from the call when one was given.
 */
package quarivia;

public class SockData
{

    String address = "";
    int port = 0;
    byte buffer[] = null;
    /**
     * Counts the valid bytes in buffer; it stays 0 when the constructor rejects its input.
     */
    int length = 0;
    Session client = null;
    ActiveCall call = null;
    boolean rtp = false;
    /**
     * Stays -1 unless it is set from a call; getType then falls back to the client's transport.
     */
    int transportType = -1;

    String describe()
    {
        // Any exception, such as a null client, yields the fixed unknown text instead of
        // propagating.
        try
        {
            return "SockData: addr: " + client.formatAddress(address, port) + " len: " + Session.intStr(length) + " len: " + Session.intStr(length) + " trans: " + Session.intStr(transportType) + " rtp: " + Session.boolStr(rtp);
        }
        catch(Throwable e)
        {
            return "SockData: unknown";
        }
    }

    public SockData()
    {
    }

    public SockData(Session client_, String address_, int port_, byte data[], int datalen_, ActiveCall call_, boolean rtp_)
    {
        length = 0;
        port = 0;
        // A length or port below 1 leaves the object empty, with buffer null, length 0 and client
        // null.
        if(datalen_ < 1 || port_ < 1)
        {
            return;
        }
        if(address != null && address.length() > 1 && address.charAt(0) == '[')
        {
            address = client.replaceText(address, "[", "]");
        }
        address = address_;
        port = port_;
        client = client_;
        // The 30 spare bytes hold the framing: at most a 6-byte header, a 1-byte RTP marker, a
        // 6-byte trailer and the closing zero, 14 bytes in all, which leaves 16 bytes for anything
        // encrypt writes beyond datalen_.
        buffer = new byte[datalen_ + 30];
        if(client.encv2)
        {
            client.logMessage(5, "WARNING,using SockData while encv2");
        }
        // Framing applies only for transports 4 and 5, or transport 3 once authLevel is above zero;
        // otherwise the payload is copied unchanged.
        if(!client.encv2 && (client.transport == 4 || client.transport == 5 || client.transport == 3 && client.authLevel > 0))
        {
            // the payload is framed by a header before and after it
            int ptr = 0;
            // At level 1 and above, the header is the magic byte, a random byte from 1 to 126,
            // then that byte XORed with each of keyA to keyD; below level 1 it is a fixed
            // four-byte marker.
            if(Session.level >= 1)
            {
                buffer[ptr++] = client.magic;
                buffer[ptr++] = (byte)client.randomInt(1, 126);
                buffer[ptr++] = (byte)(buffer[1] ^ client.keyA);
                buffer[ptr++] = (byte)(buffer[1] ^ client.keyB);
                buffer[ptr++] = (byte)(buffer[1] ^ client.keyC);
                buffer[ptr++] = (byte)(buffer[1] ^ client.keyD);
            } else
            {
                buffer[ptr++] = 68;
                buffer[ptr++] = 97;
                buffer[ptr++] = 54;
                buffer[ptr++] = 65;
            }
            if(rtp_)
            {
                // An RTP payload gets one extra marker byte right after the header.
                buffer[ptr++] = 103;
            }
            if(datalen_ > 4)
            {
                // encrypt returns how many bytes it wrote, so ptr moves past the encrypted
                // payload.
                ptr += client.encrypt(buffer, ptr, data, datalen_, false);
            } else
            {
                System.arraycopy(data, 0, buffer, ptr, datalen_);
                ptr += datalen_;
            }
            // The trailer repeats the header pattern with a fresh random byte, which is read back
            // at ptr + 1 rather than at index 1.
            if(Session.level >= 1)
            {
                buffer[ptr + 0] = client.magic;
                buffer[ptr + 1] = (byte)client.randomInt(1, 126);
                buffer[ptr + 2] = (byte)(buffer[ptr + 1] ^ client.keyA);
                buffer[ptr + 3] = (byte)(buffer[ptr + 1] ^ client.keyB);
                buffer[ptr + 4] = (byte)(buffer[ptr + 1] ^ client.keyC);
                buffer[ptr + 5] = (byte)(buffer[ptr + 1] ^ client.keyD);
                ptr += 6;
            } else
            {
                buffer[ptr + 0] = 68;
                buffer[ptr + 1] = 97;
                buffer[ptr + 2] = 54;
                buffer[ptr + 3] = 65;
                ptr += 4;
            }
            // Example: at level 1, an RTP payload of 10 bytes that encrypts to 10 bytes gives 6 +
            // 1 + 10 + 6 = 23 for length, and buffer[23] is set to zero outside the counted
            // length.
            length = ptr;
            buffer[length] = 0;
        } else
        {
            System.arraycopy(data, 0, buffer, 0, datalen_);
            length = datalen_;
        }
        call = call_;
        rtp = rtp_;
        // Without a call, transportType stays -1 and getType uses the client's transport.
        if(call_ != null)
        {
            transportType = call.getTransportType();
        }
    }

    /**
     * Prefers the transport type captured at construction, then the client's transport, and returns
     * -1 when neither is known.
     */
    public int getType()
    {
        if(transportType >= 0)
        {
            return transportType;
        }
        if(client != null)
        {
            return client.transport;
        } else
        {
            return -1;
        }
    }
}
