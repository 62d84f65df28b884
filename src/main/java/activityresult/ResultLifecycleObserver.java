/*
 * Ties one registry key to a lifecycle. On start it installs the contract and callback in the
 * registry and hands over any result already waiting for the key. On stop it removes the callback,
 * and on destroy it unregisters the key. It reads and edits the registry's keyToCallback,
 * pendingResults and pendingResultBundle directly.
 */
package activityresult;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import contracts.ResultContract;

import java.util.LinkedHashMap;

import util.BundleCompat;

public final class ResultLifecycleObserver implements LifecycleEventObserver {

    public final ResultCallback callback;
    public final ResultContract contract;
    public final ResultRegistry registry;
    public final String key;

    public ResultLifecycleObserver(ResultRegistry registry, String key, ResultCallback callback, ResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        ResultRegistry registry = this.registry;
        String key = this.key;
        if (Lifecycle.Event.ON_START == event) {
            ResultCallback callback = this.callback;
            ResultContract contract = this.contract;
            registry.keyToCallback.put(key, new ContractCallback(contract, callback));
            LinkedHashMap pendingResults = registry.pendingResults;
            // containsKey, not a null check, decides delivery, so a stored null result is still
            // passed on. The entry is removed before the callback runs, so a later start does not
            // deliver it again.
            if (pendingResults.containsKey(key)) {
                Object result = pendingResults.get(key);
                pendingResults.remove(key);
                callback.onResult(result);
            }
            Bundle bundle = registry.pendingResultBundle;
            ActivityResult activityResult = (ActivityResult) BundleCompat.getParcelable(bundle, key);
            if (activityResult != null) {
                bundle.remove(key);
                // A raw result from the bundle goes through contract.parseResult before delivery.
                // A map entry and a bundle entry can both be delivered on the same start.
                callback.onResult(contract.parseResult(activityResult.resultCode, activityResult.data));
                return;
            }
            return;
        }
        if (Lifecycle.Event.ON_STOP == event) {
            registry.keyToCallback.remove(key);
            return;
        }
        if (Lifecycle.Event.ON_DESTROY == event) {
            registry.unregister(key);
        }
    }
}
