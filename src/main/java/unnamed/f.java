package unnamed;

import android.app.Activity;

/** Permission request that LaunchDialog makes; the answer comes to the activity's onRequestPermissionsResult. */
public final class f {
    public static void d(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
