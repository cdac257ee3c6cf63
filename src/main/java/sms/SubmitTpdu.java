package sms;

/**
 * SMS-SUBMIT (TP-MTI 01).
 */
public class SubmitTpdu extends Tpdu {
}
