/*
 * Holds a labelled running sum and count, plus first and last values.
 */
package quarivia;

public class TimingStats {
      public String label = "";
      public long sum = 0L;
      public long count = 0L;
      public long first = 0L;
      public long last = 0L;
}
