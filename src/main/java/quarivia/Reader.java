/*
 * Plain data holder with public fields and a package-visible ActiveCall reference.
 */
package quarivia;

public class Reader {
  public String name = "";
  public String value = "";
  public int type = 0;
  public long timestamp = 0;
  ActiveCall details = null;
}
