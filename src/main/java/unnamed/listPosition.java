package unnamed;

import java.util.concurrent.CancellationException;

/** A job that can be cancelled once, keeping the reason it was given (null: the default one). */
public class listPosition {
    public boolean cancelled;
    public CancellationException reason;

    public void cancel(CancellationException reason) {
        if (!cancelled) {
            cancelled = true;
            this.reason = reason;
        }
    }
}
