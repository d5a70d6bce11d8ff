package se.fenvifen.opera4everyone;

import android.content.Context;

import java.io.File;

import se.fenvifen.opera4everyone.utils.StorageUtils;

/**
 * Resolves file locations under the application directories for the context given at construction.
 */
public final class Storage {

  private final Context applicationContext;

  /**
   * @param applicationContext must not be null
   */
  Storage(Context applicationContext) {
    this.applicationContext = applicationContext;
  }

  /**
   * Returns the sounds root directory.
   *
   * @return file handle to the sounds root directory
   */
  File getSoundsRootDir() {
    return StorageUtils.getApplicationFilesDirectory(applicationContext, "sounds");
  }

  /**
   * Returns the temporary application directory.
   *
   * @return file handle to the temporary directory
   */
  File getTmpDir() {
    return StorageUtils.getTemporaryFilesDirectory(applicationContext);
  }

  /**
   * Returns the Opera sound file path.
   *
   * @param operaDirectory the Opera directory name inside the sounds root directory
   * @param soundFileName sound file name
   * @return file handle to the sound file
   */
  File getSoundFile(String operaDirectory, String soundFileName) {
    // Example: getSoundFile("a", "b.mp3") gives <files>/sounds/a/b.mp3.
    return new File(new File(getSoundsRootDir(), operaDirectory), soundFileName);
  }
}
