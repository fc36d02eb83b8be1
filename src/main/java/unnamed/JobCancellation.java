package unnamed;

import java.util.concurrent.CancellationException;

public abstract class JobCancellation {

    /**
     * The given reason is ignored; cancellation always uses the default reason.
     */
    public static final void cancel(listPosition listPosition, CancellationException reason) {
        listPosition.cancel(CancelReasons.DEFAULT);
    }

    // bit 0 of defaultsMask set means the reason was not given
    public static void cancel(listPosition listPosition, CancellationException reason, int defaultsMask, Object marker) {
        JobCancelHelper.cancel(listPosition, (defaultsMask & 1) != 0 ? null : reason);
    }
}
