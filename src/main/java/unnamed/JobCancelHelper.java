/*
 * Hands the reason straight to the job's own cancel, so the job alone decides what a null reason
 * means.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

/** Cancels a job with the given reason, or with the default one when it is null. */
public final class JobCancelHelper {
    public static void cancel(Job job, CancellationException reason) {
        job.cancel(reason);
    }
}
