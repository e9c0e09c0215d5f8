/*
 * Reads the current battery state from the sticky battery-changed broadcast and turns it into a
 * BatteryInfo, caching the result for five seconds. getBatteryInfo checks the cached object and
 * its timestamp, and on a miss calls readBatteryInfo. That method fetches the intent with a null
 * receiver and hands it to fillBatteryInfo, which converts the raw extras. Every path returns a
 * BatteryInfo, never null, and a default or partly filled one is cached like any other.
 */
package cn.jiguang.commons.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import cn.jiguang.commons.log.Logger2;
import cn.jiguang.commons.model.BatteryInfo;
import support.ExceptionLogger;

public abstract class BatteryUtils {

    private static final String TAG = "BatteryUtils";

    /**
     * Two calls less than 5000 ms apart get the same object, so a change in level or plug state
     * can take up to five seconds to show.
     */
    private static final long CACHE_EXPIRY_MS = 5000;
    /**
     * Both fields are written one after the other without a lock, so concurrent misses may each
     * read the battery, and the last write wins.
     */
    private static volatile BatteryInfo cachedBatteryInfo = null;
    private static volatile long cacheTimestamp = 0;

    // Maps the platform status to: 0 unknown, 1 discharging, 2 charging, 3 full, -1 other.
    private static int mapBatteryStatus(final int androidStatus) {
        switch (androidStatus) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                return 0;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return 2;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            // Plugged in but not charging counts as discharging, 1, the same as running on
            // battery.
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return 1;
            case BatteryManager.BATTERY_STATUS_FULL:
                return 3;
            default:
                return -1;
        }
    }

    private static BatteryInfo readBatteryInfo() {
        final BatteryInfo info = new BatteryInfo();

        try {
            final Context context = ContextProvider.getContext();
            if (context == null) {
                Logger2.warn(TAG, "Context null, cannot get battery info");
                return info;
            }

            final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // With a null receiver the call only asks for the current sticky battery intent, so
            // there is no registration to undo later.
            final Intent batteryStatus = ReceiverCompat.register(context, null, filter, false);

            // No sticky broadcast yet means there is nothing to read, so the default BatteryInfo
            // is returned and cached.
            if (batteryStatus == null) {
                Logger2.warn(TAG, "Failed to get battery status intent");
                return info;
            }

            fillBatteryInfo(batteryStatus, info);
        } catch (Exception e) {
            // An exception raised partway through fillBatteryInfo leaves the fields set so far in
            // place, and that partial object is still returned.
            ExceptionLogger.log(e, new StringBuilder("Error fetching battery info: "), TAG);
        }

        return info;
    }

    private static void fillBatteryInfo(final Intent intent, final BatteryInfo info) {
        // Missing extras read as -1, which both the level check and the copied fields rely on.
        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level != -1 && scale != -1 && scale > 0) {
            // Rounded percentage, for example level 37 with scale 50 gives 74, and level 1 with
            // scale 3 gives 33.33, rounded to 33.
            info.level = Math.round(level * 100f / scale);
        } else {
            info.level = -1;
        }
        // The raw scale is kept even when it is -1 or 0 and the level was set to -1.
        info.scale = scale;
        final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        info.status = mapBatteryStatus(status);
        final int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        // Stored as reported, in tenths of a degree Celsius, with -1 when absent; the voltage
        // below is likewise kept raw in millivolts.
        info.temperature = temperature != -1 ? temperature : -1;
        final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        info.voltage = voltage != -1 ? voltage : -1;
        // Uses the raw platform status, so a full battery counts as charging even though the
        // mapped status is 3.
        info.charging = status == BatteryManager.BATTERY_STATUS_FULL
                || status == BatteryManager.BATTERY_STATUS_CHARGING;
        final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only AC, USB and wireless set pluggedIn; plugType keeps the raw value, 0 on battery and
        // -1 when the extra is missing.
        info.pluggedIn = plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        info.plugType = plugged;
    }

    /**
     * Returns the shared cached instance itself, so a caller that changes its fields changes what
     * later callers within the window see.
     */
    public static BatteryInfo getBatteryInfo() {
        final long currentTime = System.currentTimeMillis();

        if (cachedBatteryInfo != null && (currentTime - cacheTimestamp) < CACHE_EXPIRY_MS) {
            return cachedBatteryInfo;
        }

        // The timestamp is taken before the read, so the five-second window starts when the read
        // begins.
        final BatteryInfo info = cachedBatteryInfo = readBatteryInfo();
        cacheTimestamp = currentTime;

        return info;
    }

}
