package sms;

/**
 * SMS-STATUS-REPORT (TP-MTI 10).
 */
public class StatusReportTpdu extends Tpdu {
}
