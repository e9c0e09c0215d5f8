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
    /** Seconds since the session was connected. */
    public int ConnectTime;
    /** DID of the connected device. */
    public String DID;
    /** 0 = P2P mode. */
    public byte bMode;

    /** Creates an empty record. */
    public st_PPCS_Session() {
    }
}
