// Part of the PPCS stand-in (see PPCS_APIs): network information filled by PPCS_NetworkDetect.
package com.p2p.pppp_api;

/** Result of {@link PPCS_APIs#PPCS_NetworkDetect}. */
public class st_PPCS_NetInfo {
    /** 1 if the device address answered the probe, else 0. */
    public byte bFlagInternet;
    /** 1 if the device host name resolved, else 0. */
    public byte bFlagHostResolved;
    /** 1 if the device address answered the probe, else 0. */
    public byte bFlagServerHello;
    /** NAT type (always 0 here). */
    public byte NAT_Type;
    /** Local address of the probe socket, or "0.0.0.0". */
    public String MyLanIP;
    /** Same as {@link #MyLanIP}. */
    public String MyWanIP;

    /** Creates an empty record. */
    public st_PPCS_NetInfo() {
    }
}
