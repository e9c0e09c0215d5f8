/*
 * Assigns each string key a random request code, routes activity results arriving by request code
 * to the callback registered under that key, and holds results that no callback can take yet.
 * register binds the callback to a lifecycle through RegistryLifecycleObserver, which installs it
 * on start, removes it on stop and unregisters the key on destroy. registerWithoutLifecycle
 * installs the callback at once. Either way, any held result is flushed to the callback when it is
 * installed. The maps here are shared with that observer.
 */
package app.activityresult;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import randomness.DefaultRandom;
import randomness.RandomSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public abstract class ActivityResultRegistry {
    public final HashMap requestCodeToKey = new HashMap();
    public final HashMap keyToRequestCode = new HashMap();
    public final HashMap lifecycleBindings = new HashMap();
    public ArrayList pendingKeys = new ArrayList();
    /**
     * Holds an entry only while its callback may receive results: between ON_START and ON_STOP for
     * lifecycle registrations, and from registration on otherwise.
     */
    public final transient HashMap keyToCallback = new HashMap();
    /**
     * Parsed results, handed to the callback as they are; savedResults instead holds raw
     * ActivityResult values that the contract parses on delivery.
     */
    public final HashMap pendingResults = new HashMap();
    public final Bundle savedResults = new Bundle();

    public abstract void onLaunch(int requestCode, ActivityResultContract contract, Object input);

    /**
     * Returns false only when the request code maps to no key. If a callback is installed and the
     * key is in pendingKeys, the parsed result goes straight to it; otherwise the raw result is
     * held in savedResults and true is still returned.
     */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        String key = (String) this.requestCodeToKey.get(requestCode);
        if (key != null) {
            CallbackEntry entry = (CallbackEntry) this.keyToCallback.get(key);
            if (entry != null) {
                ActivityResultCallback callback = entry.callback;
                if (callback != null && this.pendingKeys.contains(key)) {
                    callback.onActivityResult(entry.contract.parseResult(resultCode, data));
                    this.pendingKeys.remove(key);
                    return true;
                }
            }
            // Dropping the parsed form keeps one held result per key, the newest.
            this.pendingResults.remove(key);
            this.savedResults.putParcelable(key, new ActivityResult(resultCode, data));
            handled = true;
        }
        return handled;
    }

    /**
     * Must run before the owner is STARTED. A repeated key adds another observer to the container
     * and lifecycle stored by that key's first registration.
     */
    public final ResultLauncher register(
            final String key,
            LifecycleOwner lifecycleOwner,
            final ActivityResultContract contract,
            final ActivityResultCallback callback) {
        LifecycleRegistry lifecycleRegistry = (LifecycleRegistry) lifecycleOwner.getLifecycle();
        if (lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException("LifecycleOwner " + lifecycleOwner + " is attempting to register while current state is " + lifecycleRegistry.getCurrentState() + ". LifecycleOwners must call register before they are STARTED.");
        } else {
            generateRequestCode(key);
            HashMap hashMap = this.lifecycleBindings;
            LifecycleContainer lifecycleContainer = (LifecycleContainer) hashMap.get(key);
            if (lifecycleContainer == null) {
                lifecycleContainer = new LifecycleContainer(lifecycleRegistry);
            }
            LifecycleEventObserver observer = new RegistryLifecycleObserver(this, key, callback, contract);
            lifecycleContainer.lifecycle.addObserver(observer);
            lifecycleContainer.observers.add(observer);
            hashMap.put(key, lifecycleContainer);
            return new ResultLauncher(this, key, contract, 0);
        }
    }

    /**
     * After installing the callback, a held parsed result and then a held raw result are
     * delivered, so this call may invoke the callback twice.
     */
    public final ResultLauncher registerWithoutLifecycle(String key, ActivityResultContract contract, ActivityResultCallback callback) {
        generateRequestCode(key);
        this.keyToCallback.put(key, new CallbackEntry(contract, callback));
        HashMap hashMap = this.pendingResults;
        if (hashMap.containsKey(key)) {
            Object obj = hashMap.get(key);
            hashMap.remove(key);
            callback.onActivityResult(obj);
        }
        Bundle bundle = this.savedResults;
        ActivityResult activityResult = (ActivityResult) bundle.getParcelable(key);
        if (activityResult != null) {
            bundle.remove(key);
            callback.onActivityResult(contract.parseResult(activityResult.getResultCode(), activityResult.getData()));
        }
        return new ResultLauncher(this, key, contract, 1);
    }

    /**
     * A key that already has a code keeps it. A draw from 0 to 2147418111 plus 65536 gives codes
     * from 65536 to 2147483647 without overflow; for example, a draw of 0 yields 65536. A code
     * already in use is redrawn.
     */
    public final void generateRequestCode(String key) {
        int nextInt;
        int requestCode;
        if (this.keyToRequestCode.get(key) == null) {
            DefaultRandom random = RandomSource.defaultInstance;
            nextInt = RandomSource.generator.get().nextInt(2147418112);
            // request codes are kept at 65536 or above
            while (true) {
                requestCode = nextInt + 65536;
                if (!this.requestCodeToKey.containsKey(requestCode)) {
                    break;
                }
                DefaultRandom random2 = RandomSource.defaultInstance;
                nextInt = RandomSource.generator.get().nextInt(2147418112);
            }
            this.requestCodeToKey.put(requestCode, key);
            this.keyToRequestCode.put(key, requestCode);
        }
    }

    /**
     * While the key is in pendingKeys its request code is kept, so a late result can still be held
     * under it. The callback, held results and observers are removed in every case.
     */
    public final void unregister(String key) {
        Lifecycle lifecycle;
        Integer requestCode;
        if (!this.pendingKeys.contains(key) && (requestCode = (Integer) this.keyToRequestCode.remove(key)) != null) {
            this.requestCodeToKey.remove(requestCode);
        }
        this.keyToCallback.remove(key);
        HashMap hashMap2 = this.pendingResults;
        if (hashMap2.containsKey(key)) {
            Objects.toString(hashMap2.get(key));
            hashMap2.remove(key);
        }
        Bundle bundle = this.savedResults;
        if (bundle.containsKey(key)) {
            Objects.toString(bundle.getParcelable(key));
            bundle.remove(key);
        }
        HashMap hashMap3 = this.lifecycleBindings;
        LifecycleContainer lifecycleContainer = (LifecycleContainer) hashMap3.get(key);
        // Every observer is detached from the container's lifecycle before the list and map entry
        // are cleared, so the key receives no more lifecycle events.
        if (lifecycleContainer != null) {
            ArrayList arrayList = lifecycleContainer.observers;
            Iterator it = arrayList.iterator();
            while (true) {
                boolean hasNext = it.hasNext();
                lifecycle = lifecycleContainer.lifecycle;
                if (!hasNext) {
                    break;
                }
                lifecycle.removeObserver((LifecycleEventObserver) it.next());
            }
            arrayList.clear();
            hashMap3.remove(key);
        }
    }
}
