/*
 * Abstract factory that maps an album name to its storage directory.
 */
package com.melvolin.esiatalk.utils.media;

import java.io.File;

public abstract class AlbumStorageDirFactory {
  public abstract File getAlbumStorageDir(String albumName);
}
