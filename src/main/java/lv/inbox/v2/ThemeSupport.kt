/*
 * Activity theming helpers: applyTheme sets a theme, then colors the status bar and the window
 * background from attributes resolved against that new theme.
 */
package lv.inbox.v2

import android.annotation.TargetApi
import android.app.Activity
import android.util.TypedValue
import lv.inbox.mailapp.util.AndroidUtils

fun Activity.applyTheme(theme: Int) {
  setTheme(theme)
  statusBarColor(this, themedPrimaryDark(this))
  window.decorView.setBackgroundColor(themedBackground(this))
}

@TargetApi(21)
fun statusBarColor(activity: Activity, color: Int) {
  // On earlier versions the status bar is left untouched.
  if (AndroidUtils.isPostLollipop()) {
    val window = activity.window
    window.statusBarColor = color
  }
}

fun themedBackground(activity: Activity): Int {
  val typedValue = TypedValue()
  val theme = activity.theme
  // Passing true follows attribute references, so data holds the final color value.
  theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)
  return typedValue.data
}

@TargetApi(21)
fun themedPrimaryDark(activity: Activity): Int {
  val typedValue = TypedValue()
  val theme = activity.theme
  theme.resolveAttribute(android.R.attr.colorPrimaryDark, typedValue, true)
  return typedValue.data
}
