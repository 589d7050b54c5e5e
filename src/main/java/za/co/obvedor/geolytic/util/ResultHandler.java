/*
 * Passes the stored Result to its callback on the handler's thread.
 */
package za.co.obvedor.geolytic.util;

import android.os.Handler;
import android.os.Message;

public class ResultHandler extends Handler {
    private Result result;
    private ResultCallback callback;

    public ResultHandler(ResultCallback callback) {
        this.callback = callback;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public void handleMessage(Message msg) {
        // The message contents are ignored; setResult must run before the message is handled, or
        // null is delivered.
        callback.onResult(result);
    }
}
