package quarivia;

/** The engine under its second name. Every member is Session's; the creators (QuariVia,
 * SipStackFacade, ConfigLoader) make a NetUtil so that Session applies DefaultSettings to it. */
public class NetUtil extends Session {
    /**
     * Only Session's constructor runs. NetUtil adds no state of its own.
     */
    public NetUtil() { super(); }
}
