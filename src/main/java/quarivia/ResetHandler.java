/*
 * Keeps a Session reference and a run of numeric status constants, and resetState writes a fixed
 * set of default values into static Session fields. The constants run from 10 to 47 with no 43 or
 * 44, and each name carries its own number.
 */
package quarivia;

public class ResetHandler {

    public final static int STATUS_10 = 10;
    public final static int STATUS_11 = 11;
    public final static int STATUS_12 = 12;
    public final static int STATUS_13 = 13;
    public final static int STATUS_14 = 14;
    public final static int STATUS_15 = 15;
    public final static int STATUS_16 = 16;
    public final static int STATUS_17 = 17;
    public final static int STATUS_18 = 18;
    public final static int STATUS_19 = 19;
    public final static int STATUS_20 = 20;
    public final static int STATUS_21 = 21;
    public final static int STATUS_22 = 22;
    public final static int STATUS_23 = 23;
    public final static int STATUS_24 = 24;
    public final static int STATUS_25 = 25;
    public final static int STATUS_26 = 26;
    public final static int STATUS_27 = 27;
    public final static int STATUS_28 = 28;
    public final static int STATUS_29 = 29;
    public final static int STATUS_30 = 30;
    public final static int STATUS_31 = 31;
    public final static int STATUS_32 = 32;
    public final static int STATUS_33 = 33;
    public final static int STATUS_34 = 34;
    public final static int STATUS_35 = 35;
    public final static int STATUS_36 = 36;
    public final static int STATUS_37 = 37;
    public final static int STATUS_38 = 38;
    public final static int STATUS_39 = 39;
    public final static int STATUS_40 = 40;
    public final static int STATUS_41 = 41;
    public final static int STATUS_42 = 42;
    public final static int STATUS_45 = 45;
    public final static int STATUS_46 = 46;
    public final static int STATUS_47 = 47;

    Session session = null;

    private static boolean resetDone = false;

    public ResetHandler(Session session) {
        this.session = session;
    }

    /**
     * Only delegates; the Session given to the constructor is not consulted, since every value
     * written is a static field.
     */
    public void resetState() {
        applyDefaults();
    }

    public void applyDefaults() {
        // These are static Session fields, so the new values apply to the whole Session class in
        // this process, not only to this handler's session.
        Session.defaultMode = 4;
        Session.defaultLevel = 2;
        Session.defaultState = 1;
        Session.defaultFlag = true;
        Session.defaultCount = 0;
        // resetDone is static, so once any handler has applied the defaults it stays true for
        // every instance.
        resetDone = true;
    }
}
