// Part of the PPCS stand-in (see PPCS_APIs): network information filled by PPCS_NetworkDetect.
package com.p2p.pppp_api;

/** Result of {@link PPCS_APIs#PPCS_NetworkDetect}. */
public class st_PPCS_NetInfo {
    /** 1 if the device address answered the probe, else 0. */
    public byte bFlagInternet;
    /** 1 if the device address answered the probe, else 0. */
    public byte bFlagServerHello;
    /** Local address of the probe socket, or "0.0.0.0". */
    public String MyLanIP;

    /** Creates an empty record. */
    public st_PPCS_NetInfo() {
    }
}
