package quarivia;

/** Second name of the engine. Every member lives in Session; NetUtil only re-declares (hides)
 * the three fields that DefaultSettings uses with a different type than the ConfigLoader pieces. */
public class NetUtil extends Session {
    public static int autoAnswer;
    public static boolean autoRegister;
    public boolean useRport;
    public NetUtil() { super(); }
}
