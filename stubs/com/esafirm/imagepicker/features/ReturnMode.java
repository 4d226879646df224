package com.esafirm.imagepicker.features;

/**
 * Stand-in for com.github.esafirm.android-image-picker's ReturnMode (see ImagePicker).
 */
public enum ReturnMode {
  NONE, ALL, CAMERA_ONLY, GALLERY_ONLY
}
