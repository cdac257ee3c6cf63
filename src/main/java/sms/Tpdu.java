package sms;

/**
 * A GSM 03.40 transfer PDU; its type is given by the TP-MTI bits (0-1) of the first octet.
 */
public abstract class Tpdu {
    void setFirstOctet(int firstOctet) { this.firstOctet = firstOctet; }

    int firstOctet;
}
