/*
 * Holds one constant, a null CancellationException, for calls that take an optional reason.
 */
package unnamed;

import java.util.concurrent.CancellationException;

/** Cancellation reasons: DEFAULT is none given. */
public final class CancelReasons {
    public static final CancellationException DEFAULT = null;
}
