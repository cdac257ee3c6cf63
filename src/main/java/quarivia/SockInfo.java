/*
 * Holds descriptive settings for one socket; they start unset at -1 or empty with enabled true,
 * and the object is stamped with Session.currentTime when created.
 */
package quarivia;

public class SockInfo
{

    public int channel = -1;
    public int mode = -1;
    public boolean enabled = true;
    public ActiveCall transport = null;
    public String host = "";
    public String user = "";
    public String address = "";
    public String name = "";
    public long createdAt = 0L;

    SockInfo()
    {
        createdAt = Session.currentTime();
    }
}
