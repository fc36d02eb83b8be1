package unnamed;

import android.content.Context;
import android.os.Process;

/** Permission check that LaunchDialog makes before it asks for the GPS (minSdk 21 has no Context.checkSelfPermission). */
public final class w2 {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
