// Stand-in: an Android library's permission check (an AAR that can't be had here), which
// LaunchDialog calls. minSdk 21 has no Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // No null check here; AndroidX ContextCompat throws on a null permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
