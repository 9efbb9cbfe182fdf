package app.athena.upload;

import android.os.Handler;

/**
 * Base of the upload tasks: the caller sets the handler that hears of the result, and may cancel.
 */
public abstract class UploadTask {
    protected volatile boolean cancelled;
    protected Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void cancel() {
        cancelled = true;
    }

    public abstract String uniqueKey();

    public abstract Object execute();
}
