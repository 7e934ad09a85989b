package com.melvolin.esiatalk.utils.media;

import android.os.Environment;

import java.io.File;

public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

  /**
   * The album lives in the shared public pictures folder.
   */
  @Override
  public File getAlbumStorageDir(String albumName) {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
  }
}
