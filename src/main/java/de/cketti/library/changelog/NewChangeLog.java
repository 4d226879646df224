/*
 * Wraps a ChangeLog built from the activity and forwards first-run checks, skipping and release
 * lists to it. getLogDialog renders the partial log as HTML in a WebView placed inside an
 * AppCompat dialog.
 */
package de.cketti.library.changelog;

import android.app.Activity;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * ckChangeLog's change log (res/xml/changelog_master.xml) shown in an AppCompat dialog, so the
 * dialog takes the activity's theme. Closing it with OK marks the current version as seen.
 */
public class NewChangeLog {

  private final Activity activity;
  private final ChangeLog changeLog;

  public NewChangeLog(Activity activity) {
    this.activity = activity;
    this.changeLog = new ChangeLog(activity);
  }

  public boolean isFirstRun() {
    return changeLog.isFirstRun();
  }

  public void skipLogDialog() {
    changeLog.skipLogDialog();
  }

  public List<ChangeLog.ReleaseItem> getChangeLog(boolean full) {
    return changeLog.getChangeLog(full);
  }

  /**
   * The changes since the last version seen.
   */
  public AlertDialog getLogDialog() {
    WebView view = new WebView(activity);
    // The null base URL and null history URL load the HTML as plain content, and false asks getLog
    // for the partial log only.
    view.loadDataWithBaseURL(null, changeLog.getLog(false), "text/html", "UTF-8", null);
    return new AlertDialog.Builder(activity)
        .setTitle(R.string.changelog_title)
        .setView(view)
        .setPositiveButton(R.string.changelog_ok_button, (dialog, which) -> changeLog.skipLogDialog())
        .create();
  }
}
