/*
 * Tracks a streaming connection's quality as one of five levels and moves between them based on
 * received data, timeouts, buffer sizes and measured throughput. Callers report events through
 * onDataReceived, onTimeout and onBufferStatus, and each of these takes the shared lock. Any of
 * them may step the level through adjustQuality, and the data path also samples speed every two
 * seconds. Readers get the current level with its frame rate and buffer delay, or a statistics
 * string, and reset restores the starting state.
 */
package com.tortavo.Util;

import android.annotation.SuppressLint;

public class NetworkQualityMonitor {
    private static final String TAG = "NetworkQualityMonitor";
    private static final int TIMEOUT_THRESHOLD = 3;
    private static final int SUCCESS_THRESHOLD = 10;
    private static final long SPEED_CHECK_INTERVAL = 2000;

    /**
     * Declaration order matters: ordinals run from EXCELLENT at 0 to VERY_POOR at 4, so a positive
     * step lowers quality and a negative step raises it.
     */
    public enum QualityLevel {
        EXCELLENT(25, 0, "优秀"),
        GOOD(20, 100, "良好"),
        FAIR(15, 300, "一般"),
        POOR(12, 500, "较差"),
        VERY_POOR(10, 800, "很差");

        public final int targetFPS;
        public final long bufferDelayMs;
        public final String description;

        QualityLevel(int fps, long delay, String desc) {
            this.targetFPS = fps;
            this.bufferDelayMs = delay;
            this.description = desc;
        }
    }

    private volatile QualityLevel currentQuality = QualityLevel.EXCELLENT;
    private long lastDataTime = 0;
    private int consecutiveTimeouts = 0;
    private int consecutiveSuccesses = 0;
    private long totalBytesReceived = 0;
    // The first speed window starts at construction, as reset starts it, not at the epoch.
    private long lastSpeedCheckTime = System.currentTimeMillis();
    private long lastBytesReceived = 0;
    private final Object lock = new Object();

    public void onDataReceived(int bytes) {
        synchronized (lock) {
            lastDataTime = System.currentTimeMillis();
            totalBytesReceived += bytes;
            consecutiveTimeouts = 0;
            // Ten receipts in a row with no timeout raise the level by one, and any timeout
            // restarts this count.
            consecutiveSuccesses++;

            // 成功达到阈值后提升质量
            if (consecutiveSuccesses >= SUCCESS_THRESHOLD) {
                adjustQuality(-1); // 提升质量
                consecutiveSuccesses = 0;
            }

            checkNetworkSpeed();
        }
    }

    public void onTimeout() {
        synchronized (lock) {
            consecutiveTimeouts++;
            consecutiveSuccesses = 0;

            // Three timeouts in a row lower the level by one before the count restarts, so six in
            // a row lower it by two.
            if (consecutiveTimeouts >= TIMEOUT_THRESHOLD) {
                adjustQuality(1); // 降低质量
                consecutiveTimeouts = 0;
            }
        }
    }

    public void onBufferStatus(int dataSize) {
        synchronized (lock) {
            // 缓冲区溢出时降级
            if (dataSize > 100000) {
                if (currentQuality != QualityLevel.VERY_POOR) {
                    adjustQuality(2); // 大幅降级
                }
            } else if (dataSize > 50000 && currentQuality.ordinal() < QualityLevel.POOR.ordinal()) {
                adjustQuality(1);
            }
        }
    }

    /**
     * Runs with the lock already held by onDataReceived. For example, 100000 bytes over 2000 ms
     * gives 100000000 / 2048000 = 48 KB/s, which is below 50, so the level drops.
     */
    private void checkNetworkSpeed() {
        long now = System.currentTimeMillis();
        if (now - lastSpeedCheckTime >= SPEED_CHECK_INTERVAL) {
            long elapsed = now - lastSpeedCheckTime;
            if (elapsed > 0) {
                long kbPerSecond = (totalBytesReceived - lastBytesReceived) * 1000 / (elapsed * 1024);
                String.format("当前网络速度: %d KB/s, 质量等级: %s", kbPerSecond, currentQuality.description);

                // 根据网速调整质量
                if (kbPerSecond < 50 && currentQuality.ordinal() < QualityLevel.POOR.ordinal()) {
                    adjustQuality(1); // 降级
                } else if (kbPerSecond > 200 && currentQuality.ordinal() > QualityLevel.GOOD.ordinal()) {
                    adjustQuality(-1); // 升级
                }
            }

            // The baseline moves only after a full interval, so bytes from several calls add up
            // within one window.
            lastSpeedCheckTime = now;
            lastBytesReceived = totalBytesReceived;
        }
    }

    /**
     * Clamps the result to the enum's range: a step of +2 from POOR (3) gives 5, which becomes 4.
     * Callers hold the lock.
     */
    private void adjustQuality(int levelChange) {
        int newOrdinal = currentQuality.ordinal() + levelChange;
        QualityLevel[] values = QualityLevel.values();

        if (newOrdinal < 0) newOrdinal = 0;
        if (newOrdinal >= values.length) newOrdinal = values.length - 1;

        QualityLevel newQuality = values[newOrdinal];
        if (newQuality != currentQuality) {
            QualityLevel oldQuality = currentQuality;
            currentQuality = newQuality;

            String.format("网络质量调整: %s(%dfps) -> %s(%dfps)",
                    oldQuality.description, oldQuality.targetFPS,
                    newQuality.description, newQuality.targetFPS);
        }
    }

    public QualityLevel getCurrentQuality() {
        synchronized (lock) {
            return currentQuality;
        }
    }

    /**
     * Until the first data arrives or reset is called, lastDataTime is 0, so the result is the
     * full current epoch time in milliseconds.
     */
    public long getTimeSinceLastData() {
        synchronized (lock) {
            return System.currentTimeMillis() - lastDataTime;
        }
    }

    public void reset() {
        synchronized (lock) {
            currentQuality = QualityLevel.EXCELLENT;
            lastDataTime = System.currentTimeMillis();
            consecutiveTimeouts = 0;
            consecutiveSuccesses = 0;
            totalBytesReceived = 0;
            lastSpeedCheckTime = System.currentTimeMillis();
            lastBytesReceived = 0;
        }
    }

    @SuppressLint("DefaultLocale")
    public String getStatistics() {
        synchronized (lock) {
            // The total is divided by 1024 using integer division, so 1500 bytes shows as 1KB.
            return String.format("质量:%s, 帧率:%dfps, 缓冲延迟:%dms, 总接收:%dKB",
                    currentQuality.description,
                    currentQuality.targetFPS,
                    currentQuality.bufferDelayMs,
                    totalBytesReceived / 1024);
        }
    }
}
