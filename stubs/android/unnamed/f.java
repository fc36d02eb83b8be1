// Stand-in: an Android library's permission request (an AAR that can't be had here), under the
// short name that LaunchDialog uses. The answer comes to the activity's onRequestPermissionsResult.
package unnamed;

import android.app.Activity;

public final class f {
    public static void d(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
