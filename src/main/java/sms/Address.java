package sms;

/**
 * A phone number (TP-OA/TP-DA value).
 */
public class Address {
    public Address() { this(""); }

    public Address(String value) { this.value = value; }

    public String getValue() { return value; }

    private final String value;
}
