/*
 * Keeps one lazily created instance holding three g providers under keys 1, 2 and 4. getMid walks
 * a priority list of keys and asks each provider's d() for a c. It returns the first c whose a()
 * is true, or a new empty c.
 */
package com.tencent.mid.local;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LocalMidManager {
    private static LocalMidManager sInstance;
    private Map<Integer, g> mProviders = null;

    private LocalMidManager(Context context) {
        mProviders = new HashMap<Integer, g>(3);
        mProviders.put(1, new f(context));
        mProviders.put(2, new ExternalStorageMidStore(context));
        mProviders.put(4, new d(context));
    }

    /**
     * The context passed on the first call builds the only instance; contexts on later calls are
     * ignored.
     */
    synchronized static LocalMidManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalMidManager(context);
        }
        return sInstance;
    }

    c getMid() {
        return getMid(new ArrayList<Integer>(Arrays.asList(1, 2, 4)));
    }

    c getMid(List<Integer> actionPriority) {
        if (actionPriority != null && actionPriority.size() >= 0) {
            // Keys with no provider, such as 3, are skipped; a null list falls straight to the
            // empty result.
            for (Integer item : actionPriority) {
                g provider = mProviders.get(item);
                if (provider != null) {
                    c midItem = provider.d();
                    if (midItem != null && midItem.a()) {
                        return midItem;
                    }
                }
            }
        }
        return new c();
    }
}
