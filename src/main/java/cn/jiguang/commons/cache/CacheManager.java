/*
 * Keeps cached values per integer id in three tiers: an in-memory map of Entry records, a string
 * store reached through SpHelper and keyed by the id as text, and either a cache file or, for ids
 * 1100 and 1110, ListCache. The readers getFromMemory, getFromSp and getFromFile each drop the
 * expired records they find and put a record into the memory map on a hit. update reads the
 * timeout from CacheRuleManager and uses the id's CachePolicy position to choose the tiers it
 * writes. Position 2 hands the write to an asynchronous UpdateTask that works on the same
 * memoryCache through the singleton.
 */
package cn.jiguang.commons.cache;

import android.text.TextUtils;

import androidx.appcompat.widget.c_2;

import cn.jiguang.commons.config.CachePolicy;
import cn.jiguang.commons.config.CacheRuleManager;
import cn.jiguang.commons.device.CacheFileUtils;
import cn.jiguang.commons.device.ListCache;
import cn.jiguang.commons.device.SpHelper;
import cn.jiguang.commons.device.SystemPropertyReader;
import cn.jiguang.commons.log.Logger2;
import cn.jiguang.commons.model.CacheRule;
import cn.jiguang.commons.model.Entry;
import cn.jiguang.commons.thread.TaskExecutor;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.cryptopro.a_2;

import unnamed.BundleHelper;

/**
 * 三级缓存：内存 ---> sp ---> 文件。
 */
public class CacheManager {

    private static final String TAG = "CacheManager";

    /**
     * The constructor caps maxEntries at 100. The no-argument constructor gives 60 entries,
     * enabled, and an expire time of 72 hours, which is 259,200,000 ms. Of these fields, this
     * class reads only expireTime.
     */
    public static class CacheConfig {
        public final int maxEntries;
        public final boolean enabled;
        public final long expireTime;

        public CacheConfig() {
            this(60, true, 72 * 60 * 60 * 1000L);
        }

        public CacheConfig(int maxEntries, boolean enabled, long expireTime) {
            // Math.min only lowers values. For example, 150 becomes 100, while 60 and negative
            // values pass through unchanged.
            this.maxEntries = Math.min(maxEntries, 100);
            this.enabled = enabled;
            this.expireTime = expireTime;
        }
    }

    /**
     * The JVM initializes INSTANCE the first time the holder class is used, so the single manager
     * is created lazily and only once.
     */
    public abstract static class InstanceHolder {
        private static final CacheManager INSTANCE = new CacheManager();

        public static CacheManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Both caller threads and the executor thread in UpdateTask.run write to this map. For list
     * ids and for file-backed ids written by UpdateTask, the Entry value is null, so the record
     * carries only timing.
     */
    private final ConcurrentHashMap<Integer, Entry> memoryCache = new ConcurrentHashMap<>();
    private CacheConfig defaultConfig = new CacheConfig();

    private CacheManager() {
    }

    /**
     * A rule's expire time wins only when a rule exists and that time is zero or more. A missing
     * rule, a negative time (for example -1) or an exception during lookup returns defaultValue.
     */
    private long getTimeout(int cacheID, long defaultValue) {
        long result = defaultValue;
        try {
            CacheRule bean = CacheRuleManager.getInstance().getRule(cacheID);
            if (bean != null) {
                long timeout = bean.getExpireTime();
                if (timeout >= 0) {
                    result = timeout;
                }
            }
        } catch (Exception exp) {
            Logger2.error(TAG, "exp err:" + cacheID, exp);
        }
        return result;
    }

    /**
     * For list ids, the string store holds only timing and the data sits in ListCache. A valid
     * record with a non-empty list refreshes the memory metadata and returns the list. A valid
     * record with a null or empty list returns null and keeps the record. A missing or expired
     * record clears ListCache under the string key.
     */
    private Object loadList(int cacheID) {
        Object jsonList;
        String key = String.valueOf(cacheID);
        Entry entry = readEntry(key);
        if (entry != null && entry.isValid()) {
            jsonList = ListCache.getList(cacheID);
            if (jsonList != null && !((List<Object>) jsonList).isEmpty()) {
                Entry memEntry = memoryCache.get(cacheID);
                if (memEntry != null) {
                    memEntry.update(null, entry.timeout, entry.updateTime);
                } else {
                    memoryCache.put(cacheID, new Entry(null, entry.timeout, entry.updateTime));
                }
                Logger2.debug(TAG, a_2.d(cacheID, "al valid:", ":").append(((List<Object>) jsonList).size()).toString());
            } else {
                Logger2.warn(TAG, a_2.d(cacheID, "c:", ", al=").append((jsonList == null) ? "null" : "empty").toString());
                jsonList = null;
            }
        } else {
            Logger2.warn(TAG, "al expired:" + cacheID);
            ListCache.remove(key);
            jsonList = null;
        }
        return jsonList;
    }

    /**
     * The file is read before the record is checked, so empty content returns null and leaves both
     * the file and the stored record in place. With a valid record, the file text becomes the
     * memory value, using the record's timeout and update time. An invalid or missing record
     * deletes the file and the stored key. Any Throwable is logged, and the method returns null.
     */
    private Object loadFile(int cacheID) {
        Object value = null;
        try {
            String file = CacheFileUtils.getCacheFilePath(cacheID);
            String strValue = CacheFileUtils.readFile(file);
            if (TextUtils.isEmpty(strValue)) {
                Logger2.debug(TAG, "file empty:" + cacheID);
                return null;
            }
            String key = String.valueOf(cacheID);
            Entry entry = readEntry(key);
            if (entry != null && entry.isValid()) {
                Entry memEntry = memoryCache.get(cacheID);
                if (memEntry != null) {
                    memEntry.update(strValue, entry.timeout, entry.updateTime);
                } else {
                    memoryCache.put(cacheID, new Entry(strValue, entry.timeout, entry.updateTime));
                }
                value = strValue;
                Logger2.debug(TAG, "file valid:" + cacheID);
            } else {
                CacheFileUtils.deleteFile(file);
                SpHelper.getInstance().remove(String.valueOf(cacheID));
                Logger2.debug(TAG, "file expired:" + cacheID);
            }
        } catch (Throwable e) {
            BundleHelper.logFailure(e, a_2.d(cacheID, "file cache err:", ":"), TAG);
        }
        return value;
    }

    /**
     * 从文件层读取缓存，缓存为空返回null。
     * 1100、1110 走列表缓存，其余读取缓存文件。
     *
     * @param id 缓存id
     * @return 缓存
     */
    public Object getFromFile(int id) {
        try {
            Object value;
            // Only these two ids use ListCache. Every other id goes through the file path,
            // whatever its cache position.
            if (id == 1100 || id == 1110) {
                value = loadList(id);
            } else {
                value = loadFile(id);
            }
            Logger2.debug(TAG, (value != null) ? "file hit:" + id : "file miss:" + id);
            return value;
        } catch (Exception e) {
            c_2.r(e, a_2.d(id, "file err:", ":"), TAG);
        }
        return null;
    }

    /**
     * 1. 内存直取
     * 2. Entry 为空或数据为空直接返回 null
     *
     * @param cacheID 缓存id
     * @return 内存缓存对象，未命中返回 null
     */
    public Object getFromMemory(int cacheID) {
        try {
            Entry entry = memoryCache.get(cacheID);
            // Any value that fails SystemPropertyReader.isValid returns null but leaves the entry
            // in the map.
            if (entry != null && entry.isValid()) {
                Object value;
                boolean hit = false;
                if (1100 == cacheID || 1110 == cacheID) {
                    value = ListCache.getList(cacheID);
                    if (SystemPropertyReader.isValid(value)) {
                        hit = true;
                    } else {
                        return null;
                    }
                } else {
                    value = entry.getValue();
                    if (SystemPropertyReader.isValid(value)) {
                        hit = true;
                    } else {
                        return null;
                    }
                }
                if (hit) {
                    Logger2.debug(TAG, "get:" + cacheID + ":mem");
                    return value;
                }
            } else if (entry != null && !entry.isValid()) {
                memoryCache.remove(cacheID);
                if (1100 == cacheID || 1110 == cacheID) {
                    ListCache.remove(String.valueOf(cacheID));
                }
            }
        } catch (Exception e) {
            c_2.r(e, a_2.d(cacheID, "mem err:", ":"), TAG);
        }
        return null;
    }

    /**
     * 读 SP -> 解析 -> 回填内存。
     *
     * @param cacheID 缓存id
     * @return SP 中的缓存对象，未命中或失效返回 null
     */
    public Object getFromSp(int cacheID) {
        try {
            String key = String.valueOf(cacheID);
            Entry entry = readEntry(key);
            // A missing key and an expired record both lead to the remove call. A valid record
            // whose value fails isValid returns null and keeps the stored key.
            if (entry != null && entry.isValid()) {
                Object value = entry.getValue();
                if (SystemPropertyReader.isValid(value)) {
                    // The parsed Entry object replaces any entry already in memory, so
                    // getFromMemory then sees the stored value and timing.
                    memoryCache.put(cacheID, entry);
                    Logger2.debug(TAG, "get:" + cacheID + ":sp");
                    return value;
                }
            } else {
                SpHelper.getInstance().remove(String.valueOf(cacheID));
            }
        } catch (Exception e) {
            c_2.r(e, a_2.d(cacheID, "sp err:", ":"), TAG);
        }
        return null;
    }

    /**
     * Returns the memory entry without checking whether it is valid, so the result may be expired
     * or hold a null value.
     */
    public Entry getEntry(int cacheID) {
        return memoryCache.get(cacheID);
    }

    /**
     * A missing or empty string, or an exception during reading or parsing, returns null. Callers
     * treat null the same as an expired record.
     */
    private Entry readEntry(String key) {
        try {
            String jsonString = SpHelper.getInstance().getString(key, null);
            if (!TextUtils.isEmpty(jsonString)) {
                return Entry.parse(jsonString);
            }
        } catch (Exception e) {
            // ignore read or parse errors
        }
        return null;
    }

    public static CacheManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public void update(int cacheID, Object value) {
        try {
            // A single timestamp is passed to every tier written below, so their update times
            // match.
            long now = System.currentTimeMillis();
            int position = CachePolicy.getCachePosition(cacheID);
            long timeout = getTimeout(cacheID, defaultConfig.expireTime);
            if (position != 0) {
                // 列表缓存先写入不带数据的记录
                if ((cacheID == 1100 || cacheID == 1110) && position == 2) {
                    Entry entry = memoryCache.get(cacheID);
                    if (entry != null) {
                        entry.update(null, timeout, now);
                    } else {
                        memoryCache.put(cacheID, new Entry(null, timeout, now));
                    }
                    // A new Entry is serialized with toMetaString, so only timing reaches the
                    // store. UpdateTask later writes the same metadata again from the executor.
                    SpHelper.getInstance().putString(String.valueOf(cacheID), new Entry(null, timeout, now).toMetaString());
                }
                updateByType(cacheID, value, position, timeout, now);
            }  else {
                // Position 0 takes the same memory-plus-store path as the default branch of
                // updateByType.
                updateMemoryAndSp(cacheID, value, timeout, now);
            }
        } catch (Exception e) {
            c_2.r(e, a_2.d(cacheID, "update cache err:", ":"), TAG);
        }
    }

    private void updateMemory(int cacheID, Object value, long timeout, long now) {
        try {
            Entry entry = memoryCache.get(cacheID);
            if (entry != null) {
                entry.update(value, timeout, now);
            } else {
                memoryCache.put(cacheID, new Entry(value, timeout, now));
            }
        } catch (Exception e) {
            c_2.r(e, a_2.d(cacheID, "mem update err:", ":"), TAG);
        }
    }

    private void updateMemoryAndSp(int cacheID, Object value, long timeout, long now) {
        try {
            Entry entry = memoryCache.get(cacheID);
            if (entry != null) {
                entry.update(value, timeout, now);
            } else {
                entry = new Entry(value, timeout, now);
                memoryCache.put(cacheID, entry);
            }
            // toJsonString serializes the whole entry, value included, which lets getFromSp return
            // the value later. File and list writes store toMetaString instead.
            SpHelper.getInstance().putString(String.valueOf(cacheID), entry.toJsonString());
        } catch (Exception e) {
            c_2.r(e, a_2.d(cacheID, "sp+mem update err:", ":"), TAG);
        }
    }

    /**
     * Position 2 writes asynchronously, positions 3 and 4 update memory only, and every other
     * value, such as 1 or 5, writes memory and the store.
     */
    public void updateByType(int id, Object value, int cachePosition, long timeout, long currentTime) {
        switch (cachePosition) {
            case 2:
                updateBulk(id, value, timeout, currentTime);
                break;
            case 3:
            case 4:
                updateMemory(id, value, timeout, currentTime);
                break;
            default:
                updateMemoryAndSp(id, value, timeout, currentTime);
                break;
        }
    }

    /**
     * 交给任务执行器异步更新。
     */
    private void updateBulk(int id, Object value, long timeout, long currentTime) {
        try {
            UpdateTask task = new UpdateTask();
            task.set(id, value, timeout, currentTime);
            // When submit returns false, only a warning is logged and the value is not written
            // anywhere else. Any list metadata written earlier in update stays in place.
            boolean success = TaskExecutor.getInstance().submit(task, TaskExecutor.TaskType.DEVICE_INFO);
            if (!success) {
                Logger2.warn(TAG, "set bulk submit failed: cid=" + id);
            }
        } catch (Exception e) {
            c_2.r(e, a_2.d(id, "set bulk err: cid=", ":"), TAG);
        }
    }

    /**
     * The metadata is stored only after writeFile reports success, and loadFile needs that
     * metadata to accept the file. A null entry writes the file but leaves the store untouched.
     */
    public void saveFile(int id, String value, Entry entry) {
        try {
            String jsonFile = CacheFileUtils.getCacheFilePath(id);
            boolean result = CacheFileUtils.writeFile(jsonFile, value);
            if (!result) {
                Logger2.warn(TAG, "file save failed:" + id);
                return;
            }
            if (entry != null) {
                SpHelper.getInstance().putString(String.valueOf(id), entry.toMetaString());
                Logger2.debug(TAG, "file saved:" + id);
            }
        } catch (Exception e) {
            c_2.r(e, a_2.d(id, "file save err:", ":"), TAG);
        }
    }

    /**
     * Carries one write to the executor. set fills the fields before submission, and run reads
     * them on the worker thread.
     */
    public static class UpdateTask implements Runnable {
        private int cacheID;
        private Object value;
        private long timeout;
        private long updateTime;

        private UpdateTask() {
        }

        public synchronized void set(int cacheID, Object value, long timeout, long updateTime) {
            this.cacheID = cacheID;
            this.value = value;
            this.timeout = timeout;
            this.updateTime = updateTime;
        }

        @Override
        public void run() {
            CacheManager manager = CacheManager.getInstance();
            try {
                // The memory value is set to null, so for file-backed ids getFromMemory misses
                // until getFromFile loads the file text into this entry.
                Entry entry = manager.memoryCache.get(cacheID);
                if (entry != null) {
                    entry.update(null, timeout, updateTime);
                } else {
                    entry = new Entry(null, timeout, updateTime);
                    manager.memoryCache.put(cacheID, entry);
                }
                if (cacheID != 1100 && cacheID != 1110) {
                    // String.valueOf turns a null value into the four-character text "null", which
                    // is then written to the file.
                    manager.saveFile(cacheID, String.valueOf(value), entry);
                } else {
                    // List ids have no file step; saveFile writes the others' metadata on success.
                    SpHelper.getInstance().putString(String.valueOf(cacheID), entry.toMetaString());
                }
            } catch (Exception e) {
                // If the file or store write throws, the memory timing is still refreshed. An
                // error in this fallback is only logged.
                try {
                    Entry memEntry = manager.memoryCache.get(cacheID);
                    if (memEntry != null) {
                        memEntry.update(null, timeout, updateTime);
                    } else {
                        memEntry = new Entry(null, timeout, updateTime);
                        manager.memoryCache.put(cacheID, memEntry);
                    }
                } catch (Throwable ignore) {
                    Logger2.warn(TAG, "fallback mem update err:" + cacheID + ":" + ignore.getMessage());
                }
            }
        }
    }

}
