/*
 * Only one vendor's autostart screen is tried here, while the library knows the screens of many
 * device makers.
 */
package com.judemanutd.autostarter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for com.github.judemanutd:autostarter (JitPack, no registry serves it): opens the
 * vendor's autostart settings screen when the device has it.
 */
public class AutoStartPermissionHelper {

  private static final AutoStartPermissionHelper INSTANCE = new AutoStartPermissionHelper();

  public static AutoStartPermissionHelper getInstance() {
    return INSTANCE;
  }

  /**
   * Returns false when no autostart screen is known on this device.
   */
  public boolean getAutoStartPermission(Context context) {
    Intent intent = new Intent().setComponent(new ComponentName("com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (context.getPackageManager().resolveActivity(intent, 0) == null) {
      return false;
    }
    context.startActivity(intent);
    return true;
  }
}
