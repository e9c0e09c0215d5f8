/*
 * Bridges the lifecycle events of a registered owner to the shared maps of ActivityResultRegistry
 * for a single key.
 */
package app.activityresult;

import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;


import java.util.HashMap;

public final class RegistryLifecycleObserver implements LifecycleEventObserver {
    public final String key;
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;
    public final ActivityResultRegistry registry;

    public RegistryLifecycleObserver(ActivityResultRegistry registry, String key, ActivityResultCallback callback, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    /**
     * ON_START installs the callback and flushes a held parsed result, then a held raw result, so
     * results kept while stopped arrive on restart. ON_STOP removes only the callback, so results
     * arriving before the next start are held in savedResults. ON_DESTROY fully unregisters the
     * key, which also detaches this observer. Other events are ignored.
     */
    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        String key = this.key;
        ActivityResultRegistry registry = this.registry;
        if (Lifecycle.Event.ON_START.equals(event)) {
            HashMap keyToCallback = registry.keyToCallback;
            ActivityResultCallback callback = this.callback;
            ActivityResultContract contract = this.contract;
            // Replaces any entry left by an earlier start, so repeated start and stop cycles keep
            // one entry per key.
            keyToCallback.put(key, new CallbackEntry(contract, callback));
            HashMap map = registry.pendingResults;
            if (map.containsKey(key)) {
                Object obj = map.get(key);
                map.remove(key);
                callback.onActivityResult(obj);
            }
            Bundle bundle = registry.savedResults;
            ActivityResult activityResult = (ActivityResult) bundle.getParcelable(key);
            if (activityResult != null) {
                bundle.remove(key);
                callback.onActivityResult(contract.parseResult(activityResult.getResultCode(), activityResult.getData()));
                return;
            }
            return;
        }
        if (Lifecycle.Event.ON_STOP.equals(event)) {
            registry.keyToCallback.remove(key);
        } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
            registry.unregister(key);
        }
    }
}
