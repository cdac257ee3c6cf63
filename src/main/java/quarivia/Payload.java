/*
 * Pairs a byte array with a length; the no-argument form means unset, with data null and length
 * -1.
 */
package quarivia;

public class Payload
{

    byte data[];
    int length;

    public Payload()
    {
        data = null;
        length = -1;
    }

    public Payload(byte data_[], int length_)
    {
        data = null;
        length = -1;
        data = data_;
        length = length_;
    }
}
