package quarivia;

/**
 * A simple container for a RTP packet, with automatically updated length
 * according to the header content.
 *
 */
public class RtpPacket {
  byte[] data;
  int length;

  /**
   * @return the packet bytes
   */
  public byte[] getData() {
    return data;
  }

  /**
   * @return the packet length (updated)
   */
  public int getLength() {
    return length;
  }

  /**
   * @return the offset of the RTP payload
   */
  public int getPayloadOffset() {
    // Packets shorter than the 12-byte fixed header have no payload, so the offset is the whole
    // length.
    if (length >= 12) {
      // Each CSRC adds 4 bytes; with 2 CSRCs the payload starts at 12+8=20.
      return 12 + 4 * getCsrcCount();
    }
    else {
      return length;
    }
  }

  /**
   * @return the RTP payload length
   */
  public int getPayloadLength() {
    if (length >= 12) {
      return length - getPayloadOffset();
    }
    return 0;
  }

  /**
   * @param payloadLength the new payload length
   */
  public void setPayloadLength(int payloadLength) {
    // Uses the CSRC count currently held in the header, so setCsrcs must run before this.
    this.length = getPayloadOffset() + payloadLength;
  }

  // header section
  /**
   * @return the version (2 in rfc3550)
   */
  public int getVersion() {
    if (length >= 12) {
      return (data[0] >> 6) & 0x03;
    }
    return 0;
  }

  /**
   * @param version the new version
   */
  public void setVersion(int version) {
    if (length >= 12) {
      data[0] = (byte) ( (data[0] & 0x3f) | ( (version & 0x03) << 6));
    }
  }

  /**
   * @return true if has padding
   */
  public boolean getPadding() {
    if (length >= 12) {
      return testBit(data[0], 5);
    }
    else {
      return false;
    }
  }

  /**
   * @param padding the new padding flag
   */
  public void setPadding(boolean padding) {
    if (length >= 12) {
      data[0] = withBit(padding, data[0], 5);
    }
  }

  /**
   * @return if has extension
   */
  public boolean hasExtension() {
    if (length >= 12) {
      return testBit(data[0], 4);
    }
    else {
      return false;
    }
  }

  /**
   * @param extension the new extension flag
   */
  public void setExtension(boolean extension) {
    if (length >= 12) {
      data[0] = withBit(extension, data[0], 4);
    }
  }

  /**
   * @return CSRC counter
   */
  public int getCsrcCount() {
    if (length >= 12) {
      return data[0] & 0xf;
    }
    else {
      return 0;
    }
  }

  /**
   * @return marker flag
   */
  public boolean getMarker() {
    if (length >= 12) {
      return testBit(data[1], 7);
    }
    else {
      return false;
    }
  }

  /**
   * @param marker the new marker flag
   */
  public void setMarker(boolean marker) {
    if (length >= 12) {
      data[1] = withBit(marker, data[1], 7);
    }
  }

  /**
   * @return the payload type
   */
  public int getPayloadType() {
    if (length >= 12) {
      return data[1] & 0x7f;
    }
    else {
      return -1;
    }
  }

  /**
   * @param type the new payload type
   */
  public void setPayloadType(int type) {
    if (length >= 12) {
      data[1] = (byte) ( (data[1] & 0x80) | (type & 0x7f));
    }
  }

  /**
   * @return the sequence number
   */
  public int getSequenceNumber() {
    if (length >= 12) {
      // Bytes 2..3 are read unsigned, so the result is in the range 0..65535.
      return readBigEndianInt(data, 2, 4);
    }
    else {
      return 0;
    }
  }

  /**
   * @param sequenceNumber the new sequence number
   */
  public void setSequenceNumber(int sequenceNumber) {
    if (length >= 12) {
      writeBigEndianInt(sequenceNumber, data, 2, 4);
    }
  }

  /**
   * @return the timestamp value
   */
  public long getTimestamp() {
    if (length >= 12) {
      // Bytes 4..7 are read into a long, so values above 2^31 stay positive.
      return readBigEndian(data, 4, 8);
    }
    else {
      return 0;
    }
  }

  /**
   * @param timestamp the new timestamp
   */
  public void setTimestamp(long timestamp) {
    if (length >= 12) {
      writeBigEndian(timestamp, data, 4, 8);
    }
  }

  /**
   * @return source
   */
  public long getSsrc() {
    if (length >= 12) {
      return readBigEndian(data, 8, 12);
    }
    else {
      return 0;
    }
  }

  /**
   * @param ssrc the new source
   */
  public void setSsrc(long ssrc) {
    if (length >= 12) {
      writeBigEndian(ssrc, data, 8, 12);
    }
  }

  /**
   * @return the list of CSRCs (copy)
   */
  public long[] getCsrcs() {
    // The count comes from the first byte alone, so data must hold 12+4*count bytes even when
    // length is smaller.
    int count = getCsrcCount();
    long[] CSRC = new long[count];
    for (int i = 0; i < count; i++) {
      CSRC[i] = readBigEndian(data, 12 + 4 * i, 16 + 4 * i);
    }
    return CSRC;
  }

  /**
   * @param csrcs the contributing sources, at most 15 are used
   */
  public void setCsrcs(long[] csrcs) {
    if (length >= 12) {
      int i;
      // The header field has only 4 bits, so at most 15 CSRCs are stored and any extra entries are
      // dropped.
      int count = csrcs.length; if (count > 15) count = 15;

      // update header
      data[0] = (byte) ( ( (data[0] >> 4) << 4) + count);

      // copy data
      for (i = 0; i < count; i++) {
        writeBigEndian(csrcs[i], data, 12 + 4 * i, 16 + 4 * i);
      }
    }
  }

  /**
   * @param payload the payload bytes
   * @param payloadSize number of payload bytes to copy
   */
  public void setPayload(byte[] payload, int payloadSize) {
    if (length >= 12) {
      int offset = getPayloadOffset();
      // data must have room for offset+payloadSize bytes, or an index exception is thrown.
      for (int i = 0; i < payloadSize; i++) data[offset + i] = payload[i];
      length = offset + payloadSize;
    }
  }

  /**
   * @return the payload copy
   */
  public byte[] getPayload() {
    int offset = getPayloadOffset();
    int payloadLength = length - offset;
    byte[] payload = new byte[payloadLength];
    for (int i = 0; i < payloadLength; i++) payload[i] = data[offset + i];
    return payload;
  }

  /**
   * Creates a new RTP packet.
   *
   * @param packetData the packet data
   * @param length     packet length
   */
  public RtpPacket(byte[] packetData, int length) {
    this.data = packetData;
    this.length = length;
    // The length is raised to at least 12 so that the header setters below take effect; data must
    // therefore hold 12 or more bytes.
    if (this.length < 12)
      this.length = 12;
    // Every new packet starts with payload type 15 and a random SSRC, sequence number and
    // timestamp.
    initHeader(15);
  }

  /**
   * Initializes the header using common values and a random source
   * between 1 and 99999.
   *
   * @param type packet type
   */
  public void initHeader(int type) {
    initHeaderWithSsrc(type, Session.randomNumber(1, 99999));
  }

  /**
   * Initializes the header with the given type and source, a random
   * sequence number and a random timestamp.
   *
   * @param type packet type
   * @param ssrc source
   */
  public void initHeaderWithSsrc(int type, long ssrc) {
    initHeaderFields(type, Session.randomInt(5001, 8000), Session.getInstance().nextRandom(1, 99999),
                     ssrc);
  }

  /**
   * Initializes the header with common values and provided arguments.
   *
   * @param type packet type
   * @param sequenceNumber sequence number
   * @param timestamp timestamp
   * @param ssrc source
   */
  public void initHeaderFields(int type, int sequenceNumber, long timestamp,
                               long ssrc) {
    setVersion(2);
    setPayloadType(type);
    setSequenceNumber(sequenceNumber);
    setTimestamp(timestamp);
    setSsrc(ssrc);
  }

  // utility data methods

  /**
   * Reads a big endian number of up to 8 bytes.
   *
   * @param array the byte array
   * @param startOffset start offset
   * @param endOffset end offset
   * @return the read value
   */
  public static long readBigEndian(byte[] array, int startOffset,
                                   int endOffset) {
    long value = 0;
    for (int i = startOffset; i < endOffset; i++) {
      value = (value << 8) + (array[i] & 0xff);
    }
    return value;
  }

  /**
   * Writes a big endian value to up to 8 bytes. This will probably overflow
   * for numbers higher than 2^64-1.
   *
   * @param value the value to write
   * @param array the destination array
   * @param startOffset start offset
   * @param endOffset end offset
   */
  public static void writeBigEndian(long value, byte[] array, int startOffset,
                                    int endOffset) {
    for (int i = endOffset - 1; i >= startOffset; i--) {
      // For a negative value the remainder is negative, but the cast still keeps the correct low
      // byte.
      array[i] = (byte) (value % 256L);
      value >>= 8;
    }
  }

  /**
   * Reads a big endian number of up to 4 bytes.
   *
   * @param array the byte array
   * @param startOffset start offset
   * @param endOffset end offset
   * @return the read value
   */
  public static int readBigEndianInt(byte[] array, int startOffset,
                                     int endOffset) {
    return (int) readBigEndian(array, startOffset, endOffset);
  }

  /**
   * Writes a big endian value to up to 4 bytes. This will probably overflow
   * for numbers higher than 2^32-1.
   *
   * @param value the value to write
   * @param array the destination array
   * @param startOffset start offset
   * @param endOffset end offset
   */
  public static void writeBigEndianInt(int value, byte[] array,
                                       int startOffset, int endOffset) {
    writeBigEndian(value, array, startOffset, endOffset);
  }

  // utility byte methods

  /**
   * Test if the bit with provided index is set.
   *
   * @param octet the bit mask
   * @param index the 0-based bit index
   * @return true if the bit is set
   */
  public static boolean testBit(byte octet, int index) {
    // Works for bit 7 of negative bytes too, because only the lowest bit is tested after the
    // shift.
    return ((octet >> index) & 1) == 1;
  }

  /**
   * Returns a byte equal to the provided one, but with provide bit state.
   *
   * @param newBit new value for the bit
   * @param octet original byte
   * @param index 0-based bit index, from 0 to 7
   * @return new octet with the bit set according to the boolean value
   */
  public static byte withBit(boolean newBit, byte octet, int index) {
    if (newBit) {
      return (byte) (octet | (1 << index));
    }
    else {
      // Setting the bit and then XOR-ing it clears it whatever its earlier state was.
      return (byte) ( (octet | (1 << index)) ^ (1 << index));
    }
  }
}
