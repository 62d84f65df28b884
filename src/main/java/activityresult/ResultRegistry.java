package activityresult;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps, per key, the live callback and the results that arrived while none was live.
 */
public class ResultRegistry {
    public final Map<String, ContractCallback> keyToCallback = new HashMap<>();
    public final LinkedHashMap<String, Object> pendingResults = new LinkedHashMap<>();
    public final Bundle pendingResultBundle = new Bundle();

    // Forgets the key: its callback and any result still waiting for it.
    public void unregister(String key) {
        keyToCallback.remove(key);
        pendingResults.remove(key);
        pendingResultBundle.remove(key);
    }
}
