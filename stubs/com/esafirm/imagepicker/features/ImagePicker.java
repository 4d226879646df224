/*
 * Every picker setting is dropped here, while in the library returnMode, folderMode, single and
 * showCamera shape the gallery screen it shows.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for com.github.esafirm.android-image-picker (JitPack, no registry serves it): asks the
 * system's image picker for one image, and hands the picked image on as a file (content images
 * are copied to the cache directory first).
 */
public class ImagePicker {

  public static final int RC_IMAGE_PICKER = 553;

  private static Context appContext;
  private final Activity activity;

  private ImagePicker(Activity activity) {
    this.activity = activity;
  }

  public static ImagePicker create(Activity activity) {
    appContext = activity.getApplicationContext();
    return new ImagePicker(activity);
  }

  public ImagePicker returnMode(ReturnMode mode) {
    return this;
  }

  public ImagePicker folderMode(boolean folderMode) {
    return this;
  }

  public ImagePicker single() {
    return this;
  }

  public ImagePicker showCamera(boolean showCamera) {
    return this;
  }

  public void start() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    activity.startActivityForResult(intent, RC_IMAGE_PICKER);
  }

  public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
    return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
  }

  public static Image getFirstImageOrNull(Intent data) {
    Uri uri = data == null ? null : data.getData();
    if (uri == null) {
      return null;
    }
    if ("file".equals(uri.getScheme())) {
      return new Image(uri.getPath());
    }
    File copy = new File(appContext.getCacheDir(), "picked-image");
    try (InputStream in = appContext.getContentResolver().openInputStream(uri);
         OutputStream out = new FileOutputStream(copy)) {
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return new Image(copy.getPath());
    } catch (Exception e) {
      return null;
    }
  }
}
