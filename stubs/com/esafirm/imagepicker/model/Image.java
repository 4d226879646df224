package com.esafirm.imagepicker.model;

/**
 * Stand-in for com.github.esafirm.android-image-picker's picked image (see ImagePicker): its file.
 */
public class Image {

  private final String path;

  public Image(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}
