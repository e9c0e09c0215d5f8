/*
 * Runs a blocking Bluetooth Low Energy scan and passes the collected devices to a callback. A
 * lazily created singleton holds the BluetoothManager and three helpers: a profile manager
 * initialized at most once, a device collector reset and prepared on every scan, and a scan
 * controller. startScan checks for the BLE feature, an adapter, Bluetooth being on and
 * permissions. It then starts a 30-second scan, waits on it, feeds the results to the collector,
 * builds a BleInfo and calls onSuccess. Every exit after the checks runs releaseResources, which
 * stops the scan and releases the profiles.
 */
package cn.jiguang.commons.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.widget.c_2;

import cn.jiguang.commons.bean.BleInfo;
import cn.jiguang.commons.bluetooth.BleDeviceCollector;
import cn.jiguang.commons.bluetooth.BleScanCallback;
import cn.jiguang.commons.bluetooth.BleScanController;
import cn.jiguang.commons.bluetooth.BluetoothProfileManager;
import cn.jiguang.commons.log.Logger2;

public class BluetoothUtils {

    private static final String TAG = "BluetoothUtils";

    /**
     * The JVM creates the instance when this holder class first loads, on the first getInstance
     * call, and class loading makes that creation happen once across threads.
     */
    public abstract static class InstanceHolder {
        private static final BluetoothUtils instance = new BluetoothUtils();

        public static BluetoothUtils getInstance() {
            return instance;
        }
    }

    public static BluetoothUtils getInstance() {
        return InstanceHolder.getInstance();
    }

    private final BluetoothManager bluetoothManager;
    private volatile boolean initialized = false;
    private final BluetoothProfileManager profileManager;
    private final BleDeviceCollector deviceCollector;
    private final BleScanController scanController;

    private BluetoothUtils() {
        // The context is read once here, so a null context at first use leaves bluetoothManager
        // null for the life of the singleton, and every later scan then fails on the adapter
        // check.
        Context context = ContextProvider.getContext();
         this.bluetoothManager = context != null ?
                                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) :
                                null;
        this.profileManager = new BluetoothProfileManager();
        this.deviceCollector = new BleDeviceCollector(profileManager);
        this.scanController = new BleScanController();
    }

    private BluetoothAdapter getBluetoothAdapter() {
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    private boolean hasBleFeature() {
        final Context context = ContextProvider.getContext();
        if (context == null) {
            return false;
        }
        final PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Checks run from cheapest to most specific, and the first failure logs its own reason and
     * stops the rest.
     */
    private boolean checkPrerequisites() {
        if (!hasBleFeature()) {
            Logger2.warn(TAG, "device does not support BLE");
            return false;
        }

        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            Logger2.warn(TAG, "bluetooth adapter is null");
            return false;
        }

        if (!adapter.isEnabled()) {
            Logger2.warn(TAG, "bluetooth is not enabled");
            return false;
        }

        if (!UseCaseController.hasBluetoothPermissions()) {
            Logger2.warn(TAG, "bluetooth permissions not granted");
            return false;
        }
        return true;
    }

    private void initProfiles(BluetoothAdapter adapter) {
        // The flag is set only after init returns without throwing, so a failed init is tried
        // again on the next scan.
        if (!initialized) {
            try {
                Context context = ContextProvider.getContext();
                if (adapter != null && context != null) {
                    profileManager.init(context, adapter);
                    initialized = true;
                    Logger2.debug(TAG, "profile manager initialized");
                }
            } catch (SecurityException e) {
                Logger2.warn(TAG, "init profile failed:perm:" + e.getMessage());
            } catch (Exception e) {
                c_2.r(e, new StringBuilder("init profile failed:"), TAG);
            }
        }
    }

    @SuppressLint({"MissingPermission"})
    private void releaseResources() {
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            if (adapter != null) {
                // Exceptions here are logged and not rethrown, so this cleanup in the finally
                // block cannot replace the callback result that was already delivered.
                scanController.stopScan(adapter);
                profileManager.release(adapter);
            }
            Logger2.debug(TAG, "all resources cleaned up");
        } catch (Exception e) {
            c_2.r(e, new StringBuilder("cleanup failed: "), TAG);
        }
    }

    @SuppressLint({"MissingPermission"})
    public void startScan(final BleScanCallback scanCallback) {
        // The method returns only after awaitCompletion has returned, so the calling thread is
        // held for the scan, up to the 30-second limit passed to it.
        Logger2.debug(TAG, "============= START BLUETOOTH SCAN =============");

        // A null callback is allowed, and failures are then only logged.
        if (!checkPrerequisites()) {
            Logger2.debug(TAG, "prerequisites check failed");
            if (scanCallback != null) {
                scanCallback.onFailure("prerequisites check failed");
            }
            return;
        }

        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            // The adapter is fetched again here rather than reused from the prerequisite check.
            if (adapter == null) {
                Logger2.warn(TAG, "bluetooth adapter is null");
                if (scanCallback != null) {
                    scanCallback.onFailure("bluetooth adapter is null");
                }
                return;
            }

            initProfiles(adapter);
            // The collector is reset and then prepared with the adapter on every call, before the
            // scan starts.
            deviceCollector.reset();
            deviceCollector.prepare(adapter);

            // The same 30000 ms serves as the scan length passed to the controller and as the wait
            // limit.
            final long scanTime = 30000;
            boolean started = scanController.startScan(adapter, scanTime);
            if (!started) {
                Logger2.warn(TAG, "start scan failed");
                if (scanCallback != null) {
                    scanCallback.onFailure("start scan failed");
                }
                return;
            }

            boolean completed = scanController.awaitCompletion(scanTime);

            // A timeout is only logged, and whatever results exist are still collected and
            // reported through onSuccess.
            if (!completed) {
                Logger2.warn(TAG, "scan timeout");
            }

            // Results come back as plain Objects and go to the collector without any type check
            // here.
            for (Object device : scanController.getResults()) {
                deviceCollector.addDevice(device);
            }

            // BleInfo is built from the collector after all results are added, so it holds this
            // scan's devices.
            BleInfo bleInfo = deviceCollector.buildBleInfo(adapter);

            Logger2.debug(TAG, deviceCollector.getSummary());

            if (scanCallback != null) {
                scanCallback.onSuccess(bleInfo);
            }

        } catch (Exception e) {
            Logger2.warn(TAG, "scan task failed: " + e.getMessage());
            // The exception message, which may be null, is passed on as the failure reason.
            if (scanCallback != null) {
                scanCallback.onFailure(e.getMessage());
            }
        } finally {
            // Runs for the returns inside the try as well, but not for the prerequisite failure
            // above it, where nothing was started.
            releaseResources();
        }
    }

}
