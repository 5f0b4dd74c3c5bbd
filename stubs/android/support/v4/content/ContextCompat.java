// Stand-in for the support library's ContextCompat (not in the served release): only
// startForegroundService, handing on to the platform call.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
