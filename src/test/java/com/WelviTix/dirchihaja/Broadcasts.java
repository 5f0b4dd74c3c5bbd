/*
 * Records, in arrival order, the broadcasts of the given actions sent through the test
 * application's LocalBroadcastManager. Registration happens in the constructor, so only broadcasts
 * sent after construction are seen.
 */
package com.WelviTix.dirchihaja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, in order. */
public final class Broadcasts extends BroadcastReceiver {
    public final List<Intent> received = new ArrayList<>();

    public Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only when the filter holds each of its categories, so adding
        // CATEGORY_DEFAULT lets intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The first broadcast of the action, or null. */
    public Intent first(String action) {
        // Scans from the earliest, so a repeated action returns its first broadcast.
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    public boolean has(String action) {
        return first(action) != null;
    }
}
