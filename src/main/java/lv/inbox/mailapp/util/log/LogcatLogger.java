/*
 * Passes tag, message and throwable straight to Log.e, at error level.
 */
package lv.inbox.mailapp.util.log;

import android.util.Log;

/**
 * Logger writing to the Android log.
 */
public class LogcatLogger implements Logger {

    @Override
    public void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
