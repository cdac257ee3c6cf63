package quarivia;

/** The engine's tunnel transport (NetUtil.tunnel). */
public class TunnelThread {
}
