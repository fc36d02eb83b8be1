package unnamed;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

public abstract class JobCancellation {

    /**
     * The given reason is ignored; cancellation always uses the default reason.
     */
    public static final void cancel(Job job, CancellationException reason) {
        job.cancel(CancelReasons.DEFAULT);
    }

    // bit 0 of defaultsMask set means the reason was not given
    public static void cancel(Job job, CancellationException reason, int defaultsMask, Object marker) {
        JobCancelHelper.cancel(job, (defaultsMask & 1) != 0 ? null : reason);
    }
}
