/*
 * Collects Wi-Fi and IP details: DHCP fields, connection info, saved networks, scan results, the
 * MAC and IPv4 or IPv6 addresses. Calls that need the platform WifiManager go through
 * getWifiManager, which checks wifi-state permission on every call and stores the manager in a
 * static field the first time. The DHCP and connection-info getters mostly read from ValueCache
 * under fixed keys instead of querying the manager. Most getters catch exceptions, log them and
 * fall back to null, -1, false or an empty value. getScanResults chains permission, radio and
 * location checks, reports an error code at each refusal, then filters, deduplicates and sorts.
 */
package cn.jiguang.commons.device;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.widget.c_2;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.jiguang.commons.cache.ValueCache;
import cn.jiguang.commons.log.Logger2;
import cn.jiguang.commons.report.ErrorCodeReporter;
import unnamed.ThrowableLogger;

public abstract class WifiUtils {
    /**
     * Set once from the application context and reused; it is not volatile.
     */
    private static WifiManager wifiManager;

    /**
     * Live query of the manager; null when getWifiManager refuses for lack of permission or when
     * the call throws.
     */
    public static DhcpInfo getDhcpInfo() {
        DhcpInfo info = null;
        WifiManager manager = getWifiManager();
        if (manager == null) {
            return null;
        }
        try {
            info = manager.getDhcpInfo();
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("dhcp:err:"), "WifiUtils");
        }
        return info;
    }

    /**
     * Still requires getWifiManager to succeed, so without wifi-state permission the cached value
     * is not read either.
     */
    public static DhcpInfo getCachedDhcpInfo() {
        DhcpInfo info = null;
        WifiManager manager = getWifiManager();
        if (manager == null) {
            return null;
        }
        try {
            info = (DhcpInfo) ValueCache.getInstance().get(DhcpInfo.class, 1602);
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("dhcp:err:"), "WifiUtils");
        }
        return info;
    }

    public static String getIpv6Addresses() {
        try {
            // Only interfaces for a connected transport are examined, and with neither transport
            // connected there is nothing to collect.
            boolean hasMobile = NetworkUtils.isMobileConnected();
            boolean hasWifi = NetworkUtils.isWifiConnected();

            if (!hasMobile && !hasWifi) {
                return null;
            }

            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            List<String> mobileAddresses = new ArrayList<>();
            List<String> wifiAddresses = new ArrayList<>();

            for (NetworkInterface iface : Collections.list(interfaces)) {
                String name = iface.getName().toLowerCase();
                // Mobile interfaces are matched by the substrings rmnet or ccmni and Wi-Fi by
                // wlan0, all against the lower-cased name.
                if ((hasMobile && (name.contains("rmnet") || name.contains("ccmni")))
                        || (hasWifi && name.contains("wlan0"))) {

                    List<String> ipv6List = new ArrayList<>();
                    boolean hasIpv4 = false;

                    for (InterfaceAddress addr : iface.getInterfaceAddresses()) {
                        InetAddress inetAddr = addr.getAddress();
                        if (!inetAddr.isLoopbackAddress()) {
                            if (inetAddr instanceof Inet6Address) {
                                ipv6List.add(inetAddr.getHostAddress());
                            } else if (inetAddr instanceof Inet4Address) {
                                hasIpv4 = true;
                            }
                        }
                    }

                    // IPv6 addresses are only taken from interfaces that also carry an IPv4 address
                    if (hasIpv4) {
                        // A name that matches both patterns feeds both lists.
                        if (hasMobile && (name.contains("rmnet") || name.contains("ccmni"))) {
                            mobileAddresses.addAll(ipv6List);
                        }
                        if (hasWifi && name.contains("wlan0")) {
                            wifiAddresses.addAll(ipv6List);
                        }
                    }
                }
            }

            // Mobile addresses win over Wi-Fi ones and are joined with '&', for example two
            // addresses give "a&b"; scoped link-local addresses keep their %interface suffix from
            // getHostAddress.
            if (hasMobile && !mobileAddresses.isEmpty()) {
                return android.text.TextUtils.join("&", mobileAddresses);
            } else if (hasWifi && !wifiAddresses.isEmpty()) {
                return android.text.TextUtils.join("&", wifiAddresses);
            }

        } catch (Throwable e) {
            ThrowableLogger.log(e, new StringBuilder("ipv6:err:"), "WifiUtils");
        }
        return null;
    }

    /**
     * Only the first interface named wlan0, compared without case, is used; if its hardware
     * address is null, null is returned and no other interface is tried.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> networkInterfaces = getNetworkInterfaces();
            if (networkInterfaces == null || networkInterfaces.isEmpty()) {
                return null;
            }

            for (NetworkInterface networkInterface : networkInterfaces) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (hardwareAddress == null) {
                    return null;
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : hardwareAddress) {
                    // Each byte becomes two uppercase hex digits and a colon, with negative bytes
                    // shown unsigned, so bytes 0x0A and -1 give "0A:FF:" before the trailing colon
                    // is removed.
                    mac.append(String.format("%02X:", b));
                }
                // An empty hardware address gives an empty string rather than null.
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }

            return null;
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("mac:err:"), "WifiUtils");
            return null;
        }
    }

    public static List<NetworkInterface> getNetworkInterfaces() {
        try {
            // Any failure, including a null enumeration rejected by Collections.list, yields an
            // empty list.
            return Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("net:err:interfaces:"), "WifiUtils");
            return Collections.emptyList();
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order, from any interface; ""
     * when none is found or on error, unlike the null used by most getters here.
     */
    public static String getIpv4Address() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address.isLoopbackAddress() || !(address instanceof Inet4Address)) {
                        continue;
                    }

                    return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("ip:err:"), "WifiUtils");
        }
        return "";
    }

    /**
     * Reads from the cached WifiInfo, not from a live connection query.
     */
    public static String getBssid() {
        String bssid = null;
        WifiInfo wifiInfo = getCachedWifiInfo();
        if (wifiInfo == null) {
            return null;
        }
        try {
            return wifiInfo.getBSSID();
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("wifi:err:bssid:"), "WifiUtils");
        }
        return bssid;
    }

    public static List<WifiConfiguration> getSavedNetworks() {
        // On API 29 and later an empty list is returned; below it, missing permissions or manager
        // give null, so callers must handle both.
        if (Build.VERSION.SDK_INT >= 29) {
            Logger2.warn("WifiUtils", "wifi:cfg:deprecated:api29+");
            return Collections.emptyList();
        }
        if (!UseCaseController.hasWifiStatePermission()) {
            Logger2.warn("WifiUtils", "perm:denied:wifi_state");
            return null;
        }
        if (!UseCaseController.hasFineLocationPermission()) {
            Logger2.warn("WifiUtils", "perm:denied:fine_location");
            return null;
        }
        WifiManager manager = getWifiManager();
        if (manager == null) {
            Logger2.warn("WifiUtils", "wifi:null:manager");
            return null;
        }
        try {
            return manager.getConfiguredNetworks();
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("wifi:err:cfg:"), "WifiUtils");
            return null;
        }
    }

    /**
     * Live info that also requires NetworkUtils to report Wi-Fi as connected; otherwise null.
     */
    public static WifiInfo getConnectionInfo() {
        WifiInfo info = null;
        WifiManager manager = getWifiManager();
        if (manager == null) {
            Logger2.warn("WifiUtils", "wifi:null:manager");
            return null;
        }
        if (!NetworkUtils.isWifiConnected()) {
            Logger2.debug("WifiUtils", "wifi:not_connected");
            return null;
        }
        try {
            return manager.getConnectionInfo();
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("wifi:err:info:"), "WifiUtils");
        }
        return info;
    }

    public static WifiInfo getCachedWifiInfo() {
        try {
            return (WifiInfo) ValueCache.getInstance().get(WifiInfo.class, 1615);
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("wifi:err:info:"), "WifiUtils");
            return null;
        }
    }

    private static WifiManager getWifiManager() {
        try {
            // The permission check runs on every call, before the stored manager is returned, and
            // each denial reports an error code.
            if (!UseCaseController.hasWifiStatePermission()) {
                Logger2.warn("WifiUtils", "perm:denied:wifi_state");
                ErrorCodeReporter.getInstance().report(3017);
                return null;
            }
            if (wifiManager == null) {
                Context context = ContextProvider.getContext();
                // The application context is used so the static field does not hold a
                // shorter-lived context; a null context throws here and ends in the catch, which
                // returns null.
                wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
            }
            return wifiManager;
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("wifi:err:manager:"), "WifiUtils");
            return null;
        }
    }

    public static int getNetworkId() {
        int netid = -1;
        WifiInfo wifiInfo = getCachedWifiInfo();
        if (wifiInfo == null) {
            return -1;
        }
        try {
            netid = wifiInfo.getNetworkId();
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("wifi:err:netid:"), "WifiUtils");
        }
        return netid;
    }

    public static String getSsid() {
        String ssid = null;
        WifiInfo wifiInfo = getCachedWifiInfo();
        if (wifiInfo == null) {
            return null;
        }
        try {
            // The raw SSID is passed through SystemPropertyReader.normalize before it is returned.
            return SystemPropertyReader.normalize(wifiInfo.getSSID());
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("wifi:err:ssid:"), "WifiUtils");
            return ssid;
        }
    }

    public static int getSignalLevel() {
        int signal = -1;
        WifiInfo wifiInfo = getCachedWifiInfo();
        if (wifiInfo == null) {
            return -1;
        }
        try {
            int rssi = wifiInfo.getRssi();
            // Maps RSSI into 5 buckets, giving 0 to 4, or -1 when no cached info exists.
            return WifiManager.calculateSignalLevel(rssi, 5);
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("wifi:err:signal:"), "WifiUtils");
        }
        return signal;
    }

    public static boolean isWifiEnabled() {
        boolean enabled = false;
        WifiManager manager = getWifiManager();
        if (manager == null) {
            Logger2.warn("WifiUtils", "wifi:null:manager");
            return false;
        }
        try {
            return manager.isWifiEnabled();
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("wifi:err:state:"), "WifiUtils");
            return enabled;
        }
    }

    // Converts a little-endian packed IPv4 address to dotted form; "0.0.0.0" becomes empty.
    public static String formatIpAddress(int address) {
        String ip = new StringBuilder(15)
                .append(address & 0xFF).append('.')
                .append((address >> 8) & 0xFF).append('.')
                .append((address >> 16) & 0xFF).append('.')
                .append(address >> 24 & 0xFF).toString();

        if (android.text.TextUtils.equals(ip, "0.0.0.0")) {
            return "";
        }

        return ip;
    }

    private static void sortScanResults(List<ScanResult> list) {
        Comparator<ScanResult> comparator = new Comparator<ScanResult>() {
            @Override
            public int compare(final ScanResult a, final ScanResult b) {
                // Descending by level, so -40 dBm sorts before -70 dBm; all kept levels lie in
                // -100..0, so the subtraction cannot overflow.
                return b.level - a.level;
            }
        };
        try {
            Collections.sort(list, comparator);
        } catch (Exception e) {
            // A failed sort is only logged, and the list may be left unsorted.
            c_2.r(e, new StringBuilder("scan:err:sort:"), "WifiUtils");
        }
    }

    private static List<ScanResult> filterScanResults(List<ScanResult> list) {
        List<ScanResult> validResults = new ArrayList<>();
        Set<String> validBssids = new HashSet<>();

        for (ScanResult result : list) {
            // Entries with a null or empty SSID or the platform's "<unknown ssid>" placeholder are
            // dropped.
            if (result == null
                    || result.SSID == null
                    || TextUtils.isEmpty(result.SSID)
                    || result.SSID.equals("<unknown ssid>")) {
                continue;
            }
            if (result.BSSID == null || TextUtils.isEmpty(result.BSSID)) {
                continue;
            }

            // keep only the strongest entry per BSSID
            if (validBssids.contains(result.BSSID)) {
                // A duplicate replaces the kept entry in place only when its level is strictly
                // higher and at most 0 and its frequency above 0; on a tie the earlier entry stays.
                for (int i = 0; i < validResults.size(); i++) {
                    ScanResult existing = validResults.get(i);
                    if (result.BSSID.equals(existing.BSSID)) {
                        if (result.level > existing.level && result.level <= 0 && result.frequency > 0) {
                            validResults.set(i, result);
                        }
                        break;
                    }
                }
                continue;
            }

            // Accepts levels from -100 to 0 inclusive.
            if (result.level < -100 || result.level > 0) {
                Logger2.debug("WifiUtils", "scan:filter:invalid_signal");
                continue;
            }

            // A frequency of 0 or below is rejected.
            if (result.frequency <= 0) {
                Logger2.debug("WifiUtils", "scan:filter:invalid_freq");
                continue;
            }

            validResults.add(result);
            validBssids.add(result.BSSID);
        }

        return validResults;
    }

    /**
     * Null when no cached DhcpInfo exists, and "" when the field is 0, through formatIpAddress;
     * the same holds for dns2, gateway, server address and netmask below.
     */
    public static String getDns1() {
        String dns = null;
        DhcpInfo dhcpInfo = getCachedDhcpInfo();
        if (dhcpInfo != null) {
            dns = formatIpAddress(dhcpInfo.dns1);
        }
        return dns;
    }

    public static String getDns2() {
        String dns = null;
        DhcpInfo dhcpInfo = getCachedDhcpInfo();
        if (dhcpInfo != null) {
            dns = formatIpAddress(dhcpInfo.dns2);
        }
        return dns;
    }

    public static String getGateway() {
        String gateway = null;
        DhcpInfo dhcpInfo = getCachedDhcpInfo();
        if (dhcpInfo != null) {
            gateway = formatIpAddress(dhcpInfo.gateway);
        }
        return gateway;
    }

    /**
     * Returns the packed int, not a dotted string; it can be formatted with formatIpAddress, and
     * is -1 when no cached DhcpInfo exists.
     */
    public static int getIpAddress() {
        int ipAddress = -1;
        DhcpInfo dhcpInfo = getCachedDhcpInfo();
        if (dhcpInfo != null) {
            ipAddress = dhcpInfo.ipAddress;
        }
        return ipAddress;
    }

    public static String getDeviceMacAddress() {
        // The cached value is tried first, and the wlan0 interface is read only when it is empty.
        String mac = getCachedMacAddress();
        if (TextUtils.isEmpty(mac)) {
            mac = getMacAddress();
        }
        // Values that SystemPropertyReader rejects become an empty string.
        if (!SystemPropertyReader.isValid(mac)) {
            mac = "";
        }
        return mac;
    }

    public static String getCachedMacAddress() {
        return null;
    }

    public static List<ScanResult> getScanResults() {
        List<ScanResult> scanResults = null;
        try {
            WifiManager manager = getWifiManager();
            if (manager == null) {
                Logger2.warn("WifiUtils", "scan:err:no_manager");
                ErrorCodeReporter.getInstance().report(3022);
                return null;
            }
            // isWifiEnabled calls getWifiManager again, repeating the permission check.
            if (!isWifiEnabled()) {
                Logger2.warn("WifiUtils", "scan:err:wifi_disabled");
                ErrorCodeReporter.getInstance().report(3023);
                return null;
            }

            int sdk = Build.VERSION.SDK_INT;
            // Location permission is checked on every API level, and location services must also
            // be on from API 29.
            if (!hasLocationPermission()) {
                ErrorCodeReporter.getInstance().report(3018);
                return null;
            }

            if (sdk >= 29) {
                LocationUtils locationChecker = LocationUtils.getInstance();
                if (!locationChecker.isLocationEnabled()) {
                    Logger2.warn("WifiUtils", "scan:err:loc_disabled");
                    ErrorCodeReporter.getInstance().report(3024);
                    return null;
                }
            }

            List<ScanResult> rawResults = manager.getScanResults();
            if (rawResults == null) {
                Logger2.warn("WifiUtils", "scan:err:null_results");
                return null;
            }

            // An empty raw list is returned as the same object, with no filtering or sorting.
            if (rawResults.isEmpty()) {
                Logger2.debug("WifiUtils", "scan:empty");
                return rawResults;
            }
            // filterScanResults builds a new list, which is then sorted in place.
            List<ScanResult> filteredResults = filterScanResults(rawResults);
            if (!filteredResults.isEmpty()) {
                sortScanResults(filteredResults);
            }

            scanResults = filteredResults;
        } catch (Exception e) {
            Logger2.warn("WifiUtils", "scan:err:" + e.getMessage());
            ErrorCodeReporter.getInstance().report(3002);
        }
        return scanResults;
    }

    public static String getServerAddress() {
        String serverAddress = null;
        DhcpInfo dhcpInfo = getCachedDhcpInfo();
        if (dhcpInfo != null) {
            serverAddress = formatIpAddress(dhcpInfo.serverAddress);
        }
        return serverAddress;
    }

    public static String getNetmask() {
        String netmask = null;
        DhcpInfo dhcpInfo = getCachedDhcpInfo();
        if (dhcpInfo != null) {
            netmask = formatIpAddress(dhcpInfo.netmask);

        }
        return netmask;
    }

    /**
     * Either fine or coarse permission is enough; on API 30 and later, coarse alone still passes,
     * only with a logged warning.
     */
    private static boolean hasLocationPermission() {
        boolean hasFine = UseCaseController.hasFineLocationPermission();
        boolean hasCoarse = UseCaseController.hasCoarseLocationPermission();

        if (!hasFine && !hasCoarse) {
            Logger2.warn("WifiUtils", "perm:denied:location");
            return false;
        }
        if (Build.VERSION.SDK_INT >= 30 && !hasFine) {
            Logger2.warn("WifiUtils", "perm:recommend:fine_location");
        }
        return true;
    }
}
