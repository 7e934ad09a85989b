package com.melvolin.esiatalk.utils.media;

import android.os.Environment;

import java.io.File;

public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

  private static final String CAMERA_DIR = "/dcim/";

  /**
   * Before Froyo: the album lives under the external storage's dcim folder.
   */
  @Override
  public File getAlbumStorageDir(String albumName) {
    return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
  }
}
