/*
 * Offers one error-level method; LogcatLogger is the implementation shown.
 */
package lv.inbox.mailapp.util.log;

public interface Logger {

    void e(String tag, String msg, Throwable t);
}
