package com.p2p;

import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;
import com.tortavo.Model.SessionModel;

/**
 * PPCS P2P SDK 封装：初始化、网络检测、会话检查、反初始化与错误信息
 */
public final class P2PSDK {
    private static final String TAG = "P2PSDK";
    private static final P2PSDK INSTANCE = new P2PSDK();

    /**
     * Lets a successful (0) init select the connect-by-server path. It is never set here, so only
     * an init result of -2 (already initialised) selects that path.
     */
    public static boolean AVAILABLE_0x7X_Timeout = false;

    /** Text of the last initializeP2P result. */
    public String mLastResultString = "";

    private P2PSDK() {
    }

    public static P2PSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the SDK's init result: 0 on the first init, -2 when already initialised.
     */
    public int initializeP2P(String initString) {
        int result = PPCS_APIs.PPCS_Initialize(initString == null ? null : initString.getBytes());
        mLastResultString = getP2PErrorMessage(result);
        return result;
    }

    /**
     * Detects the network through the server named by initString, or locally when it is null.
     */
    public int networkDetect(String initString) {
        st_PPCS_NetInfo info = new st_PPCS_NetInfo();
        int result = initString == null ? PPCS_APIs.PPCS_NetworkDetect(info, 0)
                : PPCS_APIs.PPCS_NetworkDetectByServer(info, 0, initString);
        Log.d(TAG, "networkDetect: " + getP2PErrorMessage(result) + ", internet=" + info.bFlagInternet
                + ", serverHello=" + info.bFlagServerHello + ", lanIP=" + info.MyLanIP);
        return result;
    }

    /**
     * Returns the session's info, or null when the session is not (or no longer) open.
     */
    public SessionModel checkSession(int session) {
        st_PPCS_Session info = new st_PPCS_Session();
        int result = PPCS_APIs.PPCS_Check(session, info);
        if (result != 0) {
            Log.d(TAG, "checkSession " + session + ": " + getP2PErrorMessage(result));
            return null;
        }
        return new SessionModel(info);
    }

    public int deInitializeP2P() {
        return PPCS_APIs.PPCS_DeInitialize();
    }

    /**
     * Text for a PPCS result; values of 0 and above, such as session ids and byte counts, succeed.
     */
    public static String getP2PErrorMessage(int code) {
        if (code >= 0) {
            return "ERROR_PPCS_SUCCESSFUL";
        }
        switch (code) {
            case -1: return "ERROR_PPCS_NOT_INITIALIZED";
            case -2: return "ERROR_PPCS_ALREADY_INITIALIZED";
            case -3: return "ERROR_PPCS_TIME_OUT";
            case -4: return "ERROR_PPCS_INVALID_ID";
            case -5: return "ERROR_PPCS_INVALID_PARAMETER";
            case -6: return "ERROR_PPCS_DEVICE_NOT_ONLINE";
            case -7: return "ERROR_PPCS_FAIL_TO_RESOLVE_NAME";
            case -8: return "ERROR_PPCS_INVALID_PREFIX";
            case -9: return "ERROR_PPCS_ID_OUT_OF_DATE";
            case -10: return "ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE";
            case -11: return "ERROR_PPCS_INVALID_SESSION_HANDLE";
            case -12: return "ERROR_PPCS_SESSION_CLOSED_REMOTE";
            case -13: return "ERROR_PPCS_SESSION_CLOSED_TIMEOUT";
            case -14: return "ERROR_PPCS_SESSION_CLOSED_CALLED";
            case -15: return "ERROR_PPCS_REMOTE_SITE_BUFFER_FULL";
            case -16: return "ERROR_PPCS_USER_LISTEN_BREAK";
            case -17: return "ERROR_PPCS_MAX_SESSION";
            case -18: return "ERROR_PPCS_UDP_PORT_BIND_FAILED";
            case -19: return "ERROR_PPCS_USER_CONNECT_BREAK";
            default: return "ERROR_PPCS_UNKNOWN(" + code + ")";
        }
    }
}
