// Stand-in: an Android library's permission request (an AAR that can't be had here), which
// LaunchDialog calls. The answer comes to the activity's onRequestPermissionsResult.
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls the API 23 method directly; AndroidX ActivityCompat also handles older API levels.
        activity.requestPermissions(permissions, requestCode);
    }
}
