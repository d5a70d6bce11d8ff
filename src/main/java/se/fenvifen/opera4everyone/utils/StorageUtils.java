/*
 * Resolves the app's file directories, creates and lists subdirectories, deletes a directory's
 * contents and extracts zip archives. The base directory is the app-specific external files
 * directory when one is available, otherwise internal storage, and the subdirectory helpers build
 * on it. unzip streams each entry into place, either keeping the archive's folder layout or
 * flattening every file into the target.
 */
package se.fenvifen.opera4everyone.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility methods to access the file system.
 */
public final class StorageUtils {

	private static final String TAG = StorageUtils.class.getSimpleName();

	public static File getApplicationFilesDirectory(Context context) {
		File externalDir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, and internal files
		// are used then.
		return externalDir == null ? context.getFilesDir() : externalDir;
	}

	public static File getApplicationFilesDirectory(Context context, String subDir) {
		// May return null when the subdirectory cannot be created.
		return createIfNotExists(getApplicationFilesDirectory(context), subDir);
	}

	public static File getTemporaryFilesDirectory(Context context) {
		return getApplicationFilesDirectory(context, "tmp");
	}

	public static File getExistingApplicationFileOrDirectory(Context context, String name) {
		// Only builds the path; nothing is checked or created here.
		return new File(getApplicationFilesDirectory(context), name);
	}

	public static void deleteAllFiles(File directory) {
		if (directory.isDirectory()) {
			// Only direct children are deleted; a non-empty subdirectory fails to delete, which
			// then also makes the directory delete fail.
			for (File file : directory.listFiles()) {
				if (!file.delete()) {
					L.e(TAG, "deleteAllFiles(): failed to delete " + file.getAbsolutePath());
				}
			}
			if (directory.delete()) {
				L.d(TAG, "deleteAllFiles(): " + directory.getAbsolutePath() + " directory deleted");
			} else {
				L.e(TAG, "deleteAllFiles(): failed to delete " + directory.getAbsolutePath() + " directory");
			}
		} else {
			L.e(TAG, "deleteAllFiles(): " + directory.getAbsolutePath() + " is not a directory!");
		}
	}

	private static File createIfNotExists(File parentDirectory, String subDir) {
		File childDir = new File(parentDirectory, subDir);
		// mkdir creates one level only, so the parent must already exist.
		if (!childDir.exists() && !childDir.mkdir()) {
			L.e(TAG, String.format("Can't create \"%s\"", childDir.getAbsolutePath()));
			return null;
		}
		return childDir;
	}

	public static String[] listDirectories(File parentDirectory) {
		final ArrayList<String> dirNames = new ArrayList<>();
		// listFiles returns null when the path is not a readable directory.
		if (parentDirectory.listFiles() == null) {
			return new String[0];
		}
		for (File file : parentDirectory.listFiles()) {
			if (file.isDirectory()) {
				dirNames.add(file.getName());
			}
		}

		// Returns bare names, not paths, in no guaranteed order.
		return dirNames.toArray(new String[dirNames.size()]);
	}

	private static final int ZIP_INPUT_STREAM_BUFFER_SIZE = 8192;

	/**
	 * Extract the content of a zip file to a given directory.
	 *
	 * @param zipFile         the source zip file
	 * @param targetDirectory destination directory
	 * @param preserveDirs    when false, only files are extracted, folders are mapped to the
	 *                        destination root directory. When this happens, files with equal names
	 *                        will (silently) overwrite each other.
	 * @throws java.io.IOException
	 */
	public static void unzip(File zipFile, File targetDirectory, boolean preserveDirs) throws IOException {

		final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			final byte[] buffer = new byte[ZIP_INPUT_STREAM_BUFFER_SIZE];

			for (; ; ) {
				ZipEntry zipEntry = zis.getNextEntry();
				if (zipEntry == null) {
					break;
				}
				// always ignore MacOSX artifacts
				if (zipEntry.getName().startsWith("__MACOSX")) {
					continue;
				}

				File file = new File(targetDirectory, zipEntry.getName());

				if (preserveDirs) {
					// skip entries that would end up outside the target directory
					if (!file.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
						continue;
					}
					File dir = zipEntry.isDirectory() ? file : file.getParentFile();
					if (!dir.isDirectory() && !dir.mkdirs()) {
						throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
					}
				} else {
					// keep only filename
					file = new File(targetDirectory, file.getName());
				}

				if (zipEntry.isDirectory()) {
					// directories have no content to extract
					continue;
				}

				final FileOutputStream fos = new FileOutputStream(file);

				try {
					for (; ; ) {
						// read returns -1 at the end of the current entry, not at the end of the
						// whole archive.
						int len = zis.read(buffer);
						if (len == -1) {
							break;
						}
						fos.write(buffer, 0, len);
					}
				} finally {
					fos.close();
				}

				long lastModifiedEpochTime = zipEntry.getTime();

				// getTime returns -1 when the entry has no time, which leaves the file's time
				// unchanged.
				if (lastModifiedEpochTime > 0)
					file.setLastModified(lastModifiedEpochTime);
			}
		} finally {
			zis.close();
		}
	}

	private StorageUtils() {
		// no instances
	}

}
