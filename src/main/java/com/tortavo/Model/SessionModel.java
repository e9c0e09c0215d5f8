/*
 * Copies a PPCS session struct's fields into final fields, so a checked session's socket, device
 * id, addresses, connect time and mode can be kept and printed as one value.
 */
package com.tortavo.Model;

import com.p2p.pppp_api.st_PPCS_Session;

/**
 * 已建立会话的信息
 */
public class SessionModel {
    public final int socket;
    public final String did;
    public final String remoteAddr;
    public final String localAddr;
    public final int connectTime;
    /** 0 P2P, 1 relay. */
    public final int mode;

    public SessionModel(st_PPCS_Session info) {
        this.socket = info.Skt;
        this.did = info.DID;
        this.remoteAddr = info.RemoteAddr;
        this.localAddr = info.MyLocalAddr;
        this.connectTime = info.ConnectTime;
        this.mode = info.bMode;
    }

    @Override
    public String toString() {
        // A mode of 0 prints as P2P and any other value as RLY; connectTime gets an s suffix.
        return "SessionModel{did=" + did + ", remote=" + remoteAddr + ", local=" + localAddr
                + ", mode=" + (mode == 0 ? "P2P" : "RLY") + ", connectTime=" + connectTime + "s}";
    }
}
