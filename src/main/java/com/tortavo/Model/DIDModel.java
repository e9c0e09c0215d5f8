/*
 * Holds what a connect needs: the device id and init string read from a JSON object, plus the
 * retry count and delay.
 */
package com.tortavo.Model;

import org.json.JSONObject;

/**
 * 设备连接参数：DID、初始化字符串与重连设置
 */
public class DIDModel {
    public String did;
    public String initString;
    /** Retries after the first connect attempt. */
    public int repeat;
    public int delaySec;

    public DIDModel(JSONObject connectInfo) {
        this.did = connectInfo.optString("did");
        this.initString = connectInfo.optString("initString");
    }
}
