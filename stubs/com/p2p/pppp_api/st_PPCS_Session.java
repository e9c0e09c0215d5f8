// Part of the PPCS stand-in (see PPCS_APIs): session information filled by PPCS_Check.
package com.p2p.pppp_api;

/** Information about one open session, filled by {@link PPCS_APIs#PPCS_Check}. */
public class st_PPCS_Session {
    /** Session handle. */
    public int Skt;
    /** Remote address as "host:port". */
    public String RemoteAddr;
    /** Local address as "host:port". */
    public String MyLocalAddr;
    /** WAN address as "host:port" (same as the local address here). */
    public String MyWanAddr;
    /** Seconds since the session was connected. */
    public int ConnectTime;
    /** DID of the connected device. */
    public String DID;
    /** 0 = this side is the client. */
    public byte bCorD;
    /** 0 = P2P mode. */
    public byte bMode;

    /** Creates an empty record. */
    public st_PPCS_Session() {
    }
}
