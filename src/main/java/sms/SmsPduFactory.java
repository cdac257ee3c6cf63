package sms;

/**
 * Factory for SMS TPDUs
 *
 */

public class SmsPduFactory {
    /**
     * Returns an SMS-SUBMIT PDU with flag 0x10 set.
     */
    public static SubmitTpdu newSubmitPduRelativeValidity() {
	return newSubmitPdu(0x10);
    }

    /**
     * Returns an SMS-SUBMIT PDU with the given flags set.
     */
    public static SubmitTpdu newSubmitPdu(int flag) {
	// Bit 0 is always set, so the MTI bits select a submit type. Example: flag 0x10 gives first
	// octet 0x11.
	return (SubmitTpdu)createPdu(1|flag);
    }

    public static SubmitTpdu newSubmitPdu() { return (SubmitTpdu)createPdu(0x05); }

    public static DeliverTpdu newDeliverPdu(int flag) { return (DeliverTpdu)createPdu(0|flag); }
	
    private static int clearBits(int i, int mask) {
	return i & ~mask;
    }

    /**
     * Creates a TPDU of the type given by the TP-MTI bits
     */
    public static Tpdu createPdu(int mti) {
	/* Keep only the two TP-MTI bits
	 */
	int onlyMti = clearBits(mti, 0xfc);
	Tpdu tpdu = null;


	switch (onlyMti) {
	case 0:
	    tpdu = new DeliverTpdu();
	    break;

	case 1:
	    tpdu = new SubmitTpdu();
	    break;

	case 2:
	    tpdu = new StatusReportTpdu();
	    break;

	default:
	    throw new RuntimeException("Invalid TP-MTI value: " + onlyMti);
	}

	// The unmasked value is stored, so any flag bits passed in survive in the first octet.
	tpdu.setFirstOctet(mti);

	return tpdu;
    }

}
