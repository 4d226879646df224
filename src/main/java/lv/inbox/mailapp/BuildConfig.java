/**
 * Build configuration constants, as the Android build generates them.
 */
package lv.inbox.mailapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lv.inbox.mailapp";
}
