// Stand-in: an Android library's permission check (an AAR that can't be had here), under the short
// name that LaunchDialog uses. minSdk 21 has no Context.checkSelfPermission.
package unnamed;

import android.content.Context;
import android.os.Process;

public final class w2 {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
