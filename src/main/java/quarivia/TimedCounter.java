/*
 * Holds a public integer count and a long timestamp, both starting at zero.
 */
package quarivia;

public class TimedCounter {

    public int count = 0;
    public long timestamp = 0;

}
